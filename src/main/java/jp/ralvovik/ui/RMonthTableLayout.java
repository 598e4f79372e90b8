/*
 * One year page of the month picker: a header with previous and next arrows and a table of month
 * cells, wired to a MonthPickerDialog. setupYear and setupMonth read the dialog's startMonth,
 * endMonth and selectedMonth. A cell click writes selectedMonth and monthItem back, so the dialog
 * field must be set before either setup call or any click. The arrows scroll the dialog's
 * viewPager one page left or right.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates.YearMonth;

public class RMonthTableLayout extends LinearLayout {
    MonthPickerDialog dialog = null;

    public RMonthTableLayout(Context context) {
        this(context, null);
    }

    public RMonthTableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RMonthTableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Next-year arrow; setupYear wires it only when a later year is allowed.
     */
    private void onNextYearClicked(View view) {
        dialog.viewPager.arrowScroll(View.FOCUS_RIGHT);
    }

    private void onMonthItemClicked(RMonthItem item, int year, View view) {
        // The old highlight is cleared first, so only one cell shows as selected across the pages
        // that share the dialog.
        if (dialog.monthItem != null) {
            dialog.monthItem.setSelected(false);
            dialog.monthItem.invalidate();
        }
        item.setSelected(true);
        item.invalidate();
        dialog.monthItem = item;
        // The tag holds the 1-based month number set in setupMonth.
        dialog.selectedMonth = new YearMonth(year, (Integer) item.getTag());
    }

    private void onPrevYearClicked(View view) {
        dialog.viewPager.arrowScroll(View.FOCUS_LEFT);
    }

    void setupMonth(int year) {
        TableLayout table = findViewById(R.id.table_month);
        int month = 0;
        // Months are numbered 1, 2, 3 … in row order, then column order, across every RMonthItem
        // in the table's rows; three rows of four cells give months 1 to 12.
        for (int i = 0; i < table.getChildCount(); i++) {
            View v = table.getChildAt(i);
            if (v instanceof TableRow) {
                TableRow row = (TableRow) v;
                for (int k = 0; k < row.getChildCount(); k++) {
                    v = row.getChildAt(k);
                    if (v instanceof RMonthItem) {
                        RMonthItem item = (RMonthItem) v;
                        YearMonth ym = new YearMonth(year, ++month);
                        View.OnClickListener listener;
                        item.setTag(ym.month);
                        // Both bounds are inclusive. Cells outside the range are greyed and also
                        // lose their click listener.
                        if (ym.compareMonth(dialog.startMonth) >= 0 && ym.compareMonth(dialog.endMonth) <= 0) {
                            item.setEnabled(true);
                            listener = view -> onMonthItemClicked(item, year, view);
                        } else {
                            item.setEnabled(false);
                            listener = null;
                        }
                        item.setOnClickListener(listener);
                        // The matching cell is also recorded as dialog.monthItem, so a later click
                        // can deselect it.
                        if (ym.compareMonth(dialog.selectedMonth) == 0) {
                            item.setSelected(true);
                            dialog.monthItem = item;
                        } else {
                            item.setSelected(false);
                        }
                        item.invalidate();
                    }
                }
            }
        }
    }

    void setupYear(int year) {
        TextView tv;
        tv = findViewById(R.id.tv_top_center);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(MonthPickerDialog.COLOR_TEAL);
        // The year is zero-padded to four digits, so 998 becomes 0998, followed by 年.
        tv.setText(String.format("%04d年", year));

        tv = findViewById(R.id.tv_top_prev);
        tv.setBackgroundColor(MonthPickerDialog.COLOR_TEAL);
        // Example: with startMonth in 1998, the 1998 page shows a grey previous arrow with no
        // listener.
        if (year > dialog.startMonth.year) {
            tv.setTextColor(Color.WHITE);
            tv.setOnClickListener(this::onPrevYearClicked);
        } else {
            tv.setTextColor(MonthPickerDialog.COLOR_GRAY);
            tv.setOnClickListener(null);
        }

        tv = findViewById(R.id.tv_top_next);
        tv.setBackgroundColor(MonthPickerDialog.COLOR_TEAL);
        if (year < dialog.endMonth.year) {
            tv.setTextColor(Color.WHITE);
            tv.setOnClickListener(this::onNextYearClicked);
        } else {
            tv.setTextColor(MonthPickerDialog.COLOR_GRAY);
            tv.setOnClickListener(null);
        }
    }
}
