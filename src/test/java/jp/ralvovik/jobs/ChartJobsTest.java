/*
 * Drives the chart screens end to end under Robolectric and checks their results. Each test starts
 * MainActivity through AppHarness and opens the chart with openChart. It then works the views by
 * clicks, popover taps and touch events, and polls with runUntil until the chart model, the saved
 * settings, the trend line model or the order cache shows the expected state. AppHarness.server
 * supplies the rates and takes the orders. The helpers share the notion of a ready pane (loaded)
 * and of the newest candle (index 0), and describe turns trend lines into sorted strings so that
 * sets of lines can be compared.
 */
package jp.ralvovik.jobs;

import static jp.ralvovik.start.AppHarness.USD_JPY;
import static jp.ralvovik.start.AppHarness.back;
import static jp.ralvovik.start.AppHarness.currentScreen;
import static jp.ralvovik.start.AppHarness.find;
import static jp.ralvovik.start.AppHarness.findAll;
import static jp.ralvovik.start.AppHarness.launch;
import static jp.ralvovik.start.AppHarness.loginAsDemo;
import static jp.ralvovik.start.AppHarness.lots;
import static jp.ralvovik.start.AppHarness.runFor;
import static jp.ralvovik.start.AppHarness.runUntil;
import static jp.ralvovik.start.AppHarness.tapMenu;
import static jp.ralvovik.start.AppHarness.tapText;
import static jp.ralvovik.start.AppHarness.touch;
import static jp.ralvovik.start.AppHarness.unlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welsavex.lib.AppResources;
import com.welsavex.lib.picker.PickerDialog;
import com.welsavex.lib.picker.WheelItemView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.ChartDataManager;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.start.AppHarness;
import jp.ralvovik.start.AppTestCase;
import jp.ralvovik.ui.SwitchButton;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.dialogs.PaletteCollectionView;
import jp.ralvovik.v2.ui.dialogs.PaletteView;
import jp.ralvovik.v2.ui.newchart.ChartContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartHeaderTextView;
import jp.ralvovik.v2.ui.newchart.ChartLandscapeQuickOrderContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartOrderContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartUtil;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartRootView;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartView;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingRowView;
import jp.ralvovik.v2.ui.newchart.setting_content.BaseChartSetting;
import jp.ralvovik.v2.ui.newchart.setting_content.ChartCommonSettingContentLayout;
import jp.ralvovik.v2.ui.newchart.setting_content.ChartDualSettingContentLayout;
import jp.ralvovik.v2.ui.newchart.setting_content.ChartQuadSettingContentLayout;
import jp.ralvovik.v2.ui.newchart.setting_content.ChartSettingContentLayout;
import jp.ralvovik.v2.ui.newchart.setting_content.ChartSmaSetting;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel;
import jp.ralvovik.v2.util.Tuple2;

/** Charts, chart settings, trend lines, orders and quick orders from the chart. */
public class ChartJobsTest extends AppTestCase {

    @Test
    public void theChartShowsTheServersCandlesAndFollowsTheTicks() throws Exception {
        // No login is done here: the chart and its candle history load on a plain launch.
        MainActivity activity = launch();
        ChartRootView root = openChart(activity);
        ChartView chart = root.views.get(0);
        // The candle buffer is newest first: the loop checks that each bar is strictly older than
        // the one before it, so index 0 is the newest bar.
        PriceBar[] candles = chart.chartModel.buffers.candles;
        assertEquals(400, candles.length);
        assertEquals(ChartStreamManager.ChartType.N5, chart.chartModel.period);
        for (int i = 1; i < candles.length; i++) {
            assertTrue("newest first", candles[i].time.epochMillis < candles[i - 1].time.epochMillis);
            // Every five-minute bar starts on a 300000 ms boundary, so its time modulo 5 * 60 *
            // 1000 is zero.
            assertEquals(0, candles[i].time.epochMillis % (5 * 60 * 1000));
        }
        // The bitmap is not checked; rendering runs every view's drawing code, so it only has to
        // finish without an exception.
        render(activity);

        // A rate jump reaches the newest candle through the push ticks.
        String jump = new BigDecimal(AppHarness.server.getBid(USD_JPY)).add(BigDecimal.ONE).toPlainString();
        AppHarness.server.setRate(USD_JPY, jump);
        // Only the push ticks can carry the new rate into the already loaded buffer, so the newest
        // high reaching the jump shows the stream is followed. runUntil gives up after 30000 ms.
        runUntil(() -> newest(chart).high.toBigDecimal().compareTo(new BigDecimal(jump)) >= 0, 30000);

        // Another chart type: one-minute candles.
        choose(root.getRootView().findViewById(R.id.btn_ashi), "1分足");
        // The pane is read again from root.views on each poll rather than through the earlier
        // chart reference, so the check holds whatever pane object the type change leaves in
        // place.
        runUntil(() -> loaded(root.views.get(0)) && root.views.get(0).chartModel.period == ChartStreamManager.ChartType.N1, 30000);
        PriceBar[] minutes = root.views.get(0).chartModel.buffers.candles;
        // Bars 1 and 2 are compared, both older than the newest one, and must lie exactly one
        // minute (60000 ms) apart.
        assertEquals(60 * 1000, minutes[1].time.epochMillis - minutes[2].time.epochMillis);

        // The ask price type follows the ask.
        choose(root.getRootView().findViewById(R.id.btn_bid_ask), "ASK");
        runUntil(() -> loaded(root.views.get(0)) && root.views.get(0).chartModel.priceType == ChartStreamManager.PriceType.ASK, 30000);
        String jump2 = new BigDecimal(AppHarness.server.getBid(USD_JPY)).add(BigDecimal.ONE).toPlainString();
        AppHarness.server.setRate(USD_JPY, jump2);
        // The ask is read after setRate, so it is the ask for the raised rate, and an ASK chart's
        // newest high must reach it.
        String ask = AppHarness.server.getAsk(USD_JPY);
        runUntil(() -> newest(root.views.get(0)).high.toBigDecimal().compareTo(new BigDecimal(ask)) >= 0, 30000);

        // Bid and ask together, average candles and a tick chart load and draw too.
        choose(root.getRootView().findViewById(R.id.btn_bid_ask), "BID&ASK");
        // In BID&ASK mode the bidAskPrices buffer fills. loaded still requires ready state and a
        // non-empty candle buffer.
        runUntil(() -> loaded(root.views.get(0)) && root.views.get(0).chartModel.buffers.bidAskPrices.length > 0, 30000);
        render(activity);
        choose(root.getRootView().findViewById(R.id.btn_bid_ask), "平均足BID");
        runUntil(() -> loaded(root.views.get(0)) && root.views.get(0).chartModel.buffers.heikinCandles.length > 0, 30000);
        render(activity);
        choose(root.getRootView().findViewById(R.id.btn_ashi), "Tick");
        runUntil(() -> loaded(root.views.get(0)) && root.views.get(0).chartModel.period == ChartStreamManager.ChartType.TICK, 30000);
        // One extra tick from the server gives the tick chart a fresh point before it is drawn.
        AppHarness.server.tick();
        render(activity);

        // Two and four charts.
        choose(root.getRootView().findViewById(R.id.btn_screen_devide), "2画面");
        runUntil(() -> root.views.size() == 2 && loaded(root.views.get(0)) && loaded(root.views.get(1)), 30000);
        // The dual setting screen gives the lower chart daily candles.
        choose(root.getRootView().findViewById(R.id.btn_chart_setting), "チャート設定");
        runUntil(() -> currentScreen(activity) instanceof ChartDualSettingContentLayout, 10000);
        // The Chart2 button on the dual setting screen sets the second pane, which the wait below
        // reads as root.views.get(1).
        choose(currentScreen(activity).findViewById(R.id.button_Chart2_ashitype), "日足");
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof ChartContentLayout && root.views.size() == 2
                && loaded(root.views.get(1)) && root.views.get(1).chartModel.period == ChartStreamManager.ChartType.DAY, 30000);
        PriceBar[] days = root.views.get(1).chartModel.buffers.candles;
        // A daily bar starts at hour 0. The gap between two older bars is at least 24 hours rather
        // than exactly 24, which also allows a weekend gap, such as 72 hours from Friday to
        // Monday.
        assertEquals(0, days[1].time.hour);
        assertTrue(days[1].time.epochMillis - days[2].time.epochMillis >= 24 * 3600 * 1000L);

        choose(root.getRootView().findViewById(R.id.btn_screen_devide), "4画面");
        runUntil(() -> root.views.size() == 4 && root.views.stream().allMatch(ChartJobsTest::loaded), 30000);
        choose(root.getRootView().findViewById(R.id.btn_chart_setting), "チャート設定");
        runUntil(() -> currentScreen(activity) instanceof ChartQuadSettingContentLayout, 10000);
        // The Chart4 button sets the fourth pane, root.views.get(3).
        choose(currentScreen(activity).findViewById(R.id.button_Chart4_ashitype), "1分足");
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof ChartContentLayout && root.views.size() == 4
                && loaded(root.views.get(3)) && root.views.get(3).chartModel.period == ChartStreamManager.ChartType.N1, 30000);

        // A pane's full-screen button shows it alone; the cross line goes to its newest candle.
        int pair = root.views.get(3).chartModel.context.symbolCode;
        root.views.get(3).fullscreenBtn.performClick();
        runUntil(() -> root.views.size() == 1 && loaded(root.views.get(0)), 30000);
        assertEquals(pair, root.views.get(0).chartModel.context.symbolCode);
        assertEquals(ChartStreamManager.ChartType.N1, root.views.get(0).chartModel.period);
        choose(root.getRootView().findViewById(R.id.btn_screen_devide), "クロスラインを表示する");
        ChartView alone = root.views.get(0);
        // indexOfTime maps the cross line's candle time to a buffer index. The price the cross
        // line shows must then lie between that bar's low and high.
        PriceBar crossed = alone.chartModel.buffers.candles[alone.chartModel.indexOfTime(alone.crossLineTimeAndOffset.first)];
        assertTrue(crossed.lowValue <= alone.crossLinePrice && alone.crossLinePrice <= crossed.highValue);
        render(activity);
    }

    @Test
    public void anIndicatorsPeriodIsChangedInItsSettingScreenAndSaved() throws Exception {
        MainActivity activity = launch();
        ChartRootView root = openChart(activity);
        choose(root.getRootView().findViewById(R.id.btn_chart_setting), "テクニカル");
        runUntil(() -> currentScreen(activity) instanceof ChartSettingContentLayout, 10000);
        // The label's parent holds the detail button, and the grandparent is the row container
        // that is clicked first.
        View sma = textView(currentScreen(activity), activity.getString(R.string.CHART_SETTING_SMA));
        ((View) sma.getParent().getParent()).performClick();
        ((View) sma.getParent()).findViewById(R.id.btn_setting).performClick();
        runUntil(() -> currentScreen(activity) instanceof ChartSmaSetting, 10000);
        ChartSettingRowView shortRow = settingRow(currentScreen(activity), activity.getString(R.string.CHART_SETTING_SMA_SHORT));
        shortRow.valueText.performClick();
        runFor(200);
        PickerDialog picker = (PickerDialog) ShadowDialog.getLatestDialog();
        // Wheel index 10 - 2 = 8 is chosen. The assertion below expects it to show 10, so the test
        // takes the wheel's first item to be the value 2.
        find(picker.getWindow().getDecorView(), WheelItemView.class).getWheel().setCurrentItem(10 - 2);
        picker.findViewById(AppResources.IdResources.ok_btn).performClick();
        assertEquals("10", shortRow.valueText.getText().toString());
        // Its line colour from the colour picker's palette.
        ChartSettingRowView shortLine = lineRow(currentScreen(activity), activity.getString(R.string.CHART_SETTING_SMA_SHORT));
        shortLine.colorBtn.performClick();
        runFor(300);
        // The colour picker is a DialogFragment registered under the tag "dialog". Its decor view
        // is searched for the palette and the done button.
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
        // The swatch at index 1 of the palette's coloured subviews is taken. Its getColor is the
        // value later expected on the row and in the saved settings.
        PaletteView red = find(dialog, PaletteCollectionView.class).getColoredSubviews().get(1);
        red.performClick();
        dialog.findViewById(R.id.done_button).performClick();
        runFor(300);
        assertEquals(red.getColor(), shortLine.getParamColor());
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof ChartSettingContentLayout, 10000);
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof ChartContentLayout, 10000);

        // Saved to the settings file, and the chart computes a 10-candle SMA.
        TechnicalInfo saved = AppSettings.load(activity).getTechnicalSettings().getInfo(TechnicalKind.SMA);
        assertEquals(10, saved.params.get(0).param.toLong());
        assertEquals(red.getColor(), saved.params.get(0).lineColor);
        ChartView chart = root.views.get(0);
        runUntil(() -> loaded(chart) && chart.chartModel.calculators.containsKey(TechnicalKind.SMA)
                && chart.chartModel.calculators.get(TechnicalKind.SMA).resultBuf != null, 30000);
        // A 10-bar average needs 10 candles before its first value, so 400 candles give 400 - 10 +
        // 1 = 391 points.
        assertEquals(400 - 10 + 1, chart.chartModel.calculators.get(TechnicalKind.SMA).resultBuf.get(0).data.size());

        // The common settings' background colour, from the same picker, paints the chart.
        choose(root.getRootView().findViewById(R.id.btn_chart_setting), "共通設定");
        runUntil(() -> currentScreen(activity) instanceof ChartCommonSettingContentLayout, 10000);
        currentScreen(activity).findViewById(R.id.btn_color_background).performClick();
        runFor(300);
        View colours = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
        // Swatch index 0 is used for the background, and its colour is the one counted in the
        // rendered pixels below.
        PaletteView white = find(colours, PaletteCollectionView.class).getColoredSubviews().get(0);
        white.performClick();
        colours.findViewById(R.id.done_button).performClick();
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof ChartContentLayout && loaded(root.views.get(0)), 30000);
        Bitmap shown = render(activity);
        // getLocationInWindow gives the main chart's offset in the window, so that sample points
        // in the chart map to bitmap coordinates.
        int[] at = new int[2];
        root.views.get(0).mainChart.getLocationInWindow(at);
        int whites = 0;
        for (int i = 1; i <= 9; i++) {
            // The nine samples lie on the chart's diagonal at 10% to 90% of its width and height,
            // shifted by 3 px. For example, for a 400 x 300 chart at (0, 0), i = 5 samples (203,
            // 153).
            int x = at[0] + root.views.get(0).mainChart.getWidth() * i / 10 + 3;
            int y = at[1] + root.views.get(0).mainChart.getHeight() * i / 10 + 3;
            whites += shown.getPixel(x, y) == white.getColor() ? 1 : 0;
        }
        // At least 6 of the 9 points must match, which leaves room for candles, grid lines or
        // labels covering a few points.
        assertTrue("white points: " + whites, whites >= 6);
    }

    @Test
    public void aTrendLineIsDrawnSavedAndRebuiltAfterARestart() throws Exception {
        MainActivity activity = launch();
        ChartRootView root = openChart(activity);
        ChartView chart = root.views.get(0);
        CurrencyPair cp = chart.chartModel.context;
        ChartStreamManager.ChartType type = chart.chartModel.period;
        // The lines already present are recorded first, so after removeAll only the line drawn by
        // the gesture is left in the list.
        List<String> before = describe(activity.trendLineModel.get(cp, type));
        // The first click opens the trend line tool panel, and the toggle then selects the
        // straight-line tool before the gesture.
        chart.trendLineToolView.findViewById(R.id.ib_open_close).performClick();
        ((ToggleButton) chart.trendLineToolView.findViewById(R.id.tb_straight)).performClick();
        View main = chart.mainChart;
        // The stroke runs from 30%, 60% to 60%, 30% of the chart. Screen y shrinks going up, so
        // the end point has a later time and a higher price, as asserted below.
        float x1 = main.getWidth() * 0.3f, y1 = main.getHeight() * 0.6f, x2 = main.getWidth() * 0.6f, y2 = main.getHeight() * 0.3f;
        touch(main, MotionEvent.ACTION_DOWN, x1, y1);
        touch(main, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(main, MotionEvent.ACTION_MOVE, x2, y2);
        touch(main, MotionEvent.ACTION_UP, x2, y2);
        runFor(200);
        render(activity);
        List<String> after = describe(activity.trendLineModel.get(cp, type));
        after.removeAll(before);
        assertEquals(1, after.size());
        TrendLineModel.StraightLine drawn = (TrendLineModel.StraightLine) activity.trendLineModel.get(cp, type).stream()
                .filter(l -> describe(Collections.singletonList(l)).equals(after)).findFirst().get();
        assertTrue(drawn.to.price > drawn.from.price);
        assertTrue(drawn.to.realTime.epochMillis > drawn.from.realTime.epochMillis);

        // MainActivity.onPause saves the lines; the next start rebuilds them.
        AppHarness.controller.pause().stop().destroy();
        MainActivity next = launch();
        openChart(next);
        // containsAll is used rather than equality, since the rebuilt list may hold other lines
        // besides the drawn one.
        assertTrue(describe(next.trendLineModel.get(cp, type)).containsAll(after));
    }

    @Test
    public void anOrderPlacedFromTheChartReachesTheServer() throws Exception {
        // Orders need a logged-in session, so this test uses launchAndLogin instead of launch.
        MainActivity activity = launchAndLogin();
        ChartRootView root = openChart(activity);
        choose(root.getRootView().findViewById(R.id.btn_chart_setting), "共通設定");
        runUntil(() -> currentScreen(activity) instanceof ChartCommonSettingContentLayout, 10000);
        ((SwitchButton) currentScreen(activity).findViewById(R.id.switch_show_chart_order_button)).setChecked(true);
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof ChartContentLayout && loaded(root.views.get(0)), 30000);
        ChartView chart = root.views.get(0);
        chart.getSwitchPanel().chartOrderBtn.performClick();
        runUntil(() -> chart.getChartOrderButton().getVisibility() == View.VISIBLE, 10000);
        render(activity);
        // The order keys are copied before the order, so the new order is the one whose id is not
        // in this set.
        Set<String> before = new HashSet<>(activity.raptor.orderCache.orders.keySet());
        // The button's child view is matched on the start of its text, so any further text after
        // the label does not matter.
        tapPrefix(chart.getChartOrderButton(), "買・指値");
        runUntil(() -> currentScreen(activity) instanceof ChartOrderContentLayout, 10000);
        // The cross line's price comes with the order; a limit well below the market stays working.
        ImeSwitchableEditText priceText = currentScreen(activity).findViewById(R.id.price_text);
        // The price is compared within 0.0005 because the field holds a decimal text form of the
        // double cross-line price.
        assertEquals(chart.crossLinePrice, Double.parseDouble(priceText.getText().toString()), 0.0005);
        // The header shows the candle under the cross line, without an ask row on a bid chart.
        ChartView orderChart = find(currentScreen(activity), ChartView.class);
        runUntil(() -> loaded(orderChart), 30000);
        // The order screen has its own chart. Its cross line is moved to the newest candle before
        // the header is read.
        orderChart.setCrossLineToNowAndLatestPosition();
        render(activity);
        Tuple2<PriceBar, PriceBar> header = ((ChartHeaderTextView) currentScreen(activity).findViewById(R.id.chart_header_text_view)).getAshiInfo();
        assertEquals(orderChart.crossLineTimeAndOffset.first, header.first.time);
        // On a bid chart the header's second bar, the ask row, is null.
        assertEquals(null, header.second);
        // BigDecimal subtraction keeps the price exact. For example, 150.123 becomes 149.623,
        // which is then compared with the order's price with compareTo.
        BigDecimal price = new BigDecimal(priceText.getText().toString()).subtract(new BigDecimal("0.5"));
        priceText.setText(price.toPlainString());
        // Each field gets handleHiddenKeyBoard after setText, as it would when the keyboard
        // closes, before the execute button is pressed.
        priceText.handleHiddenKeyBoard();
        ImeSwitchableEditText lot = currentScreen(activity).findViewById(R.id.lot_text);
        lot.setText("2");
        lot.handleHiddenKeyBoard();
        currentScreen(activity).findViewById(R.id.execute_button).performClick();
        runUntil(() -> AppHarness.windowsShow("送信が完了しました"), 30000);
        // The completion message alone does not fill the cache, so the test also waits for the
        // order cache to grow past its earlier size.
        runUntil(() -> activity.raptor.orderCache.orders.size() > before.size(), 30000);
        OrderCache.Order order = activity.raptor.orderCache.orders.values().stream()
                .filter(o -> !before.contains(o.getId())).findFirst().get();
        assertEquals(Dates.BuySellType.BUY, order.getBuySellType());
        assertEquals(2, (int) order.getOrderQty().value);
        assertEquals(0, price.compareTo(order.getOrderPrice().toBigDecimal()));
        assertEquals(Dates.OrderType.SASI, order.getOrderType());
    }

    @Test
    public void aQuickOrderOnTheChartBuysAndTheLandscapeScreenSells() throws Exception {
        MainActivity activity = launchAndLogin();
        ChartRootView root = openChart(activity);
        ChartView chart = root.views.get(0);
        chart.getSwitchPanel().quickOrderBtn.performClick();
        runUntil(() -> root.quickOrderView.getVisibility() == View.VISIBLE, 10000);
        render(activity);
        // The quick order panel is unlocked before each tap. The same is done again after the
        // settings panel closes and on the landscape screen.
        unlock(root.quickOrderView);
        int before = lots(activity, Dates.BuySellType.BUY);
        root.quickOrderView.findViewById(R.id.id_chart_order_rate_buy_btn).performClick();
        // The first buy adds one lot over the count taken before it, the lot in use before the
        // settings panel is changed.
        runUntil(() -> lots(activity, Dates.BuySellType.BUY) == before + 1, 30000);
        // The settings panel sets the lot of the next order.
        root.quickOrderView.findViewById(R.id.settings_view).performClick();
        runUntil(() -> root.quickOrderSettingView.getVisibility() == View.VISIBLE, 10000);
        ((TextView) root.quickOrderSettingView.findViewById(R.id.chart_order_lot_input)).setText("3");
        root.quickOrderSettingView.findViewById(R.id.btn_close).performClick();
        runUntil(() -> root.quickOrderView.getVisibility() == View.VISIBLE, 10000);
        unlock(root.quickOrderView);
        root.quickOrderView.findViewById(R.id.id_chart_order_rate_buy_btn).performClick();
        // After the lot is set to 3 the second buy adds three more, so the total rises from before
        // + 1 to before + 4.
        runUntil(() -> lots(activity, Dates.BuySellType.BUY) == before + 4, 30000);

        root.getRootView().findViewById(R.id.quick_order_button).performClick();
        runUntil(() -> currentScreen(activity) instanceof ChartLandscapeQuickOrderContentLayout, 10000);
        ChartRootView landscape = find(currentScreen(activity), ChartRootView.class);
        runUntil(() -> loaded(landscape.views.get(0)), 30000);
        render(activity);
        int sells = lots(activity, Dates.BuySellType.SELL);
        unlock(currentScreen(activity));
        // The landscape screen's sell button is expected to add 3 lots, the lot set on the
        // portrait panel.
        currentScreen(activity).findViewById(R.id.id_chart_order_rate_sell_btn).performClick();
        // It keeps the lot set on the chart's panel.
        runUntil(() -> lots(activity, Dates.BuySellType.SELL) == sells + 3, 30000);
    }

    @Test
    public void everyIndicatorSettingScreenOpensAndKeepsItsValuesUnchanged() throws Exception {
        MainActivity activity = launch();
        ChartRootView root = openChart(activity);
        AppSettings settings = activity.getFXManager().getAppSettings();
        // The old DMI row is listed only when the common setting asks for it.
        settings.getChartCommonSettings().is_show_technical_olddmi = true;
        // A sigma whose double times 100 falls just below the whole number, as 2.01, is kept too.
        settings.getTechnicalSettings().getInfo(TechnicalKind.BOLLINGERBANDS).params.get(1).param = new Dates.DecimalField(201, 2);
        choose(root.getRootView().findViewById(R.id.btn_chart_setting), "テクニカル");
        runUntil(() -> currentScreen(activity) instanceof ChartSettingContentLayout, 10000);
        View list = currentScreen(activity);
        List<String> titles = new ArrayList<>();
        collectSettingTitles(list, titles);
        // With the old DMI row shown, the list has 19 rows that have a detail button.
        assertEquals(19, titles.size());
        for (String title : titles) {
            // The saved parameters of every kind are recorded before each screen opens. Opening
            // and leaving a screen without edits must leave this text unchanged.
            String before = savedTechnicals(settings);
            ((View) textView(list, title).getParent()).findViewById(R.id.btn_setting).performClick();
            runUntil(() -> currentScreen(activity) instanceof BaseChartSetting, 10000);
            BaseChartSetting screen = (BaseChartSetting) currentScreen(activity);
            assertEquals(title, screen.getTitle());
            back(activity);
            // The wait checks that back returns to the very same list view, so that the textView
            // lookup on the next pass searches the same rows.
            runUntil(() -> currentScreen(activity) == list, 10000);
            assertEquals(title, before, savedTechnicals(settings));
        }
    }

    @Test
    public void everyKindOfTrendLineIsReadBackWithItsCopiesOnTheOtherChartTypes() throws Exception {
        MainActivity activity = launch();
        ChartView chart = openChart(activity).views.get(0);
        CurrencyPair cp = chart.chartModel.context;
        PriceBar[] candles = chart.chartModel.buffers.candles;
        TrendLineModel model = activity.trendLineModel;
        // Clearing the N5 lines first makes the per-type counts below exact.
        model.clear(cp, ChartStreamManager.ChartType.N5);
        // Copied to every chart type, to none, and to the shorter ones only.
        model.add(cp, ChartStreamManager.ChartType.N5, new TrendLineModel.HorizontalLine(150.123, ChartEnums.AshiMatagiType.ALL));
        model.add(cp, ChartStreamManager.ChartType.N5, new TrendLineModel.VerticalLine(new Tuple2<>(candles[10].time, 0), ChartEnums.AshiMatagiType.NONE));
        model.add(cp, ChartStreamManager.ChartType.N5, new TrendLineModel.FibonacciRetracement(candles[20].time, 0, 149.9,
                candles[5].time, -2, 150.2, ChartEnums.AshiMatagiType.SHORT_ONLY));
        // The lines are saved, and a second model is then built from storage, so the comparison
        // covers the write and the read of every line kind.
        model.save();
        TrendLineModel rebuilt = TrendLineModel.build(activity);
        // The rebuilt model is given the chart model before any get call, as the chart's own model
        // has it.
        rebuilt.setChartModel(chart.chartModel);
        for (ChartStreamManager.ChartType type : ChartStreamManager.ChartType.values()) {
            List<String> expected = describe(model.get(cp, type));
            assertEquals(type.toString(), expected, describe(rebuilt.get(cp, type)));
            // N5 holds its three own lines. Types whose ChartUtil.durationOf is below 300 expect 2
            // copies, the ALL horizontal line and the SHORT_ONLY Fibonacci; all other types expect
            // 1, the horizontal line. For example, N1 gets 2 and DAY gets 1.
            int count = (type == ChartStreamManager.ChartType.N5) ? 3 : ChartUtil.durationOf(type) < 300 ? 2 : 1;
            assertEquals(type + " " + expected, count, expected.size());
        }
        // Removing a copy removes the line it was copied from, and all its other copies.
        TrendLineModel.TrendLine copy = rebuilt.get(cp, ChartStreamManager.ChartType.DAY).get(0);
        rebuilt.remove(cp, ChartStreamManager.ChartType.DAY, copy);
        // No HorizontalLine may remain on any type, N5 included, where the line was first added.
        for (ChartStreamManager.ChartType type : ChartStreamManager.ChartType.values()) {
            for (String line : describe(rebuilt.get(cp, type))) {
                assertTrue(type + " " + line, !line.startsWith("HorizontalLine"));
            }
        }
    }

    @Test
    public void everyIndicatorIsComputedAndDrawnOnTheChart() throws Exception {
        MainActivity activity = launch();
        ChartRootView root = openChart(activity);
        AppSettings settings = activity.getFXManager().getAppSettings();
        // These flags make the old DMI, detail and tenkan options available, so that every kind in
        // the batches is listed and drawn.
        settings.getChartCommonSettings().is_show_technical_olddmi = true;
        settings.getChartCommonSettings().is_show_technical_detail = true;
        settings.getChartCommonSettings().is_show_tenkan_ten = true;
        TechnicalKind[][] batches = {
                {TechnicalKind.SMA, TechnicalKind.ESMA, TechnicalKind.BOLLINGERBANDS, TechnicalKind.STOCHASTICS, TechnicalKind.RSI},
                {TechnicalKind.ICHIMOKU, TechnicalKind.GMMA, TechnicalKind.PARABOLIC, TechnicalKind.MACD, TechnicalKind.DMI},
                {TechnicalKind.SPANMODEL, TechnicalKind.SBOLLINGER, TechnicalKind.HLBAND, TechnicalKind.OLDDMI, TechnicalKind.RCI},
                {TechnicalKind.ROC, TechnicalKind.WILLIAMS},
                {TechnicalKind.ULTIMATEOSC, TechnicalKind.RVI},
                {TechnicalKind.HEIKIN},
        };
        // Each batch replaces the first pane's indicator list on single-screen layout 01, and
        // changeChartScreen(1) then rebuilds the chart with that list.
        for (TechnicalKind[] batch : batches) {
            List<TechnicalKind> list = settings.getChartScreen01().individuals[0].technicalList;
            list.clear();
            Collections.addAll(list, batch);
            root.changeChartScreen(1);
            ChartView chart = root.views.get(0);
            // A batch counts as computed once the pane is loaded and every calculator has a
            // non-null result buffer.
            runUntil(() -> loaded(chart) && chart.chartModel.calculators.values().stream().allMatch(c -> c.resultBuf != null), 30000);
            render(activity);
            // The cross-line price is set to the newest close before the cross line moves to the
            // newest bar, so that the second render draws the indicators with the cross line on
            // the newest bar.
            chart.crossLinePrice = newest(chart).closeValue;
            chart.setCrossLineToNowAndLatestPosition();
            render(activity);
        }
    }

    /**
     * The first start after an old version carries its chart settings over: the colours from the
     * old preferences and each super Bollinger line's own show flag.
     */
    @Test
    public void anOldVersionsChartSettingsAreCarriedOverAtTheFirstStart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writing the old preference key with commit stores it synchronously, before launch reads
        // it.
        context.getSharedPreferences("Chart_Settings_prfs", 0).edit().putInt("BackGroundColor", 0xff123456).commit();
        JSONObject bands = new JSONObject("{tpValue:'21',tpColor:255,tpShow:true,tpLineType:0,"
                + "prePlus1Color:255,prePlus1Show:true,pre1LineType:0,prePlus2Color:255,prePlus2Show:true,pre2LineType:0,"
                + "prePlus3Color:255,prePlus3Show:false,pre3LineType:0,ichikouValue:'21',ichikouColor:255,ichikouShow:true,ichikouLineType:0}");
        // replaceFirst removes the first "/files" from the files directory path, so the old file
        // is placed in its parent directory, for example …/app/files becomes …/app.
        File old = new File(context.getFilesDir().getPath().replaceFirst("/files", ""), "chartsettings.json");
        Files.write(old.toPath(), new JSONObject().put("superbollingerbands", bands).toString().getBytes());
        // Launching runs the first-start carry-over, and the assertions read the settings the
        // launch ended with.
        AppSettings settings = launch().getFXManager().getAppSettings();
        assertEquals(0xff123456, settings.getChartCommonSettings().cl_background);
        List<TechParam> lines = settings.getTechnicalSettings().getInfo(TechnicalKind.SBOLLINGER).params;
        assertTrue(lines.get(1).enabled);
        assertFalse(lines.get(3).enabled);
    }

    // ------------------------------------------------------------------ helpers

    private static ChartRootView openChart(MainActivity activity) throws InterruptedException {
        // Menu entry 14 is tapped. The method returns only once the chart screen is current and
        // every pane is loaded, so callers can read root.views at once.
        tapMenu(activity, 14);
        runUntil(() -> currentScreen(activity) instanceof ChartContentLayout, 30000);
        ChartRootView root = find(activity.getWindow().getDecorView(), ChartRootView.class);
        runUntil(() -> root.views.stream().allMatch(ChartJobsTest::loaded), 30000);
        return root;
    }

    /** Starts the app, waits for the rates as a user does, then logs in through the position list. */
    private static MainActivity launchAndLogin() throws InterruptedException {
        MainActivity activity = launch();
        // The position list is opened only after the connection is up and a USD/JPY rate is on
        // screen, and the demo login then goes through it.
        runUntil(() -> activity.raptor.connected && AppHarness.showsText(activity, "USD/JPY"), 30000);
        tapMenu(activity, 5);
        loginAsDemo(activity);
        return activity;
    }

    /** Taps the button and then the popover row with the text. */
    private static void choose(View button, String item) throws InterruptedException {
        // The 200 ms pauses let the popover appear before its row is tapped, and let the choice
        // take effect afterwards.
        button.performClick();
        runFor(200);
        tapText(item);
        runFor(200);
    }

    /** The first text view with the whole text under the view. */
    private static TextView textView(View view, String text) {
        // The first match in findAll's order is returned, and null if none matches, so a missing
        // label makes the caller fail on the null.
        for (TextView found : findAll(view, TextView.class)) {
            if (text.equals(found.getText().toString())) {
                return found;
            }
        }
        return null;
    }

    /**
     * The view itself and then only its direct children are checked, without descending further.
     * If no text matches, an AssertionError names the prefix.
     */
    private static void tapPrefix(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            view.performClick();
            return;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(prefix)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no " + prefix);
    }

    private static ChartSettingRowView settingRow(View screen, String label) {
        // The label's direct parent is the setting row. settingRow finds the first row with the
        // label, which may have no colour button.
        return (ChartSettingRowView) textView(screen, label).getParent();
    }

    /** The row with the label that has a colour button. */
    private static ChartSettingRowView lineRow(View view, String label) {
        for (ChartSettingRowView row : findAll(view, ChartSettingRowView.class)) {
            // A label can appear on a value row and on a line row; the colour button is what picks
            // out the line row.
            if (row.colorBtn != null && label.equals(row.labelView.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** The titles of the setting list rows that have a detail button. */
    private static void collectSettingTitles(View view, List<String> titles) {
        for (View button : findAll(view, View.class)) {
            if (button.getId() == R.id.btn_setting) {
                // The title is read from the text_type_setting view beside each btn_setting found,
                // in findAll's order.
                titles.add(((TextView) ((View) button.getParent()).findViewById(R.id.text_type_setting)).getText().toString());
            }
        }
    }

    /**
     * One line of getSaveParam per indicator kind gives a text that changes whenever any saved
     * parameter changes.
     */
    private static String savedTechnicals(AppSettings settings) {
        StringBuilder text = new StringBuilder();
        for (TechnicalKind kind : TechnicalKind.values) {
            if (kind == TechnicalKind.TENKAN) {
                continue; // it has no settings
            }
            text.append(settings.getTechnicalSettings().getInfo(kind).getSaveParam()).append('\n');
        }
        return text.toString();
    }

    /** Each line's kind, prices, times and offsets. */
    private static List<String> describe(List<TrendLineModel.TrendLine> lines) {
        List<String> out = new ArrayList<>();
        for (TrendLineModel.TrendLine line : lines) {
            // Each description starts with the class's simple name, which the removal check relies
            // on with startsWith("HorizontalLine").
            String text = line.getClass().getSimpleName();
            if (line instanceof TrendLineModel.HorizontalLine) {
                text += " " + ((TrendLineModel.HorizontalLine) line).price;
            } else if (line instanceof TrendLineModel.VerticalLine) {
                TrendLineModel.VerticalLine v = (TrendLineModel.VerticalLine) line;
                // A vertical line is described by its candle time plus offset and by its real
                // time.
                text += " " + v.timeAndOffset.first.toDotString() + "+" + v.timeAndOffset.second + " " + v.getRealTime().toDotString();
            } else {
                TrendLineModel.StraightLine l = (TrendLineModel.StraightLine) line;
                text += " " + l.from.price + "@" + l.from.time.toDotString() + "+" + l.from.offset + " " + l.from.realTime.toDotString()
                        + " " + l.to.price + "@" + l.to.time.toDotString() + "+" + l.to.offset + " " + l.to.realTime.toDotString();
            }
            out.add(text);
        }
        // Sorting makes equality, removeAll and containsAll on these lists independent of the
        // order the model returns its lines in.
        Collections.sort(out);
        return out;
    }

    private static boolean loaded(ChartView chart) {
        // A pane counts as loaded only when its state is ready and its candle buffer is not empty.
        return chart.chartModel.state == ChartDataManager.ChartState.ready && chart.chartModel.buffers.candles.length > 0;
    }

    private static PriceBar newest(ChartView chart) {
        // Index 0 is the newest bar, as the ordering check in the first test shows.
        return chart.chartModel.buffers.candles[0];
    }

    /** Draws the window as the screen would, running every view's drawing code. */
    private static Bitmap render(MainActivity activity) throws Exception {
        // The 300 ms run lets pending work finish before the decor view is drawn into a 480 x 800
        // bitmap.
        runFor(300);
        return AppHarness.draw(activity.getWindow().getDecorView(), 480, 800);
    }
}
