/*
 * Shows one news article in a WebView and lets the page up/down buttons step through the articles
 * whose IDs arrive in the argument Bundle. setupModel builds a NewsContentModel from the "id_list"
 * and "id" entries and calls showNewsContent. That method renders cached content through
 * refreshView; otherwise it splits the selected ID at the first colon into vendor and news ID and
 * fetches it with getNewsDetail. The response is parsed on the UI thread and stored in the model
 * under "vendor:id", then showNewsContent runs again so the cached article is drawn. Every cache
 * entry starts empty, so the first article shown always comes from a request.
 */
package jp.ralvovik.v2.ui.news;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.base.OnPageMoveListener;

/**
 * ニュース詳細画面
 */
@SuppressLint("ViewConstructor")
public class NewsDetailContentLayout extends BaseContentGroupLayout {

    /**
     * ニュース内容読み取りクラス
     */
    interface NewsContent {

        /**
         * アナウンス時間を取得
         *
         * @return アナウンス時間
         */
        Dates.DateTime getAnnounceDate();

        /**
         * ヘッドラインを取得
         *
         * @return ヘッドライン
         */
        String getHeadLine();

        /**
         * ニュース内容を取得
         *
         * @return ニュース内容
         */
        String getNewsContent();

        /**
         * ニュースIDを取得
         *
         * @return ニュースID
         */
        String getNewsId();

        /**
         * 配信元を取得
         *
         * @return 配信元
         */
        Dates.IntField getVendorId();
    }

    // private
    /**
     * 基礎文字色
     */
    private String baseTextColor;

    /**
     * 基礎として使う部分用文字列
     */
    private String baseHtml = "<html><head>" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, " +
            "minimum-scale=1.0, user-scalable=no\" />" +
            "<meta name=\"format-detection\" content=\"telephone=no\" />" +
            "<meta charset=\"UTF-8\" />" +
            "</head>" +
            "<body style=\"background-color:transparent; color:%s; -webkit-user-select:none;\">" +
            "<h4>%s</h4>" +
            "<div align=\"right\">%s</div><hr />" +
            "%s" +
            "</body></html>";
    /**
     * モデル
     */
    private NewsContentModel newsContentModel;
    /**
     * 読み込み中ダイアログ
     */
    private AlertDialog progressDialog;

    /**
     * メインビュー
     */
    private WebView webView;

    /**
     * コンストラクタ
     *
     * @param main メインのアクティビティ
     * @param args 引数
     */
    public NewsDetailContentLayout(MainActivity main, Object args) {
        super(main, args);

        setEnabledFXService(false);
        setEnabledTopRightBtn(true);
        setTitle("");
        setShowSecondBar(false);
        setRootScreenId(15);
        setRequireLogin(true);

        // 上下ボタンの表示設定をする
        setEnabledPageUpDownFeature(true, new OnPageMoveListener() {

            @Override
            public void onPageDown() {
                // 画面遷移中は処理を行わない
                if (isChangingScreen()) {
                    return;
                }
                // Moving the cursor first means showNewsContent either redraws the newly selected
                // article from the cache or starts a fetch for it.
                newsContentModel.cursor.forward();
                showNewsContent();
            }

            @Override
            public void onPageUp() {
                // 画面遷移中は処理を行わない
                if (isChangingScreen()) {
                    return;
                }
                // Same as page down, one step toward the head; at the first entry the cursor stays
                // put and the same article is redrawn.
                newsContentModel.cursor.backward();
                showNewsContent();
            }
        });

        // args must be a Bundle holding "id_list" and "id"; any other object fails this cast.
        setupModel((Bundle) args);
    }

    /**
     * ニュース詳細取得
     *
     * @param vendor 配信元
     * @param id     ニュースID
     */
    private void getNewsDetail(final String vendor, final String id) {
        // Dismisses any dialog left from an earlier request, so progressDialog tracks at most one
        // dialog.
        hideProgress();
        progressDialog = getMainActivity().showProgress();
        WebClient.WebRequest request = mMainActivity.raptor
                .createRequest("/condor-server-ws/services/newsDetailService/getNewsDetail");

        request.body.putString("vendorId", vendor);
        request.body.putString("newsId", id);
        mMainActivity.raptor.request(request)
                .thenApply(response -> {
                    // The response callback moves onto the UI thread with post before it touches
                    // the dialog, the model or the WebView.
                    post(() -> {
                        hideProgress();
                        final Dates.JsonReader reader = new Dates.JsonReader();
                        reader.source = getMainActivity().raptor;
                        reader.json = ((WebClient.HttpResponse) response).parseJson();

                        // The key is rebuilt as "vendor:id", the format showNewsContent split, so
                        // the cursor's selected ID finds this entry; the anonymous NewsContent
                        // reads each field from the parsed JSON every time it is called.
                        newsContentModel.setCache(String.format("%s:%s", vendor, id), new NewsContent() {

                            @Override
                            public Dates.DateTime getAnnounceDate() {
                                return reader.getDateTimeMinutes("announceDate");
                            }

                            @Override
                            public String getHeadLine() {
                                return reader.optStringValue("headLine");
                            }

                            @Override
                            public String getNewsContent() {
                                return reader.optStringValue("newsContent");
                            }

                            @Override
                            public String getNewsId() {
                                return id;
                            }

                            @Override
                            public Dates.IntField getVendorId() {
                                return Dates.IntField.parse(vendor);
                            }
                        });
                        // Re-reads the cursor, so if the selection moved while the request was
                        // pending, the currently selected article is shown or fetched instead.
                        showNewsContent();
                    });
                    return null;
                })
                .consumer = error -> post(() -> {
            hideProgress();
            mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error),
                    AppContext.describeError(error), getString(R.string.label_ok), null);
        });
    }

    /**
     * 読み込み中表示を消す
     */
    private void hideProgress() {
        // Clearing the field turns a second call into a no-op.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 内容に沿って画面リフレッシュ
     *
     * @param content 設定内容
     */
    private void refreshView(final NewsContent content) {
        final var d = content.getAnnounceDate();
        // Zero-padded year/month/day hour:minute; for example hour 9 and minute 5 give "09:05".
        String announceText = String.format("%04d/%02d/%02d %02d:%02d",
                d.year, d.month, d.day, d.hour, d.minute);

        // Outside the demo environment, the vendor ID is mapped back to a ChartSource and its
        // label is appended after the time.
        if (!AppConfig.isDemoEnv()) {
            final var chartSource = Dates.ChartSource.fromCode((int) content.getVendorId().value);
            String vendorText = chartSource.label;
            announceText = String.format("%s %s", announceText, vendorText);
        }
        // Blanking the view first drops the previous article before the new HTML is loaded.
        webView.loadUrl("about:blank");
        // Fills baseHtml's four %s slots in order: text color, headline, announce text, and the
        // body with newlines turned into <br /> so its line breaks survive HTML rendering.
        webView.loadDataWithBaseURL(null,
                String.format(baseHtml,
                        baseTextColor,
                        content.getHeadLine(),
                        announceText,
                        content.getNewsContent().replace("\n", "<br />")),
                "text/html",
                null,
                null);

        // 上下ボタンの制御
        setEnabledPageUpDown(!newsContentModel.cursor.isHead(),
                newsContentModel.cursor.hasNext());
    }

    /**
     * Expects "id" to be one of the "id_list" entries, each written as vendor and news ID joined
     * by a colon.
     */
    private void setupModel(Bundle arg) {
        newsContentModel = new NewsContentModel(arg.getStringArrayList("id_list"));
        newsContentModel.cursor.initSelectedId(arg.getString("id", null));
        showNewsContent();
    }

    /**
     * リフレッシュ
     */
    private void showNewsContent() {
        final var current = newsContentModel.getCache();
        if (current != null) {
            // すでに内容が存在している場合
            refreshView(current);

        }
        else {
            // まだなら取得
            final var idList = newsContentModel.cursor
                    .getSelectedId()
                    .split(":", 2);
            // The limit of 2 keeps any further colons in the news ID: "3:a:b" gives vendor "3" and
            // id "a:b".
            getNewsDetail(idList[0], idList[1]);
        }
    }

    @Override
    public View onCreateContentLayout(Object obj) {
        webView = new WebView(getContext());
        webView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // With a WebViewClient set, link navigation is handled inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        // Keeps only the RGB bits of the theme color as six hex digits, so 0xFF1A2B3C becomes
        // "#1A2B3C"; refreshView inserts it as the CSS text color.
        baseTextColor = String.format("#%06X", 0xFFFFFF & getThemeManager().getColorFromKey("BASE_TEXT_COLOR"));
        return webView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open progress dialog when the screen is destroyed, as onPauseScreen does on
        // pause.
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        hideProgress();
    }

}
