/*
 * Backs a list of open positions from which the user picks positions and amounts for a swap
 * transfer. Records pass an optional condition and are wrapped as Item objects. They are shown
 * through recycled SwapTransferListItemLayout rows, where a checkbox and an AmountEditText edit
 * each Item. The adapter keeps a separate map of selected IDs and amounts that outlives list
 * rebuilds, so addItem and updateItem restore selections after setItemList or setCondition. Every
 * row change recalculates the count and total for the summary listener. Amounts are clamped to the
 * sign and size of the position's open swap profit or loss.
 */
package jp.ralvovik.v2.ui.swap_transfer;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.PositionCache;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.util.Tuple2;

public class SwapTransferListAdapter extends BaseListAdapter {

	/**
	 * Filter applied by addItem and updateItem; null lets every record through.
	 */
	private SwapTransferListConditionHeaderView.ConditionForSwapTransferList condition;
	private final List<Item> itemList = new ArrayList<>();
	private OnSummaryChangedListener summaryChangedListener;
	/**
	 * Selected position IDs with their amounts. It is not cleared when itemList is rebuilt, so a
	 * selection survives a new condition or a refresh.
	 */
	private final Map<String, Dates.IntField> checkedMap = new HashMap<>();

	public SwapTransferListAdapter(Context context) {
		super(context);
	}

	public boolean addItem(PositionCache.PositionRecord2 r) {
		// 条件が設定済みで、条件と合致しない場合は追加しない
		if (condition != null && !condition.isMatch(r)) {
			return false;
		}

		// A record already selected gets its flag back, and its stored amount is re-clamped
		// through setAmount against the record's current profit or loss.
		Item item = new Item(r);
		if (checkedMap.containsKey(item.positionId)) {
			item.setChecked(true);
			item.setAmount(checkedMap.get(item.positionId));
		}
		itemList.add(item);

		return true;
	}

	/**
	 * Counts and sums only the checked items in itemList. Selections that the condition has
	 * filtered out are not included. For example, checked amounts 1500 and -200 give (2, 1300).
	 */
	public Tuple2<Dates.IntField, Dates.IntField> calcSummary() {
		int selectedCount = 0;
		long totalAmount = 0;
		for (Item item : itemList) {
			// 対象でない場合は無視
			if (!item.isChecked()) {
				continue;
			}

			selectedCount++;
			totalAmount += (int) item.getAmount().value;
		}

		return new Tuple2<>(new Dates.IntField(selectedCount), new Dates.IntField(totalAmount));
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int index) {
		// An index past the end yields null, which getView treats as no item and leaves the row
		// unbound.
		if (itemList.size() <= index) {
			return null;
		}

		return itemList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<Item> getItemList() {
		// Returns the live list, not a copy, so callers' changes act on the adapter directly.
		return itemList;
	}

	@Override
	public View getView(int position, View convertView) {
		SwapTransferListItemLayout layout;
		// Reuses a recycled row only when it is the item layout; anything else is replaced with a
		// new one.
		if (convertView instanceof SwapTransferListItemLayout) {
			layout = (SwapTransferListItemLayout) convertView;
		} else {
			layout = new SwapTransferListItemLayout(mContext);
		}

		final Object obj = getItem(position);
		if (obj instanceof Item) {
			// The row calls back on a checkbox change or when the amount loses focus. The map is
			// brought in line with the item first, so calcSummary and later rebuilds see the new
			// state.
			layout.setItem((Item) obj, (v, item) -> {
				if (item.isChecked()) {
					checkedMap.put(item.getPositionId(), item.getAmount());
				} else {
					checkedMap.remove(item.getPositionId());
				}
				if (summaryChangedListener != null) {
					final Tuple2<Dates.IntField, Dates.IntField> summary = calcSummary();
					summaryChangedListener.onChanged(summary.first, summary.second);
				}
			});
		}

		return layout;
	}

	public boolean removeItem(String positionId) {
		final Set<String> positionIdSet = new HashSet<>();
		positionIdSet.add(positionId);
		return removeItems(positionIdSet);
	}

	/**
	 * Returns true if at least one item was removed. Null entries are skipped. checkedMap is left
	 * as it is, so a removed position can come back selected if it is added again.
	 */
	public boolean removeItems(Set<String> positionIdSet) {
		boolean changed = false;
		final Iterator<Item> iter = itemList.iterator();
		while (iter.hasNext()) {
			final Item data = iter.next();
			if (data == null) {
				continue;
			}

			if (positionIdSet.contains(data.getPositionId())) {
				iter.remove();
				changed = true;
			}
		}

		return changed;
	}

	public void resetSelection() {
		// Clears only the remembered selection. Items already in itemList keep their checked flags
		// until the list is rebuilt.
		checkedMap.clear();
	}

	public void setCondition(SwapTransferListConditionHeaderView.ConditionForSwapTransferList condition, Collection<PositionCache.PositionRecord2> items) {
		this.condition = condition;
		// The condition must be set before the rebuild, since addItem reads it.
		setItemList(items);
	}

	public void setItemList(Collection<PositionCache.PositionRecord2> recordList) {
		itemList.clear();

		if (recordList == null) {
			return;
		}

		// Records rejected by the condition are dropped, and addItem's return value is ignored
		// here.
		CollectionUtils.forEach(recordList, r -> addItem(r));
	}

	public void setOnSummaryChangedListener(OnSummaryChangedListener listener) {
		summaryChangedListener = listener;
	}

	public void sort(SortOrder order) {
		Comparator<Item> comparator;
		// order must not be null, because switching on null throws NullPointerException. Each
		// comparator ends with execution time and then position ID, so equal keys still get a
		// fixed order.
		switch (order) {
			case SWAP_DESC:
				comparator = (a, b) -> {
					// 昇順ソートで比較した際に、大きい数の方を上に持ってくる
					int diff = b.getOpenSwapProfitLoss().compareAmount(a.getOpenSwapProfitLoss());
					if (diff != 0) {
						return diff;
					}

					// 約定日時の昇順ソート
					diff = a.getExecDateTime().compareTime(b.getExecDateTime());
					if (diff != 0) {
						return diff;
					}

					// ポジションIDの昇順ソート
					return a.getPositionId().compareTo(b.getPositionId());
				};
				break;

			case SWAP_ASC:
				comparator = (a, b) -> {
					// 昇順ソートで比較した際に、小さい数の方を上に持ってくる
					int diff = a.getOpenSwapProfitLoss().compareAmount(b.getOpenSwapProfitLoss());
					if (diff != 0) {
						return diff;
					}

					// 約定日時の昇順ソート
					diff = a.getExecDateTime().compareTime(b.getExecDateTime());
					if (diff != 0) {
						return diff;
					}

					// ポジションIDの昇順ソート
					return a.getPositionId().compareTo(b.getPositionId());
				};
				break;

			case CP_ASC:
				comparator = (a, b) -> {
					// 通貨ペアの昇順ソート
					int diff = (int) (a.getSymbolCode().symbolSequence - b.getSymbolCode().symbolSequence);
					if (diff != 0) {
						return diff;
					}

					// 約定日時の昇順ソート
					diff = a.getExecDateTime().compareTime(b.getExecDateTime());
					if (diff != 0) {
						return diff;
					}

					// ポジションIDの昇順ソート
					return a.getPositionId().compareTo(b.getPositionId());
				};
				break;

			case EXECDATE_ASC:
				comparator = (a, b) -> {
					// 約定日時の昇順ソート
					int diff = a.getExecDateTime().compareTime(b.getExecDateTime());
					if (diff != 0) {
						return diff;
					}

					// ポジションIDの昇順ソート
					return a.getPositionId().compareTo(b.getPositionId());
				};
				break;

			case EXECDATE_DESC:
			default:
				// Also used for any value not listed above. Both keys are reversed, so the newest
				// execution comes first and ties go by descending position ID.
				comparator = (a, b) -> {
					// 約定日時の降順ソート
					int diff = b.getExecDateTime().compareTime(a.getExecDateTime());
					if (diff != 0) {
						return diff;
					}

					// ポジションIDの降順ソート
					return b.getPositionId().compareTo(a.getPositionId());
				};
				break;
		}

		Collections.sort(itemList, comparator);
	}

	public boolean updateItem(PositionCache.PositionRecord2 r) {
		// 条件が設定済みで、条件と合致しない場合は追加しない
		if (condition != null && !condition.isMatch(r)) {
			return false;
		}

		// Only replaces an item already in the list. An unknown position returns false and is not
		// added. A record that no longer matches the condition returns false and its old item
		// stays.
		final int index = CollectionUtils.indexOf(itemList, item -> item.getPositionId().equals(r.getPositionId()));
		if (index < 0) {
			return false;
		}

		Item updatedItem = new Item(r);
		if (checkedMap.containsKey(updatedItem.positionId)) {
			updatedItem.setChecked(true);
			updatedItem.setAmount(checkedMap.get(updatedItem.positionId));
		}
		// Keeps the item at the same index, so the current sort order holds without re-sorting.
		itemList.set(index, updatedItem);

		return true;
	}

	public static class AmountEditText extends AppCompatEditText {

		public AmountEditText(Context context) {
			this(context, null);
		}

		public AmountEditText(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public AmountEditText(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			setup();
		}

		private void setup() {
			setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
			setTextIsSelectable(false);
			setClickable(true);
			setFocusable(true);
			setFocusableInTouchMode(true);
			// The text that would result from the edit is checked as a whole, and the edit is
			// refused by returning an empty string. It allows an optional minus and then up to 8
			// plain digits, or correctly grouped thousands of up to 8 digits, such as
			// "-12,345,678". A partly typed group such as "12," is refused.
			setFilters(new InputFilter[]{(src, start, end, dest, dstart, dend) -> {
				String before = dest.toString();
				String after = before.substring(0, dstart) + src + before.substring(dend);
				if (after.matches("^[-]?(\\d{0,8}|\\d{0,2}(,\\d{3}){0,2}|\\d{0,3}(,\\d{3})?)?$")) {
					return src;
				}
				return "";
			}});
			// Any editor action drops focus, which hides the keyboard and makes the row's focus
			// listener commit the amount.
			setOnEditorActionListener((v, actionId, event) -> {
				v.clearFocus();
				return false;
			});
		}

		@Override
		public void clearFocus() {
			super.clearFocus();
			final Object obj = getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (obj instanceof InputMethodManager) {
				final InputMethodManager imm = (InputMethodManager) obj;
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}

		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			clearFocus();
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			// Back キーが押下されたら Edittext のフォーカスを消す
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				clearFocus();
			}
			return super.dispatchKeyEvent(event);
		}

	}

	public static class SwapTransferListItemLayout extends LinearLayout {

		private MainActivity mainActivity;
		private ThemeManager tm;
		private Context context;
		private AppCompatCheckBox checkbox;
		private ImageView flagLeft;
		private ImageView flagRight;
		private TextView cpText;
		private TextView execDateTimeText;
		private TextView sideText;
		private TextView exitPossibleQtyText;
		private TextView openSwapProfitLossText;
		private AmountEditText amountText;

		public SwapTransferListItemLayout(Context context) {
			super(context);

			this.context = context;

			setupView();
		}

		/**
		 * Keeps the amount on the same side as the profit or loss and no larger than it. With a
		 * value of 500, an input of 800 becomes 500 and 0 becomes 1. With -300, -500 becomes -300
		 * and 5 becomes -1.
		 */
		private Dates.IntField checkAmount(Dates.IntField newAmount, Dates.IntField swapProfitLoss) {
			// 利益と同方向
			if ((int) swapProfitLoss.value > 0) {
				return new Dates.IntField(Math.max(Math.min((int) newAmount.value, (int) swapProfitLoss.value), 1));
			}

			// 損失と同方向
			if ((int) swapProfitLoss.value < 0) {
				return new Dates.IntField(Math.min(Math.max((int) newAmount.value, (int) swapProfitLoss.value), -1));
			}

			// 損益が０の場合何もしない
			return newAmount;
		}

		public void setItem(Item item, OnChangedListener listener) {
			if (item == null) {
				return;
			}

			// Listeners are replaced before setChecked below. When a recycled row's box flips, it
			// therefore reports this item, not the row's previous one.
			checkbox.setOnCheckedChangeListener((view, isChecked) -> {
				item.setChecked(isChecked);

				if (listener != null) {
					listener.onChanged(view, item);
				}

				// 金額が編集されている場合はフォーカス解除
				amountText.clearFocus();
			});

			amountText.setOnFocusChangeListener((v, hasFocus) -> {

				final Dates.IntField newAmount;
				// Gaining focus shows ungrouped digits for editing. Losing focus parses the text,
				// falls back to the current amount when parsing yields null, clamps it, and shows
				// it grouped.
				if (hasFocus) {
					newAmount = checkAmount(item.getAmount(), item.getOpenSwapProfitLoss());
					final EditText editText = (EditText) v;
					editText.setText(newAmount.toString());
				} else {
					final EditText editText = (EditText) v;
					final Dates.IntField amount = Dates.IntField.parse(editText.getText().toString());
					newAmount = checkAmount((amount == null) ? item.getAmount() : amount, item.getOpenSwapProfitLoss());
					editText.setText(newAmount.toGroupedString());
				}
				item.setAmount(newAmount);

				// Only losing focus notifies, so the adapter's map and summary change when editing
				// ends, not when it starts.
				if (!hasFocus && listener != null) {
					listener.onChanged(v, item);
				}
			});

			checkbox.setChecked(item.isChecked());

			flagLeft.setImageBitmap(item.getSymbolCode().currencyFlags.baseFlag.getSmallFlag(tm));

			flagRight.setImageBitmap(item.getSymbolCode().currencyFlags.quoteFlag.getSmallFlag(tm));

			cpText.setText(item.getSymbolCode().symbolText);

			Dates.DateTime execDT = item.getExecDateTime();
			if (execDT == null) {
				execDateTimeText.setText("-");
			} else {
				// A trade from the same day as the server's current time shows as HH:mm, and an
				// older one as MM/dd.
				if (execDT.toDateDay().equals(mainActivity.raptor.getCurrentTime().toDateDay())) {
					execDateTimeText.setText(String.format("%02d:%02d", execDT.hour, execDT.minute));
				} else {
					execDateTimeText.setText(String.format("%02d/%02d", execDT.month, execDT.day));
				}
			}

			// Only SELL and BUY restyle and relabel the side text; other values leave it as it
			// was.
			switch (item.getSide()) {
				case SELL:
					tm.setupSellLabel(sideText);
					sideText.setText(item.getSide().label);
					break;
				case BUY:
					tm.setupBuyLabel(sideText);
					sideText.setText(item.getSide().label);
					break;
				default:
					break;
			}

			exitPossibleQtyText.setText(item.getExitPossibleQty().toGroupedString());

			openSwapProfitLossText.setText(item.getOpenSwapProfitLoss().toGroupedString());

			// A focused field is skipped so that text being typed is not overwritten while the row
			// is rebound.
			if (!amountText.isFocused()) {
				Dates.IntField newAmount = checkAmount(item.getAmount(), item.getOpenSwapProfitLoss());
				amountText.setText(newAmount.toGroupedString());
				item.setAmount(newAmount);
			}
		}

		//見た目の設定
		public void setupView() {

			mainActivity = (MainActivity) context;
			tm = mainActivity.getThemeManager();

			// Inflates into this layout. The lookups below depend on the ids in that layout file.
			LayoutInflater.from(context).inflate(R.layout.swap_transfer_list_item, this, true);

			checkbox = (AppCompatCheckBox) findViewById(R.id.checkbox);
			flagLeft = (ImageView) findViewById(R.id.flag_left);
			flagRight = (ImageView) findViewById(R.id.flag_right);
			cpText = (TextView) findViewById(R.id.cp_text);
			execDateTimeText = (TextView) findViewById(R.id.exec_date_time_text);
			sideText = (TextView) findViewById(R.id.side_text);
			exitPossibleQtyText = (TextView) findViewById(R.id.exit_possible_qty_text);
			openSwapProfitLossText = (TextView) findViewById(R.id.open_swap_profit_loss_text);
			amountText = (AmountEditText) findViewById(R.id.amount_text);
		}
	}

	/**
	 * code is the stable number used by getByCode and parse, and text is the label shown to the
	 * user.
	 */
	public enum SortOrder {

		EXECDATE_DESC(0, "新しい順"),
		EXECDATE_ASC(1, "古い順"),
		CP_ASC(2, "通貨ペア順"),
		SWAP_DESC(3, "未実現ｽﾜｯﾌﾟの多い順"),
		SWAP_ASC(4, "未実現ｽﾜｯﾌﾟの少ない順");

		public final int code;
		public final String text;

		SortOrder(int code, String text) {
			this.code = code;
			this.text = text;
		}

		public static SortOrder getByCode(int code) {
			for (SortOrder o : SortOrder.values()) {
				if (o.code == code) {
					return o;
				}
			}

			return null;
		}

		/**
		 * Returns null for text that is not a number or for an unknown code. For example "3" gives
		 * SWAP_DESC and "x" gives null.
		 */
		public static SortOrder parse(String code) {
			try {
				return getByCode(Integer.parseInt(code));
			} catch (NumberFormatException e) {
			}

			return null;
		}

	}

	/**
	 * Snapshot of a position's display fields, plus the user's selection flag and transfer amount.
	 */
	public static class Item {
		private final String positionId;
		private final CurrencyPair symbolCode;
		private final Dates.DateTime execDateTime;
		private final Dates.BuySellType side;
		private final Dates.IntField exitPossibleQty;
		private final Dates.IntField openSwapProfitLoss;
		private boolean isChecked;
		private Dates.IntField amount;

		public Item(PositionCache.PositionRecord2 r) {
			positionId = r.getPositionId();
			symbolCode = r.getSymbolCode();
			execDateTime = r.getExecTime();
			side = r.getSide();
			exitPossibleQty = r.getExitPossibleQty();
			openSwapProfitLoss = r.getSwapProfitLoss();

			// Starts unchecked, with the full open swap profit or loss as the amount to transfer.
			amount = getOpenSwapProfitLoss();
			isChecked = false;
		}

		public Dates.IntField getAmount() {
			return amount;
		}

		public Dates.DateTime getExecDateTime() {
			return execDateTime;
		}

		public Dates.IntField getExitPossibleQty() {
			return exitPossibleQty;
		}

		public Dates.IntField getOpenSwapProfitLoss() {
			return openSwapProfitLoss;
		}

		public String getPositionId() {
			return positionId;
		}

		public Dates.BuySellType getSide() {
			return side;
		}

		public CurrencyPair getSymbolCode() {
			return symbolCode;
		}

		public boolean isChecked() {
			return isChecked;
		}

		/**
		 * Same clamp as checkAmount, so every stored amount stays on the profit or loss's side and
		 * within its size. When the profit or loss is zero, the value is stored as given.
		 */
		public void setAmount(Dates.IntField newAmount) {
			// 利益と同方向
			if ((int) openSwapProfitLoss.value > 0) {
				amount = new Dates.IntField(Math.max(Math.min((int) newAmount.value, (int) openSwapProfitLoss.value), 1));
			}
			// 損失と同方向
			else if ((int) openSwapProfitLoss.value < 0) {
				amount = new Dates.IntField(Math.min(Math.max((int) newAmount.value, (int) openSwapProfitLoss.value), -1));
			}
			// 損益が０の場合何もしない
			else {
				amount = newAmount;
			}
		}

		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
	}

	public interface OnChangedListener {
		void onChanged(View view, Item item);
	}

	public interface OnSummaryChangedListener {
		/**
		 * Receives the selected count and total amount from calcSummary after each row change.
		 */
		void onChanged(Dates.IntField count, Dates.IntField totalAmount);
	}

}
