/*
 * Holds profit-and-loss summary totals for a whole period, with entry and exit executed quantities
 * besides the amounts also kept per month; every value, PIP included, is kept as a String with no
 * parsing or checks.
 */
package jp.ralvovik.v2.ui.profit_loss_summary_search.data;

/**
 * 
 * 損益照会-サマリー-期間データ
 *
 */
public class ProfitLossPeriodData {
	
	// 新規約定数量
	private String entryExecQty;
	// 決済約定数量
	private String exitExecQty;
	// 取引損益
	private String transactionProfitLoss;
	// PIP損益
	private String pipProfitLoss;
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
	public String getEntryExecQty() {
		return entryExecQty;
	}
	public String getExitExecQty() {
		return exitExecQty;
	}
	public String getNetAmount() {
		return netAmount;
	}
	/**
	 * Unlike ProfitLossMonthlyData, the PIP value here is a raw String, not a DecimalField, so the
	 * DecimalField sign test and toGroupedString formatting do not apply to it as is.
	 */
	public String getPipProfitLoss() {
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
	 * Setters store values as given; null and unformatted strings are accepted and reach whatever
	 * reads them unchanged.
	 */
	public void setDepositAmount(String depositAmount) {
		this.depositAmount = depositAmount;
	}
	public void setEntryExecQty(String entryExecQty) {
		this.entryExecQty = entryExecQty;
	}
	public void setExitExecQty(String exitExecQty) {
		this.exitExecQty = exitExecQty;
	}
	public void setNetAmount(String netAmount) {
		this.netAmount = netAmount;
	}
	public void setPipProfitLoss(String pipProfitLoss) {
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
