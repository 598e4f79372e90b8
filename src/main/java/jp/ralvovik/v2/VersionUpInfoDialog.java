/*
 * Shows a version-up notice. showDialogIfNeeded compares the latestVersion stored in settings with
 * the installed version name. Only when the installed version is newer and below 3.50.9 does it
 * pass the change text in argument "body" to a new instance. onCreateDialog builds a header above
 * a scrollable body, with a close button.
 */
package jp.ralvovik.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.util.AppVersion;
import jp.ralvovik.util.Logger;

/**
 * バージョンアップのお知らせ ダイアログ.
 */
public class VersionUpInfoDialog extends DialogFragment {
  /**
   * create & show VersionUpInfoDialog if needed.
   * @param act {@link MainActivity}
   */
  public static void showDialogIfNeeded(MainActivity act) {
    AppSettings appSettings = act.getFXManager().getAppSettings();
    // When the settings are still default, no notice is shown.
    if (appSettings.isDefault) return;

    // バージョン比較
    AppVersion appVerOld = appSettings.latestVersion;
    AppVersion appVerNow;
    try {
      PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
      appVerNow = AppVersion.parse(pi.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      Logger.errorWithThrowable("VersionUpInfoDialog", "exception happend.", e);
      return;
    }
    Logger.info("VersionCheck", "latest=" + appVerOld + "  now=" + appVerNow);

    // Shows only when the stored version is strictly lower; for example, stored 3.40 and installed
    // 3.50.1 shows it, while equal versions skip.
    boolean needShow = (appVerOld.compareTo(appVerNow) < 0);
    if (!needShow) return;

    StringBuilder sb = new StringBuilder("");

    // ver3.50
    if (appVerNow.compareTo(AppVersion.parse("3.50.9")) < 0) {
      sb.append("～　ver3.50の変更内容　～\n")
        .append("●注文一覧から、複数注文を選択して一括で取消できるようになりました。\n")
      ;

      // pop up dialog
      Bundle bc = new Bundle();
      bc.putString("body", sb.toString());
      VersionUpInfoDialog dialog = new VersionUpInfoDialog();
      dialog.setArguments(bc);
      dialog.show(act.getSupportFragmentManager(), "verupinfo");
    }
  }

  /** create. */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // The light device-default dialog theme is applied to every view built from ctx.
    Context ctx = new ContextThemeWrapper(getActivity(),
                                          android.R.style.Theme_DeviceDefault_Light_Dialog);

    final float dp = getResources().getDisplayMetrics().density;
    final int pad = (int)(20 * dp);

    AlertDialog.Builder b = new AlertDialog.Builder(ctx);

    RelativeLayout layout = new RelativeLayout(ctx);

    // TextView (header)
    TextView header = new TextView(ctx);
    header.setGravity(Gravity.CENTER_HORIZONTAL);
    header.setText("バージョンアップのお知らせ");
    header.setPadding(pad, pad, pad, pad);
    // A fixed id lets the scroll view's BELOW rule refer to the header.
    header.setId(1);

    LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    layout.addView(header, param);

    // ScrollView (body)
    TextView body = new TextView(ctx);
    // Read from the arguments so the text survives fragment re-creation; it is empty when the key
    // is missing.
    body.setText(getArguments().getString("body", ""));

    ScrollView scroll = new ScrollView(ctx);
    scroll.setPadding(pad, 0, pad, 0);
    scroll.addView(body, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                                                    ViewGroup.LayoutParams.WRAP_CONTENT));

    LayoutParams paramScroll = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
    paramScroll.addRule(RelativeLayout.BELOW, header.getId());
    paramScroll.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    paramScroll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    layout.addView(scroll, paramScroll);

    b.setView(layout);
    b.setPositiveButton("閉じる", (di, which) -> di.dismiss());

    return b.create();
  }
}
