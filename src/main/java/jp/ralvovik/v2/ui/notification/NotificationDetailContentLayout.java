/*
 * Shows one notice in a WebView and lets the user page through the ids passed from the list
 * screen. The constructor reads the Bundle keys id, id_list and rootScreenId and builds an
 * InformationContentModel whose cursor starts at the tapped id. showInformationContent renders
 * from the model's cache when it has an entry; otherwise getInformationDetail requests the notice,
 * caches it and calls showInformationContent again. Page up and page down move the cursor and
 * repeat the same lookup. refreshView fills an HTML template and enables paging from the cursor's
 * position.
 */
package jp.ralvovik.v2.ui.notification;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.base.OnPageMoveListener;
import jp.ralvovik.v2.ui.notification.NotificationContentLayout.InformationType;

import org.json.JSONObject;

@SuppressLint({"ViewConstructor"})
public class NotificationDetailContentLayout extends BaseContentGroupLayout {
    private WebView webview;
    private InformationContentModel informationContentModel;
    private AlertDialog progressDialog;

    // The seven %s slots, in order, are the body text colour, header colour, date, type colour,
    // type label, title and body, matching the arguments in refreshView.
    private String baseHtml = "<html><head>" + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, user-scalable=no\" /><meta name=\"format-detection\" content=\"telephone=no\" />"
            + "<meta charset=\"UTF-8\" /></head><body style=\"background-color:transparent; color:%s; -webkit-user-select:none;\"><div><table><tr><td style=\"color:%s; vertical-align:text-top; white-space:nowrap;\">%s</td><td style=\"color:%s; vertical-align:text-top; padding-left:20px;\">%s</td></tr></table><h4 align=\"left\">%s</h4><hr />%s</div></body></html>";

    // Stored as "#RRGGBB" by onCreateContentLayout and used as the page's main text colour.
    private String baseTextColor;

    interface InformationContent {
        DateTime getDisplayStartDateTime();
        String getHeadLine();
        String getInformationId();
        NotificationContentLayout.InformationType getInformationType();
        String getInformationContent();
    }

    // initData must be a Bundle, and the first detail request starts from here through setupModel.
    public NotificationDetailContentLayout(MainActivity mainActivity, Object initData)
    {
        super(mainActivity, initData);


        this.setEnabledFXService(false);
        this.setEnabledTopRightBtn(true);
        this.setTitle("");
        this.setShowSecondBar(false);
        this.setRequireLogin(true);

        this.setEnabledPageUpDownFeature(true, new OnPageMoveListener() {
            public void onPageUp() {
                // Page moves are ignored during a screen transition, so the cursor does not move
                // while the screen is changing.
                if (NotificationDetailContentLayout.this.isChangingScreen()) return;

                NotificationDetailContentLayout.this.informationContentModel.cursor.backward();
                NotificationDetailContentLayout.this.showInformationContent();
            }
            public void onPageDown() {
                if (NotificationDetailContentLayout.this.isChangingScreen()) return;

                NotificationDetailContentLayout.this.informationContentModel.cursor.forward();
                NotificationDetailContentLayout.this.showInformationContent();
            }
        });

        Bundle bundle = (Bundle)initData;
        this.setRootScreenId(bundle.getInt("rootScreenId"));
        this.setupModel(bundle);
    }
    @Override
    public View onCreateContentLayout(Object initData) {
        this.webview = new WebView(this.getContext());
        this.webview.setBackgroundColor(ContextCompat.getColor(this.getContext(), 17170445));
        this.webview.setLayerType(1, null);
        // Any link with a non-null URL opens in the external browser, and returning true keeps the
        // WebView on the notice.
        this.webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    NotificationDetailContentLayout.this.mMainActivity.getHelper().openUrlInBrowser(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Masking with 0xFFFFFF drops the alpha byte. Example: 0xFF336699 becomes "#336699".
        this.baseTextColor = String.format("#%06X", getThemeManager().getColorFromKey("BASE_TEXT_COLOR") & 0xFFFFFF);
        return this.webview;
    }

    @Override
    public void onPauseScreen(){
        super.onPauseScreen();
        this.hideProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.hideProgress();
    }

    private void hideProgress()
    {
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    private void setupModel(final Bundle bundle)
    {
        ArrayList<String> information_id_list = bundle.getStringArrayList("id_list");
        this.informationContentModel = new InformationContentModel(information_id_list);
        // The cursor starts at the tapped id; the id is null if the Bundle has no "id" key.
        this.informationContentModel.cursor.initSelectedId(bundle.getString("id", null));

        this.showInformationContent();
    }

    private void showInformationContent()
    {
        InformationContent inf;
        String id;

        // A cached entry means this notice was already fetched, so no request is made.
        inf = this.informationContentModel.getCache();
        if(inf != null){
            this.refreshView(inf);
        }else{
            id = this.informationContentModel.cursor.getSelectedId();
            this.getInformationDetail(id);
        }
    }

    private void refreshView(NotificationDetailContentLayout.InformationContent inf)
    {
        // Type text is yellow by default and switched to the header white for ALLCUSTOMER notices.
        String headerColor = "rgba(255, 255, 255, 0.7)";
        String typeColor = "rgba(255,255,0,0.7)";

        String pubdate = "";
        DateTime date = inf.getDisplayStartDateTime();
        pubdate = String.format("%04d/%02d/%02d %02d:%02d", date.year,date.month,date.day,date.hour,date.minute);

        String informationType;
        informationType = InformationType.getText(inf.getInformationType(),this.getMainActivity());
        if(inf.getInformationType() == NotificationContentLayout.InformationType.ALLCUSTOMER){
            typeColor = "rgba(255, 255, 255, 0.7)";
        }

        String title = inf.getHeadLine();

        String body = inf.getInformationContent();

        this.webview.loadUrl("about:blank");
        // Newlines in the body become <br /> so line breaks in the text survive HTML rendering.
        this.webview.loadDataWithBaseURL(null, String.format(this.baseHtml, this.baseTextColor, headerColor, pubdate, typeColor, informationType, title, body.replace("\n", "<br />")), "text/html", null, null);

        // Page up is enabled unless the cursor is at the head, and page down only while the cursor
        // has a next id.
        this.setEnabledPageUpDown(!this.informationContentModel.cursor.isHead(), this.informationContentModel.cursor.hasNext());
    }

    // The id is split again from the cursor rather than from selectedIdStr, but the result is
    // cached under selectedIdStr.
    private void getInformationDetail(String selectedIdStr){
        String id = this.informationContentModel.cursor.getSelectedId();

        // ids have the form "<type code>:<information id>"
        String[] infoArray = id.split(":", 2);

        // Example: "0:42" gives ALLCUSTOMER and "42". Any type other than ALLCUSTOMER, including
        // null, uses the personal detail service.
        InformationType infoType = InformationType.parse(infoArray[0]);
        String infoId = infoArray[1];

        this.hideProgress();
        this.progressDialog = this.getMainActivity().showProgress();

        String url="";
        if(infoType == InformationType.ALLCUSTOMER){
            url = "/condor-server-ws/services/informationDetailService/getInformationDetail";
        }else{
            url = "/condor-server-ws/services/customerInformationDetailService/getInformationDetail";
        }

        final NotificationDetailContentLayout that = this;
        WebClient.WebRequest req = mMainActivity.raptor.createRequest(url);
        // The service receives the bare information id, without the type prefix.
        req.body.putString("informationId", infoId);
        req.body.putString("informationDataType", "1");

        mMainActivity.raptor.request(req).thenApply(((Object resp) ->
        {
            // Parsing and caching run inside post, so the model and the WebView are only touched
            // on the view's thread.
            that.post((() -> {
                final Object response = resp;
                that.hideProgress();

                Dates.JsonReader j = new Dates.JsonReader();
                j.source = that.getMainActivity().raptor;
                JSONObject jsonInfo = ((WebClient.HttpResponse) response).parseJson();
                j.json = jsonInfo.optJSONObject("informationDto");
                final Dates.JsonReader dtoReader = j;

                // The getters read from the JSON each time they are called. The body comes from
                // the top-level informationContent field, not from informationDto, and the type
                // comes from the id prefix, not from the response.
                that.informationContentModel.setCache(selectedIdStr, new InformationContent() {
                    @Override
                    public DateTime getDisplayStartDateTime() {
                        return dtoReader.getDateTimeMinutes("displayStartDateTime");
                    }

                    @Override
                    public String getHeadLine() {
                        return dtoReader.optStringValue("headLine");
                    }

                    @Override
                    public String getInformationId() {
                        return dtoReader.optStringValue("informationId");
                    }
                    @Override
                    public InformationType getInformationType()
                    {
                        return infoType;
                    }
                    @Override
                    public String getInformationContent() {
                        return jsonInfo.optString("informationContent");
                    }
                });

                // Runs the lookup again, which now finds the cache entry and renders it.
                that.showInformationContent();
            }));
            return null;
        })).consumer = ((error) -> {
            // The cache is not touched on failure, so moving back to this id later requests it
            // again.
            that.post((() -> {

                that.hideProgress();
                that.mMainActivity.getHelper().showErrorDialog(that.getString(R.string.dialog_title_error), AppContext.describeError(error),
                    that.getString(R.string.label_ok), null);
            }));
        });
    }
}
