/*
 * Renders one open position as a list row. The constructor inflates the row layout and caches its
 * child views. setPositionListItem then copies a PositionListItem's fields into those views. Most
 * text comes straight from the item's getters, but side, lock status, execution time and exit
 * quantity are mapped or reformatted here. Flags and buy/sell styling go through the ThemeManager
 * taken from the hosting MainActivity.
 */
package jp.ralvovik.v2.ui.position_list.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.position_list.adapter.PositionListItem;

public class PositionListItemLayout extends RelativeLayout {
    private Context mContext;
    private TextView mCurrencyPair;
    private ImageView mFlagLeft;
    private ImageView mFlagRight;
    private TextView mBuySell;
    private TextView mExecPrice;
    private TextView mPipProfitLoss;
    private TextView mExitPossibleQty;
    private TextView mUnfixedYenProfitLoss;
    private TextView mOpenSwapProfitLoss;
    private TextView mTotalProfitLoss;
    private TextView mEvaluationPrice;
    private TextView mPositionLock;
    private TextView mExecuteTime;


    private MainActivity mainActivity;
    private ThemeManager mThemeManager;

    /**
     * The context must be the MainActivity, because setupView casts it to reach the theme manager;
     * any other context fails with ClassCastException.
     */
    public PositionListItemLayout(Context context) {
        super(context);
        mContext = context;
        setupView();
    }

    /**
     * Requires setupView to have run, which the constructor guarantees. A null item returns at
     * once and leaves the views showing whatever they held before.
     */
    public void setPositionListItem(PositionListItem positionListItem) {
        if (positionListItem == null) return;
        mCurrencyPair.setText(positionListItem.getSymbolCode().symbolText);
        mFlagLeft.setImageBitmap(positionListItem.getSymbolCode().currencyFlags.baseFlag.getSmallFlag(mThemeManager));
        mFlagRight.setImageBitmap(positionListItem.getSymbolCode().currencyFlags.quoteFlag.getSmallFlag(mThemeManager));
        // Only side code "1" is shown as a buy; every other value, including unknown codes, gets
        // the sell styling and label.
        if (positionListItem.getSide().equals("1")) {
            mThemeManager.setupBuyLabel(mBuySell);
            mBuySell.setText("買");
        } else {
            mThemeManager.setupSellLabel(mBuySell);
            mBuySell.setText("売");
        }

        Dates.DateTime dateTime = positionListItem.getExecDateTime();

        // A missing execution time shows as a dash rather than an empty cell.
        mExecuteTime.setText(dateTime != null ? dateTime.toShortString() : "-");
        mExecPrice.setText(positionListItem.getExecPrice());
        mEvaluationPrice.setText(positionListItem.getEvaluationPrice());
        // Only lock code "1" shows the lock label; any other value clears the cell.
        mPositionLock.setText(positionListItem.getPositionLockStatus().equals("1") ? "ロック" : "");
        mPipProfitLoss.setText(positionListItem.getPipProfitLoss());
        // An empty quantity stays empty. Otherwise the string is parsed as an int and grouped, so
        // "12000" becomes "12,000". A non-integer or out-of-int-range string throws
        // NumberFormatException here.
        mExitPossibleQty.setText(!positionListItem.getExitPossibleQty().equals("") ? new DecimalFormat("#,###").format(Integer.parseInt(positionListItem.getExitPossibleQty())) : "");
        mOpenSwapProfitLoss.setText(positionListItem.getOpenSwapProfitLoss());
        mUnfixedYenProfitLoss.setText(positionListItem.getUnfixedYenProfitLoss());
        mTotalProfitLoss.setText(positionListItem.getTotalProfitLoss());
    }

    public void setupView() {
        // The theme manager is fetched before inflation and kept for setPositionListItem's flags
        // and buy/sell styling.
        mainActivity = (MainActivity) mContext;
        mThemeManager = mainActivity.getThemeManager();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Attaching the inflated layout to this RelativeLayout lets the findViewById calls below
        // search its children directly.
        inflater.inflate(R.layout.position_list_item, this, true);
        mExecuteTime = findViewById(R.id.ex_time);
        mCurrencyPair = (TextView) findViewById(R.id.currency_pair);
        mFlagLeft = findViewById(R.id.po_flag1);
        mFlagRight = findViewById(R.id.po_flag2);
        mBuySell = findViewById(R.id.po_bid_ask);
        mExecPrice = findViewById(R.id.po_exec_price);
        mEvaluationPrice = findViewById(R.id.po_evaluation_price);
        mPositionLock = findViewById(R.id.po_position_lock);
        mPipProfitLoss = findViewById(R.id.po_pip_profit_loss);
        mExitPossibleQty = findViewById(R.id.po_exit_possible_qty);
        mOpenSwapProfitLoss = findViewById(R.id.po_open_swap_profit_loss);
        mUnfixedYenProfitLoss = findViewById(R.id.po_unfixed_yen_profit_loss);
        mTotalProfitLoss = findViewById(R.id.po_total_profit_loss);
    }
}
