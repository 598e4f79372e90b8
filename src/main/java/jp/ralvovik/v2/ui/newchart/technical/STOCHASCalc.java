/*
 * Computes a stochastic oscillator in three stages: %K for each window of paramK bars, %D from
 * paramD consecutive %K windows, and a slow line as CalcUtil.sma of %D over paramSD. Each %K step
 * keeps its numerator and denominator, so the %D step can combine raw sums instead of averaging
 * percentages.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import static jp.ralvovik.util.CollectionUtils.map2;
import static jp.ralvovik.util.CollectionUtils.toList;

import java.util.Arrays;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.v2.util.Tuple3;

public class STOCHASCalc extends TechCalculator {
	
	private int paramK;
	private int paramD;
	private int paramSD;
	
	public STOCHASCalc(int paramK, int paramD, int paramSD){
		this.paramK = paramK;
		this.paramD = paramD;
		this.paramSD = paramSD;
	}
	
	@Override
	public List<Result> calculate(
		List<PriceBar> priceData,
		CurrencyPair currencyPair
	) {
		// One iterator is reused for every window and re-pointed by init inside the callback, so
		// windows must be visited one at a time.
		final ForwardIt<PriceBar> it1 = new ForwardIt<PriceBar>(priceData);
		final STOCHASCalc calc = this;
		List<Tuple3<Double, Double, Double>> kData = 
			toList(
				CalcUtil.periodIt(
					priceData, paramK, 0, 
					(start, end) -> {
						it1.init(start, calc.paramK);
						Double max = Double.MIN_VALUE;
						Double min = Double.MAX_VALUE;
						while (it1.hasNext()) {
							PriceBar h = it1.next();
							max = Math.max(max.doubleValue(), h.highValue);
							min = Math.min(min.doubleValue(), h.lowValue);
						}
						Double num = end.closeValue - min;
						// A flat window (high equals low) makes den zero, and then yields 100.
						Double den = max - min;
						Double ret = den == 0 ? 100.0 : num * 100.0 / den;
						return new Tuple3<Double, Double, Double>(num, den, ret);
					}
				)
			);
		final ForwardIt<Tuple3<Double, Double, Double>> it2 =
			new ForwardIt<Tuple3<Double, Double, Double>>(kData);
		List<Double> dData =
			toList(
				CalcUtil.periodIt(
					kData, paramD, 0, 
					(start, end) -> {
						it2.init(start, calc.paramD);
						Double num = 0.0;
						Double den = 0.0;
						while (it2.hasNext()) {
							Tuple3<Double, Double, Double> h = it2.next();
							num = num + h.first;
							den = den + h.second;
						}
						// Dividing both sums by paramD leaves their ratio unchanged, so %D is the
						// ratio of summed ranges: numerators 2 and 4 over denominators 4 and 4
						// give 6/8, which is 75.
						num = num / calc.paramD;
						den = den / calc.paramD;
						return den == 0 ? 100.0 : num * 100.0 / den;
					}
				)
			);
		
		List<Double> sdData = CalcUtil.sma(dData, paramSD);
		
		// Output 0 takes the percentage held in the third tuple element.
		return Arrays.asList(
			Result.apply(
				map2(kData, d -> CDecimal.create(d.third, 3))
			),
			Result.apply(
				map2(dData, d -> CDecimal.create(d, 3))
			),
			Result.apply(
				map2(sdData, d -> CDecimal.create(d, 3))
			)
		);
	}
}
