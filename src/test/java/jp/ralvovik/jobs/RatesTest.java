/*
 * Drives the app from launch to a quick order screen, asserting each UI change along the way. It
 * waits for the rate screen with a live connection, visits the pair display settings and comes
 * back, and checks that rates pushed by the test server appear. It then cycles the list, small
 * panel and large panel views, checking the stored view type after each switch. Finally it taps
 * the first list row, picks quick order with "use always" ticked, logs in, and checks the order
 * screen's pair and the stored tap choice. Each step waits with runUntil because the UI updates
 * asynchronously.
 */
package jp.ralvovik.jobs;

import static jp.ralvovik.start.AppHarness.USD_JPY;
import static jp.ralvovik.start.AppHarness.currentScreen;
import static jp.ralvovik.start.AppHarness.find;
import static jp.ralvovik.start.AppHarness.launch;
import static jp.ralvovik.start.AppHarness.loginAsDemo;
import static jp.ralvovik.start.AppHarness.loginShown;
import static jp.ralvovik.start.AppHarness.runUntil;
import static jp.ralvovik.start.AppHarness.showsText;
import static jp.ralvovik.start.AppHarness.tapMenu;
import static jp.ralvovik.start.AppHarness.tapText;
import static jp.ralvovik.start.AppHarness.tickUseAlways;
import static jp.ralvovik.start.AppHarness.touch;
import static jp.ralvovik.start.AppHarness.windowsShow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.start.AppHarness;
import jp.ralvovik.start.AppTestCase;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.currency_pair_setting.CurrencyPairContentLayout;
import jp.ralvovik.v2.ui.order.quick.QuickOrderLayout;
import jp.ralvovik.v2.ui.rate.RateContentLayout;
import jp.ralvovik.v2.ui.rate.layout.RateListItemLayout;
import jp.ralvovik.v2.ui.rate.layout.RatePanelItemLayout;

/** Live rates as a list or as small or large panels; a row's options; the settings popover. */
public class RatesTest extends AppTestCase {

    @Test
    public void theRateScreenSwitchesViewsAndARowTapOpensTheChosenOrderScreen() throws Exception {
        MainActivity activity = launch();
        // Both the screen and the connection must be ready, otherwise later rate pushes from the
        // server could arrive before anything displays them.
        runUntil(() -> currentScreen(activity) instanceof RateContentLayout && activity.raptor.connected, 30000);
        // The settings popover leads to the pair display settings.
        activity.findViewById(R.id.img_rate_setting).performClick();
        runUntil(() -> windowsShow("通貨ペア表示設定"), 10000);
        tapText("通貨ペア表示設定");
        runUntil(() -> currentScreen(activity) instanceof CurrencyPairContentLayout, 10000);
        // The wait below proves this menu tap leads back to the rate screen, and that rows exist
        // there in list mode.
        tapMenu(activity, 0);
        runUntil(() -> currentScreen(activity) instanceof RateContentLayout
                && find(currentScreen(activity), RateListItemLayout.class) != null, 30000);
        AppHarness.server.setRate(USD_JPY, "151.234");
        runUntil(() -> showsText(activity, "151.234"), 30000);

        tapText(activity.getString(R.string.RATE_MODE_PANEL_SMALL));
        runUntil(() -> find(currentScreen(activity), RatePanelItemLayout.class) != null, 10000);
        // The stored view type is 1 for small panels, 2 for large panels and 0 for the list.
        assertEquals(1, activity.getFXManager().getAppSettings().getInt("rate_view_type", 0));
        tapText(activity.getString(R.string.RATE_MODE_PANEL_LARGE));
        // There is no wait before this check, so the test relies on the setting being saved during
        // the tap itself.
        assertEquals(2, activity.getFXManager().getAppSettings().getInt("rate_view_type", 0));
        AppHarness.server.setRate(USD_JPY, "151.567");
        // Pieces of 151.567 are checked rather than the whole string, so the check does not depend
        // on the large panel showing the price as one text.
        runUntil(() -> showsText(activity, "151.") && showsText(activity, "56"), 30000);
        tapText(activity.getString(R.string.RATE_MODE_LIST));
        runUntil(() -> find(currentScreen(activity), RateListItemLayout.class) != null, 10000);
        assertEquals(0, activity.getFXManager().getAppSettings().getInt("rate_view_type", 0));

        // The final assertion expects this first visible row to be USD_JPY.
        View row = ((ListView) currentScreen(activity).findViewById(R.id.list_rate)).getChildAt(0);
        // A down then an up at the same row-local point simulates a tap.
        touch(row, MotionEvent.ACTION_DOWN, 10, 10);
        touch(row, MotionEvent.ACTION_UP, 10, 10);
        runUntil(() -> windowsShow(activity.getString(R.string.POPOVER_ITEM_QUICK_ORDER)), 10000);
        // Ticking this before choosing stores the choice, which is checked at the end as value 2.
        tickUseAlways();
        tapText(activity.getString(R.string.POPOVER_ITEM_QUICK_ORDER));
        // Quick order needs a login, so the login screen appears before the order screen.
        runUntil(() -> loginShown(activity), 10000);
        loginAsDemo(activity);
        runUntil(() -> currentScreen(activity) instanceof QuickOrderLayout, 30000);
        assertTrue(((QuickOrderLayout) currentScreen(activity)).getCurrentCPCode().equals(Integer.toString(USD_JPY)));
        assertEquals(2, activity.getFXManager().getAppSettings().getOnTapRateCell());
    }
}
