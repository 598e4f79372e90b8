/*
 * Report menu screen with three table rows, each opening a report download screen, plus a button
 * to the system's app settings page. openNextScreen maps each row ID to a title, a layout resource
 * and a BaseDownloadReportLayout subclass. It passes them in a bundle under the title and layoutId
 * keys that the base layout reads. On Android 6.0 through 9.0 a row tap first goes through the
 * storage write permission request, and an attention block is shown only on those versions.
 */
package jp.ralvovik.v2.ui.download_report;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

@SuppressWarnings("all")
public class DownloadReportMenuLayout extends BaseContentGroupLayout {

    private MainActivity mainActivity;
    private ViewGroup view;

    public DownloadReportMenuLayout(MainActivity context) {
        super(context);

        this.mainActivity = context;
        this.setEnabledFXService(false);
        this.setShowSecondBar(false);
        this.setRequireLogin(true);
        this.setRootScreenId(49);

        // タイトル
        this.setTitle(R.string.MENUITEM_DOWNLOAD_REPORT);

        // Top right button
        this.setEnabledTopRightBtn(false);

        // ビューセットアップ
        this.setupView();
    }

    @Override
    public Dates.ScreenOrientation getRotationOption() {
        return Dates.ScreenOrientation.PORTRAIT;
    }

    @Override
    public View onCreateContentLayout(Bundle data) {
        this.view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.download_report_menu_layout, null);
        return view;
    }

    private void setupView() {
        getThemeManager().setBgTable(view.findViewById(R.id.layout_table));

        int[] rows = {R.id.row_trade_report, R.id.row_bs_report, R.id.row_pl_report};
        // Every ImageView cell in a row gets the theme's disclosure button image; other cells keep
        // what the layout defines.
        for (int id : rows) {
            TableRow row = view.findViewById(id);
            for (int j = 0; j < row.getChildCount(); j++) {
                View cell = row.getChildAt(j);
                if (cell instanceof ImageView) {
                    cell.setBackground(getThemeManager().getImageFromKey("detail_disclosure_button"));
                }
            }
            // The row ID is captured anew on each iteration, so each listener opens its own
            // report.
            row.setOnClickListener(v -> {
                // Android6.0 - 9.0のみ書き込み権限をリクエストする
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    mainActivity.applyWriteExternalStoragePermission(() -> openNextScreen(id));
                } else {
                    openNextScreen(id);
                }
            });
        }

        Button setting = view.findViewById(R.id.btn_application_setting);
        setting.setBackgroundColor(Color.TRANSPARENT);
        setting.setTextColor(0xff00b0f0);
        // Opens this app's system details page, identified by a package URI built from the package
        // name.
        setting.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + getMainActivity().getPackageName());
            intent.setData(uri);
            getMainActivity().startActivity(intent);
        });

        // The attention block follows the same version range as the permission request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            view.findViewById(R.id.layout_attention).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.layout_attention).setVisibility(View.GONE);
        }
    }

    private void openNextScreen(int id) {
        Bundle bundle = new Bundle();
        // Unknown IDs return in the default branch, so openNextScreen(layout, null) is never
        // reached with a null layout.
        BaseDownloadReportLayout layout = null;
        switch (id) {
            case R.id.row_trade_report:
                bundle.putString("title", "取引報告書");
                bundle.putInt("layoutId", R.layout.download_trade_report);
                layout = new DownloadTradeReportLayout(mainActivity, bundle);
                break;
            case R.id.row_bs_report:
                bundle.putString("title", "取引残高報告書");
                bundle.putInt("layoutId", R.layout.download_bs_report);
                layout = new DownloadBSReportLayout(mainActivity, bundle);
                break;
            case R.id.row_pl_report:
                bundle.putString("title", "損益計算書");
                bundle.putInt("layoutId", R.layout.download_pl_report);
                layout = new DownloadPLReportLayout(mainActivity, bundle);
                break;
            default:
                return;
        }
        openNextScreen(layout, null);
    }

}
