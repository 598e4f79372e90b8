/*
 * Screen that lists the confirmation rows for an order and runs it when the execute button is
 * tapped. The first constructor sets the base screen options (login required, top bar only, fixed
 * title). The list constructor also wraps the rows in an OrderConfirmAdapter.
 * onCreateContentLayout inflates the list and button and wires the button to onClick. onClick
 * ignores rapid repeat taps, tells the registered OrderListener to execute the order, then returns
 * to the previous screen. setupLayoutWithOrderCategories changes the title, button text and root
 * screen for the order category.
 */
package jp.ralvovik.v2.ui.order.confirm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.order.common.OrderListener;
import jp.ralvovik.v2.ui.order.common.OrderUtils;

/**
 * 注文前の帳票を表示するスクリーン.<br>
 * 
 * 実行ボタン押下時に、注文本体実行する。
 * 
 */
@SuppressLint("ViewConstructor")
public class OrderConfirmLayout extends BaseContentGroupLayout implements View.OnClickListener {

  private CustomListView mListContent;
  private Button mExecuteBtn;

  private OrderConfirmAdapter mListContentAdapter;

  private OrderListener mOrderListener;

  /** 連打防止 */
  protected final BusyGuard fireControlTimer = new BusyGuard();

  public OrderConfirmLayout(MainActivity context) {
    super(context);

    setRequireLogin(true); // Login required.
    setEnabledFXService(false); // top trading status is not shown in this
    // screen
    setShowTopBar(true);
    setShowSecondBar(false);
    setEnabledTopRightBtn(false);
    setTitle(R.string.SCREENNAME_ORDER_CONFIRM);
  }

  /**
   * The adapter is created only if none exists. It is attached only when mListContent is already
   * non-null here, that is, once onCreateContentLayout has run; otherwise it is kept but not set
   * on the list.
   */
  public OrderConfirmLayout(MainActivity context, List<OrderConfirmDataInfo> jsonData) {
    this(context);
    if (mListContentAdapter == null) {
      mListContentAdapter = new OrderConfirmAdapter(getMainActivity(), jsonData, getThemeManager());
      if (mListContent != null) {
        mListContent.setAdapter(mListContentAdapter);
        mListContent.setOverScrollMode(OVER_SCROLL_ALWAYS);
      }
    }
  }

  @Override
  public void onClick(View view) {
    /**
     * 連打防止
     */
    if(fireControlTimer.isBusy()) return;
    // The time is stamped before the listener runs, so a second tap while the order is being
    // handled is refused by isBusy().
    fireControlTimer.lastActionMillis = System.currentTimeMillis();

    // 注文実行
    if (mOrderListener != null) {
      // Passes null as the second argument. The listener given by OpenOrderSTOPropertiesLayout
      // ignores both arguments.
      mOrderListener.doAction(OrderListener.ACTION_TYPES.E_ACTION_EXECUTE_ORDER_WITH_CONFIRM, null);
    }
    // スクリーンを戻る
    backToPreviousScreen(null);
  }

  @Override
  public View onCreateContentLayout(Bundle savedInstanceState) {
    // set layout content
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent, and the view is handed back to the base class to place.
    View contentView = inflater.inflate(R.layout.order_confirm_view, null);

    // These fields are filled only here, so setupLayoutWithOrderCategories and the list attachment
    // in the constructor depend on this method having run first.
    mListContent = (CustomListView) contentView.findViewById(R.id.order_confirm_list_content);
    mExecuteBtn = (Button) contentView.findViewById(R.id.order_confirm_execute_btn);

    if (mExecuteBtn != null) {
      mExecuteBtn.setOnClickListener(this);
      // apply theme
      getThemeManager().formatOrderExecutionButton(mExecuteBtn);
    }
    return contentView;
  }

  public void setOrderListener(OrderListener orderListener) {
    mOrderListener = orderListener;
  }

  /**
   * 注文カテゴリに応じてタイトル・実行ボタン・ルート画面を設定する.
   * @param catetory 注文カテゴリ
   */
  public void setupLayoutWithOrderCategories(OrderUtils.ORDER_CATEGORIES catetory) {
    // mExecuteBtn must already be set, or the order-change categories throw a
    // NullPointerException. Changes of open and close orders get their own button text and title
    // plus root screen 6. New close orders get 5 and new open orders get 4, with the default
    // title. Any other category changes nothing.
    if(catetory == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN || catetory == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_CLOSE){
      mExecuteBtn.setText(R.string.CORRECT_ORDER_EXECUTE);
      setTitle(R.string.SCREENNAME_CORRECT_ORDER_CONFIRM);
      setRootScreenId(6);
    }else if(catetory == OrderUtils.ORDER_CATEGORIES.E_ORDER_CLOSE){
      setRootScreenId(5);
    }else if(catetory == OrderUtils.ORDER_CATEGORIES.E_ORDER_OPEN){
      setRootScreenId(4);
    }
  }

}
