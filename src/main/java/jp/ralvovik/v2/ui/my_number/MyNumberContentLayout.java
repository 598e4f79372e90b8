/*
 * Screen that asks the server for a one-time upload URL and opens it in the browser. The
 * constructor sets the screen options and styles the message and button from the inflated layout.
 * Tapping the button calls getOneTimeUrlImageUpload, which shows a progress dialog and sends the
 * request. Its callbacks close the dialog, then either open the returned URL and the menu or show
 * an error dialog. progressDialog is the state shared by the request, its callbacks and
 * hideProgress.
 */
package jp.ralvovik.v2.ui.my_number;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

/**
 * マイナンバー登録
 */
public class MyNumberContentLayout extends BaseContentGroupLayout{
	
	private AlertDialog progressDialog;

    public MyNumberContentLayout(MainActivity mainActivity) {
        super(mainActivity);
        setEnabledFXService(false);
        setRequireLogin(true);
        setRootScreenId(32);
        setTitle("マイナンバー登録");
        setShowSecondBar(false);
        setupView();
    }

    /**
     * マイナンバー登録
     */
    private void getOneTimeUrlImageUpload() {
        // Closing any dialog still showing first keeps a repeated tap from leaving an earlier
        // dialog that nothing would dismiss.
        hideProgress();
        progressDialog = this.mMainActivity.showProgress();        

        // サーバにデータを要求
        final WebClient.WebRequest request = this.mMainActivity.raptor.createRequest("/condor-server-ws/services/oneTimeService/getOneTimeUrlImageUpload");
        
        // リクエストを送り、応答を受け取る
        this.mMainActivity.raptor.request(request).thenApply(res -> {
            WebClient.HttpResponse response = (WebClient.HttpResponse) res;
            // Dialog and view work is posted to this view so it runs on the UI thread, whichever
            // thread delivers the response.
            MyNumberContentLayout.this.post(() -> {
                hideProgress();
                JSONObject jsonObject = response.parseJson();
                // optString returns an empty string if the key is absent, and then the browser is
                // not opened.
                final String oneTimeURL = jsonObject.optString("oneTimeURL");
                if (!oneTimeURL.isEmpty()) mMainActivity.getHelper().openUrlInBrowser(oneTimeURL);
                
                // The menu is opened whether or not a URL came back.
                openMenu();
            });
            return null;
        }).consumer = err -> {
            MyNumberContentLayout.this.post(() -> {
                hideProgress();
                mMainActivity.getHelper().showErrorDialog(MyNumberContentLayout.this.getString(R.string.dialog_title_error), AppContext.describeError(err), MyNumberContentLayout.this.getString(R.string.label_ok), null);
            });
        };
    }
    
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes a second call a no-op.
            progressDialog = null;
        }
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.my_number_contentlayout, null);
        return rootView;
    }

    void setupView() {
        TextView titleView = findViewById(R.id.launch_browser_message);
        // Each view is styled only if the inflated layout contains it.
        if (titleView != null) {
            getThemeManager().formatTextLabel(titleView);
            titleView.setText(getString(R.string.LAUNCH_BROWSER, AppConfig.getString("applicationName", "")));
        }

        Button launchButton = findViewById(R.id.launch_browser_button);
        if (launchButton != null) {
            getThemeManager().formatCurrencyPairSelectButton(launchButton);
            launchButton.setText(R.string.ALERTVIEW_BUTTON_PROCEES);

            launchButton.setOnClickListener((view)->getOneTimeUrlImageUpload());
        }
    }

}
