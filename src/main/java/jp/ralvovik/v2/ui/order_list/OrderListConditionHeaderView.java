/*
 * Provides the order-list search filter: a header view, an input screen that edits the filter, and
 * the condition object they share. ConditionForOrderList holds a currency-pair code, order
 * division, buy/sell side, date-time range, sort order and save flag. It loads from a Bundle or a
 * settings Map, writes back to a Bundle or to app settings under "ORDERLIST", builds a summary
 * text and tests orders with isMatch. OrderListConditionInputLayout binds its widgets to that
 * condition, and most choices write into it at once. The date range is copied from the widgets
 * only when the screen is left, which also notifies the listener, or destroyed, which also saves
 * the condition.
 */
package jp.ralvovik.v2.ui.order_list;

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
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.DateTimeView;
import jp.ralvovik.ui.DateView;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CustomSwitchButton;
import jp.ralvovik.v2.ui.order_list.adapter.OrderListAdapter;

public class OrderListConditionHeaderView extends SearchConditionHeader {

    /**
     * A non-null pair's code text takes priority over any "cpCode" entry in the map.
     */
    public OrderListConditionHeaderView(Context context, CurrencyPair pair, Map condition) {
        super(context);
        setCondition(new ConditionForOrderList((pair != null) ? pair.symbolCodeText : null, condition));
    }

    /**
     * Receives the edited condition when the input screen is left.
     */
    interface OrderListConditionInputLayoutListener {
        void onChangeCondition(SearchCondition condition);
    }

    /**
     * Edits a ConditionForOrderList in place. The currency pair, order division, side and save
     * flag change immediately, while the date range is read from the widgets only on leaving or
     * destroying the screen.
     */
    static class OrderListConditionInputLayout extends BaseContentGroupLayout {

        private ConditionForOrderList condition;
        private OrderListConditionInputLayoutListener listener;

        private View view;
        private ChooserView buttonOrderDiv;
        private ChooserView buttonSide;
        private CustomSwitchButton switchValidDate;
        private CustomSwitchButton switchAllDay;
        private DateView textStartDate;
        private DateTimeView textStartTime;
        private DateView textEndDate;
        private DateTimeView textEndTime;
        private CustomSwitchButton switchSaveConditions;

        /**
         * The cast means any SearchCondition other than ConditionForOrderList throws here.
         * setupView() dereferences view, which is only assigned in onCreateContentLayout.
         */
        public OrderListConditionInputLayout(MainActivity activity, SearchCondition condition, OrderListConditionInputLayoutListener listener) {
            super(activity);
            this.condition = (ConditionForOrderList) condition;
            this.listener = listener;

            this.setShowSecondBar(false);
            this.setRequireLogin(true);
            this.setEnabledFXService(false);
            this.setTitle("検索条件");

            setupView();
        }

        /**
         * The cast truncates, so 6dp at a density of 2.625 gives 15.75, which becomes 15px.
         */
        private int dp2px(float dp) {
            return (int)(dp * getResources().getDisplayMetrics().density);
        }

        /**
         * In all-day mode the end is 23:59:59 of the end date. Otherwise the seconds are forced to
         * 59, so an end of 10:30 covers orders up to 10:30:59.
         */
        private Dates.DateTime getEndDate() {
            if (switchAllDay.isChecked()) {
                return Dates.combine(textEndDate.getDate(), new Dates.TimeField(23, 59, 59));
            } else {
                return Dates.combine(textEndTime.getDateTime().toDateDay(), new Dates.TimeField(textEndTime.getDateTime().hour, textEndTime.getDateTime().minute, 59));
            }
        }

        /**
         * Seconds are forced to 0, the counterpart of the 59 used for the end, so minute-level
         * bounds are inclusive at both ends.
         */
        private Dates.DateTime getStartDate() {
            if (switchAllDay.isChecked()) {
                return Dates.combine(textStartDate.getDate(), new Dates.TimeField(0, 0, 0));
            } else {
                return Dates.combine(textStartTime.getDateTime().toDateDay(), new Dates.TimeField(textStartTime.getDateTime().hour, textStartTime.getDateTime().minute, 0));
            }
        }

        /**
         * A null range means no date filter. All-day mode stores date-only values from
         * toDateDay(), otherwise the full start and end date-times are stored.
         */
        private void setDateTimeRangeToCondition() {
            condition.dateTimeRange = switchValidDate.isChecked() ? (switchAllDay.isChecked() ?
                new DateTimeRange(getStartDate().toDateDay(), getEndDate().toDateDay()) :
                    new DateTimeRange(getStartDate(), getEndDate())) : null;
        }

        @Override
        public View onCreateContentLayout(Bundle savedInstanceState) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.condition_header_input_layout, null);
            return view;
        }

        private void setupView() {
            AppContext raptor = getMainActivity().raptor;

            getThemeManager().setBgTable(view.findViewById(R.id.layout_table));

            TextView labelCP = (TextView)view.findViewById(R.id.button_cp);
            buttonOrderDiv = (ChooserView)view.findViewById(R.id.button_order_div);
            buttonSide = (ChooserView)view.findViewById(R.id.button_side);
            switchValidDate = (CustomSwitchButton)view.findViewById(R.id.switch_valid_date);
            switchAllDay = (CustomSwitchButton)view.findViewById(R.id.switch_all_day);
            textStartDate = (DateView)view.findViewById(R.id.text_start_date);
            textStartTime = (DateTimeView)view.findViewById(R.id.text_start_time);
            textEndDate = (DateView)view.findViewById(R.id.text_end_date);
            textEndTime = (DateTimeView)view.findViewById(R.id.text_end_time);
            getThemeManager().setBgTable(view.findViewById(R.id.layout_table_save_conditions));
            switchSaveConditions = (CustomSwitchButton)view.findViewById(R.id.switch_save_conditions);

            // 通貨ペアリスト
            Set<CurrencyPair> set = getMainActivity().raptor.orderCache.symbolCounts.counts.keySet();

            // Keeps the pairs in the order of the app settings, skipping codes that market data
            // does not know and pairs with no entry in the order cache's symbol counts.
            final List<CurrencyPair> cpList = new ArrayList<>();
            for (OrderSettings s : getFXManager().getAppSettings().getCurrencyPairs()) {
                CurrencyPair cp = raptor.marketData.getPairByCode(s.symbolCode);
                if (cp == null) continue;

                if (set.contains(cp)) {
                    cpList.add(cp);
                }
            }

            // A cpCode that market data cannot resolve is shown as "すべて" (all), though the code
            // itself stays in the condition.
            CurrencyPair cp = condition.cpCode != null ? getMainActivity().raptor.marketData.getPairByCodeText(condition.cpCode) : null;
            labelCP.setText(cp != null ? cp.symbolText : "すべて");
            labelCP.setPadding(dp2px(6), dp2px(6), dp2px(6), dp2px(6));
            labelCP.setOnClickListener(v -> {
                // The handler treats position 0 as "all" and shifts the others by one, so i = 2
                // selects cpList.get(1).
                OrderListConditionHeaderView.showCPPopover(getMainActivity(), labelCP, cpList, (adapterView, view1, i, l, bundle) -> {
                    String text;
                    if (i == 0) {
                        condition.cpCode = null;
                        text = "すべて";
                    } else {
                        CurrencyPair selected = cpList.get(i - 1);
                        condition.cpCode = selected.symbolCodeText;
                        text = selected.symbolText;
                    }
                    labelCP.setText(text);
                });
            });

            buttonOrderDiv.setDialogTitle("注文区分");
            // Code 0 stands for "all"; the other codes come from the settlement kinds, so they
            // must not be 0 or they would be read as "all".
            buttonOrderDiv.setItems(new SortOrderItem[]{
                    new SortOrderItem(0, "すべて"),
                    new SortOrderItem(Dates.SettlementKind.SELLBUY.code, Dates.SettlementKind.SELLBUY.label),
                    new SortOrderItem(Dates.SettlementKind.CLOSE.code, Dates.SettlementKind.CLOSE.label),
            });
            buttonOrderDiv.setSelectedItemByCode(condition.orderDiv != null ? condition.orderDiv.code : 0);
            // Codes are parsed back through their string form, the same form saveCondition and
            // toBundle write.
            buttonOrderDiv.itemSelectedListener = item -> condition.orderDiv = (item.code > 0) ? Dates.SettlementKind.parseCode(Integer.toString(item.code)) : null;

            ((ViewGroup)view.findViewById(R.id.button_settle_type).getParent()).setVisibility(View.GONE);

            // 売買区分 - ボタンのオプションをセット
            buttonSide.setDialogTitle("売買区分");
            buttonSide.setItems(new SortOrderItem[]{
                    new SortOrderItem(0, "すべて"),
                    new SortOrderItem(Dates.BuySellType.SELL.code, Dates.BuySellType.SELL.label),
                    new SortOrderItem(Dates.BuySellType.BUY.code, Dates.BuySellType.BUY.label),
            });
            buttonSide.setSelectedItemByCode(condition.side != null ? condition.side.code : 0);
            // As with the order division, code 0 maps to null, which means the side is not
            // filtered.
            buttonSide.itemSelectedListener = item -> condition.side = (item.code > 0) ? Dates.BuySellType.parseCode(Integer.toString(item.code)) : null;

            ((ViewGroup)view.findViewById(R.id.button_cash_flow_type).getParent()).setVisibility(View.GONE);
            ((ViewGroup)view.findViewById(R.id.button_cash_flow_division).getParent()).setVisibility(View.GONE);

            ((TextView)view.findViewById(R.id.label_date)).setText("注文日時");

            // Without a stored range the pickers are still filled from a DateTimeRange built from
            // raptor, but they stay disabled until the switch is turned on.
            switchValidDate.setChecked(condition.dateTimeRange != null);
            DateTimeRange range = condition.dateTimeRange != null ? condition.dateTimeRange : new DateTimeRange(raptor);

            // All-day mode shows the date pickers and hides the time pickers; the other mode does
            // the reverse. Both pairs are filled so that toggling keeps the values.
            textStartDate.setVisibility(range.isAllDay() ? View.VISIBLE : View.GONE);
            textStartDate.setDate(range.getStart().toDateDay());
            textStartDate.setEnabled(switchValidDate.isChecked());
            textStartTime.setVisibility(range.isAllDay() ? View.GONE : View.VISIBLE);
            textStartTime.setDateTime(range.getStart());
            textStartTime.setEnabled(switchValidDate.isChecked());
            textEndDate.setVisibility(range.isAllDay() ? View.VISIBLE : View.GONE);
            textEndDate.setDate(range.getEnd().toDateDay());
            textEndDate.setEnabled(switchValidDate.isChecked());
            textEndTime.setVisibility(range.isAllDay() ? View.GONE : View.VISIBLE);
            textEndTime.setDateTime(range.getEnd());
            textEndTime.setEnabled(switchValidDate.isChecked());
            switchAllDay.setChecked(range.isAllDay());
            switchAllDay.setEnabled(switchValidDate.isChecked());

            // Only enables or disables the pickers; the condition's range is set later in
            // setDateTimeRangeToCondition.
            switchValidDate.setOnCheckedChangeListener((buttonView, isChecked) -> {
                textStartDate.setEnabled(isChecked);
                textStartTime.setEnabled(isChecked);
                textEndDate.setEnabled(isChecked);
                textEndTime.setEnabled(isChecked);
                switchAllDay.setEnabled(isChecked);
            });

            // 開始日時の日付変更
            textStartDate.listener = date -> {
                // Recomputes the start from the date picker and copies it into the time picker so
                // both stay in step. If the start is now after the end, the end is moved to the
                // start, so the range never inverts.
                Dates.DateTime startDate = OrderListConditionInputLayout.this.getStartDate();
                textStartTime.setDateTime(startDate);
                if (startDate.compareTime(OrderListConditionInputLayout.this.getEndDate()) > 0) {
                    // 終了日を開始日と同じにする
                    textEndDate.setDate(startDate.toDateDay());
                    textEndTime.setDateTime(startDate);
                }
            };

            // 開始日時の時刻変更
            textStartTime.listener = time -> {
                // Same as the date listener but driven by the time picker. It syncs the date
                // picker and pulls the end forward if the start has passed it.
                Dates.DateTime startDate = OrderListConditionInputLayout.this.getStartDate();
                textStartDate.setDate(startDate.toDateDay());
                if (startDate.compareTime(OrderListConditionInputLayout.this.getEndDate()) > 0) {
                    // 終了日を開始日と同じにする
                    textEndDate.setDate(startDate.toDateDay());
                    textEndTime.setDateTime(startDate);
                }
            };

            // 終了日時の日付変更
            textEndDate.listener = date -> {
                // Mirror of the start listeners. If the new end is before the start, the start is
                // moved back to the end.
                Dates.DateTime endDate = OrderListConditionInputLayout.this.getEndDate();
                textEndTime.setDateTime(endDate);
                if (endDate.compareTime(OrderListConditionInputLayout.this.getStartDate()) < 0) {
                    // 開始日を終了日と同じにする
                    textStartDate.setDate(endDate.toDateDay());
                    textStartTime.setDateTime(endDate);
                }
            };

            // 終了日時の時刻変更
            textEndTime.listener = time -> {
                // Syncs the date picker from the time picker, then pulls the start back if the end
                // moved before it.
                Dates.DateTime endDate = OrderListConditionInputLayout.this.getEndDate();
                textEndDate.setDate(endDate.toDateDay());
                if (endDate.compareTime(OrderListConditionInputLayout.this.getStartDate()) < 0) {
                    // 開始日を終了日と同じにする
                    textStartDate.setDate(endDate.toDateDay());
                    textStartTime.setDateTime(endDate);
                }
            };
            // Only switches which picker pair is visible; the stored range style is chosen from
            // this switch when the screen is left.
            switchAllDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                textStartDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                textStartTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                textEndDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                textEndTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            });

            switchSaveConditions.setChecked(condition.isSave);
            // The save flag is written at once; saveCondition reads it on destroy to choose
            // between storing and clearing the settings.
            switchSaveConditions.setOnCheckedChangeListener((buttonView, isChecked) -> {
                condition.isSave = isChecked;
            });
        }

        /**
         * The range is copied from the widgets before the listener runs, so the listener sees the
         * final dates.
         */
        @Override
        public void onBackToPreviousScreen() {
            super.onBackToPreviousScreen();

            setDateTimeRangeToCondition();

            if (listener != null) {
                listener.onChangeCondition(this.condition);
            }
        }

        /**
         * Copies the range again, because the screen may be destroyed without the back path, then
         * stores the condition or clears it according to isSave.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            setDateTimeRangeToCondition();

            condition.saveCondition(getFXManager().getAppSettings());
        }
    }

    /**
     * A null field means that criterion is not filtered; isMatch requires every non-null criterion
     * to hold.
     */
    public static class ConditionForOrderList implements SearchCondition {
        private String cpCode;
        protected OrderListAdapter.SortOrder sortOrder;
        private Dates.SettlementKind orderDiv;
        private Dates.BuySellType side;
        private DateTimeRange dateTimeRange;
        /**
         * Defaults to false, so a Bundle-built condition, or a map without "isSave", is not saved.
         */
        private Boolean isSave = false;

        /**
         * A null bundle leaves every field null. The Bundle carries no sort order or save flag, so
         * those stay at null and false.
         */
        public ConditionForOrderList(Bundle bundle) {
            if (bundle == null) return;
            cpCode = bundle.getString("cpCode");
            orderDiv = bundle.getString("orderDiv") != null ? Dates.SettlementKind.parseCode(bundle.getString("orderDiv")) : null;
            side = bundle.getString("side") != null ? Dates.BuySellType.parseCode(bundle.getString("side")) : null;
            dateTimeRange = bundle.getBundle("dateTimeRange") != null ? DateTimeRange.fromBundle(bundle.getBundle("dateTimeRange")) : null;
        }

        /**
         * Reads the same keys saveCondition writes: codes as strings, "sortOrder" as an Integer
         * and "isSave" as a Boolean. Missing keys leave the field at its default.
         */
        public ConditionForOrderList(String cpCode, Map condition) {
            // CPコード
            if (cpCode == null) {
                if (condition != null && condition.get("cpCode") != null) {
                    this.cpCode = (String)condition.get("cpCode");
                }
            } else {
                this.cpCode = cpCode;
            }

            // その他の条件を適用
            if (condition != null) {
                if (condition.get("orderDiv") != null) {
                    this.orderDiv = Dates.SettlementKind.parseCode((String)condition.get("orderDiv"));
                }
                if (condition.get("side") != null) {
                    this.side = Dates.BuySellType.parseCode((String)condition.get("side"));
                }
                if (condition.get("dateTimeRange") != null) {
                    this.dateTimeRange = DateTimeRange.fromMap((Map<String, Object>)condition.get("dateTimeRange"));
                }
                if (condition.get("sortOrder") != null) {
                    // The cast expects an Integer, which is the type saveCondition stores.
                    this.sortOrder = OrderListAdapter.SortOrder.getByCode((Integer)condition.get("sortOrder"));
                }
                if (condition.get("isSave") != null) {
                    this.isSave = (Boolean)condition.get("isSave");
                }
            }
        }

        /**
         * Leaves sortOrder and isSave untouched.
         */
        @Override
        public void clear() {
            this.cpCode = null;
            this.orderDiv = null;
            this.side = null;
            this.dateTimeRange = null;
        }

        @Override
        public String getText(AppContext raptor) {
            if (this.isNotSet()) {
                return "すべて";
            }
            List<String> list = new ArrayList<>();
            if (this.cpCode != null) {
                CurrencyPair cp = raptor.marketData.getPairByCodeText(this.cpCode);
                list.add(cp != null ? cp.symbolText : this.cpCode);
            }

            if (this.orderDiv != null) {
                list.add(this.orderDiv.label);
            }
            if (this.side != null) {
                list.add(this.side.label);
            }
            if (this.dateTimeRange != null) {
                list.add(this.dateTimeRange.toString());
            }
            return CollectionUtils.join(list, null, ",", null);
        }

        /**
         * Order division is checked only for SELLBUY and CLOSE. A CLOSE filter also accepts
         * REQUIDATION orders, so a filter on CLOSE matches both kinds.
         */
        public boolean isMatch(OrderCache.Order order) {
            if (this.cpCode != null) {
                if (!this.cpCode.equals(order.getSymbolCode().symbolCodeText)) {
                    return false;
                }
            }

            if (this.orderDiv != null) {
                if (this.orderDiv == Dates.SettlementKind.SELLBUY) {
                    if (order.getOrderDiv() != Dates.SettlementKind.SELLBUY) return false;

                } else if (this.orderDiv == Dates.SettlementKind.CLOSE) {
                    // REQUIDATION も決済として扱う
                    if (order.getOrderDiv() != Dates.SettlementKind.REQUIDATION && order.getOrderDiv() != Dates.SettlementKind.CLOSE) return false;
                }
            }

            if (this.side != null) {
                if (this.side != order.getBuySellType()) return false;
            }

            if (dateTimeRange != null) {
                // The order's received date is what is tested against the range.
                if (!dateTimeRange.contains(order.getOrderReceivedDate())) return false;
            }
            return true;
        }

        @Override
        public boolean isNotSet() {
            return (cpCode == null)
                    && (orderDiv == null)
                    && (side == null)
                    && (dateTimeRange == null);
        }

        /**
         * When saving, the keys and value forms match what the Map constructor reads, so a saved
         * condition round-trips. When not saving, null is written under "ORDERLIST".
         */
        protected void saveCondition(AppSettings settings) {
            if (this.isSave) {
                Map<String, Object> condition = new HashMap<>();
                condition.put("cpCode", cpCode);
                condition.put("orderDiv", orderDiv != null ? Integer.toString(orderDiv.code) : null);
                condition.put("side", side != null ? Integer.toString(side.code) : null);
                condition.put("dateTimeRange", dateTimeRange != null ? dateTimeRange.toMap() : null);
                condition.put("sortOrder", sortOrder != null ? sortOrder.code : null);
                condition.put("isSave", isSave);
                settings.setViewSettings("ORDERLIST", condition);

            } else {
                settings.setViewSettings("ORDERLIST", (Map) null);
            }
        }

        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("cpCode", this.cpCode);
            bundle.putString("orderDiv", this.orderDiv != null ? Integer.toString(this.orderDiv.code) : null);
            bundle.putString("side", this.side != null ? Integer.toString(this.side.code) : null);
            bundle.putBundle("dateTimeRange", this.dateTimeRange != null ? this.dateTimeRange.toBundle2() : null);

            return bundle;
        }
    }
}
