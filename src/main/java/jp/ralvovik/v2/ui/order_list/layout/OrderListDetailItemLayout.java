/*
 * Shows one detail row of an order list with a left label/value pair and an optional right pair,
 * styled once through the ThemeManager given at construction. setData fills the texts, sets the
 * top padding and shows or removes the right pair. Because a row can be filled again, each setData
 * call that gets a non-null item sets the right pair's visibility again.
 */
package jp.ralvovik.v2.ui.order_list.layout;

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
public class OrderListDetailItemLayout extends LinearLayout {

  /**
   * Passed straight to setPadding, so it is in pixels. Every side starts from this value.
   */
  private final static int DEFAULT_PADDING = 10;
  /**
   * Keeps the last item passed to setData, including null.
   */
  private OrderConfirmDataInfo mItemInfo;

  private TextView mLeftTextLabel;
  private TextView mLeftTextValue;

  private TextView mRightTextLabel;
  private TextView mRightTextValue;

  private View mLeftContentView;
  private View mRightContentView;

  /**
   * Inflates the layout, then styles all four text views and both content panes once. setData only
   * changes text, padding and visibility, so the styling lasts for the life of the view.
   */
  public OrderListDetailItemLayout(Context context, ThemeManager themeManager) {
    super(context);
    LayoutInflater inflater = LayoutInflater.from(context);

    inflater.inflate(R.layout.dealing_history_detail_item_view, this, true);

    mRightContentView = findViewById(R.id.order_confirm_right_content);
    mLeftContentView = findViewById(R.id.order_confirm_left_content);

    mLeftTextLabel = findViewById(R.id.order_confirm_left_content_label);
    mLeftTextValue = findViewById(R.id.order_confirm_left_content_value);

    mRightTextLabel = findViewById(R.id.order_confirm_right_content_label);
    mRightTextValue = findViewById(R.id.order_confirm_right_content_value);
    themeManager.formatTextLabel(mLeftTextLabel);
    themeManager.formatTextLabel(mLeftTextValue);
    themeManager.formatTextLabel(mRightTextLabel);
    themeManager.formatTextLabel(mRightTextValue);
    for (View v : Arrays.asList(mRightContentView, mLeftContentView))
      ThemeManager.setBackground(v, themeManager.formatOrderRectBackground());

    // Uniform padding until setData sets a top padding that includes the item's extra amount.
    this.setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);
  }

  /**
   * A null item clears mItemInfo and returns early. The texts, padding and visibility from the
   * previous item stay on screen.
   */
  public void setData(OrderConfirmDataInfo itemInfo) {

    mItemInfo = itemInfo;

    if (null == mItemInfo) {
      return;
    }

    // Only the top grows: with getPadding() of 5, the padding becomes left 10, top 15, right 10,
    // bottom 10.
    this.setPadding(DEFAULT_PADDING, DEFAULT_PADDING + mItemInfo.getPadding(), DEFAULT_PADDING, DEFAULT_PADDING);

    mLeftTextLabel.setText(mItemInfo.getLeftContentLabel());
    mLeftTextValue.setText(mItemInfo.getLeftContentValue());

    // GONE takes the right pane out of the layout instead of leaving an empty gap. The right texts
    // are only replaced when the pane is shown.
    if (mItemInfo.isIsShowRightContent()) {
      mRightContentView.setVisibility(View.VISIBLE);

      mRightTextLabel.setText(mItemInfo.getRightContentLabel());
      mRightTextValue.setText(mItemInfo.getRightContentValue());
    } else {
      mRightContentView.setVisibility(View.GONE);
    }
  }

}
