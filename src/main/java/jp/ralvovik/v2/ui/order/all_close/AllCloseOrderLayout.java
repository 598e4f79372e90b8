/*
 * Shows the open positions for settlement, one row per currency pair and side, filtered by a pair
 * chosen from a popover and a side chosen on a segmented control, plus a total profit/loss row and
 * buttons for bulk settlement and all-close orders. An empty mSymbolCode means every pair;
 * mTypeSellBuy is "" for both sides, "1" for buy and "2" for sell. Connection and calculator
 * events, pair picks and segment changes all call buildData. buildData refills mPosSummary from
 * the calculator result, which the adapter shows. It then posts the adapter refresh and the button
 * enable checks to the UI thread. The all-close button sends one of three settlement requests,
 * picked from the current filter, after an optional confirmation sheet.
 */
package jp.ralvovik.v2.ui.order.all_close;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Generator;
import jp.ralvovik.model.KaikeiCalculator;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.util.Message;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.auto_settlement.AutoSettlementContentLayout;
import jp.ralvovik.v2.ui.bulk_settlement_order.BulkSettlementOrderContentLayout;
import jp.ralvovik.v2.ui.common.CurrencyPairPopoverHelper;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;

@SuppressLint("ViewConstructor")
public class AllCloseOrderLayout extends BaseContentGroupLayout implements View.OnClickListener,RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "AllCloseOrderLayout";
    /**
     * Side codes kept in mTypeSellBuy, passed to the bulk settlement screen and parsed into a
     * BuySellType when an order is sent.
     */
    public static final String BUY_TYPE = "1";
    public static final String SELL_TYPE = "2";
    private static final String ALL_TYPE = "";
    private static final String ALL_CURRENCY = "";

    private AlertDialog mDialog;

    private CustomListView mListView = null;

    /**
     * buildData clears and refills this list and never replaces it; the adapter got it in
     * setupView.
     */
    private List<CustomAllCloseData> mPosSummary = new ArrayList<>();
    private AllCloseOrderAdapter mAllCloseOrderAdapter;

    /**
     * 選択銘柄ボタン
     */
    private Button mCurrencyBtn;

    private String mSymbolCode;    //　通貨ペアコード
    private String mTypeSellBuy;   //　売買タイプ 
    /**
     * Formatted total profit/loss shown in the adapter's sum row; reset to empty at the start of
     * every buildData and left empty when the calculator has no result.
     */
    private String  mSumOfTotalProfitLoss  = ALL_CURRENCY;

    /**
     * 一括決済注文ボタン
     */
    private Button mBulksettlementBtn;
    /**
     * 全決済注文ボタン
     */
    private Button mAllCloseBtn;
    /**
     * 売買区別セグメント
     */
    private CustomSegmentedGroup orderTypeSeg;
    private Bundle mBundle;
    /**
     * Holds the subscriptions made in onResumeScreen; disposing them on pause and destroy stops
     * rebuilds while the screen is hidden and keeps resume cycles from stacking handlers.
     */
    private Message.DisposableBag handlers = new Message.DisposableBag();
    private AlertDialog progressDialog = null;
    /**
     * Checked before each settlement send and stamped with the send time, so a run that finds it
     * busy sends nothing.
     */
    final private BusyGuard fireControlTimer = new BusyGuard();
    private ThemeManager mTheme;

    /**
     * setupView calls initData, which sets mSymbolCode and mTypeSellBuy. The later setup steps
     * call equals on both fields, so that call must stay ahead of them.
     */
    public AllCloseOrderLayout(MainActivity activity, Bundle savedInstanceState) {
        super(activity, savedInstanceState);
        this.mBundle = savedInstanceState;
        setRequireLogin(true);
        setEnabledFXService(false);
        setRootScreenId(23);
        mTheme = getThemeManager();
        setupTopBar();
        setShowSecondBar(false);
        setupView();
        setTitle(R.string.MENUITEM_ALL_CLOSE_ORDER);
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        LayoutInflater li = LayoutInflater.from(getContext());
        View v = li.inflate(R.layout.rate_base, null);
        return v;
    }

    @Override
    public void onResumeScreen() {
        final AllCloseOrderLayout _this = this;

        // Only "connected" rebuilds the list; the other connection states leave the current rows
        // on screen.
        Message.Disposable handler1 = mMainActivity.raptor.subscribe(event -> {
            String s = event.name;
            switch (s) {
                case "connected":
                    _this.buildData();
                    break;
                case "disconnected":
                    break;
                case "reconnecting":
                    break;
                case "cantreconnect":
                    break;
            }
        });
        handlers.add(handler1);

        // Every calculator event, whatever its content, triggers a full rebuild.
        Message.Disposable handler2 = mMainActivity.raptor.kaikeiCalculator.eventBus.subscribe(event -> _this.buildData());
        handlers.add(handler2);
    }
    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Also dismisses a spinner left open by an order still in flight.
        handlers.disposeAll();
        hideProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handlers.disposeAll();
        hideProgress();
    }

    /**
     * Adds a top-bar button that opens the condition-based all-close screen, unless the configured
     * companyId is "4".
     */
    public void setupTopBar() {
        String companyId = AppConfig.getStringOrNull("companyId");
        if (!companyId.equals("4")) {
            Button btn = new Button(getContext());
            btn.setText("条件指定全決済");
            getThemeManager().formatBottomBarBtn(btn, 3, 1);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNextScreen(new AutoSettlementContentLayout(getMainActivity()), null);
                }
            });
            addLayoutToRightTopBar(btn);
        }
    }

    @Override
    public void onPrepareTopRightPopover(ArrayList<String> list) {
        super.onPrepareTopRightPopover(list);
        // Drops the entry at index 3 of the list the superclass filled; ArrayList.remove throws if
        // that list has fewer than four entries.
        list.remove(3);
    }

    /**
     * ListViewにHeaderを追加する
     *
     * @param  header 追加するView
     */
    private void addHeader(View header) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_list_header);
        layout.addView(header, new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * ListViewにFooterを追加する
     *
     * @param  footer 追加するView
     */
    private void addFooter(View footer) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_list_footer);
        layout.addView(footer, new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * ビューの生成を行う
     */
    private void setupView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The header and footer are inflated into the list's own header and footer containers, not
        // added to the ListView.
        View headerView = inflater.inflate(R.layout.all_close_order_header, null);
        addHeader(headerView);

        // リスト設定
        mListView = (CustomListView)findViewById(R.id.list_rate);
        mAllCloseOrderAdapter = new AllCloseOrderAdapter(getContext());

        // The adapter now shows the same list that buildData refills.
        mAllCloseOrderAdapter.setItems(mPosSummary);
        mListView.setAdapter(mAllCloseOrderAdapter);

        mCurrencyBtn = (Button) findViewById(R.id.btn_currency_pair);
        mCurrencyBtn.setOnClickListener(this);

        orderTypeSeg = (CustomSegmentedGroup)findViewById(R.id.seg_order_type);
        orderTypeSeg.doTheming();
        orderTypeSeg.setOnCheckedChangeListener(this);

        View footerView = inflater.inflate(R.layout.all_close_order_footer, null);
        addFooter(footerView);

        mBulksettlementBtn  = (Button) findViewById(R.id.btn_bulk_settlement_order);
        mBulksettlementBtn.setOnClickListener(this);
        findViewById(R.id.currency_header).setBackgroundColor(mTheme.getColorFromKey("ORDER_HEADER_BACKGROUND_COLOR"));

        mAllCloseBtn    = (Button) findViewById(R.id.btn_all_close_order);
        mAllCloseBtn.setOnClickListener(this);
        findViewById(R.id.currency_header).setBackgroundColor(mTheme.getColorFromKey("ORDER_HEADER_BACKGROUND_COLOR"));

        // Must run before setSelectedButtonStyle and onClickConditionCurrencypair, which read the
        // two filter fields it initialises.
        initData();
        setSelectedButtonStyle();
        // Gives mCurrencyBtn to the pair popover helper with a callback that applies the picked
        // pair.
        onClickConditionCurrencypair(mCurrencyBtn);

        mTheme.formatCurrencyPairSelectButton(mCurrencyBtn);
        mTheme.formatOrderExecutionButton((Button) findViewById(R.id.btn_all_close_order));
        mTheme.formatOrderExecutionButton((Button) findViewById(R.id.btn_bulk_settlement_order));
        final AllCloseOrderLayout _this = this;

        // 行をタップしたらその通貨ペアと売買区分を選択する
        mAllCloseOrderAdapter.setOnItemClickListener((view, position, data) -> {
            // The row's pair code and label are copied into the filter before the side segment is
            // moved.
            _this.mSymbolCode = data.getCP().symbolCodeText;
            _this.mCurrencyBtn.setText(data.getCP().symbolText);
            int selectedIndex;
            // A buy row selects segment index 2 and a sell row index 1.
            if(data.is_buy()){
                selectedIndex = 2;
            }else{
                selectedIndex =1 ;
            }
            _this.orderTypeSeg.setSelectedIndex(selectedIndex,true);
        });
    }

    @Override
    public String getCurrentCPCode() {
        if (mSymbolCode == null || mSymbolCode.equals("")) {
            return super.getCurrentCPCode();
        } else {
            return mSymbolCode;
        }
    }

    /**
     * クリック時のリスナー
     * @param v
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both buttons are handled here; any other view id is ignored.
        if (id == R.id.btn_all_close_order) {
            onClickAllCloseOrder(v);
        }
        else if (id == R.id.btn_bulk_settlement_order){
            // Passes the current pair code and side; checkBtnBulkSettlement only enables this
            // button when both are set and rows exist.
            BulkSettlementOrderContentLayout layout = new BulkSettlementOrderContentLayout(getMainActivity(), mSymbolCode, mTypeSellBuy);

            openNextScreen(layout, null);
        }
    }

  /**
     * 購入種別セグメントが変化した際の処理
     *
     * @param radioButton ラジオグループ
     * @param i セグメントのアイテムのId
     */
    @Override
    public void onCheckedChanged(RadioGroup radioButton, int i) {
        // Maps the checked segment id to a side code; an unknown id returns before anything is
        // rebuilt or relabelled.
        switch (i) {
        case R.id.btn_all_side:
            mTypeSellBuy = ALL_TYPE;
            break;
        case R.id.btn_buy_side:
            mTypeSellBuy = BUY_TYPE;
            break;
        case R.id.btn_sell_side:
            mTypeSellBuy = SELL_TYPE;
            break;
        default:
            return;
        }

        // The rebuild comes first so the enable checks it posts see the newly filtered rows.
        buildData(); // 実際は指定された情報でいくつかのデータが取れるのでセットしてあげる
        checkSellBuySegment();
        setButtonText();
        setSelectedButtonStyle();
    }

    /**
     * With all pairs selected, the buy and sell segments are disabled, so only "all" stays
     * selectable.
     */
    private void checkSellBuySegment() {
        boolean isEnabled;
        if (mSymbolCode.equals(ALL_CURRENCY)) {
            findViewById(R.id.btn_sell_side).setEnabled(false);
            isEnabled = false;
        } else {
            findViewById(R.id.btn_sell_side).setEnabled(true);
            isEnabled = true;
        }
        findViewById(R.id.btn_buy_side).setEnabled(isEnabled);
    }

    /**
     * Example with no pair filter and side "all": a pair with sellLots 2 and buyLots 0 adds one
     * sell row, and a pair with both above zero adds a sell row and a buy row. Only sides with
     * lots above zero add rows and P/L. If the added sellEvalPL and buyEvalPL values are -1500.4
     * and 3200.9, the sum is 1700.5. longValue drops the fraction, so 1700 is formatted.
     */
    private void buildData() {
        mPosSummary.clear();
        BigDecimal mSumOfTotalProfit = new BigDecimal(0);
        mSumOfTotalProfitLoss = ALL_CURRENCY;

        int currencyPairId;

        // With no calculator result, the list stays cleared and the total stays empty.
        if (mMainActivity.raptor.kaikeiCalculator.result != null) {
            for (Map.Entry<CurrencyPair, KaikeiCalculator.CommodityProfitInfo> entry : mMainActivity.raptor.kaikeiCalculator.result.getCommodityProfits().entrySet()) {
                KaikeiCalculator.CommodityProfitInfo summary = entry.getValue();
                if(!mSymbolCode.isEmpty()) {
                    // The pair code is parsed as an integer and compared with each pair's numeric
                    // symbolCode; a non-numeric code makes Integer.valueOf throw.
                    currencyPairId = Integer.valueOf(mSymbolCode).intValue();
                    if(summary.pair.symbolCode != currencyPairId) {
                        continue;
                    }
                }
                // 売買タイプが「すべて」のときは売・買の両方を集計する
                if (mTypeSellBuy.isEmpty()) {
                    // 売ポジ
                    if (summary.sellLots.compareTo(new BigDecimal(0)) > 0) {
                        mPosSummary.add(new CustomAllCloseData(summary, SELL_TYPE));
                        mSumOfTotalProfit = mSumOfTotalProfit.add(summary.sellEvalPL);
                    }
                    // 買ポジ
                    if (summary.buyLots.compareTo(new BigDecimal(0)) > 0) {
                        mPosSummary.add(new CustomAllCloseData(summary, BUY_TYPE));
                        mSumOfTotalProfit = mSumOfTotalProfit.add(summary.buyEvalPL);
                    }
                } else if (!mTypeSellBuy.equals(BUY_TYPE)) {
                    // 売ポジ
                    if (summary.sellLots.compareTo(new BigDecimal(0)) > 0) {
                        mPosSummary.add(new CustomAllCloseData(summary, SELL_TYPE));
                        mSumOfTotalProfit = mSumOfTotalProfit.add(summary.sellEvalPL);
                    }
                } else {
                    // 買ポジ
                    if (summary.buyLots.compareTo(new BigDecimal(0)) > 0) {
                        mPosSummary.add(new CustomAllCloseData(summary, BUY_TYPE));
                        mSumOfTotalProfit = mSumOfTotalProfit.add(summary.buyEvalPL);
                    }
                }
            }

            Collections.sort(mPosSummary, new CustomAllCloseData.CustomAllCloseDataComparator());
            // Sorting happens before formatting; the comparator decides the row order.
            mSumOfTotalProfitLoss = new Dates.IntField(mSumOfTotalProfit.longValue()).format();
        }
        // Runs even without a result, so the sum row then gets the empty total.
        setUpProfitData();

        notifyDataSetChanged();
    }

    /**
     * Takes the pair code from the saved bundle's KEY_EXTRAS_CP, or all pairs if absent. The side
     * always starts as "all".
     */
    private void initData() {

        final String strTmp;
        if (mBundle != null) {
            strTmp = mBundle.getString("KEY_EXTRAS_CP");
        } else {
            strTmp = null;
        }

        if (strTmp != null) {
            mSymbolCode = strTmp;
            // The code is kept even if no pair matches it; only the button label update is
            // skipped.
            CurrencyPair cp = getMainActivity().raptor.marketData.getPairByCodeText(strTmp);
            if (cp != null) {
                mCurrencyBtn.setText(cp.symbolText);
            }
        } else {
            mSymbolCode = ALL_CURRENCY;
        }
        mTypeSellBuy = ALL_TYPE;
        setButtonText();
    }

    /**
     * Re-applies the segment enable rules, then checks the segment matching mTypeSellBuy; any
     * other value returns and leaves the checked segment as it is.
     */
    private void setSelectedButtonStyle() {
        boolean isEnabled;
        int id;
        if (mSymbolCode.equals(ALL_CURRENCY)) {
            findViewById(R.id.btn_sell_side).setEnabled(false);
            isEnabled = false;
        } else {
            findViewById(R.id.btn_sell_side).setEnabled(true);
            isEnabled = true;
        }
        findViewById(R.id.btn_buy_side).setEnabled(isEnabled);

        if (mTypeSellBuy.equals(ALL_TYPE)) {
             id = R.id.btn_all_side;
        } else if (mTypeSellBuy.equals(SELL_TYPE)) {
             id = R.id.btn_sell_side;
        } else if (mTypeSellBuy.equals(BUY_TYPE)) {
             id = R.id.btn_buy_side;
        }else{
             return;
        }
        orderTypeSeg.check(id);

    }

    /**
     * 選択中のセグメントに基づいて一括決済注文、全決済注文ボタンのテキストをセットする
     */
    private void setButtonText() {
        // Example: pair selected and side "2" gives "売 一括決済注文" and "売 全決済注文". With no pair, the
        // all-close label is "全決済注文" whatever the side.
        if (mTypeSellBuy == null || mTypeSellBuy.equals(ALL_TYPE)) {
            mBulksettlementBtn.setText("一括決済注文");  // 全通貨ペア/すべて
        } else {
            if (mTypeSellBuy.equals(SELL_TYPE)) {
                mBulksettlementBtn.setText("売 一括決済注文");
            } else if (mTypeSellBuy.equals(BUY_TYPE)) {
                mBulksettlementBtn.setText("買 一括決済注文");
            }
        }

        if ((mSymbolCode == null || mSymbolCode.equals(""))) {
            mAllCloseBtn.setText("全決済注文"); // 全通貨ペア
        } else {
            if (mTypeSellBuy == null || mTypeSellBuy.equals("")) {
                mAllCloseBtn.setText("通貨別全決済注文"); // 個別通貨すべて
            } else {
                if (mTypeSellBuy.equals(SELL_TYPE)) {
                    mAllCloseBtn.setText("売 全決済注文");
                } else if (mTypeSellBuy.equals(BUY_TYPE)) {
                    mAllCloseBtn.setText("買 全決済注文");
                }
            }
        }
    }
    
    /**
     * With the app setting off, the button stays disabled. With it on and side "all", it is
     * enabled only when rows exist. With a specific side it also needs a specific pair.
     */
    private void checkBtnAllClose() {
        if (getFXManager().getAppSettings().isEnableAllCloseButton()) {
            mAllCloseBtn.setEnabled(true);
            if (mTypeSellBuy.equals(ALL_TYPE)) {
                if (mPosSummary != null && mPosSummary.size() > 0) {
                    mAllCloseBtn.setEnabled(true);
                } else {
                    mAllCloseBtn.setEnabled(false);
                }
            } else {
                if ((mSymbolCode == null || mSymbolCode.equals(""))) {
                    mAllCloseBtn.setEnabled(false);
                } else {
                    if (mPosSummary != null && mPosSummary.size() > 0) {
                        mAllCloseBtn.setEnabled(true);
                    } else {
                        mAllCloseBtn.setEnabled(false);
                    }
                }
            }
        } else {
            mAllCloseBtn.setEnabled(false);
        }
    }

    /**
     * Enabled only with a specific side, a specific pair and at least one row.
     */
    private void checkBtnBulkSettlement() {
        if (mTypeSellBuy.equals(ALL_TYPE) || (mSymbolCode == null || mSymbolCode.equals(""))) {
            mBulksettlementBtn.setEnabled(false);
        } else {
            if (mPosSummary != null && mPosSummary.size() > 0) {
                mBulksettlementBtn.setEnabled(true);
            } else {
                mBulksettlementBtn.setEnabled(false);
            }
        }
    }

    private void notifyDataSetChanged() {
        // The runnable reads mPosSummary when it runs on the UI thread, so it sees the latest
        // rebuild.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAllCloseOrderAdapter.notifyDataSetChanged();
                checkBtnAllClose();
                checkBtnBulkSettlement();
            }
        });
    }

    /**
     * Pushes the formatted total to the adapter for its sum row; the following adapter notify
     * redraws it.
     */
    private void setUpProfitData() {
        mAllCloseOrderAdapter.setProfitLoss(mSumOfTotalProfitLoss);
    }

    /**
     * 全決済注文ボタンのリスナー
     *
     * @param sender View
     */
    protected void onClickAllCloseOrder(View sender) {
        // すでにダイアログが出力されている場合処理を中断
        if(mDialog != null && mDialog.isShowing()){
            // A tap while the confirmation sheet is showing is ignored; mDialog is set below when
            // the sheet opens.
            return;
         }
        final AllCloseOrderLayout _this = this;
        // Pair and side are captured at tap time, so the request follows the filter as it was when
        // the button was pressed, even if confirmation comes later.
        final CurrencyPair currencyPair = (mSymbolCode != null && !mSymbolCode.equals(ALL_CURRENCY)) ? getMainActivity().raptor.marketData.getPairByCodeText(mSymbolCode) : null;
        final Dates.BuySellType buySellType = (mTypeSellBuy != null && !mTypeSellBuy.equals(ALL_TYPE)) ? Dates.BuySellType.parseCode(mTypeSellBuy): null;

        final Runnable doAllClose = () -> {
            // A run that finds the guard busy returns at once, without a spinner or an order.
            if (_this.fireControlTimer.isBusy()) {
                return;
            }
            _this.fireControlTimer.lastActionMillis = System.currentTimeMillis();
            // Any earlier spinner is dismissed before a new one is shown, so progressDialog refers
            // to a single dialog.
            _this.hideProgress();
            _this.progressDialog = _this.mMainActivity.showProgress();
            // Both the transform and the consumer dismiss the spinner and show the returned order
            // message.
            Generator.Transform transform1 = (msg) -> {
                    _this.hideProgress();
                    _this.showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) msg);
                    return null;
            };
            Generator.Consumer callback1 = (msg) -> {
                    _this.hideProgress();
                    _this.showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) msg);
            };
            Generator op;
            // Pair and side gives a side settlement; pair only, a per-pair settlement; otherwise
            // all positions. Example: no pair with side "2" still calls sendAllSettlement.
            if (currencyPair != null && buySellType != null) {
                op = getMainActivity().raptor.orderService.sendSideSettlement(currencyPair, buySellType);
            } else if (currencyPair != null) {
                op = getMainActivity().raptor.orderService.sendCurrencyPairSettlement(currencyPair);
            } else {
                op = getMainActivity().raptor.orderService.sendAllSettlement();
            }
            op
            .thenApply(transform1)
            .consumer = callback1;
        };

        // When the confirm setting is on, a one-item action sheet is shown and choosing its item
        // runs the order; otherwise the order is sent at once.
        if (getFXManager().getAppSettings().isConfirmAllClose()) {

            int resId;
            // The confirmation text follows the side; "all" uses the general all-settlement text.
            if (mTypeSellBuy.equals(BUY_TYPE)) {
                resId = R.string.CONFIRM_BUY_ALLCLOSE_BUTTON;
            } else if(mTypeSellBuy.equals(SELL_TYPE)) {
                resId = R.string.CONFIRM_SELL_ALLCLOSE_BUTTON;
            }else{
                // すべて
                resId = R.string.CONFIRM_ALL_SETTLEMENT_BUTTON;
            }

            mDialog = displayActionSheet(new String[]{getResources().getString(resId)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doAllClose.run();
                        }
                    }, mTheme);
        } else {
            doAllClose.run();
        }
    }

    /**
     * Calling it when nothing is showing does nothing, so pause, destroy and the order callbacks
     * can all call it.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showOrderResultDialogWithOrderHistory(OrderService.OrderMessage msg) {

        // Shows the order message; the confirm button calls changeScreen with an empty bundle, and
        // the close button does nothing.
        this.getMainActivity().getHelper().showConfirmDialog(null, msg.text, this.getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY), this.getString(R.string.ALERTVIEW_BUTTON_CLOSE), new ConfirmDialogListener() {
            @Override
            public void onConfirmAction() {
                changeScreen(7, new Bundle());
            }
            @Override
            public void onCancelAction() {
            }
        });
    }

    /**
     * 選択銘柄ボタンのリスナー
     *
     * @param sender View
     */
    protected void onClickConditionCurrencypair(View sender) {
        final AllCloseOrderLayout _this = this;
        // A null pick is ignored. A pair whose symbolCode is 0 becomes the empty "all pairs" code.
        // Example: picking it forces the side to "all" through onCheckedChanged, which already
        // rebuilds, so that path rebuilds twice. The segment control itself is only moved to "all"
        // by setSelectedButtonStyle at the end.
        CurrencyPairPopoverHelper.setupCPPopoverInstance(mMainActivity, sender, true,
                cp -> {

                    if (cp == null) {
                        return; // ignore
                    }

                    _this.mCurrencyBtn.setText(cp.symbolText);
                    _this.mSymbolCode = (cp.symbolCode == 0) ? ALL_CURRENCY : cp.symbolCodeText;
                    if(_this.mSymbolCode.equals(ALL_CURRENCY)){
                        //全通貨ペアの時は売り通貨指定不可なのでボタンを押させない
                        _this.onCheckedChanged(_this.orderTypeSeg,R.id.btn_all_side);
                    }

                    _this.buildData(); // 実際は指定された情報でいくつかのデータが取れるのでセットしてあげる
                    _this.checkSellBuySegment();
                    _this.setButtonText();
                    _this.setSelectedButtonStyle();
                });
    }
}
