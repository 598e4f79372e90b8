/*
 * One row of the all-close list, used either for a single position (pair, lots, side, pip P/L,
 * average price and total P/L) or as the totals row. setupView inflates the row layout into this
 * view and themes the labels. setPosSumData fills a position and makes every column visible again.
 * setWithPositionProfitLoss hides the pair, side, price and total columns and puts the sum label
 * and total into the lot and pip columns. Either public method can be applied to the same row,
 * which is why setPosSumData restores visibility.
 */
package jp.ralvovik.v2.ui.order.all_close;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;

public class AllCloseOrderRow extends LinearLayout {

    private Context mContext;

    //*** VIEWS ***
    private TextView mCurrencyPair;
    private TextView mLotNum;
    private TextView mSellBuy;
    private TextView mPip;
    private TextView mAvgPrice;
    private TextView mAvgProf;

    private ThemeManager mThemeManager;

    /**
     * The context must be a MainActivity, because setupView casts it to get the theme manager.
     */
    public AllCloseOrderRow(Context context) {
        super(context);
        mContext = context;
        setupView();
    }


    public void setPosSumData(CustomAllCloseData data) {
        // A null item leaves the row showing whatever it held before.
        if(data == null) {
            return;
        }
        mCurrencyPair.setText(data.getCP().symbolText);
        mLotNum.setText(data.exit_possible_qty_text());
        setBuyOrSell(data.is_buy(), data.buy_or_sell_text());
        mPip.setText(data.pip_profit_loss_text());
        mAvgPrice.setText(data.exec_price_text());
        mAvgProf.setText(data.total_profit_loss_text());

        mCurrencyPair.setVisibility(View.VISIBLE);
        mSellBuy.setVisibility(View.VISIBLE);
        mAvgPrice.setVisibility(View.VISIBLE);
        mAvgProf.setVisibility(View.VISIBLE);
    }

    public void setWithPositionProfitLoss(String profits) {
        // A null total leaves the row unchanged.
        if(profits == null) {
            return;
        }
        mCurrencyPair.setVisibility(View.GONE);
        mSellBuy.setVisibility(View.GONE);
        mLotNum.setText(mContext.getString(R.string.SUM_LABEL));
        mAvgPrice.setVisibility(View.GONE);
        mPip.setText(profits);
        mAvgProf.setVisibility(View.GONE);
    }

    private void setBuyOrSell(boolean is_buy, String bsText){
        // The buy or sell theme style is applied before the side text is set.
        if(is_buy) {
           mThemeManager.setupBuyLabel(mSellBuy);
        }else{
            mThemeManager.setupSellLabel(mSellBuy);
        }
        mSellBuy.setText(bsText);
    }

    public void setupView(){
        mThemeManager = ((MainActivity) mContext).getThemeManager();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.all_close_order_row, this, true);

        mCurrencyPair = (TextView)findViewById(R.id.currency_pair);
        mLotNum = (TextView)findViewById(R.id.lot_amount);
        mSellBuy = (TextView)findViewById(R.id.side);
        mAvgPrice = (TextView)findViewById(R.id.average_price);
        mPip = (TextView)findViewById(R.id.pip_profit_loss);
        mAvgProf = (TextView)findViewById(R.id.total_profit_loss);

        mThemeManager.formatTextLabel(mCurrencyPair);
        mThemeManager.formatNumberLabel(mLotNum);
        mThemeManager.formatNumberLabel(mAvgPrice);
        mThemeManager.formatNumberLabel(mPip);
        mThemeManager.formatNumberLabel(mAvgProf);
    }
}
