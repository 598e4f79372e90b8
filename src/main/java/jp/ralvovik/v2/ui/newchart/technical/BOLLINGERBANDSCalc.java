/*
 * Computes Bollinger bands over close prices. For every window of baseLine consecutive bars it
 * takes the mean of the closes and their sample standard deviation, then derives three band pairs
 * at sigmaA, sigmaB and sigmaC deviations. Windows come from CalcUtil.periodIt, and a single
 * ForwardIt is re-initialised for each window, so entry i of every output list belongs to the
 * window starting at bar i. The seven results are returned in a fixed order: middle, then upper
 * and lower for A, B and C.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.util.Tuple2;

public class BOLLINGERBANDSCalc extends TechCalculator {
    /**
     * Window length in bars; it is the divisor of the mean, and baseLine - 1 is the divisor of the
     * variance.
     */
    private int baseLine;

    /**
     * Band widths, in standard deviations.
     */
    private Double sigmaA,sigmaB,sigmaC;

    public BOLLINGERBANDSCalc(int baseLine, Double sigmaA, Double sigmaB, Double sigmaC) {

        this.baseLine = baseLine;
        this.sigmaA = sigmaA;
        this.sigmaB = sigmaB;
        this.sigmaC = sigmaC;
    }


    @Override
    public List<Result> calculate(List<ChartStreamManager.PriceBar> list, CurrencyPair currencyPair) {
        List<Double> mbList = new ArrayList<>();

        List<Double> ubAList = new ArrayList<>();
        List<Double> lbAList = new ArrayList<>();
        List<Double> ubBList = new ArrayList<>();
        List<Double> lbBList = new ArrayList<>();
        List<Double> ubCList = new ArrayList<>();
        List<Double> lbCList = new ArrayList<>();

        ForwardIt<ChartStreamManager.PriceBar> it = new ForwardIt<>(list);
        // With n bars this yields n - baseLine + 1 windows, and none when n < baseLine.
        CollectionUtils.forEach(CalcUtil.periodIt(list, baseLine,0,(index, priceBar) ->
            {
                it.init(index, baseLine);
                Double sumPrices = 0.0;
                while (it.hasNext()) {
                    ChartStreamManager.PriceBar priceBarItem = it.next();
                    sumPrices += priceBarItem.closeValue;
                }
                Double mb = sumPrices/ baseLine;

                Double sumPricesDiff = 0.0;
                // The first pass exhausted the iterator, so it is reset to the same window before
                // summing squared deviations.
                it.init(index, baseLine);
                while (it.hasNext()) {
                    ChartStreamManager.PriceBar priceBarItem = it.next();
                    sumPricesDiff += Math.pow(priceBarItem.closeValue-mb, 2);
                }

                // Sample deviation with divisor baseLine - 1. For example, closes 1, 2 and 3 give
                // mb 2, a squared sum of 2 and sigma sqrt(2/2) = 1, so sigmaA 2 gives bands 4 and
                // 0. With baseLine 1 the division is 0/0, NaN, and those entries become null.
                Double sigma = Math.sqrt(sumPricesDiff/(baseLine-1));


                return new Tuple2<>(mb, sigma);
            }
        ),
                tuple2 -> {
                    Double mb = tuple2.first;
                    Double sigma =  tuple2.second;

                    mbList.add(mb);

                    ubAList.add(mb+sigma*sigmaA);
                    lbAList.add(mb-sigma*sigmaA);

                    ubBList.add(mb+sigma*sigmaB);
                    lbBList.add(mb-sigma*sigmaB);

                    ubCList.add(mb+sigma*sigmaC);
                    lbCList.add(mb-sigma*sigmaC);
                }
        );

        // CDecimal.create turns NaN into null and otherwise builds the value with the pair's
        // decimalEffectiveDigit.
        List<CDecimal> cDecimalMBList = CollectionUtils.map2(mbList, (obj) -> CDecimal.create(obj, currencyPair));

        List<CDecimal> cDecimalUbAList = CollectionUtils.map2(ubAList, (obj) -> CDecimal.create(obj, currencyPair));
        List<CDecimal> cDecimalLbAList = CollectionUtils.map2(lbAList, (obj) -> CDecimal.create(obj, currencyPair));

        List<CDecimal> cDecimalUbBList = CollectionUtils.map2(ubBList, (obj) -> CDecimal.create(obj, currencyPair));
        List<CDecimal> cDecimalLbBList = CollectionUtils.map2(lbBList, (obj) -> CDecimal.create(obj, currencyPair));

        List<CDecimal> cDecimalUbCList = CollectionUtils.map2(ubCList, (obj) -> CDecimal.create(obj, currencyPair));
        List<CDecimal> cDecimalLbCList = CollectionUtils.map2(lbCList, (obj) -> CDecimal.create(obj, currencyPair));

        return Arrays.asList(
                Result.apply(cDecimalMBList),
                Result.apply(cDecimalUbAList), Result.apply(cDecimalLbAList),
                Result.apply(cDecimalUbBList), Result.apply(cDecimalLbBList),
                Result.apply(cDecimalUbCList), Result.apply(cDecimalLbCList)
        );

    }
}
