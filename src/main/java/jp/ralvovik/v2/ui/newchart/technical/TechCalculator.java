/*
 * Base type for indicator calculators: calculate turns price bars into a list of Result outputs,
 * and getResult reads one value from resultBuf, a public list that is assigned outside this class.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.List;

import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;

public abstract class TechCalculator {

	/** 指標の計算結果を格納する */
	public List<Result> resultBuf = null;

	/**
	 * 指標の計算を行う
	 */
	public abstract List<Result> calculate(
		List<PriceBar> priceData,
		CurrencyPair currencyPair
	);


	/**
	 * 計算結果を取得する
	 */
	public CDecimal getResult(int outputNo, int index) {
		if (resultBuf == null) {
			return null;
		}

		if (outputNo < 0 || outputNo >= resultBuf.size()) {
			return null;
		} else {
			Result result = resultBuf.get(outputNo);
			if (result == null) {
				return null;
			}
			// The index is shifted by result.offset and must fall inside both data and length;
			// offset 2 with index 3 reads data element 5.
			if (result.offset + index < 0 ||
				result.offset + index >= result.data.size() ||
				(result.length - 1 < result.offset + index) ||
				(result.offset + index < 0)
			) {
				return null;
			}
			return result.data.get(index + result.offset);
		}
	}
}
