/*
 * Holds the shared list screen for rate notification settings: a header table, a ListView, and two
 * status texts for remaining capacity and last update. Subclasses fill the header and maxCount,
 * and they override getView to bind fields into the ItemLayout rows that this class reuses. The
 * inner adapter reads itemList from the outer instance, so setData swaps the list and then
 * notifies the adapter. startDataLoading, setData and setError move the status text between a
 * blinking loading label, the update time in its normal color, and the same time in an error
 * color.
 */
package jp.ralvovik.v2.ui.specified_rate_setting_pns.layout;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.specified_rate_setting_pns.SpecifiedRateSettingPnsContentLayout;

public abstract class BaseListLayout extends LinearLayout {
    protected TableLayout header;
    protected ListView listView;
    protected MainActivity mainActivity;
    protected int maxCount;
    private TextView textLastUpdateTime;
    private TextView textRemainCount;
    private Dates.TimeField updateTime;
    public Object lastError;
    /**
     * The adapter reads this directly; setData replaces it as a whole rather than changing it.
     */
    protected List<? extends SpecifiedRateSettingPnsContentLayout.RateSettingData> itemList;

    public class SpecifiedRateSettingPnsAdapter extends BaseListAdapter {
        public SpecifiedRateSettingPnsAdapter() {
            super(BaseListLayout.this.mainActivity);
        }

        @Override
        public int getCount() {
            return BaseListLayout.this.itemList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions at or past the end yield null, which subclass getView and
            // getSelectedSettingIdList both treat as no item.
            if (BaseListLayout.this.itemList.isEmpty() || BaseListLayout.this.itemList.size() <= position) {
                return null;
            }
            return BaseListLayout.this.itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns -1 for any position outside the list instead of throwing.
            if (position < 0) {
                return -1;
            }
            if (position >= BaseListLayout.this.itemList.size()) {
                return -1;
            }
            return BaseListLayout.this.itemList.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView) {
            return BaseListLayout.this.getView(position, convertView);
        }

        /**
         * Ids are declared stable and come from each item's getId.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * A reusable row view: it inflates the item layout, exposes its four child views for
     * subclasses to fill, and draws its checked state as a background color.
     */
    class ItemLayout extends LinearLayout implements Checkable {
        private boolean isChecked;
        private int position;
        public TextView condition;
        public TextView date;
        public ImageView imageEffective;
        public TextView registDateTime;

        public ItemLayout() {
            super(BaseListLayout.this.mainActivity);
            LayoutInflater.from(BaseListLayout.this.mainActivity).inflate(R.layout.specified_rate_setting_pns_item_layout, this, true);
            this.registDateTime = (TextView) findViewById(R.id.regist_date_time);
            this.date = (TextView) findViewById(R.id.date);
            this.condition = (TextView) findViewById(R.id.condition);
            this.imageEffective = (ImageView) findViewById(R.id.image_effective);
        }

        @Override
        public boolean isChecked() {
            return this.isChecked;
        }

        @Override
        public void setChecked(boolean isChecked) {
            int color;
            // Checked rows get one fixed color, and unchecked rows alternate theme colors by
            // position. Position must therefore be set before setChecked for the stripes to match,
            // as getView does.
            if (isChecked) {
                color = -16776961;
            } else {
                String strKey;
                if (this.position % 2 == 0) {
                    strKey = "BASE_LIST_ROW_COLOR_EVEN";
                } else {
                    strKey = "BASE_LIST_ROW_COLOR_ODD";
                }
                color = BaseListLayout.this.mainActivity.getThemeManager().getColorFromKey(strKey);
            }
            setBackgroundColor(color);
            this.isChecked = isChecked;
        }

        public void setPosition(int p) {
            this.position = p;
        }

        @Override
        public void toggle() {
            setChecked(!this.isChecked);
        }
    }

    public BaseListLayout(Context context) {
        this(context, null);
    }

    public BaseListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.updateTime = null;
        this.lastError = null;
        this.itemList = new ArrayList();
        init(context);
    }

    private void init(Context context) {
        // The context must be a MainActivity; theme colors and the row views are taken from it.
        this.mainActivity = (MainActivity) context;
        View v = LayoutInflater.from(context).inflate(R.layout.specified_rate_setting_pns_base_list_layout, this, true);
        this.header = (TableLayout) v.findViewById(R.id.header);
        this.listView = (ListView) v.findViewById(R.id.list_view);
        this.listView.setClickable(true);
        this.listView.setFocusable(true);
        this.listView.setFocusableInTouchMode(true);
        this.textRemainCount = (TextView) findViewById(R.id.text_remain_count);
        this.textLastUpdateTime = (TextView) findViewById(R.id.text_last_update_time);
        // The text's original color is kept in its tag so that later status updates can restore it
        // after setError.
        this.textLastUpdateTime.setTag(Integer.valueOf(this.textLastUpdateTime.getCurrentTextColor()));
        ListView list = getListView();
        list.setClickable(true);
        list.setFocusable(true);
        list.setFocusableInTouchMode(true);
        list.setAdapter(new SpecifiedRateSettingPnsAdapter());
    }

    public void clearSelection() {
        this.listView.clearChoices();
        this.listView.invalidateViews();
    }

    public ListView getListView() {
        return this.listView;
    }

    public int getMaxCount() {
        return this.maxCount;
    }

    public int getRowCount() {
        return this.itemList.size();
    }

    /**
     * Walks the checked-position map and skips entries whose value is false, since positions that
     * were unchecked can stay in the map; positions with no item are skipped too.
     */
    public List<String> getSelectedSettingIdList() {
        ArrayList<String> settingIds = new ArrayList();
        SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
        if (checkedPositions != null) {
            for (int i = 0; i < checkedPositions.size(); i++) {
                int k = checkedPositions.keyAt(i);
                if (checkedPositions.get(k)) {
                    Object item = getListView().getAdapter().getItem(k);
                    if (item != null) {
                        settingIds.add(((SpecifiedRateSettingPnsContentLayout.RateSettingData) item).getSettingId());
                    }
                }
            }
        }
        return settingIds;
    }

    /**
     * Reuses convertView when given, otherwise creates a row, and records the position for the
     * striped background. Subclasses call this first and then bind data.
     */
    protected View getView(int position, View convertView) {
        ItemLayout layout;
        if (convertView == null) {
            layout = new ItemLayout();
        } else {
            layout = (ItemLayout) convertView;
        }
        layout.setPosition(position);
        return layout;
    }

    public void setData(List<? extends SpecifiedRateSettingPnsContentLayout.RateSettingData> newItems) {
        this.itemList = newItems;
        ((BaseAdapter) this.listView.getAdapter()).notifyDataSetChanged();
        // The remaining count is maxCount minus the current rows; for example, a limit of 20 with
        // 3 rows shows 17.
        this.textRemainCount.setText(String.format("残り:%d件登録可能", new Object[]{Integer.valueOf(getMaxCount() - getRowCount())}));
        this.updateTime = Dates.currentTime();
        String time = String.format("%02d:%02d:%02d", new Object[]{Integer.valueOf(this.updateTime.hour), Integer.valueOf(this.updateTime.minute), Integer.valueOf(this.updateTime.second)});
        SpannableString strBuf = new SpannableString("最終更新 " + time);
        // The span starts after the label, so only the time is colored; for "最終更新 09:05:07" (13
        // chars) it covers characters 5 to 13.
        strBuf.setSpan(new ForegroundColorSpan(((Integer) this.textLastUpdateTime.getTag()).intValue()), strBuf.toString().length() - time.length(), strBuf.toString().length(), 17);
        this.textLastUpdateTime.setText(strBuf);
        // Stops the loading blink started by startDataLoading.
        this.textLastUpdateTime.clearAnimation();
        this.lastError = null;
    }

    public void setError(Object error) {
        this.lastError = error;
        // Without a previous successful load there is no time to show, so the text, including any
        // loading blink, is left as it is.
        if (this.updateTime != null) {
            String time = String.format("%02d:%02d:%02d", new Object[]{Integer.valueOf(this.updateTime.hour), Integer.valueOf(this.updateTime.minute), Integer.valueOf(this.updateTime.second)});
            SpannableString strBuf = new SpannableString("最終更新 " + time);
            strBuf.setSpan(new ForegroundColorSpan(-65536), strBuf.toString().length() - time.length(), strBuf.toString().length(), 17);
            this.textLastUpdateTime.setText(strBuf);
            this.textLastUpdateTime.clearAnimation();
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        getListView().setOnItemClickListener(l);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
        getListView().setOnItemLongClickListener(l);
    }

    public void startDataLoading() {
        // Blinks only before the first setData and when no animation is already running, so
        // repeated calls do not restart it.
        if (this.updateTime == null && this.textLastUpdateTime.getAnimation() == null) {
            this.textLastUpdateTime.setText("データ読み込み中");
            this.textLastUpdateTime.setTextColor(((Integer) this.textLastUpdateTime.getTag()).intValue());
            // Fades from full to no opacity over 500 ms, reversing on each repeat; a repeat count
            // of -1 keeps it going until cleared.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(500);
            animation.setRepeatMode(2);
            animation.setRepeatCount(-1);
            this.textLastUpdateTime.startAnimation(animation);
        }
    }
}
