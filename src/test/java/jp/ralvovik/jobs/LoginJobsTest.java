/*
 * Drives the app end to end under Robolectric against AppHarness.server, covering the login
 * prompts, demo account creation, the web app pages, the trade PIN and the login password. Each
 * test adds an Account on the server, launches MainActivity, and moves through screens by tapping
 * menus, texts and views. It waits with runUntil for every asynchronous result, then asserts on
 * the UI, on AppSettings and on the server-side Account fields. The helper answer parses the
 * JavaScript the app evaluates into a page to read a bridged reply, and it stores the decoded
 * message in the static lastMessage, so lastMessage only describes the most recent answer call.
 */
package jp.ralvovik.jobs;

import static jp.ralvovik.start.AppHarness.back;
import static jp.ralvovik.start.AppHarness.currentScreen;
import static jp.ralvovik.start.AppHarness.find;
import static jp.ralvovik.start.AppHarness.launch;
import static jp.ralvovik.start.AppHarness.login;
import static jp.ralvovik.start.AppHarness.loginShown;
import static jp.ralvovik.start.AppHarness.runFor;
import static jp.ralvovik.start.AppHarness.runUntil;
import static jp.ralvovik.start.AppHarness.showsText;
import static jp.ralvovik.start.AppHarness.shownTexts;
import static jp.ralvovik.start.AppHarness.tapMenu;
import static jp.ralvovik.start.AppHarness.tapText;
import static jp.ralvovik.start.AppHarness.windowsShow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.util.List;

import org.backport.android.widget.switchview.ToggleSwitch;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.server.Account;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.start.AppHarness;
import jp.ralvovik.start.AppTestCase;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentLayout;
import jp.ralvovik.v2.ui.account_transfer.AccountTransferLayout;
import jp.ralvovik.v2.ui.change_password.ChangePasswordContentLayout;
import jp.ralvovik.v2.ui.common.layout.SecureEditTextView;
import jp.ralvovik.v2.ui.login.CreateDemoAccountCompleteContentLayout;
import jp.ralvovik.v2.ui.login.CreateDemoAccountConfirmContentLayout;
import jp.ralvovik.v2.ui.login.CreateDemoAccountContentLayout;
import jp.ralvovik.v2.ui.position_list.PositionListContentLayout;
import jp.ralvovik.v2.ui.receipt_history.ReceiptHistoryListContentLayout;
import jp.ralvovik.v2.ui.secure_password_change.SecurePasswordChangeLayout;
import jp.ralvovik.v2.ui.secure_password_save_type_setting.SecurePasswordSaveTypeSettingContentLayout;
import jp.ralvovik.v2.ui.security_setting.SecuritySettingContentLayout;
import jp.ralvovik.v2.ui.transfer_request.SecurePasswordRegistLayout;
import jp.ralvovik.v2.ui.transfer_request.TransferRequestLayout;
import jp.ralvovik.web.WebAppManager;

/** Log in and its prompts, demo account, web app pages, trade PIN, login password. */
public class LoginJobsTest extends AppTestCase {

    /**
     * Covers the revised-document prompt at login. A non-null agreementDocumentId makes the login
     * stop at a dialog whose agree button stays disabled until the document link has been opened.
     * Agreeing clears the id on the server. The test then checks that credentials saved with both
     * remember switches on are stored encrypted and fill in the login form again after logout.
     */
    @Test
    public void loginAsksForTheAgreementAndKeepsTheCredentialsEncrypted() throws Exception {
        // The returned Account is the record the server works on, so setting its fields changes
        // what the server answers, and reading them shows what the app changed.
        Account account = AppHarness.server.addDemoAccount("agree01", "agreepass");
        account.agreementDocumentId = "DOC1";
        MainActivity activity = launch();
        // Menu 5 needs a login, so the login screen is shown first; once logged in, the app
        // continues to the position list (see loggedIn).
        tapMenu(activity, 5);
        // The toggles are looked up by id and would be null before the login screen is inflated,
        // so this wait must come before setChecked.
        runUntil(() -> loginShown(activity), 30000);
        ((ToggleSwitch) activity.findViewById(R.id.switch_id)).setChecked(true);
        ((ToggleSwitch) activity.findViewById(R.id.switch_password)).setChecked(true);
        // Both switches must already be on here, since they decide what AppSettings keeps from
        // this login.
        login(activity, "agree01", "agreepass");
        runUntil(() -> windowsShow("改定された書面"), 30000);

        // The agree button belongs to the dialog's own window, so it is searched in the dialog's
        // decor view by its tag rather than in the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button agree = dialog.getWindow().getDecorView().findViewWithTag("agreement");
        // Precondition of the flow: agreeing is blocked until the document has been viewed.
        assertFalse(agree.isEnabled());
        tapText("書面を確認する");
        // Robolectric records a started activity instead of launching it, so the ACTION_VIEW
        // intent for the document is read back here.
        Intent document = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        // The document is a one-time path on the server's base URL.
        assertEquals(AppHarness.server.getBaseUrl() + "/onetime/agreement", document.getDataString());
        // The tap on the document link is what enables this same button object.
        assertTrue(agree.isEnabled());
        agree.performClick();
        // After agreeing, login finishes and the app lands on the position list that menu 5 asked
        // for.
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 30000);
        // The cleared id shows that the agreement reached the server, not just the dialog.
        assertNull(account.agreementDocumentId);

        // The password is kept encrypted and comes back as typed.
        AppSettings settings = activity.getFXManager().getAppSettings();
        assertEquals("agree01", settings.getUserId());
        // The raw stored value read through getString must not contain the plain password; the
        // empty default keeps contains from throwing when nothing is stored.
        assertFalse(settings.getString("password", "").contains("agreepass"));
        // getPassword, given the activity, turns the stored value back into the password as typed.
        assertEquals("agreepass", settings.getPassword(activity));

        // With both switches on, the next login screen is filled in.
        tapMenu(activity, 13);
        // The screen behind menu 13 holds the logout button, found by its string resource text.
        tapText(activity.getString(R.string.LOGOUT_EXECUTE_BUTTON));
        // Both conditions are needed: the login screen can appear before the user state reads as
        // logged out, or the other way round.
        runUntil(() -> activity.raptor.userInfo.isLoggedOut() && loginShown(activity), 30000);
        assertEquals("agree01", ((EditText) activity.findViewById(R.id.et_userid)).getText().toString());
        // The password box is a SecureEditTextView; passwordField unwraps its inner EditText to
        // read the filled-in text.
        assertEquals("agreepass", passwordField(activity.findViewById(R.id.password_edit_text_view)).getText().toString());
    }

    /**
     * A refused login leaves the app on the login screen and logged out. The wait ends once the
     * activity shows text containing "パスワード", and only then are both states checked.
     */
    @Test
    public void aWrongPasswordShowsTheServersRefusal() throws Exception {
        MainActivity activity = launch();
        tapMenu(activity, 5);
        login(activity, AppHarness.LOGIN_ID, "wrong");
        runUntil(() -> showsText(activity, "パスワード"), 30000);
        assertTrue(loginShown(activity));
        assertTrue(activity.raptor.userInfo.isLoggedOut());
    }

    /**
     * Shows three prompts, each only after the previous one is dismissed: the revised document is
     * put off, then the PIN registration the account requires, then the expired login password.
     * Each validation step is tried with a bad input first.
     */
    @Test
    public void afterLoginThePinAndExpiredPasswordPromptsLeadToTheirScreens() throws Exception {
        Account account = AppHarness.server.addDemoAccount("prompt01", "promptpass");
        account.agreementDocumentId = "DOC2";
        // requireSecurePassword makes the PIN registration screen appear right after login, and
        // expireLoginPassword makes the expired-password prompt follow it.
        account.requireSecurePassword = true;
        account.expireLoginPassword();
        MainActivity activity = launch();
        tapMenu(activity, 5);
        login(activity, "prompt01", "promptpass");
        runUntil(() -> windowsShow("改定された書面"), 30000);
        // Putting the document off leaves agreementDocumentId at "DOC2", which is checked later on
        // the password change screen.
        tapText("後で確認する");

        // The PIN registration the account requires.
        runUntil(() -> currentScreen(activity) instanceof SecurePasswordRegistLayout, 30000);
        BaseContentLayout regist = currentScreen(activity);
        // Even when the account requires a PIN, the screen still offers a way to register later.
        assertTrue(shownTexts(regist).contains("後で登録する"));
        passwordField(regist.findViewById(R.id.secure_password_view)).setText("1234");
        // A confirmation of "1243" against "1234" is rejected before anything is sent, so the
        // server's PIN stays null.
        passwordField(regist.findViewById(R.id.secure_password_confirm_view)).setText("1243");
        tapText("登録する");
        runUntil(() -> windowsShow("一致していません"), 10000);
        assertNull(account.securePassword);
        tapText("OK");
        // Only the confirmation is retyped; the first box still holds "1234" from before.
        passwordField(regist.findViewById(R.id.secure_password_confirm_view)).setText("1234");
        tapText("登録する");
        runUntil(() -> windowsShow("暗証番号を登録しました。"), 30000);
        // The registered PIN reaches the server and is also kept in AppSettings on the device.
        assertEquals("1234", account.securePassword);
        assertEquals("1234", activity.getFXManager().getAppSettings().getSecurePassword(activity));
        tapText("閉じる");

        // The expired login password leads to its change screen.
        runUntil(() -> windowsShow(activity.getString(R.string.message_login_password_expired)), 10000);
        // The button text uses half-width katakana, and tapText must match it exactly.
        tapText("ﾊﾟｽﾜｰﾄﾞ変更へ");
        runUntil(() -> currentScreen(activity) instanceof ChangePasswordContentLayout, 30000);
        assertEquals("DOC2", account.agreementDocumentId);
        BaseContentLayout change = currentScreen(activity);
        passwordField(change.findViewById(R.id.text_old_password_view)).setText("promptpass");
        // "short" has 5 characters, under the 8-character minimum the message names.
        passwordField(change.findViewById(R.id.text_new_password_view)).setText("short");
        passwordField(change.findViewById(R.id.text_new_password_confirm_view)).setText("short");
        change.findViewById(R.id.button_execute).performClick();
        runUntil(() -> windowsShow("8文字以上"), 10000);
        tapText("閉じる");
        passwordField(change.findViewById(R.id.text_new_password_view)).setText("newpass12");
        // "newpass12" has 9 characters and passes the length rule, but its confirmation differs in
        // the last character, so the mismatch message is expected.
        passwordField(change.findViewById(R.id.text_new_password_confirm_view)).setText("newpass13");
        change.findViewById(R.id.button_execute).performClick();
        runUntil(() -> windowsShow("一致しません"), 10000);
        tapText("閉じる");
        passwordField(change.findViewById(R.id.text_new_password_confirm_view)).setText("newpass12");
        change.findViewById(R.id.button_execute).performClick();
        runUntil(() -> windowsShow("パスワードを変更しました。"), 30000);
        tapText("OK");
        // After a successful change, the old-password box is emptied.
        assertEquals("", passwordField(change.findViewById(R.id.text_old_password_view)).getText().toString());
    }

    /**
     * Creates a demo account from the login screen: the form checks its input, a confirmation
     * screen repeats it, and the completion screen shows generated credentials. Tapping login then
     * fills the login form with them, and the new account's cash matches the amount chosen.
     */
    @Test
    public void aDemoAccountIsCreatedFromTheLoginScreenAndLogsIn() throws Exception {
        MainActivity activity = launch();
        tapMenu(activity, 5);
        runUntil(() -> loginShown(activity), 30000);
        activity.findViewById(R.id.button_create_demo_account).performClick();
        runUntil(() -> currentScreen(activity) instanceof CreateDemoAccountContentLayout, 10000);
        BaseContentLayout form = currentScreen(activity);
        ((EditText) form.findViewById(R.id.name_text)).setText("ためし");
        ((EditText) form.findViewById(R.id.initialAmount_text)).setText("2000");
        ((EditText) form.findViewById(R.id.mail_text)).setText("try@mail.example");
        Button confirm = form.findViewById(R.id.confirm_button);
        // The confirm button stays disabled while the privacy box is unticked, even with every
        // field filled.
        assertFalse(confirm.isEnabled());
        ((CheckBox) form.findViewById(R.id.privacy_check)).setChecked(true);
        confirm.performClick();
        // The amount is entered in units of 万円; 2000 lies outside the 1 to 1,000万円 range the
        // message names.
        runUntil(() -> windowsShow("1～1,000万円"), 10000);
        tapText("閉じる");
        ((EditText) form.findViewById(R.id.initialAmount_text)).setText("500");
        // 500 is inside the range; the confirmation screen shows it as "500万円".
        confirm.performClick();
        runUntil(() -> currentScreen(activity) instanceof CreateDemoAccountConfirmContentLayout, 10000);
        List<String> shown = shownTexts(currentScreen(activity));
        // The whole shown list is the failure message, so a miss shows what was on screen.
        assertTrue(shown.toString(), shown.contains("500万円") && shown.contains("try@mail.example") && shown.contains("ためし"));

        tapText("登録する");
        runUntil(() -> currentScreen(activity) instanceof CreateDemoAccountCompleteContentLayout, 30000);
        shown = shownTexts(currentScreen(activity));
        // The generated credentials are read by position: the text right after each label in
        // shownTexts order.
        String loginId = shown.get(shown.indexOf("ユーザーID") + 1);
        String password = shown.get(shown.indexOf("パスワード") + 1);
        // Settings keep the amount in the same 万円 units as the form, so the value is 500, not yen.
        assertEquals(500, activity.getFXManager().getAppSettings().getCreateDemoAmount());

        tapText("ログインする");
        runUntil(() -> loginShown(activity), 10000);
        assertEquals(loginId, ((EditText) activity.findViewById(R.id.et_userid)).getText().toString());
        assertEquals(password, passwordField(activity.findViewById(R.id.password_edit_text_view)).getText().toString());
        activity.findViewById(R.id.btn_login).performClick();
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 30000);
        assertEquals(loginId, activity.raptor.userInfo.loginId);
        // Margin info arrives separately after login, so both info and its cash amount are awaited
        // before being read.
        runUntil(() -> activity.raptor.accountMargin.info != null && activity.raptor.accountMargin.info.getCashAmount() != null, 30000);
        // 500万円 is 500 × 10,000 = 5,000,000 yen.
        assertEquals(5_000_000L, activity.raptor.accountMargin.info.getCashAmount().value);
    }

    /**
     * Each web app screen loads a local HTML page whose JavaScript calls the WebAppManager
     * registered on its WebView as "Android". The test calls those bridge methods directly, as the
     * page would. It reads the app's replies from the last JavaScript evaluated into the page and
     * checks both the server's records and the native screens the bridge opens.
     */
    @Test
    public void theWebAppPagesSendTheirRequestsThroughTheApp() throws Exception {
        Account account = AppHarness.server.addDemoAccount("web01", "webpass");
        // The server's PIN is "1234", so requests carrying that PIN succeed and "9999" is refused.
        account.securePassword = "1234";
        MainActivity activity = loggedIn("web01", "webpass");

        // 出金依頼 (18)
        ShadowWebView page = openPage(activity, 18, TransferRequestLayout.class, "withdraw");
        WebAppManager android = (WebAppManager) page.getJavascriptInterface("Android");
        // A title and a custom "back" button set from the page appear in the native top bar, whose
        // left custom button is checked here.
        android.navigationSetTitle("出金依頼確認");
        android.navigationPutButton("back");
        View back = currentScreen(activity).mTopBar.mBtnLeftCustom;
        runUntil(() -> windowsShow("出金依頼確認") && back.isShown(), 10000);
        back.performClick();
        // Tapping the custom button calls into the page by loading a javascript: URL that names
        // the button.
        assertEquals("javascript:navigationActionPerformed('back');", page.getLastLoadedUrl());
        android.navigationRemoveButton("back");
        runUntil(() -> !back.isShown(), 10000);
        // sendRequest takes a service path, a JSON body and an id; the id comes back as the
        // reply's last argument, which is how answer finds the reply.
        android.sendRequest("/condor-server-ws/services/paymentRequestService/request",
                "{\"paymentRequestDto\":{\"paymentAmount\":\"30000\"},\"securePassword\":\"1234\"}", "w1");
        assertEquals("OK", answer(page, "w1").getString("result"));
        // A page's call comes on the WebView's bridge thread, not the main one.
        WebAppManager bridge = android;
        // The bridge is called from a separate thread and joined, and the reply must still reach
        // the page; the scheduled amount of 30000 is the withdrawal requested just before.
        Thread bridgeThread = new Thread(() -> bridge.sendRequest("/condor-server-ws/services/accountReferenceService/getAccountInfo", "{}", "w2"));
        bridgeThread.start();
        bridgeThread.join();
        assertEquals("30000", answer(page, "w2").getJSONObject("accountMarginInfoDto").getString("paymentScheduledAmount"));
        android.sendRequest("/condor-server-ws/services/paymentRequestService/request",
                "{\"paymentRequestDto\":{\"paymentAmount\":\"30000\"},\"securePassword\":\"9999\"}", "w3");
        // A refused request returns a result starting with "W", and the refusal text travels as
        // the message argument that answer leaves in lastMessage.
        assertTrue(answer(page, "w3").getString("result").startsWith("W"));
        assertEquals("暗証番号が正しくありません。", lastMessage);
        // changePage leaves the web app for the named native screen.
        android.changePage("depositsWithdrawals");
        runUntil(() -> currentScreen(activity) instanceof ReceiptHistoryListContentLayout, 30000);

        // 口座振替 (59)
        page = openPage(activity, 59, AccountTransferLayout.class, "accountTransfer");
        // Every web screen has its own WebView and bridge, so the interface is fetched again for
        // each page.
        android = (WebAppManager) page.getJavascriptInterface("Android");
        android.sendRequest("/condor-server-ws/services/accountTransferService/executeAccountTransfer",
                "{\"accountTransferDto\":{\"transferType\":\"2\",\"transferAmount\":\"50000\"},\"securePassword\":\"1234\"}", "t1");
        assertEquals("OK", answer(page, "t1").getString("result"));
        // The wait expects cash of 1,050,000 once the 50,000 transfer has gone through.
        runUntil(() -> activity.raptor.accountMargin.info != null && activity.raptor.accountMargin.info.getCashAmount() != null
                && activity.raptor.accountMargin.info.getCashAmount().value == 1_050_000L, 30000);

        // 暗証番号変更 (60): the PIN is changed, kept by the app and the save type screen opens with it.
        page = openPage(activity, 60, SecurePasswordChangeLayout.class, "securePassChange");
        android = (WebAppManager) page.getJavascriptInterface("Android");
        // The server changes its PIN here, but the app learns the new PIN only through
        // changeSecureNumber.
        android.sendRequest("/condor-server-ws/services/passwordChangeService/updateSecurePassword",
                "{\"passwordChangeDto\":{\"securePasswordOld\":\"1234\",\"securePasswordNew1\":\"5678\"}}", "p1");
        assertEquals("OK", answer(page, "p1").getString("result"));
        assertEquals("5678", account.securePassword);
        android.changeSecureNumber("5678");
        // appSettingsRequest answers through appSettingsReceived with the kept PIN and the request
        // id, matched exactly by the wait below.
        android.appSettingsRequest("securePassword", "p2");
        runUntil(() -> page(activity).getLastEvaluatedJavascript().equals("appSettingsReceived(\"5678\", \"p2\");"), 10000);
        android.changePage("securePasswordSaveTypeSetting");
        runUntil(() -> currentScreen(activity) instanceof SecurePasswordSaveTypeSettingContentLayout, 10000);
        // The save type screen opens with the PIN that the page handed to the app.
        assertEquals("5678", passwordField(currentScreen(activity).findViewById(R.id.secure_password_view)).getText().toString());
    }

    /**
     * Changes the security setting with a PIN under four server states: none registered, a wrong
     * PIN, a locked PIN, and the right PIN. It then sets the PIN save type both ways.
     */
    @Test
    public void securitySettingsShowWhatEachPinAnswerNeeds() throws Exception {
        Account account = AppHarness.server.addDemoAccount("sec01", "secpass");
        MainActivity activity = loggedIn("sec01", "secpass");
        // The latest dialog is remembered first, so the wait below can tell a new progress dialog
        // from an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.changeScreen(62, false, false, null);
        runUntil(() -> currentScreen(activity) instanceof SecuritySettingContentLayout, 30000);
        BaseContentLayout screen = currentScreen(activity);
        // The screen's own setting arrives behind its progress dialog; a box ticked before would be set back.
        runUntil(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing(), 30000);
        // The checkbox and PIN box are taken from this screen instance; they stay valid only while
        // the same layout is shown again.
        CheckBox mfa = screen.findViewById(R.id.checkbox);
        EditText pin = passwordField(screen.findViewById(R.id.secure_password_view));

        // No PIN registered: the registration screen is offered.
        mfa.setChecked(true);
        // No PIN is registered on the server yet, so any PIN leads to the registration offer.
        pin.setText("1111");
        tapText("変更する");
        runUntil(() -> windowsShow("暗証番号のご登録が必要です。"), 30000);
        tapText("暗証番号登録へ");
        runUntil(() -> currentScreen(activity) instanceof SecurePasswordRegistLayout, 10000);
        // The PIN is set on the server directly instead of through the form, and going back must
        // return to the very same screen instance.
        account.securePassword = "2468";
        back(activity);
        runUntil(() -> currentScreen(activity) == screen, 10000);

        // A wrong PIN shows the server's message (taps within a second of the last send are dropped).
        runFor(1000);
        // The box still holds "1111" while the server now expects "2468", so the server refuses
        // it.
        tapText("変更する");
        runUntil(() -> windowsShow("暗証番号が正しくありません。"), 30000);
        tapText("OK");

        // A locked PIN offers the unlock page in the browser.
        account.securePasswordLocked = true;
        // The previous tap was the last send, so time is advanced again before this tap counts.
        runFor(1000);
        tapText("変更する");
        runUntil(() -> windowsShow("暗証番号がロックされています。"), 30000);
        tapText("ロック解除申請");
        // Confirming the unlock request opens the browser, which Robolectric records as the next
        // started activity.
        tapText(activity.getString(R.string.ALERTVIEW_BUTTON_PROCEES));
        Intent unlock = shadowOf(activity).getNextStartedActivity();
        assertTrue(unlock.getDataString().contains("secure_password_unlock"));

        // The right PIN changes the setting; the screen reads it back.
        account.securePasswordLocked = false;
        // The checkbox is still ticked from the first attempt, so only the PIN needs changing.
        pin.setText("2468");
        runFor(1000);
        tapText("変更する");
        runUntil(() -> windowsShow("セキュリティ設定を変更しました。"), 30000);
        tapText("閉じる");
        activity.changeScreen(62, false, false, null);
        // Reopening screen 62 builds a new layout; the != screen check keeps the test from reading
        // the old one.
        runUntil(() -> currentScreen(activity) instanceof SecuritySettingContentLayout && currentScreen(activity) != screen, 10000);
        CheckBox reread = currentScreen(activity).findViewById(R.id.checkbox);
        // The new screen's checkbox becomes ticked once the changed setting has been read back
        // from the server.
        runUntil(reread::isChecked, 30000);

        // 61: "don't save" keeps no PIN; "save" keeps the one entered.
        activity.changeScreen(61, false, false, null);
        runUntil(() -> currentScreen(activity) instanceof SecurePasswordSaveTypeSettingContentLayout, 10000);
        BaseContentLayout saveType = currentScreen(activity);
        AppSettings settings = activity.getFXManager().getAppSettings();
        ((RadioButton) saveType.findViewById(R.id.secure_password_dont_save)).setChecked(true);
        // Choosing not to save disables the PIN box.
        assertFalse(passwordField(saveType.findViewById(R.id.secure_password_view)).isEnabled());
        tapText("保存する");
        runUntil(() -> windowsShow("暗証番号保存設定を保存しました。"), 10000);
        tapText("OK");
        assertEquals(Dates.WithdrawPasswordSetting.NEVER, settings.getSecurePasswordSaveType());
        // With the NEVER save type, nothing is kept, so getSecurePassword gives null.
        assertNull(settings.getSecurePassword(activity));
        ((RadioButton) saveType.findViewById(R.id.secure_password_save)).setChecked(true);
        passwordField(saveType.findViewById(R.id.secure_password_view)).setText("2468");
        tapText("保存する");
        runUntil(() -> windowsShow("暗証番号保存設定を保存しました。"), 10000);
        tapText("OK");
        // Choosing save keeps the PIN typed into the box.
        assertEquals("2468", settings.getSecurePassword(activity));
    }

    /**
     * Logs in through the same menu 5 path as the tests above and waits for the position list,
     * allowing up to 60 seconds.
     */
    private static MainActivity loggedIn(String loginId, String password) throws InterruptedException {
        MainActivity activity = launch();
        tapMenu(activity, 5);
        login(activity, loginId, password);
        runUntil(() -> currentScreen(activity) instanceof PositionListContentLayout, 60000);
        return activity;
    }

    private static EditText passwordField(View view) {
        // The cast fails if the view is not a SecureEditTextView.
        return ((SecureEditTextView) view).getEditText();
    }

    /** Opens the web app screen as its menu row does and checks the page it loads. */
    private static ShadowWebView openPage(MainActivity activity, int screenId, Class<?> type, String name) throws InterruptedException {
        activity.changeScreen(screenId, false, false, null);
        // The WebView starts loading after the layout appears, so both the screen type and a
        // loaded URL are awaited.
        runUntil(() -> type.isInstance(currentScreen(activity)) && page(activity).getLastLoadedUrl() != null, 30000);
        ShadowWebView page = page(activity);
        String url = page.getLastLoadedUrl();
        // The page is a local asset whose query names the page and the android platform, for
        // example index.html?page=withdraw&platform=android.
        assertTrue(url, url.startsWith("file:///android_asset/") && url.contains("/index.html?page=" + name + "&platform=android"));
        return page;
    }

    private static ShadowWebView page(MainActivity activity) {
        // This reads whatever screen is current at call time, so later waits that call page follow
        // a screen change.
        return shadowOf(find(currentScreen(activity), WebView.class));
    }

    /** The decoded message of the last answer(). */
    private static String lastMessage;

    /** Waits for the app's responseReceived(response, message, id) call into the page; the decoded response. */
    private static JSONObject answer(ShadowWebView page, String id) throws Exception {
        // A reply ends with its quoted id; for id "w1" the evaluated script ends with "w1");.
        String end = "\"" + id + "\");";
        runUntil(() -> page.getLastEvaluatedJavascript() != null && page.getLastEvaluatedJavascript().endsWith(end), 30000);
        String js = page.getLastEvaluatedJavascript();
        // Drops the leading "responseReceived(" and the trailing two characters ");" and wraps the
        // rest in brackets, so responseReceived("A", "B", "w1"); parses as ["A", "B", "w1"] with
        // the response at 0 and the message at 1.
        JSONArray args = new JSONArray("[" + js.substring("responseReceived(".length(), js.length() - 2) + "]");
        // Set as a side effect, so a later read of lastMessage sees only this reply's message.
        lastMessage = decode(args.getString(1));
        return new JSONObject(decode(args.getString(0)));
    }

    private static String decode(String value) throws Exception {
        // Each argument is Base64 of URL-encoded UTF-8 text; decoding undoes the Base64 first and
        // then the URL encoding, and an empty argument skips both.
        return value.isEmpty() ? "" : URLDecoder.decode(new String(Base64.decode(value, Base64.DEFAULT), "UTF-8"), "UTF-8");
    }
}
