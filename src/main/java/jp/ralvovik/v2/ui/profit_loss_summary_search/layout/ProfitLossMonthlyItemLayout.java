/*
 * Renders one monthly profit-and-loss row: setupView inflates the row and looks up its eight text
 * views once, and setProfitLoss_MonthlyData then writes a month label and seven values into them.
 * Each value gets one of two colours resolved in the constructor, minus for negatives and plus
 * otherwise, and the string amounts are reformatted with digit grouping.
 */
package jp.ralvovik.v2.ui.profit_loss_summary_search.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.ui.profit_loss_summary_search.data.ProfitLossMonthlyData;

public class ProfitLossMonthlyItemLayout extends LinearLayout {
	
	private Context mContext;
	private TextView mDate;
	private TextView mProfitLoss;
	private TextView mSwap;
	private TextView mSettlementLoss;
	private TextView mPipProfitLoss;
	private TextView mPayment;
	private TextView mWithdrawal;
	private TextView mDepositsAndWithdrawalsDifference;
	
	private final int mColorValuePlus;
	private final int mColorValueMinus;
	
	public ProfitLossMonthlyItemLayout(Context context){
		super(context);
		mContext = context;
		// Colours are resolved once here, before setupView, and reused on every later bind of this
		// row.
		mColorValuePlus = ContextCompat.getColor(this.getContext(), R.color.value_plus);
		mColorValueMinus = ContextCompat.getColor(this.getContext(), R.color.value_minus);
		setupView();
	}
	
	/**
	 * 約定日時の設定
	 * @param txt
	 */
	public void setExecDateTime(String txt){
		// Writes the same view as the month label, so a later setProfitLoss_MonthlyData call
		// overwrites it.
		mDate.setText(txt);
	}
	
	/**
	 * 損益照会-サマリー-月別データの設定
	 * @param profitLoss_MonthlyData
	 */
	public void setProfitLoss_MonthlyData(ProfitLossMonthlyData profitLoss_MonthlyData) {
		// A null record returns early and leaves the previous texts and colours in place,
		// including those from an earlier record in a reused row.
		if(profitLoss_MonthlyData == null){
			return;
		}
		
		// 年月
		mDate.setText(profitLoss_MonthlyData.getMonth().replace(".", "/"));
		
		// 取引損益
		if(profitLoss_MonthlyData.getTransactionProfitLoss().indexOf("-") != -1){
			// Any hyphen anywhere in the string picks the minus colour; zero and unsigned values
			// get the plus colour.
			mProfitLoss.setTextColor(mColorValueMinus);
		}else{
			mProfitLoss.setTextColor(mColorValuePlus);
		}
		// The string must be a plain integer in int range or Integer.parseInt throws
		// NumberFormatException; e.g. "-12345" shows as -12,345 with a comma-grouping default
		// locale.
		mProfitLoss.setText(String.format("%,d",Integer.parseInt(profitLoss_MonthlyData.getTransactionProfitLoss())));
		
		// スワップ
		if(profitLoss_MonthlyData.getSwapProfitLoss().indexOf("-") != -1){
			mSwap.setTextColor(mColorValueMinus);
		}else{
			mSwap.setTextColor(mColorValuePlus);
		}
		mSwap.setText(String.format("%,d",Integer.parseInt(profitLoss_MonthlyData.getSwapProfitLoss())));		
		
		// 決済損益合計
		if(profitLoss_MonthlyData.getTotalSettledProfitLoss().indexOf("-") != -1){
			mSettlementLoss.setTextColor(mColorValueMinus);
		}else{
			mSettlementLoss.setTextColor(mColorValuePlus);
		}
		mSettlementLoss.setText(String.format("%,d",Integer.parseInt(profitLoss_MonthlyData.getTotalSettledProfitLoss())));	
		
		// PIP損益
		if(profitLoss_MonthlyData.getPipProfitLoss().unscaled < 0){
			// The sign comes from the DecimalField's unscaled value, not from text, so zero gets
			// the plus colour.
			mPipProfitLoss.setTextColor(mColorValueMinus);
		}else{
			mPipProfitLoss.setTextColor(mColorValuePlus);
		}
		mPipProfitLoss.setText(profitLoss_MonthlyData.getPipProfitLoss().toGroupedString());
		
		// 入金額
		if(profitLoss_MonthlyData.getDepositAmount().indexOf("-") != -1){
			mPayment.setTextColor(mColorValueMinus);
		}else{
			mPayment.setTextColor(mColorValuePlus);
		}
		mPayment.setText(String.format("%,d",Integer.parseInt(profitLoss_MonthlyData.getDepositAmount())));		
		
		// 出金額
		if(profitLoss_MonthlyData.getWithdrawalAmount().indexOf("-") != -1){
			mWithdrawal.setTextColor(mColorValueMinus);
		}else{
			mWithdrawal.setTextColor(mColorValuePlus);
		}
		mWithdrawal.setText(String.format("%,d",Integer.parseInt(profitLoss_MonthlyData.getWithdrawalAmount())));
		
		// 入出金差額		
		if(profitLoss_MonthlyData.getNetAmount().indexOf("-") != -1){
			mDepositsAndWithdrawalsDifference.setTextColor(mColorValueMinus);
		}else{
			mDepositsAndWithdrawalsDifference.setTextColor(mColorValuePlus);
		}
		mDepositsAndWithdrawalsDifference.setText(String.format("%,d",Integer.parseInt(profitLoss_MonthlyData.getNetAmount())));
		
		// Requests a redraw of the row once all eight texts are set.
		invalidate();
	}
	
	/**
	 * ビューの初期化
	 */
	public void setupView(){
		// Inflating with attachToRoot true makes the layout's children children of this row, so
		// findViewById on this finds them; the constructor runs this before any setter uses the
		// fields.
		LayoutInflater factory = LayoutInflater.from(mContext);
		factory.inflate(R.layout.profitloss_monthly_item_layout, this, true);
		mDate = (TextView) findViewById(R.id.date);
		mProfitLoss = (TextView) findViewById(R.id.profitloss);
		mSwap = (TextView) findViewById(R.id.swap);
		mSettlementLoss = (TextView) findViewById(R.id.settlement_profit_loss);
		mPipProfitLoss = (TextView) findViewById(R.id.pip_profit_loss);
		mPayment = (TextView) findViewById(R.id.payment);
		mWithdrawal = (TextView) findViewById(R.id.withdrawal);
		mDepositsAndWithdrawalsDifference = (TextView) findViewById(R.id.deposits_and_withdrawals_difference);
	}

}
