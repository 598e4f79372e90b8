/*
 * Builds and holds the rows of a position list. Each PositionRecord2 passed to setItems, addItem
 * or setItem is filtered by the current condition and wrapped by convertPos into a
 * PositionListItem. The row's text fields come from the record itself, from the profit map entry
 * keyed by position id, and from whether any order in the order map carries that position id. Both
 * maps are kept as adapter state, so rows added later see current values, and setPositionProfitMap
 * and setOrderMap rewrite the matching fields of rows already held. getView binds rows to reused
 * PositionListItemLayout views and forwards clicks to the registered listeners, while sort
 * reorders the held rows in place.
 */
package jp.ralvovik.v2.ui.position_list.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.KaikeiCalculator.AdditionalPosProfit;
import jp.ralvovik.model.OrderCache.Order;
import jp.ralvovik.model.PositionCache.PositionRecord2;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.position_list.PositionListConditionHeaderView;
import jp.ralvovik.v2.ui.position_list.layout.PositionListItemLayout;

public class PositionListAdapter extends BaseListAdapter {
    private static final String TAG = "PositionListAdapter";

    /**
     * Filter applied by addItem and setItem; while null, every position is accepted.
     */
    private PositionListConditionHeaderView.ConditionForPositionList condition;

    private AdapterView.OnItemClickListener mOnItemClickListener;

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

    /**
     * Rows in display order; getPositionListItemList hands out this same list, so a caller's
     * changes to it show up in the adapter.
     */
    private final List<PositionListItem> mItems = new ArrayList<>();


    /**
     * Keyed by position id; setPositionProfitMap swaps a null map for an empty one, so lookups
     * here never see a null map.
     */
    private Map<String, AdditionalPosProfit> positionProfitMap = new HashMap<>();
    /**
     * Only the values are searched: a position counts as having an order when any order's position
     * id equals it, whatever key the order is stored under.
     */
    private Map<String, Order> orderMap = new HashMap<>();

    public PositionListAdapter(Context context) {
        super(context);
    }

    /**
     * The anonymous item reads the record on each getter call, so those getters follow later
     * changes to the record. The profit texts and settlement flag are copied once as strings and
     * change only through the map setters.
     */
    private static PositionListItem convertPos(final PositionRecord2 position,
                                               AdditionalPosProfit additionalPosProfit,
                                               boolean settlementFlag) {
        PositionListItem item = new PositionListItem() {
            @Override
            public PositionRecord2 getSrc() {
                return position;
            }

            @Override
            public CurrencyPair getSymbolCode() {
                return position.getSymbolCode();
            }

            @Override
            public String getPositionId() {
                return position.getPositionId();
            }

            @Override
            public String getEntryCiOrderId() {
                return position.getEntryOrderId();
            }

            @Override
            public DateTime getExecDateTime() {
                return position.getExecTime();
            }

            @Override
            public String getExitPossibleQty() {
                // hoge turns a null field into "" rather than the text "null".
                return hoge(position.getExitPossibleQty()).toString();
            }

            @Override
            public String getOpenSwapProfitLoss() {
                if (position.getSwapProfitLoss() != null) {
                    // "#,###" groups thousands and drops the fraction, so a value of 1234567 shows
                    // as "1,234,567".
                    return new DecimalFormat("#,###").format(position.getSwapProfitLoss().value);
                } else {
                    // A missing swap amount shows as "0", unlike the other fields, which fall back
                    // to "".
                    return "0";
                }
            }

            @Override
            public String getExecPrice() {
                return hoge(position.getExecPrice()).toString();
            }

            @Override
            public String getPositionQty() {
                return hoge(position.getQuantity()).toString();
            }

            @Override
            public String getSide() {
                return Integer.toString(position.getSide().code) ;
            }

            @Override
            public String getVersion() {
                return hoge(position.getVersion());
            }

        };
        // Without a profit entry for this id, all four profit texts become "", which gives blank
        // cells rather than null.
        item.setEvaluationPrice(additionalPosProfit != null ? additionalPosProfit.evalPriceText : "");
        item.setUnfixedYenProfitLoss(additionalPosProfit != null ? additionalPosProfit.unrealizedFxPLText : "");
        item.setPipProfitLoss(additionalPosProfit != null ? additionalPosProfit.pipProfitText : "");
        item.setTotalProfitLoss(additionalPosProfit != null ? additionalPosProfit.evalPLText : "");

        // "1" when some order refers to this position, otherwise "0"; setOrderMap recomputes it
        // with the same test.
        item.setCheckSettlementFlag(settlementFlag ? "1" : "0");

        // The record's lock status must be non-null here, or building the row throws.
        item.setPositionLockStatus(position.getLockStatus().toString());

        return item;
    }
    /**
     * Null-to-empty toString shared by the row getters.
     */
    private static String hoge(Object o) {
        if (o != null) {
            return o.toString();
        } else {
            return "";
        }
    }
    public void addItem(PositionRecord2 p) {
        // Positions the condition rejects are dropped. The order test scans every value in
        // orderMap, so each added row costs one pass over the orders.
        if (condition == null || condition.isMatch(p)) {
            mItems.add(convertPos(p, positionProfitMap.get(p.getPositionId()), CollectionUtils.findFirst(orderMap.values(), order -> order.getPositionId().equals(p.getPositionId())) != null));
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // An index at or past the end yields null instead of an exception; a negative index still
        // throws from List.get.
        if (mItems.size() <= i) {
            return null;
        }
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes when rows are sorted or removed.
        return i;
    }

    public List<PositionListItem> getPositionListItemList() {
        return mItems;
    }

    @Override
    public View getView(final int i, View view) {
        PositionListItemLayout layout;
        // A reused view is cast directly, so it must be a layout this adapter created.
        if (view == null) {
            layout = new PositionListItemLayout(mContext);
            layout.setClickable(true);
            layout.setFocusable(true);
        } else {
            layout = (PositionListItemLayout) view;
        }
        // Listeners are set on every bind because a reused view now shows row i. The AdapterView
        // argument is null, and both position and id are i.
        layout.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(null, v, i, i);
            }
        });
        layout.setOnLongClickListener(v -> {
            if (mOnItemLongClickListener != null) {
                mOnItemLongClickListener.onItemLongClick(null, v, i, i);
            }
            // Returning true consumes the long press even when no listener is registered.
            return true;
        });

        layout.setPositionListItem(mItems.get(i));

        return layout;
    }

    /**
     * Drops every row whose position id is in ids; removing through the iterator keeps the loop
     * valid while the list shrinks.
     */
    public void removeItem(final Set<String> ids) {
        Iterator<PositionListItem> itor = mItems.iterator();
        while (itor.hasNext()) {
            PositionListItem item = itor.next();
            if (ids.contains(item.getPositionId())) {
                itor.remove();
            }
        }
    }

    /**
     * The rows are rebuilt from ps, so callers must pass the full position set: rows an earlier
     * condition filtered out were never kept.
     */
    public void setCondition(PositionListConditionHeaderView.ConditionForPositionList condition, Collection<PositionRecord2> ps) {
        this.condition = condition;
        setItems(ps);
    }

    /**
     * Replaces row i. When p fails the condition, the old row at i stays as it was. i must be
     * within the list.
     */
    public void setItem(int i, PositionRecord2 p) {
        if (condition == null || condition.isMatch(p)) {
            mItems.set(i, convertPos(p, positionProfitMap.get(p.getPositionId()), CollectionUtils.findFirst(orderMap.values(), order -> order.getPositionId().equals(p.getPositionId())) != null));
        }
    }

    /**
     * Clears first, so a null collection leaves the list empty. Each record then goes through
     * addItem's filter and lookups.
     */
    public void setItems(Collection<PositionRecord2> ps) {
        mItems.clear();
        if (ps == null) {
            return;
        }
        CollectionUtils.forEach(ps, p -> addItem(p));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) { mOnItemClickListener = listener; }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) { mOnItemLongClickListener = listener; }

    /**
     * Stores the map, then recomputes every held row's settlement flag against it.
     */
    public void setOrderMap(Map<String, Order> map) {
        this.orderMap = (map != null) ? map : new HashMap<>();
        for (int i = 0; i < mItems.size(); i++) {
            PositionListItem item = mItems.get(i);
            item.setCheckSettlementFlag(
                    CollectionUtils.findFirst(orderMap.values(), order -> order.getPositionId().equals(item.getPositionId())) == null ?
                            "0" : "1");
            mItems.set(i, item);
        }
    }

    /**
     * Stores the map, then refreshes the four profit texts of every held row; ids absent from the
     * map get "".
     */
    public void setPositionProfitMap(Map<String, AdditionalPosProfit> map) {
        this.positionProfitMap = (map != null) ? map : new HashMap<>();
        for (int i = 0; i < mItems.size(); i++) {
            PositionListItem item = mItems.get(i);
            AdditionalPosProfit additionalPosProfit = positionProfitMap.get(item.getPositionId());
            item.setEvaluationPrice(additionalPosProfit != null ? additionalPosProfit.evalPriceText : "");
            item.setUnfixedYenProfitLoss(additionalPosProfit != null ? additionalPosProfit.unrealizedFxPLText : "");
            item.setPipProfitLoss(additionalPosProfit != null ? additionalPosProfit.pipProfitText : "");
            item.setTotalProfitLoss(additionalPosProfit != null ? additionalPosProfit.evalPLText : "");
            mItems.set(i, item);
        }
    }

    /**
     * Each ordering breaks ties by execution time and then position id, so rows with unique ids
     * get a fixed order. Every row needs a non-null getSrc.
     */
    public void sort(SortOrder order) {
        Collections.sort(mItems, (item1, item2) -> {
            PositionRecord2 p1 = item1.getSrc();
            PositionRecord2 p2 = item2.getSrc();

            if (order == SortOrder.EXECDATE_DESC) {
                // Swapping p1 and p2 gives newest first; equal times then fall back to descending
                // position id.
                int c0 = p2.getExecTime().compareTime(p1.getExecTime());
                if (c0 != 0) return c0;
                return p2.getPositionId().compareTo(p1.getPositionId());

            } else if (order == SortOrder.EXECDATE_ASC) {
                int c0 = p1.getExecTime().compareTime(p2.getExecTime());
                if (c0 != 0) return c0;
                return p1.getPositionId().compareTo(p2.getPositionId());

            } else if (order == SortOrder.CP_ASC) {
                // Lower symbolSequence comes first: sequences 3 and 5 give -2, so the pair with
                // sequence 3 sorts ahead.
                int c0 = (int) (p1.getSymbolCode().symbolSequence - p2.getSymbolCode().symbolSequence);
                if (c0 != 0) return c0;
                int c1 = p1.getExecTime().compareTime(p2.getExecTime());
                if (c1 != 0) return c1;
                return p1.getPositionId().compareTo(p2.getPositionId());

            } else if (order == SortOrder.EXECPRICE_DESC) {
                // Highest price first, but equal prices fall back to oldest first, then ascending
                // id.
                int c0 = p2.getExecPrice().comparePrice(p1.getExecPrice());
                if (c0 != 0) return c0;
                int c1 = p1.getExecTime().compareTime(p2.getExecTime());
                if (c1 != 0) return c1;
                return p1.getPositionId().compareTo(p2.getPositionId());

            } else if (order == SortOrder.EXECPRICE_ASC) {
                int c0 = p1.getExecPrice().comparePrice(p2.getExecPrice());
                if (c0 != 0) return c0;
                int c1 = p1.getExecTime().compareTime(p2.getExecTime());
                if (c1 != 0) return c1;
                return p1.getPositionId().compareTo(p2.getPositionId());

            } else {
                // any other order falls back to newest first
                int c0 = p2.getExecTime().compareTime(p1.getExecTime());
                if (c0 != 0) return c0;
                return p2.getPositionId().compareTo(p1.getPositionId());
            }
        });
    }

    /**
     * code is the numeric key read by getByCode and parse; text is the label. The codes run 0 to 4
     * in declaration order, so index i of getTextArray is the label of code i.
     */
    public enum SortOrder {
        EXECDATE_DESC(0, "\u65b0\u3057\u3044\u9806"),
        EXECDATE_ASC(1, "\u53e4\u3044\u9806"),
        CP_ASC(2, "\u901a\u8ca8\u30da\u30a2\u9806"),
        EXECPRICE_DESC(3, "\u7d04\u5b9a\u4fa1\u683c\u306e\u9ad8\u3044\u9806"),
        EXECPRICE_ASC(4, "\u7d04\u5b9a\u4fa1\u683c\u306e\u4f4e\u3044\u9806"),
        ;

        public final int code;
        public final String text;

        SortOrder(int code, String text) {
            this.code = code;
            this.text = text;
        }

        /**
         * Linear search; an unknown code returns null.
         */
        public static SortOrder getByCode(int code) {
            for (SortOrder e : SortOrder.values()) {
                if (e.code == code) {
                    return e;
                }
            }
            return null;
        }

        public static String[] getTextArray() {
            List<String> list = new ArrayList<>();
            for (SortOrder e : SortOrder.values()) {
                list.add(e.text);
            }
            return list.toArray(new String[list.size()]);
        }

        /**
         * Non-numeric input, including null (which makes parseInt throw NumberFormatException),
         * returns null. For example, "3" gives EXECPRICE_DESC and "9" gives null.
         */
        public static SortOrder parse(String value) {
            try {
                return getByCode(Integer.parseInt(value));
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }
}
