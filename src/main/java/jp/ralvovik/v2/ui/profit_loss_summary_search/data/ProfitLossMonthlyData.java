/*
 * Holds one month of the profit-and-loss summary for one list row; every amount is a String except
 * the PIP value, which is a DecimalField.
 */
package jp.ralvovik.v2.ui.profit_loss_summary_search.data;

import jp.ralvovik.model.Dates.DecimalField;

/**
 * 
 * 損益照会-サマリー-月別データ
 *
 */
public class ProfitLossMonthlyData {
	
	// 年月
	private String month;
	// 取引損益
	private String transactionProfitLoss;
	// PIP損益
	private DecimalField pipProfitLoss;
	// スワップ
	private String swapProfitLoss;
	// 決済損益合計
	private String totalSettledProfitLoss;
	// 入金額
	private String depositAmount;
	// 出金額
	private String withdrawalAmount;
	// 入出金差額
	private String netAmount;

	public String getDepositAmount() {
		return depositAmount;
	}
	public String getMonth() {
		return month;
	}
	public String getNetAmount() {
		return netAmount;
	}
	/**
	 * ProfitLossMonthlyItemLayout reads unscaled and toGroupedString from this, so it must be
	 * non-null before the row is shown.
	 */
	public DecimalField getPipProfitLoss() {
		return pipProfitLoss;
	}
	public String getSwapProfitLoss() {
		return swapProfitLoss;
	}
	public String getTotalSettledProfitLoss() {
		return totalSettledProfitLoss;
	}
	public String getTransactionProfitLoss() {
		return transactionProfitLoss;
	}
	public String getWithdrawalAmount() {
		return withdrawalAmount;
	}
	/**
	 * Stored as given; the row layout checks it for a hyphen and passes it to Integer.parseInt, so
	 * it must be a non-null plain integer string within int range, e.g. "-1500", not "1,500".
	 */
	public void setDepositAmount(String depositAmount) {
		this.depositAmount = depositAmount;
	}
	/**
	 * Must be non-null; the row layout shows it with each dot replaced by a slash.
	 */
	public void setMonth(String month) {
		this.month = month;
	}
	public void setNetAmount(String netAmount) {
		this.netAmount = netAmount;
	}
	public void setPipProfitLoss(DecimalField pipProfitLoss) {
		this.pipProfitLoss = pipProfitLoss;
	}
	public void setSwapProfitLoss(String swapProfitLoss) {
		this.swapProfitLoss = swapProfitLoss;
	}
	public void setTotalSettledProfitLoss(String totalSettledProfitLoss) {
		this.totalSettledProfitLoss = totalSettledProfitLoss;
	}
	public void setTransactionProfitLoss(String transactionProfitLoss) {
		this.transactionProfitLoss = transactionProfitLoss;
	}
	public void setWithdrawalAmount(String withdrawalAmount) {
		this.withdrawalAmount = withdrawalAmount;
	}
	
}
