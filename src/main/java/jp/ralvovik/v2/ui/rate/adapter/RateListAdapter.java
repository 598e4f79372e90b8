/*
 * Backs a rate list with an insertion-ordered map from currency pair to quote, and builds or
 * refreshes one row view per pair. setRateMap rebuilds the map in the order of the order settings,
 * and updateRateMap replaces or adds a single quote. getView turns a position into a pair by
 * walking the key order. setRateType picks which row layout is built and forces the next getView
 * to build a fresh view. Each built view is remembered with the type it was built as, so a
 * recycled view of another type is replaced rather than reused.
 */
package jp.ralvovik.v2.ui.rate.adapter;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.settings.OrderSettingsList;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.rate.data.ERateType;
import jp.ralvovik.v2.ui.rate.layout.RateListItem;
import jp.ralvovik.v2.ui.rate.layout.RateListItemLayout;
import jp.ralvovik.v2.ui.rate.layout.RatePanelItemLayout;

public class RateListAdapter extends BaseListAdapter {

    private ERateType mRateType = ERateType.E_RATELIST;

    /**
     * Iteration order is the row order: getView indexes into it, re-putting an existing key keeps
     * its place, and a new key is appended at the end.
     */
    private final Map<CurrencyPair, RateCache.Quote> rateMap = new LinkedHashMap<>();

    /**
     * Set by setRateType and cleared after the next freshly built view; views built earlier are
     * replaced through the mViewTypes check instead.
     */
    private boolean isChangeView = false;

    /**
     * Weak keys let entries vanish once the list drops a view, so a view missing here compares as
     * null and is rebuilt.
     */
    private final Map<View, ERateType> mViewTypes = new WeakHashMap<>();

    public RateListAdapter(final Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return rateMap.size();
    }

    @Override
    public View getView(final int position, View view) {
        // Copies the keys on every call to find the pair at this position, so the position must be
        // below getCount().
        final CurrencyPair cp = new ArrayList<>(rateMap.keySet()).get(position);

        // A view is built anew when none is given, right after a type change, or when the given
        // view was built for a different type; otherwise it is reused.
        if (view == null || isChangeView || mViewTypes.get(view) != mRateType) {
            switch (mRateType) {
                case E_RATELIST:
                    view = new RateListItemLayout(mContext);
                    break;
                case E_RATEPANEL_SMALL:
                    view = new RatePanelItemLayout(mContext, RatePanelItemLayout.PanelType.SMALL);
                    break;
                case E_RATEPANEL_LARGE:
                    view = new RatePanelItemLayout(mContext, RatePanelItemLayout.PanelType.LARGE);
                    break;
            }
            ((RateListItem) view).setCP(cp);
            mViewTypes.put(view, mRateType);

            view.setClickable(true);
            view.setFocusable(true);
            view.setOnTouchListener(mOnTouchListener);

            isChangeView = false;
        } else {
            final RateListItem listItem = (RateListItem) view;
            // A reused row holding another pair is rebound; one already showing this pair gets the
            // map's quote, so it can animate against its previous price.
            if (!listItem.getCP().equals(cp)) {
                listItem.setCP(cp);
            } else {
                listItem.setRate(rateMap.get(cp));
            }
        }

        // タッチに入るための行番号を埋め込み
        view.setTag(position);

        return view;
    }

    /**
     * Pairs missing from the given map are stored with a null quote, and a pair listed twice keeps
     * its first position.
     */
    public void setRateMap(final HashMap<CurrencyPair, RateCache.Quote> map, final OrderSettingsList orderSettingsList) {

        rateMap.clear();
        for (final CurrencyPair cp : orderSettingsList) {
            rateMap.put(cp, map.get(cp));
        }
    }

    public void setRateType(final ERateType rateType) {
        this.mRateType = rateType;

        // タイプ変更のフラグをON
        isChangeView = true;
    }

    /**
     * An existing pair keeps its row position; an unknown pair becomes a new last row.
     */
    public void updateRateMap(CurrencyPair cp, RateCache.Quote quote) {
        rateMap.put(cp, quote);
    }
}
