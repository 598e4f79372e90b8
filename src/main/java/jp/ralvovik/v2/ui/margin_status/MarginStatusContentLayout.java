/*
 * Shows the account's margin figures as a fixed list of 17 labelled rows. setupView builds the
 * rows once with labels and hands them to the adapter. Later, updateDisplayValue fills the values
 * from the kaikei calculator result and the account margin info. onResumeScreen subscribes three
 * event sources that each trigger a refresh, and onPauseScreen and onDestroy dispose of those
 * subscriptions through one shared bag, so each resume starts with no earlier subscriptions left.
 */
package jp.ralvovik.v2.ui.margin_status;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AccountMargin;
import jp.ralvovik.model.KaikeiCalculator;
import jp.ralvovik.util.Message;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.layout.CustomListView;

// 余力情報
@SuppressLint("ViewConstructor")
public class MarginStatusContentLayout extends BaseContentGroupLayout {

    /**
     * Tag for log.
     **/
    private static final String TAG = "MarginStatusContentLayout";

    /**
     * Adapter.
     **/
    private MarginStatusAdapter mMarginStatusAdapter;

    /**
     * Data list.
     **/
    private ArrayList<MarginStatusInfo> mMarginStatusList;

    private CustomListView mListView = null;

    private final  int MAX_NUM = 20;

    /** メッセージ受信用のコールバック */
    private Message.DisposableBag handlers = new Message.DisposableBag();

    public MarginStatusContentLayout(MainActivity mainActivity) {
        super(mainActivity);

        setTitle(R.string.MENUITEM_MARGIN_STATE);
        setRequireLogin(true);
        setEnabledFXService(false);
        setShowSecondBar(false);
        setRootScreenId(17);

        setupView();
    }

    /**
     * Runs from the constructor, so it depends on the list view with id list_rate being findable
     * at that point; the cast and setAdapter are not null-checked.
     */
    private void setupView() {
        // get listview
        mListView = (CustomListView) findViewById(R.id.list_rate);
        // set adapter
        mMarginStatusAdapter = new MarginStatusAdapter(getContext());
        // create list
        mMarginStatusList = new ArrayList<>();
        // assign
        mListView.setAdapter(mMarginStatusAdapter);

        // build list
        int[] listId = new int[17];
        // Row order is the contract with updateDisplayValue, which writes values by these same
        // indexes; for example, index 5 is the maintenance ratio label and receives
        // getEffectiveRatio. Adding, removing or reordering a row means changing both places and
        // the array size.
        listId[0] = R.string.MARGIN_STATE_CASH_AMOUNT;
        listId[1] = R.string.MARGIN_STATE_RECEIVED_MARGIN;
        listId[2] = R.string.MARGIN_STATE_ORDER_REQUIRED_MARGIN;
        listId[3] = R.string.MARGIN_STATE_ON_ORDER_REQUIRD_MARGIN;
        listId[4] = R.string.MARGIN_STATE_TOTAL_PROFIT_LOSS;
        listId[5] = R.string.MARGIN_STATE_MARGIN_MAINTENANCE_RATIO;
        listId[6] = R.string.MARGIN_STATE_ORDER_CAPACITY;
        listId[7] = R.string.MARGIN_STATE_PAYMENT_POSSIBLE_AMOUNT;
        listId[8] = R.string.MARGIN_STATE_PAYMENT_SCHEDULED_AMOUNT;
        listId[9] = R.string.MARGIN_STATE_POSITION_PROFITLOSS;
        listId[10] = R.string.MARGIN_STATE_OPEN_SWAP_PROFITLOSS;
        listId[11] = R.string.MARGIN_STATE_ALARM_BASE_AMOUNT;
        listId[12] = R.string.MARGIN_STATE_LOSSCUT_BASE_AMOUNT;
        listId[13] = R.string.MARGIN_STATE_NOW_LEVERAGE;
        listId[14] = R.string.MARGIN_STATE_MARGIN_CALL_AMOUNT;
        listId[15] = R.string.MARGIN_STATE_APPROPRIATION_AMOUNT;
        listId[16] = R.string.MARGIN_STATE_INSUFFICIENT_AMOUNT;
        // Rows are appended in index order, so add(id, item) places row id at position id.
        for (int id = 0; id < listId.length; id++) {
            MarginStatusInfo item = new MarginStatusInfo();
            item.setLabel(getString(listId[id]));
            mMarginStatusList.add(id, item);
        }
        mMarginStatusAdapter.setItems(mMarginStatusList);
    }

    private void updateDisplayValue() {

        KaikeiCalculator.KaikeiResult result = mMainActivity.raptor.kaikeiCalculator.result;
        AccountMargin.MarginInfo info = mMainActivity.raptor.accountMargin.info;

        // If either data source has not produced data yet, every row's value is blanked instead of
        // showing stale numbers.
        if (result == null || info == null) {
            for (MarginStatusInfo item : mMarginStatusList) {
                item.setValue("");
            }
        } else {
            // Values come from two sources. Rows 0, 8 and 14 to 16 read the account margin info,
            // and the others read the calculator result. Ratios and swap use formatDecimal, while
            // amounts use formatAmount.
            mMarginStatusList.get(0).setValue(info.getCashAmount().formatAmount());
            mMarginStatusList.get(1).setValue(result.getEffectiveMargin().formatAmount());
            mMarginStatusList.get(2).setValue(result.getRequiredMargin().formatAmount());
            mMarginStatusList.get(3).setValue(result.getUsedMargin().formatAmount());
            mMarginStatusList.get(4).setValue(result.getEvaluationLoss().formatAmount());
            mMarginStatusList.get(5).setValue(result.getEffectiveRatio().formatDecimal());
            mMarginStatusList.get(6).setValue(result.getOrderableAmount().formatAmount());
            mMarginStatusList.get(7).setValue(result.getWithdrawableAmount().formatAmount());
            mMarginStatusList.get(8).setValue(info.getPaymentScheduledAmount().formatAmount());
            mMarginStatusList.get(9).setValue(result.getPositionLoss().formatAmount());
            mMarginStatusList.get(10).setValue(result.getUnrealizedSwap().formatDecimal());
            mMarginStatusList.get(11).setValue(result.getAlertBase().formatAmount());
            mMarginStatusList.get(12).setValue(result.getLosscutBase().formatAmount());
            mMarginStatusList.get(13).setValue(result.getLeverageRatio().formatDecimal());
            mMarginStatusList.get(14).setValue(info.getMarginCallAmount().formatAmount());
            mMarginStatusList.get(15).setValue(info.getAppropriationAmount().formatAmount());
            mMarginStatusList.get(16).setValue(info.getInsufficientAmount().formatAmount());
            // The list object itself is passed again so that setItems calls notifyDataSetChanged
            // and the visible rows redraw with the new values.
            mMarginStatusAdapter.setItems(mMarginStatusList);
        }
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.rate_base, null);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the subscriptions stops callbacks from reaching a destroyed screen.
        handlers.disposeAll();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Pairs with onResumeScreen, so a pause-then-resume cycle does not stack duplicate
        // subscriptions.
        handlers.disposeAll();
    }

    @Override
    public void onResumeScreen() {
        // Any change in account margin, in the calculator or on the root event source redraws
        // every row, because each callback rebuilds all 17 values.
        Message.Disposable h1 = mMainActivity.raptor.accountMargin.eventBus.subscribe(v -> updateDisplayValue());
        Message.Disposable h2 = mMainActivity.raptor.kaikeiCalculator.eventBus.subscribe(v -> updateDisplayValue());
        Message.Disposable h4 = mMainActivity.raptor.subscribe(v -> updateDisplayValue());
        handlers.add(h1);
        handlers.add(h2);
        handlers.add(h4);
    }

}
