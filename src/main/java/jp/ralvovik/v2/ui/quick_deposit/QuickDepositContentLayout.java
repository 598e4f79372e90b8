/*
 * Lets a logged-in user start a deposit in the external browser: the button built in setupView
 * requests a one-time deposit URL from the server and opens it with an ACTION_VIEW intent. A
 * progress dialog, held in progressDialog, covers the request and is dismissed on success or
 * failure.
 */
package jp.ralvovik.v2.ui.quick_deposit;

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
import jp.ralvovik.model.WebClient.HttpResponse;
import jp.ralvovik.model.WebClient.WebRequest;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

@SuppressLint("ViewConstructor")
public class QuickDepositContentLayout extends BaseContentGroupLayout {

    /**
     * The dialog currently shown for a request, or null; hideProgress dismisses it and clears the
     * field.
     */
    private AlertDialog progressDialog;

    public QuickDepositContentLayout(MainActivity mainActivity) {
        super(mainActivity);
        setEnabledFXService(false);
        setRequireLogin(true);
        setRootScreenId(24);
        setTitle(getString(R.string.MENUITEM_QUICK_DEPOSIT));
        setShowSecondBar(false);

        setupView();
    }

    /**
     * Sends the request and handles the reply on the UI thread; on success it opens the browser
     * and returns to the menu, and on failure it shows an error dialog and stays on this screen.
     */
    private void getOneTimeUrlDeposit() {
        // Dismisses any dialog from an earlier tap first, so a second tap does not leave an
        // orphaned dialog that nothing can dismiss.
        hideProgress();
        progressDialog = mMainActivity.showProgress();
        WebRequest request = mMainActivity.raptor.createRequest("/condor-server-ws/services/oneTimeService/getOneTimeUrlDeposit");
        mMainActivity.raptor.request(request).thenApply(response -> {
            // The reply is handed to the view with post, so the dialog, intent and menu calls run
            // on the UI thread.
            post(() -> {
                hideProgress();
                // A missing "oneTimeURL" key gives an empty string, in which case no browser
                // intent is started.
                String url = ((HttpResponse) response).parseJson().optString("oneTimeURL");
                if (!url.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);
                }
                // The menu opens even when no URL came back.
                openMenu();
            });
            return null;
        }).consumer = error -> post(() -> {
            hideProgress();
            mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error), AppContext.describeError(error), getString(R.string.label_ok), null);
        });
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public View onCreateContentLayout(Bundle bundle) {
        return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.quick_deposit, null);
    }

    /**
     * Each view is looked up and styled only if the inflated layout contains it; the message takes
     * the application name from AppConfig, or an empty string if it is not set.
     */
    void setupView() {
        TextView tvMessage = (TextView) findViewById(R.id.quick_deposit_message);
        if (tvMessage != null) {
            getThemeManager().formatTextLabel(tvMessage);
            tvMessage.setText(getString(R.string.LAUNCH_BROWSER, AppConfig.getString("applicationName", "")));
        }

        Button btnLaunchBrowser = (Button) findViewById(R.id.launch_browser_button);
        if (btnLaunchBrowser != null) {
            getThemeManager().formatCurrencyPairSelectButton(btnLaunchBrowser);
            btnLaunchBrowser.setText(R.string.ALERTVIEW_BUTTON_PROCEES);
            btnLaunchBrowser.setOnClickListener(view -> getOneTimeUrlDeposit());
        }
    }
}
