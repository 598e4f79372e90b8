/*
 * Computes MACD series: the difference of two EMAs of closing prices, an EMA of that difference as
 * the signal line, and the gap between the two as a histogram. emaPrice4 works on bar closes and
 * emaDouble on plain doubles. Both seed with the simple average of n values, then apply the
 * recursive update. Both collect results through CalcUtil.reverseIt and reverse the list before
 * returning.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;

public class MACDCalc extends TechCalculator {

    /**
     * Periods are stored as Double but truncated with intValue before use, so 12.9 acts as 12.
     */
    private Double emaS;
    private Double emaL;
    private int smooth;

    public MACDCalc(Double emaS, Double emaL, int smooth) {
        this.emaS = emaS;
        this.emaL = emaL;
        this.smooth = smooth;
    }

    /**
     * Generic EMA for List<Double>
     */
    private List<Double> emaDouble(List<Double> values, final int n) {
        // Smoothing factor; for example, n = 9 gives 0.2 and n = 12 gives about 0.1538.
        final Double c = 2d / (n + 1);
        List<Double> result;

        // Mutable holder captured by the callback, carrying the previous EMA from one callback to
        // the next.
        AtomicReference<Double> lastEma = new AtomicReference<>();
        lastEma.set(0.0);

        // ri (reversed index)
        // i (index)
        // p4 (value of price)
        result = CollectionUtils.toList(CalcUtil.reverseIt(values, n - 1, (ri, i, p4) -> {
                    Double ema;
                    // The callback with i == n - 1 seeds the EMA with the average of n values read
                    // through a ReverseIt from position 0. Later callbacks apply last + c * (value
                    // - last), so they must run after the seed.
                    if (i == n - 1) {
                        ReverseIt<Double> it = new ReverseIt<>(values);
                        it.init(0, n);
                        Double sma = 0.0;
                        while (it.hasNext()) {
                            sma += it.next();
                        }
                        ema = sma / n;
                    } else {
                        // Example: last 1.0, value 1.5 and c 0.2 give 1.0 + 0.2 * 0.5 = 1.1.
                        ema = lastEma.get() + c * (p4 - lastEma.get());
                    }
                    lastEma.set(ema);
                    return ema;
                })
        );

        // We have to reverse the result.
        Collections.reverse(result);
        return result;
    }

    /**
     * Same steps as emaDouble, but reads closeValue from each bar for both the seed and the
     * update.
     */
    private List<Double> emaPrice4(List<ChartStreamManager.PriceBar> fxPriceBars, final int n) {
        final Double c = 2d / (n + 1);
        List<Double> result;

        AtomicReference<Double> lastEma = new AtomicReference<>();
        lastEma.set(0.0);

        // ri (reversed index)
        // i (index)
        // p4 (value of price)
        result = CollectionUtils.toList(CalcUtil.reverseIt(fxPriceBars, n - 1, (ri, i, p4) -> {
                    Double ema;
                    if (i == n - 1) {
                        ReverseIt<ChartStreamManager.PriceBar> it = new ReverseIt<>(fxPriceBars);
                        it.init(0, n);
                        Double sma = 0.0;
                        while (it.hasNext()) {
                            ChartStreamManager.PriceBar priceBar = it.next();
                            sma += priceBar.closeValue;
                        }
                        ema = sma / n;
                    } else {
                        ema = lastEma.get() + c * (p4.closeValue - lastEma.get());
                    }
                    lastEma.set(ema);
                    return ema;
                })
        );

        // We have to reverse the result.
        Collections.reverse(result);
        return result;
    }


    @Override
    public List<Result> calculate(List<ChartStreamManager.PriceBar> priceBars, CurrencyPair currencyPair) {

        // calc. EMA
        List<Double> emaStabSlow = emaPrice4(priceBars, this.emaS.intValue());
        List<Double> emaStabFast = emaPrice4(priceBars, this.emaL.intValue());

        // difference
        List<Double> diff = new ArrayList<>();
        // Pairs the two EMA lists by position and subtracts the emaL average from the emaS
        // average; for example, 1.2050 - 1.2000 = 0.0050.
        CollectionUtils.forEach(CollectionUtils.zip(emaStabSlow, emaStabFast), arr -> {
            double ema = arr.first - arr.second;
            diff.add(ema);
        });

        // signal line
        List<Double> emaSignal = emaDouble(diff, this.smooth);

        // histgram
        List<Double> diff2 = new ArrayList<>();
        // Each histogram value is MACD minus signal at the same position, so it is zero where the
        // two lines meet.
        CollectionUtils.forEach(CollectionUtils.zip(diff, emaSignal), arr -> {
            double ema = arr.first - arr.second;
            diff2.add(ema);
        });

        // All three series use one digit beyond the pair's effective digits.
        final int decimals = currencyPair.decimalEffectiveDigit;
        List<CDecimal> macdLine = CollectionUtils.map2(diff, (value) -> CDecimal.create(value, decimals + 1));
        List<CDecimal> signalLine = CollectionUtils.map2(emaSignal, (value) -> CDecimal.create(value, decimals + 1));
        List<CDecimal> histogram = CollectionUtils.map2(diff2, (value) -> CDecimal.create(value, decimals + 1));

        // Order is MACD line, signal line, histogram; callers read them by index.
        return Arrays.asList(
                Result.apply(macdLine),
                Result.apply(signalLine),
                Result.apply(histogram)
        );
    }

}
