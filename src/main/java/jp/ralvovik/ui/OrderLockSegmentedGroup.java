/*
 * A two-segment toggle between not ordering and ordering, where index 0 means locked, built in
 * code on top of CustomSegmentedGroup. The constructor adds both SegmentedButtons with colours
 * from the app's design settings. updateBackground redraws the group's border in the colour of
 * whichever state getSelectedIndex reports. Construction, both clicks and setLock all end in
 * updateBackground, so the border follows the selection. The context must be a MainActivity, since
 * the design settings are read through it while fields are initialized.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.SegmentedButton;
import jp.ralvovik.v2.ui.common.UIUtils;
import jp.ralvovik.v2.ui.design_setting.RDesign;

public class OrderLockSegmentedGroup extends CustomSegmentedGroup {
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * Field initializers run after the superclass constructor returns, so both values are ready
     * before the constructor body below.
     */
    private final RDesign designSettings = ((MainActivity) getContext()).getFXManager().getAppSettings().design;

    public OrderLockSegmentedGroup(Context context) {
        this(context, null);
    }

    public OrderLockSegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        int textSize;
        int gravity;
        LinearLayout.LayoutParams params;
        // 並び方向によって表示を制御する
        int orientation = getOrientation();
        // Horizontal groups get fixed 100×35 dp buttons with text size 13; vertical ones fill the
        // width at 30 dp tall with text size 11.
        if (orientation == LinearLayout.HORIZONTAL) { // 横並び
            textSize = 13;
            gravity = Gravity.CENTER_VERTICAL;
            // This one params object is passed for both buttons.
            params = new LinearLayout.LayoutParams((int) (density * 100), (int) (density * 35));
        } else { // 縦並び
            textSize = 11;
            gravity = Gravity.CENTER_HORIZONTAL;
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (density * 30));
        }
        setGravity(gravity);
        int defaultTextColor = this.getResources().getColor(R.color.segment_text_color);
        // The unselected text colour is derived from the default through adjustBrightness with
        // factor 0.8.
        int defaultTextNormalColor = UIUtils.adjustBrightness(defaultTextColor, 0.8f);

        // 注文不可
        {
            SegmentedButton not_allow_order = new SegmentedButton(getContext());
            not_allow_order.setText("注文しない");
            not_allow_order.setBaseSelectedColor(designSettings.getOrderOrderableSegmentDisallowColor());
            not_allow_order.setTextColor(defaultTextColor);
            not_allow_order.setTextNormalColor(defaultTextNormalColor);
            not_allow_order.setTextSize(textSize);
            not_allow_order.setGravity(Gravity.CENTER);
            not_allow_order.setOnClickListener(this::onDisallowClicked);
            // Added first, so it sits at index 0, which isOrderLocked treats as locked.
            this.addView(not_allow_order, params);

        }
        // 注文開始
        {
            SegmentedButton order_start = new SegmentedButton(getContext());
            order_start.setText("注文する");
            order_start.setBaseSelectedColor(designSettings.getOrderOrderableSegmentAllowColor());
            order_start.setTextColor(defaultTextColor);
            order_start.setTextNormalColor(defaultTextNormalColor);
            order_start.setTextSize(textSize);
            order_start.setGravity(Gravity.CENTER);
            order_start.setOnClickListener(this::onAllowClicked);
            this.addView(order_start, params);
        }

        updateBackground();
    }

    /**
     * Both click handlers only refresh the border from the currently selected index.
     */
    private void onAllowClicked(View view) {
        updateBackground();
    }

    private void onDisallowClicked(View button) {
        updateBackground();
    }

    private void updateBackground() {
        int color;
        if (isOrderLocked()) {
            color = designSettings.getOrderOrderableSegmentDisallowColor();
        } else {
            color = designSettings.getOrderOrderableSegmentAllowColor();
        }
        // 選択状態に応じた色で枠線を設定
        float[] radii = new float[8];
        // Eight values, because GradientDrawable takes an x and a y radius for each of the four
        // corners.
        Arrays.fill(radii, getResources().getDimensionPixelSize(R.dimen.custom_segment_corner_radius));
        int strokeColor = UIUtils.adjustBrightness(color, 1.0f);
        GradientDrawable c = new GradientDrawable();
        // A transparent fill leaves only the coloured outline visible.
        c.setColor(Color.TRANSPARENT);
        c.setBounds(0, 0, getWidth(), getHeight());
        c.setShape(GradientDrawable.RECTANGLE);
        c.setStroke(getResources().getDimensionPixelSize(R.dimen.custom_segment_border_stroke), strokeColor);
        c.setCornerRadii(radii);

        setBackground(c);
    }

    public final boolean isOrderLocked() {
        // 注文しない = 0
        return getSelectedIndex() == 0;
    }

    /**
     * Calls through this override skip updateBackground; setLock changes the selection and
     * refreshes the border as well.
     */
    @Override
    @Deprecated
    public void setSelectedIndex(int index, boolean animate) {
        super.setSelectedIndex(index, animate);
    }

    // ロック状態を設定する
    public void setLock(boolean lock) {
        // 注文しない = 0
        super.setSelectedIndex(lock ? 0 : 1, true);
        // Runs after the selection change so that isOrderLocked sees the new index.
        updateBackground();
    }
}
