/*
 * Shared base for report download screens: a subclass builds its form in setupView and calls
 * downloadReport with a prepared server request and a PDF file name. downloadReport shows a
 * progress dialog, asks the server for a one-time URL, then downloads that URL on a worker thread.
 * From Android Q the file goes through DownloadManager. A broadcast receiver, registered in the
 * constructor and unregistered in onDestroy, opens the file once the matching download completes.
 * On older versions the downloaded File is opened directly in a PDF viewer.
 */
package jp.ralvovik.v2.ui.download_report;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Generator;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

public abstract class BaseDownloadReportLayout extends BaseContentGroupLayout {

    private static final String TAG = "BaseDownloadReportLayout";

    protected MainActivity mainActivity;
    protected View view;

    private AlertDialog progressDialog;
    /**
     * Server time read once at construction; subclasses use it for default and maximum months.
     */
    protected Dates.DateTime nowDate;

    private BroadcastReceiver receiver;
    private DownloadManager downloadManager;
    /**
     * ID of the most recent DownloadManager request. The receiver ignores completions carrying any
     * other ID, so only the latest download is opened.
     */
    private long id;

    public BaseDownloadReportLayout(MainActivity context, Bundle bundle) {
        super(context, bundle);

        this.mainActivity = context;
        this.setEnabledFXService(false);
        this.setShowSecondBar(false);
        this.setRequireLogin(true);
        this.setRootScreenId(49);

        // Top right button
        this.setEnabledTopRightBtn(false);

        // タイトル
        this.setTitle(bundle.getString("title"));

        // setupView runs inside this superclass constructor, before any subclass constructor body,
        // so the subclass state it needs must be set within setupView itself.
        nowDate = mainActivity.raptor.getCurrentTime();

        // ビューセットアップ
        setupView();

       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (BaseDownloadReportLayout.this.id != id) return;

                    // getUriForDownloadedFile returns null when the download did not succeed, and
                    // then nothing is opened. Otherwise the viewer gets temporary read permission
                    // on the URI.
                    Uri uri = downloadManager.getUriForDownloadedFile(BaseDownloadReportLayout.this.id);
                    if (uri == null) return;
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setDataAndType(uri, "application/pdf");
                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent2);
                }
            };
            context.registerReceiver(receiver, filter);
        }
    }

    // バイナリファイルのダウンロード
    private Generator pdfDownload(final String urlString, final String outPath) {
        // Returns at once with the holder's head. The worker thread later pushes the downloaded
        // File, or null from Q on, or emits the exception.
        Generator.OutputHolder oh = new Generator.OutputHolder();
        new Thread(() -> {
            try {
                // From Q the request is only enqueued and the download finishes after this thread
                // returns, so null is pushed and the broadcast receiver opens the file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlString))
                            .setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, outPath)
                            .setTitle(outPath)
                            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setMimeType("application/pdf")
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, outPath);
                    id = downloadManager.enqueue(request);
                    oh.pushValue(null);
                    return;
                } else {
                    // Before Q the download runs synchronously on this worker thread through
                    // WebClient and yields the local File.
                    File f = WebClient.downloadFile(urlString, outPath);
                    oh.pushValue(f);
                }
            } catch (Exception ex) {
                oh.emitValue(ex);
            }
        }).start();
        return oh.head;
    }

    // ファイルダウンロードの実行
    protected void downloadReport(final WebClient.WebRequest request, final String outPath) {
        showProgress();
        mainActivity.raptor.request(request).thenApply(response -> {
            // optString returns an empty string when oneTimeURL is absent, and that string is then
            // passed to pdfDownload as the URL.
            String url = ((WebClient.HttpResponse) response).parseJson().optString("oneTimeURL");
            return pdfDownload(url, outPath);
        })
        .thenApply(file -> {
            // The value is pushed from the worker thread in pdfDownload, so dialog and activity
            // work is posted to the UI thread.
            post(() -> {
                hideProgress();
                // インテントでファイルを開く
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // From Q this stage only hides the progress dialog; opening the file is left to
                // the download-complete receiver.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Uri uriPath;
                    // From N, file URIs handed to other apps throw, so the file is shared through
                    // the app's FileProvider authority instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uriPath = FileProvider.getUriForFile(
                            mainActivity,
                            "jp.co.okasan_online.activefx.demo.provider",
                            (File) file);
                    } else {
                        uriPath = Uri.fromFile((File) file);
                    }
                    intent.setDataAndType(uriPath, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mainActivity.startActivity(intent);
                }
            });
            return null;
        }).consumer = error -> post(() -> {
            hideProgress();
            mMainActivity.getHelper().showErrorDialog(
                getString(R.string.dialog_title_error),
                (error instanceof RuntimeException)
                    ? ((RuntimeException) error).getMessage()
                    : AppContext.describeError(error),
                getString(R.string.label_ok), null);
        });
    }

    protected void showProgress() {
        // Dismisses any earlier dialog first, so at most one progress dialog is referenced and
        // none is left showing.
        hideProgress();
        progressDialog = mMainActivity.showProgress();
    }

    /**
     * Does nothing when no dialog is held, so it can be called more than once.
     */
    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public Dates.ScreenOrientation getRotationOption() {
        return Dates.ScreenOrientation.PORTRAIT;
    }

    @Override
    public View onCreateContentLayout(Bundle bundle) {
        // The layout resource comes from the layoutId bundle entry that DownloadReportMenuLayout
        // puts in.
        view = LayoutInflater.from(getContext()).inflate(bundle.getInt("layoutId"), null);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgress();
        // Uses the same version check as the registration, since no receiver is registered below
        // Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mainActivity.unregisterReceiver(receiver);
        }
    }

    protected abstract void setupView();
}
