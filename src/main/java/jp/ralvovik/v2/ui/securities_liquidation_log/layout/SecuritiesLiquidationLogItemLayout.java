/*
 * One row of the liquidation log list. It inflates its own layout and binds a result DTO to five
 * text views. The symbol code is resolved to a currency pair through the activity's market data,
 * and each swap value is coloured by sign.
 */
package jp.ralvovik.v2.ui.securities_liquidation_log.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.api.dto.SecurListSearchResultDto;
import jp.ralvovik.v2.theme.ThemeManager;

public class SecuritiesLiquidationLogItemLayout extends LinearLayout {

    private Context mContext;
    private MainActivity mMainActivity;

    private TextView mCurrencyCode;
    private TextView mDayCount;
    private TextView mSwapSell;
    private TextView mSwapBuy;
    private TextView mLiquidationPrice;

    private ThemeManager mThemeManager;

    public SecuritiesLiquidationLogItemLayout(Context context, MainActivity mainActivity) {
        super(context);
        mContext = context;
        mMainActivity = mainActivity;
        setupView();
    }

    public void setSecuritiesLiquidationLogData(SecurListSearchResultDto dto) {
        // A null DTO leaves whatever the row showed before, which matters for recycled rows.
        if (dto == null) return;
        // "/" is shown when the code matches no pair or the pair's symbol text is blank after
        // trimming.
        CurrencyPair currencyPair = mMainActivity.raptor.marketData.getPairByCodeText(dto.getSymbolCode());
        if (currencyPair == null) {
            mCurrencyCode.setText("/");
        } else {
            String symbolText = currencyPair.symbolText.trim();
            mCurrencyCode.setText(symbolText.isEmpty() ? "/" : symbolText);
        }

        mDayCount.setText(dto.getDayCount());

        // Any minus sign anywhere in the string turns the value red. The colour is set in both
        // branches, so a recycled row never keeps the previous entry's red.
        if (dto.getSwapBuy().indexOf("-") != -1) {
            mSwapBuy.setTextColor(Color.RED);
        } else {
            mSwapBuy.setTextColor(Color.WHITE);
        }
        mSwapBuy.setText(dto.getSwapBuy());

        if (dto.getSwapSell().indexOf("-") != -1) {
            mSwapSell.setTextColor(Color.RED);
        } else {
            mSwapSell.setTextColor(Color.WHITE);
        }
        mSwapSell.setText(dto.getSwapSell());

        mLiquidationPrice.setText(dto.getLiquidationPrice());
    }

    public void setupView() {
        // The context is cast to MainActivity, so this layout must be built with an activity
        // context.
        mThemeManager = ((MainActivity) mContext).getThemeManager();

        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.securities_liquidation_log_item_layout, this, true);

        mCurrencyCode = (TextView) findViewById(R.id.text_currency_pair);
        mDayCount = (TextView) findViewById(R.id.text_day_count);
        mSwapSell = (TextView) findViewById(R.id.text_swap_sell);
        mSwapBuy = (TextView) findViewById(R.id.text_swap_buy);
        mLiquidationPrice = (TextView) findViewById(R.id.text_liquidation_price);
    }
}
