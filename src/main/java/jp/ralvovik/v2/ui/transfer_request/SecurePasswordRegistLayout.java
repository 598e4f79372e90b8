/*
 * Registers a four-character secure password (PIN) for the logged-in user. Two entries are
 * checked, the PIN is sent to the server, and on success it is stored locally with a save type
 * taken from a radio group. The constructor applies optional Bundle flags and then calls
 * setupView, which wires the register and after-register buttons. The register button hands a
 * valid PIN to registSecurePassword, which holds a progress dialog in progressDialog. Both server
 * callbacks post back to the view and call hideProgress. Closing runs the onClose callback if
 * setOnClose supplied one, otherwise backToPreviousScreen.
 */
package jp.ralvovik.v2.ui.transfer_request;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Generator;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.v2.FXManager;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.menu.ShortcutPaneLayout;
import jp.ralvovik.v2.ui.common.layout.SecureEditTextView;

public final class SecurePasswordRegistLayout extends BaseContentGroupLayout {
    /**
     * The progress dialog currently on screen, or null when none is shown; hideProgress dismisses
     * it and clears the field.
     */
    private AlertDialog progressDialog;
    Runnable onClose;
    /**
     * Stops repeated submits: registSecurePassword does nothing while this reports busy and
     * touches it before sending a request.
     */
    private final BusyGuard fireControlTimer;
    /**
     * Assigned in setupView, then read in the success callback to pick the save type.
     */
    RadioGroup securePasswordSaveTypeRadioGroup;
    /**
     * Options passed by the opener; may be null, in which case no flag-driven visibility is
     * applied and the layout's own settings stay.
     */
    private final Bundle data;

    @Override
    public final View onCreateContentLayout(Bundle bundle) {
        return View.inflate(getContext(), R.layout.security_password_regist, null);
    }

    public SecurePasswordRegistLayout(final MainActivity mainActivity, Bundle bundle) {
        super(mainActivity, bundle);
        this.data = bundle;
        this.fireControlTimer = new BusyGuard();
        this.setRequireLogin(true);
        this.setShowSecondBar(false);

        this.setTitle(R.string.MENUITEM_SECURE_PASSWORD_REGIST);
        if (this.data != null) {
            // Each flag is read with a default of false, so a Bundle without the key behaves like
            // an explicit false.
            this.setShowTopLeftBtn(this.data.getBoolean("isShowTopLeftButton", false));
            ShortcutPaneLayout shortcutPane = this.getShortcutPane();
            Intrinsics.checkExpressionValueIsNotNull(shortcutPane, "shortcutPane");
            shortcutPane.setVisibility(this.data.getBoolean("isShowShortcutMenu", false) ? 0 : 8);
        }

        // Runs last, after the title and Bundle flags are applied.
        setupView();
    }

    /**
     * Clearing the field after dismissing makes a second call a no-op and lets
     * registSecurePassword store a fresh dialog.
     */
    final void hideProgress() {
        if (this.progressDialog != null) {
            AlertDialog alertDialog = this.progressDialog;
            if (alertDialog != null) {
                alertDialog.dismiss();
                this.progressDialog = null;
            }
        }
    }

    private final void setupView() {
        final EditText securePasswordEdit = ((SecureEditTextView) this.findViewById(R.id.secure_password_view)).getEditText();
        securePasswordEdit.setImeOptions(268435462);
        final EditText securePasswordConfirmEdit = ((SecureEditTextView) this.findViewById(R.id.secure_password_confirm_view)).getEditText();
        securePasswordConfirmEdit.setImeOptions(268435462);
        final View secureypasswordSaveGroup = this.findViewById(R.id.secure_password_save_group);
        Intrinsics.checkExpressionValueIsNotNull(secureypasswordSaveGroup, "findViewById(R.id.secure_password_save_group)");
        // Kept in a field because the success callback reads the checked button long after this
        // method returns.
        this.securePasswordSaveTypeRadioGroup = (RadioGroup) secureypasswordSaveGroup;

        AppCompatButton registButton = this.findViewById(R.id.regist_button);
        MainActivity mainActivity = this.getMainActivity();
        Intrinsics.checkExpressionValueIsNotNull(mainActivity, "mainActivity");
        mainActivity.getThemeManager().formatOrderExecutionButton(registButton);
        registButton.setOnClickListener((OnClickListener) new OnClickListener() {
            public final void onClick(View view) {
                String securePassword = securePasswordEdit.getText().toString();
                String securePasswordConfirm = securePasswordConfirmEdit.getText().toString();
                String error;
                // The first failing check wins and null means all passed. For example, "123"/"123"
                // passes both blank checks but fails length, and "1234"/"1243" reaches the
                // mismatch check.
                if (securePassword == null || StringsKt.isBlank(securePassword)) {
                    error = "暗証番号を入力してください。";
                } else if (securePasswordConfirm == null || StringsKt.isBlank(securePasswordConfirm)) {
                    error = "暗証番号（確認用）を入力してください。";
                } else if (securePassword.length() != 4) {
                    error = "暗証番号は4文字で入力してください。";
                } else if (!Intrinsics.areEqual((Object) securePassword, (Object) securePasswordConfirm)) {
                    error = "暗証番号と暗証番号（確認用）が一致していません。";
                } else {
                    error = null;
                }

                // A failed check only shows a dialog and sends nothing; only a valid PIN reaches
                // registSecurePassword.
                if (error != null) {
                    MainActivity mainActivity = SecurePasswordRegistLayout.this.getMainActivity();
                    Intrinsics.checkExpressionValueIsNotNull(mainActivity, "mainActivity");
                    mainActivity.getHelper().showErrorDialog(SecurePasswordRegistLayout.this.getString(R.string.dialog_title_error), error, SecurePasswordRegistLayout.this.getString(R.string.label_ok), null);
                } else {
                    SecurePasswordRegistLayout.this.registSecurePassword(securePassword);
                }

                Unit unit = Unit.INSTANCE;
            }
        });

        AppCompatButton afterRegistButton = this.findViewById(R.id.after_regist_button);
        MainActivity activity = this.getMainActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "mainActivity");
        activity.getThemeManager().formatOrderExecutionButton(afterRegistButton);
        afterRegistButton.setOnClickListener((OnClickListener) new OnClickListener() {
            public final void onClick(View view) {
                // The menu is rebuilt before leaving the screen.
                SecurePasswordRegistLayout.this.getMainActivity().setupMenuList();
                // When onClose is set it runs and the method returns, so backToPreviousScreen is
                // reached only when no callback was supplied.
                Runnable onClose = SecurePasswordRegistLayout.this.onClose;
                if (onClose != null) {
                    onClose.run();
                    if (onClose != null) {
                        return;
                    }
                }
                SecurePasswordRegistLayout.this.backToPreviousScreen(null);
                Unit unit = Unit.INSTANCE;
            }
        });
        if (this.data != null) {
            Intrinsics.checkExpressionValueIsNotNull(afterRegistButton, "afterRegistButton");
            // This button stays at the layout's default visibility unless the Bundle flag says
            // otherwise.
            afterRegistButton.setVisibility(this.data.getBoolean("isShowAfterRegistButton", false) ? 0 : 8);
        }

        // Save is preselected, so the stored save type is EVER unless the user picks the
        // don't-save button.
        securePasswordSaveTypeRadioGroup.check(R.id.secure_password_save);
    }

    /**
     * Sends the PIN to the server and, on success, saves it locally and confirms to the user; on
     * failure shows an error dialog with the described error.
     */
    public final void registSecurePassword(final String securePassword) {
        Intrinsics.checkParameterIsNotNull(securePassword, "securePassword");
        // While the guard is busy the call returns silently, with no dialog and no request.
        if (!this.fireControlTimer.isBusy()) {
            this.fireControlTimer.touch();
            // Any dialog left over is dismissed first, so the field never drops a reference to a
            // dialog still on screen.
            this.hideProgress();
            this.progressDialog = this.getMainActivity().showProgress();
            WebClient.WebRequest req = this.mMainActivity.raptor.createRequest("/condor-server-ws/services/passwordChangeService/registSecurePassword");
            JsonBuilders.JsonObjectBuilder dto = new JsonBuilders.JsonObjectBuilder();
            // The request body carries a passwordChangeDto object whose securePasswordNew1 field
            // holds the PIN.
            dto.putString("securePasswordNew1", securePassword);
            req.body.putObject("passwordChangeDto", dto);
            this.mMainActivity.raptor.request(req).thenApply((Generator.Transform) (new Generator.Transform() {
                public final Void func(Object value) {
                    // View.post queues the work on the UI thread, where dialogs and settings can
                    // be touched.
                    SecurePasswordRegistLayout.this.post((Runnable) (new Runnable() {
                        public final void run() {
                            SecurePasswordRegistLayout.this.hideProgress();
                            MainActivity mainActivity = SecurePasswordRegistLayout.this.getMainActivity();
                            Intrinsics.checkExpressionValueIsNotNull(mainActivity, "mainActivity");
                            FXManager fxManager = mainActivity.getFXManager();
                            Intrinsics.checkExpressionValueIsNotNull(fxManager, "mainActivity.fxManager");
                            final AppSettings appSettings = fxManager.getAppSettings();
                            Intrinsics.checkExpressionValueIsNotNull(appSettings, "appSettings");
                            // Only the don't-save button maps to NEVER. Every other id, including
                            // the default save button or no selection at all, maps to EVER.
                            switch (SecurePasswordRegistLayout.this.securePasswordSaveTypeRadioGroup.getCheckedRadioButtonId()) {
                                case R.id.secure_password_dont_save:
                                    appSettings.setSecurePasswordSaveType(Dates.WithdrawPasswordSetting.NEVER);
                                    break;
                                default:
                                    appSettings.setSecurePasswordSaveType(Dates.WithdrawPasswordSetting.EVER);
                            }
                            // The save type is set before the PIN itself is stored.
                            appSettings.setSecurePassword(SecurePasswordRegistLayout.this.getContext(), securePassword);
                            AppContext.PasswordInfo info = SecurePasswordRegistLayout.this.mMainActivity.raptor.passwordInfo;
                            Intrinsics.checkExpressionValueIsNotNull(info, "mMainActivity.raptor.passwordInfo");
                            // The cached password info is marked dirty, and the menu is rebuilt
                            // after it so menu state reflects the new PIN.
                            info.markDirty();
                            SecurePasswordRegistLayout.this.getMainActivity().setupMenuList();
                            MainActivity mainActivity2 = SecurePasswordRegistLayout.this.mMainActivity;
                            Intrinsics.checkExpressionValueIsNotNull(mainActivity2, "mMainActivity");

                            String message = "暗証番号を登録しました。";
                            String closeLabel = SecurePasswordRegistLayout.this.getString(R.string.ALERTVIEW_BUTTON_CLOSE);
                            // Same close rule as the after-register button, without a second
                            // setupMenuList since the menu was rebuilt just above.
                            View.OnClickListener close = (new OnClickListener() {
                                public final void onClick(View view) {
                                    Runnable onClose = SecurePasswordRegistLayout.this.onClose;
                                    if (onClose != null) {
                                        onClose.run();
                                        if (onClose != null) {
                                            return;
                                        }
                                    }

                                    SecurePasswordRegistLayout.this.backToPreviousScreen((Bundle) null);
                                    Unit unit = Unit.INSTANCE;
                                }
                            });
                            // The success message goes through the error-dialog helper with a null
                            // title; pressing the close button runs the close listener.
                            mainActivity2.getHelper().showErrorDialog((String) null, message, closeLabel, close);
                        }
                    }));
                    return null;
                }
            })).setConsumer((Generator.Consumer) (new Generator.Consumer() {
                // Failure path for the request; the error object is turned into display text on
                // the UI thread.
                public final void func(final Object error) {
                    SecurePasswordRegistLayout.this.post((Runnable) (new Runnable() {
                        public final void run() {
                            SecurePasswordRegistLayout.this.hideProgress();
                            MainActivity mMainActivity = SecurePasswordRegistLayout.this.mMainActivity;
                            Intrinsics.checkExpressionValueIsNotNull(mMainActivity, "mMainActivity");

                            // AppContext.describeError supplies the dialog text, and the OK button
                            // has no listener, so the user stays on this screen and can retry.
                            String msg = AppContext.describeError(error);
                            mMainActivity.getHelper().showErrorDialog(SecurePasswordRegistLayout.this.getString(R.string.dialog_title_error),
                                    msg, SecurePasswordRegistLayout.this.getString(R.string.label_ok), (OnClickListener) null);
                        }
                    }));
                }
            }));
        }
    }

    /**
     * Stores the callback that the after-register button and the success dialog run instead of
     * backToPreviousScreen; a null argument fails the parameter check.
     */
    public final void setOnClose(Runnable onClose) {
        Intrinsics.checkParameterIsNotNull(onClose, "onClose");
        this.onClose = onClose;
    }
}
