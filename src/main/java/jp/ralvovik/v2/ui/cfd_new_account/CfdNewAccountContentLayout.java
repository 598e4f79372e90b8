/*
 * Shows a screen that opens the CFD account-opening page in an external browser. The constructor
 * sets up the screen and then wires the proceed button. Tapping the button asks the server for a
 * one-time URL and shows a progress dialog while it waits. On success the URL is opened with an
 * ACTION_VIEW intent and the screen returns to the menu. On failure an error dialog appears. The
 * progressDialog field holds the one dialog that is open, so each path dismisses it before showing
 * anything else.
 */
package jp.ralvovik.v2.ui.cfd_new_account;

import android.annotation.SuppressLint;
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

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class CfdNewAccountContentLayout extends BaseContentGroupLayout {
    private AlertDialog progressDialog;

    public CfdNewAccountContentLayout(MainActivity mainAct) {
        super(mainAct);
        this.setEnabledFXService(false);
        this.setRequireLogin(true);
        this.setRootScreenId(58);
        this.setTitle(getString(R.string.MENUITEM_CFD_NEW_ACCOUNT));
        this.setShowSecondBar(false);

        // Runs after the base settings above, so the view lookups inside setupView see the screen
        // as configured.
        setupView();
    }
    private void getOneTimeUrlCfdNewAccount() {
        // Dismisses any earlier dialog first, so a repeated tap does not lose a dialog reference
        // when the field is overwritten.
        hideProgress();
        progressDialog = mMainActivity.showProgress();

        final AppContext manager = mMainActivity.raptor;
        final CfdNewAccountContentLayout self = this;

        WebClient.WebRequest webTrade = manager.createRequest("/condor-server-ws/services/oneTimeService/getOneTimeUrlCfdOpenAccount");
        manager.request(webTrade)
                .thenApply(res -> {
                    // The response may arrive off the UI thread, so View.post moves the dialog and
                    // intent work onto this view's message queue.
                    post(() -> {
                        hideProgress();
                        WebClient.HttpResponse tradeRet = (WebClient.HttpResponse)res;
                        JSONObject jsonObject = tradeRet.parseJson();
                        // optString gives an empty string when "oneTimeURL" is absent, in which
                        // case no browser intent is started.
                        String url = jsonObject.optString("oneTimeURL");
                        if (!url.isEmpty()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            getContext().startActivity(intent);
                        }

                        // Returns to the menu whether or not a URL was found, so the user is never
                        // left on this screen after a successful call.
                        self.openMenu();
                    });
                    return null;
                })
                .consumer = err -> post(() -> {
                    hideProgress();
                    mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error),
                            AppContext.describeError(err),
                            getString(R.string.label_ok),
                            null);
                });
    }
    /**
     * Safe to call repeatedly: it does nothing when no dialog is open and nulls the field after
     * dismissing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so layout parameters from the XML root are not applied here.
        return inflater.inflate(R.layout.cfd_new_account, null);

    }

    void setupView() {
        TextView msg = (TextView) findViewById(R.id.launch_browser_message);
        // Each view is looked up and skipped when absent, so a layout without the message or the
        // button does not throw.
        if (msg != null) {
            getThemeManager().formatTextLabel(msg);
            msg.setText(getString(
                    R.string.LAUNCH_BROWSER,
                    AppConfig.getStringOrNull("applicationName")));
        }

        Button launchBrowserBtn = (Button) findViewById(R.id.launch_browser_button);
        if (launchBrowserBtn != null) {
            getThemeManager().formatCurrencyPairSelectButton(launchBrowserBtn);
            launchBrowserBtn.setText(R.string.ALERTVIEW_BUTTON_PROCEES);
            launchBrowserBtn.setOnClickListener(v -> {
                getOneTimeUrlCfdNewAccount();
            });
        }
    }
}
