/*
 * Shows the user's currency pairs in a drag-sortable list where each row can be moved and switched
 * on or off, then writes the new order and display flags back into the app settings.
 * onCreateContentLayout must run before onStartScreen, because it creates the adapter that
 * onStartScreen fills in settings order. A drop reorders the shared list in place and gives it to
 * the adapter again, while a switch changes the same CurrencyPairInfo objects directly. Leaving by
 * back or destroy saves once and then discards the list.
 */
package jp.ralvovik.v2.ui.currency_pair_setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.currency_pair_setting.adapter.CurrencyPairAdapter;
import jp.ralvovik.v2.ui.currency_pair_setting.data.CurrencyPairInfo;

@SuppressLint("ViewConstructor")
public class CurrencyPairContentLayout extends BaseContentGroupLayout {

    private static final String TAG = CurrencyPairContentLayout.class.getSimpleName();

    private ArrayList<CurrencyPairInfo> mCPList;
    private DragSortListView mCurrListView;
    private CurrencyPairAdapter mCurrAdapter;
    private DragSortListView.DropListener mOnDropListener;

    public CurrencyPairContentLayout(MainActivity activity) {

        super(activity);

        this.setEnabledFXService(false);
        this.setTitle(R.string.MENUITEM_CURRENCY_PAIR_SETTING);
        this.setShowSecondBar(false);
        this.setEnabledTopRightBtn(false);
    }

    /**
     * Moves the dragged row inside mCPList and hands the list to the adapter again, because the
     * adapter keeps its own array copy and would not see the move otherwise.
     */
    private DragSortListView.DropListener createOnDropListener() {

        return new DragSortListView.DropListener() {

            @Override
            public void drop(int from, int to) {

                if (from != to) {
                    CurrencyPairInfo item = (CurrencyPairInfo) mCPList.get(from);
                    // Moving down, the item is first inserted after the target, and remove then
                    // drops the first occurrence, which is the original still at from: for
                    // [A,B,C,D] with from 1 and to 3 this gives [A,B,C,D,B] and then [A,C,D,B].
                    // Moving up, removing first and then inserting at to works directly: from 3 to
                    // 1 gives [A,D,B,C].
                    if (from < to) {
                    	mCPList.add(to + 1, item);
                    	mCPList.remove(item);

                    } else {
                    	mCPList.remove(item);
                    	mCPList.add(to, item);
                    }
                    mCurrAdapter.setData(mCPList);
                }
            }
        };

    }
    /**
     * Pairs each row with the stored OrderSettings whose symbol code text matches, gives that
     * setting the row's position as sortOrder and the row's display flag, and saves the result.
     * Rows with no matching setting are skipped, and only matched settings go into the saved list.
     * An empty or discarded list saves nothing.
     */
    private void saveSetting() {

        if (mCPList == null || mCPList.size() == 0) {
            return;
        }

        // 注文設定取得
        final AppSettings appSettings = this.getFXManager().getAppSettings();
        List<OrderSettings> orderList = new ArrayList<OrderSettings>();
        for (int sortNum = 0; sortNum < mCPList.size(); sortNum++) {
            final CurrencyPairInfo temp = mCPList.get(sortNum);

            // 現在設定保持しているか
            final OrderSettings mSetting = CollectionUtils.findFirst(appSettings.getCurrencyPairs(), new CollectionUtils.Predicate<OrderSettings>() {
				@Override
				public boolean apply(OrderSettings value) {
					return String.valueOf(value.symbolCode).equals(temp.getSymbolCode());
				}
			});
            if (mSetting == null) {
                continue;
            }

            // 並べ替えた通過ペア順に更新
            mSetting.sortOrder = sortNum;
            mSetting.display = temp.getIsDisplay();
            orderList.add(mSetting);
        }

        // 注文設定保存
        appSettings.setCurrencyPairs(orderList);
    }

    /**
     * ツールバーで戻るボタンが押下された時、設定を保存する
     */
    @Override
    public void onBackToPreviousScreen() {

    	super.onPauseScreen();
        this.saveSetting();
        // Nulling the list makes a later saveSetting, for example from onDestroy, return early
        // instead of saving a second time.
        if (mCPList != null) {
            mCPList.clear();
            mCPList = null;
        }
    }

    /**
     * ユーザーの操作によってコンテナグループに配置されるレイアウトを生成する処理を実装する
     *
     * @param bundle バンドル
     *
     * @return コンテナグループに配置されるレイアウト
     */
    @Override
	public View onCreateContentLayout(Bundle bundle) {

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.currency_pair, null);

        mCurrListView = (DragSortListView) view.findViewById(R.id.draglist);
        mCurrListView.setDivider(new ColorDrawable(this.getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR")));
        mCurrListView.setDividerHeight(1);

        mCurrAdapter = new CurrencyPairAdapter(this.getContext());
        mCurrListView.setAdapter(mCurrAdapter);

        mOnDropListener = this.createOnDropListener();
        mCurrListView.setDropListener(mOnDropListener);

        return view;
    }

    @Override
    public void onDestroy() {

    	super.onDestroy();
        this.saveSetting();
        if (mCPList != null) {
            mCPList.clear();
            mCPList = null;
        }
    }

    @Override
    public void onStartScreen() {

        // The list is created before the market data check, so when no pairs are loaded the screen
        // keeps an empty list, the adapter is not updated, and saveSetting later saves nothing.
        mCPList = new ArrayList<CurrencyPairInfo>();

        final AppContext raptor = getMainActivity().raptor;
        if (raptor.marketData.pairs == null) {
            return;
        }

        List<OrderSettings> currencyPairs = this.getFXManager().getAppSettings().getCurrencyPairs();
        for (OrderSettings setting : currencyPairs) {
            // A setting whose code is not found in the market data gets no row.
            CurrencyPair cp = raptor.marketData.getPairByCode(setting.symbolCode);

            if (cp == null) {
                continue;
            }

            CurrencyPairInfo info = new CurrencyPairInfo(cp.symbolCodeText, cp.symbolText, setting.display);
            mCPList.add(info);
        }

        mCurrAdapter.setData(mCPList);
    }
}
