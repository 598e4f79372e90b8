/*
 * Feeds label/value pairs into rows that each show up to two rounded cells side by side. Callers
 * fill the adapter with ConfirmContentItem objects through addItem, setItem or setItems. getView
 * builds or reuses a ConfirmContentItemLayout and copies that position's item into it. The layout
 * builds its views once, and its setItem changes only text, visibility and padding, so a reused
 * row shows the latest item. The context must be a MainActivity, because both the adapter and the
 * layout cast it.
 */
package jp.ralvovik.v2.ui.common.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsavex.lib.views.FontFitTextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;

public class ConfirmContentAdapter extends BaseListAdapter {

    private final List<ConfirmContentItem> list = new ArrayList<>();

    private MainActivity mainActivity;

    public ConfirmContentAdapter(Context context) {
        super(context);
        mainActivity = (MainActivity) context;
    }

    public void addItem(ConfirmContentItem item) {
        this.list.add(item);
    }

    public void clearItem() {
        this.list.clear();
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty list or for a position at or past the end, and passes any
        // other position to the base class.
        if (list.isEmpty() || list.size() <= position) {
            return null;
        }
        return super.getItem(position);
    }

    /**
     * Overrides the three-argument getView directly, so the base class's even/odd row colouring is
     * not applied. A recycled view is cast back, so every view passed in must have come from this
     * method.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConfirmContentItemLayout layout;
        if (convertView == null) {
            layout = new ConfirmContentItemLayout(mainActivity);
            layout.setClickable(true);
            layout.setFocusable(true);
        } else {
            layout = (ConfirmContentItemLayout) convertView;
        }
        ConfirmContentItem item = list.get(position);
        layout.setItem(item);
        return layout;
    }

    /**
     * ArrayList.set throws IndexOutOfBoundsException unless the position already exists, so this
     * replaces an entry and never appends.
     */
    public void setItem(int position, ConfirmContentItem item) {
        list.set(position, item);
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list do
     * not reach it.
     */
    public void setItems(List<ConfirmContentItem> items) {
        this.list.clear();
        this.list.addAll(items);
    }

    /**
     * Holds the text for one row, and its setters return this so calls can be chained. Both sides
     * share one padding field, so the last setter called decides it: setLeftItem("A", "1",
     * 5).setRightItem("B", "2") ends with padding 0.
     */
    public static class ConfirmContentItem {
        private String leftLabel = null;
        private String leftValue = null;
        private String rightLabel = null;
        private String rightValue = null;
        private int padding = 0;

        public String getLeftLabel() {
            return leftLabel;
        }

        public String getLeftValue() {
            return leftValue;
        }

        public int getPadding() {
            return padding;
        }

        public String getRightLabel() {
            return rightLabel;
        }

        public String getRightValue() {
            return rightValue;
        }

        public ConfirmContentItem setLeftItem(String leftLabel, String leftValue) {
            return setLeftItem(leftLabel, leftValue, 0);
        }

        public ConfirmContentItem setLeftItem(String leftLabel, String leftValue, int padding) {
            this.leftLabel = leftLabel;
            this.leftValue = leftValue;
            this.padding = padding;
            return this;
        }

        public ConfirmContentItem setRightItem(String rightLabel, String rightValue) {
            return setRightItem(rightLabel, rightValue, 0);
        }

        public ConfirmContentItem setRightItem(String rightLabel, String rightValue, int padding) {
            this.rightLabel = rightLabel;
            this.rightValue = rightValue;
            this.padding = padding;
            return this;
        }
    }

    class ConfirmContentItemLayout extends LinearLayout {

        /**
         * Treated as dp in the constructor through dp2px, but used as raw pixels in setItem.
         */
        private static final int DEFAULT_PADDING = 10;

        private MainActivity mainActivity;
        private LinearLayout leftContent;
        private LinearLayout rightContent;
        private TextView leftLabel;
        private TextView rightLabel;
        private FontFitTextView leftValue;
        private FontFitTextView rightValue;

        public ConfirmContentItemLayout(Context context) {
            super(context);
            mainActivity = (MainActivity) context;
            ThemeManager theme = mainActivity.getThemeManager();

            this.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setPadding(dp2px(DEFAULT_PADDING), dp2px(DEFAULT_PADDING), dp2px(DEFAULT_PADDING), dp2px(DEFAULT_PADDING));

            // Width 0 with weight 1 makes the two cells split the row width equally, and the
            // height is then fixed at 35dp.
            LayoutParams cellParam = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1);
            cellParam.height = dp2px(35);

            LayoutParams leftLabelParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            leftLabelParam.setMargins(dp2px(5), 0, dp2px(1), 0);

            LayoutParams leftValueParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            leftLabelParam.setMargins(dp2px(1), 0, dp2px(5), 0);

            // Left Content
            leftContent = new LinearLayout(context);
            cellParam.setMargins(dp2px(2), 0, dp2px(1), 0);
            leftContent.setLayoutParams(cellParam);
            leftContent.setOrientation(LinearLayout.HORIZONTAL);
            leftContent.setBackgroundResource(R.drawable.bg_order_rect_rounded_all_corner);
            ThemeManager.setBackground(leftContent, theme.formatOrderRectBackground());

            leftLabel = new TextView(context);
            leftLabel.setLayoutParams(leftLabelParam);
            leftLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            leftLabel.setTextSize(14);
            leftLabel.setLines(1);
            theme.formatTextLabel(leftLabel);
            leftContent.addView(leftLabel);

            leftValue = new FontFitTextView(context);
            leftValue.setLayoutParams(leftValueParam);
            leftValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            leftValue.setLines(1);
            theme.formatTextLabel(leftValue);
            leftContent.addView(leftValue);
            this.addView(leftContent);

            // Right Content
            rightContent = new LinearLayout(context);
            cellParam.setMargins(dp2px(1), 0, dp2px(2), 0);
            rightContent.setLayoutParams(cellParam);
            rightContent.setOrientation(LinearLayout.HORIZONTAL);
            rightContent.setBackgroundResource(R.drawable.bg_order_rect_rounded_all_corner);
            ThemeManager.setBackground(rightContent, theme.formatOrderRectBackground());

            rightLabel = new TextView(context);
            rightLabel.setLayoutParams(leftLabelParam);
            rightLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            rightLabel.setTextSize(14);
            rightLabel.setLines(1);
            theme.formatTextLabel(rightLabel);
            rightContent.addView(rightLabel);

            rightValue = new FontFitTextView(context);
            rightValue.setLayoutParams(leftValueParam);
            rightValue.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            rightValue.setLines(1);
            theme.formatTextLabel(rightValue);
            rightContent.addView(rightValue);
            this.addView(rightContent);
        }

        /**
         * Scales by display density and truncates, so 10dp at density 2.75 gives 27.5, returned as
         * 27.
         */
        private int dp2px(float dp) {
            final float scale = getResources().getDisplayMetrics().density;
            return (int) (dp * scale);
        }

        /**
         * A null item blanks the left cell and hides the right one, and it leaves the padding as
         * it was.
         */
        public void setItem(ConfirmContentAdapter.ConfirmContentItem item) {
            if (item == null) {
                leftLabel.setText("");
                leftValue.setText("");
                rightContent.setVisibility(View.GONE);
            } else {
                // These values are pixels, so an item padding of 5 gives a top padding of 15px
                // while the other sides stay 10px.
                setPadding(DEFAULT_PADDING, DEFAULT_PADDING + item.getPadding(), DEFAULT_PADDING, DEFAULT_PADDING);
                leftLabel.setText(item.getLeftLabel());
                // A null or empty value shows "-", but a null label is set as given.
                leftValue.setText(item.getLeftValue() == null || item.getLeftValue().equals("") ? "-" : item.getLeftValue());
                // The right cell is hidden only when both its label and value are null, so a label
                // with a null value still shows the cell with "-".
                if (item.getRightLabel() == null && item.getRightValue() == null) {
                    rightContent.setVisibility(View.GONE);
                } else {
                    rightContent.setVisibility(View.VISIBLE);
                    rightLabel.setText(item.getRightLabel());
                    rightValue.setText(item.getRightValue() == null || item.getRightValue().equals("") ? "-" : item.getRightValue());
                }
            }
        }
    }
}
