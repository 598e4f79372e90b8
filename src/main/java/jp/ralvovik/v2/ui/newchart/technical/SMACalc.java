/*
 * Computes three simple moving averages of closes for windows s, m and l, each value converted
 * through CDecimal.create with the currency pair and returned in that order.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;

public class SMACalc extends TechCalculator {

    // 移動平均の数値
    private int s;
    private int m;
    private int l;

    public SMACalc(int s, int m, int l) {
        this.s = s;
        this.m = m;
        this.l = l;
    }

    private List<CDecimal> movingAverage(List<PriceBar> data, CurrencyPair currencyPair, int window) {
        var forwardIt = new ForwardIt<PriceBar>(data);
        var result = CalcUtil.periodIt(data, window, 0, (index, n2) -> {

            // The shared iterator is reset to index for each window and the closes it yields are
            // summed; e.g. 1.10, 1.12 and 1.14 with window 3 average to 1.12.
            forwardIt.init(index, window);
            var sum = 0.0;
            while (forwardIt.hasNext()) {
                var v = forwardIt.next();
                sum += v.closeValue;
            }
            var result2 = sum / window;

            return CDecimal.create(result2, currencyPair);
        });

        return CollectionUtils.toList(result);
    }

    @Override
    public List<Result> calculate(List<PriceBar> data, CurrencyPair currencyPair) {
        var ma_s = movingAverage(data, currencyPair, this.s);
        var ma_m = movingAverage(data, currencyPair, this.m);
        var ma_l = movingAverage(data, currencyPair, this.l);

        return Arrays.asList(
                Result.apply(ma_s),
                Result.apply(ma_m),
                Result.apply(ma_l));
    }
}
