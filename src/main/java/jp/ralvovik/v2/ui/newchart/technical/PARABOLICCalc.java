/*
 * Computes the Parabolic SAR from price bars whose last element is the oldest, then moves forward
 * in time to index 0. A running stop (sarVal), an extreme point (epVal) and an acceleration factor
 * af are carried from bar to bar. A buffer of the bars since the last reversal supplies the new
 * stop when price crosses the projected one. Each step's stop goes into one of two outputs, chosen
 * by the trend after that bar, with NaN in the other.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;

public class PARABOLICCalc extends TechCalculator {

    // 加速因子の初期値
    private Double initVal;

    // 最大値
    private Double maxVal;

    // α増加値
    private Double accVal;

    public PARABOLICCalc(Double initVal, Double maxVal, Double accVal) {
        this.initVal = initVal;
        this.maxVal = maxVal;
        this.accVal = accVal;
    }

    @Override
    public List<Result> calculate(List<PriceBar> data, CurrencyPair currencyPair) {
        List<Double> sarLines = new ArrayList<>();
        List<Double> sarLines4 = new ArrayList<>();
        List<PriceBar> buffer = new ArrayList<>();

        int trend = 0;
        double epVal = 0.0;
        double sarVal = 0.0;

        // The list needs at least two bars: the last element is taken as the oldest bar and the
        // one before it as the next bar in time.
        var firstBar = data.get(data.size() - 1);
        var secondBar = data.get(data.size() - 2);
        // Initial trend: 1 when the oldest close is below the next one, otherwise -1. An uptrend's
        // sarVal starts at the oldest low and epVal at the next high; a downtrend's the other way.
        if (firstBar.closeValue < secondBar.closeValue) {
            trend = 1;
        } else {
            trend = -1;
        }

        if (trend == 1) {
            epVal = secondBar.highValue;
            sarVal = firstBar.lowValue;
        } else {
            epVal = secondBar.lowValue;
            sarVal = firstBar.highValue;
        }
        // The buffer holds the bars of the current trend, starting with the second bar; on a
        // reversal their lows or highs give the new stop.
        buffer.add(secondBar);

        Double af = initVal;

        // ループ
        ReverseIt<PriceBar> iter = new ReverseIt<>(data);
        // init(2, size - 2) starts at index size - 3 and ends at 0, so with 10 bars it visits
        // indices 7 down to 0, oldest first, and each output gets size - 2 entries.
        for (iter.init(2, data.size() - 2); iter.hasNext();) {
            PriceBar bar = iter.next();

            // The stop is projected before this bar can move the extreme, e.g. sarVal 100, epVal
            // 110 and af 0.02 give 100.2.
            var sarCalc = sarVal + af * (epVal - sarVal);

            if (trend == -1) {
                if (bar.lowValue < epVal) {
                    epVal = bar.lowValue;
                    // With steps of 0.02 and a cap of 0.2, af stops growing after nine new
                    // extremes.
                    af = Math.min(af + accVal, maxVal);
                }
            } else if (trend == 1) {
                if (bar.highValue > epVal) {
                    epVal = bar.highValue;
                    af = Math.min(af + accVal, maxVal);
                }
            }

            var sarGraph = Double.NaN;
            var sarTgraph = Double.NaN;

            double finalSAR = 0.0;
            if (trend == -1) {
                finalSAR = sarCalc;
                // A high above the projected stop ends the downtrend, and the lowest low of the
                // buffered bars becomes the new stop.
                if (sarCalc < bar.highValue) {
                    // 反転→trend=1
                    finalSAR = CollectionUtils.minDouble(
                            CollectionUtils.map2(buffer, e -> e.lowValue));
                    var demoSar = finalSAR;
                    trend = 1;
                    epVal = bar.highValue;
                    sarVal = demoSar;
                    af = initVal;
                    // Clearing here and adding the current bar after the branch makes the reversal
                    // bar the first member of the new trend's buffer.
                    buffer.clear();

                    sarTgraph = demoSar;
                    sarGraph = Double.NaN;
                } else {
                    sarVal = finalSAR;
                    sarTgraph = Double.NaN;
                    sarGraph = finalSAR;
                }
            } else if (trend == 1) {
                finalSAR = sarCalc;
                if (sarCalc > bar.lowValue) {
                    // 反転→trend=-1
                    finalSAR = CollectionUtils.maxDouble(
                            CollectionUtils.map2(buffer, e -> e.highValue));
                    var demoSar = finalSAR;
                    trend = -1;
                    epVal = bar.lowValue;
                    sarVal = demoSar;
                    af = initVal;
                    buffer.clear();

                    sarGraph = finalSAR;
                    sarTgraph = Double.NaN;
                } else {
                    sarVal = finalSAR;
                    sarTgraph = finalSAR;
                    sarGraph = Double.NaN;
                }
            }

            buffer.add(bar);
            // Inserting at index 0 keeps both outputs newest-first like the input; sarLines gets
            // the value while the trend is up after this bar, and sarLines4 while it is down.
            sarLines.add(0, sarTgraph);
            sarLines4.add(0, sarGraph);
        }

        var sarGraphDecimal = CollectionUtils.map2(sarLines, e -> CDecimal.create(e, currencyPair));
        var sarTGraphDecimal = CollectionUtils.map2(sarLines4, e -> CDecimal.create(e, currencyPair));

        // The first Result carries the up-trend points and the second the down-trend points.
        return Arrays.asList(
                Result.apply(sarGraphDecimal),
                Result.apply(sarTGraphDecimal));
    }
}
