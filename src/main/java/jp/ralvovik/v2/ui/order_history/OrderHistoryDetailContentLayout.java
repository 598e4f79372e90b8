/*
 * Shows the detail rows of one order from the order history and lets the user page between orders
 * or switch between up to three sub-orders of one order. Page moves step the bundle model's
 * cursor, and segment taps change `index`; both then call showOrderDetail. If the model has no
 * cached orders, showOrderDetail fetches them from the order-detail web service, stores them with
 * setCache and calls itself again. refreshView then rebuilds the adapter rows for `orders[index]`
 * and syncs the segment buttons and page buttons. A progress dialog covers the fetch and is
 * dismissed on response, error, pause or destroy.
 */
package jp.ralvovik.v2.ui.order_history;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.base.OnPageMoveListener;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.SegmentedButton;
import jp.ralvovik.v2.ui.common.adapter.ConfirmContentAdapter;
import jp.ralvovik.v2.ui.common.layout.CustomListView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class OrderHistoryDetailContentLayout extends BaseContentGroupLayout {

	/**
	 * Inflated view returned by onCreateContentLayout; setupView reads the segment views from it,
	 * so it must be set before setupView runs.
	 */
	private View layout;

	private CustomListView listView;
	private ConfirmContentAdapter adapter;
	private OrderHistoryBundleModel orderBundleModel;
	/**
	 * Sub-order type requested by the caller, used once to preselect the matching sub-order and
	 * then cleared to null.
	 */
	private Dates.OrderSubType orderSubId;
	/**
	 * Dialog shown during a fetch; null whenever no fetch dialog is showing.
	 */
	private AlertDialog progressDialog;
	/**
	 * Position of the displayed sub-order in the cached array, kept within 0..2 by the segment
	 * listener and the search in showOrderDetail.
	 */
	private int index = 0;

	/*===================================================================*/
	//Lifecycle
	/*===================================================================*/
	public OrderHistoryDetailContentLayout(MainActivity activity,Object initData) {
		super(activity,initData);
		setShowSecondBar(false);
		setRequireLogin(true);
		setEnabledFXService(false);
		setTitle(R.string.SCREENNAME_ORDER_HISTORY_DETAIL);
		setRootScreenId(7);
		// Page down steps the cursor forward and page up steps it back; refreshView enables each
		// button only when a move in that direction is possible.
		setEnabledPageUpDownFeature(true,new OnPageMoveListener() {
			@Override
			public void onPageDown() {
				// Moves during a screen transition are ignored so the cursor does not shift under
				// a screen that is leaving.
				if(isChangingScreen()) return;
				orderBundleModel.cursor.forward();
				showOrderDetail();
			}

			@Override
			public void onPageUp() {
				if(isChangingScreen()) return;
				orderBundleModel.cursor.backward();
				showOrderDetail();
			}
		});

		// The view must be wired first, because setupModel ends in showOrderDetail, which writes
		// to the adapter.
		setupView();
		setupModel((Bundle)initData);

	}

	@Override
	public View onCreateContentLayout(Object initData) {
		// Inflated without a parent; the base class receives the returned view.
		this.layout = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.order_content_detail_layout,null);
		return this.layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here so the fetch dialog does not outlive the screen.
		hideProgress();
	}

	@Override
	public void onPauseScreen() {
		super.onPauseScreen();
		hideProgress();
	}

	/*===================================================================*/
	//Initialize
	/*===================================================================*/
	private void setupModel(Bundle bundle) {
		// The bundle carries the sub-order type, the list of order ids the cursor pages over, and
		// the id to open first.
		this.orderSubId = Dates.OrderSubType.fromCode(bundle.getInt("order_sub_id"));
		this.orderBundleModel = new OrderHistoryBundleModel(bundle.getStringArrayList("order_id_list"));
		this.orderBundleModel.cursor.initSelectedId(bundle.getString("order_id",null));
		// The displayed sub-order resets to the first one whenever the cursor moves to another
		// order.
		this.orderBundleModel.cursor.onChangeTarget.subscribe(message -> OrderHistoryDetailContentLayout.this.index = 0);
		this.showOrderDetail();
	}

	private CustomSegmentedGroup mOrderMethodSeg;
	/**
	 * Binds the list to a fresh adapter and themes the sub-order segment; the segment's tap
	 * listener drives which cached sub-order refreshView shows.
	 */
	private void setupView() {
		this.listView = findViewById(R.id.datail_list);
		this.adapter = new ConfirmContentAdapter(getContext());
		this.listView.setAdapter(adapter);
		// 背景色設定
		this.layout.findViewById(R.id.segment_container)
				.setBackgroundColor(getThemeManager().getColorFromKey("ORDER_HEADER_BACKGROUND_COLOR"));
		// 注文方法セグメント設定
		mOrderMethodSeg = (CustomSegmentedGroup) layout.findViewById(R.id.order_detail_seg_order_methods);
		mOrderMethodSeg.doTheming();

		mOrderMethodSeg.setOnCheckedChangeListener((group, checkedId) -> {
			switch (checkedId) {
				case R.id.order_detail_method_0:
					index = 0;
					break;
				case R.id.order_detail_method_1:
					index = 1;
					break;
				case R.id.order_detail_method_2:
					index = 2;
					break;
				// Unknown ids leave `index` and the display unchanged.
				default:
					return;
			}
			showOrderDetail();
		});
	}

	private void showOrderDetail() {
		// Uses the cached orders when present; otherwise it starts a fetch for the cursor's
		// selected id, and the fetch calls back here once the cache is filled.
		OrderCache.Order[] orders = this.orderBundleModel.getCache();
		if (orders != null) {
			// One-shot preselection: for example, if the second cached order has the requested sub
			// type, `index` becomes 1. With no match, `index` keeps its value.
			if (orderSubId != null){
				for ( int i=0 ; i<orders.length ; i++ ) {
					if ( orders[i] != null && orders[i].getOrderSubId().equals(orderSubId)) {
						OrderHistoryDetailContentLayout.this.index = i;
						break;
					}
				}
				// Cleared so later page moves and segment taps are not forced back to the
				// preselected sub-order.
				orderSubId = null;
			}
			refreshView(orders[index]);
		} else {
			getOrderDetail(orderBundleModel.cursor.getSelectedId());
		}
	}

	/*===================================================================*/
	//Util
	/*===================================================================*/
	private void hideProgress() {
		if (this.progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void getOrderDetail(String orderId)
	{
		// Any earlier dialog is dismissed first, so the field tracks only the latest one.
		hideProgress();

		this.progressDialog = getMainActivity().showProgress();

		// The request body holds an `orderIds` array with just the one requested id.
		WebClient.WebRequest req = mMainActivity.raptor.createRequest("/condor-server-ws/services/orderSearchService/getOrderDetail");
		JsonBuilders.JsonArrayBuilder arr = new JsonBuilders.JsonArrayBuilder(); arr.add(orderId);
		req.body.putArray("orderIds",arr);

		mMainActivity.raptor.request(req).thenApply( (ret) -> {
			// The result is handled through post, so parsing and view updates run on the view's
			// message queue.
			post( ()-> {
				hideProgress();
				WebClient.HttpResponse res = (WebClient.HttpResponse)ret;
				JSONObject root = res.parseJson();
				// Only the first entry of `orderDetailDtos` is read; it holds the three sub-order
				// objects under the keys below.
				JSONObject order = root.optJSONArray("orderDetailDtos").optJSONObject(0);
				List<OrderCache.Order> list = new ArrayList<>();
				String keys[] = new String[]{"orderDetailDtoOfFirst","orderDetailDtoOfSecond","orderDetailDtoOfThird"};
				for(String key : keys)
				{
					JSONObject val = order.optJSONObject(key);
					// Each sub-order object gets the requested id so the converted Order carries
					// it; on a JSON error the handler returns without setting the cache.
					try { val.put("orderId",orderId); }
					catch(JSONException e) { return; }
					OrderCache.Order  model = OrderHistoryContentLayout.convertJsonToOrder(getMainActivity().raptor,val);
					// Sub-orders that convert without a sub type are dropped, so the cache holds
					// between zero and three orders in key order.
					if(model.getOrderSubId() != null) list.add(model);
				}
				orderBundleModel.setCache(list.toArray(new OrderCache.Order[list.size()]));
				showOrderDetail();
					});
			return null;
		}).consumer = (e) -> post( ( ) -> {
					hideProgress();
					OrderHistoryDetailContentLayout.this.mMainActivity.getHelper().showErrorDialog(
							getString(R.string.dialog_title_error),
							AppContext.describeError(e),
							getString(R.string.label_ok),null);
					});
	}
	private void refreshView(OrderCache.Order order)
	{
		/* 詳細リスト */
		// 1行目
		adapter.clearItem();
		// Rows are rebuilt from scratch on every call: cleared first, then one item per row in a
		// fixed order, with each item holding a left pair and an optional right pair.
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_ORDER_ID), order.getOrderId()));
		// 2行目
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_SYMBOL_TEXT), order.getSymbolCode().symbolText)
									 .setRightItem(getString(R.string.DETAILVIEW_ORDER_METHOD), Dates.OrderSubType.displayName(order.getOrderSubId()).replace("IF-","")));
		// 3行目
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_ORDER_STATUS), order.getOrderStatus().label)
									 .setRightItem(getString(R.string.DETAILVIEW_ORDER_DIVISION), order.getOrderDiv().label));
		// 4行目
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_STRADDLE), order.getStraddle().shortLabel)
									 .setRightItem(getString(R.string.DETAILVIEW_ORDER_QTY), order.getOrderQty().toQtyString()));
		// 5行目
		final StringBuilder closeOpts = new StringBuilder();
		// Close options are shown only when the open/close value is 1 or 3, the straddle flag is
		// NASI and a close sequence exists; the close option label is appended to the sequence
		// label when present.
		if((order.getOpenClose().value==1 || order.getOpenClose().value==3) && order.getStraddle() == Dates.ReferenceFlag.NASI
			&& order.getCloseSeq()!=null) {
			closeOpts.append(order.getCloseSeq().label);
			if(order.getCloseOption()!=null) closeOpts.append(order.getCloseOption().label);
		}
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_STRADDLE_CLOSE_OPTION), closeOpts.toString()));
		// 6行目
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_BUY_OR_SELL), order.getBuySellType().label)
									 .setRightItem(getString(R.string.DETAILVIEW_ORDER_TYPE), Dates.OrderType.labelFor(order.getOrderSubId(), order.getOrderType(), order.getBuySellType())));
		// 7行目
		String orderPrice = "-";
		// Limit types show the order price, and the stop and trail types in the next branch show
		// the trigger price; a missing price shows an empty string, and any other type keeps "-".
		if(order.getOrderType() == Dates.OrderType.SASI || order.getOrderType() == Dates.OrderType.TSASI || order.getOrderType() == Dates.OrderType.TRISASI) {
			if(order.getOrderPrice() == null){
				orderPrice = "";
			}else{
				orderPrice = order.getOrderPrice().toString();
			}
		} else if (order.getOrderType() ==Dates.OrderType.CSASI || order.getOrderType() ==Dates.OrderType.TRAIL || order.getOrderType() ==Dates.OrderType.TCSASI || order.getOrderType() ==Dates.OrderType.TRICSASI ||order.getOrderType() == Dates.OrderType.TRITRAIL || order.getOrderType() ==Dates.OrderType.BACSASI) {
			if(order.getTriggerPrice() == null){
				orderPrice = "";
			}else{
				orderPrice = order.getTriggerPrice().toString();
			}
		}

		String rightText = "";
		String rightItem = "-";
		// The right pair shows slippage for stream sub types, the trail width for trail types, or
		// else the pip spread; with no pip spread, it shows an empty label and "-".
		if (order.getOrderSubId().stream){
			rightText = getString(R.string.ORDER_ACTIONSHEET_SLIPPAGE_LABEL);
			rightItem = order.getSlippage().toString();
		} else if (order.getOrderType().trail) {
			rightText = getString(R.string.ORDER_ACTIONSHEET_TRAIL_LABEL);
			rightItem = order.getAdjPrice().toString();
		} else {
			if(order.getPipSpread() == null){
				rightItem = "-";
			}else {
				rightText = getString(R.string.DETAILVIEW_PIP_SPREAD);
				rightItem = order.getPipSpread().toString();
			}
		}
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_ORDER_PRICE), orderPrice)
									 .setRightItem(rightText, rightItem));
		// 8 行目
		if (order.getOrderSubId().stream){
			// The accept-spread row exists only for stream sub types, so the row count varies
			// between orders.
			Dates.IntField trailSpread = order.getAcceptSpread();
			this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
										 .setLeftItem(getString(R.string.ORDER_ACTIONSHEET_SPREAD_LABEL),
												 ((trailSpread == null) ? "" : trailSpread.toString())));
		}
		// 9行目
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_EXEC_PRICE), (order.getExecPrice() != null) ? order.getExecPrice().toPriceString() : "")
									 .setRightItem(getString(R.string.DETAILVIEW_POSITION_QTY), (order.getExecQty() != null) ? order.getExecQty().toQtyString() : ""));

		//　10行目
		String expire_type = "-";
		String expire_label = "-";
		// Timed types show their expiry date and time, zero-padded as a four-digit year with
		// two-digit month, day, hour and minute (month 3 prints as 03).
		if (order.getOrderType() == Dates.OrderType.TNARI || order.getOrderType() == Dates.OrderType.TSASI || order.getOrderType() == Dates.OrderType.TCSASI){
			expire_label = getString(R.string.ORDER_ACTIONSHEET_ORDER_TIMED);
			expire_type = String.format("%04d/%02d/%02d %02d:%02d",
					order.getOrderExpireDate().year,order.getOrderExpireDate().month,order.getOrderExpireDate().day,
					order.getOrderExpireTime().hour,order.getOrderExpireTime().minute);
		} else {
			expire_label = getString(R.string.ORDER_ACTIONSHEET_ORDER_EXPIRE);
			// Without an expire type, or for types not listed, the value stays "-".
			if(order.getOrderExpireType() != null) {
				switch(order.getOrderExpireType()) {
					case DAY:
					case GTC:
						expire_type = order.getOrderExpireType().label;
						break;
					case GTD:
						expire_type = String.format("%04d/%02d/%02d %02d:%02d",
								order.getOrderExpireDate().year,order.getOrderExpireDate().month,order.getOrderExpireDate().day,
								order.getOrderExpireTime().hour,order.getOrderExpireTime().minute);
						break;
					case GTDD:
						expire_type = order.getOrderExpireDate().toDateString();
						break;
					default:
						break;
				}
			}
		}
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(expire_label, expire_type));

		//　11行目
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_ORDER_RECEIVED_DATETIME), order.getOrderReceivedDate().toSlashString()));
		//　12行目
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_ORDER_ACTIVATE_PRICE), order.getActivatePrice()!=null?order.getActivatePrice().toPriceString():""));
		//　13行目
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_ORDER_ACTIVATE_SYMBOL_CODE), order.getOrderType() == Dates.OrderType.CPTRIGGER ? order.getActivateSymbolCode().symbolText :""));
		//　14行目
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_ORDER_ACTIVATE_TARGET_RATE), order.getOrderType() == Dates.OrderType.CPTRIGGER ? order.getActivateTargetRate().label : ""));
		//　15行目
		this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
									 .setLeftItem(getString(R.string.DETAILVIEW_ORDER_ACTIVATE_DATETIME), order.getActivateDateTime()!=null?order.getActivateDateTime().toSlashString():""));

		//　16行目
		if (order.getOrderCancelDateTime() != null) {
				// The last row shows the cancel time when the order was cancelled and the
				// execution time otherwise.
				this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
											 .setLeftItem(getString(R.string.DETAILVIEW_ORDER_CANCEL_DATETIME), order.getOrderCancelDateTime().toSlashString()));
		} else {
			//キャンセル日時がnullの場合
			this.adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
										 .setLeftItem(getString(R.string.DETAILVIEW_EXEC_DATE_TIME), (order.getExecuteDate() == null) ? "" : order.getExecuteDate().toSlashString()));
		}

		this.adapter.notifyDataSetChanged();
		// The segment is refreshed from the whole cache, not just the shown order, so all
		// sub-order names stay visible.
		updateOrderMethodSegment(this.orderBundleModel.getCache());
		// Page up is enabled unless the cursor is at the head, and page down only when a next
		// order exists.
		this.setEnabledPageUpDown(!orderBundleModel.cursor.isHead(),orderBundleModel.cursor.hasNext());
	}

	/**
	 * Shows one segment button per cached sub-order, each named by its display name minus the
	 * "IF-" prefix, and selects the button at `index`.
	 */
	private void updateOrderMethodSegment(OrderCache.Order[] orders) {
		// データが無い場合は反映しない
		if (orders == null) return;
		// 表示データの件数取得
		int count = orders.length;
		LinearLayout segment_container = (LinearLayout)layout.findViewById(R.id.segment_container);
		// １件しかないなら注文方法セグメント表示する必要なし
		if(count <= 1) {
			segment_container.setVisibility(View.GONE);
			return;
		}

		segment_container.setVisibility(View.VISIBLE);
		SegmentedButton orderParamView0 = (SegmentedButton)layout.findViewById(R.id.order_detail_method_0);
		// Always true after the early return; buttons 0 and 1 are filled, then the variable is
		// reused to refer to button 2.
		if(count >= 2) {
			orderParamView0.setVisibility(View.VISIBLE);
			orderParamView0.setText(Dates.OrderSubType.displayName(orders[0].getOrderSubId()).replace("IF-",""));
			SegmentedButton orderParamView1 = (SegmentedButton)layout.findViewById(R.id.order_detail_method_1);
			orderParamView1.setVisibility(View.VISIBLE);
			orderParamView1.setText(Dates.OrderSubType.displayName(orders[1].getOrderSubId()).replace("IF-",""));
			// From here, `orderParamView0` refers to the third button, which is shown only when
			// there are exactly three sub-orders.
			orderParamView0 = (SegmentedButton)layout.findViewById(R.id.order_detail_method_2);
		}
		// ３件あるなら３個目も表示
		if(count == 3) {
			orderParamView0.setVisibility(View.VISIBLE);
			orderParamView0.setText(Dates.OrderSubType.displayName(orders[2].getOrderSubId()).replace("IF-",""));
		} else {
			orderParamView0.setVisibility(View.GONE);
		}
		// 選択項目の変更
		switch (index) {
			// Only indices 0..2 map to buttons; any other value leaves the selection as it is.
			case 0:
			case 1:
			case 2:
				mOrderMethodSeg.setSelectedIndex(index,false);
				break;
			default:
				break;
		}
	}
}
