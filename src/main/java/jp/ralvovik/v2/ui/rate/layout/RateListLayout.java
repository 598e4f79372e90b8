/*
 * Inflates a rate screen, adds a header row for the chosen display kind, and attaches a
 * RateListAdapter set to that kind to the list. updateData replaces every row and notifies the
 * list. updateRowData patches one pair's quote and redraws just that row in place when it is
 * visible, so the row can animate against its previous quote. Touch listeners set on this layout
 * are passed to the adapter instead of this view.
 */
package jp.ralvovik.v2.ui.rate.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.settings.OrderSettingsList;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.design_setting.RDesign;
import jp.ralvovik.v2.ui.rate.adapter.RateListAdapter;
import jp.ralvovik.v2.ui.rate.data.ERateType;

public class RateListLayout extends LinearLayout {

    protected CustomListView mRateListView;
    protected RateListAdapter mRateListAdapter;


    public RateListLayout(Context context, ERateType kind) {
        super(context);

        final LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.rate_base, this, true);
        mRateListView = (CustomListView)findViewById(R.id.list_rate);

        final MainActivity mainActivity = (MainActivity)context;
        final RDesign design = mainActivity.getFXManager().getAppSettings().design;
        // Density turns dp into pixels; with density 2.0, 15dp becomes 30 pixels.
        final float scale = getResources().getDisplayMetrics().density;

        // リストヘッダ部
        TextView[] texts = null;
        // Only the list and small panel kinds get a header; for any other kind texts stays null
        // and no header row is added.
        switch (kind) {
            case E_RATELIST: {
                final String[] header = new String[] {"通貨ペア", "BID", "SP", "ASK", "前日比"};
                // Weights split the width 10:8:5:8:8 out of 39 among the five columns.
                final int[] weight = new int[] {10, 8, 5, 8, 8};
                texts = new TextView[header.length];
                for (int i=0; i<texts.length; ++i) {
                    texts[i] = new TextView(context);
                    texts[i].setText(header[i]);
                    texts[i].setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, weight[i]));
                    texts[i].setGravity(Gravity.CENTER);
                }
                // In icon mode, 15dp of right padding shifts the BID and ASK labels left.
                if (design.getRateAnimationType() == Dates.AnimationType.ICON) {
                    texts[1].setPadding(0, 0, (int)(15*scale), 0);
                    texts[3].setPadding(0, 0, (int)(15*scale), 0);
                }
                break;
            }
            case E_RATEPANEL_SMALL: {
                final String[] header = new String[] {"通貨ペア", "BID", "SP", "ASK"};
                // The small panel splits the width 2:3:1:3, with the SP and ASK labels aligned
                // right and padded in from that edge.
                final int[] weight = new int[] {2, 3, 1, 3};
                final int[] gravity = new int[] {Gravity.LEFT, Gravity.CENTER, Gravity.RIGHT, Gravity.RIGHT};
                texts = new TextView[header.length];
                for (int i=0; i<texts.length; ++i) {
                    texts[i] = new TextView(context);
                    texts[i].setText(header[i]);
                    texts[i].setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, weight[i]));
                    texts[i].setGravity(gravity[i]);
                }
                texts[2].setPadding(0, 0, (int)(3*scale), 0);
                texts[3].setPadding(0, 0, (int)(45*scale), 0);
                break;
            }
        }
        if (texts != null) {
            final LinearLayout raw = new LinearLayout(context);
            raw.setOrientation(LinearLayout.HORIZONTAL);
            raw.setBackgroundColor(Color.WHITE);
            // A 5dp padding on all sides of the header row.
            final int p = (int)(5*scale);
            raw.setPadding(p, p, p, p);
            for (TextView text : texts) {
                text.setTextColor(mainActivity
                        .getThemeManager()
                        .getColorFromKey("TABLEVIEW_HEADER_TEXT_COLOR")
                );
                raw.addView(text);
            }

            final LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            final LinearLayout layout =
                    (LinearLayout)findViewById(R.id.layout_list_header);
            layout.addView(raw, params);
        }

        mRateListAdapter = new RateListAdapter(context);
        // Setting the type before attaching the adapter leaves the change flag on, so the first
        // row the list asks for is freshly built.
        mRateListAdapter.setRateType(kind);
        mRateListView.setAdapter(mRateListAdapter);
    }

    @Override
    public void setOnTouchListener(final View.OnTouchListener listener) {
        // Overrides the View method so the listener is stored by the adapter for its rows and
        // never attached to this layout.
        mRateListAdapter.setOnTouchListener(listener);
    }

    // データ更新
    public void updateData(final HashMap<CurrencyPair, RateCache.Quote> rateMap,
                           final OrderSettingsList orderSettingsList) {
        mRateListAdapter.setRateMap(rateMap, orderSettingsList);
        mRateListAdapter.notifyDataSetChanged();
    }

    public void updateRowData(CurrencyPair cp, RateCache.Quote quote, final OrderSettingsList orderSettingsList) {
        mRateListAdapter.updateRateMap(cp, quote);

        // The position comes from the order settings, which matches the adapter's row order when
        // the map was last built from the same list.
        final int position = CollectionUtils.indexOf(orderSettingsList, cp1 -> cp1.equals(cp));

        if (position >= mRateListView.getFirstVisiblePosition() && position <= mRateListView.getLastVisiblePosition()) {
            // Passing the row's current child view makes getView update it in place. The child
            // index is the position minus the first visible position, so position 7 with first
            // visible 5 uses child 2.
            mRateListAdapter.getView(position, mRateListView.getChildAt(position - mRateListView.getFirstVisiblePosition()));
        }
    }
}
