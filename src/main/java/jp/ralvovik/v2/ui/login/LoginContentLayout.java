/*
 * Implements the login screen: it restores remembered credentials from app settings, logs in
 * through the app context, and hands the result to a LoginListener. The userId and password fields
 * must be set before doLogin runs, either from the text fields, from settings, or from settings on
 * the biometric path. A successful login goes straight to onFinishLogin when the agreement
 * deadline flag is "0"; otherwise the agreement dialog has to be deferred or accepted first.
 * onFinishLogin saves the settings, may open secure password registration, and then
 * checkLoginPasswordExpired picks the next-screen id. At most one progress dialog is tracked, and
 * hideProgress clears it before each new one.
 */
package jp.ralvovik.v2.ui.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Generator;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.settings.PushNotification;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CustomToast;
import jp.ralvovik.v2.ui.common.layout.SecureEditTextView;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.transfer_request.SecurePasswordRegistLayout;

import org.backport.android.widget.switchview.ToggleSwitch;

/**
 * The only constructor takes a MainActivity, so the lint check for the standard View constructors
 * is suppressed.
 */
@SuppressLint("ViewConstructor")
public class LoginContentLayout extends BaseContentGroupLayout {

    private final String TAG = LoginContentLayout.class.getSimpleName();

    private Button mBtnLogin;
    private Button mBtnNewAcc;
    private EditText mEditTextUserId;
    private EditText mEditTextPassword;
    private TextView mCopyright;

    private ToggleSwitch mSwitchUserId;
    private ToggleSwitch mSwitchPassword;

    /**
     * Credentials sent by doLogin. They are filled from the text fields on a button press, and
     * from app settings in setupView and onBackFromNextScreen.
     */
    private String userId;
    private String password;

    /**
     * Set to true in doLogin when a required trade or withdrawal password is unregistered.
     * onFinishLogin then opens the registration screen before the expiry check.
     */
    private boolean doRegistSecurePassword;
    /**
     * The progress dialog currently shown, or null; hideProgress dismisses it and resets it.
     */
    private AlertDialog progressDialog;

    /**
     * Set when the biometric prompt succeeded, so onFinishLogin does not show the fingerprint
     * toast for that login.
     */
    private boolean isBiometricLogin;

    public LoginContentLayout(MainActivity mainActivity) {
        super(mainActivity);

        setTitle(R.string.SCREENNAME_LOGIN);
        setEnabledFXService(false);
        setShowSecondBar(false);
        setEnabledTopRightBtn(false);
        getShortcutPane().setVisibility(GONE);

        // setupView runs after the title and bar settings, and it looks up views in the inflated
        // content.
        setupView();
    }

    /**
     * Shows progress, stops the current connection and logs in. Both outcomes are posted to the UI
     * thread. success runs first on success, and failure runs after the error dialog. Every caller
     * shown passes null for both.
     */
    private void doLogin(Runnable success, final Runnable failure) {
        hideProgress();
        progressDialog = getMainActivity().showProgress();

        final AppContext raptor = getMainActivity().raptor;
        raptor.stopConnectionAsync();
        raptor.login(userId, password)
                .thenApply(v -> post(() -> {
                    if (success != null)
                        success.run();

                    // The two password checks are independent, so either required but unregistered
                    // password turns on registration.
                    AppContext.PasswordInfo passwordInfo = raptor.passwordInfo;
                    if (passwordInfo.requireTradePassword) {
                        // 取引パスワードの設定が必須の場合にセキュアパスワード登録を誘導する
                        if (passwordInfo.tradePasswordStatus == Dates.PasswordStatus.UNREGISTERED)
                            doRegistSecurePassword = true;
                    }

                    if (passwordInfo.requireWithdrawalPassword) {
                        // 出金パスワードの設定が必須の場合にセキュアパスワード登録を誘導する
                        if (passwordInfo.withdrawalPasswordStatus == Dates.PasswordStatus.UNREGISTERED)
                            doRegistSecurePassword = true;
                    }

                    AppContext.AgreementInfo agreement = raptor.agreement;
                    // Any flag other than "0" shows the agreement dialog, and progress is hidden
                    // first so that it does not sit over the dialog.
                    if (agreement.deadlineFlag.equals("0"))
                        onFinishLogin();
                    else {
                        hideProgress();
                        showAgreementDialog();
                    }
                }))
                .consumer = e -> post(() -> {
                    hideProgress();
                    mMainActivity.getHelper().showErrorDialog(
                            getString(R.string.dialog_title_error), AppContext.describeError(e),
                            getString(R.string.label_ok), null);

                    if (failure != null){
                        failure.run();
                    }
                });
    }

    /**
     * Does nothing when no dialog is tracked, so callers can use it freely before showing a new
     * one or on pause.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Finishes a successful login: push setup, saving the settings, normalising the cached orders,
     * starting push, optional password registration, the expiry check and the fingerprint hint.
     */
    private void onFinishLogin() {
        PushNotification pushNotificationManager = getMainActivity().getPushNotificationManager();
        Generator.Sink sink = new Generator.Sink();
        sink.subscribe(pushNotificationManager.applySettings());
        sink.subscribe(pushNotificationManager.associate(getMainActivity().raptor.userInfo.loginId));
        // The push subscriptions are not awaited; any error that reaches the sink is only logged,
        // and the login goes on.
        sink.holder.head.thenApply(v -> null).consumer = e -> Log.e(TAG, AppContext.describeError(e));

        AppContext raptor = getMainActivity().raptor;
        AppSettings appSettings = getFXManager().getAppSettings();
        // The switch states are saved with the entered values, and setupView reads them back on
        // the next launch.
        appSettings.setLearnUserId(mSwitchUserId.isChecked());
        appSettings.setLearnPassword(mSwitchPassword.isChecked());
        appSettings.setUserId(userId);
        appSettings.setPassword(getContext(), password);


        // orderSettings may be null, and then no straddle or close settings are copied. A straddle
        // flag of ARI turns on straddle for normal and quick orders alike.
        AppContext.OrderSettings orderSettings = raptor.orderSettings;
        if (orderSettings != null) {
            appSettings.setStraddle(orderSettings.straddle.code);
            appSettings.setCloseSeq(orderSettings.closeSequence.code);
            appSettings.setCloseOption(orderSettings.closeOption.code);
            getFXManager().setOrderStraddle(orderSettings.straddle == Dates.ReferenceFlag.ARI);
            getFXManager().setQuickOrderStraddle(orderSettings.straddle == Dates.ReferenceFlag.ARI);
        }

        // チャート設定を正規化する。
        if (!appSettings.chartSettings.userInfo.isDemo() && appSettings.currencyPairCache != null) {
            // For non-demo accounts, a cached entry with a negative orderQty is replaced by the
            // pair's default order quantity, cast to int. Entries of zero or more, and entries whose
            // pair the market data lacks, are left as they are.
            for (int i = 0, n = appSettings.currencyPairCache.size(); i < n; ++i) {
                OrderSettings item = appSettings.currencyPairCache.get(i);
                CurrencyPair pair = appSettings.chartSettings.marketData.getPairByCode(item.symbolCode);
                if (item.orderQty < 0 && pair != null) {
                    // The cast truncates, so a minimum limit of 1000.9 stores 1000.
                    item.orderQty = (int) pair.newOrderMinimumLimit;
                    appSettings.currencyPairCache.set(i, item);
                }
            }
        }

        raptor.markLoggingOut();
        raptor.connectPushAsync();

        // With registration, the expiry check waits until the registration screen closes. Without
        // it, the check runs at once.
        if (doRegistSecurePassword) {
            Bundle args = new Bundle();
            args.putBoolean("isShowAfterRegistButton", true);
            SecurePasswordRegistLayout layout = new SecurePasswordRegistLayout(mMainActivity, args);
            layout.setOnClose(() -> {
                checkLoginPasswordExpired();
            });
            openNextScreen(layout, args);
        } else {
            checkLoginPasswordExpired();
        }

        // The hint appears only when biometrics are usable, this login was typed in, and the
        // notification flag is set (true by default). It then turns on fingerprint login and
        // clears the flag.
        if (canUseBiometricAuthenticate() &&
                !isBiometricLogin &&
                appSettings.getBoolean("fingerprint_authentication_notification", true)) {
            CustomToast.showToastShort(getContext(), getString(R.string.message_fingerprint_authentication_notification, userId));
            appSettings.setFingerprintAuthentication(true);
            appSettings.clearFingerprintNotification();
        }
    }

    /**
     * Reports -1 to the listener unless the login password is EXPIRED. In that case the confirm
     * button reports 48 and the close button reports -1. If no listener is set, nothing is
     * reported.
     */
    private void checkLoginPasswordExpired() {
        AppContext raptor = getMainActivity().raptor;
        AppContext.PasswordInfo passwordInfo = raptor.passwordInfo;
        if (passwordInfo != null && passwordInfo.loginPasswordStatus == Dates.PasswordStatus.EXPIRED) {
            getMainActivity().getHelper().showConfirmDialog(
                    null,
                    getString(R.string.message_login_password_expired),
                    "ﾊﾟｽﾜｰﾄﾞ変更へ",
                    "閉じる",
                    new ConfirmDialogListener() {
                        @Override
                        public void onCancelAction() {
                            if (mLoginListener != null) {
                                mLoginListener.onLoginSuccessed(-1);
                            }
                        }

                        @Override
                        public void onConfirmAction() {
                            if (mLoginListener != null) {
                                mLoginListener.onLoginSuccessed(48);
                            }
                        }
                    });
        } else if (mLoginListener != null) {
            mLoginListener.onLoginSuccessed(-1);
        }
    }

    /**
     * Wires the views and restores the saved state. Both edit fields and the login button are
     * assigned before any setText, because each setText fires afterTextChanged, which reads all
     * three.
     */
    private void setupView() {
        mBtnLogin = findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(btn -> {
            // Hides the keyboard and then logs in with whatever is in the fields at that moment.
            InputMethodManager imm = (InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);

            userId = mEditTextUserId.getText().toString();
            password = mEditTextPassword.getText().toString();

            doLogin(null, null);
        });

        mBtnNewAcc = findViewById(R.id.btn_new_acc);
        getMainActivity().getThemeManager().formatCreateBtn(mBtnNewAcc);
        mBtnNewAcc.setOnClickListener(view -> {
            String url = AppConfig.getStringOrNull("createAccountURL");
            showCreateAccountDialog(url);
        });

        // Not every layout has this button, so it is only wired when found.
        TextView button = findViewById(R.id.button_create_demo_account);
        if (button != null) {
            getThemeManager().formatCreateDemoAccount(button);
            button.setOnClickListener(v -> {
                openNextScreen(new CreateDemoAccountContentLayout(getMainActivity()), null);
            });
        }

        mEditTextUserId = findViewById(R.id.et_userid);
        mEditTextUserId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                enableLoginBtn();
            }
        });
        // Stops the full-screen extract editor, so the login form stays visible while typing in
        // landscape.
        mEditTextUserId.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // The password field is the EditText inside SecureEditTextView.
        mEditTextPassword = ((SecureEditTextView)findViewById(R.id.password_edit_text_view)).getEditText();
        mEditTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                enableLoginBtn();
            }
        });
        mEditTextPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        mSwitchUserId = (ToggleSwitch)findViewById(R.id.switch_id);
        mSwitchPassword = (ToggleSwitch)findViewById(R.id.switch_password);

        AppSettings appSettings = getFXManager().getAppSettings();

        mSwitchUserId.setChecked(appSettings.isLearnUserId());
        // Read even when the switch is off, so the biometric path below still has the stored
        // values while the field stays empty.
        userId = appSettings.getUserId();
        if (mSwitchUserId.isChecked()) {
            mEditTextUserId.setText(userId);
        }

        mSwitchPassword.setChecked(appSettings.isLearnPassword());
        password = appSettings.getPassword(getContext());
        if (mSwitchPassword.isChecked()) {
            mEditTextPassword.setText(password);
        }

        mCopyright = (TextView)findViewById(R.id.tv_copyright);
        mCopyright.setText(AppConfig.getStringOrNull("copyright"));

        // Sets the button state for the restored text, which also covers fields that were left
        // empty.
        enableLoginBtn();

        // Fingerprint login starts only when biometrics are usable, it is turned on in settings,
        // and the stored ID and password are both non-empty. On success it logs in with those
        // stored values, not with the field text.
        if (canUseBiometricAuthenticate() &&
                getFXManager().getAppSettings().isFingerprintAuthentication() &&
                !userId.equals("") && !password.equals("")) {
            Executor executor = ContextCompat.getMainExecutor(getContext());
            BiometricPrompt biometricPrompt = new BiometricPrompt(getMainActivity(), executor,
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode,
                                                          @NonNull CharSequence errString) {
                            // Errors and failed matches only call super, so the user stays on the
                            // manual form.
                            super.onAuthenticationError(errorCode, errString);
                        }

                        @Override
                        public void onAuthenticationSucceeded(
                                @NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);

                            isBiometricLogin = true;
                            doLogin(null, null);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                        }
                    });

            // Accepts weak biometrics without an extra confirm tap, and the negative button just
            // cancels.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.message_fingerprint_authentication, userId))
                .setNegativeButtonText(getString(R.string.label_cancel))
                .setConfirmationRequired(false)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build();

            biometricPrompt.authenticate(promptInfo);
        }
    }

    /**
     * Flag "1" shows the can-agree message plus a later button that finishes login. Any other
     * value shows the cannot-agree message with no way to skip. Agreement is possible only after
     * the document has been opened.
     */
    private void showAgreementDialog() {
        AppContext raptor = mMainActivity.raptor;
        AppContext.AgreementInfo i = raptor.agreement;
        AgreementDialog dialog = new AgreementDialog(getMainActivity());
        dialog.setMessage(i.deadlineFlag.equals("1") ? i.canAgreementMessage : i.cantAgreementMessage);
        dialog.setCancelable(false);
        if (i.deadlineFlag.equals("1")) {
            dialog.addButton(getString(R.string.label_ask_me_later), null, v -> {
                dialog.dismiss();
                onFinishLogin();
            });
        }

        dialog.addButton(getString(R.string.label_get_agreement), null, v -> {
            // Opening the document enables the agree button and gives it the theme title colour.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(i.documentUrl));
            getContext().startActivity(intent);
            Button button = dialog.getButtonWithTag("agreement");
            button.setEnabled(true);
            button.setTextColor(getThemeManager().getColorFromKey("LOGIN_BUTTON_TITLE_COLOR"));
        });

        dialog.addButton(getString(R.string.label_agreement), "agreement", v -> {
            // The dialog is dismissed before the request, so a failure leaves the user on the
            // login screen with an error.
            dialog.dismiss();

            hideProgress();
            progressDialog = getMainActivity().showProgress();

            WebClient.WebRequest request = mMainActivity.raptor.createRequest(
                    "/condor-server-ws/services/agreementService/executeAllAgreement");
            // Sends the consent document id, and on success posts onFinishLogin to the UI thread.
            request.body.putString("consentDocumentId", i.consentDocumentId);
            raptor.request(request)
                    .thenApply(v_ -> {
                        post(() -> {
                            onFinishLogin();
                        });
                        return null;
                    })
                    .consumer = e -> post(() -> {
                        hideProgress();
                        mMainActivity.getHelper().showErrorDialog(
                                getString(R.string.dialog_title_error), AppContext.describeError(e),
                                getString(R.string.label_ok), null);
                    });
        });
        // The agree button starts disabled and grey until the document button is pressed.
        Button button = dialog.getButtonWithTag("agreement");
        button.setEnabled(false);
        button.setTextColor(Color.DKGRAY);
        dialog.show();
    }

    /**
     * Enabled only when both fields are non-empty; for example, user "abc" with an empty password
     * leaves the button disabled.
     */
    private void enableLoginBtn() {
        boolean isEnable = !mEditTextUserId.getText().toString().equals("")
                && !mEditTextPassword.getText().toString().equals("");
        mBtnLogin.setEnabled(isEnable);
        getMainActivity().getThemeManager().formatLoginBtn(mBtnLogin, isEnable);
    }

    @Override
    public View onCreateContentLayout(Bundle args) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Chooses the demo layout in the demo environment.
        return inflater.inflate(AppConfig.isDemoEnv() ? R.layout.login_layout_demo : R.layout.login_layout, null);
    }

    /**
     * Receives the next-screen id from checkLoginPasswordExpired.
     */
    private LoginListener mLoginListener;
    public void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    @Override
    public void onBackFromNextScreen(Object returnObj) {
        super.onBackFromNextScreen(returnObj);
        // A non-null return object reloads the credentials and switches from settings. The setText
        // calls also refresh the login button state.
        boolean returnToLoginScreen = returnObj != null;
        if (returnToLoginScreen) {
            AppSettings appSettings = getFXManager().getAppSettings();
            userId = appSettings.getUserId();
            password = appSettings.getPassword(getContext());
            mEditTextUserId.setText(userId);
            mEditTextPassword.setText(password);
            mSwitchUserId.setChecked(appSettings.isLearnUserId());
            mSwitchPassword.setChecked(appSettings.isLearnPassword());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog so it does not stay open after the screen is paused or
        // destroyed.
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        hideProgress();
    }

    private void showCreateAccountDialog(final String url) {
        getMainActivity().getHelper().showConfirmDialog(null,
                getString(R.string.LAUNCH_BROWSER, AppConfig.getString("applicationName", "")),
                getString(R.string.ALERTVIEW_BUTTON_PROCEES),
                getString(R.string.ALERTVIEW_BUTTON_CANCEL),
                new ConfirmDialogListener() {
                    @Override
                    public void onCancelAction() {
                    }

                    @Override
                    public void onConfirmAction() {
                        // The URL from the confirm dialog is opened in an external viewer only
                        // after the user confirms.
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(intent);
                    }
                });
    }

    private boolean canUseBiometricAuthenticate() {
        BiometricManager biometricManager = BiometricManager.from(getContext());
        // Biometrics are usable only when the no-argument canAuthenticate returns
        // BIOMETRIC_SUCCESS.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
