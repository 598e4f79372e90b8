/*
 * Shows a market news web page inside the app, with back and forward image buttons added to the
 * top-right bar. The WebView is created in onCreateContentLayout and gets its first URL in
 * onStartScreen from the marketNaviURL configuration value. The inner WebViewClient drives the
 * shared state. It shows a progress dialog when a page starts and dismisses it when the page
 * finishes, refreshing both navigation buttons' enabled state and images. It also hands MP3
 * resources to an external player and YouTube links to the browser.
 */
package jp.ralvovik.v2.ui.market_navi;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.welsavex.lib.views.ProgressDialog;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

@SuppressLint("ViewConstructor")
public class MarketNaviContentLayout extends BaseContentGroupLayout implements View.OnClickListener {

    /** ブラウザ表示用のWeb ビュー*/
    private WebView 				mWebview;
    private ProgressDialog			mProgress;
    private ImageView			mBackImg;
    private ImageView			mForwardImg;

    public MarketNaviContentLayout(MainActivity activity) {
        super(activity);
        setEnabledFXService(false);
        setRequireLogin(true);
        setRootScreenId(16);
        setTitle(AppConfig.getString("marketNaviTitle", ""));
        // The navigation bar is built here, before the WebView exists, and both buttons start
        // disabled until the first page finishes.
        setupTopRightBar();
        setShowSecondBar(false);

    }

    /**
     * onPageStarted,onLoadResource用のインターフェース実装
     */
    class MyWebViewClient extends WebViewClient {


        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            dismissProgressDlgL();
            // Called for each finished load; the button states are recomputed from the WebView's
            // own history, so they stay correct after in-page navigation as well as button
            // presses.
            mWebview.requestLayout();
            if(view.canGoBack()) {
                mBackImg.setEnabled(true);
                mBackImg.setImageResource(R.drawable.barbutton_back);
            }else {
                mBackImg.setEnabled(false);
                mBackImg.setImageResource(R.drawable.barbutton_back_disable);
            }

            if(view.canGoForward()) {
                mForwardImg.setEnabled(true);
                mForwardImg.setImageResource(R.drawable.barbutton_forward);
            }else {
                mForwardImg.setEnabled(false);
                mForwardImg.setImageResource(R.drawable.barbutton_forward_disable);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // Only one progress dialog is shown at a time; a second onPageStarted while one is
            // tracked does nothing.
            if (mProgress != null) { return; }

            mProgress = displayProgressDlgL();
            mProgress.setCancelable(false);
            mProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                    // The back key closes the dialog and stops the current load, even though the
                    // dialog cannot be cancelled by touch; other keys pass through.
                    if (keyCode == KeyEvent.KEYCODE_BACK ) {
                        dialog.dismiss() ;
                        mWebview.stopLoading();
                        return true ;
                    }
                    return false ;
                }
            });
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            // URLに「.mp3」があれば音声再生

            if (url.matches("^https?.+\\.mp3$")) {
                final Uri uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setDataAndType(uri, "audio/mp3");

                try {
                    getMainActivity().startActivity(intent);

                } catch(final ActivityNotFoundException e) {
                    // When no app can play the audio, an error dialog with a close button is
                    // shown, posted to the UI thread; the WebView still goes back afterwards.
                    getMainActivity().runOnUiThread( new Runnable() { @Override public void run() {
                        // フォアグランドで実行するコード
                        getMainActivity().getHelper().showErrorDialog(null,
                                getMainActivity().getString(R.string.error_no_audio_player),
                                getMainActivity().getString(R.string.ALERTVIEW_BUTTON_CLOSE), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                    } });
                }

                // 再生後にWebViewを戻す
                view.goBack();
            }
        }

        /**
         * youtube.comのみ外部ブラウザに逃がす
         * @param view WebView
         * @param url URL
         * @return appOverride true=ブラウザ, false=アプリ内webview
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Stays false unless the host matches, so a URL that cannot be parsed falls through to
            // the default handling.
            boolean override = false;

            try {
                final URL u = new URL(url);
                final String host = u.getHost();
                // The host is lowercased first, so m.YouTube.com and youtube.com both end with
                // youtube.com and open in the external browser.
                if (host.toLowerCase().endsWith("youtube.com")) {
                    mMainActivity.getHelper().openUrlInBrowser(url);
                    override = true;
                }
            } catch (MalformedURLException e) {
            }
            // Returning true tells the WebView not to load the URL itself; otherwise the base
            // class decides.
            return override || super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Clearing the field after dismissing lets the next onPageStarted create a fresh dialog.
     */
    private void dismissProgressDlgL() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Any dialog still tracked is dismissed before a new one replaces it in the field, so two
     * dialogs do not stay open.
     */
    private ProgressDialog displayProgressDlgL() {
        if (mProgress != null) {
            mProgress.dismiss();
        }

        mProgress = new ProgressDialog(getMainActivity());
        mProgress.setCancelable(false);
        // The dialog is only shown while the activity is alive, but it is returned and kept either
        // way, so callers can configure it safely.
        if (getMainActivity().isDestroyedActivity() == false) {
            mProgress.show();
        }

        return mProgress;
    }

    private void setupTopRightBar() {

        final View v = LayoutInflater.from(getContext()).inflate(R.layout.market_navi_bottom_bar, null);
        mBackImg = (ImageView) v.findViewById(R.id.img_back);
        mBackImg.setOnClickListener(this);
        mForwardImg = (ImageView) v.findViewById(R.id.img_forward);
        mForwardImg.setOnClickListener(this);

        mBackImg.setEnabled(false);
        mBackImg.setImageResource(R.drawable.barbutton_back_disable);
        mForwardImg.setEnabled(false);
        mForwardImg.setImageResource(R.drawable.barbutton_forward_disable);

        addLayoutToRightTopBar(v);
    }

    /**
     * A press does nothing when the WebView has no history in that direction.
     */
    @Override
    public void onClick(View v) {    	// 画像ボタンタッチのコールバック

        if (v.getId() == R.id.img_back) {
            if (mWebview.canGoBack()) {
                mWebview.goBack();
                return;
            }
        } else if (v.getId() == R.id.img_forward) {
            if (mWebview.canGoForward()) {
                mWebview.goForward();
                return;
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        // create webview
        mWebview = new WebView(getContext());
        // JavaScript is enabled, and the wide viewport and overview mode make the page scale to
        // the screen width.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setUseWideViewPort(true);        //　全画面表示
        mWebview.getSettings().setLoadWithOverviewMode(true);   //　ぴったりサイズ
        mWebview.setWebViewClient(new MyWebViewClient() {
        });
        // ソフトウェアレイヤーで描画する
        mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE,  new Paint());
        return mWebview;
    }

    @Override
    public void onStartScreen() {
        super.onStartScreen();

        // No page is loaded when the configuration gives no URL, leaving the WebView blank.
        final Uri uri = AppConfig.getUri("marketNaviURL");
        if (uri != null) {
            mWebview.loadUrl(uri.toString());  // 初回のロード
        }
    }

}
