/*
 * Presents a year-month picker dialog built around a ViewPager with one page per year, each page
 * an inflated RMonthTableLayout holding a back reference to the dialog. Callers use the static
 * show, which fills startMonth and endMonth before calling the dialog's own show. This order
 * matters because onCreate, running inside that call, builds the year list from them. The OK
 * button hands selectedMonth to the OnMonthSetListener, and cancel simply closes. Title text goes
 * to a title view inside the inflated layout rather than the window title.
 */
package jp.ralvovik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;

/** 
 * 年月ピッカダイアログ.
 */
public final class MonthPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    public static final int COLOR_TEAL = Color.rgb(0x00, 0x96, 0x88);
    public static final int COLOR_GRAY = Color.rgb(0x5f, 0x5f, 0x5f);
    public Dates.YearMonth startMonth = null;
    public Dates.YearMonth endMonth = null;
    public Dates.YearMonth selectedMonth = null;
    public RMonthItem monthItem = null;
    private View contentView = null;
    private TextView titleView = null;
    public ViewPager viewPager = null;
    private OnMonthSetListener listener = null;
    private Context context = null;
    private LayoutInflater inflater = null;

    /** 年月選択リスナ.
     */
    public static interface OnMonthSetListener {
        void onMonthSet(MonthPickerDialog view, Dates.YearMonth monthItem);
    }

    /** コンストラクタ.
     *
     * @param context コンテクスト
     * @param initialDate 初期年月
     * @param callBack 年月選択リスナ
     */
    public MonthPickerDialog(Context context, Dates.YearMonth initialDate, OnMonthSetListener callBack) {
        super(context);
        this.context = context;
        this.selectedMonth = initialDate;
        this.listener = callBack;
        // The dialog itself is the positive-button listener, so OK reaches onClick; the negative
        // button gets no listener and only closes the dialog.
        setButton(BUTTON_POSITIVE, this.context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, this.context.getString(android.R.string.cancel), (OnClickListener)null);
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated in the constructor, so titleView exists before show and setTitle
        // can be called right after construction.
        contentView = (View)inflater.inflate(R.layout.rmonth_picker_dialog, null);
        setView(contentView);
        titleView = contentView.findViewById(R.id.tv_title);
        titleView.setTextColor(Color.BLACK);
    }

    /**
     * Dialog onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MonthPagerAdapter adapter = new MonthPagerAdapter(context);
        // Builds one page per year with both ends inclusive: a range from year Y to Y+2 gives
        // three pages.
        for (int i = startMonth.year; i <= endMonth.year; i++) {
            adapter.months.add(i);
        }
        viewPager = contentView.findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        int year = selectedMonth.year;
        // The dialog opens on the page of the selected month's year, whose page index is that
        // year's position in the list.
        int index = adapter.months.indexOf(year);
        viewPager.setCurrentItem(index);
    }
    
	@Override
	protected void onStart() {
		super.onStart();
    	WindowManager.LayoutParams params = getWindow().getAttributes();
    	
		float density = getContext().getResources().getDisplayMetrics().density;
		// Fixes the window at 300 by 360 dp, e.g. 900 by 1080 px at density 3.
		params.width = (int)(300 * density);
		params.height = (int)(360 * density);
		getWindow().setAttributes(params);
		
    }


    /**
     * タイトル設定.
     */
    @Override
    public final void setTitle(CharSequence title) {
        // Overrides the dialog title so the text lands in the layout's own title view.
        titleView.setText(title);
    }

    /**
     * OKボタン(リスナ通知).
     */
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        // Reports selectedMonth as it stands when OK is pressed; with a null listener, OK just
        // closes the dialog.
        if (listener != null) {
            listener.onMonthSet(this, selectedMonth);
        }
    }

    /**
     * 年月選択ダイアログ生成.
     */
    public static MonthPickerDialog show(MainActivity activity, Dates.YearMonth initialDate, OnMonthSetListener listener, CharSequence title, Dates.YearMonth startMonth, Dates.YearMonth endMonth) {
        // Both the default initial month and the default end month come from activity.raptor's
        // current day.
        Dates.DateField now = activity.raptor.getCurrentTime().toDateDay();
        if (initialDate == null) {
            initialDate = now.toYearMonth();
        }
        MonthPickerDialog dialog = new MonthPickerDialog(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog), initialDate, listener);
        if (title != null) {
            dialog.setTitle(title);
        }
        // These must be set before dialog.show because onCreate reads them during that call; the
        // caller must supply startMonth, since it gets no default here.
        dialog.startMonth = startMonth;
        dialog.endMonth = endMonth == null ? now.toYearMonth() : endMonth;
        dialog.show();
        return dialog;
    }

    /**
     * The adapter is an inner class so each page can use the dialog's inflater and be tied back to
     * the dialog.
     */
    public final class MonthPagerAdapter extends PagerAdapter {
        private Context context;

        ArrayList<Integer> months = new ArrayList<>();

        //コンストラクタで、コンテクストを預かる
        public MonthPagerAdapter(Context localContext) {
            this.context = localContext;
        }

        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a freshly inflated table for months.get(position), given the dialog
            // reference before its year and months are set up.
            RMonthTableLayout layout = (RMonthTableLayout)inflater.inflate(R.layout.rmonth_picker_table, null);
            Integer year = months.get(position);
            layout.dialog = MonthPickerDialog.this;
            layout.setupYear(year);
            layout.setupMonth(year);
            container.addView(layout);
            // The page view itself is returned as the key, which is why isViewFromObject compares
            // by identity and destroyItem casts the key back to a View.
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View)object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    } // MonthPagerAdapter
}
