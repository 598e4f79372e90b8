/*
 * Shows a notice dialog that cannot be cancelled and urges users to move to a new app. It has a
 * link that opens a store URL, an optional opinion-box link and a checkbox to hide it for a day.
 * The static showDialog path decides whether to show it. It returns early in demo environments,
 * when the application-wide flag says it was already shown in this run, while the stored
 * next-showing date compares greater than today, or when a fragment tagged appUpdate already
 * exists. onCreateDialog builds the whole view in code, and its OK button writes the next-showing
 * date and the run flag that showDialog reads. onStart and onConfigurationChanged both resize the
 * window to 95% of the screen width.
 */
package jp.ralvovik.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.util.Logger;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.co.okasan_online.activefx.demo.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.Dates;

public final class AppUpdateDialog extends DialogFragment {

    /**
     * Single shared Companion instance; the static showDialog below forwards to it, so
     * AppUpdateDialog.showDialog and AppUpdateDialog.Companion.showDialog behave the same.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * アプリ更新案内ダイアログを表示すべき条件を満たしているかをチェックしてダイアログを表示する。
     */
    public static final class Companion {

        /**
         * アプリ更新案内ダイアログを表示すべき条件を満たしているかをチェックしてダイアログを表示する。
         */
        public final void showDialog(MainActivity mainActivity) {
            // Throws at once when mainActivity is null, before any setting is read.
            Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");

            // When AppConfig.isDemoEnv() is true the dialog is never shown.
            if (AppConfig.isDemoEnv()) return;

            // このアプリの起動中にダイアログを表示したことがあれば表示しない
            if (mainActivity.getMainApplication().isShowAppUpdateDialog) return;

            // ダイアログを表示可能な日を過ぎていない場合は表示しない
            AppSettings appSettings = mainActivity.getFXManager().getAppSettings();
            // The stored value is the dot string written by the OK button; with no stored entry,
            // the default null is handed to parse.
            String soNextDate = appSettings.getString("app_update_next_showing_date",null);
            Dates.DateField nextShowingDate = Dates.DateField.parse(soNextDate);
            // A null parse result means there is no usable stored date, so the date gate is
            // skipped and the dialog may still be shown.
            if (nextShowingDate != null) {
                Dates.DateField currentDate = mainActivity.raptor.getCurrentTime().toDateDay();
                // Stays hidden while the stored date compares greater than today's date; the OK
                // handler stores today plus one day, so a checked box suppresses the dialog for
                // the rest of that day.
                if (nextShowingDate.compareDate(currentDate) > 0) {
                    return;
                }
            }

            // 表示中のダイアログがなければ表示する。
            FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "mainActivity.supportFragmentManager");

            // The tag lookup stops a second copy from stacking up when showDialog runs again while
            // one is already attached.
            if (fragmentManager.findFragmentByTag("appUpdate") == null) {
                DialogFragment fragment = new AppUpdateDialog();
                // Back press or an outside tap cannot close the dialog, so only the OK button
                // dismisses it and records the flags.
                fragment.setCancelable(false);
                fragment.show(fragmentManager, "appUpdate");
            }
        }

        private Companion() {
        }

        /**
         * The marker argument is ignored; this public constructor lets the static field above
         * create the instance while the no-argument one stays private.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public AppUpdateDialog() {
        super();
    }

    /**
     * Static entry point with exactly the checks of Companion.showDialog.
     */
    public static final void showDialog(MainActivity activity) {
        Companion.showDialog(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Views are built on a light device-default dialog theme wrapper, so their text colors
        // follow that theme rather than the activity's.
        Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        // Converts dp values to pixels below; for example at density 3.0 a 10 dp margin becomes
        // (int)(10 × 3.0) = 30 px.
        float dp = getResources().getDisplayMetrics().density;

        // MainActivity の場合のみ MainActivityHelper を取得する
        androidx.fragment.app.FragmentActivity nActivity = getActivity();
        MainActivity mActivity = null;
        if (nActivity instanceof MainActivity) {
            mActivity = (MainActivity) nActivity;
        }
        // helper stays null when the host is not MainActivity, and then taps on both links do
        // nothing.
        MainActivityHelper helper = mActivity != null ? mActivity.getHelper() : null;
        // ダイアログを構築する
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String title = "新スマートフォンアプリのご案内";
        String message = "";
        String releaseUrl = "";
        boolean isLionFxTarget = false;
        // Only company IDs 1, 2 and 4 set text; any other ID leaves the message and link label
        // empty and isLionFxTarget false, so the opinion link stays hidden.
        switch(AppConfig.getCompanyId()) {
            case 1:
                // The only case that makes the opinion-box link visible further down.
                isLionFxTarget = true;

                message = "\n" +
                        "日頃よりLION FXをご利用いただき、誠にありがとうございます。\n" +
                        "\n" +
                        "以前よりログイン画面でもご案内しておりましたが、現在ログインされているスマートフォンアプリは2024年11月頃に提供を終了する予定です。\n" +
                        "\n" +
                        "提供が終了になりますと、当スマートフォンアプリへのログインやレート等の確認はできませんので、お早めに新スマートフォンアプリ[LION FX 5]への移行をお願いいたします。\n" +
                        "\n" +
                        "具体的な終了日については、決まり次第、当社ホームページ等でご案内いたします。\n" +
                        "\n" +
                        "なお、[LION FX 5]は今後もバージョンアップを行ってまいりますので、ご利用いただきづらい点やご意見、ご要望等ございましたら、ご意見箱よりお知らせください。\n";

                releaseUrl = "LION FX 5 のダウンロードはこちら";
                break;
            case 2:

                message = "\n" +
                        "日頃よりMATRIX TRADERをご利用いただき、誠にありがとうございます。\n" +
                        "\n" +
                        "以前よりログイン画面でもご案内しておりましたが、現在ログインされているスマートフォンアプリは2024年11月頃に提供を終了する予定です。\n" +
                        "\n" +
                        "提供が終了になりますと、当スマートフォンアプリへのログインやレート等の確認はできませんので、お早めに新スマートフォンアプリ[MATRIX TRADER 2]への移行をお願いいたします。\n" +
                        "\n" +
                        "具体的な終了日については、決まり次第、当社ホームページ等でご案内いたします。\n";
                releaseUrl = "MATRIX TRADER 2 のダウンロードはこちら";
                break;
            case 4:

                message = "\n" +
                        "平素より岡三アクティブFXをご利用いただき、誠にありがとうございます。\n" +
                        "\n" +
                        "先般よりご案内のとおり、現在ログインされている当スマートフォンアプリは2024年11月頃に提供を終了する予定です。\n" +
                        "\n" +
                        "提供が終了になりますと、当スマートフォンアプリへのログインやレートの確認等、ご利用いただくことができませんので、お早めに新スマートフォンアプリ[岡三アクティブFX Next]への移行をお願いいたします。\n";
                releaseUrl = "岡三アクティブFX Nextのダウンロードはこちら";
                break;
        }

        // LinearLayout
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutLp);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Title
        AppCompatTextView tvTitle = new AppCompatTextView(context);
        LinearLayout.LayoutParams tvTitleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvTitleLp.setMargins(0, (int) (10 * dp), 0, (int) (10 * dp));
        tvTitle.setLayoutParams(tvTitleLp);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setText(title);
        tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
        layout.addView(tvTitle);

        // ScrollView
        LinearLayout scrollContent = new LinearLayout(context);
        LinearLayout.LayoutParams scrollContentLayoutLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollContent.setLayoutParams(scrollContentLayoutLp);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        // The message, links and checkbox sit inside a ScrollView so long text scrolls while the
        // title above stays in place.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(scrollContent);
        layout.addView(scrollView);

        // DescriptionText
        AppCompatTextView tvDescription = new AppCompatTextView(context);
        LinearLayout.LayoutParams tvDescriptionLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvDescriptionLp.setMargins((int) (20 * dp), 0, (int) (20 * dp), 0);
        tvDescription.setLayoutParams(tvDescriptionLp);
        tvDescription.setText(message);
        scrollContent.addView(tvDescription);

        // 新アプリのダウンロードリンク
        AppCompatTextView tvRelease = new AppCompatTextView(context);
        LinearLayout.LayoutParams tvReleaseLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvRelease.setLayoutParams(tvReleaseLp);
        tvRelease.setGravity(Gravity.CENTER);
        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the label would
        // render but not respond.
        tvRelease.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString spannableString = new SpannableString(releaseUrl);
        // The span covers the whole label, so any tap on the text opens the confirm dialog.
        // Clickable span on the new app download text; it asks for confirmation before leaving the
        // app for the store.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intrinsics.checkNotNullParameter(textView, "textView");
                // Confirmation goes through the activity helper, so with no helper the tap is
                // ignored.
                if (helper != null) {
                    helper.createConfirmDialog(null, getString(R.string.message_opening_play_store), getString(R.string.ALERTVIEW_BUTTON_PROCEES), getString(R.string.ALERTVIEW_BUTTON_CANCEL),
                            new ConfirmDialogListener() {
                                @Override
                                public void onCancelAction() {
                                }

                                // Confirming opens the store URL read from setting "playStoreURLForNewApp".
                                @Override
                                public void onConfirmAction() {
                                    // The store address comes from the config key
                                    // playStoreURLForNewApp rather than being fixed in this class.
                                    String playstoreURLString = AppConfig.getStringOrNull("playStoreURLForNewApp");
                                    Uri playstoreURL = Uri.parse(playstoreURLString);
                                    // startActivity throws when no app can handle the VIEW intent;
                                    // the error is only logged and the dialog stays open.
                                    try {
                                        AppUpdateDialog.this.startActivity(new Intent("android.intent.action.VIEW", playstoreURL));
                                    } catch (Exception e) {
                                        Logger.errorWithThrowable("AppUpdate", "failed to open play store. url -> " + playstoreURL, e);
                                    }
                                }
                            }).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                Intrinsics.checkNotNullParameter(ds, "ds");
                // Draws the label in the paint's link color with an underline so it reads as a
                // link.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(true);
            }
        }, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvRelease.setText(spannableString);
        scrollContent.addView(tvRelease);

        // ご意見箱リンクテキストリンク
        AppCompatTextView tvOpinion = new AppCompatTextView(context);
        LinearLayout.LayoutParams tvReleaseOpinionLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvReleaseOpinionLp.setMargins(0, (int) (20 * dp), 0, 0);
        tvOpinion.setLayoutParams(tvReleaseOpinionLp);
        tvOpinion.setGravity(Gravity.CENTER);
        tvOpinion.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString spannableString3 = new SpannableString("ご意見箱はこちら");
        // Clickable span on the opinion box text; it asks for confirmation before opening a browser.
        spannableString3.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intrinsics.checkNotNullParameter(textView, "textView");
                if (helper != null) {
                    helper.createConfirmDialog(null, getString(R.string.message_opening_browser), getString(R.string.ALERTVIEW_BUTTON_PROCEES), getString(R.string.ALERTVIEW_BUTTON_CANCEL),
                            new ConfirmDialogListener() {
                                @Override
                                public void onCancelAction() {
                                }

                                // Confirming opens the form page in a browser.
                                @Override
                                public void onConfirmAction() {
                                    // The opinion form address is fixed in code, unlike the store
                                    // address, which is read from config.
                                    Uri opinionURL = Uri.parse("https://forms.example/form/opinion/form.cgi");
                                    try {
                                        AppUpdateDialog.this.startActivity(new Intent("android.intent.action.VIEW", opinionURL));
                                    } catch (Exception e) {
                                        Logger.errorWithThrowable("AppUpdate", "failed to open browser. url -> " + opinionURL, e);
                                    }
                                }
                            }).show();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                Intrinsics.checkNotNullParameter(ds, "ds");
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(true);
            }
        }, 0, spannableString3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvOpinion.setText(spannableString3);
        // GONE removes the link from the layout entirely, so no blank gap is left when it is
        // hidden.
        tvOpinion.setVisibility(isLionFxTarget ? View.VISIBLE : View.GONE);
        scrollContent.addView(tvOpinion);

        // 非表示Checkbox
        AppCompatCheckBox checkbox = new AppCompatCheckBox(context, null);
        LinearLayout.LayoutParams checkboxLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        checkboxLp.setMargins((int) (20 * dp), (int) (20 * dp), (int) (20 * dp), 0);
        checkbox.setLayoutParams(checkboxLp);
        checkbox.setText("この画面を1日間表示しない");

        AppCompatTextView appCompatTextView = new AppCompatTextView(context, null);
        // Borrows the default text colors of a plain text view on the same themed context and
        // applies them to the checkbox label and box tint, so both match the surrounding dialog
        // text.
        ColorStateList colorStateList = appCompatTextView.getTextColors();
        checkbox.setTextColor(colorStateList);
        checkbox.setButtonTintList(colorStateList);

        scrollContent.addView(checkbox);

        builder.setView(layout);
        // Final copy of mActivity so the lambda can capture it, since mActivity is reassigned and
        // so is not effectively final.
        final MainActivity cActivity = mActivity;
        builder.setPositiveButton("OK", (dialog, which) -> {
            // チェックされていれば次回表示日をアプリ設定に保存する
            if (cActivity != null) {
                if (checkbox.isChecked()) {
                    AppSettings appSettings = cActivity.getFXManager().getAppSettings();
                    Dates.DateField currentDate = cActivity.raptor.getCurrentTime().toDateDay();
                    // For example, pressing OK with the box checked stores the following day,
                    // which showDialog later parses and compares against the current date.
                    Dates.DateField nextShowingDate = currentDate.plusDays(1); // 現在の日付の1日後
                    appSettings.putObject("app_update_next_showing_date", nextShowingDate.toDotString());
                }

                // このアプリ起動中の表示フラグをtrueにセットする
                cActivity.getMainApplication().isShowAppUpdateDialog = true;
            }
            // ダイアログを閉じる
            dialog.dismiss();
        });
        // The custom view is the entire dialog body; the title is a view inside it, not set on the
        // builder.
        return builder.create();
    }

    /**
     * Dialogの横幅を画面幅の95%にする
     */
    private void setDialogWidth() {
        // getDialog is null before the dialog exists and getWindow can also be null, so in either
        // case the resize is skipped.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                final double WIDTH_RATE = 0.95;
                int displayWidth = getResources().getDisplayMetrics().widthPixels;
                // For example, a 1080 px wide display gives (int)(1080 × 0.95) = 1026 px, while
                // the height stays wrap-content.
                int dialogWidth = (int) (displayWidth * WIDTH_RATE);
                window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);

        // Rotation changes the display width, so the width is recomputed from the new display
        // metrics.
        setDialogWidth();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Applied after super.onStart each time the fragment starts, so the shown dialog gets its
        // 95% width.
        setDialogWidth();
    }
}
