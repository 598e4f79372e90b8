/*
 * One row of the order confirmation sheet: a label and value on the left, an optional label and
 * value on the right, extra top padding, and flags that ask for the left or right value text to be
 * shrunk to fit. OrderConfirmItemLayout.setData reads it through the getters and also reads the
 * two fit flags directly, since they have no accessors.
 */
package jp.ralvovik.v2.ui.order.confirm;

/**
 * 
 * 注文前（帳票）の表示データ
 * 
 */
public class OrderConfirmDataInfo {

  String mLeftContentLabel = null;
  String mLeftContentValue = null;
  String mRightContentLabel = null;
  String mRightContentValue = null;
  /**
   * Extra top space in pixels. OrderConfirmItemLayout adds it to its default top padding of 10.
   */
  int mPadding = 0;
  boolean mIsShowRightContent = true;
  /**
   * The fit flags have no getters or setters. OrderConfirmItemLayout, in the same package, reads
   * them directly, and when a flag is true it casts the matching value view to TextFitTextView.
   */
  boolean mIsFittedRightValue = false;
  boolean mIsFittedLeftValue = false;

  public OrderConfirmDataInfo() {
  }
  /**
   * @param leftContentLabel 左ラベル
   * @param leftContentValue 左テキスト
   * @param rightContentLabel 右ラベル
   * @param rightContentValue 右テキスト
   * @param margin 上側の追加余白（右のコンテンツ表示時のみ）
   * @param isShowRightContent 右のコンテンツの表示
   */
  public OrderConfirmDataInfo(String leftContentLabel, String leftContentValue, String rightContentLabel,
      String rightContentValue, int margin,
      boolean isShowRightContent, boolean isFittedLeftValue, boolean isFittedRightValue) {
    this();
    this.mLeftContentLabel = leftContentLabel;
    this.mLeftContentValue = leftContentValue;
    // The two fit flags are stored whether or not the right side is shown. The right flag has no
    // effect when the right content is hidden, because setData returns before it is read.
    this.mIsFittedRightValue = isFittedRightValue;
    this.mIsFittedLeftValue = isFittedLeftValue;

    this.mIsShowRightContent = isShowRightContent;
    // When the right side is hidden, the right label, right value and margin are dropped, so they
    // stay null, null and 0. For example, margin 5 with isShowRightContent false gives
    // getPadding() == 0.
    if(this.mIsShowRightContent){
      this.mRightContentLabel = rightContentLabel;
      this.mRightContentValue = rightContentValue;
      this.mPadding = margin;
    }
  }


  public String getLeftContentLabel() {
    return mLeftContentLabel;
  }

  public String getLeftContentValue() {
    return mLeftContentValue;
  }

  public int getPadding() {
    return mPadding;
  }

  public String getRightContentLabel() {
    return mRightContentLabel;
  }

  public String getRightContentValue() {
    return mRightContentValue;
  }

  public boolean isIsShowRightContent() {
    return mIsShowRightContent;
  }

  /**
   * Only changes the flag. Right-side text set earlier is kept, and text never stored by the
   * constructor stays null.
   */
  public void setIsShowRightContent(boolean isShowRightContent) {
    this.mIsShowRightContent = isShowRightContent;
  }

  public void setLeftContentLabel(String leftContentLabel) {
    this.mLeftContentLabel = leftContentLabel;
  }

  public void setLeftContentValue(String leftContentValue) {
    this.mLeftContentValue = leftContentValue;
  }

  public void setPadding(int padding) {
    this.mPadding = padding;
  }

  public void setRightContentLabel(String rightContentLabel) {
    this.mRightContentLabel = rightContentLabel;
  }

  public void setRightContentValue(String rightContentValue) {
    this.mRightContentValue = rightContentValue;
  }

}
