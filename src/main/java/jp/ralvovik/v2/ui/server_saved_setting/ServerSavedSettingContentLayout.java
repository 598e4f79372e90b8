/*
 * Settings screen that sends the user to a browser to manage server-saved settings. The
 * constructor configures the screen and wires its button. A press shows a progress dialog and asks
 * the server for a one-time URL. When the reply arrives, the dialog is dismissed, the URL is
 * opened with a view intent, and the menu is opened; on failure the dialog is dismissed and an
 * error dialog is shown. The progress dialog lives in a field, so each step can dismiss whatever
 * is currently showing.
 */
package jp.ralvovik.v2.ui.server_saved_setting;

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

@SuppressLint("ViewConstructor")
public class ServerSavedSettingContentLayout extends BaseContentGroupLayout {

    private AlertDialog progressDialog;

    public ServerSavedSettingContentLayout(MainActivity activity) {
        super(activity);

        // The screen needs a login, sits under root screen id 29, and hides the second bar.
        setEnabledFXService(false);
        setRequireLogin(true);
        setRootScreenId(29);
        setTitle(getString(R.string.SETTING_LABEL_SERVER_SAVED));
        setShowSecondBar(false);

        setupView();
    }

    private void getOneTimeUrlServerSavedSetting() {
        // Any dialog still showing is dismissed before the field is overwritten, so repeated
        // presses do not leave one open.
        hideProgress();
        progressDialog = mMainActivity.showProgress();

        WebClient.WebRequest request = mMainActivity.raptor.createRequest("/condor-server-ws/services/oneTimeService/getOneTimeUrlServerSavedSetting");
        mMainActivity.raptor.request(request)
                .thenApply(response -> {
                    // The UI work is posted onto this view's message queue rather than run inside
                    // the request callback.
                    post(() -> {
                        hideProgress();
                        // A missing oneTimeURL key gives an empty string, in which case no
                        // browser intent is started.
                        String url = ((WebClient.HttpResponse) response).parseJson().optString("oneTimeURL");
                        if (!url.isEmpty()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            getContext().startActivity(intent);
                        }

                        // The menu is opened even when no URL came back and no browser was
                        // started.
                        openMenu();
                    });
                    // The value returned from thenApply is not used by anything here.
                    return null;
                })
                .consumer = error -> post(() -> {
                    hideProgress();
                    mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error),
                            AppContext.describeError(error), getString(R.string.label_ok), null);
                });
    }

    /**
     * Safe to call when nothing is showing; clearing the field makes a second call a no-op.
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
        return inflater.inflate(R.layout.server_saved_setting, null);
    }

    void setupView() {
        TextView launchBrowserText = (TextView) findViewById(R.id.launch_browser_message);
        // A view missing from the inflated layout is skipped rather than formatted.
        if (launchBrowserText != null) {
            getThemeManager().formatTextLabel(launchBrowserText);
            // The application name from the configuration is filled into the launch message.
            launchBrowserText.setText(getString(R.string.LAUNCH_BROWSER, AppConfig.getStringOrNull("applicationName")));
        }

        Button launchBrowserBtn = (Button) findViewById(R.id.launch_browser_button);
        if (launchBrowserBtn != null) {
            getThemeManager().formatCurrencyPairSelectButton(launchBrowserBtn);
            launchBrowserBtn.setText(R.string.ALERTVIEW_BUTTON_PROCEES);
            launchBrowserBtn.setOnClickListener(v -> {
                getOneTimeUrlServerSavedSetting();
            });
        }
    }
}
