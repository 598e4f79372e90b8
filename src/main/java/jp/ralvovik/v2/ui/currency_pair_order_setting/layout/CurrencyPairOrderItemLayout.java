/*
 * Builds one row of the currency pair list. The constructor inflates the row layout into this
 * LinearLayout and gives the disclosure icon its themed image, and setData later fills in the
 * pair's symbol text.
 */
package jp.ralvovik.v2.ui.currency_pair_order_setting.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.v2.MainActivity;

public class CurrencyPairOrderItemLayout extends LinearLayout {
    private static final String TAG = CurrencyPairOrderItemLayout.class.getSimpleName();

    private Context mContext = null;

    private TextView mSymbolText;
    private ImageButton mIcon;

    public CurrencyPairOrderItemLayout(Context context) {
        super(context);
        mContext = context;
        setupView();
    }

    private void setupView() {
        LayoutInflater.from(mContext).inflate(R.layout.currency_pair_order_item, this, true);

        mSymbolText = (TextView) findViewById(R.id.text_setting_currency);
        mIcon = (ImageButton) findViewById(R.id.btn_setting_currency);
        // Not clickable, so the icon button does not take taps itself.
        mIcon.setClickable(false);

        try {
            // Needs the context to be a MainActivity; otherwise the cast fails, the error is
            // logged and the icon keeps its default background.
            Drawable normalImg = ((MainActivity) mContext).getThemeManager().getImageFromKey("detail_disclosure_button");
            mIcon.setBackground(normalImg);
        } catch (Exception ex) {
            Log.w(TAG, ex.toString());
        }
    }

    public void setData(CurrencyPair data) {
        // Null data leaves the current text in place.
        if (data == null) {
            return;
        }
        mSymbolText.setText(data.symbolText);
    }
}
