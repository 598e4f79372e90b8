/*
 * Builds span-model lines from price bars and returns them as Result outputs at fixed slots. Line
 * A is the element-wise mean of the CalcUtil.ichimokuKijyun series for spanA and for delayLine.
 * Line B is that series for spanB. The lagging line is closing prices placed after delayLine - 1
 * NaN entries.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import static jp.ralvovik.util.CollectionUtils.map2;
import static jp.ralvovik.util.CollectionUtils.take;
import static jp.ralvovik.util.CollectionUtils.toList;
import static jp.ralvovik.util.CollectionUtils.zip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils.Mapper;
import jp.ralvovik.v2.util.Tuple2;

public class SPANMODELCalc extends TechCalculator {
	
	private int spanA;
	private int spanB;
	private int delayLine;
	
	public SPANMODELCalc(int spanA, int spanB, int delayLine){
		this.spanA = spanA;
		this.spanB = spanB;
		this.delayLine = delayLine;
	}
	
	@Override
	public List<Result> calculate(
		List<PriceBar> priceData,
		CurrencyPair currencyPair
	) {
		/* 先行スパンA */
		List<Double> lineA = map2(
			zip(
				toList(CalcUtil.ichimokuKijyun(priceData, spanA)),
				toList(CalcUtil.ichimokuKijyun(priceData, delayLine))
			),
			(Mapper<Tuple2<Double, Double>, Double>) pair -> {
				return (pair.first + pair.second) / 2.0;
			}
		);
		
		/* 先行スパンB */
		List<Double> lineB = toList(CalcUtil.ichimokuKijyun(priceData, spanB));
		
		/* 遅行スパン */
		List<Double> lineC = new ArrayList<Double>(delayLine - 1);
		// The NaN padding plus size - delayLine + 1 closes gives exactly priceData.size() entries;
		// for 10 bars and delayLine 3 that is 2 NaN values followed by 8 closes.
		for(int i=0; i < delayLine - 1; i++){
			lineC.add(Double.NaN);
		}
		lineC.addAll(
			map2(
				take(priceData, priceData.size() - delayLine + 1),
				(Mapper<PriceBar, Double>) bar -> {
					return bar.closeValue;
				}
			)
		);
		if(priceData.size() < delayLine){
			lineC = null;
		}
		
		// Readers of getResult depend on this slot order: 0 is line A, 1 is line B and 5 is the
		// lagging line, while slots 2 to 4 stay null so getResult returns null for them.
		return Arrays.asList(
			Result.apply(
				map2(lineA, d -> CDecimal.create(d, currencyPair))
			),
			Result.apply(
				map2(lineB, d -> CDecimal.create(d, currencyPair))
			),
			null,
			null,
			null,
			Result.apply(
				map2(lineC, d -> CDecimal.create(d, currencyPair))
			)
		);
	}
}
