/*
 * Computes three RCI lines, one for each period s, m and l. Each value is the rank correlation
 * between a bar's position in its window and the rank of its close, scaled to -100..100. For every
 * window rci ranks the closes in descending order, gives tied closes their mean rank, and sums the
 * squared gaps between position and rank.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;

/**
 * RCI
 */
public class RCICalc extends TechCalculator {

    // 期間
    private int s;
    private int m;
    private int l;

    public RCICalc(int s, int m, int l) {
        super();
        this.s = s;
        this.m = m;
        this.l = l;
    }

    private List<CDecimal> rci(List<PriceBar> data, int window) {
        var forwardIt = new ForwardIt<PriceBar>(data);
        var result = CalcUtil.periodIt(data, window, 0, (index, n2) -> {

            // ソート用リスト
            forwardIt.init(index, window);
            List<RankNode> rankList = new ArrayList<>(window);
            {
                // seq1 numbers the bars 1..window in the order the iterator yields them.
                double seq = 1;
                while (forwardIt.hasNext()) {
                    var bar = forwardIt.next();
                    rankList.add(new RankNode(seq, 0, bar.closeValue));
                    seq++;
                }
            }

            // 1. ソート
            Collections.sort(rankList, (e1, e2) -> Double.compare(e1.fclose, e2.fclose) * -1);

            // 2. 順位seq2設定
            {
                double seq = 1;
                for (var p : rankList) {
                    p.seq2 = seq;
                    seq++;
                }
            }

            // 3. 同じ値の平均順位
            var m2 = new HashMap<Double, PriceRank>();

            // 3-1. 値ごとに順位を集計
            for (var e : rankList) {
                var item = m2.get(e.fclose);
                if (item == null) {
                    item = new PriceRank();
                    m2.put(e.fclose, item);
                }

                item.num++;
                item.sumSeq += e.seq2;
            }

            // 3-2. 平均計算
            for (var e : m2.values()) {
                // Tied closes share the mean of their ranks, e.g. closes 5, 3, 3 take ranks 1, 2,
                // 3, so both 3s get 2.5.
                e.result = e.sumSeq / e.num;
            }

            // 4. 平均順位で差分
            var num2 = 0.0;
            for (var vx : rankList) {
                var vcurrent2 = m2.get(vx.fclose);

                var diff = vx.seq1 - vcurrent2.result; // ここのみ日付順
                num2 += diff * diff;
            }

            // With closes 10, 12, 11 in iteration order the ranks are 3, 1, 2 and the squared gaps
            // sum to 4 + 1 + 1 = 6, giving (1 - 36/24) * 100 = -50. Closes that fall in iteration
            // order give +100.
            var rci = (1.0 - 6.0 * num2 / (window * (window * window - 1))) * 100.0;
            return CDecimal.create(rci, 3);
        });

        return CollectionUtils.toList(result);
    }

    @Override
    public List<Result> calculate(List<PriceBar> data, CurrencyPair currencyPair) {

        var sLine = rci(data, this.s);
        var mLine = rci(data, this.m);
        var lLine = rci(data, this.l);

        return Arrays.asList(
                Result.apply(sLine),
                Result.apply(mLine),
                Result.apply(lLine));
    }

    /**
     * One entry per distinct close: how many bars share it, the sum of their ranks and the mean
     * rank.
     */
    static class PriceRank {
        public int num;
        public double sumSeq;
        public double result;
    }

    /**
     * One bar of a window: its position seq1, its rank seq2 by descending close, and its close.
     */
    static class RankNode {
        double seq1; // 日付順
        double seq2; // 終値の降順での順位
        double fclose;

        RankNode(double seq1, double seq2, double fclose) {
            this.seq1 = seq1;
            this.seq2 = seq2;
            this.fclose = fclose;
        }
    }
}
