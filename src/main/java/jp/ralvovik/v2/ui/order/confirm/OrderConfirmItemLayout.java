/*
 * Shows one confirmation row built from an OrderConfirmDataInfo. The constructor inflates
 * order_confirm_item_view into this LinearLayout, looks up the left and right content boxes and
 * their label and value TextViews, styles all four text views through the ThemeManager, and gives
 * both boxes a rounded background. setData then copies texts, top padding and fit flags from the
 * data object and shows or hides the right box.
 */
package jp.ralvovik.v2.ui.order.confirm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.order.common.TextFitTextView;

/**
 * 
 * 注文前（帳票）のコンテンツ
 * 
 */
@SuppressLint("ViewConstructor")
public class OrderConfirmItemLayout extends LinearLayout {

  /**
   * Padding in pixels, since View.setPadding takes pixels. It is used on all four sides and is the
   * base that setData adds the row's own top padding to.
   */
  final int DEFAULT_PADDING = 10;

  private View mLeftContentView;
  private View mRightContentView;
  private TextView mLeftTextLabel;
  private TextView mRightTextLabel;

  private TextView mLeftTextValue;
  private TextView mRightTextValue;
  public ThemeManager mThemeManager;

  private OrderConfirmDataInfo mItemInfo;

  public OrderConfirmItemLayout(Context context, ThemeManager theme) {
    super(context);
    mThemeManager = theme;
    LayoutInflater inflater = LayoutInflater.from(context);
    // attachToRoot is true, so the inflated children become children of this layout and the
    // findViewById calls below search them.
    inflater.inflate(R.layout.order_confirm_item_view, this, true);

    // content views
    mRightContentView = findViewById(R.id.order_confirm_right_content);
    mLeftContentView = findViewById(R.id.order_confirm_left_content);

    // left content
    mLeftTextLabel = (TextView) findViewById(R.id.order_confirm_left_content_label);
    mLeftTextValue = (TextView) findViewById(R.id.order_confirm_left_content_value);

    // right content
    mRightTextLabel = (TextView) findViewById(R.id.order_confirm_right_content_label);
    mRightTextValue = (TextView) findViewById(R.id.order_confirm_right_content_value);

    // apply themes
    mThemeManager.formatTextLabel(mLeftTextLabel);
    mThemeManager.formatTextLabel(mLeftTextValue);
    mThemeManager.formatTextLabel(mRightTextLabel);
    mThemeManager.formatTextLabel(mRightTextValue);

    // rounded background
    List<View> views = Arrays.asList(mRightContentView, mLeftContentView);
    // formatOrderRectBackground() is called once for each of the two content boxes rather than
    // once for both.
    for (View view : views) {
      ThemeManager.setBackground(view, mThemeManager.formatOrderRectBackground());
    }

    setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);
  }

  /**
   * Stores the item first, so a null item clears mItemInfo and returns with the earlier texts,
   * padding and visibility left as they were.
   */
  public void setData(OrderConfirmDataInfo item) {
    mItemInfo = item;
    if (mItemInfo == null) {
      return;
    }
    // check top padding
    setPadding(DEFAULT_PADDING, DEFAULT_PADDING + mItemInfo.getPadding(), DEFAULT_PADDING, DEFAULT_PADDING);
    // The cast needs the left value view in the inflated layout to be a TextFitTextView. The call
    // is only ever made with true, so a false flag leaves whatever fit setting the view already
    // had.
    if (mItemInfo.mIsFittedLeftValue) ((TextFitTextView) mLeftTextValue).setFitTextToBox(mItemInfo.mIsFittedLeftValue);

    // fill value to lay out
    mLeftTextLabel.setText(mItemInfo.getLeftContentLabel());
    mLeftTextValue.setText(mItemInfo.getLeftContentValue());

    // check if right content is shown
    if (!mItemInfo.isIsShowRightContent()) {
      // Returns before the right label and value are written, so earlier right text stays in the
      // views but is not visible.
      mRightContentView.setVisibility(View.GONE);
      return;
    }

    // Set back to VISIBLE explicitly because an earlier setData call on this view may have set it
    // to GONE.
    mRightContentView.setVisibility(View.VISIBLE);
    mRightTextLabel.setText(mItemInfo.getRightContentLabel());

    // Same rule as on the left: the right value view must be a TextFitTextView when the flag is
    // true.
    if (mItemInfo.mIsFittedRightValue) ((TextFitTextView) mRightTextValue).setFitTextToBox(mItemInfo.mIsFittedRightValue);

    mRightTextValue.setText(mItemInfo.getRightContentValue());
  }



}
