/*
 * Provides an abstract header bar for search screens, with a condition area showing the current
 * SearchCondition as text, an optional sort-order area backed by a ChooserView, and a reset icon.
 * init inflates the layout, rounds both area backgrounds and wires taps to a
 * ConditionHeaderListener. setCondition must be called before the reset icon is tapped, since the
 * reset handler clears that condition, redraws its text and re-greys the icon through setEnabled.
 * The nested DateTimeRange is a value type for date or date-time ranges that round-trips through
 * Bundle and Map under the same keys. showCPPopover opens a currency-pair chooser popover sized by
 * screen orientation.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.welsavex.lib.view.ScreenUtils;
import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.common.CustomToast;
import popover.OnGridItemClickListener;
import popover.Popover;

/** 
 * 検索画面用ヘッダの共通部品
 */
public abstract class SearchConditionHeader extends ConstraintLayout {
    private View layout;
    private ConditionHeaderListener conditionHeaderListener;
    private ChooserView chooserOrder;
    private SearchCondition condition;
    protected MainActivity mainActivity;
    /**
     * Read in init; when it is false the order area is hidden and chooserOrder stays null, so
     * setSortOrderItems and setSortOrderSelectedItem need it true.
     */
    private Boolean useSortOrder;
    private TextView textCondition;
    private TextView textOrder;

    public SearchConditionHeader(Context context) {
        this(context, true);
    }

    public SearchConditionHeader(Context context, Boolean useSortOrder) {
        super(context);
        this.useSortOrder = useSortOrder;
        init(context);
    }

    public interface SearchCondition {
        String getText(AppContext rpt);
        void clear();
        boolean isNotSet();
        Bundle toBundle();
    }

    public interface ConditionHeaderListener {
        void onClickCondition();
        void onChangeOrder(SortOrderItem item);
        void onResetCondition();
    }

    
	/**
	 * dpからpxに変換する.
	 */
	private int dp2px(float dp) {
		float scale = getResources().getDisplayMetrics().density;
		int px = (int) (dp * scale);
		return px;
	}

    private Drawable getDrawableResource(int resid) {
        Drawable icon = ResourcesCompat.getDrawable(getResources(), resid, null);
        // The icon is bounded to 18dp square and tinted dark gray; setCompoundDrawables draws only
        // drawables that already have bounds.
        icon.setBounds(0, 0, dp2px(18), dp2px(18));
        icon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
        return icon;
    }

    private void init(Context context) {
        // The context must be a MainActivity, otherwise this cast throws ClassCastException.
        mainActivity = (MainActivity) context;
        // R.layout.condition_header_viewとしてレイアウトを読み込み
        layout = LayoutInflater.from(context).inflate(R.layout.condition_header_view, this, true);

        int[] ll = new int[]{R.id.layout_condition, R.id.layout_order};
        for (int i = 0; i < ll.length; i++) {
	        LinearLayout ly = layout.findViewById(ll[i]);
	        // Each area's XML background must be a plain ColorDrawable; its color is reused in a
	        // shape drawable with 5dp corners.
	        ColorDrawable background = (ColorDrawable) ly.getBackground();
	        GradientDrawable gd = new GradientDrawable();
	        gd.setCornerRadius(dp2px(5));
	        gd.setColor(background.getColor());
	        ly.setBackground(gd);
        }
        textCondition = layout.findViewById(R.id.text_condition);
        textCondition.setTextColor(Color.DKGRAY);
        textCondition.setCompoundDrawables(getDrawableResource(R.drawable.baseline_search_white_24), null, null, null);
        layout.findViewById(R.id.layout_condition).setOnClickListener((v) -> {
            if (conditionHeaderListener != null) {
                conditionHeaderListener.onClickCondition();
            }
        });

        textOrder = layout.findViewById(R.id.text_order);
        textOrder.setTextColor(Color.DKGRAY);

        if (useSortOrder) {
            textOrder.setCompoundDrawables(null, null, getDrawableResource(R.drawable.baseline_arrow_drop_down_white_24), null);
            layout.findViewById(R.id.layout_order).setOnClickListener((v) -> {
                // A tap anywhere in the order area is passed on to the chooser's own click
                // handling.
                chooserOrder.callOnClick();
            });

            chooserOrder = layout.findViewById(R.id.chooser_order);
            chooserOrder.setDialogTitle("");
            // On selection the label is updated and reset to wrap-content so its width follows the
            // new text, and then the listener is told.
            chooserOrder.itemSelectedListener = (item) -> {
                textOrder.setText(item.text);
                textOrder.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));  
                if (conditionHeaderListener != null) {
                    conditionHeaderListener.onChangeOrder(item);
                }
            };
        } else {
            View vo = layout.findViewById(R.id.layout_order);
            vo.setVisibility(View.GONE);
        }


        ImageView imv = layout.findViewById(R.id.image_cancel);
        imv.setImageDrawable(getDrawableResource(R.drawable.baseline_cancel_white_24));
        imv = imv.findViewById(R.id.image_cancel);
        imv.setOnClickListener((v) -> {
            CustomToast.showToastShort(mainActivity, "検索条件をリセットしました");
            // Clears the condition in place, then redraws its text and re-checks the reset icon so
            // it greys out when nothing is set.
            condition.clear();

            TextView t = layout.findViewById(R.id.text_condition);
            t.setText(condition.getText(mainActivity.raptor));
            setEnabled(R.id.image_cancel, !condition.isNotSet());

            if (conditionHeaderListener != null) {
                conditionHeaderListener.onResetCondition();
            }
        });
        // The reset icon starts disabled until setCondition reports a condition that is set.
        setEnabled(R.id.image_cancel, false);
    }

    private void setEnabled(int resId, boolean enabled) {
        ImageView imv = layout.findViewById(resId);
        if (imv == null) {
            return;
        }

        // mutate gives this icon its own drawable state, so the tint does not reach other users of
        // the same resource.
        Drawable icon = imv.getDrawable();
        if (icon != null) {
            int color = enabled ? Color.DKGRAY : Color.LTGRAY;
            icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            imv.setImageDrawable(icon);
        }
        // Setting clickable to false is what makes the greyed reset icon ignore taps.
        imv.setFocusable(enabled);
        imv.setClickable(enabled);
    }

    //
    //　Accessor
    //

    public SearchCondition getCondition() {
        return condition;
    }
    public ChooserView getSortOrderView() {
        return chooserOrder;
    }
    public void setCondition(SearchCondition v) {
        this.condition = v;
        // The condition renders its own text from the app context held by the activity.
        textCondition.setText(condition.getText(mainActivity.raptor));
        setEnabled(R.id.image_cancel, !condition.isNotSet());
    }
    public void setConditionHeaderListener(ConditionHeaderListener v) {
        this.conditionHeaderListener = v;
    }
    public void setSortOrderItems(SortOrderItem[] items) {
        chooserOrder.setItems(items);
    }
    public void setSortOrderSelectedItem(String text, int code) {
        textOrder.setText(text);
        // The label text and the chooser selection are set separately, so the caller must pass
        // text that matches the code.
        chooserOrder.setSelectedItemByCode(code);
    }

    //
    //  日時範囲コントロール
    //

    /**
     * 日時範囲
     */
    public final static class DateTimeRange {
        /**
         * A range holds either both times or neither; null times mark an all-day range, and
         * getStart and getEnd fill them with 00:00:00 and 23:59:59.
         */
        private final Dates.DateField startDate;
        private final Dates.TimeField startTime;
        private final Dates.DateField endDate;
        private final Dates.TimeField endTime;

        public DateTimeRange(Dates.DateTime start, Dates.DateTime end) {
            this.startDate = start.toDateDay();
            this.startTime = start.toTimeOfDay();
            this.endDate = end.toDateDay();
            this.endTime = end.toTimeOfDay();
        }
        public DateTimeRange(Dates.DateField start, Dates.DateField end) {
            this.startDate = start;
            this.startTime = null;
            this.endDate = end;
            this.endTime = null;
        }
        /**
         * The default range covers yesterday through today as whole days, counted from the app's
         * current time.
         */
        public DateTimeRange(AppContext rpt) {
            Dates.DateField baseDate = rpt.getCurrentTime().toDateDay();
            this.startDate = baseDate.plusDays(-1);
            this.startTime = null;
            this.endDate = baseDate;
            this.endTime = null;
        }
        /**
         * Returns null when either stored date-time is missing or cannot be parsed; when the
         * all-day flag is set, only the date parts are kept.
         */
        public static DateTimeRange fromBundle(Bundle bundle) {
            Dates.DateTime dts = Dates.parseDateTime(bundle.getString("startDateTime"));
            Dates.DateTime dte = Dates.parseDateTime(bundle.getString("endDateTime"));
            if (dts != null && dte != null) {
                boolean isAllDay = bundle.getBoolean("isAllDay");
                if (isAllDay) {
                    return new DateTimeRange(dts.toDateDay(), dte.toDateDay());
                } else {
                    return new DateTimeRange(dts, dte);
                }
            } else {
                return null;
            }
        }
        /**
         * Uses the same keys and rules as fromBundle, for a map such as one built by toMap.
         */
        public static DateTimeRange fromMap(Map<String, Object> dic) {
            Dates.DateTime dts = Dates.parseDateTime((String)dic.get("startDateTime"));
            Dates.DateTime dte = Dates.parseDateTime((String)dic.get("endDateTime"));
            if (dts != null && dte != null) {
                boolean isAllDay = (Boolean)dic.get("isAllDay");
                if (isAllDay) {
                    return new DateTimeRange(dts.toDateDay(), dte.toDateDay());
                } else {
                    return new DateTimeRange(dts, dte);
                }
            } else {
                return null;
            }

        }

        public final Dates.DateTime getStart() {
            Dates.TimeField st = (startTime != null) ? startTime : new Dates.TimeField(0, 0, 0);
            return Dates.combine(startDate, st);
        }
        public final Dates.DateTime getEnd() {
            Dates.TimeField et = (endTime != null) ? endTime : new Dates.TimeField(23, 59, 59);
            return Dates.combine(endDate, et);
        }
        public final boolean isAllDay() {
            return (startTime == null && endTime == null);
        }
        public final boolean contains(Dates.DateTime date) {
            if (date == null) {
                return false;
            }
            // A date before getStart or after getEnd is rejected, so both ends count as inside the
            // range.
            if (getStart().compareTime(date) > 0) {
                return false;
            }
            if (getEnd().compareTime(date) < 0) {
                return false;
            }

            return true;
        }
        public final Bundle toBundle2() {
            Bundle bundle = new Bundle();
            bundle.putString("startDateTime", getStart().toDotString());
            bundle.putString("endDateTime", getEnd().toDotString());
            bundle.putBoolean("isAllDay", isAllDay());
            return bundle;
        }
        public final Map<String,Object> toMap() {
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("startDateTime", getStart().toDotString());
            map.put("endDateTime", getEnd().toDotString());
            map.put("isAllDay", isAllDay());
            return map;
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj instanceof DateTimeRange) {
                DateTimeRange v = (DateTimeRange)obj;
                // Compares the effective bounds and the all-day flag, so an all-day range differs
                // from a timed range running from 00:00:00 to 23:59:59 of the same days.
                if (getStart().equals(v.getStart()) && getEnd().equals(v.getEnd())
                    && isAllDay() == v.isAllDay()) {
                    return true;
                }
            }
            return false;
        }
        @Override
        public final String toString() {
            // An all-day range on a single day shows one slash date; otherwise the end drops its
            // year, using the month-day form, when both ends share a year.
            if (isAllDay()) {
                if (startDate.equals(endDate)) {
                    return startDate.toSlashString();
                } else {
                    String sd = (startDate.year == endDate.year)
                            ? String.format("%s〜%s", startDate.toSlashString(), endDate.toMonthDayString())
                            : String.format("%s〜%s", startDate.toSlashString(), endDate.toSlashString());
                    return sd;
                }
            } else {
                // A timed range always shows both times, and isAllDay being false means both are
                // non-null.
                String sd = (startDate.year == endDate.year)
                        ? String.format("%s %s〜%s %s", startDate.toSlashString(), startTime.format(), endDate.toMonthDayString(), endTime.format())
                        : String.format("%s %s〜%s %s", startDate.toSlashString(), startTime.format(), endDate.toSlashString(), endTime.format());
                return sd;
            }
        }
    }

    //
    //  通貨ペアコントロール
    //

    /**
     * ペアの選択処理
     */
    public static void showCPPopover(final MainActivity activity, final View view, List<CurrencyPair> pairs, OnGridItemClickListener listener) {

        view.setClickable(false);
        List<String> listValue = new ArrayList<String>();
        // The "all" option sits at index 0, so grid position 0 means all pairs and pair i appears
        // at position i + 1.
        listValue.add(0, "すべて");
        listValue.addAll(Arrays.asList(CollectionUtils.mapToStrings(pairs, t -> t.symbolText)));

        // Popoverをすべて閉じる
        activity.getHelper().dismissPopover();

		float density = activity.getResources().getDisplayMetrics().density;
        
        int ww;
        int dd = ScreenUtils.getScreenWidth(activity);
        int align;
        float rowHeight;
        int numVisibleRows;
		// Landscape uses a right-aligned popover 80% of the screen width with four 48dp rows;
		// portrait uses a left-aligned one 90% wide with seven 47dp rows.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	align = Gravity.RIGHT;
        	ww = (int)(dd * 0.8);
        	rowHeight = 48 * density;
		    numVisibleRows = 4;
        } else {
        	align = Gravity.LEFT;
        	ww = (int)(dd * 0.9);
        	rowHeight = 47 * density;
		    numVisibleRows = 7;
        }
		// The height fits a whole number of rows: at density 2, portrait gives 47 * 2 * 7 = 658px
		// and landscape gives 48 * 2 * 4 = 384px.
		int hh = (int)(rowHeight * numVisibleRows);

        Popover popover = 
            activity.getHelper().createPopover(
                null,
                listValue,
                align,
                view);
                        
        popover.setWidth(ww);
        popover.setHeight(hh);

        if (listener != null) {
            popover.setOnGridItemClickListener(listener);
        }
        // The x offset is the popover width plus 5dp.
        popover.showWithOffset(view, ww + (int)(density * 5), 0);
    }
}
