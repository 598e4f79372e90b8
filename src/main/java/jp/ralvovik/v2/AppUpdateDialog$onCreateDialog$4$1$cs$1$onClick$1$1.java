package jp.ralvovik.v2;

import android.content.Intent;
import android.net.Uri;

import jp.ralvovik.model.AppConfig;

import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;

import jp.ralvovik.util.Logger;

/**
 * Confirm listener for the new app link; confirming opens the store URL read from setting
 * "playStoreURLForNewApp" in a viewer, cancelling does nothing.
 */
public final class AppUpdateDialog$onCreateDialog$4$1$cs$1$onClick$1$1 implements ConfirmDialogListener {
    final AppUpdateDialog dialog;

    @Override
    public void onCancelAction() {
    }

    public AppUpdateDialog$onCreateDialog$4$1$cs$1$onClick$1$1(AppUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onConfirmAction() {
        AppUpdateDialog appUpdateDialog = this.dialog;
        String playstoreURLString = AppConfig.getStringOrNull("playStoreURLForNewApp");
        Uri playstoreURL = Uri.parse(playstoreURLString);
        // Starting the view intent can throw when no app handles the URL; the failure is logged
        // and the dialog stays open.
        try {
            appUpdateDialog.startActivity(new Intent("android.intent.action.VIEW", playstoreURL));
        } catch (Exception e) {
            Logger.errorWithThrowable("AppUpdate", "failed to open play store. url -> " + playstoreURL, e);
        }
    }
}
