/*
 * Drives MainActivity's trading screens end to end under Robolectric against a local
 * TradingServer. Each test logs in and waits for a given screen type. It then taps the real views
 * and waits until the app's own position, order and account caches show the server's answer.
 * Prices are taken from the server's current bid or ask, offset by fixed yen amounts, and the
 * server rate is later moved past them so orders fill. Private helpers hold the shared steps, and
 * every wait goes through runUntil with a time limit, so a missing result fails the test instead
 * of hanging.
 */
package jp.ralvovik.jobs;

import static jp.ralvovik.start.AppHarness.USD_JPY;
import static jp.ralvovik.start.AppHarness.currentScreen;
import static jp.ralvovik.start.AppHarness.launchLoggedIn;
import static jp.ralvovik.start.AppHarness.lots;
import static jp.ralvovik.start.AppHarness.runFor;
import static jp.ralvovik.start.AppHarness.runUntil;
import static jp.ralvovik.start.AppHarness.tapMenu;
import static jp.ralvovik.start.AppHarness.tapText;
import static jp.ralvovik.start.AppHarness.unlock;
import static jp.ralvovik.start.AppHarness.windowsShow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.model.PositionCache;
import jp.ralvovik.server.TradingServer;
import jp.ralvovik.start.AppHarness;
import jp.ralvovik.start.AppTestCase;
import jp.ralvovik.ui.RateButtonView;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.bulk_settlement_order.BulkSettlementOrderContentLayout;
import jp.ralvovik.v2.ui.order.all_close.AllCloseOrderLayout;
import jp.ralvovik.v2.ui.order.close.CloseOrderLayout;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmLayout;
import jp.ralvovik.v2.ui.order.open.OpenOrderLayout;
import jp.ralvovik.v2.ui.order.quick.QuickOrderLayout;
import jp.ralvovik.v2.ui.order_list.OrderListContentLayout;
import jp.ralvovik.v2.ui.position_list.PositionListContentLayout;
import jp.ralvovik.v2.ui.position_list.adapter.PositionListItem;
import jp.ralvovik.v2.ui.swap_transfer.SwapTransferConfirmViewLayout;
import jp.ralvovik.v2.ui.swap_transfer.SwapTransferListAdapter;
import jp.ralvovik.v2.ui.swap_transfer.SwapTransferListContentLayout;

/** Quick order, new orders, closing positions, close-all and swap transfer. */
public class TradingJobsTest extends AppTestCase {

    /** Each test trades on a fresh server, so that no order another test left stands at its prices. */
    @Before
    public void freshServer() throws Exception {
        // The new server starts on the old server's port, so the app under test still reaches the
        // same address. The demo account is added again because every test logs in with it.
        int port = AppHarness.server.getPort();
        AppHarness.server.stop();
        AppHarness.server = new TradingServer().start(port);
        AppHarness.server.addDemoAccount(AppHarness.LOGIN_ID, AppHarness.PASSWORD);
    }

    @Test
    public void quickOrderBuysAtMarketAndClosesTheBuySide() throws Exception {
        // openLoggedIn returns only once the connection is up and the account calculation has a
        // result. The wait that follows is what shows this menu entry opened a QuickOrderLayout.
        MainActivity activity = openLoggedIn(3);
        runUntil(() -> currentScreen(activity) instanceof QuickOrderLayout, 30000);
        // Advances the main looper's clock by one second so posted layout and rate updates reach
        // the views before they are read.
        pass(1000);
        View screen = currentScreen(activity);
        RateButtonView buy = screen.findViewById(R.id.id_order_rate_buy_btn);
        // Waits for a USD/JPY quote in the rate cache, so the buy taps below have a rate to trade
        // at.
        runUntil(() -> activity.raptor.rateCache.getQuote(activity.raptor.marketData.getPairByCode(USD_JPY)) != null, 30000);
        // Buy lots before trading. Each 1-lot fill below must raise this count by exactly one.
        int before = lots(activity, Dates.BuySellType.BUY);
        // This tap comes while the screen is still locked. After half a second, the assertion
        // requires the buy lot count to be unchanged.
        buy.performClick();
        runFor(500);
        assertEquals("a locked screen sends nothing", before, lots(activity, Dates.BuySellType.BUY));
        unlock(screen);
        buy.performClick();
        runUntil(() -> windowsShow("成立しました"), 30000);
        // Waiting on the cache as well as on the dialog proves the fill reached the position data,
        // not only the message.
        runUntil(() -> lots(activity, Dates.BuySellType.BUY) == before + 1, 30000);
        tapText("閉じる");
        // Half a yen above the average buy price is about 50 pips on USD/JPY.
        TextView average = screen.findViewById(R.id.buy_pos_rate_value);
        // A shown '.' means the average price has been filled in, so the text can be parsed as a
        // BigDecimal.
        runUntil(() -> average.getText().toString().contains("."), 30000);
        // If the average reads 150.123, the rate is set to 150.623. The buy side's pip figure must
        // then settle within 5 of 50.
        AppHarness.server.setRate(USD_JPY, new BigDecimal(average.getText().toString()).add(new BigDecimal("0.500")).toPlainString());
        TextView pips = screen.findViewById(R.id.buy_pos_pip_pn_value);
        runUntil(() -> {
            // Commas are stripped because the figure may be grouped. The empty check keeps
            // parseInt from throwing before the field has any text.
            String shown = pips.getText().toString().replace(",", "");
            return !shown.isEmpty() && Math.abs(Integer.parseInt(shown) - 50) <= 5;
        }, 30000);
        // The close-all button is only pressed once it is enabled; a click on a disabled button
        // would do nothing.
        runUntil(() -> screen.findViewById(R.id.btn_buy_all_close_order).isEnabled(), 30000);
        screen.findViewById(R.id.btn_buy_all_close_order).performClick();
        // The confirmation's button text comes from resources, so the same string both finds and
        // taps it.
        runUntil(() -> windowsShow(activity.getString(R.string.CONFIRM_BUY_ALLCLOSE_BUTTON)), 10000);
        tapText(activity.getString(R.string.CONFIRM_BUY_ALLCLOSE_BUTTON));
        // Every buy lot must be gone, not only the one opened here, since the tapped button covers
        // the whole buy side.
        runUntil(() -> lots(activity, Dates.BuySellType.BUY) == 0, 30000);
        runUntil(() -> windowsShow("送信が完了しました"), 30000);
    }


    @Test
    public void newMarketOrderGoesThroughTheConfirmationStep() throws Exception {
        MainActivity activity = openLoggedIn(4);
        runUntil(() -> currentScreen(activity) instanceof OpenOrderLayout, 30000);
        pass(1000);
        View screen = currentScreen(activity);
        // A fresh OpenOrderLayout must start with these method and order-type segments checked.
        // checked returns null when none is, which makes equals throw.
        assertTrue(checked(screen, R.id.seg_order_methods).equals("通常"));
        assertTrue(checked(screen, R.id.seg_order_types).equals("成行"));
        int before = lots(activity, Dates.BuySellType.SELL);
        ((RateButtonView) screen.findViewById(R.id.id_order_rate_sell_btn)).performClick();
        runUntil(() -> currentScreen(activity) instanceof OrderConfirmLayout, 10000);
        View confirm = currentScreen(activity);
        // The confirmation must show the pair and the order type before it is executed.
        runUntil(() -> AppHarness.showsText(activity, "USD/JPY") && AppHarness.showsText(activity, "成行"), 10000);
        confirm.findViewById(R.id.order_confirm_execute_btn).performClick();
        // The result message is matched as two fragments because text between them varies with the
        // fill.
        runUntil(() -> windowsShow("通常注文が") && windowsShow("で成立しました"), 30000);
        runUntil(() -> lots(activity, Dates.BuySellType.SELL) == before + 1, 30000);
        // After execution the app must be back on the order form, not left on the confirmation.
        assertTrue(currentScreen(activity) instanceof OpenOrderLayout);
    }

    @Test
    public void aLimitOrderWaitsIsChangedFromTheOrderListAndFillsWhenTheRateCrossesIt() throws Exception {
        MainActivity activity = openLoggedIn(4);
        runUntil(() -> currentScreen(activity) instanceof OpenOrderLayout, 30000);
        pass(1000);
        View screen = currentScreen(activity);
        tapSegment(screen, R.id.seg_order_types, "指値");
        // Picks the first segment of the side selector. The counts below are all taken on sell
        // lots.
        segment(screen, R.id.seg_sell_buy, 0).performClick();
        // With a bid of 150.000, the limit is 150.500 and the changed price is 150.600. Both sit
        // above the market, so the order waits instead of filling.
        BigDecimal bid = new BigDecimal(AppHarness.server.getBid(USD_JPY));
        String price = bid.add(new BigDecimal("0.500")).toPlainString();
        String changed = bid.add(new BigDecimal("0.600")).toPlainString();
        EditText rate = screen.findViewById(R.id.rate_input);
        rate.setText(price);
        int before = lots(activity, Dates.BuySellType.SELL);
        screen.findViewById(R.id.btn_order_confirm).performClick();
        runUntil(() -> currentScreen(activity) instanceof OrderConfirmLayout, 10000);
        // The confirmation must show the entered price text exactly.
        runUntil(() -> AppHarness.showsText(activity, price), 10000);
        currentScreen(activity).findViewById(R.id.order_confirm_execute_btn).performClick();
        runUntil(() -> windowsShow("通常注文の送信が完了しました"), 30000);
        tapText("閉じる");
        // workingLegs compares price text, so both prices are built with toPlainString from
        // three-decimal offsets to match the order cache's form.
        runUntil(() -> workingLegs(activity, Dates.OrderType.SASI, price) == 1, 30000);
        // A waiting limit order must not have changed the sell lot count.
        assertEquals(before, lots(activity, Dates.BuySellType.SELL));
        changeFromOrderList(activity, OpenOrderLayout.class, price, changed);
        // In the example, the rate goes to 150.610, just past the changed price. The order may
        // only fill now, at its changed price.
        AppHarness.server.setRate(USD_JPY, new BigDecimal(changed).add(new BigDecimal("0.010")).toPlainString());
        runUntil(() -> lots(activity, Dates.BuySellType.SELL) == before + 1, 30000);
        // A filled order leaves the order cache, so no leg remains at the changed price.
        runUntil(() -> workingLegs(activity, Dates.OrderType.SASI, changed) == 0, 30000);
    }

    @Test
    public void anOcoOrderFillsOneLegAndCancelsTheOther() throws Exception {
        MainActivity activity = openLoggedIn(4);
        runUntil(() -> currentScreen(activity) instanceof OpenOrderLayout, 30000);
        pass(1000);
        // The screen is read again after switching method, because the OCO inputs used below
        // belong to the form now shown.
        tapSegment(currentScreen(activity), R.id.seg_order_methods, "OCO");
        View screen = currentScreen(activity);
        tapSegment(screen, R.id.oco1_seg_order_types, "指値");
        segment(screen, R.id.seg_sell_buy, 0).performClick();
        // The second leg's type is picked by its label text, which names the side and the stop
        // type together.
        tapSegment(screen, R.id.oco2_seg_order_types, "売・逆指値");
        // A bid of 150.000 gives a limit of 150.600 and a stop of 149.400. Each is on its own side
        // of the market, so neither fills on entry.
        BigDecimal bid = new BigDecimal(AppHarness.server.getBid(USD_JPY));
        String limit = bid.add(new BigDecimal("0.600")).toPlainString();
        String stop = bid.subtract(new BigDecimal("0.600")).toPlainString();
        ((EditText) screen.findViewById(R.id.oco1_rate_input)).setText(limit);
        ((EditText) screen.findViewById(R.id.oco2_rate_input)).setText(stop);
        int before = lots(activity, Dates.BuySellType.SELL);
        screen.findViewById(R.id.btn_order_confirm).performClick();
        runUntil(() -> currentScreen(activity) instanceof OrderConfirmLayout, 10000);
        runUntil(() -> AppHarness.showsText(activity, limit), 10000);
        currentScreen(activity).findViewById(R.id.order_confirm_execute_btn).performClick();
        runUntil(() -> windowsShow("OCO注文の送信が完了しました"), 30000);
        // The limit leg shows as SASI and the stop leg as CSASI. Both must be present at their
        // prices before the rate moves.
        runUntil(() -> workingLegs(activity, Dates.OrderType.SASI, limit) == 1 && workingLegs(activity, Dates.OrderType.CSASI, stop) == 1, 30000);
        // Setting the rate to 150.610 crosses only the limit. The following waits need one new
        // sell lot and both legs gone, so the stop leg must be cancelled without filling.
        AppHarness.server.setRate(USD_JPY, new BigDecimal(limit).add(new BigDecimal("0.010")).toPlainString());
        runUntil(() -> lots(activity, Dates.BuySellType.SELL) == before + 1, 30000);
        runUntil(() -> workingLegs(activity, Dates.OrderType.SASI, limit) == 0 && workingLegs(activity, Dates.OrderType.CSASI, stop) == 0, 30000);
    }

    @Test
    public void timedIfdAndIfoOrdersReachTheServer() throws Exception {
        MainActivity activity = openLoggedIn(4);
        runUntil(() -> currentScreen(activity) instanceof OpenOrderLayout, 30000);
        pass(1000);
        // One ask is read for all three orders. The offsets (0.700; 0.800 and 0.300; 0.900, 0.400
        // and 1.400) give every leg its own price, so workingLegs never counts another order's
        // leg.
        BigDecimal ask = new BigDecimal(AppHarness.server.getAsk(USD_JPY));

        // Each order method is chosen on the same form, and the screen is read again after the tap
        // because its inputs differ per method.
        tapSegment(currentScreen(activity), R.id.seg_order_methods, "時間指定");
        View screen = currentScreen(activity);
        tapSegment(screen, R.id.seg_order_types, "指値");
        segment(screen, R.id.seg_sell_buy, 1).performClick();
        // With an ask of 150.000, the timed limit is at 149.300.
        String timed = ask.subtract(new BigDecimal("0.700")).toPlainString();
        ((EditText) screen.findViewById(R.id.order_rate_input)).setText(timed);
        placeThroughConfirmation(activity, "時間指定注文の送信が完了しました");
        // A timed limit order is held as type TSASI.
        runUntil(() -> workingLegs(activity, Dates.OrderType.TSASI, timed) == 1, 30000);

        tapSegment(currentScreen(activity), R.id.seg_order_methods, "IFD");
        screen = currentScreen(activity);
        tapSegment(screen, R.id.seg_order_types_if, "指値");
        segment(screen, R.id.seg_sell_buy, 1).performClick();
        String entry = ask.subtract(new BigDecimal("0.800")).toPlainString();
        // With an ask of 150.000, the IFD entry is 149.200 and its exit is 149.700. Both are held
        // as SASI legs at different prices.
        String exit = ask.subtract(new BigDecimal("0.300")).toPlainString();
        ((EditText) screen.findViewById(R.id.rate_input_if)).setText(entry);
        tapSegment(screen, R.id.seg_order_types_done, "指値");
        // The first segment of the exit's rate selector is picked before its price is typed.
        segment(screen, R.id.seg_rate_done, 0).performClick();
        ((EditText) screen.findViewById(R.id.rate_input_done)).setText(exit);
        placeThroughConfirmation(activity, "IF-DONE注文の送信が完了しました");
        runUntil(() -> workingLegs(activity, Dates.OrderType.SASI, entry) == 1 && workingLegs(activity, Dates.OrderType.SASI, exit) == 1, 30000);

        tapSegment(currentScreen(activity), R.id.seg_order_methods, "IFO");
        screen = currentScreen(activity);
        tapSegment(screen, R.id.seg_order_types_if, "指値");
        segment(screen, R.id.seg_sell_buy, 1).performClick();
        String ifoEntry = ask.subtract(new BigDecimal("0.900")).toPlainString();
        String profit = ask.subtract(new BigDecimal("0.400")).toPlainString();
        // With an ask of 150.000, the IFO entry is 149.100, the profit leg 149.600 and the loss
        // leg 148.600.
        String loss = ask.subtract(new BigDecimal("1.400")).toPlainString();
        ((EditText) screen.findViewById(R.id.rate_input_if)).setText(ifoEntry);
        segment(screen, R.id.seg_rate_oco1, 0).performClick();
        ((EditText) screen.findViewById(R.id.rate_input_oco1)).setText(profit);
        tapSegment(screen, R.id.seg_order_types_oco2, "逆指値");
        segment(screen, R.id.seg_rate_oco2, 0).performClick();
        ((EditText) screen.findViewById(R.id.rate_input_oco2)).setText(loss);
        placeThroughConfirmation(activity, "IF-OCO注文の送信が完了しました");
        // The loss leg is the only stop, so it is the only one counted as CSASI. The other two are
        // limits.
        runUntil(() -> workingLegs(activity, Dates.OrderType.SASI, ifoEntry) == 1 && workingLegs(activity, Dates.OrderType.SASI, profit) == 1
                && workingLegs(activity, Dates.OrderType.CSASI, loss) == 1, 30000);
    }

    @Test
    public void closingAPositionFromThePositionListSellsItAtMarket() throws Exception {
        MainActivity activity = openLoggedIn(5);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 30000);
        // newPosition adds one buy lot, so closing it must bring the count back to this value.
        int before = lots(activity, Dates.BuySellType.BUY);
        String positionId = newPosition(activity, Dates.BuySellType.BUY);
        openCloseOrder(activity, positionId);
        View screen = currentScreen(activity);
        // The close form's order type is set to market before the sell button is tapped.
        tapSegment(screen, R.id.seg_order_types, "成行");
        ((RateButtonView) screen.findViewById(R.id.id_order_rate_sell_btn)).performClick();
        runUntil(() -> currentScreen(activity) instanceof OrderConfirmLayout, 10000);
        currentScreen(activity).findViewById(R.id.order_confirm_execute_btn).performClick();
        runUntil(() -> windowsShow("決済注文が") && windowsShow("で成立しました"), 30000);
        // The closed position must leave the position cache under its own id.
        runUntil(() -> !activity.raptor.positionCache.positions.containsKey(positionId), 30000);
        assertEquals(before, lots(activity, Dates.BuySellType.BUY));
    }

    @Test
    public void bulkSettlementClosesTheCheckedPairAndSideAndCloseAllEmptiesTheRest() throws Exception {
        // Positions are opened through the order service below while this screen is shown, and the
        // list it shows is then read.
        MainActivity activity = openLoggedIn(23);
        runUntil(() -> currentScreen(activity) instanceof AllCloseOrderLayout, 30000);
        int buy = lots(activity, Dates.BuySellType.BUY);
        int sell = lots(activity, Dates.BuySellType.SELL);
        // Two sells and one buy are placed without the UI. The sells are to be closed in bulk and
        // the buy must survive that.
        placeMarket(activity, Dates.BuySellType.SELL);
        placeMarket(activity, Dates.BuySellType.SELL);
        placeMarket(activity, Dates.BuySellType.BUY);
        runUntil(() -> lots(activity, Dates.BuySellType.SELL) == sell + 2 && lots(activity, Dates.BuySellType.BUY) == buy + 1, 30000);
        pass(1000);
        View screen = currentScreen(activity);
        // The row must show both the pair and the sell mark. A row with only one of them is
        // skipped.
        tapListRow(screen, (row, item) -> AppHarness.shownTexts(row).contains("USD/JPY") && AppHarness.shownTexts(row).contains("売"), "USD/JPY 売");
        runUntil(() -> screen.findViewById(R.id.btn_bulk_settlement_order).isEnabled(), 10000);
        // Tapping the bulk settlement button by its label text; the enabled check above waits for
        // a row to be chosen.
        tapText("売 一括決済注文");
        runUntil(() -> currentScreen(activity) instanceof BulkSettlementOrderContentLayout, 10000);
        pass(1000);
        tapText("売 一括決済注文画面へ");
        runUntil(() -> currentScreen(activity) instanceof CloseOrderLayout, 10000);
        pass(1000);
        View close = currentScreen(activity);
        // The close form reached from bulk settlement is set to market. A sell position is closed
        // with the buy button.
        tapSegment(close, R.id.seg_order_types, "成行");
        ((RateButtonView) close.findViewById(R.id.id_order_rate_buy_btn)).performClick();
        runUntil(() -> currentScreen(activity) instanceof OrderConfirmLayout, 10000);
        currentScreen(activity).findViewById(R.id.order_confirm_execute_btn).performClick();
        runUntil(() -> windowsShow("成立しました"), 30000);
        // The sell count must reach zero, so every sell is closed, not just the two opened here.
        runUntil(() -> lots(activity, Dates.BuySellType.SELL) == 0, 30000);
        // The buy placed earlier must be untouched by the sell-side settlement.
        assertEquals(buy + 1, lots(activity, Dates.BuySellType.BUY));
        tapText("閉じる");

        // The menu entry is opened again so the close-all screen is rebuilt after the settlement.
        tapMenu(activity, 23);
        runUntil(() -> currentScreen(activity) instanceof AllCloseOrderLayout, 10000);
        pass(1000);
        View all = currentScreen(activity);
        runUntil(() -> all.findViewById(R.id.btn_all_close_order).isEnabled(), 10000);
        tapText("全決済注文");
        runUntil(() -> windowsShow(activity.getString(R.string.CONFIRM_ALL_SETTLEMENT_BUTTON)), 10000);
        tapText(activity.getString(R.string.CONFIRM_ALL_SETTLEMENT_BUTTON));
        runUntil(() -> windowsShow("全決済注文の送信が完了しました"), 30000);
        // Close-all must leave the position cache with no entries at all.
        runUntil(() -> activity.raptor.positionCache.positions.isEmpty(), 30000);
    }

    @Test
    public void swapTransferMovesAPositionsSwapIntoCash() throws Exception {
        MainActivity activity = openLoggedIn(55);
        runUntil(() -> currentScreen(activity) instanceof SwapTransferListContentLayout, 30000);
        String positionId = newPosition(activity, Dates.BuySellType.BUY);
        // The server rollover is what credits swap. The next wait needs the new position's swap to
        // be above zero.
        AppHarness.server.rollover();
        runUntil(() -> activity.raptor.positionCache.positions.get(positionId).getSwapProfitLoss().value > 0, 30000);
        long swap = activity.raptor.positionCache.positions.get(positionId).getSwapProfitLoss().value;
        tapMenu(activity, 55);
        runUntil(() -> currentScreen(activity) instanceof SwapTransferListContentLayout, 30000);
        pass(1000);
        View screen = currentScreen(activity);
        // The swap amount in grouped form finds the row and is checked on the confirmation.
        String swapText = new Dates.IntField(swap).toGroupedString();
        // A six-digit amount keeps its grouped form in the amount field.
        EditText amount = new SwapTransferListAdapter.AmountEditText(activity);
        amount.setText(new Dates.IntField(123456).toGroupedString());
        assertEquals("123,456", amount.getText().toString());
        // The predicate ticks the row's checkbox before accepting it, and tapListRow then clicks
        // the row as well.
        tapListRow(screen, (row, item) -> {
            if (!AppHarness.shownTexts(row).contains(swapText)) {
                return false;
            }
            ((CompoundButton) row.findViewById(R.id.checkbox)).performClick();
            return true;
        }, positionId);
        // The execute button is only pressed once it is enabled after the row's checkbox is
        // ticked.
        runUntil(() -> screen.findViewById(R.id.execute_button).isEnabled(), 10000);
        screen.findViewById(R.id.execute_button).performClick();
        runUntil(() -> currentScreen(activity) instanceof SwapTransferConfirmViewLayout, 10000);
        // The confirmation shows the amount followed by the yen sign.
        runUntil(() -> AppHarness.showsText(activity, swapText + "円"), 10000);
        tapText("振替実行");
        runUntil(() -> windowsShow("スワップ振替の送信が完了しました"), 30000);
        // A moved swap must drop the position's swap value to zero in the cache.
        runUntil(() -> activity.raptor.positionCache.positions.get(positionId).getSwapProfitLoss().value == 0, 30000);
    }

    @Test
    public void anOrderBeyondTheMarginIsRefusedWithTheServersMessage() throws Exception {
        MainActivity activity = openLoggedIn(3);
        runUntil(() -> currentScreen(activity) instanceof QuickOrderLayout, 30000);
        pass(1000);
        View screen = currentScreen(activity);
        int before = lots(activity, Dates.BuySellType.BUY);
        ((EditText) screen.findViewById(R.id.order_lot_input)).setText("100");
        unlock(screen);
        ((RateButtonView) screen.findViewById(R.id.id_order_rate_buy_btn)).performClick();
        runUntil(() -> windowsShow("発注可能額が不足しています。"), 30000);
        // A refused order must leave the buy lot count unchanged.
        assertEquals(before, lots(activity, Dates.BuySellType.BUY));
    }

    @Test
    public void theOrderFormRefusesABadLotOrPriceBeforeSending() throws Exception {
        MainActivity activity = openLoggedIn(4);
        runUntil(() -> currentScreen(activity) instanceof OpenOrderLayout, 30000);
        pass(1000);
        View screen = currentScreen(activity);
        EditText lot = screen.findViewById(R.id.order_lot_input);
        // 101 lots must bring the maximum-lot message without an order being sent.
        lot.setText("101");
        ((RateButtonView) screen.findViewById(R.id.id_order_rate_buy_btn)).performClick();
        runUntil(() -> windowsShow("ご注文いただける最大Lot数は100Lot以下となっております"), 10000);
        tapText("閉じる");
        // Zero lots must bring the invalid-lot message.
        lot.setText("0");
        ((RateButtonView) screen.findViewById(R.id.id_order_rate_buy_btn)).performClick();
        runUntil(() -> windowsShow("Lot数に正しい値を入れてください"), 10000);
        tapText("閉じる");
        // Restores a valid lot so that only the empty price is wrong in the last step.
        lot.setText("1");
        tapSegment(screen, R.id.seg_order_types, "指値");
        segment(screen, R.id.seg_sell_buy, 0).performClick();
        ((EditText) screen.findViewById(R.id.rate_input)).setText("");
        screen.findViewById(R.id.btn_order_confirm).performClick();
        runUntil(() -> windowsShow("指定レートに正しい値を入れてください"), 10000);
        // Every refusal must keep the order form shown.
        assertTrue(currentScreen(activity) instanceof OpenOrderLayout);
    }

    @Test
    public void aCloseLimitOrderIsPlacedForThePositionAndChangedFromTheOrderList() throws Exception {
        MainActivity activity = openLoggedIn(5);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 30000);
        // A sell position is opened, so its close limit sits below the market.
        String positionId = newPosition(activity, Dates.BuySellType.SELL);
        openCloseOrder(activity, positionId);
        View screen = currentScreen(activity);
        tapSegment(screen, R.id.seg_order_types, "指値");
        BigDecimal ask = new BigDecimal(AppHarness.server.getAsk(USD_JPY));
        // With an ask of 150.000, the close limit is 148.700 and the changed price 148.600. The
        // rate is later set to 148.500, past the changed price.
        String price = ask.subtract(new BigDecimal("1.300")).toPlainString();
        String changed = ask.subtract(new BigDecimal("1.400")).toPlainString();
        ((EditText) screen.findViewById(R.id.rate_input)).setText(price);
        placeThroughConfirmation(activity, "決済注文の送信が完了しました");
        runUntil(() -> workingLegs(activity, Dates.OrderType.SASI, price) == 1, 30000);
        changeFromOrderList(activity, CloseOrderLayout.class, price, changed);
        AppHarness.server.setRate(USD_JPY, new BigDecimal(changed).subtract(new BigDecimal("0.100")).toPlainString());
        // The fill is shown by the position leaving the cache under its id.
        runUntil(() -> !activity.raptor.positionCache.positions.containsKey(positionId), 30000);
    }

    @Test
    public void aQuickOrderWithAutoExitLeavesALimitExitOnTheNewPosition() throws Exception {
        MainActivity activity = openLoggedIn(3);
        runUntil(() -> currentScreen(activity) instanceof QuickOrderLayout, 30000);
        pass(1000);
        View screen = currentScreen(activity);
        int before = lots(activity, Dates.BuySellType.BUY);
        ((CompoundButton) screen.findViewById(R.id.switch_auto_done)).setChecked(true);
        unlock(screen);
        ((RateButtonView) screen.findViewById(R.id.id_order_rate_buy_btn)).performClick();
        runUntil(() -> windowsShow("成立しました"), 30000);
        runUntil(() -> lots(activity, Dates.BuySellType.BUY) == before + 1, 30000);
        // The newest buy position is the one this order opened, since the lot count rose by one.
        String positionId = newestPosition(activity, Dates.BuySellType.BUY);
        // With a fill at 150.123, the exit is expected at 155.123, 5 yen above the fill. Its text
        // must match the order cache's price text.
        String exit = activity.raptor.positionCache.positions.get(positionId).getExecPrice().toBigDecimal().add(new BigDecimal("5.000")).toPlainString();
        runUntil(() -> workingLegs(activity, Dates.OrderType.SASI, exit) == 1, 30000);
    }

    @Test
    public void ocoAndTimedCloseOrdersWorkOnTheirPositions() throws Exception {
        MainActivity activity = openLoggedIn(5);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 30000);
        // Two buy positions are opened, one for each close method, so one can be checked to stay
        // open.
        String ocoPosition = newPosition(activity, Dates.BuySellType.BUY);
        String timedPosition = newPosition(activity, Dates.BuySellType.BUY);

        openCloseOrder(activity, timedPosition);
        tapSegment(currentScreen(activity), R.id.seg_order_methods, "時間指定");
        tapSegment(currentScreen(activity), R.id.seg_order_types, "成行");
        placeThroughConfirmation(activity, "時間指定決済注文の送信が完了しました");
        // The timed market close has no price, so null counts every TNARI leg.
        runUntil(() -> workingLegs(activity, Dates.OrderType.TNARI, null) == 1, 30000);

        openCloseOrder(activity, ocoPosition);
        tapSegment(currentScreen(activity), R.id.seg_order_methods, "OCO");
        View screen = currentScreen(activity);
        // With a bid of 150.000, the close limit is 150.400 and the stop is 149.600.
        BigDecimal bid = new BigDecimal(AppHarness.server.getBid(USD_JPY));
        String limit = bid.add(new BigDecimal("0.400")).toPlainString();
        String stop = bid.subtract(new BigDecimal("0.400")).toPlainString();
        ((EditText) screen.findViewById(R.id.oco1_rate_input)).setText(limit);
        ((EditText) screen.findViewById(R.id.oco2_rate_input)).setText(stop);
        placeThroughConfirmation(activity, "OCO決済注文の送信が完了しました");
        runUntil(() -> workingLegs(activity, Dates.OrderType.SASI, limit) == 1 && workingLegs(activity, Dates.OrderType.CSASI, stop) == 1, 30000);
        // The rate is set 0.010 under the stop, which crosses only the stop leg and must close the
        // OCO position.
        AppHarness.server.setRate(USD_JPY, new BigDecimal(stop).subtract(new BigDecimal("0.010")).toPlainString());
        runUntil(() -> !activity.raptor.positionCache.positions.containsKey(ocoPosition), 30000);
        // Both legs must leave the order cache once the position is closed.
        runUntil(() -> workingLegs(activity, Dates.OrderType.SASI, limit) == 0 && workingLegs(activity, Dates.OrderType.CSASI, stop) == 0, 30000);
        // The position with only the timed close must still be open.
        assertTrue(activity.raptor.positionCache.positions.containsKey(timedPosition));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the close-order screen of the position from its row in the position list. */
    private static void openCloseOrder(MainActivity activity, String positionId) throws InterruptedException {
        // The position list is opened from menu entry 5, which the next wait confirms by screen
        // type.
        tapMenu(activity, 5);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 10000);
        pass(1000);
        // Matches by the adapter item's position id, not by shown text, so two rows with the same
        // figures cannot be confused.
        tapListRow(currentScreen(activity), (row, item) -> ((PositionListItem) item).getPositionId().equals(positionId), positionId);
        // The row tap opens a popover whose close-order entry is found by its resource string.
        runUntil(() -> windowsShow(activity.getString(R.string.SCREENNAME_CLOSE_ORDER)), 10000);
        tapText(activity.getString(R.string.SCREENNAME_CLOSE_ORDER));
        runUntil(() -> currentScreen(activity) instanceof CloseOrderLayout, 10000);
        pass(1000);
    }

    /** Places a USD/JPY 1-lot market order through the app's order service, as a set-up step. */
    private static void placeMarket(MainActivity activity, Dates.BuySellType side) {
        CurrencyPair cp = activity.raptor.marketData.getPairByCode(USD_JPY);
        OrderService.NormalOrderRequest request = new OrderService.NormalOrderRequest();
        // A 1-lot market order at the cached USD/JPY quote, with the app's current settings.
        request.setMarketOrder(cp, Dates.ReferenceFlag.ARI, side, 1, activity.raptor.rateCache.getQuote(cp),
                activity.getFXManager().getAppSettings());
        // The result is not awaited here. Callers wait on lot counts to see the fill.
        activity.raptor.orderService.sendNamedOrder("set-up", request);
    }

    /** Opens a new USD/JPY 1-lot position on the side, as a set-up step; its id. */
    private static String newPosition(MainActivity activity, Dates.BuySellType side) throws InterruptedException {
        // Counts lots first so that the wait below ends only when this order's lot has arrived.
        int before = lots(activity, side);
        placeMarket(activity, side);
        runUntil(() -> lots(activity, side) == before + 1, 30000);
        return newestPosition(activity, side);
    }

    /**
     * Opens the working order at the price from the order list's popover, in the change form of the
     * type, moves it to the changed price and sends the change.
     */
    private static void changeFromOrderList(MainActivity activity, Class<? extends View> form, String price, String changed)
            throws InterruptedException {
        // The order list is opened from menu entry 6.
        tapMenu(activity, 6);
        runUntil(() -> currentScreen(activity) instanceof OrderListContentLayout, 10000);
        pass(1000);
        // The row is found by its shown price text, so the price must be unique among the listed
        // orders.
        tapListRow(currentScreen(activity), price);
        runUntil(() -> windowsShow(activity.getString(R.string.POPOVER_ITEM_ORDER_CORRECT)), 10000);
        tapText(activity.getString(R.string.POPOVER_ITEM_ORDER_CORRECT));
        // The change form must be of the given class, as the order was placed through that form.
        runUntil(() -> form.isInstance(currentScreen(activity)), 10000);
        pass(1000);
        View screen = currentScreen(activity);
        // The change form must open with the old price filled in.
        assertEquals(price, ((EditText) screen.findViewById(R.id.rate_input)).getText().toString());
        ((EditText) screen.findViewById(R.id.rate_input)).setText(changed);
        screen.findViewById(R.id.btn_order_confirm).performClick();
        runUntil(() -> currentScreen(activity) instanceof OrderConfirmLayout, 10000);
        Button execute = currentScreen(activity).findViewById(R.id.order_confirm_execute_btn);
        // The execute button's label must be the change label, which shows the confirmation is in
        // change mode.
        assertEquals(activity.getString(R.string.CORRECT_ORDER_EXECUTE), execute.getText().toString());
        execute.performClick();
        runUntil(() -> windowsShow("送信が完了しました"), 30000);
        // Exactly one leg at the new price and none at the old one confirm the change, rather than
        // a second order being placed.
        runUntil(() -> workingLegs(activity, Dates.OrderType.SASI, changed) == 1 && workingLegs(activity, Dates.OrderType.SASI, price) == 0, 30000);
    }

    /** The id of the newest USD/JPY position on the side. */
    private static String newestPosition(MainActivity activity, Dates.BuySellType side) {
        String newest = null;
        // Compares ids by the integer after their first character. With ids ending 9 and 12, 12
        // wins, where a plain string comparison would pick 9. The result is null when no position
        // matches.
        for (PositionCache.PositionRecord2 p : activity.raptor.positionCache.positions.values()) {
            if (p.getSymbolCode().symbolCode == USD_JPY && p.getSide() == side
                    && (newest == null || Integer.parseInt(p.getPositionId().substring(1)) > Integer.parseInt(newest.substring(1)))) {
                newest = p.getPositionId();
            }
        }
        return newest;
    }

    /** Taps the row of the screen's list that shows the text. */
    private static void tapListRow(View screen, String text) throws InterruptedException {
        // Accepts a row when any shown text contains the given text. A shorter text also matches a
        // longer price with the same start.
        tapListRow(screen, (row, item) -> AppHarness.shownTexts(row).stream().anyMatch(t -> t.contains(text)), text);
    }

    /** Taps the row of the screen's list that the test accepts (given the row and its adapter item). */
    private static void tapListRow(View screen, BiPredicate<View, Object> test, String what) throws InterruptedException {
        // Waits until a ListView exists and its adapter has at least one item.
        runUntil(() -> {
            ListView shown = AppHarness.find(screen, ListView.class);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() > 0;
        }, 10000);
        ListView list = AppHarness.find(screen, ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, so every item is checked whether or not it is
            // laid out on screen. performClick then runs only the built row's own click listener.
            View row = list.getAdapter().getView(i, null, list);
            if (test.test(row, list.getAdapter().getItem(i))) {
                row.performClick();
                return;
            }
        }
        // Fails with the searched description when no row passes.
        throw new AssertionError("no row with " + what);
    }

    /** Taps the order button of the shown order screen, then the confirmation's execute button; waits for the result and closes it. */
    private static void placeThroughConfirmation(MainActivity activity, String result) throws InterruptedException {
        // The form is read before the tap because the confirmation replaces it as the current
        // screen.
        View form = currentScreen(activity);
        form.findViewById(R.id.btn_order_confirm).performClick();
        runUntil(() -> currentScreen(activity) instanceof OrderConfirmLayout, 10000);
        currentScreen(activity).findViewById(R.id.order_confirm_execute_btn).performClick();
        runUntil(() -> windowsShow(result), 30000);
        tapText("閉じる");
        // Waits to leave the confirmation, so the next step acts on the form rather than the
        // dialog's screen.
        runUntil(() -> !(currentScreen(activity) instanceof OrderConfirmLayout), 10000);
    }

    /** Launches, opens the screen from the side menu, logs in with the demo account and waits for the account's data. */
    private static MainActivity openLoggedIn(int screenId) throws InterruptedException {
        MainActivity activity = launchLoggedIn(screenId);
        // The connection flag and the account calculation's result are both required before a test
        // reads the caches.
        runUntil(() -> activity.raptor.connected && activity.raptor.kaikeiCalculator.result != null, 30000);
        return activity;
    }

    private static RadioButton segment(View screen, int segmentId, int index) {
        // Picks the segment by child position. The cast fails if that child is not a RadioButton.
        return (RadioButton) ((ViewGroup) screen.findViewById(segmentId)).getChildAt(index);
    }

    /** Taps the segment whose text is the label. */
    private static void tapSegment(View screen, int segmentId, String label) {
        ViewGroup group = screen.findViewById(segmentId);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Stops at the first child whose text equals the label exactly.
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (label.equals(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        // Collects all labels only for the failure message, so a renamed segment shows what
        // exists.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            labels.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        throw new AssertionError("no segment " + label + " in " + labels);
    }

    /** The text of the checked segment. */
    private static String checked(View screen, int segmentId) {
        ViewGroup group = screen.findViewById(segmentId);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.isChecked()) {
                return button.getText().toString();
            }
        }
        // Returns null when no segment is checked.
        return null;
    }

    /** Working USD/JPY order legs of the type at the price, as the app's order cache holds them. */
    private static int workingLegs(MainActivity activity, Dates.OrderType type, String price) {
        int count = 0;
        for (OrderCache.Order o : activity.raptor.orderCache.orders.values()) {
            // Uses the order price when there is one, and falls back to the trigger price
            // otherwise.
            Dates.DecimalField p = o.getOrderPrice() != null ? o.getOrderPrice() : o.getTriggerPrice();
            if (o.getSymbolCode().symbolCode == USD_JPY && o.getOrderType() == type
                    && (price == null || (p != null && p.toString().equals(price)))) {
                count++;
            }
        }
        return count;
    }

    /** Lets the main looper's clock run on, as time passes while a user looks at the screen. */
    private static void pass(long millis) {
        // Advances the main looper's clock and runs the tasks that come due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
