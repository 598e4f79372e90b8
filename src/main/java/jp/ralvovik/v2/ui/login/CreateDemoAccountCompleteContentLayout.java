/*
 * Shows the completion screen after a demo account is created. It lists the new login id and
 * password, read from the passed JSON builder, above a button that leaves through the root screen.
 * onCreateContentLayout creates the padded vertical outer layout. setupView, called from the
 * constructor, adds a weighted scroll area and the login button to that layout. Both methods share
 * the layout field, and setupView attaches views only when that field is already set. Back
 * navigation asks to exit the app instead of returning.
 */
package jp.ralvovik.v2.ui.login;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import kotlin.collections.CollectionsKt;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.util.Tuple3;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class CreateDemoAccountCompleteContentLayout extends BaseContentGroupLayout {

    private LinearLayout layout;
    
    /**
     * Hides the top-left button and the second bar and disables the top-right button. This leaves
     * the login button and back handling as the ways off this screen.
     */
    public CreateDemoAccountCompleteContentLayout(MainActivity mainActivity, JsonBuilders.JsonObjectBuilder paramObj) {
        super(mainActivity);
        setRequireLogin(false);
        setEnabledFXService(false);
        setShowTopBar(true);
        setShowTopLeftBtn(false);
        setShowSecondBar(false);
        setEnabledTopRightBtn(false);
        setRootScreenId(56);
        setTitle("\uff8a\uff9e\uff70\uff81\uff6c\uff99\uff84\uff9a\uff70\uff84\uff9e\u53e3\u5ea7\u767b\u9332\u5b8c\u4e86");
        setupView(paramObj);
    }

    private void setupView(JsonBuilders.JsonObjectBuilder paramObj) {

        // The builder is turned into JSON text and parsed again to feed the reader. A parse
        // failure is ignored, so the screen is still built.
        Dates.JsonReader reqObj = new Dates.JsonReader();
        try {
            JSONObject jsonObj = new JSONObject(paramObj.toString());
            reqObj.json = jsonObj;
        } catch (JSONException e) {
        }

        Resources resources = getResources();
        float scale = resources.getDisplayMetrics().density;

        ScrollView scrollView = new ScrollView(getContext());
        // Height 0 with weight 1 makes the scroll area take all the height left over. The login
        // button is added to the outer layout afterwards, so it stays pinned below the scroll
        // area.
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        scrollViewParams.bottomMargin = (int) (10 * scale);
        scrollView.setLayoutParams(scrollViewParams);
        scrollView.setVerticalScrollBarEnabled(false);
        // Nothing is attached when the outer layout has not been created yet, so this step depends
        // on onCreateContentLayout having already run.
        LinearLayout linearLayout = this.layout;
        if (linearLayout != null) {
            linearLayout.addView((View) scrollView);
        }

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams((ViewGroup.LayoutParams) new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView((View) layout);

        TextView titleLabel = new TextView(getContext());
        titleLabel.setLayoutParams((ViewGroup.LayoutParams) new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        getThemeManager().formatTextLabel(titleLabel);
        titleLabel.setText((CharSequence) getString(R.string.label_create_demo_account_complete));
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        layout.addView((View) titleLabel);

        LinearLayout table = new LinearLayout(getContext());
        LinearLayout.LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tableLayoutParams.topMargin = (int) (5 * scale);
        table.setLayoutParams((ViewGroup.LayoutParams) tableLayoutParams);
        getThemeManager().setBgTable((View) table);
        table.setOrientation(LinearLayout.VERTICAL);
        layout.addView((View) table);
        // Each row holds a label, a value read from the "loginId" or "password" key, and a flag
        // for whether a separator follows. Only the first row sets that flag, so a single line
        // divides the two rows.
        List data = CollectionsKt.listOf(new Tuple3[]{new Tuple3("ユーザーID", reqObj.optStringValue("loginId"), true), new Tuple3("パスワード", reqObj.optStringValue("password"), false)});
        for (Object obj : data) {
            Tuple3 tuple3 = (Tuple3) obj;
            LinearLayout dataLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams dataLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dataLayoutParams.setMargins((int) (5 * scale), (int) (10 * scale), (int) (5 * scale), (int) (10 * scale));
            dataLayout.setLayoutParams((ViewGroup.LayoutParams) dataLayoutParams);
            dataLayout.setOrientation(LinearLayout.HORIZONTAL);
            table.addView((View) dataLayout);

            TextView dataLabel = new TextView(getContext());
            dataLabel.setLayoutParams((ViewGroup.LayoutParams) new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            getThemeManager().formatTextLabel(dataLabel);
            dataLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            dataLabel.setText((CharSequence) tuple3.first);
            dataLayout.addView((View) dataLabel);

            TextView textView = new TextView(getContext());
            // Weight 1 gives the value the rest of the row width, and gravity 5 (right) pushes it
            // to the end of the row, opposite its label.
            textView.setLayoutParams((ViewGroup.LayoutParams) new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            getThemeManager().formatTextLabel(textView);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            textView.setText((CharSequence) tuple3.second);
            textView.setGravity(5);
            dataLayout.addView((View) textView);

            Object obj3 = tuple3.third;
            if (((Boolean) obj3).booleanValue()) {
                View separatorView = new View(getContext());
                separatorView.setLayoutParams((ViewGroup.LayoutParams) new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                separatorView.setBackgroundColor(Color.parseColor(getString(android.R.color.darker_gray)));
                table.addView((View) separatorView);
            }
        }
        Button loginButton = new Button(getContext());
        loginButton.setLayoutParams((ViewGroup.LayoutParams) new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (45 * scale)));
        loginButton.setText((CharSequence) "ログインする");
        getThemeManager().formatLoginBtn((Button) loginButton, true);
        // Tapping leaves through backToRootScreen rather than the back path, which would show the
        // exit confirmation instead.
        loginButton.setOnClickListener((OnClickListener) new OnClickListener() {
            @Override
            public final void onClick(View it) {
                CreateDemoAccountCompleteContentLayout.this.backToRootScreen(true);
            }
        });
        LinearLayout linearLayout2 = this.layout;
        if (linearLayout2 != null) {
            linearLayout2.addView((View) loginButton);
        }
    }

    @Override
    public final void backToPreviousScreen(Object requestObject) {
        this.getMainActivity().showAppExitConfirmDialog();
    }

    @Override
    public final View onCreateContentLayout(Bundle savedInstanceState) {
        Resources resources = getResources();
        float scale = resources.getDisplayMetrics().density;
        // Creates the outer layout that setupView fills, filling its parent. At density 2.0 the
        // 10dp padding becomes 20 px on each side.
        this.layout = new LinearLayout(getContext());
        LinearLayout linearLayout = this.layout;
        if (linearLayout != null) {
            linearLayout.setLayoutParams((ViewGroup.LayoutParams) new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        LinearLayout linearLayout2 = this.layout;
        if (linearLayout2 != null) {
            linearLayout2.setOrientation(LinearLayout.VERTICAL);
        }
        LinearLayout linearLayout3 = this.layout;
        if (linearLayout3 != null) {
            int padding = (int) (10 * scale);
            linearLayout3.setPadding(padding, padding, padding, padding);
        }
        LinearLayout linearLayout4 = this.layout;
        return (View) linearLayout4;
    }
}
