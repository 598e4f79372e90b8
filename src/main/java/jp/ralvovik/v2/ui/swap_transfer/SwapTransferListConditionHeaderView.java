/*
 * Holds the search condition for the swap transfer list and provides the screen that edits it.
 * ConditionForSwapTransferList keeps the filters (pair code, buy/sell side, execution date-time
 * range) plus a sort order and a save flag. It restores them from a saved map, shows them as
 * summary text, tests PositionRecord2 entries with isMatch, and writes itself to app settings or a
 * Bundle. SwapTransferListConditionInputLayout fills its widgets from that condition and writes
 * pair, side and save choices back as the user picks them. The date range is built from the
 * widgets only when the screen goes back or is destroyed; going back notifies the listener, and
 * destroying saves or clears the stored settings.
 */
package jp.ralvovik.v2.ui.swap_transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.PositionCache.PositionRecord2;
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

/**
 * スワップ振替(Swap Transfer)一覧画面のヘッダ部分
 *
 */
public class SwapTransferListConditionHeaderView extends SearchConditionHeader
{
	/**
	 * Builds the condition from a previously saved map, which may be null, before passing it to
	 * the header.
	 */
	public SwapTransferListConditionHeaderView( Context context, Map conditionData )
	{
		super(context);
		setCondition(new ConditionForSwapTransferList(conditionData));
	}

	public static class ConditionForSwapTransferList implements SearchCondition
	{
		/** CP: CPコード */
		private String cpCode = null;
		/** 売買区分: BUY or SELL */
		private BuySellType side = null;
		/** 約定日時の範囲 */
		private DateTimeRange dateTimeRange = null;
		/** ソート順 */
		protected SwapTransferListAdapter.SortOrder sortOrder;
		/** 検索条件を保存するか否か。 */
		private Boolean isSave = false;

		/**
		 * Each key is read only when present, so absent keys leave the defaults: null filters,
		 * null sort order and isSave false. Side arrives as a string code and is parsed; sortOrder
		 * arrives as an Integer code, matching the formats saveCondition writes.
		 */
		public ConditionForSwapTransferList( Map conditionData )
		{
			if (conditionData != null)
			{
				if (conditionData.get("cpCode") != null)
				cpCode = (String)conditionData.get("cpCode");
				if (conditionData.get("side") != null)
					side = BuySellType.parseCode((String)conditionData.get("side"));
				if (conditionData.get("dateTimeRange") != null)
					dateTimeRange = DateTimeRange.fromMap((Map)conditionData.get("dateTimeRange"));
				if (conditionData.get("sortOrder") != null)
					sortOrder = SwapTransferListAdapter.SortOrder.getByCode((Integer)conditionData.get("sortOrder"));
				if (conditionData.get("isSave") != null)
					isSave = (Boolean)conditionData.get("isSave");
			}
		}

		/**
		 * Resets only the three filters; sortOrder and isSave survive, so isNotSet becomes true
		 * while the save preference is kept.
		 */
		@Override
		public void clear()
		{
			cpCode = null;
			side = null;
			dateTimeRange = null;
		}

		/**
		 * With no filter set this returns "すべて". Otherwise it joins the pair symbol, the side
		 * label and the range text with commas. The pair falls back to the raw code when market
		 * data has no matching pair, so a known pair plus SELL yields "symbol,label".
		 */
		@Override
		public String getText( AppContext raptor )
		{
			if (isNotSet())
				return "すべて";
			else
			{
				List<String> items = new ArrayList<>();
				if (cpCode != null)
				{
					CurrencyPair pair = raptor.marketData.getPairByCodeText(cpCode);
					items.add(pair != null ? pair.symbolText : cpCode);
				}
				if (side != null)
					items.add(side.label);
				if (dateTimeRange != null)
					items.add(dateTimeRange.toString());
				return CollectionUtils.join(items, null, ",", null);
			}
		}

		/**
		 * ポジションのデータが条件を満たしているかどうかチェックします
		 * @param position ポジションのデータ
		 */
		public boolean isMatch( PositionRecord2 position )
		{
			// A null filter always passes; the first filter that does not match returns false. The
			// range is tested against the position's execution time.
			if (cpCode != null && !cpCode.equals(position.getSymbolCode().symbolCodeText))
				return false;
			if (side != null && !side.equals(position.getSide()))
				return false;
			if (dateTimeRange != null && !dateTimeRange.contains(position.getExecTime()))
				return false;
			return true;
		}

		@Override
		public boolean isNotSet()
		{
			return cpCode == null && side == null && dateTimeRange == null;
		}

		/**
		 * When isSave is on, all five values are stored under "SWAPTRANSFER", with side as a
		 * decimal string and sortOrder as its int code, the same shapes the map constructor reads
		 * back. When isSave is off, the stored entry is set to null, so the next screen starts
		 * with no filters.
		 */
		protected void saveCondition( AppSettings settings )
		{
			if (isSave)
			{
				HashMap<String,Object> map = new HashMap<>();
				map.put("cpCode", cpCode);
				map.put("side", side != null ? Integer.toString(side.code) : null);
				map.put("dateTimeRange", dateTimeRange != null ? dateTimeRange.toMap() : null);
				map.put("sortOrder", sortOrder != null ? sortOrder.code: null);
				map.put("isSave", isSave);
				settings.setViewSettings("SWAPTRANSFER", map);
			}
			else
			{
				settings.setViewSettings("SWAPTRANSFER", (Map)null);
			}
		}

		/**
		 * Carries only the three filters; sortOrder and isSave are not included in the Bundle.
		 */
		@Override
		public Bundle toBundle()
		{
			Bundle bundle = new Bundle();
			bundle.putString("cpCode", cpCode);
			bundle.putString("side", side != null ? Integer.toString(side.code) : null);
			bundle.putBundle("dateTimeRange", dateTimeRange != null ? dateTimeRange.toBundle2() : null);
			return bundle;
		}
	}

	static class SwapTransferListConditionInputLayout extends BaseContentGroupLayout
	{
		/**
		 * Assigns condition and listener before setupView, because setupView reads the condition
		 * and its widget listeners write into it.
		 */
		public SwapTransferListConditionInputLayout( MainActivity activity, SearchCondition condition, SwapTransferListConditionInputLayoutListener listener )
		{
			super(activity);

			this.condition = (ConditionForSwapTransferList)condition;
			this.listener = listener;
			setShowSecondBar(false);
			setRequireLogin(true);
			setEnabledFXService(false);
			setTitle("検索条件");
			setupView();
		}

		private ConditionForSwapTransferList condition;
		private View view;
		private SwapTransferListConditionInputLayoutListener listener;
		private CustomSwitchButton switchValidDate, switchAllDay, switchSaveConditions;
		private DateView textStartDate, textEndDate;
		private DateTimeView textStartTime, textEndTime;
		private ChooserView buttonSide;

		/**
		 * dpを実際のpxに変換します。
		 * @return ピクセル数
		 */
		private int dp2px( float dp )
		{
			// Truncates toward zero: 6dp at density 2.0 gives 12px, and at density 1.5 gives 9px.
			return (int)(dp*getResources().getDisplayMetrics().density);
		}

		/**
		 * In all-day mode the end is the chosen day at 23:59:59. Otherwise seconds are forced to
		 * 59, so an end of 10:30 becomes 10:30:59 and the whole last minute is included.
		 */
		private DateTime getEndDate()
		{
			DateField d;
			TimeField t;
			if (switchAllDay.isChecked())
			{
				d = textEndDate.getDate();
				t = new TimeField(23, 59, 59);
			}
			else
			{
				d = textEndTime.getDateTime().toDateDay();
				t = new TimeField(textEndTime.getDateTime().hour, textEndTime.getDateTime().minute, 59);
			}
			return Dates.combine(d, t);
		}

		/**
		 * In all-day mode the start is the chosen day at 00:00:00; otherwise the chosen minute
		 * with seconds forced to 0.
		 */
		private DateTime getStartDate()
		{
			DateField d;
			TimeField t;
			if (switchAllDay.isChecked())
			{
				d = textStartDate.getDate();
				t = new TimeField(0, 0, 0);
			}
			else
			{
				d = textStartTime.getDateTime().toDateDay();
				t = new TimeField(textStartTime.getDateTime().hour, textStartTime.getDateTime().minute, 0);
			}
			return Dates.combine(d, t);
		}

		/**
		 * Sets the range to null when the valid-date switch is off. In all-day mode the range is
		 * built from day values only, dropping the time of day; otherwise it uses the full start
		 * and end timestamps.
		 */
		private void setDateTimeRangeToCondition()
		{
			condition.dateTimeRange = switchValidDate.isChecked() ?
					(switchAllDay.isChecked() ?
							new DateTimeRange(getStartDate().toDateDay(), getEndDate().toDateDay()) :
								new DateTimeRange(getStartDate(), getEndDate())) :
									null;
		}

		private void setupView()
		{
			AppContext raptor = getMainActivity().raptor;

			getThemeManager().setBgTable(view.findViewById(R.id.layout_table));

			final TextView cpButton = view.findViewById(R.id.button_cp);

			buttonSide = view.findViewById(R.id.button_side);
			switchValidDate = view.findViewById(R.id.switch_valid_date);
			switchAllDay = view.findViewById(R.id.switch_all_day);
			textStartDate = view.findViewById(R.id.text_start_date);
			textStartTime = view.findViewById(R.id.text_start_time);
			textEndDate = view.findViewById(R.id.text_end_date);
			textEndTime = view.findViewById(R.id.text_end_time);

			getThemeManager().setBgTable(view.findViewById(R.id.layout_table_save_conditions));

			switchSaveConditions = view.findViewById(R.id.switch_save_conditions);

			// Collects pairs of cached positions whose swap profit/loss is non-zero after casting
			// to int. The cast truncates, so a swap of 0.7 counts as zero and that pair is left
			// out.
			Set<CurrencyPair> crossCurrencyPairs = new HashSet<>();
			for (PositionRecord2 position : raptor.positionCache.positions.values())
				if ((int)position.getSwapProfitLoss().value != 0)
					crossCurrencyPairs.add(position.getSymbolCode());

			// Keeps the pair order from the app settings and includes only pairs found in the set
			// above; codes unknown to market data are skipped.
			final List<CurrencyPair> pairs = new ArrayList<>();
			for (OrderSettings orderSettings : getFXManager().getAppSettings().getCurrencyPairs())
			{
				CurrencyPair pair = raptor.marketData.getPairByCode(orderSettings.symbolCode);
				if (pair!=null && crossCurrencyPairs.contains(pair))
					pairs.add(pair);
			}

			CurrencyPair selectedCP = condition.cpCode != null ? raptor.marketData.getPairByCodeText(condition.cpCode) : null;
			cpButton.setText(selectedCP != null ? selectedCP.symbolText : "すべて");
			cpButton.setPadding(dp2px(6), dp2px(6), dp2px(6), dp2px(6));
			// Row 0 of the popover is the "すべて" entry, so a selected row maps to pairs index
			// position-1. Choosing row 0 clears the pair filter.
			cpButton.setOnClickListener(v -> showCPPopover(getMainActivity(), cpButton, pairs, (popupView, buttonView, position, id, checked) ->
			{
				String label;
				if (position == 0)
				{
					condition.cpCode = null;
					label = "すべて";
				}
				else
				{
					CurrencyPair pair = pairs.get(position-1);
					condition.cpCode = pair.symbolCodeText;
					label = pair.symbolText;
				}
				cpButton.setText(label);
			}));

			((ViewGroup)view.findViewById(R.id.button_order_div).getParent()).setVisibility(View.GONE);
			((ViewGroup)view.findViewById(R.id.button_settle_type).getParent()).setVisibility(View.GONE);

			buttonSide.setDialogTitle("売買区分");
			// Code 0 stands for "all". The selection listener turns any code above zero back into
			// a BuySellType through its string form, and code 0 into a null side.
			buttonSide.setItems(new SortOrderItem[] {
					new SortOrderItem(0, "すべて"),
					new SortOrderItem(BuySellType.SELL.code, BuySellType.SELL.label),
					new SortOrderItem(BuySellType.BUY.code, BuySellType.BUY.label)
			});
			buttonSide.setSelectedItemByCode(condition.side != null ? condition.side.code : 0);
			buttonSide.itemSelectedListener = item -> condition.side = item.code > 0 ? BuySellType.parseCode(Integer.toString(item.code)) : null;

			((ViewGroup)view.findViewById(R.id.button_cash_flow_type).getParent()).setVisibility(View.GONE);
			((ViewGroup)view.findViewById(R.id.button_cash_flow_division).getParent()).setVisibility(View.GONE);

			((TextView)view.findViewById(R.id.label_date)).setText("約定日時");

			// When no range is saved, a default range from new DateTimeRange(raptor) only seeds
			// the pickers. The valid-date switch stays off, so that default is not applied unless
			// the user turns the switch on.
			switchValidDate.setChecked(condition.dateTimeRange != null);
			final DateTimeRange dateTimeRange = condition.dateTimeRange != null ? condition.dateTimeRange : new DateTimeRange(raptor);

			// All-day mode shows the date pickers and hides the date-time pickers, and the reverse
			// otherwise. Both pairs are filled with values, so toggling all-day later shows
			// consistent dates.
			textStartDate.setVisibility(dateTimeRange.isAllDay() ? View.VISIBLE : View.GONE);
			textStartDate.setDate(dateTimeRange.getStart().toDateDay());
			textStartDate.setEnabled(switchValidDate.isChecked());
			textStartTime.setVisibility(dateTimeRange.isAllDay() ? View.GONE : View.VISIBLE);
			textStartTime.setDateTime(dateTimeRange.getStart());
			textStartTime.setEnabled(switchValidDate.isChecked());
			textEndDate.setVisibility(dateTimeRange.isAllDay() ? View.VISIBLE : View.GONE);
			textEndDate.setDate(dateTimeRange.getEnd().toDateDay());
			textEndDate.setEnabled(switchValidDate.isChecked());
			textEndTime.setVisibility(dateTimeRange.isAllDay() ? View.GONE : View.VISIBLE);
			textEndTime.setDateTime(dateTimeRange.getEnd());
			textEndTime.setEnabled(switchValidDate.isChecked());
			switchAllDay.setChecked(dateTimeRange.isAllDay());
			switchAllDay.setEnabled(switchValidDate.isChecked());
			// Only enables or disables the inputs; the condition's range is updated later, in
			// setDateTimeRangeToCondition.
			switchValidDate.setOnCheckedChangeListener((buttonView, isChecked) ->
			{
				textStartDate.setEnabled(isChecked);
				textStartTime.setEnabled(isChecked);
				textEndDate.setEnabled(isChecked);
				textEndTime.setEnabled(isChecked);
				switchAllDay.setEnabled(isChecked);
			});
			// Keeps the start date-time picker in step with the start date. If the new start is
			// after the end, the end date and time are moved to the start value, so the range
			// never inverts.
			textStartDate.listener = date ->
			{
				DateTime d = getStartDate();
				textStartTime.setDateTime(d);
				if (d.compareTime(getEndDate())>0)
				{
					textEndDate.setDate(d.toDateDay());
					textEndTime.setDateTime(d);
				}
			};
			textStartTime.listener = time ->
			{
				DateTime d = getStartDate();
				textStartDate.setDate(d.toDateDay());
				if (d.compareTime(getEndDate())>0)
				{
					textEndDate.setDate(d.toDateDay());
					textEndTime.setDateTime(d);
				}
			};
			// Mirror of the start listeners: if the new end falls before the start, the start is
			// pulled back to the end value.
			textEndDate.listener = date ->
			{
				DateTime d = getEndDate();
				textEndTime.setDateTime(d);
				if (d.compareTime(getStartDate())<0)
				{
					textStartDate.setDate(d.toDateDay());
					textStartTime.setDateTime(d);
				}
			};
			textEndTime.listener = time ->
			{
				DateTime d = getEndDate();
				textEndDate.setDate(d.toDateDay());
				if (d.compareTime(getStartDate())<0)
				{
					textStartDate.setDate(d.toDateDay());
					textStartTime.setDateTime(d);
				}
			};
			// Changes visibility only. getStartDate and getEndDate read whichever picker pair
			// matches the switch state, so the hidden pair's values are ignored.
			switchAllDay.setOnCheckedChangeListener((buttonView, isChecked) ->
			{
				textStartDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				textStartTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				textEndDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				textEndTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			});

			// isSave is updated immediately, but it only takes effect when saveCondition runs in
			// onDestroy.
			switchSaveConditions.setChecked(condition.isSave);
			switchSaveConditions.setOnCheckedChangeListener((buttonView, isChecked) ->  condition.isSave = isChecked);
		}

		/**
		 * Builds the range before calling the listener, so the listener receives the edited date
		 * range and not the stale one.
		 */
		@Override
		public void onBackToPreviousScreen()
		{
			super.onBackToPreviousScreen();
			setDateTimeRangeToCondition();
			if (listener != null)
				listener.onChangeCondition(condition);
		}

		@Override
		public View onCreateContentLayout( Bundle arguments )
		{
			view = LayoutInflater.from(getContext()).inflate(R.layout.condition_header_input_layout, null);
			return view;
		}

		/**
		 * Rebuilds the range again and then persists it. Saving happens here, not on going back,
		 * so settings reflect the state at the moment the screen is destroyed.
		 */
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			setDateTimeRangeToCondition();
			condition.saveCondition(getFXManager().getAppSettings());
		}
	}

	/**
	 * Callback through which the edit screen hands the updated condition back when the user
	 * returns.
	 */
	interface SwapTransferListConditionInputLayoutListener
	{
		void onChangeCondition( SearchCondition searchCondition );
	}
}
