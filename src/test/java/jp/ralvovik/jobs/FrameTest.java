/*
 * Robolectric tests that drive the whole MainActivity through AppHarness: each test launches the
 * app, advances the main looper with runUntil or runFor, then checks views, dialogs and the state
 * the activity keeps in raptor. Tests share the static AppHarness.server and
 * AppHarness.controller. One test stops the server and puts a new instance on the same port, and
 * another destroys the activity before launching again. Small helpers find the side menu's list,
 * map a menu id to its row position, and click a view inside a dialog by id.
 */
package jp.ralvovik.jobs;

import static jp.ralvovik.start.AppHarness.back;
import static jp.ralvovik.start.AppHarness.currentScreen;
import static jp.ralvovik.start.AppHarness.find;
import static jp.ralvovik.start.AppHarness.findAll;
import static jp.ralvovik.start.AppHarness.launch;
import static jp.ralvovik.start.AppHarness.launchLoggedIn;
import static jp.ralvovik.start.AppHarness.loginAsDemo;
import static jp.ralvovik.start.AppHarness.loginShown;
import static jp.ralvovik.start.AppHarness.runFor;
import static jp.ralvovik.start.AppHarness.runUntil;
import static jp.ralvovik.start.AppHarness.showsText;
import static jp.ralvovik.start.AppHarness.shownTexts;
import static jp.ralvovik.start.AppHarness.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.start.AppHarness;
import jp.ralvovik.start.AppTestCase;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.application_init_setting.ApplicationInitSettingContentLayout;
import jp.ralvovik.v2.ui.common.CustomSwitchButton;
import jp.ralvovik.v2.ui.license.LicenseContentLayout;
import jp.ralvovik.v2.ui.position_list.PositionListContentLayout;
import jp.ralvovik.v2.ui.rate.RateContentLayout;
import jp.ralvovik.v2.ui.shortcut_setting.ShortcutSettingContentLayout;

/**
 * The app's frame: start and connection state, the theme's images, the side menu, log out, the
 * version menu and log viewer, licences and the back key.
 */
public class FrameTest extends AppTestCase {

    /**
     * The side menu is the sticky-headers list under R.id.list; the cast throws if another view
     * type ever holds that id.
     */
    private static StickyListHeadersListView menuList(MainActivity activity) {
        return (StickyListHeadersListView) activity.findViewById(R.id.list);
    }

    /**
     * Scans the menu adapter for the row whose item id equals the screen id. With the default row
     * order asserted in the side menu test, id 13 is found at position 23; an id with no row gives
     * -1.
     */
    private static int menuPosition(MainActivity activity, int screenId) {
        ListAdapter adapter = menuList(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == screenId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * findViewById returns null when the dialog has no view with that id, so a wrong id fails here
     * with a NullPointerException.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void startShowsTheServersRatesAsTheyMoveAndHidesTheConnectionBanner() throws Exception {
        // A launch without login opens on the rate screen.
        MainActivity activity = launch();
        assertTrue(currentScreen(activity) instanceof RateContentLayout);
        // The wait ends only once the push connection is up and at least one pair's row is drawn,
        // so later rate changes have a row to land in.
        runUntil(() -> activity.raptor.connected && showsText(activity, "USD/JPY"), 30000);
        assertEquals(View.GONE, activity.pushInfoView.getVisibility());

        // Changes the server's rate for code 2001, which must then appear as text on the rate
        // screen.
        AppHarness.server.setRate(2001, "151.234");
        runUntil(() -> showsText(activity, "151.234"), 10000);

        // A broken push connection shows the banner until the app has connected again.
        List<String> banners = new ArrayList<>();
        // Each connecting or reconnecting event records the banner's text, or an empty string when
        // the banner is hidden, so the first entry shows what the user saw just after the drop.
        activity.raptor.eventBus.subscribe(message -> {
            if (message.name.equals("reconnecting") || message.name.equals("connecting")) {
                banners.add(activity.pushInfoView.getVisibility() == View.VISIBLE ? activity.pushInfoView.text : "");
            }
        });
        AppHarness.server.dropPushConnections();
        // At least one event must have been seen and the banner must be hidden again, which means
        // the app has connected again.
        runUntil(() -> !banners.isEmpty() && activity.pushInfoView.getVisibility() == View.GONE, 30000);
        // The failure message carries every recorded banner, not just the first.
        assertTrue(banners.toString(), banners.get(0).startsWith("サーバーに"));
        // The rate keeps moving, as a market's does, so a tick sent while the app subscribes again is not the last.
        runUntil(() -> {
            // The rate is set again on every poll, so a tick lost while the app subscribes again
            // is followed by another one.
            AppHarness.server.setRate(2001, "151.876");
            return showsText(activity, "151.876");
        }, 10000);
    }

    @Test
    public void whenTheServerStaysAwayTheAppOffersToReconnect() throws Exception {
        MainActivity activity = launch();
        runUntil(() -> activity.raptor.connected && showsText(activity, "USD/JPY"), 30000);
        // The port is kept so the new server can start where the app will look for it.
        int port = AppHarness.server.getPort();
        AppHarness.server.stop();
        runUntil(() -> activity.pushInfoView.getVisibility() == View.VISIBLE, 30000);
        // The reconnect offer is only waited for after the banner has appeared; it may take up to
        // 60 seconds of run time.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 60000);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(shownTexts(offer.getWindow().getDecorView()).contains("再接続"));
        for (Button button : findAll(offer.getWindow().getDecorView(), Button.class)) {
            // Only visible buttons need a label; hidden ones are skipped.
            assertTrue("a blank button", button.getVisibility() != View.VISIBLE || button.getText().length() > 0);
        }
        // Once the offer is showing, the banner has been hidden.
        assertEquals(View.GONE, activity.pushInfoView.getVisibility());

        // Replaces the shared static server; later tests in this class use this instance. It gets
        // the demo login and a new rate, and that rate must show after the OK button reconnects.
        AppHarness.server = new jp.ralvovik.server.TradingServer().start(port);
        AppHarness.server.addDemoAccount(AppHarness.LOGIN_ID, AppHarness.PASSWORD);
        AppHarness.server.setRate(2001, "152.468");
        click(offer, R.id.btn_ok);
        runUntil(() -> showsText(activity, "152.468"), 30000);
    }

    /**
     * A later launch, which finds the theme already extracted, decodes its images at the screen's
     * density as the first launch does: on a 420dpi screen the xxhdpi images stay scaled to it.
     */
    @Test
    @Config(qualifiers = "420dpi")
    public void themeImagesKeepTheirSizeOnALaterLaunch() throws Exception {
        // The first launch extracts the theme; this width is the reference for the later launch.
        int width = launch().getThemeManager().getImageFromKey("high").getIntrinsicWidth();
        // Pausing, stopping and destroying the activity means the next launch builds a new one
        // that finds the theme already extracted.
        AppHarness.controller.pause().stop().destroy();
        assertEquals(width, launch().getThemeManager().getImageFromKey("high").getIntrinsicWidth());
    }

    @Test
    public void theSideMenuShowsItsDefaultRowsAndLogsOutOnlyWhenLoggedIn() throws Exception {
        MainActivity activity = launch();
        // Opened without animation, then run for 300 ms so the rows are bound.
        activity.mMenuDrawer.openMenu(false);
        runFor(300);
        ListAdapter adapter = menuList(activity).getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItemId(i));
        }
        // The full expected order of menu item ids; adding, removing or moving any row breaks this
        // assertion.
        assertEquals(Arrays.asList(0L, 14L, 5L, 6L, 3L, 4L, 23L, 55L, 7L, 8L, 36L, 35L, 19L, 15L, 38L, 21L,
                42L, 43L, 17L, 9L, 11L, 10L, 12L, 13L, 25L, 27L), ids);
        assertTrue(showsText(activity, "建玉一覧"));

        // Logged out, the logout row is disabled and a tap on it asks nothing.
        int logout = menuPosition(activity, 13);
        assertFalse(adapter.isEnabled(logout));
        // The latest dialog is kept so that any new dialog would be told apart by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        tapMenu(activity, 13);
        runFor(200);
        assertTrue(ShadowDialog.getLatestDialog() == before);

        // Logged in, it asks, logs out, disables itself again and asks for login again.
        tapMenu(activity, 5);
        loginAsDemo(activity);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 30000);
        assertTrue(menuList(activity).getAdapter().isEnabled(menuPosition(activity, 13)));
        tapMenu(activity, 13);
        runFor(200);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        click(confirm, R.id.btn_confirm_ok);
        runUntil(() -> activity.raptor.userInfo.isLoggedOut() && loginShown(activity), 30000);
        // After logout the logout row is disabled again.
        assertFalse(menuList(activity).getAdapter().isEnabled(menuPosition(activity, 13)));

        loginAsDemo(activity);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 30000);
    }

    @Test
    public void everyScreenTheMenuOffersOpensAfterLogin() throws Exception {
        // Logged in and on the screen of menu id 5, so each tap below needs no further login.
        MainActivity activity = launchLoggedIn(5);
        ListAdapter adapter = menuList(activity).getAdapter();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItemId(i));
        }
        for (long id : ids) {
            // Each screen gets 1500 ms to open; a null screen or a login prompt fails with the
            // menu id in the message.
            if (id != 13 && id != 25) { // logout and the version menu are no screens
                tapMenu(activity, (int) id);
                runFor(1500);
                assertTrue("menu " + id, currentScreen(activity) != null && !loginShown(activity));
            }
        }
    }

    @Test
    public void aForcedLogoutTellsWhyAndAsksToLogInAgain() throws Exception {
        MainActivity activity = launchLoggedIn(5);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout && activity.raptor.connected, 30000);

        // The server sends status "2" for the demo login, which the app must treat as a forced
        // logout with the message checked below.
        AppHarness.server.sendOnlineStatus(AppHarness.LOGIN_ID, "2");
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && activity.raptor.userInfo.isLoggedOut() && loginShown(activity), 30000);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(shownTexts(error.getWindow().getDecorView()).contains("日次処理のためログアウトしました"));
        // The forced logout leaves the logout row disabled, just as a user's logout does.
        assertFalse(menuList(activity).getAdapter().isEnabled(menuPosition(activity, 13)));
        click(error, R.id.btn_ok);

        loginAsDemo(activity);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 30000);
    }

    @Test
    public void theVersionMenuShowsTheVersionSwitchesNetworkNoticesAndShowsTheLog() throws Exception {
        MainActivity activity = launch();
        // Id 25 opens a dialog, not a screen, so the rate screen stays current underneath.
        tapMenu(activity, 25);
        runFor(300);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        List<String> texts = shownTexts(menu.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("バージョン"));
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The version line is the package's versionName followed by a space and an opening
        // parenthesis.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith(version + " (")));
        assertTrue(currentScreen(activity) instanceof RateContentLayout);

        // The first CustomSwitchButton in the dialog; flipping it must update both the stored
        // setting and the NetWatcher at once.
        CustomSwitchButton notify = find(menu.getWindow().getDecorView(), CustomSwitchButton.class);
        boolean was = activity.getFXManager().getAppSettings().isNetWatcherNotifyMode();
        notify.setChecked(!was);
        assertEquals(!was, activity.getFXManager().getAppSettings().isNetWatcherNotifyMode());
        assertEquals(!was, activity.getNetWatcher().notifyEnabled);
        // The network change is only checked when this run turns notices on; turning them off is
        // not followed by any network change.
        if (!was) {
            // With the notices on, a switch to Wi-Fi makes the app connect again.
            List<String> events = new ArrayList<>();
            activity.raptor.eventBus.subscribe(message -> events.add(message.name));
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Making Wi-Fi the active network has to produce a connected event on the bus within
            // 30 seconds.
            Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            runUntil(() -> events.contains("connected"), 30000);
        }

        // Keeps the last button with that label; if none matches, log stays null and the click
        // throws.
        Button log = null;
        for (Button b : findAll(menu.getWindow().getDecorView(), Button.class)) {
            if (b.getText().toString().equals("ログ")) {
                log = b;
            }
        }
        log.performClick();
        runFor(200);
        Dialog logDialog = ShadowDialog.getLatestDialog();
        // Opening the log closes the version menu.
        assertFalse(menu.isShowing());
        ListView lines = find(logDialog.getWindow().getDecorView(), ListView.class);
        // The log's lines are loaded after the dialog shows, so the adapter is waited for.
        runUntil(() -> lines.getAdapter() != null, 10000);
        assertTrue(lines.getAdapter().getCount() > 0);
        boolean connected = false;
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            // At least one line must come from the push manager's finished connection.
            connected |= lines.getAdapter().getItem(i).toString().contains("I/PushManager: connection finished");
        }
        assertTrue(connected);

        // A pause without a stop leaves the loaded log's buttons usable.
        Button close = findAll(logDialog.getWindow().getDecorView(), Button.class).stream()
                .filter(b -> b.getText().toString().trim().equals("閉じる")).findFirst().get();
        runUntil(close::isEnabled, 10000);
        // Pause and resume without a stop in between.
        AppHarness.controller.pause().resume();
        runFor(200);
        assertTrue(close.isEnabled());
    }

    @Test
    public void theLicencesScreenShowsTheLibrariesLicences() throws Exception {
        MainActivity activity = launch();
        tapMenu(activity, 27);
        runUntil(() -> currentScreen(activity) instanceof LicenseContentLayout, 30000);
        ListView list = find(currentScreen(activity), ListView.class);
        StringBuilder all = new StringBuilder();
        // All licence entries are joined so the check can find the text in any of them.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.append(list.getAdapter().getItem(i)).append('\n');
        }
        assertTrue(all.toString().contains("Apache License"));
    }

    @Test
    public void backPopsASubScreenThenAsksBeforeExiting() throws Exception {
        MainActivity activity = launch();
        // Menu id 12 opens the initial settings screen, whose shortcut row opens a sub screen.
        tapMenu(activity, 12);
        runUntil(() -> currentScreen(activity) instanceof ApplicationInitSettingContentLayout, 30000);
        currentScreen(activity).findViewById(R.id.table_shortcut).performClick();
        runUntil(() -> currentScreen(activity) instanceof ShortcutSettingContentLayout, 30000);

        back(activity);
        runUntil(() -> currentScreen(activity) instanceof ApplicationInitSettingContentLayout, 30000);
        // The first back only pops the sub screen; no exit dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        back(activity);
        // The second back, on a top screen, shows the exit dialog and leaves the activity running
        // until its positive button is pressed.
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertFalse(activity.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(200);
        assertTrue(activity.isFinishing());
    }
}
