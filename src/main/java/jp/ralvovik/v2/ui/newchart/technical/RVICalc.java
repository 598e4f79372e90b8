/*
 * Computes the Relative Vigor Index and its signal line for a period of rvi. src_ema_1 turns each
 * window into a ratio of sums. The numerator sums 1-2-2-1 weighted close-minus-open values, and
 * the denominator sums the matching high-minus-low ranges. calculate smooths that series again
 * with the same weights to get the signal. Both lines pass flen 5 to CDecimal.create.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;

/**
 * RVI
 */
public class RVICalc extends TechCalculator {

    private int flen = 5;

    // 期間
    private int rvi;

    public RVICalc(int rvi) {
        super();
        this.rvi = rvi;
    }

    @Override
    public List<Result> calculate(List<PriceBar> data, CurrencyPair currencyPair) {

        var a = src_ema_1(data);

        // 動的計算
        var out4 = CollectionUtils.toList(
                CalcUtil.forwardIt(a, 0,
                        (index, v) -> {
                            // The signal needs the three following values, so the last three
                            // entries are null; e.g. 0.2, 0.4, 0.4, 0.2 give (0.2 + 0.8 + 0.8 +
                            // 0.2)/6 ≈ 0.333.
                            if (index + 3 < a.size()) {
                                return CDecimal.create((a.get(index) +
                                        a.get(index + 1) * 2 +
                                        a.get(index + 2) * 2 +
                                        a.get(index + 3)) / 6, flen);
                            }
                            return null;
                        }));

        // 静的計算
        var out2 = CollectionUtils.toList(
                CalcUtil.forwardIt(a, 0,
                        (index, v) -> CDecimal.create(v, flen)));

        // 全ての足で始値=終値かつ高値=安値の場合
        if (CollectionUtils.count(data,
                v -> v.close.equals(v.open) && v.high.equals(v.low)) == data.size()) {
            // When every bar is flat each range is zero, so every ratio would be 0/0 and both
            // lines are cleared instead. Empty data also matches, since the count then equals a
            // size of 0.
            out4 = new ArrayList<>();
            out2 = new ArrayList<>();
        }

        // The RVI line comes first and the signal second.
        return Arrays.asList(
                Result.apply(out2),
                Result.apply(out4));
    }

    private List<Double> src_ema_1(List<PriceBar> data) {
        var forwardIt = new ForwardIt<PriceBar>(data);

        // 動的
        var base = RVICalc.this;
        // The iterator only counts rvi steps; idx, rising from i, picks the bars actually read.
        var dyn = CalcUtil.periodIt(data, this.rvi, 0,
                (i, xxx) -> {
                    var n2 = base.rvi;

                    forwardIt.init(i, n2);

                    double sum1 = 0;
                    double sum2 = 0;
                    var idx = i;
                    while (forwardIt.hasNext()) {
                        forwardIt.next();
                        // Each step needs bars idx to idx + 3; near the end of the list NaN is
                        // added, which makes that window's ratio NaN.
                        if (idx + 3 < data.size()) {
                            var a1 = data.get(idx).closeValue - data.get(idx).openValue;
                            var a2 = data.get(idx + 1).closeValue - data.get(idx + 1).openValue;
                            var a3 = data.get(idx + 2).closeValue - data.get(idx + 2).openValue;
                            var a4 = data.get(idx + 3).closeValue - data.get(idx + 3).openValue;

                            // e.g. four bars each with close - open 0.2 and high - low 0.5 give b
                            // 0.2 and b2 0.5, so the window ratio is 0.4.
                            var b = (a1 + 2 * a2 + 2 * a3 + a4) / 6.0;
                            sum1 += b;

                            var a11 = data.get(idx).highValue - data.get(idx).lowValue;
                            var a12 = data.get(idx + 1).highValue - data.get(idx + 1).lowValue;
                            var a13 = data.get(idx + 2).highValue - data.get(idx + 2).lowValue;
                            var a14 = data.get(idx + 3).highValue - data.get(idx + 3).lowValue;

                            var b2 = (a11 + 2.0 * a12 + 2.0 * a13 + a14) / 6.0;
                            sum2 += b2;
                        } else {
                            sum1 += Double.NaN;
                            sum2 += Double.NaN;
                        }
                        idx++;
                    }
                    return sum1 / sum2;
                });

        return CollectionUtils.toList(dyn); // ここまではDoubleそのまま
    }
}
