/*
 * Defines the search condition for the order history list and the screen that edits it.
 * ConditionForOrderHistory holds the pair code, order kind, buy/sell side, date-time range, sort
 * order and save flag. It round-trips through a Bundle and through a settings map stored under
 * ORDERHISTORY, and renders a comma-joined summary. The input layout binds its choosers, switches
 * and pickers directly to the condition it is given, copies the picker range into it on leaving,
 * and persists it on destroy when the save switch is on.
 */
package jp.ralvovik.v2.ui.order_history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.DateTimeView;
import jp.ralvovik.ui.DateView;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CustomSwitchButton;

public class OrderHistoryConditionHeaderView extends SearchConditionHeader {
	/**
	 * vsConditions is the saved settings map and may be null, in which case the defaults set by
	 * clear remain.
	 */
	public OrderHistoryConditionHeaderView(Context context, Map vsConditions) {
		super(context);
		ConditionForOrderHistory initCondition = new ConditionForOrderHistory(mainActivity.raptor, vsConditions);
		this.setCondition(initCondition);
	}
	
	/**
	 * 注文履歴表示の検索条件
	 */
	public static class ConditionForOrderHistory implements SearchCondition {
		/**
		 * Boxed flag that saveCondition reads and the save switch sets; it starts false, so
		 * nothing is persisted until the user turns it on.
		 */
		private Boolean isSave = Boolean.FALSE;
		private String cpCode;
		private Dates.SettlementKind orderDiv;
		private Dates.BuySellType side;
		private DateTimeRange dateTimeRange;
		/**
		 * Only the settings map carries the sort order; the Bundle form neither writes nor reads
		 * it.
		 */
		protected OrderHistoryContentLayout.SortOrder sortOrder;
		/**
		 * clear and isNotSet need this to build the default range; an instance made from a Bundle
		 * gets it only through setRaptor.
		 */
		private AppContext raptor;
		
		public ConditionForOrderHistory(AppContext raptor, Map vsConditions) {
			this.raptor = raptor;
			// clear runs first, so any missing key keeps its default, including a default
			// date-time range rather than null.
			this.clear();
			if (null != vsConditions) {
				if (null != vsConditions.get("cpCode")) cpCode = (String)vsConditions.get("cpCode");
				if (null != vsConditions.get("orderDiv")) orderDiv = Dates.SettlementKind.parseCode((String)vsConditions.get("orderDiv"));
				if (null != vsConditions.get("side")) side = Dates.BuySellType.parseCode((String)vsConditions.get("side"));
				if (null != vsConditions.get("dateTimeRange")) dateTimeRange = DateTimeRange.fromMap((Map)vsConditions.get("dateTimeRange"));
				if (null != vsConditions.get("sortOrder"))sortOrder = OrderHistoryContentLayout.SortOrder.getByCode((Integer)vsConditions.get("sortOrder"));
				if (null != vsConditions.get("isSave"))isSave = (Boolean)vsConditions.get("isSave");
			}
		}
		
		public ConditionForOrderHistory(Bundle args) {
			if (args == null) return;
			cpCode = args.getString("cpCode");
			orderDiv = args.getString("orderDiv") != null ? Dates.SettlementKind.parseCode(args.getString("orderDiv")) : null;
			side = args.getString("side") != null ? Dates.BuySellType.parseCode(args.getString("side")) : null;
			// Unlike the map constructor, an absent range leaves dateTimeRange null instead of the
			// default.
			dateTimeRange = args.getBundle("dateTimeRange") != null ? DateTimeRange.fromBundle(args.getBundle("dateTimeRange")) : null;
		}

		/**
		 * Resets to no filter: null pair, kind and side, plus the default range built from raptor;
		 * sortOrder and isSave are left as they were.
		 */
		@Override
		public void clear() {
			cpCode = null;
			orderDiv = null;
			side = null;
			dateTimeRange = new DateTimeRange(raptor);
		}
		
		public String getCPCode() {
			return cpCode;
		}
		
		public DateTimeRange getDateTimeRange() {
			return dateTimeRange;
		}
		
		public Dates.SettlementKind getOrderDiv() {
			return orderDiv;
		}
		
		public Dates.BuySellType getSide() {
			return side;
		}

		@Override
		public String getText(AppContext raptor) {
			List<String> ss = new ArrayList<String>();
			// A stored code that no longer resolves to a currency pair is left out of the
			// text.
			CurrencyPair cp = null != cpCode ? raptor.marketData.getPairByCodeText(cpCode) : null;
			if (null != cp) ss.add(cp.symbolText);
			if (null != orderDiv) ss.add(orderDiv.label);
			if (null != side) ss.add(side.label);
			if (null != dateTimeRange) ss.add(dateTimeRange.toString());
			// Parts that are null are skipped, so a condition with only a side and a range yields
			// the side label, a comma, then the range text.
			return CollectionUtils.join(ss, null, ",", null);
		}
		
		/**
		 * True only when no pair, kind or side is chosen and the range equals a freshly built
		 * default, so a null range counts as set.
		 */
		@Override
		public boolean isNotSet() {
			return cpCode == null && orderDiv == null && side == null &&
				dateTimeRange != null && dateTimeRange.equals(new DateTimeRange(raptor));
		}

		/**
		 * Stores the fields as a map under ORDERHISTORY, using the keys the map constructor reads,
		 * or stores null in place of the map when isSave is false.
		 */
		protected void saveCondition(AppSettings settings) {
			if (isSave) {
				Map<String, Object> vsConditions = new HashMap<>();
				vsConditions.put("cpCode", cpCode);
				vsConditions.put("orderDiv", (null != orderDiv ? Integer.toString(orderDiv.code) : null));
				vsConditions.put("side", (null != side ? Integer.toString(side.code) : null));
				vsConditions.put("dateTimeRange", (null != dateTimeRange ? dateTimeRange.toMap() : null));
				vsConditions.put("sortOrder", null != sortOrder ? sortOrder.code : null);
				vsConditions.put("isSave", isSave);
				settings.setViewSettings("ORDERHISTORY", vsConditions);
			} else {
				settings.setViewSettings("ORDERHISTORY", (Map)null);
			}

		}
		
		public void setRaptor(AppContext raptor) {
			this.raptor = raptor;
		}
		
		/**
		 * Carries only pair, kind, side and range, so a condition rebuilt from this Bundle has
		 * isSave false and no sort order.
		 */
		@Override
		public Bundle toBundle() {
			Bundle b = new Bundle();
			b.putString("cpCode", cpCode);
			b.putString("orderDiv", orderDiv != null ? Integer.toString(orderDiv.code) : null);
			b.putString("side", side != null ? Integer.toString(side.code) : null);
			b.putBundle("dateTimeRange", dateTimeRange != null ? dateTimeRange.toBundle2() : null);
			return b;
		}
	}
	
	interface OrderListConditionInputLayoutListener {
		void onChangeCondition(SearchCondition condition);
	}

	/**
	 * 注文履歴表示の検索条件編集画面
	 */
	static class OrderHistoryConditionInputLayout
		extends BaseContentGroupLayout {
		private OrderListConditionInputLayoutListener listener;
		/**
		 * This is the caller's own condition object; the choosers and switches mutate it directly,
		 * so the caller sees edits even before onChangeCondition fires.
		 */
		private ConditionForOrderHistory condition;
		private View view;
		private DateView textStartDate;
		private DateTimeView textStartTime;
		private DateView textEndDate;
		private DateTimeView textEndTime;
		private CustomSwitchButton switchAllDay;
		private ChooserView buttonOrderDiv;
		private ChooserView buttonSide;
		private CustomSwitchButton switchSaveConditions;

		public OrderHistoryConditionInputLayout(
				MainActivity activity,
				SearchCondition condition,
				OrderListConditionInputLayoutListener listener) {
			super(activity);

			// The given condition must be a ConditionForOrderHistory, or this cast throws a
			// ClassCastException.
			this.condition = (ConditionForOrderHistory)condition;
			this.listener = listener;

			this.setShowSecondBar(false);
			this.setRequireLogin(true);
			this.setEnabledFXService(false);
			this.setTitle("検索条件");

			// setupView reads view, which only onCreateContentLayout assigns, so that callback
			// must already have run by this point.
			setupView();
		}

		private int dp2px(float dp) {
			float density = getResources().getDisplayMetrics().density;
			// The result is truncated toward zero: 6 dp at density 2.625 gives 15.75, so 15 px.
			return (int)(dp * density);
		}

		private Dates.DateTime getEndDate() {
			Dates.DateField dateField;
			Dates.TimeField timeField;

			// In all-day mode the range ends at 23:59:59 of the chosen day; otherwise the seconds
			// are forced to 59, so an end of 14:30 becomes 14:30:59 and includes orders placed
			// anywhere in that minute.
			if (switchAllDay.isChecked()) {
				dateField = textEndDate.getDate();
				timeField = new Dates.TimeField(23, 59, 59);
			} else {
				dateField = textEndTime.getDateTime().toDateDay();
				timeField = new Dates.TimeField(textEndTime.getDateTime().hour, textEndTime.getDateTime().minute, 59);
			}
			return Dates.combine(dateField, timeField);
		}

		private Dates.DateTime getStartDate() {
			Dates.DateField dateField;
			Dates.TimeField timeField;

			// In all-day mode the range starts at midnight; otherwise the seconds are forced to 0,
			// so the range covers whole minutes.
			if (switchAllDay.isChecked()) {
				dateField = textStartDate.getDate();
				timeField = new Dates.TimeField(0, 0, 0);
			} else {
				dateField = textStartTime.getDateTime().toDateDay();
				timeField = new Dates.TimeField(textStartTime.getDateTime().hour, textStartTime.getDateTime().minute, 0);
			}
			return Dates.combine(dateField, timeField);
		}

		private void setDateTimeRangeToCondition() {
			// All-day ranges keep only the day part of each end, while timed ranges keep the full
			// date-time.
			if (switchAllDay.isChecked()) {
				condition.dateTimeRange = new DateTimeRange(
						getStartDate().toDateDay(), getEndDate().toDateDay());
			} else {
				condition.dateTimeRange= new DateTimeRange(getStartDate(), getEndDate());
			}
		}

		private void setupView() {
			AppContext raptor = this.getMainActivity().raptor;

			this.getThemeManager().setBgTable(view.findViewById(R.id.layout_table));

			final TextView txtCPCd = view.findViewById(R.id.button_cp);
			buttonOrderDiv = view.findViewById(R.id.button_order_div);
			buttonSide = view.findViewById(R.id.button_side);
			switchAllDay = view.findViewById(R.id.switch_all_day);
			textStartDate = view.findViewById(R.id.text_start_date);
			textStartTime = view.findViewById(R.id.text_start_time);
			textEndDate = view.findViewById(R.id.text_end_date);
			textEndTime = view.findViewById(R.id.text_end_time);
			this.getThemeManager().setBgTable(view.findViewById(R.id.layout_table_save_conditions));
			switchSaveConditions = view.findViewById(R.id.switch_save_conditions);

			{	//表示設定が有効な通貨ペアを設定順に集める
				List<CurrencyPair> cps = new ArrayList<CurrencyPair>();
				{
					List<OrderSettings> orderSettings;
					orderSettings = getFXManager().getAppSettings().getCurrencyPairs();
					for (OrderSettings os : orderSettings) {
						CurrencyPair cp = raptor.marketData.getPairByCode(os.symbolCode);
						if (cp != null) {
							if (os.display) {
								cps.add(cp);
							}
						}
					}
				}

				{
					CurrencyPair cp = condition.cpCode != null ? raptor.marketData.getPairByCodeText(condition.cpCode):null;
					txtCPCd.setText(cp!=null ? cp.symbolText : "すべて");
					txtCPCd.setPadding(dp2px(6), dp2px(6), dp2px(6), dp2px(6));

					final List<CurrencyPair> finalCps = cps;
					final TextView finalTxtCPCd = txtCPCd;
					txtCPCd.setOnClickListener((v) -> {
						showCPPopover(this.getMainActivity(), finalTxtCPCd, finalCps, (ps,vx,i,c,p) -> {
							String cpText;
							// Row 0 of the popover is the "すべて" entry, so row i maps to
							// finalCps.get(i - 1); for example, row 2 selects the second displayed
							// pair.
							if (0 == i) {
								cpText = "すべて";
								condition.cpCode = null;
							} else {
								CurrencyPair v1 = finalCps.get(i - 1);
								cpText = v1.symbolText;
								condition.cpCode = v1.symbolCodeText;
							}
							finalTxtCPCd.setText(cpText);
						});
					});
				}
			}

			{
				buttonOrderDiv.setDialogTitle("注文区分");
				buttonOrderDiv.setItems(new SortOrderItem[] {
						new SortOrderItem(0, "すべて"),
						new SortOrderItem(Dates.SettlementKind.SELLBUY.code, Dates.SettlementKind.SELLBUY.label),
						new SortOrderItem(Dates.SettlementKind.CLOSE.code, Dates.SettlementKind.CLOSE.label)
				});
				buttonOrderDiv.setSelectedItemByCode(condition.orderDiv != null ? condition.orderDiv.code : 0);
				buttonOrderDiv.itemSelectedListener = (item) -> {
					// Code 0, the "すべて" item, clears the filter; any positive code is parsed back
					// through its string form.
					condition.orderDiv = item.code > 0 ? Dates.SettlementKind.parseCode(Integer.toString(item.code)) : null;
				};
				((ViewGroup) view.findViewById(R.id.button_settle_type).getParent()).setVisibility(View.GONE);
			}

			{
				buttonSide.setDialogTitle("売買区分");
				buttonSide.setItems(new SortOrderItem[] {
						new SortOrderItem(0, "すべて"),
						new SortOrderItem(Dates.BuySellType.SELL.code, Dates.BuySellType.SELL.label),
						new SortOrderItem(Dates.BuySellType.BUY.code, Dates.BuySellType.BUY.label)
				});
				buttonSide.setSelectedItemByCode(condition.side != null ? condition.side.code : 0);
				buttonSide.itemSelectedListener = (item) -> {
					condition.side = item.code > 0 ? Dates.BuySellType.parseCode(Integer.toString(item.code)) : null;
				};
			}

			{
				((ViewGroup) view.findViewById(R.id.button_cash_flow_type).getParent()).setVisibility(View.GONE);
				((ViewGroup) view.findViewById(R.id.button_cash_flow_division).getParent()).setVisibility(View.GONE);
			}

			{
				TextView tx = view.findViewById(R.id.label_date_history);
				tx.setText("注文日時");
				((ViewGroup)this.findViewById(R.id.label_date).getParent()).setVisibility(View.GONE);
				// Falls back to a default range when the condition has none, for example one built
				// from a Bundle without a range.
				DateTimeRange dateTimeRange = condition.dateTimeRange != null? condition.dateTimeRange : new DateTimeRange(raptor);
				// Both picker pairs are filled from the same range and only their visibility
				// follows the all-day flag, so toggling the switch shows values that already
				// agree.
				textStartDate.setVisibility(dateTimeRange.isAllDay() ? View.VISIBLE : View.GONE);
				textStartDate.setDate(dateTimeRange.getStart().toDateDay());
				textStartTime.setVisibility(dateTimeRange.isAllDay() ? View.GONE : View.VISIBLE);
				textStartTime.setDateTime(dateTimeRange.getStart());

				textEndDate.setVisibility(dateTimeRange.isAllDay() ? View.VISIBLE : View.GONE);
				textEndDate.setDate(dateTimeRange.getEnd().toDateDay());
				textEndTime.setVisibility(dateTimeRange.isAllDay() ? View.GONE : View.VISIBLE);
				textEndTime.setDateTime(dateTimeRange.getEnd());
				{
					switchAllDay.setChecked(dateTimeRange.isAllDay());
				}
				{
					// These four listeners keep the start no later than the end: moving one side
					// past the other drags the other side to the same instant, and each picker is
					// mirrored into its date or date-time counterpart.
					textStartDate.listener = (v) -> {
						Dates.DateTime start = getStartDate();
						textStartTime.setDateTime(start);
						// For example, with all-day on and the end on day 10, choosing start day
						// 12 gives 12 00:00:00, which is later than 10 23:59:59, so the end
						// pickers move to day 12.
						if (start.compareTime(getEndDate()) > 0) {
							textEndDate.setDate(start.toDateDay());
							textEndTime.setDateTime(start);
						}
					};
					textStartTime.listener = (v) -> {
							Dates.DateTime start = getStartDate();
							textStartDate.setDate(start.toDateDay());
							if (start.compareTime(getEndDate()) > 0) {
								textEndDate.setDate(start.toDateDay());
								textEndTime.setDateTime(start);
							}
					};
					textEndDate.listener = (v) -> {
						Dates.DateTime end = getEndDate();
						textEndTime.setDateTime(end);
						if (end.compareTime(getStartDate()) < 0) {
							textStartDate.setDate(end.toDateDay());
							textStartTime.setDateTime(end);
						}
					};
					textEndTime.listener = (v) -> {
						Dates.DateTime end = getEndDate();
						textEndDate.setDate(end.toDateDay());
						if (end.compareTime(getStartDate()) < 0) {
							textStartDate.setDate(end.toDateDay());
							textStartTime.setDateTime(end);
						}
					};
					// Only visibility changes here; the range is read from whichever pickers the
					// switch selects when setDateTimeRangeToCondition runs.
					switchAllDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
						textStartDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
						textStartTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
						textEndDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
						textEndTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
					});
				}
			}

			{
				// 条件を保存するか。
				switchSaveConditions.setChecked(condition.isSave);
				// Only the flag changes here; saveCondition persists it later, in onDestroy.
				switchSaveConditions.setOnCheckedChangeListener((buttonView, isChecked) -> {
					this.condition.isSave = isChecked;
				});
			}
		}

		@Override
		public void onBackToPreviousScreen() {
			super.onBackToPreviousScreen();
			// The range is copied from the pickers only here and in onDestroy, so this step must
			// run before the listener is told, or the listener would see the old range.
			this.setDateTimeRangeToCondition();

			if (this.listener != null) {
				this.listener.onChangeCondition(this.condition);
			}
		}

		@Override
		public View onCreateContentLayout(Bundle argument) {
			view = LayoutInflater.from(this.getContext()).inflate(R.layout.condition_header_input_layout, null);

			return view;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			this.setDateTimeRangeToCondition();
			// This runs after the range is copied, so the saved settings hold the final picker
			// values; whether anything is written depends on the save switch.
			this.condition.saveCondition(getFXManager().getAppSettings());
		}
	}

}
