/*
 * Builds the search-condition header for a dealing history list and the screen that edits it.
 * ConditionForDealingHistory holds the filters: currency pair code, settlement status, buy/sell
 * side, date-time range, sort order and a save flag. It is built from a settings map or a Bundle
 * and is written back out as a Bundle, a comma-joined summary or a settings map.
 * DealingHistoryConditionInputLayout fills its form from a condition, and the choosers and
 * switches write into that condition's fields as soon as the user picks. The date-time range is
 * copied from the form only on going back, which then notifies the listener, and on destroy, which
 * then stores or clears the view settings.
 */
package jp.ralvovik.v2.ui.dealing_history;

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
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.Dates.SettlementStatus;
import jp.ralvovik.model.Dates.TimeField;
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

public class DealingHistoryConditionHeaderView extends SearchConditionHeader {

    ////////////////////////////////////////////////////////////////////////////////
    // 構築

    public DealingHistoryConditionHeaderView(Context context, Map settings) {
        super(context);
        // The condition starts from the given settings map, which may be null, and is set as this
        // header's condition.
        setCondition(new ConditionForDealingHistory(mainActivity.raptor, settings));
    }


    /**
     * A null cpCode, settleType or side means no filter on that item: getText skips it and
     * isNotSet counts it as unset.
     */
    public static class ConditionForDealingHistory implements SearchCondition {

        ////////////////////////////////////////////////////////////////////////////////
        // インスタンス変数

        private String cpCode;
        private SettlementStatus settleType;
        private BuySellType side;
        private DateTimeRange dateTimeRange;

        /**
         * sortOrder is read from the settings map and written by saveCondition, but it is not part
         * of the Bundle or of the getText summary.
         */
        protected DealingHistoryContentLayout.SortOrder sortOrder;
        /**
         * Decides whether saveCondition stores this condition's values or stores null for the view
         * settings.
         */
        private Boolean isSave = false;

        private AppContext raptor;


        ////////////////////////////////////////////////////////////////////////////////
        // 構築

        public ConditionForDealingHistory(AppContext raptor, Map settings) {
            this.raptor = raptor;
            // raptor must be assigned before clear(), because clear() builds the default
            // DateTimeRange from it. Settings then override only the keys whose values are
            // non-null.
            clear();
            if (settings != null) {
                // The casts expect the types saveCondition writes: Strings for cpCode, settleType
                // and side, a Map for the range, an Integer for sortOrder and a Boolean for
                // isSave. Any other type throws ClassCastException.
                if (settings.get("cpCode") != null) cpCode = (String)settings.get("cpCode");
                if (settings.get("settleType") != null) settleType = SettlementStatus.parseCode((String)settings.get("settleType"));
                if (settings.get("side") != null) side = BuySellType.parseCode((String)settings.get("side"));
                if (settings.get("dateTimeRange") != null) dateTimeRange = DateTimeRange.fromMap((Map)settings.get("dateTimeRange"));
                if (settings.get("sortOrder") != null) sortOrder = DealingHistoryContentLayout.SortOrder.getByCode((Integer) settings.get("sortOrder"));
                if (settings.get("isSave") != null) isSave = (Boolean) settings.get("isSave");
            }
        }

        /**
         * Unlike the map constructor, this one does not call clear(), so raptor stays null until
         * setRaptor and an absent key leaves its field null. That includes dateTimeRange.
         * sortOrder and isSave are not read here.
         */
        public ConditionForDealingHistory(Bundle bundle) {
            // A null bundle leaves every field at its default: null, and false for isSave.
            if (bundle == null) return;
            cpCode = bundle.getString("cpCode");
            settleType = bundle.getString("settleType") != null ? SettlementStatus.parseCode(bundle.getString("settleType")) : null;
            side = bundle.getString("side") != null ? BuySellType.parseCode(bundle.getString("side")) : null;
            dateTimeRange = bundle.getBundle("dateTimeRange") != null ? DateTimeRange.fromBundle(bundle.getBundle("dateTimeRange")) : null;
        }


        ////////////////////////////////////////////////////////////////////////////////
        // 設定/取得

        public String getCPCode() {
            return cpCode;
        }
        public DateTimeRange getDateTimeRange() {
            return dateTimeRange;
        }

        public SettlementStatus getSettleType() {
            return settleType;
        }

        public BuySellType getSide() {
            return side;
        }

        /**
         * A condition built from a Bundle needs this before clear() or isNotSet(), because both
         * build a DateTimeRange from raptor.
         */
        public void setRaptor(AppContext raptor) {
            this.raptor = raptor;
        }


        ////////////////////////////////////////////////////////////////////////////////
        // 公開メソッド

        @Override
        public void clear() {
            // clear() does not touch sortOrder or isSave. The range is reset to a default built
            // from raptor, not to null.
            cpCode = null;
            settleType = null;
            side = null;
            dateTimeRange = new DateTimeRange(raptor);
        }

        @Override
        public String getText(AppContext raptor) {
            // Labels are joined with commas in a fixed order: pair symbol, settlement label, side
            // label, range text. For example, a pair and a side with no settlement type give
            // "symbol,side,range". This uses the raptor argument, not the field.
            List<String> list = new ArrayList<String>();
            if (cpCode != null) {
                // A cpCode with no matching pair adds nothing, so an unknown code is left out of
                // the summary.
                CurrencyPair pair = raptor.marketData.getPairByCodeText(cpCode);
                if (pair != null) list.add(pair.symbolText);
            }
            if (settleType != null) list.add(settleType.label);
            if (side != null) list.add(side.label);
            if (dateTimeRange != null) list.add(dateTimeRange.toString());
            return CollectionUtils.join(list, null, ",", null);
        }

        @Override
        public boolean isNotSet() {
            // True only when the three filters are null and the range equals a freshly built
            // default range. A null range makes this false.
            return cpCode == null && settleType == null && side == null &&
                    dateTimeRange != null && dateTimeRange.equals(new DateTimeRange(raptor));
        }

        @Override
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("cpCode", cpCode);
            // Enum codes are stored as decimal strings, which the Bundle constructor turns back
            // with parseCode. A null filter is stored as null and read back as null.
            bundle.putString("settleType", settleType != null ? Integer.toString(settleType.code) : null);
            bundle.putString("side", side != null ? Integer.toString(side.code) : null);
            // Written with toBundle2 and read back by the Bundle constructor with
            // DateTimeRange.fromBundle.
            bundle.putBundle("dateTimeRange", dateTimeRange != null ? dateTimeRange.toBundle2() : null);
            return bundle;
        }

        protected void saveCondition(AppSettings appSettings) {
            // When saving is off, null is stored under the same key.
            if (this.isSave) {
                Map<String, Object> map = new HashMap<>();
                map.put("cpCode", this.cpCode);
                map.put("settleType", this.settleType != null ? Integer.toString(this.settleType.code) : null);
                map.put("side", this.side != null ? Integer.toString(this.side.code) : null);
                map.put("dateTimeRange", this.dateTimeRange != null ? this.dateTimeRange.toMap() : null);
                map.put("sortOrder", this.sortOrder != null ? Integer.valueOf(this.sortOrder.code) : null);
                map.put("isSave", this.isSave);

                appSettings.setViewSettings("CONTRACTHISTORY", map);
            } else {
                appSettings.setViewSettings("CONTRACTHISTORY", (Map) null);
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    // 内部クラス

    interface DealingHistoryConditionInputLayoutListener {
        /**
         * Receives the edited condition when the input screen goes back.
         */
        void onChangeCondition(SearchCondition condition);
    }

    /**
     * Form screen that edits a ConditionForDealingHistory in place.
     */
    static class DealingHistoryConditionInputLayout extends BaseContentGroupLayout {

        ////////////////////////////////////////////////////////////////////////////////
        // インスタンス変数

        private View contentView;
        private ChooserView buttonSettleType;
        private ChooserView buttonSide;
        private CustomSwitchButton switchAllDay;
        private DateView textStartDate;
        private DateTimeView textStartTime;
        private DateView textEndDate;
        private DateTimeView textEndTime;
        private CustomSwitchButton switchSaveConditions;

        private DealingHistoryConditionInputLayoutListener listener;

        /**
         * The same object the caller passed in. The listeners below change its fields directly, so
         * the caller's condition changes before onChangeCondition is called.
         */
        private ConditionForDealingHistory condition;

        ////////////////////////////////////////////////////////////////////////////////
        // 構築

        public DealingHistoryConditionInputLayout(MainActivity mainActivity, SearchCondition condition, DealingHistoryConditionInputLayoutListener listener) {
            super(mainActivity);
            // The cast requires a ConditionForDealingHistory; any other SearchCondition throws
            // ClassCastException.
            this.condition = (ConditionForDealingHistory)condition;
            this.listener = listener;

            setShowSecondBar(false);
            setRequireLogin(true);

            setEnabledFXService(false);
            setTitle("検索条件");

            // setupView reads contentView, which onCreateContentLayout assigns, so the content
            // layout must exist by this point.
            setupView();
        }


        ////////////////////////////////////////////////////////////////////////////////
        // 公開メソッド

        @Override
        public void onBackToPreviousScreen() {
            super.onBackToPreviousScreen();
            // The range is copied from the form before the listener runs, so the listener sees the
            // dates now shown. The other filters were already written when they were picked.
            setDateTimeRangeToCondition();
            if (listener != null) listener.onChangeCondition(condition);
        }


        ////////////////////////////////////////////////////////////////////////////////
        // 埋め込みレイアウト

        @Override
        public View onCreateContentLayout(Bundle arguments) {
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.condition_header_input_layout, null);
            return contentView;
        }


        ////////////////////////////////////////////////////////////////////////////////
        // 公開メソッド

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The range is copied in first, so the save includes the dates now on screen.
            // saveCondition writes values only if isSave is set.
            setDateTimeRangeToCondition();
            condition.saveCondition(this.getFXManager().getAppSettings());
        }


        ////////////////////////////////////////////////////////////////////////////////
        // サブルーチン

        private int dp2px(float dp) {
            // Multiplies by the display density and truncates. For example, 6 dp gives 12 px at
            // density 2.0 and 9 px at density 1.5.
            return (int)(dp * getResources().getDisplayMetrics().density);
        }

        private DateTime getStartDate() {
            // In all-day mode this takes the date view's day at 00:00:00. Otherwise it takes the
            // date-time view's day and its hour and minute, with seconds set to 0.
            DateField date = switchAllDay.isChecked() ? textStartDate.getDate() : textStartTime.getDateTime().toDateDay();
            TimeField time = switchAllDay.isChecked() ? new TimeField(0, 0, 0) :
                    new TimeField(textStartTime.getDateTime().hour, textStartTime.getDateTime().minute, 0);
            return Dates.combine(date, time);
        }

        private DateTime getEndDate() {
            DateField date = switchAllDay.isChecked() ? textEndDate.getDate() : textEndTime.getDateTime().toDateDay();
            // The end time is 23:59:59 in all-day mode. Otherwise it is the chosen minute with
            // seconds set to 59, so an end of 15:30 becomes 15:30:59 and includes that whole
            // minute.
            TimeField time = switchAllDay.isChecked() ? new TimeField(23, 59, 59) :
                    new TimeField(textEndTime.getDateTime().hour, textEndTime.getDateTime().minute, 59);
            return Dates.combine(date, time);
        }

        private void setupView() {
            AppContext raptor = getMainActivity().raptor;

            getThemeManager().setBgTable(contentView.findViewById(R.id.layout_table));

            TextView cpText = (TextView) contentView.findViewById(R.id.button_cp);
            buttonSettleType = (ChooserView) contentView.findViewById(R.id.button_settle_type);
            buttonSide = (ChooserView) contentView.findViewById(R.id.button_side);
            switchAllDay = (CustomSwitchButton) contentView.findViewById(R.id.switch_all_day);
            textStartDate = (DateView) contentView.findViewById(R.id.text_start_date);
            textStartTime = (DateTimeView) contentView.findViewById(R.id.text_start_time);
            textEndDate = (DateView) contentView.findViewById(R.id.text_end_date);
            textEndTime = (DateTimeView) contentView.findViewById(R.id.text_end_time);


            // 保存条件用
            getThemeManager().setBgTable(contentView.findViewById(R.id.layout_table_save_conditions));
            switchSaveConditions = (CustomSwitchButton) contentView.findViewById(R.id.switch_save_conditions);


            // 通貨ペア
            final List<CurrencyPair> pairs = new ArrayList<>();
            // Pairs keep the app settings order. Only pairs with display set that marketData can
            // resolve are kept, so the popover's position p maps to pairs.get(p - 1).
            for (OrderSettings order : this.getFXManager().getAppSettings().getCurrencyPairs()) {
                CurrencyPair pair = raptor.marketData.getPairByCode(order.symbolCode);
                if (pair != null && order.display) {
                    pairs.add(pair);
                }
            }

            // 通貨ペアボタンの表示
            CurrencyPair selectedCP = condition.getCPCode() != null ? raptor.marketData.getPairByCodeText(condition.getCPCode()) : null;
            cpText.setText(selectedCP != null ? selectedCP.symbolText : "すべて");
            cpText.setPadding(dp2px(6), dp2px(6), dp2px(6), dp2px(6));

            // 通貨ペアボタンタップで通貨ペア選択
            cpText.setOnClickListener(v -> DealingHistoryConditionHeaderView.showCPPopover(getMainActivity(), cpText, pairs, (view, parent, position, id, withUpdate) -> {
                String text;
                // Position 0 is the "all" entry and clears the pair filter. Any other position
                // selects pairs[position - 1] and stores its code text.
                if (position == 0) {
                    condition.cpCode = null;
                    text = "すべて";
                } else {
                    CurrencyPair pair = pairs.get(position - 1);
                    condition.cpCode = pair.symbolCodeText;
                    text = pair.symbolText;
                }
                cpText.setText(text);
            }));


            // この画面で使わない項目は非表示
            ((ViewGroup) contentView.findViewById(R.id.button_order_div).getParent()).setVisibility(View.GONE);

            // 決済区分
            buttonSettleType.setDialogTitle("約定区分");
            // Code 0 is the "all" entry, so the listener maps code 0 to null and any positive code
            // to a SettlementStatus.
            buttonSettleType.setItems(new SortOrderItem[]{
                    new SortOrderItem(0, "すべて"),
                    new SortOrderItem(SettlementStatus.OPEN.code, SettlementStatus.OPEN.label),
                    new SortOrderItem(SettlementStatus.CLOSE.code, SettlementStatus.CLOSE.label),
            });
            // A null settlement filter selects the "all" entry, code 0.
            buttonSettleType.setSelectedItemByCode(condition.getSettleType() != null ? condition.getSettleType().code : 0);
            buttonSettleType.itemSelectedListener = item -> condition.settleType = item.code > 0 ? SettlementStatus.fromCode(item.code) : null;

            // 売買
            buttonSide.setDialogTitle("売買区分");
            buttonSide.setItems(new SortOrderItem[]{
                    new SortOrderItem(0, "すべて"),
                    new SortOrderItem(BuySellType.SELL.code, BuySellType.SELL.label),
                    new SortOrderItem(BuySellType.BUY.code, BuySellType.BUY.label),
            });
            buttonSide.setSelectedItemByCode(condition.getSide() != null ? condition.getSide().code : 0);
            // The same mapping as the settlement chooser: code 0 gives null, and a positive code
            // is turned into a string and parsed as a BuySellType.
            buttonSide.itemSelectedListener = item -> condition.side = item.code > 0 ? BuySellType.parseCode(Integer.toString(item.code)) : null;


            ((ViewGroup) contentView.findViewById(R.id.button_cash_flow_type).getParent()).setVisibility(View.GONE);
            ((ViewGroup) contentView.findViewById(R.id.button_cash_flow_division).getParent()).setVisibility(View.GONE);

            ((TextView) contentView.findViewById(R.id.label_date_history)).setText("約定日時");

            ((ViewGroup) findViewById(R.id.label_date).getParent()).setVisibility(View.GONE);

            // A condition without a range, such as one built from a Bundle that had none, falls
            // back to a default range.
            DateTimeRange range = condition.getDateTimeRange() != null ? condition.getDateTimeRange() : new DateTimeRange(raptor);

            // Both the date views and the date-time views are filled, and only the pair for the
            // current mode is shown, so switching modes keeps the chosen values.
            textStartDate.setVisibility(range.isAllDay() ? View.VISIBLE : View.GONE);
            textStartDate.setDate(range.getStart().toDateDay());
            textStartTime.setVisibility(range.isAllDay() ? View.GONE : View.VISIBLE);
            textStartTime.setDateTime(range.getStart());

            textEndDate.setVisibility(range.isAllDay() ? View.VISIBLE : View.GONE);
            textEndDate.setDate(range.getEnd().toDateDay());
            textEndTime.setVisibility(range.isAllDay() ? View.GONE : View.VISIBLE);
            textEndTime.setDateTime(range.getEnd());
            switchAllDay.setChecked(range.isAllDay());

            // Each edit copies the new value to the hidden partner view. If the new start is after
            // the end, the end is moved to the new start. For example, if the start day is moved
            // past the end day, both end views take the start.
            textStartDate.listener = date -> {
                DateTime dateTime = getStartDate();
                textStartTime.setDateTime(dateTime);
                if (dateTime.compareTime(getEndDate()) > 0) {
                    textEndDate.setDate(dateTime.toDateDay());
                    textEndTime.setDateTime(dateTime);
                }
            };
            // The same rule as the start date listener, driven by the start date-time view.
            textStartTime.listener = time -> {
                DateTime dateTime = getStartDate();
                textStartDate.setDate(dateTime.toDateDay());
                if (dateTime.compareTime(getEndDate()) > 0) {
                    textEndDate.setDate(dateTime.toDateDay());
                    textEndTime.setDateTime(dateTime);
                }
            };
            // The mirror of the start rules: if the new end is before the start, the start is
            // pulled back to the new end.
            textEndDate.listener = date -> {
                DateTime dateTime = getEndDate();
                textEndTime.setDateTime(dateTime);
                if (dateTime.compareTime(getStartDate()) < 0) {
                    textStartDate.setDate(dateTime.toDateDay());
                    textStartTime.setDateTime(dateTime);
                }
            };
            // The same rule as the end date listener, driven by the end date-time view.
            textEndTime.listener = time -> {
                DateTime dateTime = getEndDate();
                textEndDate.setDate(dateTime.toDateDay());
                if (dateTime.compareTime(getStartDate()) < 0) {
                    textStartDate.setDate(dateTime.toDateDay());
                    textStartTime.setDateTime(dateTime);
                }
            };
            // This only switches which views are shown. getStartDate and getEndDate read the
            // switch later to choose the source and the fixed times.
            switchAllDay.setOnCheckedChangeListener((button, checked) -> {
                textStartDate.setVisibility(checked ? View.VISIBLE : View.GONE);
                textStartTime.setVisibility(checked ? View.GONE : View.VISIBLE);
                textEndDate.setVisibility(checked ? View.VISIBLE : View.GONE);
                textEndTime.setVisibility(checked ? View.GONE : View.VISIBLE);
            });

            switchSaveConditions.setChecked(condition.isSave);
            // The flag takes effect only when onDestroy calls saveCondition.
            switchSaveConditions.setOnCheckedChangeListener((button, checked) -> {
                condition.isSave = checked;
            });

        }

        private void setDateTimeRangeToCondition() {
            // In all-day mode the range is built from days only, so the fixed times are dropped.
            // Otherwise it holds full date-times whose seconds are 0 for the start and 59 for the
            // end.
            condition.dateTimeRange = switchAllDay.isChecked() ?
                    new DateTimeRange(getStartDate().toDateDay(), getEndDate().toDateDay()) :
                    new DateTimeRange(getStartDate(), getEndDate());
        }
    }

}
