/*
 * Picks alternating swing highs and lows from price bars and returns them as one point line. A
 * first pass tests each bar against a window of slidingRange bars and records candidates
 * newest-first in highData and lowData, adding one entry per bar to each list. A second pass walks
 * both lists with a state flag and keeps one extreme per run. A last pass turns the survivors into
 * bars holding a single price and reverses them into bar order.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import static jp.ralvovik.util.CollectionUtils.take;
import static jp.ralvovik.util.CollectionUtils.zip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.util.Tuple2;

public class TenkanCalc extends TechCalculator {
	private int slidingRange = 20;
	private int backStepRange = 5;

	@Override
	public List<Result> calculate(
		List<PriceBar> priceData,
		CurrencyPair currencyPair
	) {
		if (priceData.size() < this.slidingRange) {
			return new ArrayList<Result>();
		}
		long start = System.currentTimeMillis();

		// 高値・安値を取得
		List<PriceBar> highData = new ArrayList<PriceBar>();
		List<PriceBar> lowData = new ArrayList<PriceBar>();

		// Only starts with a full window are tested: 25 bars with slidingRange 20 give i from 0 to
		// 4, and exactly slidingRange bars give no entries at all.
		for (int i=0; i<priceData.size()-this.slidingRange; i++) {
			PriceBar bar = priceData.get(i);
			Double maxVal = Double.NaN;
			Double minVal = Double.NaN;
			for (int d=i; d<this.slidingRange+i && d<priceData.size(); d++) {
				PriceBar dayBar = priceData.get(d);
				// The NaN seed lets the first bar of the window set both extremes.
				maxVal = !Double.isNaN(maxVal) ? Math.max(maxVal, dayBar.highValue) : dayBar.highValue;
				minVal = !Double.isNaN(minVal) ? Math.min(minVal, dayBar.lowValue) : dayBar.lowValue;
			}
			
			if (Double.compare(bar.highValue, maxVal) == 0) {
				// Entries are inserted at the front, so the first backStepRange entries are the
				// decisions for the most recent earlier starts.
				List<PriceBar> undoneHigh = CollectionUtils.filter(
					take(highData, this.backStepRange),
					item -> {
						return item != null && !Double.isNaN(item.highValue);
					}
				);
				
				if(!undoneHigh.isEmpty()){
					Double recentHigh = Double.NaN;
					for(PriceBar item : undoneHigh){
						if(!Double.isNaN(recentHigh)){
							recentHigh = Math.max(recentHigh, item.highValue);
						}
						else{ 
							recentHigh = item.highValue;
						}
					}
					// A new high is kept only if it strictly exceeds every recent kept high;
					// otherwise a null is added to keep the list aligned.
					if(Double.compare(bar.highValue, recentHigh) > 0){
						highData.add(0, bar);
					} else{
						highData.add(0, null);
					}
				}
				else{
					highData.add(0, bar);
				}
			} else {
				highData.add(0, null);
			}
			
			if (Double.compare(bar.lowValue, minVal) == 0) {
				List<PriceBar> undoneLow = CollectionUtils.filter(
					take(lowData, this.backStepRange),
					item -> {
						return item != null && !Double.isNaN(item.lowValue);
					}
				);
				
				if(!undoneLow.isEmpty()){
					Double recentLow = Double.NaN;
					for(PriceBar item : undoneLow){
						if(!Double.isNaN(recentLow)){
							recentLow = Math.max(recentLow, item.lowValue);
						}
						else{ 
							recentLow = item.lowValue;
						}
					}
					if(Double.compare(bar.lowValue, recentLow) < 0){
						lowData.add(0, bar);
					} else{
						lowData.add(0, null);
					}
				}
				else{
					lowData.add(0, bar);
				}
			} else {
				lowData.add(0, null);
			}
		}

		// pos is 0 before any point, 1 after an entry found only in lowData and -1 after one found
		// only in highData; saveHigh and saveLow hold the index of the kept entry for the current
		// run.
		int pos = 0;
		int saveHigh = 0;
		int saveLow = 0;
		List<Tuple2<PriceBar, PriceBar>> zippedData = zip(lowData, highData);
		for (int i=0; i < zippedData.size(); i++) {
			Tuple2<PriceBar, PriceBar> tuple = zippedData.get(i);
			PriceBar h = tuple.first;
			PriceBar l = tuple.second;

			// Within a run of lowData-only entries only the lowest survives and the other is
			// nulled, so runs alternate between lows and highs.
			if (h != null && l == null) {
				/* 安値を求める */
				if (pos == 0 || pos == -1) {
					/* ニュートラル・山の後に出てきた安値は、そこから採用 */
					pos = 1;
					saveHigh = i;
				} else if (pos == 1) {
					/* 谷中に出てきた安値 */
					if (Double.compare(h.lowValue, lowData.get(saveHigh).lowValue) < 0) {
						/* [途中][あり] 一つ前の谷よりも今の谷の方が低ければ、採用 */
						lowData.set(saveHigh, null);
						saveHigh = i;
					} else {
						/* [途中][なし] 一つ前の谷よりも今の谷の方が高ければ、保存しない */
						lowData.set(i, null);			
					}
				}
			} else if (h == null && l != null) {
				/* 高値を求める */
				if (pos == 0 || pos == 1) {
					/* ニュートラル・谷の後に出てきた高値は、そこから採用 */
					pos = -1;
					saveLow = i;
				} else if (pos == -1) {
					/* 山中に出てきた高値 */
					if (Double.compare(l.highValue, highData.get(saveLow).highValue) > 0) {
						/* [途中][あり] 一つ前の山よりも今の山の方が高ければ、採用 */
						highData.set(saveLow, null);
						saveLow = i;
					} else {
						/* [途中][なし] 一つ前の山よりも今の山の方が低ければ、保存しない */
						highData.set(i, null);		
					}
				}
			} else if (h != null && l != null) {
				/* 高値・安値が同時に出た場合は保存しない */
				lowData.set(i, null);
				highData.set(i, null);			
			}
		}

		
		// 描画用の線を作成
		List<PriceBar> lineData = new ArrayList<PriceBar>();
		for (Tuple2<PriceBar, PriceBar> tuple : zip(lowData, highData)) {
			PriceBar h = tuple.first;
			PriceBar l = tuple.second;
			// After the previous pass no index holds both entries, so each index adds exactly one
			// element and lineData stays aligned.
			if (h == null && l == null) {
				/* 表示なし */
				lineData.add(null);
			} else if (h != null && l == null) {
				lineData.add(
					new PriceBar(h.time, null, null, h.low, null, 0)
				);
			} else if (h == null && l != null) {
				lineData.add(
					new PriceBar(l.time, null, l.high, null, null, 0)
				);
			}
		}
		// The lists were built newest-first, so reversing puts the entry for start 0 at index 0.
		Collections.reverse(lineData);
		return Arrays.asList(
			Result.forP4(lineData)
		);
	}
}
