/*
 * Builds and submits a close order for an open position. The user chooses one of three close types
 * (NARI, SASI, CSASI), a side, a rate where needed, and an expiry date and time. setupLayout binds
 * the views and fills in initial values. setupRateInputArea then shows or hides the rate box to
 * match the selected type. executeOrder validates the inputs, picks one of three request classes
 * by order category and fills a confirmation list. It opens the confirmation screen, and that
 * screen's listener sends the request and shows the result dialog.
 */
package jp.ralvovik.v2.ui.order.close;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.OrderSubType;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.OrderSubTypeB;
import jp.ralvovik.model.Dates.Validity;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.OrderService.CorrectOrderRequest;
import jp.ralvovik.model.OrderService.ExitOrderRequest;
import jp.ralvovik.model.OrderService.OrderMessage;
import jp.ralvovik.model.OrderService.OrderRequest;
import jp.ralvovik.model.OrderService.PositionExitRequest;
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

public class CloseOrderSTOPropertiesLayout extends CloseOrderPropertiesBaseLayout {

    private static final String TAG = "CloseOrderSTOPropertiesLayout";

    public CloseOrderSTOPropertiesLayout(MainActivity context, 
            CloseOrderLayout closeOrderLayout,
            OrderCache.OrderGroup orderBundle,
            OrderUtils.ORDER_CATEGORIES orderCategories) {
        super(context, closeOrderLayout, orderBundle, orderCategories);
        
    }

	@Override
	protected void executeOrder() {
        CurrencyPair cp = closeOrderLayout.getCP();
        // Maps the selected close type to an order type: NARI to TNARI, SASI to TSASI, CSASI to
        // TCSASI. Any other value leaves null, which the first check in the try block below
        // rejects.
        OrderType orderType = null;
        if (getCloseOrderType() == OrderSubTypeB.NARI) {
        	orderType = OrderType.TNARI;
        } else if (getCloseOrderType() == OrderSubTypeB.SASI) {
        	orderType = OrderType.TSASI;
        } else if (getCloseOrderType() == OrderSubTypeB.CSASI) {
        	orderType = OrderType.TCSASI;
        }

        // Only the rate that matches the order type gets parsed, and the other stays null. Every
        // request builder takes both values, so a TNARI order passes two nulls.
        DecimalField sasiRate = null;
        DecimalField csasiRate = null;
        IntField qty = closeOrderLayout.getQty();
        BuySellType side = getSide();
        // The checks run in this order and stop at the first ValidateException. That exception is
        // shown in an error dialog with a close button, and the method returns before any request
        // or screen is built.
        try {
            Validation.validateCP(cp);
            Validation.validateTrue(orderType != null, "執行条件を指定してください");
            Validation.validateLotForClose(cp, closeOrderLayout.position, qty);
            Validation.validateTrue(side != null, "売買を指定してください");
            
            if (orderType != OrderType.TNARI) {
            	if (orderType == OrderType.TSASI) {
                    sasiRate = DecimalField.parse(rateInput.getText().toString());
                    Validation.validatePrice(sasiRate, "指定レートに正しい値を入れてください");
            	} else if (orderType == OrderType.TCSASI) {
            		csasiRate = DecimalField.parse(rateInput.getText().toString());
                    Validation.validatePrice(csasiRate, "指定レートに正しい値を入れてください");
            	}
            }
            // An expiry date and time are required for every order type, TNARI included.
            Validation.validateTrue((orderExpireDate != null) & (orderExpireTime != null), "指定時刻を指定してください");
        }
        catch (Validation.ValidateException e) {
            mContext.getHelper().showErrorDialog(null, e.getMessage(), mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            return;
        }

        // Each branch below assigns request exactly once, so the confirm listener lambda can
        // capture it.
        OrderRequest request;
        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER) {
            // A bulk close sends the position's bulk settlement parameter list in place of a
            // position id and quantity.
            PositionExitRequest r = new PositionExitRequest();
            r.setExit(closeOrderLayout.position.getBulkSettlementParamList(), 
            		orderType, 
                    orderExpireDate, 
                    orderExpireTime, 
                    sasiRate,
                    csasiRate);
            request = r;
        } else if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_CLOSE) {
            // A change-close order is keyed by orderBundle.getOrderId2() and carries the quantity,
            // cast to int. It does not carry the order type.
            CorrectOrderRequest r = new CorrectOrderRequest();
            r.setCorrectOrder(orderBundle.getOrderId2(), (int)qty.value, 
                    orderExpireDate, 
                    orderExpireTime, 
                    sasiRate,
                    csasiRate);
            request = r;
        } else {
            // Any other category closes the single position by its id, with the quantity cast to
            // int and the order type.
            ExitOrderRequest r = new ExitOrderRequest();
            r.setExit(closeOrderLayout.position.getPositionId(), (int)qty.value, 
            		orderType, 
                    orderExpireDate, 
                    orderExpireTime, 
                    sasiRate,
                    csasiRate);
            request = r;
        }
        // Confirmation rows, in display order: symbol and method, quantity, side and order type,
        // rate, then expiry time.
        List<OrderConfirmDataInfo> listItems = new ArrayList<OrderConfirmDataInfo>();
        OrderConfirmDataInfo item;
        
        // 銘柄
        item = new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT), cp.symbolText,
                mContext.getString(R.string.DETAILVIEW_ORDER_METHOD), OrderSubType.NORMAL.label, 0, 
                true, false, false);
        listItems.add(item);
        
        // 注文数量
        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER) {
            // For a bulk close, the quantity row also shows how many positions will be closed.
            // Otherwise that label gets a null value.
            item = new OrderConfirmDataInfo("決済ポジション数", closeOrderLayout.position.getPositionCount().toGroupedString(),
                mContext.getString(R.string.DETAILVIEW_ORDER_QTY), qty.toGroupedString(), 0,
                true, false, false);
            listItems.add(item);
        } else {
            item = new OrderConfirmDataInfo(
                    mContext.getString(R.string.DETAILVIEW_STRADDLE), null,
                    mContext.getString(R.string.DETAILVIEW_ORDER_QTY), qty.toGroupedString(), 0,
                    true, false, false);
            listItems.add(item);
        }

        // side, type
        item = new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL), 
                side.label,
                mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
                OrderType.labelFor(OrderSubType.NORMAL, orderType, side),
                0, true, false, false);
        listItems.add(item);
        
        // 指定値
        String ratePrice = "-";
        // Shows the parsed rate for TSASI or TCSASI, and "-" for TNARI.
        if (orderType == OrderType.TSASI) {
	        ratePrice = sasiRate.toString();
        } else if (orderType == OrderType.TCSASI) {
        	ratePrice = csasiRate.toString();
        }
        item = new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_ORDER_PRICE),
        		ratePrice,
                null, null, 0, true, false, false);
        listItems.add(item);
        
        // 指定時刻
        item = new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_ORDER_START_DATETIME),
                OrderForm.getOrderExpireDateTimeText(Validity.GTD, orderExpireDate, orderExpireTime), null, null, 0, false, false, false);
        listItems.add(item);
        
        // The confirmation screen is configured by order category. Nothing is sent until the user
        // confirms there.
        OrderConfirmLayout orderConfirmLayout = new OrderConfirmLayout(mContext, listItems);
        
        orderConfirmLayout.setupLayoutWithOrderCategories(mOrderCategories);
        
        orderConfirmLayout.setOrderListener(((type, orderCategories) -> {
            hideProgress();
            // Any progress dialog already showing is hidden first, so progressDialog tracks only
            // the one opened here.
            progressDialog = mContext.showProgress();
            // On success, the response is cast to OrderMessage and shown with the order history.
            // The error handler is assigned to the consumer field of the object that thenApply
            // returns, and it shows the plain result dialog. Both paths close the progress dialog.
            mContext.raptor.orderService.closeOrder("時間指定決済注文",
                    request).thenApply(response -> {
                showOrderResultDialogWithOrderHistory((OrderMessage) response);
                hideProgress();
                return null;
            }).consumer = error -> {
                showOrderResultDialog((OrderMessage)error);
                hideProgress();
            };
        }));
        
        // Only the confirmation screen opens here. Submission happens in the listener above.
        openNextScreen(orderConfirmLayout);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.close_order_sto_properties_layout;
	}
	
    /**
     * Get the resource of label for text labels
     */
    @Override
    protected int[] getTextLabelResources() {
    	int[] textLabelResources = { 
    			R.id.order_type_label,
    			R.id.order_expire_label
    		};
        return textLabelResources;
    }
    
    /**
     * Get the resource of background for rounded rect background
     */
    @Override
    protected int[] getRoundedRectBackgroundResources() {
    	int[] roundedRectBackgroundResources = { 
    			R.id.order_rate_background,
    			R.id.order_expire_background
    		};
        return roundedRectBackgroundResources;
    }
    
    /**
     * Get list of all segmentation
     */
    @Override
    protected List<CustomSegmentedGroup> getSegmentationControlList() {
        // A new list on each call, holding the four segment controls in this order.
        List<CustomSegmentedGroup> segmentationList = new ArrayList<CustomSegmentedGroup>();
        segmentationList.add(orderTypeSegment);
        segmentationList.add(sellBuySegment);
        segmentationList.add(rateSegment);
        segmentationList.add(orderExpireTypeSegment);
        return segmentationList;
    }
    
	/**
	 * Setup layout UI
	 */
	@Override
	protected void setupLayout() {
        // These three choices, in this order, are the only close types that executeOrder maps to
        // an order type.
        closeOrderTypes = new OrderSubTypeB[] {
        		OrderSubTypeB.NARI,
        		OrderSubTypeB.SASI,
        		OrderSubTypeB.CSASI,
        };
        
        // Order Type
        orderTypeSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_types);
        sellBuySegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_sell_buy);
        rateSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_rate);

        // Binds the rate, profit/loss and rate-difference inputs and the expiry date and time
        // views to their base-class fields.
        rateInput = (ImeSwitchableEditText) mView.findViewById(R.id.order_rate_input);
        profitLossInput = (ImeSwitchableEditText) mView.findViewById(R.id.order_profit_loss_input);
        rateDiffInput = (ImeSwitchableEditText) mView.findViewById(R.id.order_rate_diff_input);
        orderExpireInput = (DateView) mView.findViewById(R.id.expire_input);
        orderExpireTimeInput = (DateTimeView)mView.findViewById(R.id.expire_time_input);
        // Every field is assigned before super.setupLayout() runs, so base setup that reads them
        // finds views rather than null.
        super.setupLayout();
        
        initCommonInputValue();
        
		// Shows the current expiry date and time fields, combined into one value, in the time
		// picker. This call comes after initCommonInputValue.
		orderExpireTimeInput.setDateTime(Dates.combine(orderExpireDate, orderExpireTime));
		
        initInputValue();

        // Runs last, so the rate box visibility follows the selection left by the initialisation
        // above.
        setupRateInputArea();
	}
	
	@Override
	protected void setupRateInputArea() {
		super.setupRateInputArea();
		
        // Rate input background
        if (orderTypeSegment.getSelectedChild() != null) {
        	// The selected child's tag is compared by identity with the NARI constant. NARI needs
        	// no rate, so the box is set to GONE and takes no space. SASI and CSASI show it.
        	View v = mView.findViewById(R.id.order_rate_background);
            v.setVisibility(orderTypeSegment.getSelectedChild().getTag() == OrderSubTypeB.NARI ? View.GONE : View.VISIBLE);
        }
	}
}
