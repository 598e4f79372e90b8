/*
 * Computes an ultimate oscillator. Each bar yields a buying-pressure and true-range pair against
 * the bar at start + 1 of its two-bar window, and the last bar gets a pair from its own range. For
 * each of the three periods, those pairs become window ratios of summed pressure to summed range.
 * The three ratios are then weighted 4:2:1 and scaled to a percentage.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import static jp.ralvovik.util.CollectionUtils.toList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.v2.util.Tuple2;

public class ULTIMATEOSCCalc extends TechCalculator {

	private int p1;
	private int p2;
	private int p3;

	public ULTIMATEOSCCalc(int p1, int p2, int p3) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}
	
	// 期間ごとの BP の合計 / TR の合計 のリストを返す
	private List<Double> calcRangeData(List<Tuple2<Double, Double>> bpTr, int period) {
		// One iterator is re-pointed by init for every window, so windows are processed in turn.
		final ForwardIt<Tuple2<Double, Double>> it = new ForwardIt<Tuple2<Double, Double>>(bpTr);
		return toList(
			CalcUtil.periodIt(
				bpTr,
				period,
				0, 
				(start, end) -> {
				it.init(start, period);
					double numerator = 0, denominator = 0;
					while (it.hasNext()) {
						Tuple2<Double, Double> h = it.next();
						numerator += h.first;
						denominator += h.second;
					}
					return (numerator / denominator);
				}
			)
		);
	}
	
	@Override
	public List<Result> calculate(List<PriceBar> priceData, CurrencyPair currencyPair
	) {		
		/* 買いpoint と TrueRange を求める */
		List<Tuple2<Double, Double>> bpTr = toList(
			CalcUtil.periodIt(
				priceData,
				2,
				0, 
				(start, end) -> {
					PriceBar beforeBar = priceData.get(start+1);
					double bpVal = end.closeValue - Math.min(end.lowValue, beforeBar.closeValue);
					// True range is the largest of the bar's own span and its distances from the
					// other bar's close.
					double trVal = Math.max(
						end.highValue - end.lowValue,
						Math.max(
							end.highValue - beforeBar.closeValue,
							beforeBar.closeValue - end.lowValue
						)
					);
					return new Tuple2<Double, Double>(bpVal, trVal);
				}
			)
		);
		/** 末尾のデータは前のデータなしで加える */
		PriceBar lastOne = priceData.get(priceData.size()-1);
		double lastLow = lastOne.lowValue;
		double lastBpVal = lastOne.closeValue - lastLow;
		double lastTrVal = lastOne.highValue - lastOne.lowValue;
		bpTr.add(
			new Tuple2<Double, Double>(lastBpVal, lastTrVal)
		);
		
		/* 各期間データを算出 */
		List<Double> rangeData1 = calcRangeData(bpTr, this.p1);
		List<Double> rangeData2 = calcRangeData(bpTr, this.p2);
		List<Double> rangeData3 = calcRangeData(bpTr, this.p3);
		
		// Periods of different length give lists of different length, so only indices present in
		// all three are combined.
		int minLen = Math.min(rangeData1.size(), Math.min(rangeData2.size(), rangeData3.size()));
		
		List<CDecimal> result = new ArrayList<CDecimal>();
		for(int i=0; i < minLen; i++){
			// For ratios 0.5, 0.6 and 0.7 this gives (2.0 + 1.2 + 0.7) / 7 = 0.557, which becomes
			// 55.7 after scaling.
			double value = ((4 * rangeData1.get(i)) + (2 * rangeData2.get(i)) + rangeData3.get(i)) / 7.0;
			value *= 100;
			// A window whose ranges sum to zero gives 0/0, and the resulting NaN is shown as 0.
			if(Double.isNaN(value)){
				value = 0.0;
			}
			result.add(CDecimal.create(value, 3));
		}
		
		return Arrays.asList(
			Result.apply(
				result
			)
		);
	}
}
