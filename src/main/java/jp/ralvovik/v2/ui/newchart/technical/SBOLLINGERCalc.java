/*
 * Computes Bollinger bands from a tp-bar mean of closes and the sample standard deviation of those
 * closes. It also builds a lagging line of closes shifted by delayLine - 1 positions. periodIt
 * handles one window at a time and returns a (mean, deviation) pair, which addBands spreads into
 * the middle line and the ±1, ±2 and ±3 bands. All eight lists are converted through
 * CDecimal.create with the currency pair.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.util.Tuple2;

public class SBOLLINGERCalc extends TechCalculator {

    // 移動平均の期間
    private int tp;
    private int delayLine;

    public SBOLLINGERCalc(int tp, int delayLine) {
        this.tp = tp;
        this.delayLine = delayLine;
    }

    @Override
    public List<Result> calculate(List<PriceBar> data, CurrencyPair currencyPair) {

        var out = new ArrayList<Double>();
        var outplus3 = new ArrayList<Double>();
        var outplus2 = new ArrayList<Double>();
        var outplus1 = new ArrayList<Double>();
        var outminus1 = new ArrayList<Double>();
        var outminus2 = new ArrayList<Double>();
        var outminus3 = new ArrayList<Double>();

        // One iterator is reset twice per window: first to sum the closes, then to sum the squared
        // gaps from the mean.
        var it = new ForwardIt<PriceBar>(data);
        var iter = CalcUtil.periodIt(data, this.tp, 0,
                (index, n2) -> {

                    // step1: 移動平均線
                    var x1 = 0.0;
                    it.init(index, this.tp);
                    while (it.hasNext()) {
                        var v = it.next();
                        x1 += v.closeValue;
                    }
                    var x1ma = x1 / this.tp;

                    var x2_sum = 0.0;
                    it.init(index, this.tp);
                    while (it.hasNext()) {
                        var v = it.next();
                        x2_sum += Math.pow(v.closeValue - x1ma, 2);
                    }

                    // step2: 標準偏差
                    var x2 = Math.sqrt(x2_sum / (this.tp - 1));

                    // Closes 1, 2, 3 have mean 2, a squared-gap sum of 2 and deviation sqrt(2/2) =
                    // 1, giving +1..+3 bands of 3, 4, 5 and -1..-3 bands of 1, 0, -1. A tp of 1
                    // gives 0/0, a NaN deviation.
                    return new Tuple2<>(x1ma, x2);
                });

        // The bands are appended in window order, so all seven lists share one length and one
        // index.
        CollectionUtils.forEach(iter, p -> addBands(out, outplus3, outplus2, outplus1, outminus1, outminus2,
                outminus3, p));

        // 遅行線
        var out17 = new ArrayList<Double>(this.delayLine - 1);
        {
            // Here delayLine - 1 NaNs come first, then the first size - delayLine + 1 closes, so
            // with 10 bars and delayLine 3 there are two NaNs and then the closes at indices 0 to
            // 7. delayLine must be at least 1, since a capacity of -1 makes the ArrayList
            // constructor throw.
            for (int i = 0; i < this.delayLine - 1; i++) {
                out17.add(Double.NaN);
            }
            var tmp16 = CollectionUtils.take(data, data.size() - this.delayLine + 1);
            var tmp15 = CollectionUtils.map2(tmp16, (PriceBar op) -> op.closeValue);
            out17.addAll(tmp15);
        }

        final List<Double> out18x;
        {
            // With fewer bars than delayLine the eighth line gets null in place of out17.
            if (data.size() < this.delayLine) {
                out18x = null;
            } else {
                out18x = out17;
            }
        }

        // [0,7] to format result
        var d0 = out;
        var d1 = outplus1;
        var d2 = outminus1;
        var d3 = outplus2;
        var d4 = outminus2;
        var d5 = outplus3;
        var d6 = outminus3;
        var d7 = out18x;

        var r0 = CollectionUtils.map2(d0, x -> CDecimal.create(x, currencyPair));
        var r1 = CollectionUtils.map2(d1, x -> CDecimal.create(x, currencyPair));
        var r2 = CollectionUtils.map2(d2, x -> CDecimal.create(x, currencyPair));
        var r3 = CollectionUtils.map2(d3, x -> CDecimal.create(x, currencyPair));
        var r4 = CollectionUtils.map2(d4, x -> CDecimal.create(x, currencyPair));
        var r5 = CollectionUtils.map2(d5, x -> CDecimal.create(x, currencyPair));
        var r6 = CollectionUtils.map2(d6, x -> CDecimal.create(x, currencyPair));
        var r7 = CollectionUtils.map2(d7, x -> CDecimal.create(x, currencyPair));

        // Order: middle line, +1, -1, +2, -2, +3 and -3 deviation bands, then the lagging line.
        return Arrays.asList(
                Result.apply(r0),
                Result.apply(r1),
                Result.apply(r2),
                Result.apply(r3),
                Result.apply(r4),
                Result.apply(r5),
                Result.apply(r6),
                Result.apply(r7));
    }

    /**
     * Appends one window's mean and its ±1, ±2 and ±3 deviation bands to the seven lists.
     */
    static void addBands(List<Double> out, List<Double> outplus3, List<Double> outplus2,
            List<Double> outplus1, List<Double> outminus1, List<Double> outminus2, List<Double> outminus3,
            Tuple2<Double, Double> p) {
        Double x1ma = p.first;
        Double x2 = p.second;

        // step3: ma
        out.add(x1ma);

        var mplus3 = x1ma + x2 * 3;
        outplus3.add(mplus3);
        var mplus2 = x1ma + x2 * 2;
        outplus2.add(mplus2);
        var mplus1 = x1ma + x2;
        outplus1.add(mplus1);
        var mminus1 = x1ma - x2;
        outminus1.add(mminus1);
        var mminus2 = x1ma - x2 * 2;
        outminus2.add(mminus2);
        var mminus3 = x1ma - x2 * 3;
        outminus3.add(mminus3);
    }
}
