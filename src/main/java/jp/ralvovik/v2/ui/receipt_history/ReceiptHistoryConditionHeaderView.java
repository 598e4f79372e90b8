/*
 * Builds the search-condition header for the cash-flow history list, the condition object behind
 * it, and a nested screen that edits that condition. The condition holds type, category, date/time
 * range, sort order and a save flag. It is built from a Bundle or from a settings map, and written
 * back either to a Bundle or to app settings under "CASHFLOWLIST". The input screen binds
 * choosers, date/time fields and switches to the condition and keeps start no later than end while
 * editing. On back it copies the range in and notifies its listener; on destroy it copies the
 * range in and persists.
 */
package jp.ralvovik.v2.ui.receipt_history;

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
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.Dates;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.DateTimeView;
import jp.ralvovik.ui.DateView;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CustomSwitchButton;

public class ReceiptHistoryConditionHeaderView extends SearchConditionHeader {
    public ReceiptHistoryConditionHeaderView(Context context, Map<String, Object> conditions) {
        super(context);
        this.setCondition(new ReceiptHistoryConditionHeaderView.ConditionForReceiptHistory(this.mainActivity.raptor, conditions));
    }

    public static class ConditionForReceiptHistory implements SearchConditionHeader.SearchCondition {
        private Dates.HistoryType cashFlowType;
        private Dates.HistoryCategory cashFlowDivision;
        private SearchConditionHeader.DateTimeRange dateTimeRange;
        protected ReceiptHistoryListContentLayout.SortOrder sortOrder;
        private AppContext raptor;
        private Boolean isSave;

        /**
         * Restores only type, category and range, and a null bundle leaves all of them null;
         * raptor and sortOrder stay null, and isSave is always false.
         */
        public ConditionForReceiptHistory(Bundle bnd) {
            this.isSave = Boolean.FALSE;
            if (bnd == null) {
            } else {
                // Codes travel as strings, matching what toBundle writes.
                this.cashFlowType = bnd.getString("cashFlowType") != null ? Dates.HistoryType.parseCode(bnd.getString("cashFlowType")) : null;
                this.cashFlowDivision = bnd.getString("cashFlowDivision") != null ? Dates.HistoryCategory.parseCode(bnd.getString("cashFlowDivision")) : null;
                // Unlike the map constructor, a missing range stays null, and screens reading it
                // fall back to a default range.
                this.dateTimeRange = bnd.getBundle("dateTimeRange") != null ? SearchConditionHeader.DateTimeRange.fromBundle(bnd.getBundle("dateTimeRange")) : null;
            }
        }

        public ConditionForReceiptHistory(AppContext raptor, Map<String, Object> conditions) {
            this.isSave = Boolean.FALSE;
            this.raptor = raptor;
            // raptor is assigned first because clear() builds the default range from it; clearing
            // first gives every key absent from the map its default.
            this.clear();
            Map m;
            if (conditions != null) {
                if (conditions.get("cashFlowType") != null) {
                    // Type and category codes are read as strings, the form saveCondition writes
                    // with Integer.toString; a value of another type throws ClassCastException.
                    this.cashFlowType = Dates.HistoryType.parseCode((String)conditions.get("cashFlowType"));
                }

                if (conditions.get("cashFlowDivision") != null) {
                    this.cashFlowDivision = Dates.HistoryCategory.parseCode((String)conditions.get("cashFlowDivision"));
                }

                if (conditions.get("dateTimeRange") != null) {
                    m = (Map)conditions.get("dateTimeRange");
                    this.dateTimeRange = SearchConditionHeader.DateTimeRange.fromMap(m);
                }

                if (conditions.get("sortOrder") != null) {
                    // sortOrder is read as an Integer, matching the code saveCondition stores.
                    this.sortOrder = ReceiptHistoryListContentLayout.SortOrder.getByCode((Integer)conditions.get("sortOrder"));
                }

                if (conditions.get("isSave") != null) {
                    this.isSave = (Boolean)conditions.get("isSave");
                }
            }

        }

        /**
         * Resets only the three filter fields; sortOrder and isSave are kept.
         */
        public void clear() {
            this.cashFlowType = null;
            this.cashFlowDivision = null;
            this.dateTimeRange = new SearchConditionHeader.DateTimeRange(this.raptor);
        }

        public Dates.HistoryCategory getCashFlowDivision() {
            return this.cashFlowDivision;
        }

        public Dates.HistoryType getCashFlowType() {
            return this.cashFlowType;
        }

        public SearchConditionHeader.DateTimeRange getDateTimeRange() {
            return this.dateTimeRange;
        }

        /**
         * Builds the summary text from the condition's own fields, adding type label, category
         * label and range text only when each is non-null. With a type and a range set, the two
         * strings are joined through CollectionUtils.join with ",".
         */
        public String getText(AppContext raptor) {
            List<String> items = new ArrayList();
            if (this.cashFlowType != null) {
                items.add(this.cashFlowType.label);
            }

            if (this.cashFlowDivision != null) {
                items.add(this.cashFlowDivision.label);
            }

            if (this.dateTimeRange != null) {
                items.add(this.dateTimeRange.toString());
            }

            return CollectionUtils.join(items, (String)null, ",", (String)null);
        }

        public boolean isNotSet() {
            // True only when both choosers are empty and the range equals a freshly built default
            // range; a null range counts as set.
            return this.cashFlowType == null && this.cashFlowDivision == null && this.dateTimeRange != null && this.dateTimeRange.equals(new SearchConditionHeader.DateTimeRange(this.raptor));
        }

        /**
         * With isSave off the stored settings are replaced by null, so the next load starts from
         * defaults. With it on, the keys and formats match what the map constructor reads back.
         */
        protected void saveCondition(AppSettings appSettings) {
            if (this.isSave) {
                Map<String, Object> conditions = new HashMap();
                conditions.put("cashFlowType", this.cashFlowType != null ? Integer.toString(this.cashFlowType.code) : null);
                conditions.put("cashFlowDivision", this.cashFlowDivision != null ? Integer.toString(this.cashFlowDivision.code) : null);
                conditions.put("dateTimeRange", this.dateTimeRange != null ? this.dateTimeRange.toMap() : null);
                conditions.put("sortOrder", this.sortOrder != null ? this.sortOrder.code : null);
                conditions.put("isSave", this.isSave);
                appSettings.setViewSettings("CASHFLOWLIST", conditions);
            } else {
                appSettings.setViewSettings("CASHFLOWLIST", (Map)null);
            }

        }

        /**
         * raptor feeds the default range in clear and isNotSet; the Bundle constructor leaves it
         * null until this is called.
         */
        public void setRaptor(AppContext raptor) {
            this.raptor = raptor;
        }

        /**
         * sortOrder and isSave are not written, so a round trip through a Bundle drops them.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("cashFlowType", this.cashFlowType != null ? Integer.toString(this.cashFlowType.code) : null);
            bundle.putString("cashFlowDivision", this.cashFlowDivision != null ? Integer.toString(this.cashFlowDivision.code) : null);
            bundle.putBundle("dateTimeRange", this.dateTimeRange != null ? this.dateTimeRange.toBundle2() : null);
            return bundle;
        }
    }

    static class ReceiptHistoryConditionInputLayout extends BaseContentGroupLayout {
        private View view;
        private ChooserView buttonCashFlowType;
        private ChooserView buttonCashFlowDivision;
        private CustomSwitchButton switchAllDay;
        private DateView textStartDate;
        private DateTimeView textStartTime;
        private DateView textEndDate;
        private DateTimeView textEndTime;
        private CustomSwitchButton switchSaveConditions;
        private ReceiptHistoryConditionInputLayoutListener listener;
        private ReceiptHistoryConditionHeaderView.ConditionForReceiptHistory condition;

        /**
         * The cast throws ClassCastException for any other SearchCondition type. setupView
         * dereferences this.view, which only onCreateContentLayout assigns, so that must have run
         * before setupView is reached.
         */
        public ReceiptHistoryConditionInputLayout(MainActivity activity, SearchConditionHeader.SearchCondition condition, ReceiptHistoryConditionInputLayoutListener listener) {
            super(activity);
            this.condition = (ReceiptHistoryConditionHeaderView.ConditionForReceiptHistory)condition;
            this.listener = listener;
            this.setShowSecondBar(false);
            this.setRequireLogin(true);
            this.setEnabledFXService(false);
            this.setTitle("検索条件");
            this.setupView();
        }

        /**
         * All-day mode ends at 23:59:59 of the end date; otherwise seconds are forced to 59, so
         * 10:30 becomes 10:30:59 and the whole last minute is included.
         */
        private Dates.DateTime getEndDate() {
            Dates.DateField d1;
            Dates.TimeField t1;
            if (this.switchAllDay.isChecked()) {
                d1 = this.textEndDate.getDate();
                t1 = new Dates.TimeField(23, 59, 59);
            } else {
                d1 = this.textEndTime.getDateTime().toDateDay();
                t1 = new Dates.TimeField(this.textEndTime.getDateTime().hour, this.textEndTime.getDateTime().minute, 59);
            }

            return Dates.combine(d1, t1);
        }

        /**
         * The start side uses 00:00:00 in all-day mode, otherwise the chosen hour and minute with
         * seconds 0.
         */
        private Dates.DateTime getStartDate() {
            Dates.DateField d1;
            Dates.TimeField t1;
            if (this.switchAllDay.isChecked()) {
                d1 = this.textStartDate.getDate();
                t1 = new Dates.TimeField(0, 0, 0);
            } else {
                d1 = this.textStartTime.getDateTime().toDateDay();
                t1 = new Dates.TimeField(this.textStartTime.getDateTime().hour, this.textStartTime.getDateTime().minute, 0);
            }

            return Dates.combine(d1, t1);
        }

        /**
         * All-day mode stores date-only bounds; otherwise the full start and end date-times are
         * stored.
         */
        private void setDateTimeRangeToCondition() {
            if (this.switchAllDay.isChecked()) {
                this.condition.dateTimeRange = new SearchConditionHeader.DateTimeRange(this.getStartDate().toDateDay(), this.getEndDate().toDateDay());
            } else {
                this.condition.dateTimeRange = new SearchConditionHeader.DateTimeRange(this.getStartDate(), this.getEndDate());
            }

        }

        private void setupView() {
            AppContext raptor = this.getMainActivity().raptor;
            this.getThemeManager().setBgTable(this.view.findViewById(R.id.layout_table));
            this.buttonCashFlowType = (ChooserView)this.view.findViewById(R.id.button_cash_flow_type);
            this.buttonCashFlowDivision = (ChooserView)this.view.findViewById(R.id.button_cash_flow_division);
            this.switchAllDay = (CustomSwitchButton)this.view.findViewById(R.id.switch_all_day);
            this.textStartDate = (DateView)this.view.findViewById(R.id.text_start_date);
            this.textStartTime = (DateTimeView)this.view.findViewById(R.id.text_start_time);
            this.textEndDate = (DateView)this.view.findViewById(R.id.text_end_date);
            this.textEndTime = (DateTimeView)this.view.findViewById(R.id.text_end_time);
            this.getThemeManager().setBgTable(this.view.findViewById(R.id.layout_table_save_conditions));
            this.switchSaveConditions = (CustomSwitchButton)this.view.findViewById(R.id.switch_save_conditions);
            ((ViewGroup)this.view.findViewById(R.id.button_cp).getParent()).setVisibility(8);
            ((ViewGroup)this.view.findViewById(R.id.button_order_div).getParent()).setVisibility(8);
            ((ViewGroup)this.view.findViewById(R.id.button_settle_type).getParent()).setVisibility(8);
            ((ViewGroup)this.view.findViewById(R.id.button_side).getParent()).setVisibility(8);
            this.buttonCashFlowType.setDialogTitle("入出金区分");
            List<SortOrderItem> items = new ArrayList();
            // The "all" entry always comes first; the configured types follow only if AppConfig
            // holds a HistoryType array, otherwise "all" is the only choice.
            items.add(new SortOrderItem(Dates.HistoryType.ALL.code, Dates.HistoryType.ALL.label));
            Object obj = AppConfig.get("cashFlowType");
            if (obj instanceof Dates.HistoryType[]) {
                Dates.HistoryType[] types = (Dates.HistoryType[])((Dates.HistoryType[])obj);
                int count = types.length;

                for(int index = 0; index < count; ++index) {
                    Dates.HistoryType type = types[index];
                    items.add(new SortOrderItem(type.code, type.label));
                }
            }

            this.buttonCashFlowType.setItems(items.toArray(new SortOrderItem[items.size()]));
            // No selected type maps to code 0.
            this.buttonCashFlowType.setSelectedItemByCode(this.condition.cashFlowType != null ? this.condition.cashFlowType.code : 0);
            this.buttonCashFlowType.itemSelectedListener = (item) -> {
                // A code of 0 or below clears the type filter by storing null.
                this.condition.cashFlowType = item.code > 0 ? Dates.HistoryType.fromCode(item.code) : null;
            };
            this.buttonCashFlowDivision.setDialogTitle("入出金科目");
            ChooserView divisionChooser = this.buttonCashFlowDivision;
            // The category list is fixed at seven entries with code 0 meaning all; the seventh
            // slot is filled on the next line.
            SortOrderItem[] divisionItems = new SortOrderItem[]{new SortOrderItem(0, "すべて"), new SortOrderItem(Dates.HistoryCategory.DEPOSIT.code, Dates.HistoryCategory.DEPOSIT.label), new SortOrderItem(Dates.HistoryCategory.COMMISSION.code, Dates.HistoryCategory.COMMISSION.label), new SortOrderItem(Dates.HistoryCategory.WITHDRAW.code, Dates.HistoryCategory.WITHDRAW.label), new SortOrderItem(Dates.HistoryCategory.EXCHANGE.code, Dates.HistoryCategory.EXCHANGE.label), new SortOrderItem(Dates.HistoryCategory.SWAP.code, Dates.HistoryCategory.SWAP.label), null};
            divisionItems[6] = new SortOrderItem(Dates.HistoryCategory.CAMPAIGN.code, Dates.HistoryCategory.CAMPAIGN.label);
            divisionChooser.setItems(divisionItems);
            this.buttonCashFlowDivision.setSelectedItemByCode(this.condition.cashFlowDivision != null ? this.condition.cashFlowDivision.code : 0);
            this.buttonCashFlowDivision.itemSelectedListener = (item) -> {
                // Same rule as the type chooser: a code of 0 or below stores null.
                this.condition.cashFlowDivision = item.code > 0 ? Dates.HistoryCategory.fromCode(item.code) : null;
            };
            ((TextView)this.view.findViewById(R.id.label_date_history)).setText("依頼日時");
            ((ViewGroup)this.findViewById(R.id.label_date).getParent()).setVisibility(8);
            // The Bundle constructor can leave the range null, so a default range is used for
            // display.
            SearchConditionHeader.DateTimeRange dateTimeRange = this.condition.dateTimeRange != null ? this.condition.dateTimeRange : new SearchConditionHeader.DateTimeRange(raptor);
            // All-day mode shows the date pickers and hides the time pickers; the opposite pair is
            // hidden otherwise.
            this.textStartDate.setVisibility(dateTimeRange.isAllDay() ? 0 : 8);
            this.textStartDate.setDate(dateTimeRange.getStart().toDateDay());
            this.textStartTime.setVisibility(dateTimeRange.isAllDay() ? 8 : 0);
            this.textStartTime.setDateTime(dateTimeRange.getStart());
            this.textEndDate.setVisibility(dateTimeRange.isAllDay() ? 0 : 8);
            this.textEndDate.setDate(dateTimeRange.getEnd().toDateDay());
            this.textEndTime.setVisibility(dateTimeRange.isAllDay() ? 8 : 0);
            this.textEndTime.setDateTime(dateTimeRange.getEnd());
            this.switchAllDay.setChecked(dateTimeRange.isAllDay());
            // Both pickers of a side are kept holding the same moment, and the end is pushed
            // forward when the start passes it. For example, a start moved to the 5th with an end
            // on the 3rd sets the end pickers to the start's value.
            this.textStartDate.listener = (dt) -> {
                Dates.DateTime st = this.getStartDate();
                this.textStartTime.setDateTime(st);
                if (st.compareTime(this.getEndDate()) > 0) {
                    this.textEndDate.setDate(st.toDateDay());
                    this.textEndTime.setDateTime(st);
                }

            };
            // Mirrors the start-date listener, syncing the date picker from the time picker
            // instead.
            this.textStartTime.listener = (dt) -> {
                Dates.DateTime st = this.getStartDate();
                this.textStartDate.setDate(st.toDateDay());
                if (st.compareTime(this.getEndDate()) > 0) {
                    this.textEndDate.setDate(st.toDateDay());
                    this.textEndTime.setDateTime(st);
                }

            };
            // When the end moves before the start, the start is pulled back to the end's value.
            this.textEndDate.listener = (dt) -> {
                Dates.DateTime ed = this.getEndDate();
                this.textEndTime.setDateTime(ed);
                if (ed.compareTime(this.getStartDate()) < 0) {
                    this.textStartDate.setDate(ed.toDateDay());
                    this.textStartTime.setDateTime(ed);
                }

            };
            // Mirrors the end-date listener, syncing the date picker from the time picker instead.
            this.textEndTime.listener = (dt) -> {
                Dates.DateTime ed = this.getEndDate();
                this.textEndDate.setDate(ed.toDateDay());
                if (ed.compareTime(this.getStartDate()) < 0) {
                    this.textStartDate.setDate(ed.toDateDay());
                    this.textStartTime.setDateTime(ed);
                }

            };
            // Toggling only swaps which pair is visible; the listeners above already keep both
            // pairs holding the same values.
            this.switchAllDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                this.textStartDate.setVisibility(isChecked ? 0 : 8);
                this.textStartTime.setVisibility(isChecked ? 8 : 0);
                this.textEndDate.setVisibility(isChecked ? 0 : 8);
                this.textEndTime.setVisibility(isChecked ? 8 : 0);
            });
            this.switchSaveConditions.setChecked(this.condition.isSave);
            // The choice is written straight into the condition and only acted on in
            // saveCondition.
            this.switchSaveConditions.setOnCheckedChangeListener((buttonView, isChecked) -> {
                this.condition.isSave = isChecked;
            });
        }

        /**
         * The range is copied before notifying, because only the chooser fields and isSave were
         * written into the condition during editing.
         */
        public void onBackToPreviousScreen() {
            super.onBackToPreviousScreen();
            this.setDateTimeRangeToCondition();
            if (this.listener != null) {
                this.listener.onChangeCondition(this.condition);
            }

        }

        public View onCreateContentLayout(Bundle savedInstanceState) {
            this.view = LayoutInflater.from(this.getContext()).inflate(R.layout.condition_header_input_layout, (ViewGroup)null);
            return this.view;
        }

        /**
         * Persistence happens on destroy whether or not back was pressed; saveCondition itself
         * decides between storing and clearing by isSave.
         */
        public void onDestroy() {
            super.onDestroy();
            this.setDateTimeRangeToCondition();
            this.condition.saveCondition(this.getFXManager().getAppSettings());
        }
    }

    /**
     * Receives the edited condition when the input screen is left by back.
     */
    interface ReceiptHistoryConditionInputLayoutListener {
        void onChangeCondition(SearchConditionHeader.SearchCondition condition);
    }
}
