/*
 * Reads and writes the profit/loss search conditions in a private SharedPreferences file named
 * "Profitloss_Search_Settings". The conditions are the period type, the From/To date-times, the
 * currency pair, the cash-flow type and division, and a monthly From/To. One editor is created in
 * the constructor and shared by all setters, and each setter commits straight away. Each getter
 * parses its stored string and falls back to a default when the key is missing or empty, or when
 * parsing yields null. The default is based on the current time from mainActivity.raptor.
 */
package jp.ralvovik.v2.ui.profit_loss_summary_search;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Arrays;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;

public class ProfitLossSearchSettings {

    private MainActivity mainActivity;
    /**
     * Created once here and reused, so the setters write through the same editor rather than
     * making a new one per call.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;

    private ProfitLossSearchSettings(MainActivity mainActivity, SharedPreferences preferences) {
        this.mainActivity = mainActivity;
        this.sharedPreferences = preferences;

        editor = this.sharedPreferences.edit();
    }

    /**
     * Instances are built only through this factory, which always binds them to the same named
     * preferences file.
     */
    public static ProfitLossSearchSettings build(MainActivity mainActivity) {
        SharedPreferences preferences =
                mainActivity.getSharedPreferences("Profitloss_Search_Settings", Activity.MODE_PRIVATE);
        return new ProfitLossSearchSettings(mainActivity, preferences);
    }

    // region Common

    public Dates.DateTime getFromDate() {

        Dates.DateTime date = Dates.parseDateTime(
                sharedPreferences.getString("from_date", ""));

        if (date == null) {
            // With no stored From, it defaults to today at 00:00:00.
            date = Dates.combine(mainActivity.raptor.getCurrentTime().toDateDay(), new Dates.TimeField(0, 0, 0));
        }

        return date;
    }

    public void setFromDate(Dates.DateTime date) {
        editor.putString("from_date", date.toDotString());
        editor.commit();
    }

    public Dates.DateTime getToDate() {

        Dates.DateTime date = Dates.parseDateTime(
                sharedPreferences.getString("to_date", ""));

        if (date == null) {
            // With no stored To, it defaults to tomorrow at 23:59:59, which gives a two-day range
            // together with the From default.
            date = Dates.combine(mainActivity.raptor.getCurrentTime().toDateDay().plusDays(1), new Dates.TimeField(23, 59, 59));
        } else {
            Dates.TimeField time = date.toTimeOfDay();
            // A stored To keeps its hour and minute but always ends at second 59, so a stored
            // 10:30:00 reads back as 10:30:59.
            date = Dates.combine(date.toDateDay(), new Dates.TimeField(time.hour, time.minute, 59));
        }

        return date;

    }

    public void setToDate(Dates.DateTime date) {

        editor.putString("to_date", date.toDotString());
        editor.commit();
    }

    public Dates.DatePeriod getPeriodType() {

        String value = sharedPreferences.getString("period_type", "");

        // An empty or missing value means PERIOD. Anything else is matched against DatePeriod
        // labels, because setPeriodType stores the label, not the code.
        if (value.equals("")) {
            return Dates.DatePeriod.PERIOD;
        } else {

            return CollectionUtils.findFirst(Arrays.asList(Dates.DatePeriod.values()), (Dates.DatePeriod v) ->
                    v.label.equals(value)
            );
        }
    }

    public void setPeriodType(Dates.DatePeriod period) {
        // Stored by label, so a label change in DatePeriod would make earlier saved values stop
        // matching.
        editor.putString("period_type", period != null ? period.label : "0");
        editor.commit();
    }

    // endregion

    // region PeriodTab

    public CurrencyPair getCurrencyPair() {

        String v_code = sharedPreferences.getString("currency_pair", "");

        CurrencyPair v_rtn = null;

        // An empty string stands for all pairs and returns null; otherwise the pair is looked up
        // by its code text.
        if (!v_code.equals("")) {
            v_rtn = mainActivity.raptor.marketData.getPairByCodeText(v_code);
        }

        return v_rtn;
    }

    public void setCurrencyPair(CurrencyPair pair) {
        // Only pairs with a positive symbolCode are stored by code text; null or non-positive
        // pairs are saved as "", which reads back as all pairs.
        editor.putString("currency_pair", pair != null && pair.symbolCode > 0 ? pair.symbolCodeText : "");
        editor.commit();
    }

    public Dates.HistoryType getCashFlowType() {

        String value = sharedPreferences.getString("cashflow_type", "");

        if (value.equals("")) {
            return Dates.HistoryType.ALL;
        } else {
            return Dates.HistoryType.parseCode(value);
        }
    }

    public void setCashFlowType(Dates.HistoryType type) {
        if (editor != null) {
            // Types with code 0 or below, or null, are saved as "", which getCashFlowType reads
            // back as ALL.
            editor.putString("cashflow_type", type != null && type.code > 0 ? Integer.toString(type.code) : "");
            editor.commit();
        }
        editor.commit();
    }

    public Dates.HistoryCategory getCashFlowDivision() {

        String value = sharedPreferences.getString("cashflow_division", "");

        if (value.equals("")) {
            return Dates.HistoryCategory.ALL;
        } else {
            return Dates.HistoryCategory.parseCode(value);
        }
    }

    public void setCashFlowDivision(Dates.HistoryCategory division) {
        // Same encoding as the cash-flow type: a positive code is stored as a decimal string, and
        // anything else as "", which reads back as ALL.
        editor.putString("cashflow_division", division != null && division.code > 0 ? Integer.toString(division.code) : "");
        editor.commit();
    }

    // endregion

    // region MonthlyTab

    public Dates.YearMonth getMonthlyFrom() {

        Dates.YearMonth date = Dates.parseYearMonth(
                sharedPreferences.getString("monthly_from", ""));

        if (date == null) {
            // With no stored monthly From, it defaults to the current year-month.
            date = mainActivity.raptor.getCurrentTime().toDateDay().toYearMonth();
        }

        return date;
    }

    public void setMonthlyFrom(Dates.YearMonth yearMonth) {
        editor.putString("monthly_from", yearMonth.toDotString());
        editor.commit();
    }

    public Dates.YearMonth getMonthlyTo() {
        Dates.YearMonth date = Dates.parseYearMonth(
                sharedPreferences.getString("monthly_to", ""));

        if (date == null) {
            // With no stored monthly To, it also defaults to the current year-month, so the
            // default monthly range is a single month.
            date = mainActivity.raptor.getCurrentTime().toDateDay().toYearMonth();
        }

        return date;
    }

    public void setMonthlyTo(Dates.YearMonth yearMonth) {
        editor.putString("monthly_to", yearMonth.toDotString());
        editor.commit();
    }

    // endregion
}
