/*
 * Exercises the information screens of a launched MainActivity against AppHarness's server:
 * notices, news, the economic calendar, web view market pages, the home page and manual links, and
 * account pages reached through a one-time URL. Tests seed the server and start the activity at a
 * screen through a screenId intent extra or launchLoggedIn. They then poll with runUntil while
 * reading adapters, web view shadows and started intents. openByNotification switches screens
 * mid-run by delivering a new intent through AppHarness.controller. The helpers at the end read
 * rows, loaded HTML or URLs from whatever screen is current, and return empty results instead of
 * failing while another screen shows.
 */
package jp.ralvovik.jobs;

import static jp.ralvovik.start.AppHarness.back;
import static jp.ralvovik.start.AppHarness.chooseItem;
import static jp.ralvovik.start.AppHarness.currentScreen;
import static jp.ralvovik.start.AppHarness.find;
import static jp.ralvovik.start.AppHarness.launch;
import static jp.ralvovik.start.AppHarness.launchLoggedIn;
import static jp.ralvovik.start.AppHarness.loginAsDemo;
import static jp.ralvovik.start.AppHarness.loginShown;
import static jp.ralvovik.start.AppHarness.runFor;
import static jp.ralvovik.start.AppHarness.runUntil;
import static jp.ralvovik.start.AppHarness.showsText;
import static jp.ralvovik.start.AppHarness.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.Dates;
import jp.ralvovik.start.AppHarness;
import jp.ralvovik.start.AppTestCase;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.api.dto.EconomicCalendarDto;
import jp.ralvovik.v2.base.BaseContentLayout;
import jp.ralvovik.v2.ui.analysis_mo.AnalysisMoContentLayout;
import jp.ralvovik.v2.ui.economic_calendar.EconomicCalendar;
import jp.ralvovik.v2.ui.economic_calendar.EconomicCalendarConditionHeaderView.EconomicCalendarConditionInputLayout;
import jp.ralvovik.v2.ui.fx_keisan_tool.FXKeisanToolContentLayout;
import jp.ralvovik.v2.ui.home_page.HomePageContentLayout;
import jp.ralvovik.v2.ui.manual.ManualContentLayout;
import jp.ralvovik.v2.ui.market_navi.MarketNaviContentLayout;
import jp.ralvovik.v2.ui.news.NewsDetailContentLayout;
import jp.ralvovik.v2.ui.news.NewsListContentLayout;
import jp.ralvovik.v2.ui.notification.NotificationContentLayout;
import jp.ralvovik.v2.ui.notification.NotificationDetailContentLayout;
import jp.ralvovik.v2.ui.quick_deposit.QuickDepositContentLayout;

/**
 * Notices, news, the economic calendar, market information in web views, the home page and manual,
 * and the account pages opened through a one-time URL.
 */
public class InformationJobsTest extends AppTestCase {

    // ------------------------------------------------------------------ notices

    @Test
    public void noticesTheServerAddsShowForAllOrForTheCustomerAndPageInListOrder() throws Exception {
        // One notice goes to all customers and one to the login id; the screen must show both plus
        // the greeting header for the demo customer.
        AppHarness.server.addInformation("臨時メンテナンスのお知らせ", "本日 23:00 から 23:30 まで停止します。");
        AppHarness.server.addInformation(AppHarness.LOGIN_ID, "ご登録内容確認のお願い", "ご登録住所をご確認ください。");
        MainActivity activity = launchLoggedIn(19);
        runUntil(() -> showsText(activity, "ご登録内容確認のお願い") && showsText(activity, "臨時メンテナンスのお知らせ"), 30000);
        assertTrue(currentScreen(activity) instanceof NotificationContentLayout);
        assertTrue(showsText(activity, "デモ 太郎様へのお知らせ"));
        List<String> headlines = rowTexts(activity, R.id.text_notification_title);
        // Three rows are expected: the two added notices and one the server already holds.
        assertEquals(3, headlines.size());

        // The personal notice comes from the customer service, the next one in the list from the
        // all-customer service.
        int personal = headlines.indexOf("ご登録内容確認のお願い");
        tapText(activity, "ご登録内容確認のお願い");
        runUntil(() -> currentScreen(activity) instanceof NotificationDetailContentLayout
                && shownHtml(activity).contains("ご登録住所をご確認ください。"), 30000);
        assertTrue(shownHtml(activity).contains("デモ 太郎様へのお知らせ"));
        // The neighbour is the row after the personal notice, or the one before it when the
        // personal notice is last; the down button moves forward and the up button back. For
        // example, with the personal notice at index 2 of 3, neighbour is 1 and btn_up is clicked.
        int neighbour = personal + 1 < headlines.size() ? personal + 1 : personal - 1;
        currentScreen(activity).findViewById(neighbour > personal ? R.id.btn_down : R.id.btn_up).performClick();
        runUntil(() -> shownHtml(activity).contains(headlines.get(neighbour)), 30000);
        // The neighbour's page carries the all-customer header instead of the personal greeting.
        assertTrue(shownHtml(activity).contains("会員の皆様へ"));
    }

    // ------------------------------------------------------------------ news

    @Test
    public void newsConditionWithoutAVendorIsRefusedAndTheSavedVendorsStay() throws Exception {
        // Opens the news list logged in, then the condition screen, and taps the vendor whose tag
        // is the GI24 code, which must bring up the refusal message.
        MainActivity activity = launchLoggedIn(15);
        runUntil(() -> showsText(activity, "為替市況"), 30000);

        currentScreen(activity).findViewById(R.id.layout_condition).performClick();
        // The condition screen is recognised only as any screen other than the news list.
        runUntil(() -> !(currentScreen(activity) instanceof NewsListContentLayout), 10000);
        currentScreen(activity).findViewWithTag(Dates.ChartSource.GI24.code).performClick();
        runUntil(() -> showsText(activity, "配信元は最低1件以上指定してください。"), 10000);

        // Back leaves the refused condition unsaved, so the list header must still show the
        // all-vendor label.
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof NewsListContentLayout && showsText(activity, "為替市況"), 30000);
        assertTrue(showsText(activity, "全配信元"));
    }

    @Test
    public void aHeadlineWithoutAnArticleOpensNothingAndLeavesTheOthersOpenable() throws Exception {
        // A headline added with a null article; tapping it must leave the news list in place.
        AppHarness.server.addNews("要人発言予定のお知らせ", null);
        MainActivity activity = launchLoggedIn(15);
        runUntil(() -> showsText(activity, "要人発言予定のお知らせ") && showsText(activity, "為替市況"), 30000);

        tapText(activity, "要人発言予定のお知らせ");
        // A fixed wait, since no change is expected that could be polled for.
        runFor(500);
        assertTrue(currentScreen(activity) instanceof NewsListContentLayout);

        tapText(activity, "為替市況");
        runUntil(() -> currentScreen(activity) instanceof NewsDetailContentLayout
                && shownHtml(activity).contains("USD/JPY 前日終値"), 30000);
    }

    // ------------------------------------------------------------------ economic calendar

    @Test
    public void economicCalendarOpensFromAnIndicatorNotificationAndListsTheDaysIndicators() throws Exception {
        MainActivity activity = openCalendar();

        List<EconomicCalendarDto> rows = calendarRows(activity);
        // The day must hold eight indicators ordered by announce time, checked as plain string
        // comparison of the times.
        assertEquals(8, rows.size());
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).getAnnounceTime().compareTo(rows.get(i).getAnnounceTime()) <= 0);
        }
        // The first row's date must be the app's current day in dot format, and the header shows
        // it as yyyy/MM/dd.
        Dates.DateField today = activity.raptor.getCurrentTime().toDateDay();
        assertEquals(today.toDotString(), rows.get(0).getAnnounceDate());
        runUntil(() -> showsText(activity, rows.get(0).getIndicatorName()), 10000);
        assertTrue(showsText(activity, "【" + rows.get(0).getImportanceName() + "】"));
        assertTrue(showsText(activity, String.format("%04d/%02d/%02d", today.year, today.month, today.day)));

        // Another day chosen with the date button: its indicators are requested and shown.
        Dates.DateField yesterday = today.plusDays(-1);
        currentScreen(activity).findViewById(R.id.btn_date).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, while the DateField month is one-based as the header
        // format shows, so one is subtracted.
        picker.updateDate(yesterday.year, yesterday.month - 1, yesterday.day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the list has been refilled for yesterday, judged by the first row's date.
        runUntil(() -> calendarRows(activity).size() > 0
                && calendarRows(activity).get(0).getAnnounceDate().equals(yesterday.toDotString()), 30000);
        assertTrue(showsText(activity, String.format("%04d/%02d/%02d", yesterday.year, yesterday.month, yesterday.day)));
        // The first of today's rows, identified by currency, time and name, must not appear among
        // yesterday's rows.
        assertFalse(names(calendarRows(activity)).contains(names(rows).get(0)));
    }

    @Test
    public void economicCalendarSortsAndFiltersByItsCondition() throws Exception {
        MainActivity activity = openCalendar();
        // The default order, time ascending, is kept to compare the other orders against.
        List<EconomicCalendarDto> old = calendarRows(activity);

        chooseSortOrder(activity, "新しい順");
        // Newest first must be exactly the reverse of the default order.
        List<EconomicCalendarDto> reversed = new ArrayList<>(old);
        Collections.reverse(reversed);
        assertEquals(names(reversed), names(calendarRows(activity)));

        chooseSortOrder(activity, "重要度順");
        List<EconomicCalendarDto> rows = calendarRows(activity);
        // Importance order means importance codes descending as strings, and time ascending within
        // a level, with "--:--" counted as 00:00 by time().
        for (int i = 1; i < rows.size(); i++) {
            EconomicCalendarDto a = rows.get(i - 1), b = rows.get(i);
            assertTrue(names(rows).toString(), a.getImportance().compareTo(b.getImportance()) > 0
                    || a.getImportance().equals(b.getImportance()) && time(a).compareTo(time(b)) <= 0);
        }

        chooseSortOrder(activity, "通貨順");
        rows = calendarRows(activity);
        // Currency order follows the configured calendar currency list; indexOf gives -1 for a
        // currency missing from it, which this check then treats as first.
        List<Dates.CurrencyLookup> order = AppConfig.getEconomicCalendarType().getCurrencies();
        for (int i = 1; i < rows.size(); i++) {
            int a = order.indexOf(Dates.CurrencyLookup.fromCode(rows.get(i - 1).getGiCurrencyCode()));
            int b = order.indexOf(Dates.CurrencyLookup.fromCode(rows.get(i).getGiCurrencyCode()));
            assertTrue(names(rows).toString(), a < b || a == b && time(rows.get(i - 1)).compareTo(time(rows.get(i))) <= 0);
        }

        // High importance off: the header names the levels left and the list loses the high rows.
        openCalendarCondition(activity);
        // Switching the high-importance toggle off and going back saves the condition; the header
        // must then list the remaining levels.
        currentScreen(activity).findViewById(R.id.importance_high_switchBtn).performClick();
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof EconomicCalendar, 10000);
        assertEquals("低,中", ((TextView) currentScreen(activity).findViewById(R.id.text_condition)).getText().toString());
        rows = calendarRows(activity);
        // Codes "0" and "1" are counted in the unfiltered rows; the filtered list must match their
        // sum and hold no code "2" rows.
        assertEquals(count(old, "0") + count(old, "1"), rows.size());
        assertEquals(0, count(rows, "2"));

        // Linked to the displayed pairs: only their currencies are left.
        openCalendarCondition(activity);
        currentScreen(activity).findViewById(R.id.linkagecp_switchBtn).performClick();
        back(activity);
        runUntil(() -> currentScreen(activity) instanceof EconomicCalendar, 10000);
        assertEquals("表示通貨ペア連動,低,中",
                ((TextView) currentScreen(activity).findViewById(R.id.text_condition)).getText().toString());
        // The currencies expected for the displayed pairs; the expected count applies both the
        // importance and the currency filter to the original rows.
        List<String> linked = Arrays.asList("USD", "JPY", "EUR", "GBP", "AUD", "NZD", "CAD");
        int expected = 0;
        for (EconomicCalendarDto dto : old) {
            if (!dto.getImportance().equals("2") && linked.contains(dto.getGiCurrencyCode())) expected++;
        }
        rows = calendarRows(activity);
        assertEquals(expected, rows.size());
        for (EconomicCalendarDto dto : rows) {
            assertTrue(dto.getGiCurrencyCode(), linked.contains(dto.getGiCurrencyCode()));
        }
    }

    // ------------------------------------------------------------------ market information

    @Test
    public void marketInformationScreensLoadTheirPagesInTheWebView() throws Exception {
        // Starts at screen 16 and logs in; the web view's last loaded URL must equal the
        // configured one.
        MainActivity activity = launch(new Intent().putExtra("screenId", 16));
        loginAsDemo(activity);
        runUntil(() -> currentScreen(activity) instanceof MarketNaviContentLayout && loadedUrl(activity) != null, 30000);
        assertEquals(AppConfig.getStringOrNull("marketNaviURL"), loadedUrl(activity));
        assertTrue(showsText(activity, "FX投資情報"));

        // The following screens are opened by notification intents on the running activity, with
        // no new launch.
        openByNotification(41);
        runUntil(() -> currentScreen(activity) instanceof AnalysisMoContentLayout && loadedUrl(activity) != null, 30000);
        assertEquals(AppConfig.getStringOrNull("analysysMoURL"), loadedUrl(activity));

        openByNotification(51);
        runUntil(() -> currentScreen(activity) instanceof FXKeisanToolContentLayout && loadedUrl(activity) != null, 30000);
        assertEquals(AppConfig.getStringOrNull("fxKeisanToolURL"), loadedUrl(activity));
    }

    // ------------------------------------------------------------------ home page, manual

    @Test
    public void homePageAndManualOpenTheBrowser() throws Exception {
        // The home page and manual screens open no page in the app; their button starts an
        // ACTION_VIEW intent with the configured URL, and neither asks for a login.
        MainActivity activity = launch();
        tapMenu(activity, 42);
        runUntil(() -> currentScreen(activity) instanceof HomePageContentLayout, 10000);
        currentScreen(activity).findViewById(R.id.launch_browser_button).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConfig.getStringOrNull("homePageURL"), browser.getDataString());

        tapMenu(activity, 43);
        runUntil(() -> currentScreen(activity) instanceof ManualContentLayout, 10000);
        currentScreen(activity).findViewById(R.id.launch_browser_button).performClick();
        browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConfig.getStringOrNull("manualURL"), browser.getDataString());
        assertFalse(loginShown(activity));
    }

    // ------------------------------------------------------------------ one-time URLs

    @Test
    public void accountPagesOpenTheServersOneTimeUrlInTheBrowser() throws Exception {
        MainActivity activity = launch(new Intent().putExtra("screenId", 24));
        loginAsDemo(activity);
        // screens and pages are parallel arrays: the screen at index i must produce a one-time URL
        // whose page holds the heading pages[i].
        int[] screens = {24, 33, 32, 58, 29};
        String[] pages = {"deposit", "bankAccount", "imageUpload", "cfdOpenAccount", "serverSavedSetting"};
        for (int i = 0; i < screens.length; i++) {
            // The first screen comes from the launch intent; the others are opened by
            // notification.
            if (i > 0) {
                openByNotification(screens[i]);
            }
            int screenId = screens[i];
            runUntil(() -> currentScreen(activity) != null && currentScreen(activity).getRootScreenId() == screenId, 30000);
            currentScreen(activity).findViewById(R.id.launch_browser_button).performClick();
            // A one-element array lets the lambda keep the intent it polled, since
            // getNextStartedActivity removes each intent it returns.
            Intent[] browser = new Intent[1];
            runUntil(() -> (browser[0] = shadowOf(activity).getNextStartedActivity()) != null, 30000);
            assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
            String url = browser[0].getDataString();
            // The URL must point into the test server's /onetime/ path, and its page is fetched
            // over HTTP to check the heading.
            assertTrue(url, url.startsWith(AppHarness.server.getBaseUrl() + "/onetime/"));
            assertTrue(pages[i], fetch(url).contains("<h1>" + pages[i] + "</h1>"));
        }
    }

    @Test
    public void aOneTimeUrlRefusalShowsTheServersMessage() throws Exception {
        // The next call to the deposit one-time URL service fails with this code and message; the
        // app must show the message in a window and start no browser.
        AppHarness.server.failNext("oneTimeService/getOneTimeUrlDeposit", "WCDA_ONETIME_0001", "只今お取り扱いできません。");
        MainActivity activity = launch(new Intent().putExtra("screenId", 24));
        loginAsDemo(activity);
        runUntil(() -> currentScreen(activity) instanceof QuickDepositContentLayout, 30000);
        currentScreen(activity).findViewById(R.id.launch_browser_button).performClick();
        runUntil(() -> AppHarness.windowsShow("只今お取り扱いできません。"), 30000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    /** A notification tap while the app runs: a new intent with the screen id, delivered between pause and resume. */
    private static void openByNotification(int screenId) {
        // The order pause, newIntent, resume is how a running activity receives a new intent.
        AppHarness.controller.pause().newIntent(new Intent().putExtra("screenId", screenId)).resume();
    }

    /** Starts the app as an indicator notification's tap does, logs in and waits for the calendar's rows. */
    private static MainActivity openCalendar() throws InterruptedException {
        // Screen id 37 must open the calendar, as the wait below checks.
        MainActivity activity = launch(new Intent().putExtra("screenId", 37));
        loginAsDemo(activity);
        runUntil(() -> currentScreen(activity) instanceof EconomicCalendar && calendarRows(activity).size() > 0, 30000);
        return activity;
    }

    /** Taps the row holding the shown text. */
    private static void tapText(MainActivity activity, String text) {
        AppHarness.tapRow(activity.getWindow().getDecorView(), text);
    }

    /** The texts of the shown views with the id in the current screen, in list order. */
    private static List<String> rowTexts(MainActivity activity, int id) {
        List<String> texts = new ArrayList<>();
        // Rows are read from the list's child views, not its adapter, so only drawn rows count;
        // the list must have id list_rate, and children without the text view are skipped.
        ListView list = currentScreen(activity).findViewById(R.id.list_rate);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    /** The HTML last loaded into the current screen's web view ("" if none). */
    private static String shownHtml(MainActivity activity) {
        BaseContentLayout screen = currentScreen(activity);
        WebView web = screen == null ? null : find(screen, WebView.class);
        // Returns empty when there is no web view or nothing was loaded with loadDataWithBaseURL,
        // so polls can call it while screens change.
        if (web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null) return "";
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The last URL loaded into the current screen's web view, or null when there is no screen or
     * web view.
     */
    private static String loadedUrl(MainActivity activity) {
        BaseContentLayout screen = currentScreen(activity);
        WebView web = screen == null ? null : find(screen, WebView.class);
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Returns an empty list when another screen is current or the adapter is not set yet, so polls
     * can call it early; each item is cast to EconomicCalendarDto.
     */
    private static List<EconomicCalendarDto> calendarRows(MainActivity activity) {
        List<EconomicCalendarDto> rows = new ArrayList<>();
        BaseContentLayout screen = currentScreen(activity);
        if (!(screen instanceof EconomicCalendar)) return rows;
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.list_rate)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add((EconomicCalendarDto) adapter.getItem(i));
        }
        return rows;
    }

    /**
     * One identity string per row, made of currency, time and indicator name, for comparing lists
     * and readable failure messages.
     */
    private static List<String> names(List<EconomicCalendarDto> rows) {
        List<String> names = new ArrayList<>();
        for (EconomicCalendarDto dto : rows) names.add(dto.getGiCurrencyCode() + " " + dto.getAnnounceTime() + " " + dto.getIndicatorName());
        return names;
    }

    /**
     * A time shown as "--:--" compares as midnight.
     */
    private static String time(EconomicCalendarDto dto) {
        return dto.getAnnounceTime().equals("--:--") ? "00:00" : dto.getAnnounceTime();
    }

    /**
     * Counts the rows with exactly this importance code.
     */
    private static int count(List<EconomicCalendarDto> rows, String importance) {
        int n = 0;
        for (EconomicCalendarDto dto : rows) if (dto.getImportance().equals(importance)) n++;
        return n;
    }

    /** Taps the sort-order box of the condition header and chooses the order in its dialog. */
    private static void chooseSortOrder(MainActivity activity, String text) throws InterruptedException {
        chooseItem(currentScreen(activity).findViewById(R.id.layout_order), text);
        // Waits until the order label shows the chosen text, meaning the list has been re-sorted.
        runUntil(() -> ((TextView) currentScreen(activity).findViewById(R.id.text_order)).getText().toString().equals(text), 10000);
    }

    /**
     * The condition input screen replaces the calendar as the current screen; back returns to it.
     */
    private static void openCalendarCondition(MainActivity activity) throws InterruptedException {
        currentScreen(activity).findViewById(R.id.layout_condition).performClick();
        runUntil(() -> currentScreen(activity) instanceof EconomicCalendarConditionInputLayout, 10000);
    }

    /**
     * Reads the whole response body as UTF-8; try-with-resources closes the stream.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
