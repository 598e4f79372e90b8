/*
 * Builds a high band, a low band and their midpoint from rolling windows over the bars. Two period
 * iterators scan each window through one shared ForwardIt: one takes the maximum high over bandH
 * bars, the other the minimum low over bandL bars. The loop then pairs their values into three
 * series.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;

public class HLBANDCalc extends TechCalculator {

    private int bandH;
    private int bandL;

    public HLBANDCalc(int bandH, int bandL) {
        this.bandH = bandH;
        this.bandL = bandL;
    }


    @Override
    public List<Result> calculate(List<ChartStreamManager.PriceBar> priceBars, CurrencyPair currencyPair) {
        List<CDecimal> high = new ArrayList<>();
        List<CDecimal> low = new ArrayList<>();
        List<CDecimal> middle = new ArrayList<>();

        // Shared by both window callbacks. Each callback calls init before scanning, so one scan
        // must finish before the other callback starts.
        ForwardIt<ChartStreamManager.PriceBar> it = new ForwardIt<ChartStreamManager.PriceBar>(priceBars);
        Iterator<Double> highIt = CalcUtil.periodIt(priceBars, bandH, 1, (start, end) -> {
            // Starting from 0 makes the result the largest high in the window, provided prices are
            // positive.
            double h = 0;
            it.init(start, bandH);
            while (it.hasNext()) {
                ChartStreamManager.PriceBar p = it.next();
                h = Math.max(h, p.highValue);
            }
            return h;
        });
        Iterator<Double> lowIt = CalcUtil.periodIt(priceBars, bandL, 1, (start, end) -> {
            // Starting at Double.MAX_VALUE lets the first bar's low always replace it.
            double l = Double.MAX_VALUE;
            it.init(start, bandL);
            while (it.hasNext()) {
                ChartStreamManager.PriceBar p = it.next();
                l = Math.min(l, p.lowValue);
            }
            return l;
        });
        // Stops at the shorter iterator, so when bandH and bandL differ, all three series take the
        // shorter length.
        while (highIt.hasNext() && lowIt.hasNext()) {
            double highValue = highIt.next();
            double lowValue = lowIt.next();
            high.add(CDecimal.create(highValue, currencyPair));
            low.add(CDecimal.create(lowValue, currencyPair));
            // The midpoint is the plain average; for example, high 1.20 and low 1.00 give 1.10.
            middle.add(CDecimal.create((highValue + lowValue) / 2, currencyPair));
        }

        return Arrays.asList(
                Result.apply(high),
                Result.apply(low),
                Result.apply(middle)
        );
    }
}
