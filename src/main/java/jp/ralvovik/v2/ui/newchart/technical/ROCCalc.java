/*
 * Computes three rate-of-change lines for spanA, spanB and spanC. Each entry divides a bar's close
 * by the close window positions further along the list, times 100, and passes flen to
 * CDecimal.create.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;

//ｔ日後の終値／ｔ日前の終値×１００
public class ROCCalc extends TechCalculator {

    private int flen = 3;

    // 期間
    private int spanA;
    private int spanB;
    private int spanC;

    public ROCCalc(int s, int m, int l) {
        this.spanA = s;
        this.spanB = m;
        this.spanC = l;
    }

    private List<CDecimal> roc(List<PriceBar> data, int window) {
        // base lets the lambda read flen.
        var base = ROCCalc.this;

        // With exactly window bars the list is not empty, but every entry is NaN, since no bar has
        // a partner window positions on.
        if (data.size() < window) {
            return new ArrayList<>();
        }

        // 計算
        var result = CalcUtil.forwardIt(data, 0, (index, current) -> {
            int nowDayIndex = index + window;
            var value = Double.NaN;
            if (nowDayIndex < data.size()) {
                var nowDayVal = data.get(nowDayIndex).closeValue;
                // e.g. a close of 105 against 100 at index + window gives 105.0; the last window
                // entries keep NaN.
                value = current.closeValue / nowDayVal * 100;
            }
            return CDecimal.create(value, base.flen);
        });

        return CollectionUtils.toList(result);
    }

    @Override
    public List<Result> calculate(List<PriceBar> data, CurrencyPair currencyPair) {

        var sResult = roc(data, spanA);
        var mResult = roc(data, spanB);
        var lResult = roc(data, spanC);

        return Arrays.asList(
                Result.apply(sResult),
                Result.apply(mResult),
                Result.apply(lResult));
    }
}
