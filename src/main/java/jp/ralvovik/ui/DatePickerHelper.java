/*
 * Shows a date picker dialog whose selectable span runs from a fixed earliest day up to a
 * caller-given limit or today, and reports the chosen day to a listener as a Dates.DateField. Both
 * public entry points go through showDatePickerRange. The selection callback passes through
 * notifyDatePicked, which turns the picker's zero-based month back into the one-based month used
 * by DateField. The caller gets a handle whose dismiss closes the dialog if it is still open.
 */
package jp.ralvovik.ui;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;

/** 
 * 日付ピッカーヘルパ.
 */
public final class DatePickerHelper {
    /** 日付ピッカーハンドル.
     */
    public static interface DatePickerHandle {
        public void dismiss();
    }

    /** 日付ピッカー日付選択リスナ.
     */
    public static interface OnDatePickedListener {
        public void onDatePickered(Dates.DateField date);
    }

    /**
     * 日付ピッカーを表示する.
     * @param activity アクティビティ
     * @param current 初期日付
     * @param limit 選択可能な日付の最大値 (nullを指定すると本日)
     * @param listener リスナ
     */
    public static DatePickerHandle showDatePickerRange(final MainActivity activity,
                        Dates.DateField current,
                        Dates.DateField limit,
                        OnDatePickedListener listener) {
        // Today comes from activity.raptor's current time and is the default for both the initial
        // day and the upper bound.
        Dates.DateField now = activity.raptor.getCurrentTime().toDateDay();
        final Dates.DateField currentDate = (current == null) ? now : current;
        // DateField months are one-based while the platform picker's months are zero-based, so a
        // DateField month of 3 is passed here as 2.
        final DatePickerDialog dialog = new DatePickerDialog(activity, android.R.style.Theme_DeviceDefault_Light_Dialog,
                (view, year, month, dayOfMonth) -> notifyDatePicked(listener, view, year, month, dayOfMonth),
                currentDate.year, currentDate.month - 1, currentDate.day);

        Dates.DateField startDate = new Dates.DateField(1998, 1, 1);
        Dates.DateField endDate = (limit == null) ? now : limit;
        // Both bounds are given to the picker as epoch milliseconds of the calendar built from
        // each DateField.
        dialog.getDatePicker().setMinDate(Dates.toCalendar(startDate).getTime().getTime());
        dialog.getDatePicker().setMaxDate(Dates.toCalendar(endDate).getTime().getTime());

        dialog.show();

        DatePickerHandle handle = new DatePickerHandle() {
            @Override
            public void dismiss() {
                // Checking isShowing lets dismiss be called repeatedly, or after the user has
                // already closed the dialog, without effect.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };

        return handle;
    }

    /**
     * 日付ピッカーを表示する.
     * @param activity アクティビティ
     * @param current 初期日付
     * @param listener リスナ
     */
    public static DatePickerHandle showDatePicker(final MainActivity activity,
                        Dates.DateField current,
                        OnDatePickedListener listener) {
        return showDatePickerRange(activity, current, null, listener);
    }

    /**
     * ピッカーで日付が選択されたことを通知する.
     * @param listener リスナ
     * @param view UI
     * @param year 選択された年
     * @param month 選択された月
     * @param dayOfMonth 選択された日
     */
    private static void notifyDatePicked(OnDatePickedListener listener,
                                         DatePicker view,
                                         int year,
                                         int month,
                                         int dayOfMonth) {
        // Adding one undoes the zero-based picker month; a null listener makes the selection a
        // no-op.
        Dates.DateField selectedDate = new Dates.DateField(year, month + 1, dayOfMonth);
        if (listener != null) {
            listener.onDatePickered(selectedDate);
        }
    }
}
