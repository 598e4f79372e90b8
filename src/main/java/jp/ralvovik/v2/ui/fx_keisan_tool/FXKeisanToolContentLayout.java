/*
 * A screen that loads a configured web page into a WebView and needs no login. The constructor
 * sets the screen flags, sets both screen ids to 51, and picks a title based on the companyId
 * config value. onCreateContentLayout builds and configures the WebView. Each onStartScreen shows
 * a progress dialog and loads the URL, and the dialog closes when the page finishes or the screen
 * pauses.
 */
package jp.ralvovik.v2.ui.fx_keisan_tool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.ralvovik.model.AppConfig;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

@SuppressLint("ViewConstructor")
public class FXKeisanToolContentLayout extends BaseContentGroupLayout {
    private AlertDialog progressDialog;
    private WebView webview;

    public FXKeisanToolContentLayout(MainActivity context) {
        super(context);
        setEnabledFXService(false);
        setRequireLogin(false);
        setShowSecondBar(false);
        setScreenId(51);
        setRootScreenId(51);

        // AppConfig.get is called with equals directly, so the companyId key must be present.
        boolean isCompanyId2 = AppConfig.get("companyId").equals("2");
        String title = isCompanyId2
                ? "\u58f2\u8cb7\u640d\u76ca\u30fb\uff9b\uff7d\uff76\uff6f\uff84\uff7c\uff90\uff6d\uff9a\uff70\uff7c\uff6e\uff9d"
                : "FX計算ツール";
        setTitle(title);
    }

    /**
     * Can be called any number of times: it dismisses only an existing dialog and then clears the
     * field, so later calls do nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        webview = new WebView(this.getContext());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);

        // Scale 1 with overview mode and a wide viewport makes the page start zoomed out to fit
        // its full width.
        webview.setInitialScale(1);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Closes the dialog that onStartScreen opened, once the page has finished loading.
                hideProgress();

                webview.requestLayout();
            }
        });

        webview.requestFocus(163);
        webview.getSettings().setDomStorageEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());

        return webview;
    }

    @Override
    public void onPauseScreen() {
        hideProgress();
    }

    @Override
    public void onStartScreen() {
        super.onStartScreen();
        // Any dialog left over from an earlier start is closed first, so the field never loses
        // track of a dialog that is still showing.
        hideProgress();

        progressDialog = getMainActivity().showProgress();
        // webview is created in onCreateContentLayout, so that method must have run before this
        // one.
        webview.loadUrl(AppConfig.get("fxKeisanToolURL").toString());
    }
}
