/*
 * Input screen for a timed new order, which also serves corrections of such an order. setupLayout
 * binds the segment controls, rate inputs and expiry pickers, then hands over to the base class
 * setup and value initialisation. executeOrder validates the inputs, builds either a correction
 * request or a normal order request, turns the inputs into confirmation rows, and opens an
 * OrderConfirmLayout. The listener it registers sends the prepared request through the order
 * service when execute is tapped and shows the result dialog. setupRateInputArea hides the rate
 * box while the market-order type is selected.
 */
package jp.ralvovik.v2.ui.order.open;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.OrderSubType;
import jp.ralvovik.model.Dates.OrderSubTypeB;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.ReferenceFlag;
import jp.ralvovik.model.Dates.Validity;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.model.OrderService.CorrectOrderRequestWithRate;
import jp.ralvovik.model.OrderService.NormalOrderRequest;
import jp.ralvovik.model.OrderService.OrderRequest;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.ui.DateTimeView;
import jp.ralvovik.ui.DateView;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.orderform.Validation;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.order.OrderForm;
import jp.ralvovik.v2.ui.order.common.OrderUtils;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmDataInfo;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmLayout;

public class OpenOrderSTOPropertiesLayout extends OpenOrderPropertiesBaseLayout {

  private static final String TAG = OpenOrderSTOPropertiesLayout.class.getSimpleName();

  /** 時間指定の新規注文入力画面.
   * @param mainActivity
   */
  public OpenOrderSTOPropertiesLayout(MainActivity mainActivity, OrderCache.OrderGroup group, OrderUtils.ORDER_CATEGORIES orderCategories) {
    super(mainActivity, group, orderCategories);
  }

  /**
   * Runs in this order: read the inputs, validate them, build the request, build the confirmation
   * rows, then open the confirmation screen. The request is only sent later, from that screen's
   * listener.
   */
  @Override
  protected void executeOrder() {
    // Retrieve main app settings
    AppSettings settings = mContext.getFXManager().getAppSettings();

    // 通貨ペア
    CurrencyPair cp = openOrderLayout.getCP();

    // 両建区分
    ReferenceFlag straddle = openOrderLayout.getStraddle();

    // 執行条件
    OrderType ocoQuoteType = null;

    // Maps the selected sub type to its timed order type. Any other selection leaves ocoQuoteType
    // null, which the validation below rejects.
    if(getOpenOrderType() == OrderSubTypeB.NARI){
      ocoQuoteType = OrderType.TNARI;
    }else if(getOpenOrderType() == OrderSubTypeB.SASI){
      ocoQuoteType = OrderType.TSASI;
    }else if(getOpenOrderType() == OrderSubTypeB.CSASI){
      ocoQuoteType = OrderType.TCSASI;
    }

    // 注文数量
    IntField qty = openOrderLayout.getQty();
    // 売買
    BuySellType side = getSide();

    /** Validation before send to server */
    DecimalField rate = null;
    // The checks run in order and the first failure throws. Its message goes into an error dialog
    // with a close button, and the method returns before any request is built.
    try {
      // 通貨ペア
      Validation.validateCP(cp);
      // 両建区分 (必須選択)
      Validation.validateTrue(straddle != null, "両建を指定してください");
      // 執行条件
      Validation.validateTrue(ocoQuoteType != null, "執行条件を指定してください");
      // 注文数量
      Validation.validateLot(cp, qty);

      // 売買 (必須選択)
      Validation.validateTrue(side != null, "売買を指定してください");

      // 指定レート
      if ( (ocoQuoteType == OrderType.TNARI) ) {
    	  // 成行はレート不要

      } else if ( (ocoQuoteType == OrderType.TSASI) ||
    		  (ocoQuoteType == OrderType.TCSASI) ) {
    	  // The rate is parsed and checked only for the two limit types. For TNARI it stays null
    	  // and is passed as null into the request.
    	  rate = DecimalField.parse( rateInput.getText().toString() );
    	  Validation.validatePrice( rate, "指定レートに正しい値を入れてください" );
      }

      // 有効期限
      boolean isValidity = (orderExpireDate != null && orderExpireTime != null);
      // Both the expiry date and the expiry time must be set. One without the other fails with the
      // same message.
      Validation.validateTrue(isValidity, "指定時刻を指定してください" );

    } catch (Validation.ValidateException e) {
      mContext.getHelper().showErrorDialog(null,
                                           e.getMessage(),
                                           mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE),
                                           null);
      return;
    }

    OrderRequest request = null;

    // A correction targets orderBundle.getOrderId2() and sends no currency pair, side or settings.
    // A normal order sends those instead. In both cases qty.value is narrowed to int.
    if(mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN){ // correct
      request = new CorrectOrderRequestWithRate();
      ((CorrectOrderRequestWithRate)request).setCorrectOrder(orderBundle.getOrderId2(),
                                           straddle,
                                           (int)qty.value,
                                           ocoQuoteType,
                                           orderExpireDate,
                                           orderExpireTime, rate);
    }else{ // normal order
      request = new NormalOrderRequest();
      ((NormalOrderRequest)request).setOrder(cp,
                                straddle,
                                side,
                                (int)qty.value,
                                ocoQuoteType,
                                orderExpireDate,
                                orderExpireTime, rate, mContext.getFXManager().getAppSettings());
    }

    // Rows are shown in the order they are added. The arguments after the four texts are top
    // padding, show right side, fit left value and fit right value.
    List<OrderConfirmDataInfo> jsonData = new ArrayList<OrderConfirmDataInfo>();

    // 通貨ペア
    jsonData.add(new OrderConfirmDataInfo(
        mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT),
        cp.symbolText,mContext.getString(R.string.DETAILVIEW_ORDER_METHOD),
        OrderSubType.NORMAL.label,
        0,true,false,false));

    // 両建区分 / 注文数量
    jsonData.add(new OrderConfirmDataInfo(
            mContext.getString(R.string.DETAILVIEW_STRADDLE),
            straddle.shortLabel,
            mContext.getString(R.string.DETAILVIEW_ORDER_QTY),
            qty.toGroupedString(),
            0,true,false,false));

    // 両建決済オプション
    String closeOptStr = OrderForm.getCloseOptionText(straddle, settings, orderBundle);
    // 表示
    jsonData.add(new OrderConfirmDataInfo(
    	mContext.getString(R.string.DETAILVIEW_STRADDLE_CLOSE_OPTION),//決済オプション
    	closeOptStr,
    	null,
    	null,
        0,false,true,false));

    // 売買 / 注文タイプ
    jsonData.add(new OrderConfirmDataInfo(
            mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL),
            side.label,
            mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
            OrderType.labelFor(OrderSubType.NORMAL, ocoQuoteType, side),
            0,true,false,false));

    // 指定レート（指値のときのみ）
    String orderRate = "-";
    // rate is non-null here because the limit types passed validatePrice. A market order shows
    // "-".
    if( ocoQuoteType == OrderType.TSASI || ocoQuoteType == OrderType.TCSASI) {
    	orderRate = rate.toString();
    }

    jsonData.add(new OrderConfirmDataInfo(
            mContext.getString(R.string.DETAILVIEW_ORDER_PRICE),
            orderRate,
            null,
            null,
            0,true,false,false));

    // 指定時刻
    String endTime = OrderForm.getOrderExpireDateTimeText(Validity.GTD, orderExpireDate, orderExpireTime);
    // The expiry is formatted as GTD from the validated date and time, on a row with no right
    // side.
    jsonData.add(new OrderConfirmDataInfo(
            mContext.getString(R.string.DETAILVIEW_ORDER_START_DATETIME),
            endTime,
            null,
            null,
            0,false,false,false));

    OrderConfirmLayout orderConfirmLayout = new OrderConfirmLayout(mContext, jsonData);
    // Must follow construction, because it sets the text of the confirm screen's execute button.
    orderConfirmLayout.setupLayoutWithOrderCategories(mOrderCategories);

    // Copied into a final local so the lambda below can capture it.
    final OrderRequest finalRequest = request;
    // Both listener arguments are ignored. Any earlier progress dialog is hidden before a new one
    // is shown and stored in progressDialog.
    orderConfirmLayout.setOrderListener((type, request1) -> {
      hideProgress();
      progressDialog = mContext.showProgress();
      String pushOrderDestination = "時間指定注文";
      // The request goes out through closeOrder with this destination text. Success is cast to
      // OrderMessage and shown with the order history, and the progress dialog is then hidden.
      mContext.raptor.orderService
          .closeOrder(pushOrderDestination, finalRequest)
          .thenApply(response -> {
            showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) response);
            hideProgress();
            return null;
          }).consumer = failure -> {
        showOrderResultDialog((OrderService.OrderMessage) failure);
        hideProgress();
      };
    });

    openNextScreen(orderConfirmLayout);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.open_order_sto_properties_layout;
  }

  @Override
  protected int[] getRoundedRectBackgroundResources() {
    // IDs of the rate and expiry boxes, handed to the base class for the rounded background.
    return new int[] {R.id.order_rate_background, R.id.order_expire_background};
  }

  @Override
  protected List<CustomSegmentedGroup> getSegmentationControlList() {
    // The order type, side and rate segments, returned in this order to the base class.
    List<CustomSegmentedGroup> items = new ArrayList<CustomSegmentedGroup>();
    items.add(orderTypeSegment);
    items.add(sellBuySegment);
    items.add(rateSegment);
    return items;
  }

  @Override
  protected int[] getTextLabelResources() {
    return new int[]{R.id.order_type_label, R.id.order_expire_label};
  }

  @Override
  protected void setupLayout() {

    /* Create internal components */
    sellBuySegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_sell_buy);

    // 注文方法
    openOrderTypes = new OrderSubTypeB[] { OrderSubTypeB.NARI, OrderSubTypeB.SASI, OrderSubTypeB.CSASI };
    orderTypeSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_types);

    rateSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_rate);
    rateInput = (ImeSwitchableEditText) mView.findViewById(R.id.order_rate_input);
    rateDiffInput = (ImeSwitchableEditText) mView.findViewById(R.id.order_rate_diff_input);
    orderExpireInput = (DateView) mView.findViewById(R.id.expire_input);
    orderExpireTimeInput = (DateTimeView) mView.findViewById(R.id.expire_time_input);

    super.setupLayout();
    initCommonInputValue();
    // Puts the current expiry date and time into the date-time picker as one combined value. It
    // runs after initCommonInputValue() and before initInputValue().
    orderExpireTimeInput.setDateTime(Dates.combine(orderExpireDate, orderExpireTime));
    initInputValue();
    setupRateInputArea();
  }

  @Override
  protected void setupRateInputArea(){
      super.setupRateInputArea();
      // Nothing changes when no order type is selected. Otherwise the rate box is GONE for market
      // orders and VISIBLE for either limit type.
      if ( orderTypeSegment.getSelectedChild() != null ) {
        Object orderType = orderTypeSegment.getSelectedChild().getTag();

        mView.findViewById(R.id.order_rate_background).setVisibility(
            (orderType == OrderSubTypeB.NARI) ? View.GONE : View.VISIBLE);
      }
  }
}
