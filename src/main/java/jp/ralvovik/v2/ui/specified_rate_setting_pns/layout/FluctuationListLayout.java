/*
 * Shows the list of rate-range notification settings, capped at 10, reusing the shared list
 * layout. The header gets titles for registration time, latest delivery time and condition.
 * getView binds each row with those times, a sentence describing the pip movement within a time
 * span, and a bell icon that shows whether the setting is enabled.
 */
package jp.ralvovik.v2.ui.specified_rate_setting_pns.layout;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.ui.specified_rate_setting_pns.SpecifiedRateSettingPnsContentLayout;

public final class FluctuationListLayout extends BaseListLayout {
    public static final int MAX_COUNT_FLUCTUATION = 10;

    public FluctuationListLayout(Context context) {
        this(context, null);
    }

    public FluctuationListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FluctuationListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void addTextView(TableRow header, String string) {
        TextView text = new TextView(getContext());
        text.setText(string);
        text.setTextColor(mainActivity.getThemeManager().getColorFromKey("RECT_BACKGROUND_COLOR"));
        header.addView(text, new TableRow.LayoutParams(0, -2, 1.0f));
    }

    private void setup() {
        this.header.removeAllViews();

        TableRow row = new TableRow(getContext());
        this.header.addView(row);
        addTextView(row, "受付日時");
        addTextView(row, "最新配信日時");

        row = new TableRow(getContext());
        this.header.addView(row);
        addTextView(row, "");
        addTextView(row, "条件");
        // Sets the base class limit that setData uses for the remaining-count text.
        this.maxCount = 10;
    }

    @Override
    public final View getView(int position, View convertView) {
        ItemLayout v = (ItemLayout) super.getView(position, convertView);
        SpecifiedRateSettingPnsContentLayout.RateSettingData data = (SpecifiedRateSettingPnsContentLayout.RateSettingData) this.listView.getAdapter().getItem(position);
        if (data != null) {
            SpecifiedRateSettingPnsContentLayout.RateRangeDto item = (SpecifiedRateSettingPnsContentLayout.RateRangeDto) data;
            v.registDateTime.setText(item.getRegistDateTime() != null ? item.getRegistDateTime().toDisplayString() : "");
            // A setting that has never been delivered shows "-" instead of a time.
            v.date.setText(item.getDeliveryDateTime() != null ? item.getDeliveryDateTime().toDisplayString() : "-");
            String span = "";
            // Units 1 to 6 map to 3, 5, 10, 15, 30 and 60 minutes; any other value leaves the span
            // empty in the sentence.
            switch ((int) item.getSpecifiedTimeUnit().value) {
                case 1:
                    span = "3分";
                    break;
                case 2:
                    span = "5分";
                    break;
                case 3:
                    span = "10分";
                    break;
                case 4:
                    span = "15分";
                    break;
                case 5:
                    span = "30分";
                    break;
                case 6:
                    span = "60分";
                    break;
            }
            // The %,d pattern groups digits, so a range of 1500 with unit 2 reads
            // "…が5分間に1,500pips変動".
            v.condition.setText(String.format("%sが%s間に%,dpips変動", new Object[]{item.getCP().symbolText, span, Integer.valueOf((int) item.getRateRange().value)}));
            ImageView imageEffective = (ImageView) v.findViewById(R.id.image_effective);
            // This is set on every bind because the same row view can be reused for another item.
            imageEffective.setVisibility(View.VISIBLE);
            int resId;
            // An effective flag of "1" picks the notifications-on icon; any other value picks the
            // off icon.
            if (item.getEffectiveFlag().equals("1")) {
                resId = R.drawable.baseline_notifications_white_24;
            } else {
                resId = R.drawable.baseline_notifications_off_white_24;
            }
            // mutate gives this drawable its own state, so the color filter does not change other
            // uses of the same resource.
            Drawable icon = getResources().getDrawable(resId).mutate();
            // SRC_ATOP keeps the icon's shape and paints it in the filter color.
            icon.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
            imageEffective.setImageDrawable(icon);
        }
        return v;
    }
}
