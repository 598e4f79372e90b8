/*
 * Shows the list of rate-arrival notification settings, capped at 20, on top of the shared list
 * layout. The constructor replaces the header with two rows of column titles. getView fills each
 * reused row with the registration time, the expiry in days, and a sentence built from the trigger
 * condition, symbol and price.
 */
package jp.ralvovik.v2.ui.specified_rate_setting_pns.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import jp.ralvovik.v2.ui.specified_rate_setting_pns.SpecifiedRateSettingPnsContentLayout;

public final class ArrivalListLayout extends BaseListLayout {
    public static final int MAX_COUNT_ARRIVAL = 20;

    public ArrivalListLayout(Context context) {
        this(context, null);
    }

    public ArrivalListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrivalListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void addTextView(TableRow header, String string) {
        TextView text = new TextView(getContext());
        text.setText(string);
        text.setTextColor(mainActivity.getThemeManager().getColorFromKey("RECT_BACKGROUND_COLOR"));
        // Width 0 with weight 1 and wrap-content height gives every header column an equal share
        // of the row.
        header.addView(text, new TableRow.LayoutParams(0, -2, 1.0f));
    }

    private void setup() {
        this.header.removeAllViews();

        TableRow row = new TableRow(getContext());
        this.header.addView(row);
        addTextView(row, "受付日時");
        addTextView(row, "期限");

        row = new TableRow(getContext());
        this.header.addView(row);
        // The empty first cell keeps the second-row title under the right-hand column.
        addTextView(row, "");
        addTextView(row, "条件");
        // Sets the base class limit that setData uses for the remaining-count text.
        this.maxCount = 20;
    }

    @Override
    public final View getView(int position, View convertView) {
        ItemLayout v = (ItemLayout) super.getView(position, convertView);
        SpecifiedRateSettingPnsContentLayout.RateSettingData data = (SpecifiedRateSettingPnsContentLayout.RateSettingData) this.listView.getAdapter().getItem(position);
        if (data != null) {
            SpecifiedRateSettingPnsContentLayout.RateArriveDto item = (SpecifiedRateSettingPnsContentLayout.RateArriveDto) data;
            v.registDateTime.setText(item.getRegistDateTime() != null ? item.getRegistDateTime().toDisplayString() : "");
            int expireDate = (int) item.getExpireDate().value;
            // An expiry of 0 shows the same-day label; an expiry of 3 shows "3日".
            v.date.setText(expireDate == 0 ? "当日" : String.format("%d日", new Object[]{Integer.valueOf(expireDate)}));
            String sign = null;
            // Conditions 1 to 6 choose at-or-above or at-or-below the set price, the previous
            // day's high, or the previous day's low; any other value leaves sign null and the
            // condition text empty.
            switch ((int) item.getTriggerCondition().value) {
                case 1:
                    sign = "%s以上";
                    break;
                case 2:
                    sign = "%s以下";
                    break;
                case 3:
                    sign = "前日高値（%s）以上";
                    break;
                case 4:
                    sign = "前日高値（%s）以下";
                    break;
                case 5:
                    sign = "前日安値（%s）以上";
                    break;
                case 6:
                    sign = "前日安値（%s）以下";
                    break;
            }
            // With condition 1 the template becomes "%sが%s以上になったら", filled with the pair's symbol
            // text and the setting price.
            v.condition.setText(sign != null ? String.format("%sが" + sign + "になったら", new Object[]{item.getCP().symbolText, item.getSettingPrice().toString()}) : "");
            // Visibility 8 is GONE, so arrival rows never show the effective-flag icon.
            v.imageEffective.setVisibility(8);
        }
        return v;
    }
}
