/*
 * Shows one saved rate-alert setting as a row: the constructor inflates the row into this view and
 * caches its text views. setSpecifiedRateSettingItemLayoutData then fills them from a
 * SpecifiedRateSettingData, turning raw server values into display text. The registration time is
 * reformatted, a "0" expiry gets a fixed label, and trigger codes one to six become sentences. A
 * null data object leaves the row unchanged.
 */
package jp.ralvovik.v2.ui.specified_rate_setting.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.ui.specified_rate_setting.data.SpecifiedRateSettingData;

public class SpecifiedRateSettingItemLayout extends LinearLayout {

    private Context mContext;

    private TextView mMailAddress;
    private TextView mRegistDateTime;
    private TextView mExpireDate;
    private TextView mSymbolCode;
    private TextView mSettingPrice;
    private TextView mTriggerCondition;

    public SpecifiedRateSettingItemLayout(Context context) {
        super(context);
        mContext = context;
        setupView();
    }

    public void setSpecifiedRateSettingItemLayoutData(SpecifiedRateSettingData data) {
        if(data == null) {
            return;
        }

        mMailAddress.setText(data.getMailAddress());

        // Each value view is set to white before its text is assigned.
        mRegistDateTime.setTextColor(Color.WHITE);
        // Both formats use the default locale and time zone, so parsing then formatting keeps the
        // same wall-clock time. Only the separators change, from dots throughout to slashes, a
        // space and colons.
        SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date registDateTime = null;
        try {
            registDateTime = sdf0.parse(data.getRegistDateTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing failed, registDateTime is still null and the received text is shown as is.
        mRegistDateTime.setText(registDateTime != null ? sdf1.format(registDateTime) : data.getRegistDateTime());

        mExpireDate.setTextColor(Color.WHITE);
        // Expiry "0" is shown with a fixed label. Any other value is shown followed by a suffix
        // character.
        if(data.getExpireDate().equals("0")){
            mExpireDate.setText("当日" );
        } else {
            mExpireDate.setText(data.getExpireDate() + "日" );
        }

        mSymbolCode.setTextColor(Color.WHITE);
        mSymbolCode.setText(data.getSymbolText());

        mSettingPrice.setTextColor(Color.WHITE);
        mSettingPrice.setText(data.getSettingPrice());

        mTriggerCondition.setTextColor(Color.WHITE);
        String triggerConditionStr = null;
        // These codes match the codes the detail screen sends as triggerCondition. Any other code
        // leaves the label null, which clears the text.
        switch(data.getTriggerCondition()){
            case "1":
                triggerConditionStr = "指値値段以上になったら";
                break;
            case "2":
                triggerConditionStr = "指値値段以下になったら";
                break;
            case "3":
                triggerConditionStr = "前日高値以上になったら";
                break;
            case "4":
                triggerConditionStr = "前日高値以下になったら";
                break;
            case "5":
                triggerConditionStr = "前日安値以上になったら";
                break;
            case "6":
                triggerConditionStr = "前日安値以下になったら";
                break;
            default:
                break;
        }
        mTriggerCondition.setText(triggerConditionStr);

        invalidate();
    }

    public void setupView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The row layout is attached to this LinearLayout, so the findViewById calls below search
        // inside it.
        inflater.inflate(R.layout.specified_rate_setting_item_layout, this, true);

        mMailAddress = (TextView)findViewById(R.id.targetaddress);
        mRegistDateTime = (TextView)findViewById(R.id.registDateTime);
        mExpireDate = (TextView)findViewById(R.id.expireDate);
        mSymbolCode = (TextView)findViewById(R.id.symbolCode);
        mSettingPrice = (TextView)findViewById(R.id.settingPrice);
        mTriggerCondition = (TextView)findViewById(R.id.triggerCondition);
    }
}
