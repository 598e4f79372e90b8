/*
 * Combines a DateView and a TimeSelectView side by side into one date-and-time input. Each child
 * reports its changes here. The combined value is rebuilt with Dates.combine, and the listener
 * told, only when the other child already holds a value. setDateTime works the other way,
 * splitting a value into the two children.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;

public class DateTimeView extends LinearLayout {

    public static interface OnDateTimeChangedListener {
        void onDateTimeChanged(Dates.DateTime dateTime);
    }

    private Dates.DateTime dateTime = null;
    public DateView dateView;
    public TimeSelectView timeView;
    public OnDateTimeChangedListener listener;

    private void init(Context context) {
        this.setOrientation(LinearLayout.HORIZONTAL);

        // 日付・時間作成
        dateView = new DateView(context);
        dateView.listener = (date) -> {
            onDateChanged(date);
        };
        timeView = new TimeSelectView(context);
        timeView.listener = (time) -> {
            onTimeChanged(time);
        };

        // はりつける
        LinearLayout.LayoutParams dateLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        this.addView(dateView, dateLayout);
        Space space = new Space(context);
        LinearLayout.LayoutParams spaceLayout = new LinearLayout.LayoutParams(20, 1);
        this.addView(space, spaceLayout);
        LinearLayout.LayoutParams time_lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f);
        this.addView(timeView, time_lp);
    }

    private void onTimeChanged(Dates.TimeField selTime) {
        // Until both parts are set, dateTime keeps its old value and the listener is not called.
        if (dateView.getDate() == null) { return; }
        this.dateTime = Dates.combine(dateView.getDate(), selTime);
        if (this.listener != null) {
            listener.onDateTimeChanged(this.dateTime);
        }
    }

    private void onDateChanged(Dates.DateField selDate) {
        if (timeView.getTime() == null) { return; }
        this.dateTime = Dates.combine(selDate, timeView.getTime());
        if (this.listener != null) {
            listener.onDateTimeChanged(this.dateTime);
        }
    }

    public MainActivity getActivity() { return (MainActivity)getContext(); }

    public Dates.DateTime getDateTime() { return this.dateTime; }
    /**
     * A null value clears both children. This method itself never calls listener.
     */
    public void setDateTime(Dates.DateTime dateTime) {
        this.dateTime = dateTime;
        Dates.DateField date = (this.dateTime != null) ? this.dateTime.toDateDay() : null;
        Dates.TimeField time = (this.dateTime != null) ? this.dateTime.toTimeOfDay() : null;
        this.dateView.setDate(date);
        this.timeView.setTime(time);
    }

    /**
     * One title serves both pickers.
     */
    public void setDialogTitle(String dialogTitle) {
        this.dateView.dialogTitle = dialogTitle;
        this.timeView.title = dialogTitle;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.dateView.setEnabled(enabled);
        this.timeView.setEnabled(enabled);
    }

    public DateTimeView(Context context) {
        super(context);
        this.init(context);
    }

    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public DateTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }
}
