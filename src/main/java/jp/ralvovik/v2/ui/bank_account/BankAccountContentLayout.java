/*
 * Shows a login-only screen with a message and a button that fetches a one-time URL from the
 * server and opens it in an external browser. The constructor sets the screen flags and then fills
 * the inflated views in setupView; a button tap runs getOneTimeUrlBankAccount. That method shows a
 * progress dialog, sends the request, and on either result posts back to the view to hide the
 * dialog and then launch the browser or show an error dialog. The progressDialog field is shared
 * by the request start and both callbacks.
 */
package jp.ralvovik.v2.ui.bank_account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

public class BankAccountContentLayout extends BaseContentGroupLayout {
    /**
     * Holds the progress dialog now on screen; hideProgress dismisses it and clears the field, so
     * at most one dialog is tracked at a time.
     */
    private AlertDialog progressDialog;

    public BankAccountContentLayout(MainActivity mainActivity) {
        super(mainActivity);

        setEnabledFXService(false);
        setRequireLogin(true);
        setRootScreenId(33);
        setTitle("登録情報");
        setShowSecondBar(false);

        // Runs after the screen flags are set; it looks views up by id, so views that are not
        // found are skipped rather than configured.
        setupView();
    }

    @Override
    public View onCreateContentLayout(Bundle extras) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return inflater.inflate(R.layout.bank_account_view_layout, null);
    }

    void setupView() {
        TextView launchBrowserMessage = findViewById(R.id.launch_browser_message);
        if(launchBrowserMessage != null) {
            getThemeManager().formatTextLabel(launchBrowserMessage);
            // The message is formatted with the configured application name, or an empty string
            // when that key is absent.
            launchBrowserMessage.setText(getString(R.string.LAUNCH_BROWSER, AppConfig.getString("applicationName", "")));
        }

        Button launchBrowserButton = findViewById(R.id.launch_browser_button);
        if(launchBrowserButton != null) {
            getThemeManager().formatCurrencyPairSelectButton(launchBrowserButton);
            launchBrowserButton.setText(R.string.ALERTVIEW_BUTTON_PROCEES);
            launchBrowserButton.setOnClickListener(v -> {
                getOneTimeUrlBankAccount();
            });
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void getOneTimeUrlBankAccount() {
        // Dismissing any earlier dialog first means a repeated tap replaces the tracked dialog
        // instead of losing a reference to it.
        hideProgress();
        progressDialog = mMainActivity.showProgress();
        BankAccountContentLayout that = this;
        mMainActivity.raptor.request(mMainActivity.raptor.createRequest("/condor-server-ws/services/oneTimeService/getOneTimeUrlBankAccount")).thenApply(o -> {
            // post queues the work on the view's UI thread, so dismissing the dialog and starting
            // the activity do not run on the callback's thread.
            this.post(() -> {
                hideProgress();
                WebClient.HttpResponse response = (WebClient.HttpResponse) o;
                // An absent "oneTimeURL" gives an empty string, in which case no browser intent
                // is started.
                String url = response.parseJson().optString("oneTimeURL");
                if (url.isEmpty()) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                that.getContext().startActivity(intent);
                that.openMenu();
            });
            // The value returned from thenApply is not used; null only satisfies the function's
            // return type.
            return null;
        }).consumer = o -> {
            this.post(() -> {
                hideProgress();
                mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error),
                        AppContext.describeError(o), getString(R.string.label_ok), null);
            });
        };
    }
}
