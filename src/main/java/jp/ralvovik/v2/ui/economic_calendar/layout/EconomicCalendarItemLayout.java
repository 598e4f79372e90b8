/*
 * Shows one economic calendar entry as a list row. The constructor inflates the row layout into
 * this view and looks up its child views, and setEconomicCalendarDto then fills them from a DTO.
 * The estimate, previous and result values go through convValue before they are shown. The
 * importance code sets the text color of the importance, name and three value fields. The theme
 * manager, taken from the hosting MainActivity, supplies the flag bitmap for the currency code.
 */
package jp.ralvovik.v2.ui.economic_calendar.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.api.dto.EconomicCalendarDto;
import jp.ralvovik.v2.theme.ThemeManager;

/**
 * 経済指標一覧リストのアイテム画面のレイアウト
 */
public class EconomicCalendarItemLayout extends LinearLayout {
    private Context mContext;
    private TextView mImportance;
    private TextView mIndicatorName;
    private TextView mEstimateValue;
    private TextView mLastValue;
    private TextView mResultValue;
    private TextView mCurrencyCode;
    private TextView mAnnounceTime;
    private ImageView mGiCurrencyFlagImg;
    private ThemeManager mThemeManager;

    /**
     * コンストラクタ
     */
    public EconomicCalendarItemLayout(Context context) {
        super(context);
        mContext = context;
        // Must run before setEconomicCalendarDto, which relies on the child views found here.
        setupView();
    }

    /**
     * 通貨コードの変換
     * @return 変換後の国名
     */
    private String convCurrencyCode(String currencyCode){
        switch (currencyCode){
            case  "CNY": currencyCode =  "中国"; break;
            case  "CHF": currencyCode =  "スイス"; break;
            case  "CAD": currencyCode =  "カナダ"; break;
            case  "AUD": currencyCode =  "オーストラリア"; break;
            case  "JPY": currencyCode =  "日本"; break;
            case  "USD": currencyCode =  "米国"; break;
            case  "NZD": currencyCode =  "ニュージーランド"; break;
            case  "GBP": currencyCode =  "イギリス"; break;
            case  "ZAR": currencyCode =  "南アフリカ"; break;
            case  "EUR": currencyCode =  "ユーロ"; break;
            case  "GER": currencyCode =  "ドイツ"; break;
            case  "FRA": currencyCode =  "フランス"; break;
            case  "HKD": currencyCode =  "香港"; break;
            case  "SGD": currencyCode =  "シンガポール"; break;
            case  "BRL": currencyCode =  "ブラジル"; break;
            case  "RUB": currencyCode =  "ロシア"; break;
            case  "INR": currencyCode =  "インド"; break;
            case  "すべて": break;
            default: currencyCode = ""; break;
        }

        return currencyCode;
    }

    /**
     * 重要度の変換(文字色)
     */
    private void convImportance(String importance){

        // The codes "2", "1" and "0" select the high, mid and low colors. Any other value leaves
        // the current text colors as they are, so a recycled row keeps the colors of the entry it
        // showed before. A null value throws NullPointerException, because a switch on a null
        // String does.
        switch (importance){
            case "2": //[2]重要度:高
                mImportance.setTextColor(ContextCompat.getColor(getContext(), R.color.importance_high_color));
                mIndicatorName.setTextColor(ContextCompat.getColor(getContext(), R.color.importance_high_color));
                mEstimateValue.setTextColor(ContextCompat.getColor(getContext(), R.color.importance_high_color));
                mLastValue.setTextColor(ContextCompat.getColor(getContext(), R.color.importance_high_color));
                mResultValue.setTextColor(ContextCompat.getColor(getContext(), R.color.importance_high_color));
                break;
            case "1": //[1]重要度：中
                mImportance.setTextColor(ContextCompat.getColor(getContext(), R.color.importance_mid_color));
                mIndicatorName.setTextColor(ContextCompat.getColor(getContext(), R.color.importance_mid_color));
                mEstimateValue.setTextColor(ContextCompat.getColor(getContext(), R.color.importance_mid_color));
                mLastValue.setTextColor(ContextCompat.getColor(getContext(), R.color.importance_mid_color));
                mResultValue.setTextColor(ContextCompat.getColor(getContext(), R.color.importance_mid_color));
                break;
            case "0": //[0]重要度：低
                // Low importance uses a fixed white instead of a color resource.
                mImportance.setTextColor(Color.WHITE);
                mIndicatorName.setTextColor(Color.WHITE);
                mEstimateValue.setTextColor(Color.WHITE);
                mLastValue.setTextColor(Color.WHITE);
                mResultValue.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * 予想値や前回値の変換
     * @return 変換後の文字列
     */
    private String convValue(String val) {
        // Only three inputs are replaced: "なし" becomes "＊", "未発表" becomes an empty string, and an
        // empty string becomes "---". Any other text, for example "1.2%", is returned unchanged. A
        // null value throws NullPointerException in the switch.
        switch(val){
            case "なし": val = "＊"; break;
            case "未発表": val = ""; break;
            case "": val = "---"; break;
        }
        return val;
    }

    /**
     * 経済指標一覧リストDtoをセットし、経済指標情報を表示
     */
    public void setEconomicCalendarDto(EconomicCalendarDto economicCalendarDto) {
        // A null DTO returns early and leaves the row showing whatever it displayed before.
        if (economicCalendarDto == null) return;

        // The flag is looked up from the same currency code that the next line shows as text.
        mGiCurrencyFlagImg.setImageBitmap(mThemeManager.getLargeFlagImageByCurrency(economicCalendarDto.getGiCurrencyCode())); //国旗
        mCurrencyCode.setText(economicCalendarDto.getGiCurrencyCode()); //通貨コード
        mAnnounceTime.setText(economicCalendarDto.getAnnounceTime()); //時間
        convImportance(economicCalendarDto.getImportance()); //重要度
        // The importance name is wrapped in 【】, so a name "高" shows as 【高】.
        mImportance.setText(String.format("【%s】", economicCalendarDto.getImportanceName())); //重要度名
        mIndicatorName.setText(economicCalendarDto.getIndicatorName()); //指標名称
        mEstimateValue.setText(convValue(economicCalendarDto.getEstimateValue())); //予想値
        mLastValue.setText(convValue(economicCalendarDto.getLastValue())); //前回値
        mResultValue.setText(convValue(economicCalendarDto.getResultValue())); //結果値

    }

    /**
     * リストアイテムレイアウトの作成
     */
    public void setupView() {
        // The cast requires the context to be a MainActivity; any other context throws
        // ClassCastException during construction.
        mThemeManager = ((MainActivity) mContext).getThemeManager();
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Passing this with true attaches the inflated views as children of this LinearLayout,
        // which lets the findViewById calls below find them.
        inflater.inflate(R.layout.economic_calendar_item_layout, this, true);

        // Each lookup is cast without a check, so the layout resource must contain these ids with
        // these view types.
        mGiCurrencyFlagImg = (ImageView) findViewById(R.id.img_economic_calendar_flag_1);
        mCurrencyCode = (TextView) findViewById(R.id.text_currency_code);
        mAnnounceTime = (TextView) findViewById(R.id.text_announcetime);
        mImportance = (TextView) findViewById(R.id.text_importance);
        mIndicatorName = (TextView) findViewById(R.id.text_indicatorname);
        mEstimateValue = (TextView) findViewById(R.id.text_estimatevalue);
        mLastValue = (TextView) findViewById(R.id.text_lastvalue);
        mResultValue = (TextView) findViewById(R.id.text_resultvalue);
    }
}
