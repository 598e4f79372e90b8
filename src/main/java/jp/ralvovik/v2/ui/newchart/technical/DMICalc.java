/*
 * Computes DMI lines from consecutive bars. Each bar from index 1 is compared with the one before
 * it to get a plus move, a minus move and a range, then windows of di tuples are summed into +DI,
 * -DI and DX. ADX is the simple moving average of DX over adx values, and ADXR averages pairs of
 * ADX entries adxr apart. With n bars the lists hold n - di, n - di, n - di - adx + 1 and n - di -
 * adx + 1 - adxr values, or none when there are too few bars. All four are created with three
 * digits rather than the pair's digits.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.util.Tuple3;

public class DMICalc extends TechCalculator{

    /**
     * Window lengths in tuples: di for the DI sums, adx for smoothing DX, and adxr for the gap
     * between averaged ADX entries.
     */
    private int di;
    private int adx;
    private int adxr;


    public DMICalc(int di, int adx, int adxr) {

        this.di = di;
        this.adx = adx;
        this.adxr = adxr;
    }


    @Override
    public List<Result> calculate(List<ChartStreamManager.PriceBar> list, CurrencyPair currencyPair) {

        // Starts at index 1 so every tuple has a previous bar; n bars give n - 1 tuples, and fewer
        // than two bars give none.
        List<Tuple3<Double, Double, Double>> plusMinusTRList = CollectionUtils.toList(CalcUtil.forwardIt(list, 1, (i, priceBar) -> {

            ChartStreamManager.PriceBar beforePriceBar = list.get(i-1);

            Double priceBarPlus = beforePriceBar.highValue-priceBar.highValue;
            Double priceBarMinus = priceBar.lowValue-beforePriceBar.lowValue;
            Double priceTR = Math.max(
                    Math.max(
                            beforePriceBar.highValue-beforePriceBar.lowValue,
                            beforePriceBar.highValue-priceBar.closeValue
                    ),
                    priceBar.closeValue-beforePriceBar.lowValue
            );

            // Negative moves become 0, and then only the larger move is kept, so plus 0.5 and
            // minus 0.3 end as 0.5 and 0. Equal moves both survive, because neither is smaller.
            if (priceBarPlus < 0)
                priceBarPlus = 0.0;
            if (priceBarMinus < 0)
                priceBarMinus = 0.0;
            if (priceBarPlus < priceBarMinus)
                priceBarPlus = 0.0;
            if (priceBarMinus < priceBarPlus)
                priceBarMinus = 0.0;

            return new Tuple3<>(priceBarPlus, priceBarMinus,priceTR);
                }
            )
        );

        List<Double> diPlusList = new ArrayList<>();
        List<Double> diMinusList = new ArrayList<>();

        ForwardIt<Tuple3<Double, Double, Double>>  it = new ForwardIt<>(plusMinusTRList);
        // diPlusList and diMinusList are filled as a side effect while toList drains this
        // iterator. They are complete only after this statement and share dxList's indexing.
        List<Double> dxList = CollectionUtils.toList(CalcUtil.periodIt(plusMinusTRList, di, 0,(i,tuple3) -> {
                    it.init(i,di);
                    Double datasPlusSum = 0.0; //合計値用の変数を宣言
                    Double datasMinusSum = 0.0;
                    Double datasTRSum = 0.0;
                    while (it.hasNext()) {
                        Tuple3<Double, Double,Double> plusMins = it.next();
                        datasPlusSum += plusMins.first;
                        datasMinusSum += plusMins.second;
                        datasTRSum += plusMins.third;

                    }
                    // A window with zero true range gives DI values of 0, as in OLDDMICalc.
                    Double diPlus = datasTRSum > 0 ? datasPlusSum / datasTRSum * 100.0 : 0.0;
                    Double diMimus = datasTRSum > 0 ? datasMinusSum / datasTRSum * 100.0 : 0.0;

                    // For example, sums of 2 plus, 1 minus and 10 range give +DI 20, -DI 10 and DX
                    // 10 / 30 * 100 = 33.33.
                    Double dx = (diPlus + diMimus) != 0 ? Math.abs(diPlus - diMimus) / (diPlus + diMimus) * 100.0 : 0.0;

                    diPlusList.add(diPlus);
                    diMinusList.add(diMimus);

                    return dx;
                }
        ));

        // ADX is a forward window over dx. ADXR is the mean of the ADX and the ADX adxr bars
        // earlier, as in OLDDMICalc, so it is shorter than the first.
        List<Double> adxList = CalcUtil.sma(dxList, adx);

        List<Double> adxrList = new ArrayList<>();
        // Stops once i + adxr reaches the end, so an adxr at least as large as the ADX length
        // yields an empty list.
        for (int i = 0; i + adxr < adxList.size(); i++) {
            adxrList.add((adxList.get(i) + adxList.get(i + adxr)) / 2);
        }


        List<CDecimal> plusDIList = CollectionUtils.map2(diPlusList, (obj) -> CDecimal.create(obj, 3));
        List<CDecimal> minusDIList = CollectionUtils.map2(diMinusList, (obj) -> CDecimal.create(obj, 3));
        List<CDecimal> adxListCDecs = CollectionUtils.map2(adxList, (obj) -> CDecimal.create(obj, 3));
        List<CDecimal> adxrListCDecs = CollectionUtils.map2(adxrList, (obj) -> CDecimal.create(obj, 3));


        return Arrays.asList(
                Result.apply(plusDIList),Result.apply(minusDIList),
                Result.apply(adxListCDecs), Result.apply(adxrListCDecs)
        );
    }
}
