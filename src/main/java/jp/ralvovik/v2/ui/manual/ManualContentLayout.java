/*
 * Shows a manual screen that needs neither login nor the FX services: a message carrying the
 * configured application name and one button that opens the manualURL configuration value in an
 * external browser. The constructor sets the screen flags, title and root screen id before wiring
 * the views, and the class itself listens for the button's click.
 */
package jp.ralvovik.v2.ui.manual;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welsavex.lib.views.ProgressDialog;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

/* 此クラスはマニュアルコンテンツ */
@SuppressLint("ViewConstructor")
public class ManualContentLayout extends BaseContentGroupLayout implements View.OnClickListener {

	private ProgressDialog				mProgress;

	public ManualContentLayout ( final MainActivity mainActivity) {
		super(mainActivity);
		setEnabledFXService(false);		// FX系サービス不要
		setRequireLogin(false);			// マニュアルはログイン不要
		setShowSecondBar(false);
		setRootScreenId(43);
		setTitle("マニュアル");
		setupView();

	}

	@Override
	public void onClick(View v) {
		// The URL is read from the configuration on each press rather than kept from construction.
		mMainActivity.getHelper().openUrlInBrowser(AppConfig.getStringOrNull("manualURL"));
	}

	@Override
	public View onCreateContentLayout(Bundle savedInstanceState) {
		final LayoutInflater u = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return  u.inflate(R.layout.my_number_contentlayout, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPauseScreen() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
		super.onPauseScreen();
	}

	/**
	 * 本画面のメッセージとボタンに文言とリスナーをセットする
	 */
	void setupView () {

		// Each view is looked up by id and null-checked, so its text and listener are set only
		// when the inflated layout holds that view; the application name defaults to an empty
		// string.
		final TextView t1 = (TextView)findViewById(R.id.launch_browser_message);
		if (t1 != null) {
			getThemeManager().formatTextLabel(t1);
			t1.setText(getString(R.string.LAUNCH_BROWSER, AppConfig.getString("applicationName", "")));
		}

		final Button b1 = (Button)findViewById( R.id.launch_browser_button);
		if (b1!= null) {
			getThemeManager().formatCurrencyPairSelectButton(b1);
			b1.setText(R.string.ALERTVIEW_BUTTON_PROCEES);
			b1.setOnClickListener(this);			// ボタンタッチ通知を本クラスでうけるためのセット
		}
	}
}
