/*
 * Turns the bars into smoothed bars. Each output bar opens at the midpoint of the previous
 * smoothed bar's open and close, and closes at the average of the source bar's four prices. The
 * first bar read only seeds the chain, and each new bar is inserted at the front, so the output is
 * one bar shorter and in reverse iteration order.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates.DecimalField;

public class HeikinCalc extends TechCalculator {

    @Override
    public List<Result> calculate(List<ChartStreamManager.PriceBar> priceBars, CurrencyPair currencyPair) {
        List<ChartStreamManager.PriceBar> heikinBars = new ArrayList<>();

        ReverseIt<ChartStreamManager.PriceBar> it = new ReverseIt<>(priceBars);
        if (it.hasNext()) {
            ChartStreamManager.PriceBar p0 = it.next();
            while (it.hasNext()) {
                ChartStreamManager.PriceBar p1 = it.next();
                if (p0 == null || p1 == null) {
                    continue;
                }
                Double open = (p0.openValue + p0.closeValue) / 2;
                // Example: open 1.0, high 1.4, low 0.9 and close 1.2 give 4.5 / 4 = 1.125.
                Double close = (p1.openValue + p1.highValue + p1.lowValue + p1.closeValue) / 4;
                // High and low are widened so the new open and close always lie between them.
                Double high = Math.max(p1.highValue, Math.max(open, close));
                Double low = Math.min(p1.lowValue, Math.min(open, close));
                // Uses one digit more than the pair's effective digits for all four prices.
                int decimals = currencyPair.decimalEffectiveDigit + 1;
                p1 = new ChartStreamManager.PriceBar(p1.time, DecimalField.of(open, decimals), DecimalField.of(high, decimals), DecimalField.of(low, decimals), DecimalField.of(close, decimals), p1.seq);
                heikinBars.add(0, p1);
                p0 = p1;
            }
        }
        return Arrays.asList(
                Result.forP4(heikinBars)
        );
    }
}
