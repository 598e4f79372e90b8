/*
 * Lists the open positions of one currency pair and one side, lets the user check positions and
 * pick a lot amount for each, and totals the selection in a footer. The outer class owns
 * checkedSet (checked position ids) and lotAmountMap (chosen lots per id), and both the adapter
 * and the row views read and change them. Subscriptions made in onResumeScreen rebuild the list on
 * position-cache, calculator and connection events, and they are disposed on pause and destroy.
 * The order button passes the checked positions that have a positive lot amount to the close-order
 * screen.
 */
package jp.ralvovik.v2.ui.bulk_settlement_order;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.welsavex.lib.picker.PickerCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.KaikeiCalculator;
import jp.ralvovik.model.PositionCache;
import jp.ralvovik.ui.CheckableImageView;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.order.close.CloseOrderLayout;

public class BulkSettlementOrderContentLayout extends BaseContentGroupLayout {

    private static final String TAG = BulkSettlementOrderContentLayout.class.getSimpleName();
    private CheckableImageView checkAll;
    /**
     * Package-private so that row views can reach it through outerLayout() to refresh the footer.
     */
    BulkSettlementOrderAdapter mBulkSettlementOrderAdapter;

    private TextView mPositionNum;
    private TextView mPositionSum;
    private TextView mAverageNum;

    private ListView mListView;
    private Button mOrderOK;

    /**
     * Collects the subscriptions made in onResumeScreen so they can all be disposed in one call.
     */
    private Message.DisposableBag handlers = new Message.DisposableBag();

    /**
     * Ids of checked positions; null until the first setPositionList call, which fills it with
     * every listed position.
     */
    private Set<String> checkedSet = null;


    private CurrencyPair currencyPair;
    private Dates.BuySellType side;

    public BulkSettlementOrderContentLayout(MainActivity mainActivity, String symbolCode, String side) {
        super(mainActivity);

        mListView = null;
        // The pair is resolved from its code text once; its symbolCode filters the list and its
        // decimalEffectiveDigit sets the scale of the average price.
        currencyPair = getMainActivity().raptor.marketData.getPairByCodeText(symbolCode);
        this.side = Dates.BuySellType.parseCode(side);

        setRequireLogin(true);
        setEnabledFXService(false);
        setRootScreenId(40);
        setShowSecondBar(false);
        setupView();
        setTitle("一括決済注文");
    }

    private void setupView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout layout = findViewById(R.id.layout_list_header);
        View headerView = inflater.inflate(R.layout.bulk_settlement_order_header, null);
        // Header and footer views are inflated into placeholder containers of the list layout, and
        // the footer supplies the total fields and the order button.
        layout.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout layoutFooter = findViewById(R.id.layout_list_footer);
        View footerView = inflater.inflate(R.layout.bulk_settlement_order_footer, null);
        layoutFooter.addView(footerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        View header = findViewById(R.id.currency_header);
        header.setBackgroundColor(getThemeManager().getColorFromKey("ORDER_HEADER_BACKGROUND_COLOR"));

        mPositionNum = footerView.findViewById(R.id.position_number);
        mPositionSum = footerView.findViewById(R.id.position_sum);
        mAverageNum = footerView.findViewById(R.id.average_num);

        mBulkSettlementOrderAdapter = new BulkSettlementOrderAdapter(getMainActivity());

        mListView = findViewById(R.id.listview);
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.setAdapter(mBulkSettlementOrderAdapter);

        mOrderOK = footerView.findViewById(R.id.btn_bulk_settlement_order_ok);
        // The button label starts with the side's label, since the screen only shows positions of
        // that side.
        mOrderOK.setText(String.format("%s 一括決済注文画面へ", side.label));
        getThemeManager().formatOrderExecutionButton(mOrderOK);

        BulkSettlementOrderContentLayout that = this;
        mOrderOK.setOnClickListener(v -> {
            if (checkedSet.isEmpty()) {
                return;
            }
            // 選択された全ポジションの注文情報を開く
            Map<String, Dates.IntField> selectedMap = new HashMap<>();
            // Loops over a copy of the checked ids and keeps only those still in the position
            // cache with a chosen lot amount above zero; for example, checked A=3 and B=0 sends
            // only A.
            for (String positionId : new ArrayList<>(checkedSet)) {
                Dates.IntField amount = lotAmountMap.get(positionId);
                if (this.getMainActivity().raptor.positionCache.positions.containsKey(positionId) &&
                        (int) amount.value > 0  ) {
                    selectedMap.put(positionId, amount);
                }
            }
            // When no checked position qualifies, no screen is opened.
            if (!selectedMap.isEmpty()) {
                Bundle extras = new Bundle();
                // The map is passed as a HashMap because putSerializable needs a Serializable
                // value.
                extras.putSerializable("positionIdMap", (HashMap) selectedMap);
                that.openNextScreen(new CloseOrderLayout(getMainActivity(), extras), null);
            }


        });
        TextView currencyPairText = findViewById(R.id.currency_pair_text);
        currencyPairText.setText(currencyPair.symbolText);
        checkAll = findViewById(R.id.check_all);
        checkAll.setOnCheckedChangeListener((v, isChecked) -> {
            // Check-all selects or clears every listed position through the adapter, which then
            // recomputes the footer.
            mBulkSettlementOrderAdapter.setAllChecks(isChecked);
        });
        checkAll.setChecked(true);
    }

    @Override
    public View onCreateContentLayout(Bundle extras) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(R.layout.bulk_settlement_list_layout, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handlers.disposeAll();
        Log.i(TAG,"BULKLIST DESTROY " + handlers.items.size());
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Disposing on pause as well as destroy pairs with onResumeScreen adding new subscriptions
        // each time, so only one set stays active.
        handlers.disposeAll();
        Log.i(TAG,"BULKLIST Pause " + handlers.items.size());
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();


        // A new calculation result refreshes the footer and redraws rows, so the profit and loss
        // column picks up new values.
        handlers.add(mMainActivity.raptor.kaikeiCalculator.eventBus.subscribe(event -> {
            if (getMainActivity().raptor.kaikeiCalculator.result != null) {
                mBulkSettlementOrderAdapter.setFooter();
                mBulkSettlementOrderAdapter.notifyDataSetChanged();
            }
        }));


        handlers.add(mMainActivity.raptor.positionCache.notifier.subscribe(event -> {
            switch (event.name) {
                case "remove":
                    // Remove events carry the removed records; dropping their ids from checkedSet
                    // keeps them out of the totals and the order.
                    PositionCache.PositionRecord2[] records = (PositionCache.PositionRecord2[]) event.extra;
                    for (PositionCache.PositionRecord2 record : records) {
                        checkedSet.remove(record.getPositionId());
                    }
                    break;
            }
            // After any cache event the list is rebuilt from the cache, keeping only positions
            // whose pair code and side code match this screen.
            mBulkSettlementOrderAdapter.setPositionList(CollectionUtils.filter(getMainActivity().raptor.positionCache.positions.values(),position -> {
                return position.getSymbolCode().symbolCode == currencyPair.symbolCode &&
                        position.getSide().code == side.code;
            }));
            mBulkSettlementOrderAdapter.setFooter();
            mBulkSettlementOrderAdapter.notifyDataSetChanged();
        }));


        // 接続完了時にポジション一覧を更新する
        handlers.add(mMainActivity.raptor.subscribe(event -> {
            switch (event.name) {
                case "connected":
                    // After a reconnection the list is rebuilt with the same pair and side filter.
                    mBulkSettlementOrderAdapter.setPositionList(CollectionUtils.filter(getMainActivity().raptor.positionCache.positions.values(),position -> {
                        return position.getSymbolCode().symbolCode == currencyPair.symbolCode &&
                                position.getSide().code == side.code;
                    }));
                    mBulkSettlementOrderAdapter.setFooter();
                    mBulkSettlementOrderAdapter.notifyDataSetChanged();
                    break;
            }
        }));

        Log.i(TAG,"BULKLIST RES " + handlers.items.size());

    }

    /**
     * Chosen lot amount per position id; seeded with the exit-possible quantity, changed by the
     * picker, and lowered in setPositionList when it exceeds what can now be closed.
     */
    Map<String, Dates.IntField> lotAmountMap = new HashMap<>();

    public void setFooterData() {

    }

    class BulkSettlementOrderAdapter extends BaseListAdapter {

        private MainActivity mainActivity = null;
        private List<PositionCache.PositionRecord2> positionList = new ArrayList<>();


        public BulkSettlementOrderAdapter(MainActivity mainActivity) {
            super(mainActivity);
            this.mainActivity = mainActivity;
        }

        @Override
        public int getCount() {
            return positionList.size();
        }

        @Override
        public Object getItem(int position) {
            return positionList.get(position);
        }

        @Override
        public View getView(int position, View convertView) {
            PositionCache.PositionRecord2 item = positionList.get(position);
            BulkSettlementOrderItemLayout v = null;
            if (convertView == null) {
                v = new BulkSettlementOrderItemLayout(mainActivity);
                v.setClickable(false);
                v.setFocusable(false);
                // Seeds an amount only for a position with no entry yet, so a value the user chose
                // is kept when rows are rebuilt.
                if (!lotAmountMap.containsKey(item.getPositionId())) {
                    lotAmountMap.put(item.getPositionId(), item.getExitPossibleQty());
                }
            } else {
                v = (BulkSettlementOrderItemLayout) convertView;
            }

            v.setItem(item);

            return v;
        }

        public void setAllChecks(boolean isChecked) {
            // Clearing first means unchecking removes every id, while checking replaces the set
            // with the ids of the current list only.
            checkedSet.clear();
            if (isChecked) {
                CollectionUtils.forEach(positionList, (i) -> {
                    checkedSet.add(i.getPositionId());
                });
            }
            setFooter();
            notifyDataSetChanged();
        }

        /**
         * Sums the chosen lots of checked positions and their lot-weighted prices; e.g. 2 lots at
         * 150.00 and 3 at 151.00 give 5 lots, 753.00, and an average of 150.6 at the pair's scale.
         */
        public void setFooter() {
            BigDecimal totalLot = new BigDecimal(0);
            BigDecimal totalNum = new BigDecimal(0);
            Integer totalCount = 0;
            Iterator<PositionCache.PositionRecord2> iterator = CollectionUtils.filter(positionList, (i) -> {
                return checkedSet.contains(i.getPositionId());
            }).iterator();
            while (iterator.hasNext()) {
                PositionCache.PositionRecord2 next = iterator.next();
                String positionId = next.getPositionId();
                // A position with no map entry counts as zero lots, and positions with zero lots
                // are left out of the count.
                BigDecimal bigDecimal = new BigDecimal(lotAmountMap.containsKey(positionId) ? (int) lotAmountMap.get(positionId).value : 0);
                totalLot = totalLot.add(bigDecimal);
                totalNum = totalNum.add(next.getExecPrice().toBigDecimal().multiply(bigDecimal));
                if (bigDecimal.intValue() > 0) {
                    totalCount++;
                }
            }
            mPositionNum.setText(String.format("%,d", totalCount));
            mPositionSum.setText(String.format("%,d", totalLot.intValue()));
            // Zero total lots avoids dividing by zero, shows an average of 0 and disables the
            // order button.
            if (totalLot.intValue() == 0) {
                mAverageNum.setText("0");
                mOrderOK.setEnabled(false);
            } else {
                // Rounding mode 1 is BigDecimal.ROUND_DOWN, so the average is truncated to the
                // pair's effective decimal digits.
                mAverageNum.setText(totalNum.divide(totalLot, currencyPair.decimalEffectiveDigit, 1).toString());
                mOrderOK.setEnabled(true);
            }
        }

        public void setPositionList(List<PositionCache.PositionRecord2> positionList) {
            // Sorts the given list in place by comparing p2 to p1, which puts the newest execution
            // time first.
            Collections.sort(positionList, (p1, p2) -> {
                return p2.getExecTime().compareTime(p1.getExecTime());
            });
            this.positionList = positionList;
            // The first call checks every position and seeds each amount with its exit-possible
            // quantity.
            if (checkedSet == null) {
                checkedSet = new HashSet<>();
                CollectionUtils.forEach(positionList, (i) -> {
                    checkedSet.add(i.getPositionId());
                    lotAmountMap.put(i.getPositionId(), i.getExitPossibleQty());
                });
            } else {
                for (PositionCache.PositionRecord2 p : positionList) {
                    Dates.IntField a = lotAmountMap.get(p.getPositionId());
                    // Later calls add amounts for new positions and lower any amount above the
                    // current exit-possible quantity, e.g. 5 chosen with 3 closable becomes 3;
                    // smaller amounts are kept.
                    if (a == null || (int) a.value > (int) p.getExitPossibleQty().value) {
                        lotAmountMap.put(p.getPositionId(), p.getExitPossibleQty());
                    }
                }
            }
        }
    }

    class BulkSettlementOrderItemLayout extends LinearLayout {
        MainActivity mainActivity = null;
        private AppCompatCheckBox check;
        private TextView exitPossibleQty;
        EditText lotAmount;
        private TextView execPrice;
        private TextView profitLoss;
        private TextView execDateTime;

        public BulkSettlementOrderItemLayout(MainActivity mainActivity) {
            super(mainActivity);
            this.mainActivity = mainActivity;
            setupView();
        }

        private void setupView() {
            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            inflater.inflate(R.layout.bulk_settlement_order_item_layout, this, true);

            check = findViewById(R.id.chklist);
            exitPossibleQty = findViewById(R.id.lotnumber);
            lotAmount = findViewById(R.id.lotnum_change);
            execPrice = findViewById(R.id.contractedprice);
            profitLoss = findViewById(R.id.expected_profit_and_loss);
            execDateTime = findViewById(R.id.profit_date);
        }

        public void setItem(PositionCache.PositionRecord2 positionRecord) {
            BulkSettlementOrderItemLayout that = this;
            // The listener is removed before setChecked so that setting the state for a reused row
            // does not fire the listener bound to the previous position.
            check.setOnCheckedChangeListener(null);
            check.setChecked(checkedSet != null && checkedSet.contains(positionRecord.getPositionId()));
            check.setOnCheckedChangeListener((v, isChecked) -> {
                if (isChecked) {
                    checkedSet.add(positionRecord.getPositionId());
                } else {
                    checkedSet.remove(positionRecord.getPositionId());
                }
                outerLayout().mBulkSettlementOrderAdapter.setFooter();
                // Check-all mirrors whether at least one row is still checked.
                outerLayout().checkAll.setChecked(!checkedSet.isEmpty());
            });
            exitPossibleQty.setText(positionRecord.getExitPossibleQty().toGroupedString());
            Dates.IntField amount = lotAmountMap.get(positionRecord.getPositionId());
            lotAmount.setText(amount.toString());
            lotAmount.setOnClickListener(v -> {
                View current = mainActivity.getCurrentFocus();
                if (current != null) current.clearFocus();

                // The picker's maximum is parsed from the displayed quantity after its grouping
                // commas are removed.
                Dates.IntField max = Dates.IntField.parse(that.exitPossibleQty.getText().toString().replace(",", ""));

                mainActivity.getHelper().showPicker("決済Lot数", 0, (int) max.value,
                        (int) lotAmountMap.get(positionRecord.getPositionId()).value,
                        new PickerCallback() {
                            @Override
                            public void onCancelListener() {

                            }

                            @Override
                            public void onRespondResultListener(String s) {
                                Dates.IntField amount = Dates.IntField.parse(s);
                                // The position is read again from the cache when the answer
                                // arrives, since it may have been closed or changed while the
                                // picker was open.
                                PositionCache.PositionRecord2 p = that.mainActivity.raptor.positionCache.positions.get(positionRecord.getPositionId());

                                // 他で決済済みのポジションは何もしない
                                if (p == null) return;

                                Dates.IntField lotmax = p.getExitPossibleQty();
                                // The picked value is capped at the quantity that can be closed
                                // now; e.g. 8 picked with 6 closable is stored as 6.
                                if ((int) amount.value > (int) lotmax.value) {
                                    amount = lotmax;
                                }
                                that.lotAmount.setText(amount.toString());
                                lotAmountMap.put(positionRecord.getPositionId(), amount);
                                that.outerLayout().mBulkSettlementOrderAdapter.setFooter();
                            }
                        }, that.mainActivity);
            });

            execPrice.setText(positionRecord.getExecPrice().toGroupedString());

            // Profit and loss is set only when a calculation result exists and holds an entry for
            // this position.
            if (mainActivity.raptor.kaikeiCalculator.result != null) {
                KaikeiCalculator.AdditionalPosProfit p = mainActivity.raptor.kaikeiCalculator.result.getSymbolProfits().get(positionRecord.getPositionId());
                if (p != null) {

                    profitLoss.setText(Dates.DecimalField.parse(p.evalPL.toString()).toGroupedString());
                }
            }

            Dates.DateTime dt = positionRecord.getExecTime();
            // A position executed today shows hour:minute, and an older one shows month/day.
            if (dt.toDateDay().equals(mainActivity.raptor.getCurrentTime().toDateDay())) {
                execDateTime.setText(String.format("%02d:%02d", dt.hour, dt.minute));
            } else {
                execDateTime.setText(String.format("%02d/%02d", dt.month, dt.day));
            }
        }


        /**
         * Gives the row access to the enclosing screen's adapter and check-all view.
         */
        private BulkSettlementOrderContentLayout outerLayout() {
            return BulkSettlementOrderContentLayout.this;
        }
    }
}
