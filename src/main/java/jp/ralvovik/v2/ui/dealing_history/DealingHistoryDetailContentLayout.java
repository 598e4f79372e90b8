/*
 * Shows the details of one dealing-history contract as label/value rows, and lets the user step to
 * the previous or next contract with page up/down. The constructor sets up the screen, then
 * setupView binds a ConfirmContentAdapter to the list, and setupModel parses the JSON strings
 * passed in the Bundle into contracts and places the cursor on the passed exec_id. Each page move
 * shifts contractModel.cursor and calls refreshView on contractModel.getCache(), which rebuilds
 * every row and re-enables or disables the two page directions. The adapter and contractModel are
 * shared between these steps, so setupView must run before the first refreshView.
 */
package jp.ralvovik.v2.ui.dealing_history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.base.OnPageMoveListener;
import jp.ralvovik.v2.ui.common.adapter.ConfirmContentAdapter;
import jp.ralvovik.v2.ui.common.layout.CustomListView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class DealingHistoryDetailContentLayout extends BaseContentGroupLayout {
    private CustomListView listView;
    private ConfirmContentAdapter adapter;
    private ContractModel contractModel;

    public DealingHistoryDetailContentLayout(final MainActivity mainActivity, final Object argument) {
        super(mainActivity, argument);

        setShowSecondBar(false);
        setRequireLogin(true);
        setEnabledFXService(false);

        setTitle(R.string.SCREENNAME_TRADE_HISTORY_DETAIL);
        setRootScreenId(8);
        setEnabledPageUpDownFeature(true, new OnPageMoveListener() {
            @Override public void onPageUp() {
                // Page moves are ignored while a screen change is in progress, so the cursor does
                // not move and no rows are rebuilt during the transition.
                if(isChangingScreen()) return;
                contractModel.cursor.backward();
                refreshView(contractModel.getCache());
            }

            @Override public void onPageDown() {
                if(isChangingScreen()) return;
                contractModel.cursor.forward();
                refreshView(contractModel.getCache());
            }
        });

        // This order matters: setupModel ends with refreshView, which writes to the adapter that
        // setupView creates, so swapping these calls would leave adapter null.
        setupView();
        // The argument must be a Bundle, or this cast throws ClassCastException.
        setupModel((Bundle)argument);
    }

    /**
     * Clears the adapter and adds one ConfirmContentItem per row; each row has a left label/value
     * pair and may add a right pair. Order id, symbol code, side, exec quantity and channel name
     * are read without a null check, so the contract must supply them.
     */
    private void refreshView(DealingHistoryContentLayout.Contract contract) {
        adapter.clearItem();
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_ORDER_ID), contract.getOrderId())
        );
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_SYMBOL_TEXT), contract.getSymbolCode().symbolText)
                .setRightItem(getString(R.string.DETAILVIEW_BUY_OR_SELL), contract.getSide().label)
        );
        // A missing settle type shows "-", while the other optional values below show an empty
        // string when null.
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_SETTLE_TYPE), contract.getSettleType() != null ? contract.getSettleType().label : "-")
                .setRightItem(getString(R.string.DETAILVIEW_ORDER_TYPE),
                        Dates.OrderType.labelFor(contract.getOrderSubId(), contract.getOrderType(), contract.getSide()))
        );
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_POSITION_QTY), contract.getExecQty().format())
        );
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_NEW_EXEC_DATETIME),
                        contract.getNewExecDate() != null ? contract.getNewExecDate().format() : "")
        );
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_SETTLE_EXEC_DATETIME),
                        contract.getSettleExecDate() != null ? contract.getSettleExecDate().format() : "")
        );
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_NEW_EXEC_RATE),
                        contract.getNewExecRate() != null ? contract.getNewExecRate().formatDecimal() : "")
                .setRightItem(getString(R.string.DETAILVIEW_SETTLE_EXEC_RATE),
                        contract.getSettleExecRate() != null ? contract.getSettleExecRate().formatDecimal() : "")
        );
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_YEN_CONVERT_RATE),
                        contract.getYenConvertRate() != null ? contract.getYenConvertRate().formatDecimal() : "")
                .setRightItem(getString(R.string.DETAILVIEW_PIP_PROFIT_LOSS),
                        contract.getPipProfitLoss() != null ? contract.getPipProfitLoss().formatDecimal() : "")
        );
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_TRADE_PROFIT_LOSS),
                        contract.getTotalProfitLoss() != null ? contract.getTotalProfitLoss().format() : "")
        );
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_TRADE_COMMISSION),
                        contract.getCommission() != null ? contract.getCommission().format() : "")
        );
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_TRADE_SWAP_PROFIT_LOSS),
                        contract.getSwapProfitLoss() != null ? contract.getSwapProfitLoss().format() : "")
        );
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem(getString(R.string.DETAILVIEW_SETTLE_PROFIT_LOSS),
                        contract.getSettleProfitLoss() != null ? contract.getSettleProfitLoss().format() : "")
        );
        adapter.addItem(new ConfirmContentAdapter.ConfirmContentItem()
                .setLeftItem("\u30c1\u30e3\u30cd\u30eb", contract.getChannelName())
        );
        // All rows are added first and the list is notified once, so it redraws one time per
        // refresh.
        adapter.notifyDataSetChanged();

        // Page up is enabled unless the cursor is at the head, and page down only when a next
        // contract exists; with three contracts and the cursor on the first, up is disabled and
        // down is enabled.
        setEnabledPageUpDown(!contractModel.cursor.isHead(), contractModel.cursor.hasNext());
    }

    /**
     * The Bundle must hold a "contract_list" string list, or the for-each gets null and throws
     * NullPointerException. "exec_id" may be absent, and then null is passed to initSelectedId.
     */
    private void setupModel(Bundle arguments) {
        List<DealingHistoryContentLayout.Contract> contractList = new ArrayList<DealingHistoryContentLayout.Contract>();
        // If one entry is not valid JSON, the loop stops at that entry and only the contracts
        // parsed before it are kept.
        try {
            for (String source : arguments.getStringArrayList("contract_list")) {
                DealingHistoryContentLayout.Contract contract = DealingHistoryContentLayout.convertJsonToContract(getMainActivity().raptor, new JSONObject(source));
                contractList.add(contract);
            }
        } catch (JSONException e) {
        }
        contractModel = new ContractModel(contractList);
        contractModel.cursor.initSelectedId(arguments.getString("exec_id", null));
        refreshView(contractModel.getCache());
    }

    private void setupView() {
        this.listView = findViewById(R.id.list_rate);
        this.adapter = new ConfirmContentAdapter(getContext());
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateContentLayout(Object argument) {
        // Inflating with a null root returns the view unattached, so the caller decides where it
        // is placed.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.rate_base, null);
    }
}
