/*
 * Computes five Ichimoku series from the bars: two midline series for the pKijyun and pTenkan
 * periods, a first leading span that averages them, a second leading span for pSpan2, and the raw
 * bars as a delayed line. CalcUtil.ichimokuKijyun supplies the three midlines. Result.apply
 * receives a shift for each of the last three series.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.util.Tuple2;

public class IchimokuCalc extends TechCalculator {

    /**
     * pSpan1 is not used as a calculation period; it only sets the forward shift of both leading
     * spans.
     */
    private int pKijyun;
    private int pTenkan;
    private int pSpan1;
    private int pSpan2;
    private int pDelay;

    public IchimokuCalc(int pKijyun, int pTenkan, int pSpan1, int pSpan2, int pDelay) {
        this.pKijyun = pKijyun;
        this.pTenkan = pTenkan;
        this.pSpan1 = pSpan1;
        this.pSpan2 = pSpan2;
        this.pDelay = pDelay;
    }


    @Override
    public List<Result> calculate(List<ChartStreamManager.PriceBar> priceBars, CurrencyPair currencyPair) {
        List<Double> base = CollectionUtils.toList(CalcUtil.ichimokuKijyun(priceBars, pKijyun));
        List<Double> conv = CollectionUtils.toList(CalcUtil.ichimokuKijyun(priceBars, pTenkan));
        // Averages base and conv element by element; for example, 1.10 and 1.20 give 1.15.
        List<Double> lead1 = CollectionUtils.map2(CollectionUtils.zip(base, conv), (Tuple2<Double, Double> arr) -> (arr.first + arr.second) / 2);

        List<Double> lead2 = CollectionUtils.toList(CalcUtil.ichimokuKijyun(priceBars, pSpan2));
        // With fewer bars than pKijyun, the delayed line gets null instead of the bars.
        List<ChartStreamManager.PriceBar> delay = priceBars.size() < pKijyun ? null : priceBars;

        CDecimal[] baseResult = CalcUtil.createCDecimal(base, currencyPair),
                convResult = CalcUtil.createCDecimal(conv, currencyPair),
                lead1Result = CalcUtil.createCDecimal(lead1, currencyPair),
                lead2Result = CalcUtil.createCDecimal(lead2, currencyPair),
                delayResult = CalcUtil.createCDecimal(delay);

        // Example shifts: pSpan1 26 gives 25 for both leading spans, and pDelay 26 gives -25 for
        // the delayed line.
        return Arrays.asList(
                Result.apply(baseResult),
                Result.apply(convResult),
                Result.apply(lead1Result, pSpan1 - 1),
                Result.apply(lead2Result, pSpan1 - 1),
                Result.apply(delayResult, -pDelay + 1)
        );
    }

}
