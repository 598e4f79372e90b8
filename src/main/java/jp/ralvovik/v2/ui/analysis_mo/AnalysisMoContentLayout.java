/*
 * Shows a web page inside a content screen, with back and forward image buttons in an added bar.
 * The constructor builds that bar with both buttons disabled, onCreateContentLayout creates the
 * WebView, and onStartScreen loads the URL read from AppConfig. While a page loads, the WebView
 * client keeps one non-cancelable progress dialog in mProgress. When the page finishes, it closes
 * the dialog and enables each button only if the WebView can go that way. onClick and
 * onStartScreen both use mWebview, so they must run after onCreateContentLayout.
 */
package jp.ralvovik.v2.ui.analysis_mo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.welsavex.lib.views.ProgressDialog;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

/**
 * 市場分析
 */
@SuppressLint("ViewConstructor")
public class AnalysisMoContentLayout extends BaseContentGroupLayout 
	implements View.OnClickListener{
		
	//プログレスダイアログ
	private ProgressDialog mProgress;
	
	/**
	 * Created in onCreateContentLayout, then read by onClick, the WebView client and
	 * onStartScreen.
	 */
	private WebView mWebview;
	/**
	 * Enabled state and image are always switched together for each button.
	 */
	private ImageView mBackImg;
	private ImageView mForwardImg;
	
	/**
	 * コンストラクタ
	 */
	public AnalysisMoContentLayout(MainActivity mainActivity) {
		super(mainActivity);
		setEnabledFXService(false);
        setRequireLogin(false);			
        setShowSecondBar(false);				// 2段目バーの表示/非表示
     
        setRootScreenId(16);
        // Picks the title from the companyId setting: the value "2" selects the first title, and
        // every other value selects the second.
        if(AppConfig.getStringOrNull("companyId").equals("2")){
        	setTitle("勝利へのあゆみ");
        }else{
        	setTitle("ORBIT 分析ノート");
        }
        setupBottomBar();
	}

	/**
	 * プログレスダイアログを消去
	 */
	private void dismissProgressDlgL() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
	
	/**
	 * プログレスダイアログを表示
	 */
	private ProgressDialog displayProgressDlgL() {
		// Dismisses any earlier dialog so at most one is on screen. The new dialog is stored and
		// returned even when the activity is destroyed, in which case it is never shown.
		if (mProgress != null) {
			mProgress.dismiss();		
		}
		mProgress = new ProgressDialog(getMainActivity());
		mProgress.setCancelable(false);
		if (getMainActivity().isDestroyedActivity() == false) {
			mProgress.show();
		}		
		return mProgress;		
	}
	
	private void setupBottomBar() {
		Context context = getContext();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View bottomBarView = layoutInflater.inflate(R.layout.market_navi_bottom_bar, null);	
		
		//戻るボタン
        mBackImg = (ImageView)bottomBarView.findViewById(R.id.img_back);
        mBackImg.setOnClickListener(this);
		//進むボタン
        mForwardImg = (ImageView)bottomBarView.findViewById(R.id.img_forward);
        mForwardImg.setOnClickListener(this);
        // Both buttons start disabled, and onPageFinished is the only place that enables them.
        mBackImg.setEnabled(false);
        mBackImg.setImageResource(R.drawable.barbutton_back_disable);
        mForwardImg.setEnabled(false);
        mForwardImg.setImageResource(R.drawable.barbutton_forward_disable);
        //追加
        addLayoutToLeftSecondBar(bottomBarView);
	}

    @Override
    public void onClick(View v) {
		if(v.getId()==R.id.img_back){
			// canGoBack and canGoForward guard each step, so a click with no history in that
			// direction does nothing.
			if (mWebview.canGoBack()) {
				mWebview.goBack();
			}
		}
		else if(v.getId()==R.id.img_forward){
			if (mWebview.canGoForward()) {
				mWebview.goForward();
			}
		}
    }

	/**
	 * コンテンツ（WebView）の生成
	 */
	@SuppressLint("SetJavaScriptEnabled") @Override
	public View onCreateContentLayout(Bundle bundle) {
		mWebview = new WebView(getContext());
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setLoadWithOverviewMode(true); //WEBビューにWEBページをフィットサイズで表示する
		mWebview.getSettings().setUseWideViewPort(true); //viewportの指定を有効にする
		mWebview.setInitialScale(1);
		
		mWebview.getSettings().setBuiltInZoomControls(true);
		mWebview.getSettings().setSupportZoom(true);
		
		mWebview.setWebViewClient(new MyWebViewClient());
		mWebview.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
		mWebview.getSettings().setDomStorageEnabled(true); //localstrage使えるようにするため

		mWebview.setWebChromeClient(new WebChromeClient());
		mWebview.getSettings().setLoadsImagesAutomatically(true);
		mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		
		return mWebview;
	}

	/**
	 * Ties the progress dialog and the back/forward button state to page-load events.
	 */
	class MyWebViewClient extends WebViewClient {
		private MyWebViewClient() {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Clears mProgress along with the dialog, so the next navigation opens a fresh one.
			dismissProgressDlgL();
			mWebview.requestLayout();
			//戻るボタン
			if (view.canGoBack()) {
				mBackImg.setEnabled(true);
				mBackImg.setImageResource(R.drawable.barbutton_back);
			}
			else {
				mBackImg.setEnabled(false);
				mBackImg.setImageResource(R.drawable.barbutton_back_disable);
			}
			//進むボタン
			if (view.canGoForward()) {
				mForwardImg.setEnabled(true);
				mForwardImg.setImageResource(R.drawable.barbutton_forward);
			}
			else {
				mForwardImg.setEnabled(false);
				mForwardImg.setImageResource(R.drawable.barbutton_forward_disable);
			}
		}
			
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			//既に表示されている場合は、進捗バー表示しない
			if (mProgress != null) {
				return; 
			}
			// displayProgressDlgL already assigns mProgress and makes it non-cancelable, so the
			// key listener here is what still lets Back close it.
			mProgress = displayProgressDlgL();
			mProgress.setCancelable(false);
			mProgress.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
		            // Back closes the dialog, stops loading and consumes the key, while other keys
		            // return false and keep the dialog's default handling.
		            if (keyCode == KeyEvent.KEYCODE_BACK) {
		                dialog.dismiss();
		                mWebview.stopLoading();
		                return true;
		            }
		            return false;
				}
			});
		}
	}

	/**
	 * 画面遷移後の処理
	 * ウェブの表示
	 */
	@Override 
	public void onStartScreen() {
		super.onStartScreen();
		// Loads only when the analysysMoURL setting yields a Uri; when it returns null, the
		// WebView stays empty.
		Uri uri = AppConfig.getUri("analysysMoURL");
		if (uri != null) {
			mWebview.loadUrl(uri.toString());
		}
	}	
}
