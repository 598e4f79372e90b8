/*
 * Lists positions whose swap profit/loss is nonzero, lets the user check rows and opens a
 * confirmation screen with the checked position IDs and amounts. The constructor restores a saved
 * sort order, and setupView wires the condition header, the list adapter, the totals and the
 * execute button. onResumeScreen subscribes to connection messages and position-cache
 * notifications. onPauseScreen and onDestroy dispose those subscriptions and hide the progress
 * dialog, and onDestroy also saves the search condition. refreshSwapTransferList rebuilds the
 * adapter from the cache, sorts it and refreshes the totals.
 */
package jp.ralvovik.v2.ui.swap_transfer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.PositionCache;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.util.Tuple2;

/**
 * スワップ振替一覧画面
 */
@SuppressLint("ViewConstructor")
public class SwapTransferListContentLayout extends BaseContentGroupLayout {

    private static final String TAG = "SwapTransferListContentLayout";
    /**
     * Holds the subscriptions added in onResumeScreen; disposing them on pause and destroy stops
     * cache and connection handlers from touching views while the screen is inactive.
     */
    private final Message.DisposableBag handlerList = new Message.DisposableBag();
    /**
     * Dismissed and set back to null by hideProgress, which checks for null first.
     */
    private AlertDialog progressDialog;//プログレスダイアログ
    SearchConditionHeader conditionHeader; //検索条件ヘッダ
    CustomListView listView;
    SwapTransferListAdapter adapter;
    private TextView totalCount;
    private TextView totalAmount;
    private Button executeButton;
    /**
     * One sort order shared by the header listener, the insert notification and the full refresh,
     * so every re-sort uses the same order.
     */
    SwapTransferListAdapter.SortOrder sortOrder;

    public SwapTransferListContentLayout(MainActivity context) {
        super(context);
        setRequireLogin(true);
        setEnabledFXService(false);
        setShowSecondBar(false);
        setRootScreenId(55); // この画面をルート画面とする
        setTitle(R.string.MENUITEM_SWAP_TRANSFER); // タイトル

        // Fallback used when the saved settings are missing or hold no sortOrder entry.
        sortOrder = SwapTransferListAdapter.SortOrder.EXECDATE_DESC;//デフォルトは約定日時の降順でソート

        // アプリ設定から前回のソート設定情報を復元する
        Map savedSearchCond = context.getFXManager().getAppSettings().getViewSettings("SWAPTRANSFER");
        // Both null checks are needed because casting a missing value to int would unbox null and
        // throw.
        if (savedSearchCond != null && savedSearchCond.get("sortOrder") != null) {
            int sortCode = (int) savedSearchCond.get("sortOrder");
            sortOrder = SwapTransferListAdapter.SortOrder.getByCode(sortCode);
        }

        // The saved map may be null here; it is passed on to the condition header unchanged.
        setupView(savedSearchCond);
    }

    private void setupView(Map searchCond) {
        totalCount = (TextView) findViewById(R.id.total_count);
        // Placeholder totals stay until the summary listener or refreshSummary overwrites them.
        totalCount.setText("0\u4ef6");

        totalAmount = (TextView) findViewById(R.id.total_amount);
        totalAmount.setText("0\u5186");

        //実行ボタン
        executeButton = (Button) findViewById(R.id.execute_button);
        getThemeManager().formatOrderExecutionButton(executeButton);
        // Stays disabled until a summary reports a checked count above zero.
        executeButton.setEnabled(false);
        executeButton.setOnClickListener((v) -> {
            //スワップ振替確認画面へ
            Map<String, Dates.IntField> swapTransfers = new HashMap<>();
            // Only checked rows are collected; keying by position ID means a repeated ID keeps
            // only the last amount.
            for (SwapTransferListAdapter.Item item : adapter.getItemList()) {
                if (item.isChecked()) {
                    swapTransfers.put(item.getPositionId(), item.getAmount());
                }
            }
            openNextScreen(new SwapTransferConfirmViewLayout(getMainActivity(), swapTransfers), null);
        });

        //リストの条件設定
        conditionHeader = new SwapTransferListConditionHeaderView(getContext(), searchCond);
        //ソート順項目
        List<SortOrderItem> sortOrderItemList = new ArrayList<>();
        // One SortOrderItem per SortOrder constant, with the code as key and the enum itself as
        // data, which onChangeOrder later casts back.
        CollectionUtils.forEach(Arrays.asList(SwapTransferListAdapter.SortOrder.values()), item ->
                sortOrderItemList.add(new SortOrderItem(item.code, item, item.text))
        );
        conditionHeader.setSortOrderItems((SortOrderItem[]) sortOrderItemList.toArray(new SortOrderItem[sortOrderItemList.size()]));
        //ソート順項目デフォルト値
        conditionHeader.setSortOrderSelectedItem(sortOrder.text, sortOrder.code);
        conditionHeader.setConditionHeaderListener(new SearchConditionHeader.ConditionHeaderListener() {
            @Override
            public void onChangeOrder(SortOrderItem sortOrderItem) {
                // This cast holds because every item's data was set to a SortOrder constant when
                // the items were built.
                sortOrder = (SwapTransferListAdapter.SortOrder) sortOrderItem.data;
                adapter.sort(sortOrder);
                adapter.notifyDataSetChanged();
                // Jumps back to the first row after re-sorting so the view does not keep an old
                // scroll offset.
                listView.setSelection(0);

                SwapTransferListConditionHeaderView.ConditionForSwapTransferList conditionForSwapTransferList = (SwapTransferListConditionHeaderView.ConditionForSwapTransferList) conditionHeader.getCondition();
                // Stores the new order in the header's condition object, which onDestroy passes to
                // saveCondition.
                conditionForSwapTransferList.sortOrder = sortOrder;
            }

            @Override
            public void onClickCondition() {
                // The input screen receives the current condition and a callback that writes the
                // edited condition back into the header; its root screen is set to this screen.
                BaseContentGroupLayout next = new SwapTransferListConditionHeaderView.SwapTransferListConditionInputLayout(getMainActivity(),
                        conditionHeader.getCondition(), condition -> conditionHeader.setCondition(condition));
                next.setRootScreenId(getScreenId());
                openNextScreen(next, null);
            }

            @Override
            public void onResetCondition() {
                // 検索条件リセットの時
                refreshSwapTransferList(false);
            }
        });
        LinearLayout listHeader = (LinearLayout) findViewById(R.id.swap_transfer_list_header);
        listHeader.addView(conditionHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //listViewの設定
        listView = (CustomListView) findViewById(R.id.swap_transfer_list_view);
        listView.setScrollContainer(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // ChildViewがFocusを取らない場合のみListViewがFocusを取る
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        //リストが空っぽの場合のViewを設定
        LinearLayout emptyView = (LinearLayout) findViewById(R.id.swap_transfer_list_empty_view);
        // 奇数行の背景色を設定
        emptyView.getChildAt(0).setBackgroundColor(getMainActivity().getThemeManager().getColorFromKey("BASE_LIST_ROW_COLOR_ODD"));
        // The empty view is shown whenever the adapter reports no rows.
        listView.setEmptyView(emptyView);

        adapter = new SwapTransferListAdapter(getContext());
        // No position records are passed at setup; they arrive through refreshSwapTransferList.
        adapter.setCondition((SwapTransferListConditionHeaderView.ConditionForSwapTransferList) conditionHeader.getCondition(), null);

        // Updates the same three widgets as refreshSummary, enabling the button only when the
        // checked count is positive.
        adapter.setOnSummaryChangedListener((Dates.IntField countSummary, Dates.IntField amountSummary) -> {
            totalCount.setText(String.format("%s件", countSummary.toGroupedString()));
            totalAmount.setText(String.format("%s円", amountSummary.toGroupedString()));
            executeButton.setEnabled((int) countSummary.value > 0);
        });

        listView.setAdapter(adapter);
    }


    @Override
    public View onCreateContentLayout(Bundle data) {
        // Inflated without a parent, so the base class decides where the content view is attached.
        return LayoutInflater.from(getContext()).inflate(R.layout.swap_transfer_list_layout, null);
    }

    @Override
    public void onBackFromNextScreen(Object sender) {
        super.onBackFromNextScreen(sender);
        // A non-null sender is taken to mean the next screen changed something, so checked rows
        // are reset before reloading.
        boolean needClearSelection = sender != null; // 遷移先で選択値更新が必要な場合はリセット
        refreshSwapTransferList(needClearSelection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SwapTransferListConditionHeaderView.ConditionForSwapTransferList searchCond = (SwapTransferListConditionHeaderView.ConditionForSwapTransferList) conditionHeader.getCondition();
        // The condition is saved before handlers are disposed, so the current sort order and
        // filters survive the screen being destroyed.
        searchCond.saveCondition(getFXManager().getAppSettings());
        handlerList.disposeAll();
        hideProgress();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        handlerList.disposeAll();
        hideProgress();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        AppContext raptor = getMainActivity().raptor;

        // Only "connected" triggers a full reload; every message, whatever its name, hides the
        // progress dialog afterwards.
        handlerList.add(raptor.subscribe(m -> {
            switch (m.name) {
                case "connected":
                    refreshSwapTransferList(false);
                    break;
                case "disconnected":
                    break;
                case "reconnecting":
                    break;
                case "cantreconnect":
                    break;
                default:
                    break;
            }
            hideProgress();
        }));
        //ローカルの建玉キャッシュが更新された場合
        handlerList.add(raptor.positionCache.notifier.subscribe(rec -> {
            boolean updated = false;
            switch (rec.name) {
                case "insert":
                    PositionCache.PositionRecord2 insertPos = (PositionCache.PositionRecord2) rec.extra;
                    // Inserted positions with zero swap are ignored; accepted ones are added and
                    // the whole list is re-sorted.
                    if ((int) insertPos.getSwapProfitLoss().value != 0) {
                        updated = adapter.addItem(insertPos) | updated;
                        adapter.sort(sortOrder);
                    }
                    break;
                case "update":
                    PositionCache.PositionRecord2 updatePos = (PositionCache.PositionRecord2) rec.extra;
                    // A position whose swap drops to zero no longer qualifies, so it is removed
                    // instead of updated; updates do not re-sort.
                    if ((int) updatePos.getSwapProfitLoss().value != 0) {
                        updated = adapter.updateItem(updatePos) | updated;
                    } else {
                        updated = adapter.removeItem(updatePos.getPositionId()) | updated;
                    }
                    break;
                case "remove":
                    // Removals arrive as an array; collecting the IDs into a set collapses
                    // duplicates and allows a single removeItems call.
                    PositionCache.PositionRecord2[] removePoss = (PositionCache.PositionRecord2[]) rec.extra;
                    Set<String> ids = new HashSet<>();
                    for (PositionCache.PositionRecord2 p : removePoss) {
                        ids.add(p.getPositionId());
                    }
                    updated = adapter.removeItems(ids) | updated;
                    break;
                default:
                    // Unknown notification names return early, skipping the redraw and the summary
                    // refresh.
                    return;
            }
            // Redraws and recalculates the totals only when an adapter call reported a change.
            if (updated) {
                adapter.notifyDataSetChanged();
                refreshSummary();
            }
        }));
    }

    private void refreshSummary() {
        // first carries the checked count and second the amount; for example, a count of 0
        // disables the execute button.
        Tuple2<Dates.IntField, Dates.IntField> summary = adapter.calcSummary();
        totalCount.setText(String.format("%s件", summary.first.toGroupedString()));
        totalAmount.setText(String.format("%s円", summary.second.toGroupedString()));
        executeButton.setEnabled((int) summary.first.value > 0);
    }

    final void refreshSwapTransferList(boolean clearSelection) {
        AppContext raptor = getMainActivity().raptor;
        // When logged out, the list is left as it is.
        if (raptor.userInfo.isLoggedOut()) {
            return;
        }
        if (clearSelection) {
            adapter.resetSelection();
        }

        // Applies the same nonzero-swap rule as the cache notifications, so a full reload and
        // incremental updates show the same set of positions.
        adapter.setCondition((SwapTransferListConditionHeaderView.ConditionForSwapTransferList) conditionHeader.getCondition(),
                CollectionUtils.filter(raptor.positionCache.positions.values(), (PositionCache.PositionRecord2 rec) ->
                        (int) rec.getSwapProfitLoss().value != 0));

        adapter.sort(sortOrder);
        adapter.notifyDataSetChanged();

        refreshSummary();
        // Scrolls to the top so the reloaded list starts from its first row.
        listView.setSelection(0);
    }
}
