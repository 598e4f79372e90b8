/*
 * Row view for the margin status list. It inflates its own label/value layout into itself and
 * styles both texts and the background through the activity's theme manager. setMarginStatusData
 * then copies an item's label and value into the two text views.
 */
package jp.ralvovik.v2.ui.margin_status;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;

public class MarginStatusItem extends LinearLayout {
    private final int DEFAULT_PADDING = 10;
    private TextView mLabel;
    private TextView mValue;
    private Context mContext;

    public MarginStatusItem(Context context) {
        super(context);
        mContext = context;
        setupView();
    }

    /**
     * A null item leaves the row showing whatever it showed before, which matters for rows the
     * adapter reuses.
     */
    public void setMarginStatusData(MarginStatusInfo item) {
        if (item == null) return;
        mLabel.setText(item.getLabel());
        mValue.setText(item.getValue());
    }

    public void setupView() {
        // Passing this with attachToRoot true makes the inflated views children of this
        // LinearLayout, so the findViewById calls below search inside the row.
        LayoutInflater.from(mContext).inflate(R.layout.margin_status_item_layout, this, true);
        mLabel = (TextView) findViewById(R.id.ms_label);
        mValue = (TextView) findViewById(R.id.ms_value);
        // The context must be a MainActivity; any other context makes this cast throw.
        MainActivity activity = (MainActivity) mContext;
        ThemeManager themeManager = activity.getThemeManager();
        themeManager.formatTextLabel(mLabel);
        themeManager.formatTextLabel(mValue);
        ShapeDrawable shapeDrawable = themeManager.formatOrderRectBackground();
        View mainLayout = findViewById(R.id.ms_mainlayout);
        ThemeManager.setBackground(mainLayout, shapeDrawable);
        // Padding is given in pixels, not density-independent units.
        setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);
    }
}
