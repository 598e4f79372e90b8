/*
 * Builds the input screen for the profit/loss period search conditions and keeps each choice in a
 * persisted ProfitLossSearchSettings object. The constructor creates the settings and then calls
 * setupView, which fills the pickers from the stored values and from market data. Each picker's
 * listener writes its choice straight back to the settings. setPeriodDate turns the chosen period
 * type into a From/To range, stores it, and shows it in the two date views. The date views can be
 * edited only when the free PERIOD type is chosen.
 */
package jp.ralvovik.v2.ui.profit_loss_summary_search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.welsavex.lib.picker.PickerDialog;
import com.welsavex.lib.picker.PickerResultListener;
import com.welsavex.lib.picker.WheelItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DatePeriod;
import jp.ralvovik.model.Dates.HistoryCategory;
import jp.ralvovik.model.Dates.HistoryType;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.DateTimeView;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

public class ProfitLossPeriodSearchSetting extends BaseContentGroupLayout {

    /**
     * Inflated by onCreateContentLayout and used by setupView for most view lookups, so it must be
     * set before setupView runs.
     */
    private View mView;
    private ChooserView mBtnPeriodType;
    private DateTimeView mStartDate;
    private DateTimeView mEndDate;
    Button mBtnCurrencyPair;
    private ChooserView mBtnCashFlowType;
    private ChooserView mBtnCashFlowDivision;

    /**
     * Shared by every listener on this screen; each change is committed to preferences at once, so
     * there is no separate save step.
     */
    ProfitLossSearchSettings settings;

    /**
     * 検索対象の期間が【期間】以外の場合は、検索条件
     * （期間指定)の期間From-Toを設定する
     */
    private void setPeriodDate() {

        /* 【期間】は利用者が自由に設定できるため
               初期値で検索条件を設定するのみ */
        if (settings.getPeriodType() == Dates.DatePeriod.PERIOD) {
            // For PERIOD the stored From/To are left as they are and only re-enabled, so a range
            // the user typed earlier comes back when they switch to PERIOD again.
            mStartDate.setEnabled(true);
            mEndDate.setEnabled(true);
        }

        /* 【期間】以外の場合は、From-To を設定
               （入力不可、表示から変化なし）として保持 */
        else {
            // These hold the computed From and To for the fixed period types; they stay null only
            // on the early-return path.
            Dates.DateTime v_d = null;
            Dates.DateTime v_c = null;

            // 【本日】
            if (settings.getPeriodType() == Dates.DatePeriod.TODAY) {

                // TODAY covers the whole current day from the app's clock, 00:00:00 to 23:59:59.
                Dates.DateTime now = mMainActivity.raptor.getCurrentTime();
                v_d = Dates.combine(now.toDateDay(), new Dates.TimeField(0, 0, 0));

                v_c = Dates.combine(now.toDateDay(), new Dates.TimeField(23, 59, 59));

                settings.setFromDate(v_d);
                settings.setToDate(v_c);
            }

            // 【本日(NY)】
            else if (settings.getPeriodType() == Dates.DatePeriod.TODAY_NYCL) {

                // 期間From の作成
                Dates.DateField v_date = mMainActivity.raptor.businessDays.get(0);
                Dates.TimeField v_time;
                // The NY day starts at 06:00 when seasonType is 1 and at 07:00 otherwise. With 6,
                // From is businessDays[0] 06:00:00 and To is businessDays[1] 05:59:59.
                // businessDays needs at least two entries.
                if (mMainActivity.raptor.seasonType == 1) {
                    v_time = new Dates.TimeField(6, 0, 0);
                } else {
                    v_time = new Dates.TimeField(7, 0, 0);
                }
                v_d = Dates.combine(v_date, new Dates.TimeField(v_time.hour, 0, 0));

                // 期間To の作成
                v_date = mMainActivity.raptor.businessDays.get(1);
                // Using hour - 1 with 59:59 ends To one second before the next day's start hour,
                // so back-to-back ranges never overlap.
                v_c = Dates.combine(v_date, new Dates.TimeField(v_time.hour - 1, 59, 59));

                settings.setFromDate(v_d);
                settings.setToDate(v_c);
            }

            // 【当月】
            else if (settings.getPeriodType() == Dates.DatePeriod.THIS_MONTH) {

                // THIS_MONTH runs from the first day of the current month at 00:00:00 to its last
                // day at 23:59:59.
                Dates.YearMonth yearMonth = mMainActivity.raptor.getCurrentTime().toYearMonth();
                v_d = Dates.combine(yearMonth.toDateDay(), new Dates.TimeField(0, 0, 0));

                Calendar c = Dates.toCalendar(yearMonth.toDateDay());
                // getActualMaximum gives the real length of the month, so a 30-day month yields
                // day 30 and a 31-day month day 31.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                Dates.DateField v_date = new Dates.DateTime(c).toDateDay();
                v_c = Dates.combine(v_date, new Dates.TimeField(23, 59, 59));

                settings.setFromDate(v_d);
                settings.setToDate(v_c);
            } else {
                // Any other period type leaves both the settings and the views unchanged, because
                // this return also skips the setDateTime calls below.
                return;
            }

            // 【期間指定】以外の場合は入力不可
            mStartDate.setEnabled(false);
            mEndDate.setEnabled(false);
        }

        // The views are filled by reading back through the getters, so the To time shown always
        // has its seconds forced to 59.
        mStartDate.setDateTime(settings.getFromDate());
        mEndDate.setDateTime(settings.getToDate());
    }

    public ProfitLossPeriodSearchSetting(MainActivity mainActivity) {
        super(mainActivity);

        // settings must exist before setupView, which reads every stored value from it.
        this.settings = ProfitLossSearchSettings.build(mainActivity);

        setEnabledFXService(false);
        setShowSecondBar(false);
        setRequireLogin(true);

        setRootScreenId(36);

        setTitle("検索条件入力");

        // Depends on mView having already been inflated by onCreateContentLayout, since several
        // lookups go through mView.findViewById.
        setupView();
    }

    private void setupView() {

        // テーブル背景色の設定
        TableLayout v_table1 = (TableLayout) findViewById(R.id.table1);
        getThemeManager().setBgTable(v_table1);

        // btn: 期間指定
        mBtnPeriodType = (ChooserView) findViewById(R.id.btn_period_type);
        mBtnPeriodType.setItems(new SortOrderItem[]{
                new SortOrderItem(DatePeriod.PERIOD.code, DatePeriod.PERIOD.label),
                new SortOrderItem(DatePeriod.TODAY.code, DatePeriod.TODAY.label),
                new SortOrderItem(DatePeriod.TODAY_NYCL.code, DatePeriod.TODAY_NYCL.label),
                new SortOrderItem(DatePeriod.THIS_MONTH.code, DatePeriod.THIS_MONTH.label)}
        );
        mBtnPeriodType.setDialogTitle("期間指定");
        mBtnPeriodType.setSelectedItemByCode(settings.getPeriodType().code);
        // Persist the new type first, then recompute the range, because setPeriodDate reads the
        // period type back from settings.
        mBtnPeriodType.itemSelectedListener = item -> {
            settings.setPeriodType(DatePeriod.fromCode(item.code));
            setPeriodDate();
        };
        mBtnPeriodType.textAlign = ChooserView.ALIGN_CENTER;

        // 現在日、及び翌年末の日付
        DateField today = getMainActivity().raptor.getCurrentTime().toDateDay();
        // Upper limit for both date pickers is 31 December of next year; if today falls in year Y,
        // the limit is Y+1-12-31.
        DateField yearend = new DateField(today.year + 1, 12, 31);

        // btn：検索期間From
        mStartDate = (DateTimeView) mView.findViewById(R.id.startdate);
        mStartDate.setDialogTitle("期間指定(From)");
        mStartDate.dateView.maxDate = yearend;
        // Edits made in the date view go straight to settings; they are only possible while the
        // view is enabled, which means PERIOD.
        mStartDate.listener = (datetime) -> settings.setFromDate(datetime);

        // btn：検索期間To
        mEndDate = (DateTimeView) mView.findViewById(R.id.enddate);
        mEndDate.setDialogTitle("期間指定(To)");
        mEndDate.dateView.maxDate = yearend;
        mEndDate.listener = (datetime) -> settings.setToDate(datetime);

        // Must run after both date views are assigned, since setPeriodDate enables and fills both
        // of them.
        setPeriodDate();


        // テーブル背景色の設定
        TableLayout v_table2 = (TableLayout) findViewById(R.id.table2);
        getThemeManager().setBgTable(v_table2);

        // btn：通貨ペア
        mBtnCurrencyPair = (Button) mView.findViewById(R.id.btn_currency_pair);

        // The picker list is the "all currency pairs" label first, then each pair's symbolText in
        // market data order.
        List<String> currencyPairs = new ArrayList<String>();
        currencyPairs.add(getString(R.string.CONDITION_ALL_CURRENCYPAIR));
        CollectionUtils.forEach(Arrays.asList(getMainActivity().raptor.marketData.pairs), (row) -> {
            currencyPairs.add(row.symbolText);
        });

        CurrencyPair v_currency_pair = settings.getCurrencyPair();

        // A stored pair whose symbol is no longer offered is cleared, so the button falls back to
        // the "all" label.
        if (v_currency_pair != null && !currencyPairs.contains(v_currency_pair.symbolText)) {
            settings.setCurrencyPair(null);
            v_currency_pair = null;
        }

        mBtnCurrencyPair.setText(v_currency_pair != null ? v_currency_pair.symbolText : getString(R.string.CONDITION_ALL_CURRENCYPAIR));
        // The wheel is opened on the button's current text, which keeps the last choice
        // preselected.
        mBtnCurrencyPair.setOnClickListener((view) -> PickerDialog.showPicker(getContext(), "通貨ペア", mBtnCurrencyPair.getText().toString(), currencyPairs.toArray(new String[currencyPairs.size()]), new PickerResultListener() {

            @Override
            public void onCancelListener() {

            }

            @Override
            public void onRespondResultListener(ArrayList<WheelItemView> wheelItemViews) {
                String text = wheelItemViews.get(0).getSelectedItem().selectedValue;
                mBtnCurrencyPair.setText(text);

                // Maps the picked symbol text back to a pair. Picking the "all" label matches no
                // pair, and setCurrencyPair stores an empty string for a null pair.
                CurrencyPair v_currencyPair = CollectionUtils.findFirst(Arrays.asList(getMainActivity().raptor.marketData.pairs), (CurrencyPair row) -> row.symbolText.equals(text));
                settings.setCurrencyPair(v_currencyPair);
            }
        }));


        // テーブル背景色の設定
        TableLayout v_table3 = (TableLayout) findViewById(R.id.table3);
        getThemeManager().setBgTable(v_table3);

        // btn: 入出金区分
        mBtnCashFlowType = (ChooserView) mView.findViewById(R.id.btn_cashflow_type);
        mBtnCashFlowType.setDialogTitle("入出金区分");
        mBtnCashFlowType.setSelectedItemByCode(settings.getCashFlowType().code);

        List<SortOrderItem> sortOrderItems = new ArrayList<SortOrderItem>();
        sortOrderItems.add(new SortOrderItem(HistoryType.ALL.code, HistoryType.ALL.label));
        // The ALL entry is always present. Extra types are added only when the config value really
        // is a HistoryType array; otherwise the list holds ALL alone.
        if (AppConfig.get("cashFlowType") instanceof HistoryType[]) {
            for (HistoryType v_item : (HistoryType[]) AppConfig.get("cashFlowType")) {
                sortOrderItems.add(new SortOrderItem(v_item.code, v_item.label));
            }
        }
        mBtnCashFlowType.setItems(sortOrderItems.toArray(new SortOrderItem[sortOrderItems.size()]));

        mBtnCashFlowType.itemSelectedListener = item -> {
            settings.setCashFlowType(HistoryType.fromCode(item.code));
        };
        mBtnCashFlowType.textAlign = ChooserView.ALIGN_CENTER;

        // btn: 科目
        mBtnCashFlowDivision = (ChooserView) mView.findViewById(R.id.btn_cashflow_division);
        mBtnCashFlowDivision.setDialogTitle("科目");
        mBtnCashFlowDivision.setSelectedItemByCode(settings.getCashFlowDivision().code);
        mBtnCashFlowDivision.setItems(new SortOrderItem[]{
                new SortOrderItem(HistoryCategory.ALL.code, HistoryCategory.ALL.label),
                new SortOrderItem(HistoryCategory.DEPOSIT.code, HistoryCategory.DEPOSIT.label),
                new SortOrderItem(HistoryCategory.COMMISSION.code, HistoryCategory.COMMISSION.label),
                new SortOrderItem(HistoryCategory.WITHDRAW.code, HistoryCategory.WITHDRAW.label),
                new SortOrderItem(HistoryCategory.EXCHANGE.code, HistoryCategory.EXCHANGE.label),
                new SortOrderItem(HistoryCategory.SWAP.code, HistoryCategory.SWAP.label),
                new SortOrderItem(HistoryCategory.CAMPAIGN.code, HistoryCategory.CAMPAIGN.label)
        });
        mBtnCashFlowDivision.itemSelectedListener = item -> {
            settings.setCashFlowDivision(HistoryCategory.fromCode(item.code));
        };
        mBtnCashFlowDivision.textAlign = ChooserView.ALIGN_CENTER;
    }

    /**
     * トップレフトボタン（戻るボタン）が押下された際に画面遷移処理を動かす
     */
    @Override
    public void onClickTopLeftBtn() {
        super.onClickTopLeftBtn();
        // On the root screen it only clears the screen-changing flag; otherwise it returns to the
        // root screen.
        if (isRoot()) {
            setChangingScreen(false);
        } else {
            backToRootScreen(null);
        }
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the base layout places the returned view itself.
        mView = mInflater.inflate(R.layout.profitloss_period_search_condition_input_layout, null);
        return mView;

    }
}
