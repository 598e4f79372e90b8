/*
 * Turns a button into a currency-pair picker. The constructor takes a snapshot of the symbol codes
 * of order settings flagged for display. A click then builds a popover listing the matching pairs
 * from the market data, optionally led by an "all pairs" entry. The popover's size depends on
 * screen size and orientation, unless shrinking is requested. A selection is mapped back to a
 * CurrencyPair and passed to the listener. The items list and mCPList are built in the same loop,
 * so their positions line up after the optional leading entry.
 */
package jp.ralvovik.v2.ui.common;

import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.welsavex.lib.view.ScreenUtils;
import com.welsavex.lib.view.TouchGestureListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import popover.Popover;

public class CurrencyPairPopoverHelper {

    public static interface OnSelectedCurrencyPairListener {
        void onSelectedCurrencyPair(CurrencyPair cp);
    }

    private MainActivity mMainActivity;
    private View mAnchorBtn;
    private OnSelectedCurrencyPairListener mListener;
    private boolean mIsGetAll = false;
    private List<CurrencyPair> mCPList = null;
    private boolean doShrink = false;

    /**
     * Its order sets the order of the rows. It starts empty, is filled from the settings in the
     * constructor, and can be replaced by setMySymbolCodes.
     */
    private int[] mySymbolCodes = new int[0];

    public CurrencyPairPopoverHelper(MainActivity mainActivity, View anchorButton,
                                     OnSelectedCurrencyPairListener listener) {
        this(mainActivity, anchorButton, listener, false);
    }

    public CurrencyPairPopoverHelper(MainActivity mainActivity, View anchorButton,
                                     OnSelectedCurrencyPairListener listener, boolean isGetAll) {
        mMainActivity = mainActivity;
        mAnchorBtn = anchorButton;
        TouchGestureListener.attachTo(mAnchorBtn);
        mAnchorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the focused view first ends any editing that is in progress before the
                // popover takes over the screen.
                View view = mMainActivity.getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                }
                try {
                    CurrencyPairPopoverHelper.this.showPopover();
                } catch (Exception exc) {
                    Log.e(getClass().getSimpleName(), "show CP Popover Exception: " + exc.getMessage());
                }
            }
        });

        mListener = listener;
        mIsGetAll = isGetAll;
        // A snapshot taken once. Later changes to the display flags are not seen unless
        // setMySymbolCodes is called.
        mySymbolCodes = getMySymbolCodes();
    }

    /**
     * Keeps the settings whose display flag is true and maps them to their symbol codes,
     * preserving the settings order.
     */
    private int[] getMySymbolCodes() {
        // symbol codes of the displayed order settings
        List<OrderSettings> filtered = CollectionUtils.filter(
                mMainActivity.getFXManager().getAppSettings().getCurrencyPairs(),
                new CollectionUtils.Predicate<OrderSettings>() {
                    @Override
                    public boolean apply(OrderSettings order) {
                        return order.display;
                    }
                });

        return CollectionUtils.mapToInts(filtered, new CollectionUtils.IntMapper<OrderSettings>() {
            @Override
            public int getInt(OrderSettings from) {
                return from.symbolCode;
            }
        });
    }

    public static void setupCPPopoverInstance(MainActivity mainActivity, View view,
                                                OnSelectedCurrencyPairListener listener) {
        // The instance is not returned. It stays reachable only through the click listener set on
        // the view.
        new CurrencyPairPopoverHelper(mainActivity, view, listener);
    }

    public static void setupCPPopoverInstance(MainActivity mainActivity, View view,
                                              boolean isGetAll, OnSelectedCurrencyPairListener listener) {
        new CurrencyPairPopoverHelper(mainActivity, view, listener, isGetAll);
    }

    public void setMySymbolCodes(int[] symbolCodes) {
        mySymbolCodes = symbolCodes;
    }

    public void setShrink(boolean b) {
        doShrink = b;
    }

    public synchronized void showPopover() {
        // Blocks further clicks on the anchor while the list is built. The empty-list return below
        // restores clickability.
        mAnchorBtn.setClickable(false);
        final List<String> popupItems = new ArrayList<>();

        if (mIsGetAll) {
            // When present, this entry takes index 0 and shifts every pair's popover index up by
            // one.
            popupItems.add(mMainActivity.getString(R.string.CONDITION_ALL_CURRENCYPAIR));
        }

        final AppContext pushManager = mMainActivity.raptor;
        List<CurrencyPair> currencyPairs = new ArrayList<>();

        // symbolCodeの通貨ペアごとにループ
        for (final int symbolCode : mySymbolCodes) {
            // masterデータから同じ通貨ペアを見つける 名前追加
            CurrencyPair cp = CollectionUtils.findFirst(Arrays.asList(pushManager.marketData.pairs), new CollectionUtils.Predicate<CurrencyPair>() {
                @Override
                public boolean apply(CurrencyPair cp) {
                    return cp.symbolCode == symbolCode;
                }
            });
            if (cp != null) {
                currencyPairs.add(cp);
                popupItems.add(cp.getDisplayText());
            }
        }
        mCPList = currencyPairs;

        // When no codes match, nothing is shown and the anchor is made clickable again.
        if (mCPList == null || mCPList.isEmpty()) {
            mAnchorBtn.setClickable(true);
            return;
        }

        mMainActivity.getHelper().dismissPopover();

        int w = ScreenUtils.getScreenWidth(mMainActivity);
        int h = ScreenUtils.getScreenHeight(mMainActivity);

        // The default is 90% by 80% in portrait and 80% by 50% in landscape. For example,
        // 1080x1920 in portrait gives 972x1536.
        int popoverW = (int) (w * 0.9);
        int popoverH = (int) (h * 0.8);

        if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            popoverW = (int) (w * 0.8);
            popoverH = (int) (h * 0.5);
        }

        // set popover's height to a fixed number of rows
        if (mAnchorBtn != null) {
            float scale = mMainActivity.getApplicationContext().getResources().getDisplayMetrics().density;
            if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                popoverH = (int) (48 * scale * 4);
            } else {
                popoverH = (int) (47 * scale * 7);
            }
        }

        Popover popover;
        if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            popover = mMainActivity.getHelper().createPopover(null, popupItems, Gravity.RIGHT, mAnchorBtn);
        } else {
            popover = mMainActivity.getHelper().createPopover(null, popupItems, Gravity.LEFT, mAnchorBtn);
        }
        popover.setWidth(popoverW);
        // With shrink set, the height is left unset, so the computed height is not applied.
        if (!doShrink) {
            popover.setHeight(popoverH);
        }

        final CurrencyPairPopoverHelper self = this;
        popover.setOnGridItemClickListener((av, v, index, arg3, isContain) -> {
            CurrencyPair cp;
            int selectedIndex = index;
            // With the "all" entry, index 0 builds a CurrencyPair whose only JSON field is
            // symbolText. Index n then maps to mCPList[n-1]. Without the entry, the index maps
            // directly.
            if (mIsGetAll) {
                if (selectedIndex == 0) {
                    Dates.JsonReader json = new Dates.JsonReader();
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj.put("symbolText", mMainActivity.getString(R.string.CONDITION_ALL_CURRENCYPAIR));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    json.json = jObj;
                    cp = new CurrencyPair();
                    CurrencyPair.populate(cp, json);
                } else {
                    cp = self.mCPList.get(selectedIndex - 1);
                }
            } else {
                cp = self.mCPList.get(selectedIndex);
            }

            if (mListener != null) {
                mListener.onSelectedCurrencyPair(cp);
            }
        });
        // The vertical offset is one 47dp row in pixels. The horizontal offset is the popover
        // width plus 20.
        int perpixel = (int) (47 * mMainActivity.getApplicationContext().getResources().getDisplayMetrics().density);
        popover.showWithOffset(mAnchorBtn, popoverW + 20, perpixel);
    }
}
