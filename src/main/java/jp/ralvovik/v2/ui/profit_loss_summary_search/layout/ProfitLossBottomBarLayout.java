/*
 * Inflates a bottom bar whose single button serves as both the date-setting and the sort-order
 * button, and titles it with a small red marker on a second line.
 */
package jp.ralvovik.v2.ui.profit_loss_summary_search.layout;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;

public class ProfitLossBottomBarLayout extends LinearLayout{
	
	private Context mContext;
	private Button mBtnOther;
	
	public ProfitLossBottomBarLayout(Context context){
		super(context);
		mContext = context;
		setupView();
	}
	
	/**
	 * 
	 * @return 日付設定
	 */
	public Button getDatetimeBtn(){
		// Returns the same button as getSortConditionBtn.
		return mBtnOther;
	}
	
	/**
	 * 
	 * @return 並び順
	 */
	public Button getSortConditionBtn(){
		return mBtnOther;
	}
	
	/**
	 * 
	 * @param txt ボタンのタイトル
	 */
	public void setOtherBtnTitle(String txt){
		// For txt "ABC" the text is "ABC\n▼" of length 5, so both spans cover index 4 to 5, just
		// the marker; txt must be non-null or txt.length() throws.
		SpannableString sp = new SpannableString(txt + "\n▼");
		sp.setSpan(new ForegroundColorSpan(Color.RED), txt.length()+1 , sp.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		sp.setSpan(new RelativeSizeSpan(0.5f), txt.length()+1, sp.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		mBtnOther.setText(sp);
	}

	/**
	 * ビューの初期化
	 */
	public void setupView(){
		LayoutInflater factory = LayoutInflater.from(getContext());
		factory.inflate(R.layout.profit_loss_bottom_bar, this, true);
		// The context given to the constructor must be a MainActivity, or the cast on the next
		// line throws ClassCastException.
		mBtnOther = (Button) findViewById(R.id.btn_profitloss_datetime);
		((MainActivity)mContext).getThemeManager().formatBottomBarBtn(mBtnOther, 3, 1);
	}
}
