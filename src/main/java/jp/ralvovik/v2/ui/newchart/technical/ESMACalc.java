/*
 * Computes three exponential moving averages of the close prices, over the short, medium and long
 * periods, through CalcUtil.ema. Warm-up positions come back as NaN, which CDecimal.create turns
 * into null entries, and every value is created with the currency pair's decimal digits. The
 * results are returned in the order short, medium, long.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;

public class ESMACalc extends TechCalculator{

    /**
     * Periods in bars; a period longer than the bar list gives an empty series.
     */
    private int shortPeriod;
    private int mediumPeriod;
    private int longPeriod;

    public ESMACalc(int shortPeriod, int mediumPeriod, int longPeriod) {

        this.shortPeriod = shortPeriod;
        this.mediumPeriod = mediumPeriod;
        this.longPeriod = longPeriod;
    }

    @Override
    public List<Result> calculate(List<ChartStreamManager.PriceBar> list, CurrencyPair currencyPair) {
        List<Double> shortEMAList = CalcUtil.ema(list, shortPeriod);
        List<Double> mediumEMAList = CalcUtil.ema(list, mediumPeriod);
        List<Double> longEMAList = CalcUtil.ema(list, longPeriod);

        List<CDecimal> shortCDecimals = CollectionUtils.map2(shortEMAList, (ema) -> CDecimal.create(ema,currencyPair));
        List<CDecimal> mediumCDecimals = CollectionUtils.map2(mediumEMAList, (ema) -> CDecimal.create(ema, currencyPair));
        List<CDecimal> longCDecimals = CollectionUtils.map2(longEMAList, (ema) -> CDecimal.create(ema, currencyPair));

        return Arrays.asList(
                Result.apply(shortCDecimals), Result.apply(mediumCDecimals), Result.apply(longCDecimals)
        );
    }
}
