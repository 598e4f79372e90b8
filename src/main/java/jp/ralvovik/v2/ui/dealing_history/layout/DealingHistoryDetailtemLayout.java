/*
 * A deprecated list row that shows a left label/value block and a right label/value block from an
 * OrderConfirmDataInfo. The constructor inflates the item layout, styles all four texts and both
 * block backgrounds from the ThemeManager, and sets equal padding. setData then fills the texts,
 * adds the item's extra top padding, and shows or hides the right block.
 */
package jp.ralvovik.v2.ui.dealing_history.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Iterator;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmDataInfo;

@SuppressLint("ViewConstructor")
@Deprecated
public class DealingHistoryDetailtemLayout extends LinearLayout {

    private OrderConfirmDataInfo mItemInfo;

    private TextView mLeftTextLabel, mLeftTextValue;
    private TextView mRightTextLabel, mRightTextValue;
    private View mLeftContentView, mRightContentView;

    public ThemeManager mThemeManager;

    /**
     * Padding in pixels, as setPadding takes pixel values, used on all four sides and as the base
     * for the top padding in setData.
     */
    final int DEFAULT_PADDING = 10;

    public DealingHistoryDetailtemLayout(Context context, ThemeManager themeManager) {
        super(context);
        this.mThemeManager = themeManager;

        // Inflate the item layout into this view
        LayoutInflater.from(context).inflate(R.layout.dealing_history_detail_item_view, this, true);

        // Left and right content blocks
        this.mRightContentView = findViewById(R.id.order_confirm_right_content);
        this.mLeftContentView = findViewById(R.id.order_confirm_left_content);

        this.mLeftTextLabel = (TextView) findViewById(R.id.order_confirm_left_content_label);
        this.mLeftTextValue = (TextView) findViewById(R.id.order_confirm_left_content_value);

        this.mRightTextLabel = (TextView) findViewById(R.id.order_confirm_right_content_label);
        this.mRightTextValue = (TextView) findViewById(R.id.order_confirm_right_content_value);

        // Apply the theme's text style to labels and values
        mThemeManager.formatTextLabel(mLeftTextLabel);
        mThemeManager.formatTextLabel(mLeftTextValue);
        mThemeManager.formatTextLabel(mRightTextLabel);
        mThemeManager.formatTextLabel(mRightTextValue);

        // Both content blocks get the same order-rect background from the theme.
        Iterator<View> iteratorLabel = Arrays.asList(mRightContentView, mLeftContentView).iterator();
        View viewItemLabel = null;
        while(iteratorLabel.hasNext()) {
            viewItemLabel = iteratorLabel.next();
            ThemeManager.setBackground(viewItemLabel, mThemeManager.formatOrderRectBackground());
        }

        setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);
    }

    /**
     * A null info returns early and keeps the previous texts and padding, so a recycled row keeps
     * showing its last item.
     */
    public void setData(OrderConfirmDataInfo info) {
        this.mItemInfo = info;

        if(this.mItemInfo == null) {
            return;
        }

        // Top padding is the item's padding plus the default; for an item padding of 5 the top
        // becomes 15 and the other sides stay 10.
        setPadding(DEFAULT_PADDING, mItemInfo.getPadding() + DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);

        mLeftTextLabel.setText(mItemInfo.getLeftContentLabel());
        mLeftTextValue.setText(mItemInfo.getLeftContentValue());
        // With no right content, the right block is hidden and its texts are left unchanged.
        if(!mItemInfo.isIsShowRightContent()) {
            mRightContentView.setVisibility(View.GONE);
            return;
        }
        // Visibility is set back to VISIBLE because a recycled row may have had its right block
        // hidden by an earlier item.
        mRightContentView.setVisibility(View.VISIBLE);
        mRightTextLabel.setText(mItemInfo.getRightContentLabel());
        mRightTextValue.setText(mItemInfo.getRightContentValue());
    }
}
