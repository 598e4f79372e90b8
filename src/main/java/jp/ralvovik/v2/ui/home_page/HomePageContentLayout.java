/*
 * Shows a screen that needs no login and no FX service, holding a message and a button that opens
 * the configured home page address in an outside viewer. The constructor sets the screen flags and
 * then calls setupView, which styles and fills the message and button found in the content. The
 * class is itself the button's click listener. onPauseScreen clears any progress dialog before the
 * base pause runs.
 */
package jp.ralvovik.v2.ui.home_page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

@SuppressLint("ViewConstructor")
public class HomePageContentLayout extends BaseContentGroupLayout implements View.OnClickListener {

    private ProgressDialog mProgress;

    public HomePageContentLayout(MainActivity activity) {
        super(activity);

        setEnabledFXService(false);
        setRequireLogin(false);
        setShowSecondBar(false);

        setRootScreenId(42);
        setTitle("ホームページ");

        setupView();
    }

    @Override
    public void onClick(View v) {
        // The address is read from the "homePageURL" setting at click time, so a changed setting
        // takes effect on the next tap. ACTION_VIEW lets the system choose the app that handles
        // the link.
        Uri uri = Uri.parse(AppConfig.getStringOrNull("homePageURL"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getMainActivity().startActivity(intent);
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.my_number_contentlayout, null);
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPauseScreen() {
        // Dismissing the dialog keeps it from outliving the paused screen, and the null reset
        // keeps a second pause from dismissing it twice.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onPauseScreen();
    }

    void setupView() {

        // Each view is looked up by id and set up only when it is found, so content without it is
        // left untouched.
        TextView textView = (TextView) findViewById(R.id.launch_browser_message);
        if (textView != null) {
            getThemeManager().formatTextLabel(textView);
            // The "applicationName" setting is formatted into the message resource, or an empty
            // string when that setting is unset.
            textView.setText(getString(R.string.LAUNCH_BROWSER, AppConfig.getString("applicationName", "")));
        }

        Button button = (Button) findViewById(R.id.launch_browser_button);
        if (button != null) {
            getThemeManager().formatCurrencyPairSelectButton(button);
            button.setText(R.string.ALERTVIEW_BUTTON_PROCEES);
            button.setOnClickListener(this);
        }
    }
}
