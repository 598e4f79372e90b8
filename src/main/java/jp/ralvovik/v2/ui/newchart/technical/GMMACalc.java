/*
 * Computes twelve exponential moving averages of the same bar list, one for each configured
 * period, and returns them as twelve chart series. The constructor stores the periods. calculate
 * runs CalcUtil.ema once per period, converts each value to a CDecimal scaled for the currency
 * pair, and wraps each list in a Result. Output order follows constructor argument order, so
 * callers must read the series by position.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;

public class GMMACalc extends TechCalculator {

    /**
     * Periods for the first six series. Each is passed unchanged to CalcUtil.ema, and no other
     * state is kept between calls.
     */
    private int gmmaShort1;
    private int gmmaShort2;
    private int gmmaShort3;
    private int gmmaShort4;
    private int gmmaShort5;
    private int gmmaShort6;
    /**
     * Periods for series seven to twelve, handled exactly like the first six.
     */
    private int gmmaLong1;
    private int gmmaLong2;
    private int gmmaLong3;
    private int gmmaLong4;
    private int gmmaLong5;
    private int gmmaLong6;

    /**
     * Argument position fixes result position: gmmaShort1 becomes result 0 and gmmaLong6 becomes
     * result 11.
     */
    public GMMACalc(int gmmaShort1, int gmmaShort2, int gmmaShort3, int gmmaShort4, int gmmaShort5, int gmmaShort6, int gmmaLong1, int gmmaLong2, int gmmaLong3, int gmmaLong4, int gmmaLong5, int gmmaLong6) {
        this.gmmaShort1 = gmmaShort1;
        this.gmmaShort2 = gmmaShort2;
        this.gmmaShort3 = gmmaShort3;
        this.gmmaShort4 = gmmaShort4;
        this.gmmaShort5 = gmmaShort5;
        this.gmmaShort6 = gmmaShort6;
        this.gmmaLong1 = gmmaLong1;
        this.gmmaLong2 = gmmaLong2;
        this.gmmaLong3 = gmmaLong3;
        this.gmmaLong4 = gmmaLong4;
        this.gmmaLong5 = gmmaLong5;
        this.gmmaLong6 = gmmaLong6;
    }

    @Override
    public List<Result> calculate(List<ChartStreamManager.PriceBar> priceBars, CurrencyPair currencyPair) {
        // Each EMA is computed on its own over the full bar list, so a call makes twelve passes
        // and no series depends on another.
        List<Double> ema1 = CalcUtil.ema(priceBars, gmmaShort1);
        List<Double> ema2 = CalcUtil.ema(priceBars, gmmaShort2);
        List<Double> ema3 = CalcUtil.ema(priceBars, gmmaShort3);
        List<Double> ema4 = CalcUtil.ema(priceBars, gmmaShort4);
        List<Double> ema5 = CalcUtil.ema(priceBars, gmmaShort5);
        List<Double> ema6 = CalcUtil.ema(priceBars, gmmaShort6);
        List<Double> ema7 = CalcUtil.ema(priceBars, gmmaLong1);
        List<Double> ema8 = CalcUtil.ema(priceBars, gmmaLong2);
        List<Double> ema9 = CalcUtil.ema(priceBars, gmmaLong3);
        List<Double> ema10 = CalcUtil.ema(priceBars, gmmaLong4);
        List<Double> ema11 = CalcUtil.ema(priceBars, gmmaLong5);
        List<Double> ema12 = CalcUtil.ema(priceBars, gmmaLong6);

        // Conversion to the pair's precision happens only after the EMA, so the averages
        // themselves are computed in double.
        List<CDecimal> gmma1 = CollectionUtils.map2(ema1, value -> CDecimal.create(value, currencyPair));
        List<CDecimal> gmma2 = CollectionUtils.map2(ema2, value -> CDecimal.create(value, currencyPair));
        List<CDecimal> gmma3 = CollectionUtils.map2(ema3, value -> CDecimal.create(value, currencyPair));
        List<CDecimal> gmma4 = CollectionUtils.map2(ema4, value -> CDecimal.create(value, currencyPair));
        List<CDecimal> gmma5 = CollectionUtils.map2(ema5, value -> CDecimal.create(value, currencyPair));
        List<CDecimal> gmma6 = CollectionUtils.map2(ema6, value -> CDecimal.create(value, currencyPair));
        List<CDecimal> gmma7 = CollectionUtils.map2(ema7, value -> CDecimal.create(value, currencyPair));
        List<CDecimal> gmma8 = CollectionUtils.map2(ema8, value -> CDecimal.create(value, currencyPair));
        List<CDecimal> gmma9 = CollectionUtils.map2(ema9, value -> CDecimal.create(value, currencyPair));
        List<CDecimal> gmma10 = CollectionUtils.map2(ema10, value -> CDecimal.create(value, currencyPair));
        List<CDecimal> gmma11 = CollectionUtils.map2(ema11, value -> CDecimal.create(value, currencyPair));
        List<CDecimal> gmma12 = CollectionUtils.map2(ema12, value -> CDecimal.create(value, currencyPair));

        // Fixed twelve-entry list: indices 0 to 5 hold the short periods and 6 to 11 the long
        // ones. Reordering these breaks any caller that reads by index.
        return Arrays.asList(
                Result.apply(gmma1), Result.apply(gmma2), Result.apply(gmma3), Result.apply(gmma4),
                Result.apply(gmma5), Result.apply(gmma6), Result.apply(gmma7), Result.apply(gmma8),
                Result.apply(gmma9), Result.apply(gmma10), Result.apply(gmma11), Result.apply(gmma12)
        );
    }

}
