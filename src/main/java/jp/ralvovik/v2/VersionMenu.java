/*
 * Builds two dialogs entirely in code. The menu shows an about section with the app name, the
 * version name and code, a switch for network-change notification, and a button that opens the log
 * dialog. The log dialog reads every file from Logger.listLogFiles on a background thread into a
 * list, with copy and close buttons. Both dialogs create their views in onCreateDialog, then in
 * onStart set the window to 95% of the screen width with a transparent window background. The
 * menu's switch is wired in onStart from the host activity's settings, and the log dialog keeps
 * its buttons disabled from onStart until the background read posts its adapter.
 */
package jp.ralvovik.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.util.Logger;
import jp.ralvovik.v2.ui.common.CustomSwitchButton;
import jp.ralvovik.v2.ui.common.CustomToast;

/**
 * バージョン／ログメニュー
 */
public class VersionMenu {
  /**
   * メニュー表示ダイアログ
   */
  public static class MenuDialogFragment extends DialogFragment {
    /**
     * Created in onCreateDialog and given its state and listener in onStart, so onStart depends on
     * onCreateDialog having run first.
     */
    private CustomSwitchButton switchNetWatcher;

    /**
     * Sets the width to 95% of the current screen width, with height wrapping content; for
     * example, 1080 px wide gives 1026 px. Nothing is done when there is no dialog yet.
     */
    private void setWindowLayout() {
      Dialog dialog = getDialog();
      if (dialog != null) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        dialog.getWindow().setLayout((int)(dm.widthPixels * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);
      }
    }

    /**
     * Re-applies the width after a configuration change, since widthPixels changes with
     * orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      setWindowLayout();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
      AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
      // Converts the dp values below to pixels; for example, 10 dp at density 3.0 is 30 px.
      final float dp = getResources().getDisplayMetrics().density;

      LinearLayout baseLayout = new LinearLayout(getActivity());
      baseLayout.setOrientation(LinearLayout.VERTICAL);
      baseLayout.setBackground(getResources().getDrawable(R.drawable.bg_dialog));

      // セクション名
      {
        TextView section = new TextView(getActivity());
        section.setTextColor(Color.WHITE);
        // The resource format string is filled with the application name from AppConfig, or an
        // empty string when that key is unset.
        section.setText(getActivity().getString(R.string.MENUSECTION_ABOUT, AppConfig.getString("applicationName", "")));
        section.setPadding(0, 0, 0, (int)(10 * dp));
        baseLayout.addView(section);
      }

      // バージョン
      {
        LinearLayout layout = new LinearLayout(getActivity());

        {
          TextView label = new TextView(getActivity());
          label.setTextColor(Color.WHITE);
          label.setText("バージョン");
          // Width 0 with weight 1 gives the label all the space the version text leaves, so the
          // version sits at the right edge.
          LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
          param.setMargins((int)(5 * dp), (int)(5 * dp), 0, (int)(10 * dp));
          layout.addView(label, param);
        }

        {
          TextView version = new TextView(getActivity());
          version.setTextColor(Color.WHITE);
          try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // Gives the version name followed by the code in parentheses, e.g. "3.50.1 (120)". If
            // the package lookup fails, the text stays empty and the error is only logged.
            String appVersion = String.format("%s (%d)", pi.versionName, pi.versionCode);
            version.setText(appVersion);
          } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithThrowable("VersionMenu", "get version error.", e);
          }
          LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          param.setMargins(0, (int)(5 * dp), (int)(5 * dp), (int)(10 * dp));
          layout.addView(version, param);
        }

        baseLayout.addView(layout);
      }

      // ネットワーク監視
      {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setGravity(Gravity.RIGHT);

        {
          TextView label = new TextView(getActivity());
          label.setTextColor(Color.WHITE);
          label.setText("Wi-Fi・モバイル切り替えの検知");
          LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
          param.setMargins((int)(5 * dp), 0, 0, 0);
          layout.addView(label, param);
        }

        {
          // Kept in a field so onStart can apply the stored setting and attach the listener once
          // the view exists.
          switchNetWatcher = new CustomSwitchButton(getActivity());
          LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          param.setMargins(0, (int)(2 * dp), (int)(1 * dp),(int)(20 * dp));
          layout.addView(switchNetWatcher, param);
        }

        baseLayout.addView(layout);
      }

      // ログ
      {
        AppCompatButton buttonLog = new AppCompatButton(getActivity());
        buttonLog.setText("ログ");
        // Logger is stopped before the log dialog is created and shown, and is started again only
        // after the menu has been dismissed.
        buttonLog.setOnClickListener(v -> {
          Logger.stop();

          // ログ表示ダイアログ表示
          DialogFragment viewLog = new LogDialogFragment();
          // Not cancelable, so the log dialog closes only through its close button, which is
          // enabled once the log has been read.
          viewLog.setCancelable(false);
          viewLog.show(getFragmentManager(), "dialog");

          getDialog().dismiss();
          Logger.start();
        });
        baseLayout.addView(buttonLog);
      }

      b.setView(baseLayout);
      return b.create();
    }

    @Override
    public void onStart() {
      super.onStart();
      setWindowLayout();
      Dialog dialog = getDialog();
      if (dialog != null) {
        // A transparent window background leaves the bg_dialog drawable on the base layout as the
        // visible frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
      }

      // The host must be MainActivity, or the cast throws ClassCastException.
      MainActivity mainActivity = (MainActivity)getActivity();
      AppSettings aps = mainActivity.getFXManager().getAppSettings();

      // ネットワーク監視
      switchNetWatcher.setChecked(aps.isNetWatcherNotifyMode());
      // The initial state is set before the listener is attached, so setting it does not write
      // back to settings. Each later toggle both stores the value under
      // "is_net_watcher_notify_mode" and updates the net watcher's live notifyEnabled flag.
      switchNetWatcher.setOnCheckedChangeListener((button, checked) -> {
        aps.putObject("is_net_watcher_notify_mode", checked);
        mainActivity.getNetWatcher().notifyEnabled = checked;
      });
    }
  }

  /**
   * ログ表示ダイアログ
   */
  public static class LogDialogFragment extends DialogFragment {
    /**
     * Used for clipboard errors; the read-error path logs under a different tag.
     */
    private static final String TAG = "VersionMenu$LogDialogFragment";
    /**
     * Shared between onCreateDialog, onStart, onStop and the UI-thread callback posted by the
     * background read.
     */
    private ListView listView;
    private AppCompatButton buttonCopy;
    private AppCompatButton buttonClose;
    private AppCompatButton buttonMail;

    private void setWindowLayout() {
      Dialog dialog = getDialog();
      if (dialog != null) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        dialog.getWindow().setLayout((int)(dm.widthPixels * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);
      }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      setWindowLayout();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
      AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
      final float dp = getResources().getDisplayMetrics().density;

      LinearLayout baseLayout = new LinearLayout(getActivity());
      baseLayout.setOrientation(LinearLayout.VERTICAL);
      baseLayout.setBackground(getResources().getDrawable(R.drawable.bg_dialog));

      // セクション名
      {
        TextView section = new TextView(getActivity());
        section.setTextColor(Color.WHITE);
        section.setText("ログ");
        section.setPadding(0, 0, 0, (int)(10 * dp));
        baseLayout.addView(section);
      }

      // ログ
      {
        listView = new ListView(getActivity());
        ViewGroup.MarginLayoutParams param = new ViewGroup.MarginLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The fixed 150 dp height replaces WRAP_CONTENT, so a long log scrolls inside the list
        // instead of growing the dialog.
        param.height = (int)(150 * dp);
        param.setMargins(0, 0, 0, (int)(10 * dp));
        listView.setLayoutParams(param);
        @SuppressWarnings("deprecation")
        ColorDrawable divider = new ColorDrawable(Color.TRANSPARENT);
        listView.setDivider(divider);
        baseLayout.addView(listView);
      }

      // ボタン
      {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);

        {
          buttonCopy = new AppCompatButton(getActivity());
          buttonCopy.setText("  コピー  ");
          // Joins every adapter item with a newline after each, including the last; for example,
          // lines "a" and "b" give "a\nb\n". Any exception replaces the success message, and
          // finally shows whichever message is current.
          buttonCopy.setOnClickListener(v -> {
            String message = "クリップボードにコピーしました";
            try {
              ClipboardManager clipbd = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
              if (clipbd != null) {
                StringBuilder builder = new StringBuilder();
                for (int i =0; i < listView.getAdapter().getCount(); i++) {
                  builder.append(listView.getAdapter().getItem(i).toString());
                  builder.append("\n");
                }
                ClipData clip = ClipData.newPlainText("", builder.toString());
                clipbd.setPrimaryClip(clip);
              }
            } catch (Exception e) {
              message = "クリップボードのコピーに失敗しました";
              Logger.errorWithThrowable(TAG, "failed to copy log to clipboard.", e);
            } finally {
              CustomToast.showToastShort(getActivity(), message);
            }
          });
          // Starts disabled because the copy handler reads the list adapter, which exists only
          // after the log read finishes.
          buttonCopy.setEnabled(false);
          layout.addView(buttonCopy);
        }

        {
          // An empty view with weight 1 takes the leftover width, keeping copy at the left and
          // close at the right.
          TextView stretchSpace = new TextView(getActivity());
          LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
          stretchSpace.setLayoutParams(param);
          layout.addView(stretchSpace);
        }

        {
          buttonClose = new AppCompatButton(getActivity());
          buttonClose.setText("  閉じる  ");
          buttonClose.setOnClickListener(v -> getDialog().dismiss());
          buttonClose.setEnabled(false);
          layout.addView(buttonClose);
        }

        baseLayout.addView(layout);
      }

      b.setView(baseLayout);
      return b.create();
    }

    @Override
    public void onStop() {
      super.onStop();
      // The buttons are disabled while stopped because onStart reloads the log and enables them
      // again only after the reload.
      buttonCopy.setEnabled(false);
      buttonClose.setEnabled(false);
    }

    @Override
    public void onStart() {
      super.onStart();
      setWindowLayout();
      Dialog dialog = getDialog();
      if (dialog != null) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
      }

      // Each start disables the buttons and drops any earlier adapter, so the files are read again
      // from scratch rather than showing a previous list.
      buttonCopy.setEnabled(false);
      buttonClose.setEnabled(false);
      if (listView.getAdapter() != null) {
        listView.setAdapter(null);
      }

      // ログ読み込み
      // The activity is taken here, so a read that ends after the dialog is detached still has it.
      final Activity activity = getActivity();
      // Files are read in the order listLogFiles returns them, and all lines go into one list. If
      // a file fails, a toast is shown and the error is logged. Lines read before the failure are
      // kept, and the remaining files are still read.
      new Thread(() -> {
        final List<String> logList = new ArrayList<String>();
        BufferedReader reader = null;
        for (File logfile : Logger.listLogFiles()) {
          try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(logfile)));
            String line = null;
            while ((line = reader.readLine()) != null) {
              logList.add(line);
            }
          } catch (Exception e) {
            activity.runOnUiThread(() -> CustomToast.showToastShort(activity, "ログファイルの読み込みに失敗しました"));
            Logger.errorWithThrowable("LogDialogFragment", "read error. file=" + logfile.getName(), e);
          } finally {
            // Closes each file's reader after its read loop, whether or not the read succeeded.
            try { reader.close(); } catch (Exception ignore) {}
          }
        }

        // ログリストを更新
        activity.runOnUiThread(() -> {
          listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, logList) {
            @Override
            public boolean isEnabled(int position) {
              // Disabling every row makes the log lines unclickable and unselectable.
              return false;
            }
            @Override
            public boolean areAllItemsEnabled() {
              return false;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
              TextView listItemView = null;
              // Recycled views are already styled and only get new text. Fresh views from super
              // are styled once: white 8 dp monospace text with zero minimum heights and wrap
              // height, so rows stay dense.
              if (convertView != null) {
                listItemView = (TextView)convertView;
              }
              else {
                listItemView = (TextView) super.getView(position, convertView, parent);
                listItemView.setTextColor(Color.WHITE);
                listItemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8.0f);
                listItemView.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
                listItemView.setMinHeight(0);
                listItemView.setMinimumHeight(0);
                listItemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
              }
              listItemView.setText(getItem(position));
              return listItemView;
            }
          });
          // Selecting the position equal to the line count scrolls the list to its end, so the
          // newest lines are visible.
          listView.setSelection(logList.size());
          // Copy is enabled only when at least one line was read. Close is enabled once the read
          // finishes, even if some files failed.
          buttonCopy.setEnabled(!logList.isEmpty());
          buttonClose.setEnabled(true);
        });
      }).start();
    }
  }
}
