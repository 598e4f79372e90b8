package jp.ralvovik.v2;

import android.content.Intent;
import android.net.Uri;

import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;

import jp.ralvovik.util.Logger;

/**
 * Confirm listener for the opinion box link; confirming opens the form page in a browser,
 * cancelling does nothing.
 */
public final class AppUpdateDialog$onCreateDialog$5$2$cs$1$onClick$1$1 implements ConfirmDialogListener {
    final AppUpdateDialog dialog;

    @Override
    public void onCancelAction() {
    }

    public AppUpdateDialog$onCreateDialog$5$2$cs$1$onClick$1$1(AppUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onConfirmAction() {
        AppUpdateDialog appUpdateDialog = this.dialog;
        Uri opinionURL = Uri.parse("https://forms.example/form/opinion/form.cgi");
        // Opening the browser may fail when no app can handle the URL; the error is only logged.
        try {
            appUpdateDialog.startActivity(new Intent("android.intent.action.VIEW", opinionURL));
        } catch (Exception e) {
            Logger.errorWithThrowable("AppUpdate", "failed to open browser. url -> " + opinionURL, e);
        }
    }
}
