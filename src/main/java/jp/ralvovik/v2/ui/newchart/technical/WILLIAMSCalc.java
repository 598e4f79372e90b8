/*
 * Computes three Williams %R series over the same price bars, one for each stored period, and
 * returns them in the order A, B, C. For each bar, a shared forward iterator walks that bar's
 * window to find the lowest low and highest high, and the close is placed within that range.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;

public class WILLIAMSCalc extends TechCalculator {

    private int spanA, spanB, spanC;

    public WILLIAMSCalc(int spanA, int spanB, int spanC) {
        this.spanA = spanA;
        this.spanB = spanB;
        this.spanC = spanC;
    }

    private List<CDecimal> williamR(List<ChartStreamManager.PriceBar> pbList, final int period) {

        // One iterator serves every index; init at the start of each callback points it at the
        // window for that index.
        final ForwardIt<ChartStreamManager.PriceBar> piter = new ForwardIt<>(pbList);

        return CollectionUtils.toList(CalcUtil.periodIt(pbList, period, 0, (idx, pb) -> {

            piter.init(idx, period);

            double min = Double.MAX_VALUE;
            double max = Double.MIN_VALUE;

            while (piter.hasNext()) {
                ChartStreamManager.PriceBar item = piter.next();

                min = Math.min(min, item.lowValue);
                max = Math.max(max, item.highValue);
            }

            // A zero range returns 0 instead of dividing by zero. Example: high 110, low 100,
            // close 105 gives (105 − 110) / 10 × 100 = −50.
            double range = max - min;
            return CDecimal.create(range == 0 ? 0.0 : (pb.closeValue - max) / range * 100, 3);
        }));

    }

    @Override
    public List<Result> calculate(List<ChartStreamManager.PriceBar> pbList, CurrencyPair rateName) {
        List<CDecimal> williamRA = williamR(pbList, spanA);
        List<CDecimal> williamRB = williamR(pbList, spanB);
        List<CDecimal> williamRC = williamR(pbList, spanC);

        return Arrays.asList(Result.apply(williamRA), Result.apply(williamRB), Result.apply(williamRC));
    }

}
