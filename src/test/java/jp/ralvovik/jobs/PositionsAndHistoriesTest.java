/*
 * Robolectric tests for the position, order, history, profit and loss, margin and report screens.
 * A TradingServer is started once for the class. Most tests log in with a newly created account,
 * then make positions or orders directly through the app's OrderService, wait for the returned
 * Generator with await, and poll the caches in activity.raptor before tapping through the screens.
 * Row taps go through tapRow, which lays the window out at 480 by 800 so ListView children exist
 * as views. The download manager's request count builds up within a test, so the report helpers
 * pick requests by their running number, starting at 1.
 */
package jp.ralvovik.jobs;

import static jp.ralvovik.start.AppHarness.USD_JPY;
import static jp.ralvovik.start.AppHarness.back;
import static jp.ralvovik.start.AppHarness.chooseItem;
import static jp.ralvovik.start.AppHarness.currentScreen;
import static jp.ralvovik.start.AppHarness.findAll;
import static jp.ralvovik.start.AppHarness.launch;
import static jp.ralvovik.start.AppHarness.runFor;
import static jp.ralvovik.start.AppHarness.runUntil;
import static jp.ralvovik.start.AppHarness.server;
import static jp.ralvovik.start.AppHarness.shownTexts;
import static jp.ralvovik.start.AppHarness.tapMenu;
import static jp.ralvovik.start.AppHarness.tapText;
import static jp.ralvovik.start.AppHarness.tickUseAlways;
import static jp.ralvovik.start.AppHarness.windowsShow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Generator;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.model.PositionCache;
import jp.ralvovik.server.TradingServer;
import jp.ralvovik.start.AppHarness;
import jp.ralvovik.start.AppTestCase;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentLayout;
import jp.ralvovik.v2.ui.dealing_history.DealingHistoryContentLayout;
import jp.ralvovik.v2.ui.dealing_history.DealingHistoryDetailContentLayout;
import jp.ralvovik.v2.ui.download_report.DownloadBSReportLayout;
import jp.ralvovik.v2.ui.download_report.DownloadPLReportLayout;
import jp.ralvovik.v2.ui.download_report.DownloadReportMenuLayout;
import jp.ralvovik.v2.ui.download_report.DownloadTradeReportLayout;
import jp.ralvovik.v2.ui.margin_status.MarginStatusContentLayout;
import jp.ralvovik.v2.ui.minimun_required_margin.MinimumRequiredMarginContentLayout;
import jp.ralvovik.v2.ui.order.open.OpenOrderLayout;
import jp.ralvovik.v2.ui.order_history.OrderHistoryContentLayout;
import jp.ralvovik.v2.ui.order_history.OrderHistoryDetailContentLayout;
import jp.ralvovik.v2.ui.order_list.OrderDetailContentLayout;
import jp.ralvovik.v2.ui.order_list.OrderListContentLayout;
import jp.ralvovik.v2.ui.order_list.data.OrderListItemData;
import jp.ralvovik.v2.ui.position_list.PositionDetailContentLayout;
import jp.ralvovik.v2.ui.position_list.PositionListContentLayout;
import jp.ralvovik.v2.ui.profit_loss_summary_search.ProfitLossMonthly;
import jp.ralvovik.v2.ui.profit_loss_summary_search.ProfitLossPeriod;
import jp.ralvovik.v2.ui.receipt_history.ReceiptHistoryDetailContentLayout;
import jp.ralvovik.v2.ui.receipt_history.ReceiptHistoryListContentLayout;
import jp.ralvovik.v2.ui.securities_liquidation_log.SecuritiesLiquidationLogContentLayout;

/**
 * Positions, orders, histories and account figures: each screen as a
 * user reaches it, against a stand-in server whose rates move only when the test moves them.
 */
public class PositionsAndHistoriesTest extends AppTestCase {

    /** Hides AppTestCase's: a server whose rates move only when the test moves them. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started through AppHarness with the constructor arguments as they stand,
        // in place of the one AppTestCase would start.
        AppHarness.startServer(new TradingServer(0, 1));
    }

    // ------------------------------------------------------------------ jobs

    /** The list of open positions, a row's detail, and the immediate market close from a row. */
    @Test
    public void positionListShowsDetailAndClosesAtMarket() throws Exception {
        // Menu id 5 leads to the position list once the new account has logged in.
        MainActivity activity = openLoggedIn(5, PositionListContentLayout.class);
        // One buy lot and two sell lots make exactly two rows.
        openPosition(activity, Dates.BuySellType.BUY, 1);
        openPosition(activity, Dates.BuySellType.SELL, 2);
        ListView list = list(activity);
        runUntil(() -> list.getAdapter().getCount() == 2, 10000);

        tapRow(activity, 0);
        runUntil(() -> windowsShow(activity.getString(R.string.SCREENNAME_POSITION_DETAIL)), 10000);
        // Before the order setting is changed, tapping a row shows a popover without the market
        // close item.
        assertFalse("the market close is offered only when the order setting allows it",
                windowsShow(activity.getString(R.string.POPOVER_ITEM_MARKET_CLOSE_ORDER)));
        tapText(activity.getString(R.string.SCREENNAME_POSITION_DETAIL));
        runUntil(() -> currentScreen(activity) instanceof PositionDetailContentLayout, 10000);
        // The detail must show the newest position by execution time, which is the row tapped at
        // position 0.
        String newest = newestPositionId(activity);
        runUntil(() -> windowsShow(newest), 10000);
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 10000);

        // The order settings screen turns the market close from the position list on.
        tapMenu(activity, 10);
        // Menu id 10 opens the order settings; the switch may not exist until that screen is
        // built.
        runUntil(() -> activity.findViewById(R.id.switch_market_order_from_position_list) != null, 10000);
        ((org.backport.android.widget.switchview.ToggleSwitch) activity.findViewById(R.id.switch_market_order_from_position_list)).setChecked(true);
        tapMenu(activity, 5);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout && list(activity).getAdapter().getCount() == 2, 10000);

        tapRow(activity, 0);
        String marketClose = activity.getString(R.string.POPOVER_ITEM_MARKET_CLOSE_ORDER);
        runUntil(() -> windowsShow(marketClose), 10000);
        // The box is ticked before choosing, so the choice is kept; after the close, the stored
        // tap setting is read back as 5.
        tickUseAlways();
        tapText(marketClose);
        runUntil(() -> windowsShow(activity.getString(R.string.CONFIRM_MARKET_CLOSE_BUTTON)), 10000);
        tapText(activity.getString(R.string.CONFIRM_MARKET_CLOSE_BUTTON));
        runUntil(() -> windowsShow(activity.getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY)), 30000);
        // By the time the done dialog shows, the closed position has already left the cache.
        assertFalse(activity.raptor.positionCache.positions.containsKey(newest));
        runUntil(() -> list(activity).getAdapter().getCount() == 1, 10000);
        assertEquals(5, activity.getFXManager().getAppSettings().getOnTapPositionCell());
        tapText(activity.getString(R.string.ALERTVIEW_BUTTON_CLOSE));

        // With the choice kept, a tap goes straight to the confirmation.
        tapRow(activity, 0);
        runUntil(() -> windowsShow(activity.getString(R.string.CONFIRM_MARKET_CLOSE_BUTTON)), 10000);
        tapText(activity.getString(R.string.CONFIRM_MARKET_CLOSE_BUTTON));
        runUntil(() -> windowsShow(activity.getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY)), 30000);
        runUntil(() -> activity.raptor.positionCache.positions.isEmpty() && list(activity).getAdapter().getCount() == 0, 10000);
        tapText(activity.getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY));
        runUntil(() -> currentScreen(activity) instanceof OrderHistoryContentLayout, 10000);
    }

    /** Pending orders, their detail, the way to change one, a cancel and the bulk cancel. */
    @Test
    public void orderListCancelsOneOrderAndThenAll() throws Exception {
        // Menu id 6 opens the pending order list.
        MainActivity activity = openLoggedIn(6, OrderListContentLayout.class);
        // Three one-lot buy limits at different prices give three rows.
        placeLimit(activity, Dates.BuySellType.BUY, "100.000");
        placeLimit(activity, Dates.BuySellType.BUY, "101.000");
        placeLimit(activity, Dates.BuySellType.BUY, "102.000");
        runUntil(() -> list(activity).getAdapter().getCount() == 3, 10000);

        // Each opens a screen from the first row's popover and returns to the list, leaving all
        // three orders in place.
        openAndGoBack(activity, R.string.POPOVER_ITEM_ORDER_DETAIL, OrderDetailContentLayout.class);
        openAndGoBack(activity, R.string.POPOVER_ITEM_ORDER_CORRECT, OpenOrderLayout.class);

        tapRow(activity, 0);
        runUntil(() -> windowsShow(activity.getString(R.string.POPOVER_ITEM_ORDER_CANCEL)), 10000);
        tapText(activity.getString(R.string.POPOVER_ITEM_ORDER_CANCEL));
        runUntil(() -> windowsShow(activity.getString(R.string.CANCEL_ORDER_CONFIRM_BUTTON)), 10000);
        tapText(activity.getString(R.string.CANCEL_ORDER_CONFIRM_BUTTON));
        runUntil(() -> windowsShow(activity.getString(R.string.CANCEL_ORDER_DONE_MESSAGE)), 30000);
        tapText(activity.getString(R.string.ALERTVIEW_BUTTON_CLOSE));
        // The list and the order cache must both drop to two orders.
        runUntil(() -> list(activity).getAdapter().getCount() == 2 && activity.raptor.orderCache.orders.size() == 2, 10000);

        View bulkCancel = activity.findViewById(R.id.btn_bulk_cancel_order);
        // Bulk cancel stays disabled until rows are checked; the window is laid out after
        // check_all so the button's state follows.
        assertFalse(bulkCancel.isEnabled());
        activity.findViewById(R.id.check_all).performClick();
        layout(activity);
        assertTrue(bulkCancel.isEnabled());
        bulkCancel.performClick();
        runUntil(() -> windowsShow(activity.getString(R.string.BULK_CANCEL_ORDER_CONFIRM_TITLE)), 10000);
        tapText(activity.getString(R.string.ALERTVIEW_BUTTON_PROCEES));
        runUntil(() -> windowsShow(activity.getString(R.string.CANCEL_ORDER_DONE_MESSAGE)), 30000);
        runUntil(() -> list(activity).getAdapter().getCount() == 0 && activity.raptor.orderCache.orders.isEmpty(), 10000);
    }

    /** An order's detail cancels the order it shows, even when the answer for an order paged past comes after it. */
    @Test
    public void orderDetailCancelsTheShownOrderAfterALateAnswer() throws Exception {
        MainActivity activity = openLoggedIn(6, OrderListContentLayout.class);
        placeLimit(activity, Dates.BuySellType.BUY, "100.000");
        placeLimit(activity, Dates.BuySellType.BUY, "101.000");
        runUntil(() -> list(activity).getAdapter().getCount() == 2, 10000);
        // The order in row 1, which should be the only one left at the end.
        String other = ((OrderListItemData) list(activity).getAdapter().getItem(1)).getOrder().getOrderId();
        tapRow(activity, 0);
        runUntil(() -> windowsShow(activity.getString(R.string.POPOVER_ITEM_ORDER_DETAIL)), 10000);
        tapText(activity.getString(R.string.POPOVER_ITEM_ORDER_DETAIL));
        runUntil(() -> currentScreen(activity) instanceof OrderDetailContentLayout
                && currentScreen(activity).findViewById(R.id.btn_cancel_order).isEnabled(), 10000);
        BaseContentLayout detail = currentScreen(activity);
        // Down to the other order, whose detail is asked for, and back up to the one already read,
        // with no turn of the main looper between: the other's answer is handled only after both.
        detail.getTopBar().findViewById(R.id.btn_down).performClick();
        detail.getTopBar().findViewById(R.id.btn_up).performClick();
        // Two seconds let the other order's late answer arrive before the cancel.
        runFor(2000);
        detail.findViewById(R.id.btn_cancel_order).performClick();
        runUntil(() -> windowsShow(activity.getString(R.string.CANCEL_ORDER_CONFIRM_BUTTON)), 10000);
        tapText(activity.getString(R.string.CANCEL_ORDER_CONFIRM_BUTTON));
        runUntil(() -> activity.raptor.orderCache.orders.size() == 1, 30000);
        // The order left must be the other one, so the cancel went to the order shown and not the
        // one whose answer came last.
        assertEquals(other, activity.raptor.orderCache.orders.values().iterator().next().getOrderId());
    }

    /** The order history, 20 orders a page with a footer that reads the next, and an order's detail. */
    @Test
    public void orderHistoryPagesTwentyOrdersAtATime() throws Exception {
        // Menu id 5 asks for login, which the new account answers.
        MainActivity activity = launch();
        tapMenu(activity, 5);
        loginNewAccount(activity);
        // The first order is the oldest; 21 sell limits at 200.000 to 220.000 follow in total.
        String oldest = placeLimit(activity, Dates.BuySellType.SELL, "200.000");
        for (int i = 1; i < 21; i++) {
            placeLimit(activity, Dates.BuySellType.SELL, (200 + i) + ".000");
        }
        tapMenu(activity, 7);
        runUntil(() -> currentScreen(activity) instanceof OrderHistoryContentLayout && list(activity).getAdapter() != null
                && list(activity).getAdapter().getCount() >= 20, 30000);
        ListView list = list(activity);
        // A page holds 20 orders, and the footer is counted in the adapter.
        assertEquals(20, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        // The footer is the adapter's last item; its TextView is the one that reads the next page.
        TextView readMore = AppHarness.find(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), TextView.class);
        assertFalse("the footer says what it does", readMore.getText().toString().isEmpty());
        readMore.performClick();
        runUntil(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 21, 30000);
        // After all 21 are read, the footer is removed.
        assertEquals(0, list.getFooterViewsCount());
        // The newest order comes first, so the first one placed is the last row; its detail is read
        // from the server.
        tapRow(activity, 20);
        runUntil(() -> currentScreen(activity) instanceof OrderHistoryDetailContentLayout, 10000);
        runUntil(() -> windowsShow(oldest), 10000);
    }

    /** Executions, the side condition narrowing them, and an execution's detail. */
    @Test
    public void dealingHistoryListsExecutionsAndFiltersBySide() throws Exception {
        // Menu id 8 opens the execution history.
        MainActivity activity = openLoggedIn(8, DealingHistoryContentLayout.class);
        openPosition(activity, Dates.BuySellType.BUY, 1);
        // Three lots, so the sell row's quantity shows as "3" after filtering.
        openPosition(activity, Dates.BuySellType.SELL, 3);
        // Refreshes so the list reads the two executions made after the screen opened.
        refresh(activity);
        runUntil(() -> list(activity).getAdapter().getCount() == 2, 10000);

        activity.findViewById(R.id.layout_condition).performClick();
        runUntil(() -> activity.findViewById(R.id.button_side) != null && activity.findViewById(R.id.button_side).isShown(), 10000);
        // Picks the sell label in the side selector; back returns to the list with the condition
        // applied.
        chooseItem(activity.findViewById(R.id.button_side), Dates.BuySellType.SELL.label);
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof DealingHistoryContentLayout && list(activity).getAdapter().getCount() == 1, 10000);
        assertTrue(windowsShow("3"));

        tapRow(activity, 0);
        runUntil(() -> currentScreen(activity) instanceof DealingHistoryDetailContentLayout, 10000);
        runUntil(() -> windowsShow(Dates.BuySellType.SELL.label), 10000);
    }

    /** Deposits and withdrawals, and a pending withdrawal request cancelled from its detail. */
    @Test
    public void withdrawalRequestIsCancelledFromItsDetail() throws Exception {
        MainActivity activity = launch();
        tapMenu(activity, 5);
        String loginId = loginNewAccount(activity);
        // The new account holds a deposit; a 30,000 withdrawal request makes the second row.
        server.requestWithdrawal(loginId, 30000);
        // Screen 22 is opened directly through changeScreen rather than the menu.
        activity.changeScreen(22, true, false, null);
        runUntil(() -> currentScreen(activity) instanceof ReceiptHistoryListContentLayout
                && list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 2, 30000);
        runUntil(() -> windowsShow("受付中") && windowsShow("30,000"), 10000);

        // The deposit (the older row) cannot be cancelled.
        tapRow(activity, 1);
        runUntil(() -> currentScreen(activity) instanceof ReceiptHistoryDetailContentLayout, 10000);
        assertFalse(withText(currentScreen(activity), "出金取消").isEnabled());
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof ReceiptHistoryListContentLayout, 10000);

        tapRow(activity, 0);
        runUntil(() -> currentScreen(activity) instanceof ReceiptHistoryDetailContentLayout, 10000);
        View cancel = withText(currentScreen(activity), "出金取消");
        assertTrue(cancel.isEnabled());
        cancel.performClick();
        runUntil(() -> windowsShow(activity.getString(R.string.WITHDRAWAL_REQUEST_CANCEL_CONFIRM_BUTTON)), 10000);
        tapText(activity.getString(R.string.WITHDRAWAL_REQUEST_CANCEL_CONFIRM_BUTTON));
        runUntil(() -> windowsShow(activity.getString(R.string.WITHDRAWAL_REQUEST_DONE_MESSAGE)), 30000);
        tapText(activity.getString(R.string.ALERTVIEW_BUTTON_CLOSE));
        runUntil(() -> currentScreen(activity) instanceof ReceiptHistoryListContentLayout, 10000);
        runUntil(() -> !windowsShow("受付中") && windowsShow(Dates.OrderProgress.CANCEL.label), 30000);
        // Cancelling the request brings the scheduled payment back to 0.
        assertEquals(0, activity.raptor.accountMargin.info.getPaymentScheduledAmount().value);
    }

    /** The period and monthly profit and loss follow a closed trade. */
    @Test
    public void profitAndLossFollowTheClosedTrade() throws Exception {
        // Menu id 36 opens the period profit and loss.
        MainActivity activity = openLoggedIn(36, ProfitLossPeriod.class);
        View period = currentScreen(activity);
        // With no trades, profit is 0 and the deposit is the account's 5,000,000.
        runUntil(() -> "0".equals(text(period, R.id.txt_transactionProfitLoss)), 30000);
        assertEquals("5,000,000", text(period, R.id.txt_depositAmount));

        // Each rate change is waited for in the rate cache, so the order that follows uses the new
        // quote.
        server.setRate(USD_JPY, "150.000");
        runUntil(() -> "150.000".equals(String.valueOf(activity.raptor.rateCache.getQuote(usdJpy(activity)).getBid())), 10000);
        PositionCache.PositionRecord2 position = openPosition(activity, Dates.BuySellType.BUY, 2);
        server.setRate(USD_JPY, "150.321");
        runUntil(() -> "150.321".equals(String.valueOf(activity.raptor.rateCache.getQuote(usdJpy(activity)).getBid())), 10000);
        closePosition(activity, position);
        // (150.321 − execution price) × 2 lots × lotAmount; for a price of 150.000 and a lotAmount
        // of 1000 this is 0.321 × 2000 = 642. longValueExact throws if a fraction is left.
        long expected = new BigDecimal("150.321").subtract(position.getExecPrice().toBigDecimal())
                .multiply(BigDecimal.valueOf(2L * usdJpy(activity).lotAmount)).longValueExact();
        // Grouped with commas, as the screens show amounts.
        String shown = String.format("%,d", expected);

        tapMenu(activity, 35);
        // Menu id 35, the monthly view, must show the same amount as the period view.
        runUntil(() -> currentScreen(activity) instanceof ProfitLossMonthly && windowsShow(shown), 30000);
        tapMenu(activity, 36);
        runUntil(() -> currentScreen(activity) instanceof ProfitLossPeriod
                && shown.equals(text(currentScreen(activity), R.id.txt_transactionProfitLoss)), 30000);
        assertEquals(shown, text(currentScreen(activity), R.id.txt_totalSettledProfitLoss));
    }

    /** The margin figures follow the positions: the larger side of a pair needs margin. */
    @Test
    public void marginStatusFollowsPositions() throws Exception {
        // Menu id 17 opens the margin status.
        MainActivity activity = openLoggedIn(17, MarginStatusContentLayout.class);
        String required = activity.getString(R.string.MARGIN_STATE_ORDER_REQUIRED_MARGIN);
        // No positions, no required margin.
        runUntil(() -> "0".equals(row(activity, required)), 30000);
        long perLot = usdJpy(activity).buyMargin;

        openPosition(activity, Dates.BuySellType.BUY, 1);
        // One buy lot needs one lot's buy margin.
        runUntil(() -> String.format("%,d", perLot).equals(row(activity, required)), 30000);
        openPosition(activity, Dates.BuySellType.SELL, 2);
        // Buy 1 and sell 2 need 2 × sellMargin, not the sum of both sides.
        runUntil(() -> String.format("%,d", 2 * usdJpy(activity).sellMargin).equals(row(activity, required)), 30000);

        long cash = amount(row(activity, activity.getString(R.string.MARGIN_STATE_CASH_AMOUNT)));
        long profit = amount(row(activity, activity.getString(R.string.MARGIN_STATE_TOTAL_PROFIT_LOSS)));
        // Received margin must equal cash plus total profit and loss, each parsed without commas.
        assertEquals(cash + profit, amount(row(activity, activity.getString(R.string.MARGIN_STATE_RECEIVED_MARGIN))));
    }

    /** Every pair's trading units and margin per lot. */
    @Test
    public void minimumRequiredMarginListsEveryPair() throws Exception {
        MainActivity activity = openLoggedIn(21, MinimumRequiredMarginContentLayout.class);
        // Menu id 21's list has one row per pair in the market data.
        runUntil(() -> list(activity).getAdapter().getCount() == activity.raptor.marketData.pairs.length, 10000);
        CurrencyPair pair = usdJpy(activity);
        runUntil(() -> windowsShow(pair.symbolText), 10000);
        assertTrue(windowsShow(String.format("%,d", pair.buyMargin)));
    }

    /** The swap and liquidation prices of the trade date. */
    @Test
    public void swapLogShowsTheTradeDate() throws Exception {
        MainActivity activity = openLoggedIn(38, SecuritiesLiquidationLogContentLayout.class);
        // The screen opens at the calendar day, which before the day's start at 07:00 and at weekends
        // is not the trade date yet; the trade date is picked with the date button once the business days have loaded.
        runUntil(() -> !activity.raptor.businessDays.isEmpty(), 30000);
        // The trade date comes from the app's clock, not the calendar day the screen opened at.
        Dates.DateField day = activity.raptor.getClock().getTradeDate();
        tapText("日付\n▼");
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0 and Dates months at 1, so month 3 is passed as 2.
        picker.updateDate(day.year, day.month - 1, day.day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> list(activity, R.id.list_securities_liquidation_log).getAdapter().getCount() > 0, 30000);
        // Year padded to four digits, month and day to two, joined by the screen's date
        // characters.
        String shown = String.format("%04d年%02d月%02d日", day.year, day.month, day.day);
        assertTrue(shown + " in " + shownTexts(activity), windowsShow(shown));
        assertTrue(windowsShow(usdJpy(activity).symbolText));
    }

    /** The report menu, the trade report calendar and the one-time URL handed to the download manager. */
    @Test
    public void reportsAreHandedToTheDownloadManager() throws Exception {
        MainActivity activity = launch();
        tapMenu(activity, 5);
        loginNewAccount(activity);
        // Screen 49 is the report menu, opened directly.
        activity.changeScreen(49, true, false, null);
        runUntil(() -> currentScreen(activity) instanceof DownloadReportMenuLayout, 10000);

        activity.findViewById(R.id.row_trade_report).performClick();
        runUntil(() -> currentScreen(activity) instanceof DownloadTradeReportLayout, 10000);
        View download = activity.findViewById(R.id.btn_download);
        // Download stays disabled until a day is chosen.
        assertFalse(download.isEnabled());
        // A day with a report is underlined and can be chosen.
        runUntil(() -> reportDay(activity) != null, 30000);
        TextView day = reportDay(activity);
        day.performClick();
        assertTrue(download.isEnabled());
        download.performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        runUntil(() -> downloads.getRequestCount() == 1, 30000);
        // The first request of this test must point under the server's base URL, be a PDF, and
        // have a title with eight digits.
        ShadowDownloadManager.ShadowRequest request = shadowOf(request(downloads, 1));
        assertTrue(request.getUri().toString().startsWith(server.getBaseUrl()));
        assertEquals("application/pdf", String.valueOf(request.getMimeType()));
        assertTrue(String.valueOf(request.getTitle()).matches("business_report_\\d{8}\\.pdf"));

        // The profit and loss and balance reports become requests 2 and 3, after the trade report.
        assertTrue(download(activity, downloads, R.id.row_pl_report, DownloadPLReportLayout.class, 2)
                .matches("trade_report_\\d{4}01_\\d{4}12\\.pdf"));
        assertTrue(download(activity, downloads, R.id.row_bs_report, DownloadBSReportLayout.class, 3).matches("bs_report_\\d{6}\\.pdf"));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in with a new account holding 5,000,000 yen, so no test meets another's trades. */
    private static String loginNewAccount(MainActivity activity) throws Exception {
        // "pos" plus nanoTime modulo 100,000,000, at most eight digits, so each call is very
        // likely to make a new id.
        String loginId = "pos" + System.nanoTime() % 100000000L;
        server.addAccount(loginId, AppHarness.PASSWORD, "テスト 太郎", 5_000_000);
        AppHarness.login(activity, loginId, AppHarness.PASSWORD);
        // Waits up to 60 seconds for the login and for the prompt to close.
        runUntil(() -> activity.raptor.userInfo.isLoggedIn() && !AppHarness.loginShown(activity), 60000);
        return loginId;
    }

    /** Launches, opens the screen from the side menu, logs in and waits until the screen shows. */
    private static MainActivity openLoggedIn(int screenId, Class<? extends BaseContentLayout> type) throws Exception {
        MainActivity activity = launch();
        tapMenu(activity, screenId);
        loginNewAccount(activity);
        // Waits only after login, since the screen is built once the login is done.
        runUntil(() -> type.isInstance(currentScreen(activity)), 30000);
        return activity;
    }

    private static CurrencyPair usdJpy(MainActivity activity) {
        return activity.raptor.marketData.getPairByCode(USD_JPY);
    }

    /** A USD/JPY market order for a new position, through the app's order service; waits for the position. */
    private static PositionCache.PositionRecord2 openPosition(MainActivity activity, Dates.BuySellType side, int lots) throws Exception {
        CurrencyPair pair = usdJpy(activity);
        // A market order needs the current quote, so the wait is for the first quote.
        runUntil(() -> activity.raptor.rateCache.getQuote(pair) != null, 30000);
        // A snapshot of the ids, so the new position is found by difference.
        List<String> before = new ArrayList<>(activity.raptor.positionCache.positions.keySet());
        OrderService.NormalOrderRequest request = new OrderService.NormalOrderRequest();
        request.setMarketOrder(pair, Dates.ReferenceFlag.NEW, side, lots, activity.raptor.rateCache.getQuote(pair),
                activity.getFXManager().getAppSettings());
        await(activity.raptor.orderService.sendNamedOrder("新規注文", request));
        // Waits until exactly one position has been added.
        runUntil(() -> activity.raptor.positionCache.positions.size() == before.size() + 1, 30000);
        for (PositionCache.PositionRecord2 position : activity.raptor.positionCache.positions.values()) {
            if (!before.contains(position.getPositionId())) {
                return position;
            }
        }
        // Reached only if the count grew but every id was already known.
        throw new AssertionError();
    }

    /** Closes the position at market through the app's order service. */
    private static void closePosition(MainActivity activity, PositionCache.PositionRecord2 position) throws Exception {
        OrderService.ExitOrderRequest request = new OrderService.ExitOrderRequest();
        // The exit is on the opposite side for the full quantity, at the current quote of the
        // position's symbol.
        request.setMarketExit(position.getPositionId(), Dates.BuySellType.opposite(position.getSide()),
                (int) position.getQuantity().value, activity.raptor.rateCache.getQuote(position.getSymbolCode()));
        await(activity.raptor.orderService.sendNamedOrder("決済注文", request));
        runUntil(() -> !activity.raptor.positionCache.positions.containsKey(position.getPositionId()), 30000);
    }

    /** A one-lot USD/JPY limit order for a new position, left pending; waits until the order cache has it and returns its id. */
    private static String placeLimit(MainActivity activity, Dates.BuySellType side, String price) throws Exception {
        List<String> before = new ArrayList<>();
        for (OrderCache.Order order : activity.raptor.orderCache.orders.values()) {
            before.add(order.getOrderId());
        }
        OrderService.NormalOrderRequest request = new OrderService.NormalOrderRequest();
        // One lot at the parsed price, order type SASI and validity GTC; the null fields are left
        // unset.
        request.setOrder(usdJpy(activity), Dates.ReferenceFlag.NEW, side, 1, Dates.OrderType.SASI, Dates.Validity.GTC,
                null, null, Dates.DecimalField.parse(price), null, null, activity.getFXManager().getAppSettings());
        // Sent through closeOrder under the same name string as openPosition uses.
        await(activity.raptor.orderService.closeOrder("新規注文", request));
        runUntil(() -> activity.raptor.orderCache.orders.size() == before.size() + 1, 30000);
        for (OrderCache.Order order : activity.raptor.orderCache.orders.values()) {
            if (!before.contains(order.getOrderId())) {
                return order.getOrderId();
            }
        }
        throw new AssertionError();
    }

    /**
     * Both the thenApply callback and the consumer store the message in a one-element array, since
     * lambdas can only change captured objects; whichever fires first ends the wait. A null
     * message would never end it before the 30-second limit.
     */
    private static void await(Generator generator) throws Exception {
        Object[] result = new Object[1];
        generator.thenApply(message -> {
            result[0] = message;
            return null;
        }).consumer = message -> result[0] = message;
        runUntil(() -> result[0] != null, 30000);
    }

    private static String newestPositionId(MainActivity activity) {
        // Newest by execution time, with ties going to the greater position id as a string; an
        // empty cache makes the final line throw.
        PositionCache.PositionRecord2 newest = null;
        for (PositionCache.PositionRecord2 position : activity.raptor.positionCache.positions.values()) {
            if (newest == null || position.getExecTime().compareTime(newest.getExecTime()) > 0
                    || position.getExecTime().compareTime(newest.getExecTime()) == 0 && position.getPositionId().compareTo(newest.getPositionId()) > 0) {
                newest = position;
            }
        }
        return newest.getPositionId();
    }

    /** Goes back to the report menu, opens the report of the row, taps its download button; the title of the n-th request. */
    private static String download(MainActivity activity, ShadowDownloadManager downloads, int row, Class<? extends BaseContentLayout> screen, int n)
            throws Exception {
        // Back first, since the test is on a report screen, not the menu.
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof DownloadReportMenuLayout, 10000);
        activity.findViewById(row).performClick();
        runUntil(() -> screen.isInstance(currentScreen(activity)), 10000);
        activity.findViewById(R.id.btn_download).performClick();
        // n is the running count of all requests in the test, so each report waits for exactly one
        // more.
        runUntil(() -> downloads.getRequestCount() == n, 30000);
        return String.valueOf(shadowOf(request(downloads, n)).getTitle());
    }

    /** The last underlined day on the report calendar that can be chosen, or null before the report days arrive. */
    private static TextView reportDay(MainActivity activity) {
        // The last visible cell that is underlined and clickable wins; null until the report days
        // have been drawn.
        TextView day = null;
        for (TextView cell : textViews(currentScreen(activity))) {
            if ((cell.getPaintFlags() & android.graphics.Paint.UNDERLINE_TEXT_FLAG) != 0 && cell.hasOnClickListeners()) {
                day = cell;
            }
        }
        return day;
    }

    /** The n-th request the download manager was given. */
    private static DownloadManager.Request request(ShadowDownloadManager downloads, int n) {
        int found = 0;
        // Request ids are scanned from 0 up to the count inclusive, counting those that exist;
        // with ids 1 to 3 and a count of 3, id 0 is skipped and n = 1 gives id 1.
        for (long id = 0; id <= downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request != null && ++found == n) {
                return request;
            }
        }
        throw new AssertionError("no request " + n);
    }

    /**
     * Every list screen in these tests uses the list_rate id, except the liquidation log.
     */
    private static ListView list(MainActivity activity) {
        return list(activity, R.id.list_rate);
    }

    private static ListView list(MainActivity activity, int id) {
        return (ListView) currentScreen(activity).findViewById(id);
    }

    /** Picks the item of the first order row's popover and goes back from the screen it opens to the order list. */
    private static void openAndGoBack(MainActivity activity, int item, Class<? extends BaseContentLayout> screen) throws Exception {
        tapRow(activity, 0);
        runUntil(() -> windowsShow(activity.getString(item)), 10000);
        tapText(activity.getString(item));
        runUntil(() -> screen.isInstance(currentScreen(activity)), 10000);
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof OrderListContentLayout, 10000);
    }

    /** Taps the list row at the position, as a finger does. */
    private static void tapRow(MainActivity activity, int position) throws Exception {
        ListView list = list(activity);
        layout(activity);
        // setSelection scrolls the row into view; its child index is the position minus the first
        // visible position.
        list.setSelection(position);
        layout(activity);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            // A row below the window's height: the view the adapter binds for it.
            row = list.getAdapter().getView(position, null, list);
        }
        row.performClick();
        runFor(200);
    }

    /** Lays the window out at a phone's size, so list rows exist as views. */
    private static void layout(MainActivity activity) throws Exception {
        // 480 by 800, then 100 ms so the layout settles.
        AppHarness.layOut(activity.getWindow().getDecorView(), 480, 800);
        runFor(100);
    }

    /** The refresh button in the top bar. */
    private static void refresh(MainActivity activity) throws Exception {
        View screen = currentScreen(activity);
        View button = null;
        // The last attached ImageView that has a click listener, no id and is not an ImageButton
        // is taken as the refresh button.
        for (View view : findAll(screen, View.class)) {
            if (view instanceof android.widget.ImageView && view.hasOnClickListeners() && view.getParent() != null
                    && !(view instanceof android.widget.ImageButton) && view.getId() == View.NO_ID) {
                button = view;
            }
        }
        assertNotNull("refresh button", button);
        button.performClick();
        runFor(500);
    }

    /** The value shown next to the label on the margin status screen. */
    private static String row(MainActivity activity, String label) {
        List<String> texts = shownTexts(currentScreen(activity));
        // The value is the shown text right after the label; null if the label is missing or comes
        // last.
        int i = texts.indexOf(label);
        return i >= 0 && i + 1 < texts.size() ? texts.get(i + 1) : null;
    }

    private static long amount(String text) {
        return Long.parseLong(text.replace(",", ""));
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View withText(View view, String text) {
        for (TextView candidate : textViews(view)) {
            // contentEquals needs the whole text to match exactly, so labels with extra spaces or
            // line breaks don't match.
            if (text.contentEquals(candidate.getText())) {
                return candidate;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static List<TextView> textViews(View view) {
        List<TextView> all = new ArrayList<>();
        for (TextView v : findAll(view, TextView.class)) {
            // isShown also checks the parents, so views inside hidden containers are left out.
            if (v.isShown()) {
                all.add(v);
            }
        }
        return all;
    }
}
