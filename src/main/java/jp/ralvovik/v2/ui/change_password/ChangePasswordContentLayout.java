/*
 * Shows a screen for changing the login password. The constructor configures the screen and binds
 * three masked input fields, a guide label and an execute button. Tapping the button checks the
 * fields locally in a fixed order and shows the first failing message. When every check passes, it
 * sends the old and new passwords inside a passwordChangeDto to the server. A success dialog
 * clears the fields when acknowledged, and a failure shows the server error. The progress dialog
 * field is also dismissed when the screen is paused or destroyed.
 */
package jp.ralvovik.v2.ui.change_password;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.orderform.Validation;
import jp.ralvovik.v2.theme.CustomizeButton;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.layout.SecureEditTextView;

@SuppressLint("ViewConstructor")
public class ChangePasswordContentLayout extends BaseContentGroupLayout implements View.OnClickListener {
    private View view;
    private EditText editNewPassword;
    private EditText editNewPasswordConfirm;
    private EditText editOldPassword;
    /**
     * The minimum length is enforced only on the new password, when the button is tapped. The
     * maximum length is enforced on all three fields while typing, through the LengthFilter.
     */
    private static final int PASSWORD_MIN_LENGTH = 8;
    private static final int PASSWORD_MAX_LENGTH = 13;
    private AlertDialog progressDlg = null;

    public ChangePasswordContentLayout(MainActivity mainAct) {
        super(mainAct);

        // init screen settings
        this.setRequireLogin(true);
        this.setEnabledTopRightBtn(false);
        this.setShowSecondBar(false);
        this.setTitle(R.string.MENUITEM_CHANGE_PASSWORD);
        this.setRootScreenId(48);
        // Expects view to have been assigned already by onCreateContentLayout. If it is still
        // null, setupView fails on its first findViewById.
        setupView(this.view);
    }

    private void changePassword(String oldPass, String newPass) {
        // Dismisses any earlier progress dialog before opening a new one, so the field always
        // refers to the dialog that is visible.
        hideProgress();
        progressDlg = mMainActivity.showProgress();
        final ChangePasswordContentLayout self = this;

        final AppContext manager = mMainActivity.raptor;
        // build request
        WebClient.WebRequest webTrade = manager.createRequest("/condor-server-ws/services/passwordChangeService/update");
        JsonBuilders.JsonObjectBuilder passwordChangeDto = new JsonBuilders.JsonObjectBuilder();
        passwordChangeDto.putString("loginPasswordOld", oldPass);
        // Only one copy of the new password is sent. The confirmation field is compared locally
        // and never leaves the device.
        passwordChangeDto.putString("loginPasswordNew1", newPass);

        webTrade.body.putObject("passwordChangeDto", passwordChangeDto);
        manager.request(webTrade)
                .thenApply(res -> {
                    post(() -> {
                        hideProgress();
                        // The success message reuses the error-dialog helper with no title. Its
                        // button callback empties and unfocuses all three fields.
                        self.showErrorDialog(null, getString(R.string.MESSAGE_CHANGE_PASSWORD_DONE), getString(R.string.label_ok), (v) -> {
                            self.clear();
                        });
                    });
                    return null;
                })
                .consumer = err -> post(() -> {
                    hideProgress();
                    // The server error text comes from AppContext.describeError, shown with a
                    // close button and no title.
                    mMainActivity.getHelper().showErrorDialog(null, AppContext.describeError(err), getString(R.string.label_close), null);
                });
    }

    private void clear() {
        // Clears the old, new and confirmation fields in that order. Each one also loses focus, so
        // no caret is left in a cleared field.
        EditText[] editTexts = {editOldPassword, editNewPassword, editNewPasswordConfirm};
        for (EditText editText : editTexts) {
            editText.setText("");
            editText.clearFocus();
        }
    }

    private void hideProgress() {
        if (progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    private void setupView(View viewChild) {
        //custom border with theme config
        CustomizeButton customizeButton = new CustomizeButton();
        // Gives the table a bordered background, with the stroke colour taken from the theme's
        // MENU_BACKGROUND_COLOR key.
        Drawable backgroundLayer = customizeButton.getDrawableHaveBorder(3,
                getThemeManager().getColorFromKey("MENU_BACKGROUND_COLOR"), 0);
        viewChild.findViewById(R.id.table).setBackground(backgroundLayer);

        //1. password fields
        editOldPassword = ((SecureEditTextView) viewChild.findViewById(R.id.text_old_password_view)).getEditText();
        // Input past 13 characters, typed or pasted, is truncated by the filter, so the server
        // never receives a longer value.
        editOldPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_MAX_LENGTH)});
        editOldPassword.setSelectAllOnFocus(true);
        // Stops the keyboard from switching to full-screen extract mode, which keeps the masked
        // field itself visible while typing.
        editOldPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        editNewPassword = ((SecureEditTextView) viewChild.findViewById(R.id.text_new_password_view)).getEditText();
        editNewPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_MAX_LENGTH)});
        editNewPassword.setSelectAllOnFocus(true);
        editNewPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        editNewPasswordConfirm = ((SecureEditTextView) viewChild.findViewById(R.id.text_new_password_confirm_view)).getEditText();
        editNewPasswordConfirm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_MAX_LENGTH)});
        editNewPasswordConfirm.setSelectAllOnFocus(true);
        editNewPasswordConfirm.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        //2 label
        TextView textViewPass = (TextView) viewChild.findViewById(R.id.text_message);
        // The guide text is formatted with both limits, 8 and 13, so it always agrees with the
        // constants used for validation.
        String labelGuide = getResources().getString(R.string.MESSAGE_CHANGE_PASSWORD_GUIDE, PASSWORD_MIN_LENGTH, PASSWORD_MAX_LENGTH);
        textViewPass.setText(labelGuide);
        TextView textViewPassCfd = (TextView) viewChild.findViewById(R.id.text_message_cfd);
        String labelPassCfd = getResources().getString(R.string.MESSAGE_CHANGE_PASSWORD_CFD);
        textViewPassCfd.setText(labelPassCfd);
        // The CFD note is hidden unless the app configuration sets showPwChgCfdMsg. It defaults to
        // false.
        Boolean isShowPwChgCfdMsg = AppConfig.getBoolean("showPwChgCfdMsg", Boolean.FALSE);
        if (isShowPwChgCfdMsg) {
            textViewPassCfd.setVisibility(View.VISIBLE);
        } else {
            textViewPassCfd.setVisibility(View.GONE);
        }

        //3 button
        Button actionButton = (Button) viewChild.findViewById(R.id.button_execute);
        ThemeManager themeManager = this.getThemeManager();
        themeManager.formatOrderExecutionButton(actionButton);

        //4 button click
        actionButton.setOnClickListener((v) -> {
            try {
                // The checks run in order, and the first failure throws and shows its message. For
                // example, with every field filled, a 6-character new password fails the
                // minimum-length check. The mismatch check after it is then never reached. The old
                // password only has to be non-empty.
                Validation.validateTrue(editOldPassword.getText().length() > 0, getString(R.string.VALIDATE_REQUIRED_OLD_PASSWORD));
                Validation.validateTrue(editNewPassword.getText().length() > 0, getString(R.string.VALIDATE_REQUIRED_NEW_PASSWORD));
                Validation.validateTrue(editNewPasswordConfirm.getText().length() > 0, getString(R.string.VALIDATE_REQUIRED_NEW_PASSWORD_CONFIRM));
                Validation.validateTrue(editNewPassword.getText().length() >= PASSWORD_MIN_LENGTH, getString(R.string.VALIDATE_MIN_LENGTH_NEW_PASSWORD, PASSWORD_MIN_LENGTH));
                // The fields are compared as Strings, because their Editable contents do not
                // compare by text.
                Validation.validateTrue(editNewPassword.getText().toString().equals(editNewPasswordConfirm.getText().toString()), getString(R.string.VALIDATE_NOT_SAME_NEW_PASSWORD));
                changePassword(editOldPassword.getText().toString(), editNewPassword.getText().toString());
            } catch (Validation.ValidateException e) {
                showErrorDialog(null, e.getMessage(), getString(R.string.label_close), null);
            }
        });
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.change_password, null);
        return view;
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Dismissing the dialog on pause keeps a progress dialog from lingering while the screen
        // is not shown. A response that arrives later calls hideProgress again harmlessly.
        hideProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgress();
    }
}
