/*
 * Drives the app's settings screens end to end under Robolectric, checking both what each screen
 * shows and what the harness server or the stored AppSettings hold afterwards. Each test launches
 * MainActivity through AppHarness, logged in or not, and reaches a screen with changeScreen, a
 * menu tap or a link between screens. It then works the widgets and waits with runUntil and
 * runFor, because screen changes, server replies and pushed data arrive on the looper rather than
 * at once. The helpers open and await return the current screen cast to the expected type, and
 * addMailAlert and addPushArrivalAlert build the alert state that several tests share. The helper
 * receive feeds data messages straight into MessagingService. The server, controller and activity
 * are static members of AppHarness, so the tests that stop the server, pause the controller or
 * restart the app act on those shared objects.
 */
package jp.ralvovik.jobs;

import static jp.ralvovik.start.AppHarness.USD_JPY;
import static jp.ralvovik.start.AppHarness.chooseItem;
import static jp.ralvovik.start.AppHarness.currentScreen;
import static jp.ralvovik.start.AppHarness.find;
import static jp.ralvovik.start.AppHarness.findAll;
import static jp.ralvovik.start.AppHarness.launch;
import static jp.ralvovik.start.AppHarness.launchLoggedIn;
import static jp.ralvovik.start.AppHarness.runFor;
import static jp.ralvovik.start.AppHarness.runUntil;
import static jp.ralvovik.start.AppHarness.showsText;
import static jp.ralvovik.start.AppHarness.shownTexts;
import static jp.ralvovik.start.AppHarness.tapMenu;
import static jp.ralvovik.start.AppHarness.tapRow;
import static jp.ralvovik.start.AppHarness.tapText;
import static jp.ralvovik.start.AppHarness.touch;
import static jp.ralvovik.start.AppHarness.windowRoots;
import static jp.ralvovik.start.AppHarness.windowsShow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.start.AppHarness;
import jp.ralvovik.start.AppTestCase;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.ColorPickerView;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentLayout;
import jp.ralvovik.v2.fcm_service.InstanceIdService;
import jp.ralvovik.v2.fcm_service.MessagingService;
import jp.ralvovik.v2.ui.application_init_setting.ApplicationInitSettingContentLayout;
import jp.ralvovik.v2.ui.auto_settlement.AutoSettlementConfirmContentLayout;
import jp.ralvovik.v2.ui.auto_settlement.AutoSettlementContentLayout;
import jp.ralvovik.v2.ui.currency_pair_order_setting.CurrencyPairOrderContentLayout;
import jp.ralvovik.v2.ui.currency_pair_order_setting.layout.CurrencyPairOrderDetailContentLayout;
import jp.ralvovik.v2.ui.currency_pair_setting.CurrencyPairContentLayout;
import jp.ralvovik.v2.ui.design_setting.DesignRateSettingContentLayout;
import jp.ralvovik.v2.ui.design_setting.DesignSettingContentLayout;
import jp.ralvovik.v2.ui.dialogs.PaletteView;
import jp.ralvovik.v2.ui.mail_delivery_setting.MailDeliverySettingContentLayout;
import jp.ralvovik.v2.ui.notification.NotificationContentLayout;
import jp.ralvovik.v2.ui.order_init_value_setting.OrderInitValueSettingContentLayout;
import jp.ralvovik.v2.ui.push_notification_setting.PushNotificationSettingContentLayout;
import jp.ralvovik.v2.ui.rate.RateContentLayout;
import jp.ralvovik.v2.ui.shortcut_setting.ShortcutSettingContentLayout;
import jp.ralvovik.v2.ui.specified_rate_setting.SpecifiedRateSettingContentLayout;
import jp.ralvovik.v2.ui.specified_rate_setting.layout.SpecifiedRateSettingDetailContentLayout;
import jp.ralvovik.v2.ui.specified_rate_setting_pns.SpecifiedRateSettingPnsContentLayout;
import jp.ralvovik.v2.ui.specified_rate_setting_pns.layout.SpecifiedRateSettingPnsDetailArrivalContentLayout;
import jp.ralvovik.v2.ui.specified_rate_setting_pns.layout.SpecifiedRateSettingPnsDetailFluctuateContentLayout;

import org.backport.android.widget.switchview.ToggleSwitch;

/**
 * Automatic settlement, notification mail, rate alerts by mail and by push,
 * push-notification settings and received notifications, currency-pair display and order, per-pair
 * order settings, order initial values, application settings with the shortcut bar, design colours.
 * Screens hidden from the demo menu are reached as the app reaches them (changeScreen, a
 * notification's "screenId", links between screens).
 */
public class SettingsJobsTest extends AppTestCase {
    /**
     * Limit handed to every runUntil wait in this class; a condition still false when it runs out
     * ends the wait.
     */
    private static final long TIMEOUT = 90000;

    // ------------------------------------------------------------------ jobs

    /** The setting goes through the confirm screen to the server and comes back by push. */
    @Test
    public void autoSettlementIsConfirmedSentAndPushedBack() throws Exception {
        // The automatic settlement setting is read from and written to the server, so this test
        // starts logged in.
        MainActivity activity = launchLoggedIn(5);
        AutoSettlementContentLayout screen = open(activity, 28, AutoSettlementContentLayout.class);
        // The upper amount switch goes on before the amount is typed, so the typed value is part
        // of what update sends.
        screen.findViewById(R.id.use_upper_amount_switch).performClick();
        ((TextView) screen.findViewById(R.id.upper_base_amount)).setText("1500000");
        // Update does not send at once; it leads to the confirm screen, which await waits for.
        screen.findViewById(R.id.update_button).performClick();
        AutoSettlementConfirmContentLayout confirm = await(activity, AutoSettlementConfirmContentLayout.class);
        // The confirm screen formats the typed digits with separators and the unit, so 1500000
        // reads 1,500,000 円; the list of shown texts is the failure message.
        assertTrue(shownTexts(confirm).toString(), shownTexts(confirm).contains("1,500,000 円"));
        confirm.findViewById(R.id.execute_button).performClick();
        // The completion message can appear before the setting held by the activity changes, so
        // the stored upper amount is waited for on its own.
        runUntil(() -> windowsShow("条件指定全決済の登録を完了しました。"), TIMEOUT);
        runUntil(() -> activity.raptor.autoSettlement.setting.getUpperBaseAmount() != null, TIMEOUT);
        assertEquals("1500000", activity.raptor.autoSettlement.setting.getUpperBaseAmount().toString());
        // Only the upper amount was switched on, so the lower amount stays null in the stored
        // setting.
        assertEquals(null, activity.raptor.autoSettlement.setting.getLowerBaseAmount());
        tapText(activity.getString(R.string.ALERTVIEW_BUTTON_CLOSE));

        // A second open builds a fresh screen from the stored setting, so the switch state and the
        // formatted amount must both come back.
        AutoSettlementContentLayout again = open(activity, 28, AutoSettlementContentLayout.class);
        assertTrue(((ToggleSwitch) again.findViewById(R.id.use_upper_amount_switch)).isChecked());
        assertEquals("1,500,000 円", ((TextView) again.findViewById(R.id.upper_base_amount)).getText().toString());
    }

    /**
     * Reached by a login during which the user leaves the app, the screen waits for the connection
     * while the server is away; left and come back to meanwhile, it still shows the server's setting
     * once the app has connected.
     */
    @Test
    public void autoSettlementLeftBeforeTheConnectionIsFilledWhenItComes() throws Exception {
        MainActivity activity = launch();
        // Screen 28 is asked for before any login; the wait below shows it becomes current only
        // once the user is logged in.
        activity.changeScreen(28, false, false, null);
        AppHarness.login(activity, AppHarness.LOGIN_ID, AppHarness.PASSWORD);
        AppHarness.controller.pause(); // away, the app does not connect
        runUntil(() -> activity.raptor.userInfo.isLoggedIn() && currentScreen(activity) instanceof AutoSettlementContentLayout, TIMEOUT);
        // The port is kept so the server can later be started again at the same address.
        int port = AppHarness.server.getPort();
        // With the server stopped while the app is away, the resume below finds nothing to connect
        // to.
        AppHarness.server.stop();
        AppHarness.controller.resume();
        AutoSettlementContentLayout screen = await(activity, AutoSettlementContentLayout.class);
        View execute = screen.findViewById(R.id.update_button);
        // While the app is not connected, update stays disabled.
        assertFalse(execute.isEnabled());

        // The screen is left and come back to once more while still unconnected, before the server
        // returns.
        AppHarness.controller.pause().resume();
        AppHarness.server.start(port); // the same server, so the login's session holds
        runUntil(() -> activity.raptor.connected, TIMEOUT);
        // The button held from before the reconnection is now enabled, so this screen instance is
        // the one that was filled.
        assertTrue(execute.isEnabled());
        // The criterion chooser shows the total profit and loss criterion, the value that arrives
        // with the server's setting once connected.
        assertEquals(activity.getString(R.string.AUTO_SETTLEMENT_CRITERION_TOTAL_PROFIT_LOSS),
                ((ChooserView) screen.findViewById(R.id.criterion)).getSelectedItem().text);
    }

    /** The mail settings are read from the server, changed and read back. */
    @Test
    public void notificationMailSettingsAreSavedAtTheServer() throws Exception {
        MainActivity activity = launchLoggedIn(5);
        MailDeliverySettingContentLayout screen = open(activity, 34, MailDeliverySettingContentLayout.class);
        // The account's mail address appearing among the shown texts marks that the server's
        // settings have loaded, so the switch is read only after that.
        runUntil(() -> shownTexts(screen).contains("demo0001@mail.example"), TIMEOUT);
        ToggleSwitch alertMail = screen.findViewById(R.id.sw_alert_mail);
        assertTrue(alertMail.isChecked());
        // Alert mail is switched off and order mails are set to send none; btn_setting then saves
        // both in one step.
        alertMail.performClick();
        chooseItem(screen.findViewById(R.id.order_commitments_chooser), "全て送らない");
        screen.findViewById(R.id.btn_setting).performClick();
        runUntil(() -> windowsShow(activity.getString(R.string.SETTING_LABEL_MAIL_UPDATE_DONE)), TIMEOUT);
        tapText("OK");

        // A fresh screen loads from the server again, so the values it shows are the ones the
        // server stored.
        MailDeliverySettingContentLayout again = open(activity, 34, MailDeliverySettingContentLayout.class);
        runUntil(() -> shownTexts(again).contains("demo0001@mail.example"), TIMEOUT);
        assertFalse(((ToggleSwitch) again.findViewById(R.id.sw_alert_mail)).isChecked());
        assertEquals("全て送らない", ((ChooserView) again.findViewById(R.id.order_commitments_chooser)).getSelectedItem().text);
    }

    /**
     * A mail alert is added on the detail screen, listed, and fires at the server as a
     * personal notice once the rate reaches it.
     */
    @Test
    public void mailRateAlertIsListedAndFiresAsANotice() throws Exception {
        MainActivity activity = launchLoggedIn(5);
        // The alert price is the current USD/JPY bid plus 5, above the market; a bid of 150.123
        // gives 155.123.
        String price = shift(AppHarness.server.getBid(USD_JPY), "5");
        SpecifiedRateSettingContentLayout list = addMailAlert(activity, price);
        assertTrue(shownTexts(list).contains("USD/JPY"));
        assertTrue(shownTexts(list).contains("指値値段以上になったら"));

        // Moving the server's rate 0.1 past the alert price, 155.223 in that example, meets the
        // at-or-above condition, so the server fires the alert.
        AppHarness.server.setRate(USD_JPY, shift(price, "0.1"));
        // Screen 19 is the notice list, where the fired alert shows as a rate-arrival notice for
        // the pair.
        NotificationContentLayout notices = open(activity, 19, NotificationContentLayout.class);
        runUntil(() -> shownTexts(notices).contains("レート到達のお知らせ（USD/JPY）"), TIMEOUT);
        SpecifiedRateSettingContentLayout after = open(activity, 39, SpecifiedRateSettingContentLayout.class);
        // The modify button enabling marks the alert list as loaded from the server.
        runUntil(() -> after.findViewById(R.id.btn_modify).isEnabled(), TIMEOUT);
        // A fired alert leaves the list, so its price no longer appears.
        assertFalse(shownTexts(after).contains(price));
    }

    /**
     * Arrival and fluctuation alerts by push are added and listed; a reached arrival alert
     * comes to the registered device as a push message.
     */
    @Test
    public void pushRateAlertsAreAddedListedAndSentToTheDevice() throws Exception {
        MainActivity activity = launchLoggedIn(5);
        String price = shift(AppHarness.server.getBid(USD_JPY), "5");
        SpecifiedRateSettingPnsContentLayout list = addPushArrivalAlert(activity, price);

        ((View) list.findViewById(R.id.notification_type_fluctuation)).performClick();
        // The fluctuation tab keeps its own count, ten free entries, apart from the arrival tab's
        // twenty.
        runUntil(() -> showsText(list, "残り:10件"), TIMEOUT);
        list.findViewById(R.id.append).performClick();
        SpecifiedRateSettingPnsDetailFluctuateContentLayout fluctuation = await(activity, SpecifiedRateSettingPnsDetailFluctuateContentLayout.class);
        // The fluctuation alert is added with the detail screen's default values; no field is
        // changed.
        fluctuation.findViewById(R.id.button_append).performClick();
        runUntil(() -> windowsShow("変動通知の登録を受け付けました。"), TIMEOUT);
        tapText("OK");
        // After OK the app returns to the same list instance, and the fluctuation count drops from
        // 10 to 9.
        runUntil(() -> currentScreen(activity) == list && showsText(list, "残り:9件"), TIMEOUT);
        assertTrue(shownTexts(list).toString(), showsText(list, "USD/JPY"));

        // The device token is the key under which the server keeps this device's registration and
        // push messages.
        String token = FirebaseInstanceId.getInstance().getToken();
        // Of the two alerts only the arrival alert is tied to this price, so moving the rate 0.1
        // past it must give exactly one push for this token.
        AppHarness.server.setRate(USD_JPY, shift(price, "0.1"));
        List<Map<String, String>> messages = AppHarness.server.takePushMessages(token);
        assertEquals(1, messages.size());
        assertEquals("rate_arrival", messages.get(0).get("notification-type"));
        // The message carries the arrival type and a body that starts with the pair and its BID
        // side.
        assertTrue(messages.get(0).get("body").startsWith("USD/JPY の BID が"));
    }

    /**
     * Reached from the push alerts' link, the settings are stored, registered at the push
     * server with the login, and the test push is asked for.
     */
    @Test
    public void pushNotificationSettingsAreRegisteredAtTheServer() throws Exception {
        MainActivity activity = launchLoggedIn(5);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Logging in registers the device token at the push server; the registration's first field
        // is the login id.
        runUntil(() -> AppHarness.server.getRegistration(token) != null, TIMEOUT);
        assertEquals(AppHarness.LOGIN_ID, AppHarness.server.getRegistration(token)[0]);

        SpecifiedRateSettingPnsContentLayout alerts = open(activity, 47, SpecifiedRateSettingPnsContentLayout.class);
        // The push settings screen is reached from the alert screen's top bar, through the
        // settings button that clickTopBarSetting finds.
        clickTopBarSetting(alerts);
        PushNotificationSettingContentLayout screen = await(activity, PushNotificationSettingContentLayout.class);
        // Execution notices start on, so one click turns them off.
        ToggleSwitch execution = screen.findViewById(R.id.switch_execution_notice);
        assertTrue(execution.isChecked());
        execution.performClick();
        screen.findViewById(R.id.btn_update_setting).performClick();
        runUntil(() -> windowsShow(activity.getString(R.string.MESSAGE_PUSH_NOTIFICATION_SETTING_FINISHED)), TIMEOUT);
        // The switched-off execution notice is kept in the local AppSettings as well as sent to
        // the server.
        assertFalse(activity.getFXManager().getAppSettings().isExecutionNotice());
        String registered = AppHarness.server.getRegistration(token)[1];
        // The registration's second field is the settings as JSON text with flags as "0" and "1"
        // strings; the untouched rate arrival flag stays "1".
        assertTrue(registered, registered.contains("\"executionNotice\":\"0\""));
        assertTrue(registered, registered.contains("\"rateArrivalNotice\":\"1\""));
        tapText(activity.getString(R.string.ALERTVIEW_BUTTON_CLOSE));

        // The test push button asks the server for a push, and success shows its own message.
        screen.findViewById(R.id.btn_notification_test).performClick();
        runUntil(() -> windowsShow(activity.getString(R.string.MESSAGE_PUSH_NOTIFICATION_TEST_SUCCEEDED)), TIMEOUT);
    }

    /**
     * A received push message becomes a notification whose tap opens the message's screen
     * (here the hidden push-alert screen).
     */
    @Test
    public void aPushMessageBecomesANotificationThatOpensItsScreen() throws Exception {
        MainActivity activity = launchLoggedIn(5);
        // A rate_arrival message with no country code; receive returns the notification the
        // service posted.
        Notification notification = receive("rate_arrival", "USD/JPY の BID が 150.000 になりました。", null);
        // The title comes from the notification type, while the text is the message body
        // unchanged.
        assertEquals("到達通知", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("USD/JPY の BID が 150.000 になりました。", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent's saved Intent carries the screen to open: 47 for rate_arrival, the
        // push alert screen that open reaches with the same id.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(47, tap.getIntExtra("screenId", -1));
        // The tap's intent is handed to the running activity between a pause and a resume, as a
        // tap on the notification would deliver it.
        AppHarness.controller.pause().newIntent(tap).resume();
        await(activity, SpecifiedRateSettingPnsContentLayout.class);
    }

    /** Hidden pairs leave the rate list and the dragged order is the list's order. */
    @Test
    public void currencyPairDisplayAndOrderReachTheRateList() throws Exception {
        MainActivity activity = launch();
        // pairList opens screen 9 and lays the list out, so every pair row is an attached child.
        ListView list = pairList(activity);
        ((ToggleSwitch) row(list, "EUR/JPY").findViewById(R.id.check)).performClick();
        // Dragging row 0 onto row 2 puts the first pair at index 2, USD/JPY per the asserts, and
        // the rows between shift up one, bringing GBP/JPY to index 1.
        drag(list, 0, 2);
        assertEquals("GBP/JPY", ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText().toString());
        assertEquals("USD/JPY", ((TextView) list.getChildAt(2).findViewById(R.id.text)).getText().toString());

        // Menu item 0 leads to the rate list, which must follow the stored display flags and
        // order.
        tapMenu(activity, 0);
        RateContentLayout rates = await(activity, RateContentLayout.class);
        runUntil(() -> shownTexts(rates).contains("USD/JPY"), TIMEOUT);
        List<String> shown = shownTexts(rates);
        assertFalse(shown.contains("EUR/JPY"));
        // Positions in the shown texts give the on-screen order: GBP/JPY comes before USD/JPY, and
        // EUR/JPY, switched off earlier, is absent.
        assertTrue(shown.toString(), shown.indexOf("GBP/JPY") < shown.indexOf("USD/JPY"));
    }

    /** A pair's order settings are edited on its detail screen and copied to every pair. */
    @Test
    public void perPairOrderSettingsAreStoredAndCopiedToAllPairs() throws Exception {
        MainActivity activity = launchLoggedIn(5);
        CurrencyPairOrderContentLayout screen = open(activity, 11, CurrencyPairOrderContentLayout.class);
        // GBP/JPY's row opens that pair's own order settings.
        tapRow(screen, "GBP/JPY");
        CurrencyPairOrderDetailContentLayout detail = await(activity, CurrencyPairOrderDetailContentLayout.class);
        ToggleSwitch onQuick = detail.findViewById(R.id.switch_auto_done_order_on_quick);
        // Auto-done on quick orders starts off for this pair, so one click turns it on.
        assertFalse(onQuick.isChecked());
        onQuick.performClick();
        detail.findViewById(R.id.button_copy_to_all_currency_pairs).performClick();
        // Copying to all pairs asks for confirmation; tapping the confirm button's label goes
        // ahead.
        tapText(activity.getString(R.string.SETTING_FOR_ALL_BUTTON_TITLE));
        runUntil(() -> windowsShow(activity.getString(R.string.SETTING_FOR_ALL_DONE_MESSAGE)), TIMEOUT);
        tapText(activity.getString(R.string.ALERTVIEW_BUTTON_CLOSE));
        // Back from the detail screen returns to the same list instance, which is waited for.
        detail.getTopBar().findViewById(R.id.btn_left).performClick();
        runUntil(() -> currentScreen(activity) == screen, TIMEOUT);
        // Every stored pair, not only GBP/JPY, must now have the flag; the pair's symbol code is
        // the failure message.
        for (OrderSettings pair : activity.getFXManager().getAppSettings().getCurrencyPairs()) {
            assertTrue(pair.symbolCode + "", pair.autoDoneOnQuick);
        }
    }

    /** An order initial value is chosen and stored. */
    @Test
    public void orderInitialValuesAreStored() throws Exception {
        MainActivity activity = launchLoggedIn(5);
        OrderInitValueSettingContentLayout screen = open(activity, 10, OrderInitValueSettingContentLayout.class);
        AppSettings settings = activity.getFXManager().getAppSettings();
        // The open order type is stored as an int; choosing an option changes it at once, with no
        // save button.
        int before = settings.getOpenOrderType();
        chooseItem(screen.findViewById(R.id.btn_open_order_types), "指値");
        assertTrue(before != settings.getOpenOrderType());
        // A fresh screen shows the stored value, so the chosen option comes back.
        OrderInitValueSettingContentLayout again = open(activity, 10, OrderInitValueSettingContentLayout.class);
        assertEquals("指値", ((ChooserView) again.findViewById(R.id.btn_open_order_types)).getSelectedItem().text);
    }

    /**
     * The launch screen is chosen, a shortcut is switched on and appears on the shortcut
     * bar; after a restart the chosen screen comes first and the settings are kept.
     */
    @Test
    public void applicationSettingsAndShortcutsSurviveARestart() throws Exception {
        MainActivity activity = launch();
        ApplicationInitSettingContentLayout screen = open(activity, 12, ApplicationInitSettingContentLayout.class);
        // The launch screen is set to reopen the last screen opened.
        chooseItem(screen.findViewById(R.id.btn_defaultScreen), "最後に開いた画面");
        screen.findViewById(R.id.btn_setting_shortcut).performClick();
        ShortcutSettingContentLayout shortcuts = await(activity, ShortcutSettingContentLayout.class);
        // The tall layout makes every shortcut row an attached child of the RecyclerView, which
        // rowOf needs in order to find it.
        layOut(activity);
        // Two more shortcuts are switched on: currency-pair settings and chart.
        View pairs = rowOf(shortcuts, "通貨ペア設定");
        ((ToggleSwitch) pairs.findViewById(R.id.switch_selector)).performClick();
        View chart = rowOf(shortcuts, "チャート");
        ((ToggleSwitch) chart.findViewById(R.id.switch_selector)).performClick();
        shortcuts.getTopBar().findViewById(R.id.btn_left).performClick();
        runUntil(() -> currentScreen(activity) == screen, TIMEOUT);
        // Back on the settings screen the bar shows six visible image buttons.
        List<ImageButton> bar = shortcutButtons(screen);
        assertEquals(6, bar.size());
        // This test never logged in, so the second button leads to the login screen.
        bar.get(1).performClick();
        runUntil(() -> AppHarness.loginShown(activity), TIMEOUT);
        // The login screen has the same bar; its sixth button opens the currency-pair display
        // settings switched on above.
        shortcutButtons(currentScreen(activity)).get(5).performClick();
        await(activity, CurrencyPairContentLayout.class);

        // Menu item 12 goes back to the application settings, so it is the last opened screen at
        // the restart.
        tapMenu(activity, 12);
        await(activity, ApplicationInitSettingContentLayout.class);
        // A save that can not lock the file, because another holder has it, leaves what is stored.
        AppSettings settings = activity.getFXManager().getAppSettings();
        // A first save writes the current settings, so the bytes read next are the ones a save
        // under the lock must leave.
        settings.save(activity);
        // The settings file lies in the parent of the files directory: replaceFirst drops the
        // first "/files", so a path ending in /files becomes its parent.
        File file = new File(activity.getFilesDir().getPath().replaceFirst("/files", ""), "appsettings.json");
        byte[] stored = Files.readAllBytes(file.toPath());
        // Opened with WRITE only, the channel neither truncates nor writes, so any change would
        // come from the save; try-with-resources releases the lock and closes the channel before
        // the bytes are compared.
        try (FileChannel holder = FileChannel.open(file.toPath(), StandardOpenOption.WRITE); FileLock lock = holder.lock()) {
            settings.save(activity);
        }
        assertArrayEquals(stored, Files.readAllBytes(file.toPath()));
        // restart pauses the activity, which saves, and then starts a new one that reads the
        // settings file.
        MainActivity restarted = restart();
        // With the last opened screen chosen, the restarted app opens the application settings
        // first, the screen left open.
        ApplicationInitSettingContentLayout first = await(restarted, ApplicationInitSettingContentLayout.class);
        assertEquals("最後に開いた画面", ((ChooserView) first.findViewById(R.id.btn_defaultScreen)).getSelectedItem().text);
        shortcutButtons(first).get(5).performClick();
        await(restarted, CurrencyPairContentLayout.class);
    }

    /** A rate-list colour is picked from the palette and stored in the design. */
    @Test
    public void aDesignColourIsPickedAndStored() throws Exception {
        MainActivity activity = launch();
        DesignSettingContentLayout screen = open(activity, 52, DesignSettingContentLayout.class);
        screen.findViewById(R.id.button_setting_rate_design).performClick();
        DesignRateSettingContentLayout rate = await(activity, DesignRateSettingContentLayout.class);
        ColorPickerView upBackground = rate.findViewById(R.id.cpv_price_up_background_color);
        upBackground.performClick();
        // The palette opens in its own window, so the newest window root is searched until a
        // PaletteView is in it.
        runUntil(() -> topWindow() != null && find(topWindow(), PaletteView.class) != null, TIMEOUT);
        // The swatch whose colour equals 0xFFE60012, an opaque ARGB int, is chosen; paletteView
        // throws if none matches.
        PaletteView red = paletteView(0xFFE60012);
        red.performClick();
        tapText(activity.getString(R.string.label_done));
        // The picker shows the colour only after Done, and the design then stores it as the same
        // int.
        runUntil(() -> upBackground.getSelectedColor() == 0xFFE60012, TIMEOUT);
        assertEquals(0xFFE60012, (int) activity.getFXManager().getAppSettings().design.getRatePriceUpBackgroundColor());
    }

    // ------------------------------------------------------------------ rules

    /**
     * The automatic settlement rules: a repeat end date not after the settlement date is refused by the app, and
     * amounts the server refuses are shown with its message and leave the setting as it was.
     */
    @Test
    public void invalidAutoSettlementSettingsAreRefused() throws Exception {
        MainActivity activity = launchLoggedIn(5);
        AutoSettlementContentLayout screen = open(activity, 28, AutoSettlementContentLayout.class);
        // The confirm switch is flipped before the settings are filled in.
        screen.findViewById(R.id.do_confirm_switch).performClick();
        // Time settlement with a weekday-daily repeat, and an end date equal to the settlement
        // date.
        screen.findViewById(R.id.time_auto_settlement_switch).performClick();
        chooseItem(screen.findViewById(R.id.time_order_repeat_interval_chooser), "毎日（平日のみ）");
        jp.ralvovik.ui.DateView end = screen.findViewById(R.id.time_order_repeat_end_date);
        // The end date copies the date part of the settlement date-time, so it is not after it.
        end.setDate(((jp.ralvovik.ui.DateTimeView) screen.findViewById(R.id.specified_settlement_date_time)).dateView.getDate());
        screen.findViewById(R.id.update_button).performClick();
        // The app itself refuses the end date with this message.
        runUntil(() -> windowsShow("繰り返し終了日は時間指定の日付より後の日付を入力してください"), TIMEOUT);
        tapText(activity.getString(R.string.ALERTVIEW_BUTTON_CLOSE));
        // Time settlement is switched off again, so the next update reaches the amount rules.
        screen.findViewById(R.id.time_auto_settlement_switch).performClick();

        // With the received margin criterion, the upper amount of 100000 is below the lower amount
        // of 500000.
        chooseItem(screen.findViewById(R.id.criterion), activity.getString(R.string.AUTO_SETTLEMENT_CRITERION_RECEIVED_MARGIN));
        screen.findViewById(R.id.use_upper_amount_switch).performClick();
        ((TextView) screen.findViewById(R.id.upper_base_amount)).setText("100000");
        screen.findViewById(R.id.use_lower_amount_switch).performClick();
        ((TextView) screen.findViewById(R.id.lower_base_amount)).setText("500000");
        Thread.sleep(1100); // the button ignores a second tap within a second (BusyGuard)
        screen.findViewById(R.id.update_button).performClick();
        // The server's refusal is shown with its own message.
        runUntil(() -> windowsShow("上限金額には下限金額より大きい金額を指定してください。"), TIMEOUT);
        // The refused update leaves the stored upper amount null, as it was.
        assertEquals(null, activity.raptor.autoSettlement.setting.getUpperBaseAmount());
    }

    /** A chosen alert is cancelled at the server from its list. */
    @Test
    public void rateAlertsAreCancelledFromTheirLists() throws Exception {
        MainActivity activity = launchLoggedIn(5);
        String price = shift(AppHarness.server.getBid(USD_JPY), "5");
        SpecifiedRateSettingContentLayout mail = addMailAlert(activity, price);
        // Cancel stays disabled until a row is chosen.
        assertFalse(mail.findViewById(R.id.btn_cancel).isEnabled());
        ListView mailList = mail.findViewById(R.id.listview);
        // Position 0 is the only listed alert, and choosing it enables cancel.
        mailList.performItemClick(null, 0, 0);
        mail.findViewById(R.id.btn_cancel).performClick();
        // The list is empty once the server has cancelled the alert.
        runUntil(() -> mailList.getAdapter().getCount() == 0, TIMEOUT);

        // The same price is used again, since the push alerts are kept apart from the mail alerts.
        SpecifiedRateSettingPnsContentLayout push = addPushArrivalAlert(activity, price);
        // Select switches the push list into choosing rows.
        push.findViewById(R.id.select).performClick();
        // The arrival list sits inside the arrival tab's layout, so it is looked up there.
        ListView pushList = ((View) push.findViewById(R.id.list_layout_arrival)).findViewById(R.id.list_view);
        // The click passes row 0's adapter id along with its position.
        pushList.performItemClick(null, 0, pushList.getAdapter().getItemId(0));
        runFor(300);
        // The toolbar counts the chosen rows, here one.
        assertTrue(showsText(push, "1件選択"));
        push.findViewById(R.id.button_toolbar_delete).performClick();
        // Deleting the only arrival alert brings the free count back to twenty.
        runUntil(() -> showsText(push, "残り:20件"), TIMEOUT);
    }

    /**
     * The push notification rules: result notices of countries outside the chosen ones are dropped, a notice's
     * rows are filtered to them, and a push test opens nothing.
     */
    @Test
    public void receivedNotificationsFollowTheCountryFilter() throws Exception {
        MainActivity activity = launch();
        // The country setting is written through MessagingService's own accessors before any
        // message is received.
        MessagingService.PushNotificationSettings settings = MessagingService.getPushNotificationSettings(activity);
        settings.setIndicatorCountrySet(new java.util.HashSet<>(java.util.Arrays.asList("USD")));
        MessagingService.setPushNotificationSettings(activity, settings);

        // A result for EUR, outside the chosen set, posts nothing, and receive returns null.
        assertEquals(null, receive("indicator_result", "EUR 消費者物価指数 結果 2.1%", "EUR"));
        Notification usd = receive("indicator_result", "USD 雇用統計 結果 +200K", "USD");
        assertNotNull(usd);
        // A result notification for USD opens screen 37.
        assertEquals(37, shadowOf(usd.contentIntent).getSavedIntent().getIntExtra("screenId", -1));
        // An indicator notice lists one event per line; only the USD line is kept, and the
        // trailing newline goes.
        Notification notice = receive("indicator_notice", "21:30 EUR CPI\n21:30 USD NFP\n", null);
        assertEquals("21:30 USD NFP", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification test = receive("push_test", "テスト", null);
        // A push test notification carries no screenId, so its tap opens nothing in particular.
        assertFalse(shadowOf(test.contentIntent).getSavedIntent().hasExtra("screenId"));
    }

    /**
     * The push token refresh: the new token is broadcast inside the app and, logged out outside the
     * demo environment, registered with the stored settings.
     */
    @Test
    public void aRefreshedTokenIsRegisteredWithTheStoredSettings() throws Exception {
        MainActivity activity = launch();
        activity.getPushNotificationManager().enabled = false;
        // The guidance flag is stored as false so the registration can show that the stored
        // settings, not defaults, were sent.
        activity.getFXManager().getAppSettings().putObject("is_guidance_notice", false);
        String token = FirebaseInstanceId.getInstance().getToken();
        // onTokenRefresh is called directly on a service Robolectric built, instead of waiting for
        // the library to refresh the token.
        Robolectric.buildService(InstanceIdService.class).create().get().onTokenRefresh();
        // The wait ends only when the registration exists and its JSON carries the stored guidance
        // flag as "0".
        runUntil(() -> AppHarness.server.getRegistration(token) != null
                && AppHarness.server.getRegistration(token)[1].contains("\"guidanceNotice\":\"0\""), TIMEOUT);
        // A setting left untouched is sent as "1".
        assertTrue(AppHarness.server.getRegistration(token)[1].contains("\"importantInformationNotice\":\"1\""));
    }

    /** The pair display rule: the last shown pair can not be switched off. */
    @Test
    public void theLastShownPairCanNotBeSwitchedOff() throws Exception {
        MainActivity activity = launch();
        ListView list = pairList(activity);
        // Every checked pair is clicked off from top to bottom; the last one's click is refused
        // with a message.
        for (int i = 0; i < list.getChildCount(); i++) {
            ToggleSwitch check = list.getChildAt(i).findViewById(R.id.check);
            if (check.isChecked()) {
                check.performClick();
            }
        }
        runUntil(() -> windowsShow(activity.getString(R.string.setting_cp_limit_switch_off_all)), TIMEOUT);
        tapText(activity.getString(R.string.ALERTVIEW_BUTTON_CLOSE));
        // The dialog closes before the rate list is opened.
        runFor(300);
        tapMenu(activity, 0);
        RateContentLayout rates = await(activity, RateContentLayout.class);
        int shown = 0;
        // The stored display flags are counted: exactly one pair stays shown.
        for (OrderSettings pair : activity.getFXManager().getAppSettings().getCurrencyPairs()) {
            shown += pair.display ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    /** The shortcut rule: a seventh shortcut is refused with the app's message. */
    @Test
    public void aSeventhShortcutIsRefused() throws Exception {
        MainActivity activity = launch();
        ApplicationInitSettingContentLayout screen = open(activity, 12, ApplicationInitSettingContentLayout.class);
        screen.findViewById(R.id.btn_setting_shortcut).performClick();
        ShortcutSettingContentLayout shortcuts = await(activity, ShortcutSettingContentLayout.class);
        // Layout puts the news row among the attached children, so it can be found and touched.
        layOut(activity);
        ToggleSwitch news = rowOf(shortcuts, "ニュース").findViewById(R.id.switch_selector);
        // A down and up touch at (1,1) rather than performClick, so the switch goes through its
        // touch handling as under a finger.
        touch(news, MotionEvent.ACTION_DOWN, 1, 1);
        touch(news, MotionEvent.ACTION_UP, 1, 1);
        runFor(100);
        // The switch stays off, and the latest toast shows the over-capacity message formatted
        // with the limit of 6.
        assertFalse(news.isChecked());
        assertTrue(shownTexts(ShadowToast.getLatestToast().getView()).toString(),
                shownTexts(ShadowToast.getLatestToast().getView()).contains(activity.getString(R.string.SETTING_MESSAGE_SHORTCUT_OVER_CAPACITY, 6)));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens a screen by id as the app's own links do (MainActivity.changeScreen). */
    private static <T extends BaseContentLayout> T open(MainActivity activity, int screenId, Class<T> type) throws InterruptedException {
        // The same changeScreen call the app makes, with both flags false and no extra data; await
        // then checks the type.
        activity.changeScreen(screenId, false, false, null);
        return await(activity, type);
    }

    /** Opens the mail rate alerts, adds a USD/JPY alert at the price on the detail screen and waits until the list shows it. */
    private static SpecifiedRateSettingContentLayout addMailAlert(MainActivity activity, String price) throws InterruptedException {
        SpecifiedRateSettingContentLayout list = open(activity, 39, SpecifiedRateSettingContentLayout.class);
        // The modify button enabling marks the alert list as loaded, and it then opens the detail
        // screen for a new alert.
        runUntil(() -> list.findViewById(R.id.btn_modify).isEnabled(), TIMEOUT);
        list.findViewById(R.id.btn_modify).performClick();
        SpecifiedRateSettingDetailContentLayout detail = await(activity, SpecifiedRateSettingDetailContentLayout.class);
        ((TextView) detail.findViewById(R.id.text_setting_price)).setText(price);
        detail.findViewById(R.id.button_append).performClick();
        // The detail screen returns to the same list instance, and the wait ends once the new
        // price is among its texts.
        runUntil(() -> currentScreen(activity) == list && shownTexts(list).contains(price), TIMEOUT);
        return list;
    }

    /** Opens the push rate alerts, adds a USD/JPY arrival alert at the price and waits until the list shows it. */
    private static SpecifiedRateSettingPnsContentLayout addPushArrivalAlert(MainActivity activity, String price) throws InterruptedException {
        SpecifiedRateSettingPnsContentLayout list = open(activity, 47, SpecifiedRateSettingPnsContentLayout.class);
        // Starts from a full arrival tab of twenty free entries, which the tests expect of a fresh
        // login.
        runUntil(() -> showsText(list, "残り:20件"), TIMEOUT);
        list.findViewById(R.id.append).performClick();
        SpecifiedRateSettingPnsDetailArrivalContentLayout arrival = await(activity, SpecifiedRateSettingPnsDetailArrivalContentLayout.class);
        ((TextView) arrival.findViewById(R.id.text_setting_price)).setText(price);
        arrival.findViewById(R.id.button_append).performClick();
        runUntil(() -> windowsShow("到達通知の登録を受け付けました。"), TIMEOUT);
        // The same dialog also tells how many registrations are left, 19.
        assertTrue(windowsShow("残り：19件登録可能"));
        tapText("OK");
        // Back on the same list, the count has dropped to 19 and the new alert's condition text is
        // shown.
        runUntil(() -> currentScreen(activity) == list && showsText(list, "残り:19件")
                && showsText(list, "USD/JPYが" + price + "以上になったら"), TIMEOUT);
        return list;
    }

    /** Waits until the screen of the type shows and has settled. */
    private static <T extends BaseContentLayout> T await(MainActivity activity, Class<T> type) throws InterruptedException {
        // Polls until the current screen is of the type, then runs 300 more so layout and first
        // loads settle; a screen change within that pause would make the cast throw.
        runUntil(() -> type.isInstance(currentScreen(activity)), TIMEOUT);
        runFor(300);
        return type.cast(currentScreen(activity));
    }

    /** Opens the currency-pair display settings and lays their list out; the list. */
    private static ListView pairList(MainActivity activity) throws InterruptedException {
        // Screen 9 is the currency-pair display list, whose rows carry the check switches.
        CurrencyPairContentLayout screen = open(activity, 9, CurrencyPairContentLayout.class);
        layOut(activity);
        return screen.findViewById(R.id.draglist);
    }

    /** Lays the window out tall enough for every row of a settings list, so rows exist and touches land. */
    private static void layOut(MainActivity activity) throws InterruptedException {
        // A 480 by 1400 layout of the whole window, then a short run so the list creates its rows.
        AppHarness.layOut(activity.getWindow().getDecorView(), 480, 1400);
        runFor(200);
    }

    /**
     * Only attached child rows are searched, so a row outside the laid-out area is not found and
     * the AssertionError names the text.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The same search in the shortcut RecyclerView; on failure the message lists every text the
     * list shows.
     */
    private static View rowOf(View screen, String text) {
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(R.id.list_setting_shortcut);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + shownTexts(list));
    }

    /** A long press on one row, a move onto another and the release, as a finger drags. */
    private static void drag(ListView list, int from, int to) throws InterruptedException {
        // Rows are addressed by child index, so both must be attached after layOut.
        View a = list.getChildAt(from);
        View b = list.getChildAt(to);
        // The same x for all three events keeps the drag vertical.
        float x = list.getWidth() / 3f;
        float y1 = a.getTop() + a.getHeight() / 2f;
        // The move ends 1 below the target row's middle, so it lands inside the target row and
        // past its centre.
        float y2 = b.getTop() + b.getHeight() / 2f + 1;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y1, 0));
        // Running 800 between down and move is what makes the press a long one before the move
        // arrives.
        runFor(800);
        // Event times 0, 900 and 1000 put the down, move and up in order.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_MOVE, x, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y2, 0));
        runFor(200);
    }

    /** The shown buttons of the screen's shortcut bar, left to right. */
    private static List<ImageButton> shortcutButtons(BaseContentLayout screen) {
        List<ImageButton> buttons = new ArrayList<>();
        ViewGroup pane = screen.getShortcutPane();
        for (int i = 0; i < pane.getChildCount(); i++) {
            // Hidden buttons and views that are not ImageButtons are skipped, so indices count
            // only the buttons the user sees.
            if (pane.getChildAt(i) instanceof ImageButton && pane.getChildAt(i).getVisibility() == View.VISIBLE) {
                buttons.add((ImageButton) pane.getChildAt(i));
            }
        }
        return buttons;
    }

    /** The settings button the screen put on the right of its top bar. */
    private static void clickTopBarSetting(BaseContentLayout screen) {
        View bar = screen.getTopBar();
        List<View> clickable = new ArrayList<>();
        collectClickable(bar, clickable);
        // Depth-first order puts later children last, so the last clickable view is taken as the
        // right-most button; an empty result throws IndexOutOfBoundsException.
        clickable.get(clickable.size() - 1).performClick();
    }

    private static void collectClickable(View view, List<View> out) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without click listeners are left out, but their children are still searched.
        if (view.hasOnClickListeners()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectClickable(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static View topWindow() {
        List<View> roots = windowRoots();
        // The last root is taken as the topmost window, such as a dialog over the activity; with
        // no windows the result is null.
        return roots.isEmpty() ? null : roots.get(roots.size() - 1);
    }

    private static PaletteView paletteView(int color) {
        // The palette swatches are searched in the topmost window only.
        for (PaletteView view : findAll(topWindow(), PaletteView.class)) {
            if (view.getColor() == color) {
                return view;
            }
        }
        throw new AssertionError("no palette colour " + Integer.toHexString(color));
    }

    /** Delivers a data message to the messaging service; the notification it posted, or null. */
    private static Notification receive(String type, String body, String country) throws InterruptedException {
        Context context = AppHarness.activity;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A snapshot of the posted notifications, so the new one can be told apart afterwards.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        Bundle data = new Bundle();
        data.putString("notification-type", type);
        data.putString("body", body);
        // The country code is added only when given, so a null country sends a message without it.
        if (country != null) {
            data.putString("country-code", country);
        }
        // Each call builds a new service instance and passes the bundle to it as a message.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        runFor(100);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            // The first notification missing from the snapshot is the new one; null when nothing
            // was posted, which is how a dropped message shows.
            if (!before.contains(posted)) {
                return posted;
            }
        }
        return null;
    }

    /** Restarts the app: the activity is paused (settings saved) and destroyed, a new one starts. */
    private static MainActivity restart() throws InterruptedException {
        // The controller pauses, stops and destroys the old activity before launch starts a new
        // one.
        AppHarness.controller.pause().stop().destroy();
        runFor(500);
        return launch();
    }

    private static String shift(String price, String by) {
        // BigDecimal keeps the digits exact and toPlainString avoids exponent form:
        // shift("150.123", "5") gives "155.123".
        return new java.math.BigDecimal(price).add(new java.math.BigDecimal(by)).toPlainString();
    }
}
