/*
 * Lays out the fields handed over from the input screen as a read-only table, with a register
 * button below it. The builder is reparsed once into a JsonReader, which feeds both the table rows
 * and the later request. A tap on the button is dropped while the BusyGuard is busy. Otherwise the
 * fields are saved as next defaults and sent to the demo account service, and a success stores the
 * returned login ID and password before the completion screen opens. Only one progress dialog
 * reference is kept, and every exit path dismisses it.
 */
package jp.ralvovik.v2.ui.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

/**
 * バーチャルトレード口座登録の確認画面です。
 * 入力画面の内容を表示し、登録を送信して完了画面を開きます。
 */
@SuppressLint("ViewConstructor")
public final class CreateDemoAccountConfirmContentLayout extends BaseContentGroupLayout {

    /**
     * Root vertical container from onCreateContentLayout; setupView appends the scroll view and
     * then the button, so the button sits at the bottom.
     */
    private LinearLayout layout;
    private AlertDialog progressDialog;
    /**
     * Checked and touched at the start of createDemoAccount, so taps made while it reports busy do
     * nothing.
     */
    private final BusyGuard fireControlTimer = new BusyGuard();

    public CreateDemoAccountConfirmContentLayout(MainActivity mainActivity, JsonBuilders.JsonObjectBuilder paramObj) {
        super(mainActivity);
        setRequireLogin(false);
        setEnabledFXService(false);
        setShowTopBar(true);
        setShowSecondBar(false);
        setEnabledTopRightBtn(false);
        setRootScreenId(56);
        setTitle("ﾊﾞｰﾁｬﾙﾄﾚｰﾄﾞ口座登録確認");
        // layout is created by onCreateContentLayout during super(mainActivity).
        setupView(paramObj);
    }

    /**
     * Every row and the request read from the same reqObj, so the confirmed values are exactly the
     * ones sent.
     */
    private void setupView(final JsonBuilders.JsonObjectBuilder paramObj) {
        final Dates.JsonReader reqObj = new Dates.JsonReader();
        try {
            // Round-trips the builder through its string form to get a JSONObject that
            // optStringValue and optIntOr can read.
            reqObj.json = new JSONObject(paramObj.toString());
        } catch (JSONException e) {
        }

        Resources resources = getResources();
        // Density converts dp to pixels, e.g. 10 dp becomes 20 px at density 2.0.
        float scale = resources.getDisplayMetrics().density;

        ScrollView scrollView = new ScrollView(getContext());
        // Zero height with weight 1 lets the scroll view take the space left above the button.
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        scrollViewParams.bottomMargin = (int) (10 * scale);
        scrollView.setLayoutParams(scrollViewParams);
        scrollView.setVerticalScrollBarEnabled(false);
        layout.addView(scrollView);

        LinearLayout table = new LinearLayout(getContext());
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        getThemeManager().setBgTable(table);
        table.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(table);

        // 預託証拠金は万円単位
        String amount = reqObj.optStringValue("initialAmount");
        // A missing campaign counts as 1 and shows 希望する; any other number shows 希望しない.
        String campaign = reqObj.optIntOr("campaign", 1) == 1 ? "希望する" : "希望しない";
        // The amount must parse as a long; otherwise a NumberFormatException stops setupView
        // before any row is added.
        String[][] rows = {
                {"ニックネーム", reqObj.optStringValue("name")},
                {"預託証拠金", new Dates.IntField(Long.parseLong(amount)).toGroupedString() + "万円"},
                {"メールアドレス", reqObj.optStringValue("mail")},
                {"当社からのご案内", campaign},
        };
        // Each row is a label and a right-aligned value, with a 1 px gray separator before every
        // row except the first.
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) {
                View separatorView = new View(getContext());
                separatorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                separatorView.setBackgroundColor(getContext().getColor(android.R.color.darker_gray));
                table.addView(separatorView);
            }
            LinearLayout dataLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams dataLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dataLayoutParams.setMargins((int) (5 * scale), (int) (10 * scale), (int) (5 * scale), (int) (10 * scale));
            dataLayout.setLayoutParams(dataLayoutParams);
            dataLayout.setOrientation(LinearLayout.HORIZONTAL);
            table.addView(dataLayout);

            TextView dataLabel = new TextView(getContext());
            dataLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            getThemeManager().formatTextLabel(dataLabel);
            dataLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            dataLabel.setText(rows[i][0]);
            dataLayout.addView(dataLabel);

            TextView textView = new TextView(getContext());
            // Width 0 with weight 1 makes the value fill the width left after the label.
            textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            getThemeManager().formatTextLabel(textView);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setText(rows[i][1]);
            textView.setGravity(Gravity.RIGHT);
            dataLayout.addView(textView);
        }

        Button registButton = new Button(getContext());
        registButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (45 * scale)));
        registButton.setText("登録する");
        getThemeManager().formatLoginBtn(registButton, true);
        // reqObj is captured so the click sends what the table shows.
        registButton.setOnClickListener(v -> createDemoAccount(reqObj));
        layout.addView(registButton);
    }

    private void createDemoAccount(Dates.JsonReader reqObj) {
        // 実行抑制のチェック
        if (fireControlTimer.isBusy()) {
            return;
        }
        // Marks the guard busy before any work, so a second tap during the request is ignored
        // while the guard stays busy.
        fireControlTimer.touch();

        // 入力内容を次回の入力画面の初期値として保存する
        final AppSettings appSettings = getFXManager().getAppSettings();
        appSettings.setCreateDemoName(reqObj.optStringValue("name"));
        // Integer.parseInt needs initialAmount within int range, although the table accepted any
        // long.
        appSettings.setCreateDemoAmount(Integer.parseInt(reqObj.optStringValue("initialAmount")));
        appSettings.setCreateDemoMail(reqObj.optStringValue("mail"));
        // Saved with the same default of 1 that the table used.
        appSettings.setCreateDemoCampaign(reqObj.optIntOr("campaign", 1));

        // Closes any dialog left from an earlier attempt before showing a new one.
        hideProgress();
        progressDialog = mMainActivity.showProgress();

        // The request is built by AppContext.createDemoRequest, not raptor.createRequest, but is
        // still sent through raptor.
        WebClient.WebRequest req = AppContext.createDemoRequest("/condor-server-ws/services/demoAccountService/createDemoAccount");
        req.body.putString("name", reqObj.optStringValue("name"));
        req.body.putString("initialAmount", reqObj.optStringValue("initialAmount"));
        req.body.putString("mail", reqObj.optStringValue("mail"));
        // All four fields, including campaign, go as strings read from reqObj.
        req.body.putString("campaign", reqObj.optStringValue("campaign"));

        mMainActivity.raptor.request(req)
                .thenApply(res -> {
                    // optString gives an empty string if loginId or password is missing, so both
                    // values are non-null.
                    JSONObject json = ((WebClient.HttpResponse) res).parseJson();
                    final String loginId = json.optString("loginId");
                    final String password = json.optString("password");
                    // View and settings work runs on the view's thread.
                    post(() -> {
                        hideProgress();
                        // 登録した口座でログイン画面に戻れるように保存する
                        appSettings.setUserId(loginId);
                        appSettings.setPassword(getContext(), password);

                        JsonBuilders.JsonObjectBuilder resultObj = new JsonBuilders.JsonObjectBuilder();
                        resultObj.putString("loginId", loginId);
                        resultObj.putString("password", password);
                        // The completion screen receives the new login ID and password in a fresh
                        // builder.
                        openNextScreen(new CreateDemoAccountCompleteContentLayout(getMainActivity(), resultObj), null);
                    });
                    return null;
                })
                .consumer = err -> post(() -> {
                    // On failure the dialog closes, an error dialog appears and the user stays on
                    // this screen.
                    hideProgress();
                    mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error), AppContext.describeError(err), getString(R.string.label_ok), null);
                });
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        // Runs before setupView, which fills this container; padding is 10 dp on every side.
        float scale = getResources().getDisplayMetrics().density;
        layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (10 * scale);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Only the dialog is closed; a response that arrives later still saves the credentials and
        // opens the completion screen.
        hideProgress();
    }
}
