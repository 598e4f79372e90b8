/*
 * Shows the signed-in user's notices as one list. On its first resume it fetches all-customer
 * notices, then personal notices, from two search services, one after the other. It merges the
 * results, sorts them newest first and hands them to a list adapter. Each JSON entry becomes an
 * Information whose id starts with its type code, so the detail screen can tell which service to
 * ask. Tapping a row sets a BusyGuard lock and opens NotificationDetailContentLayout, and the lock
 * is cleared only when that screen returns.
 */
package jp.ralvovik.v2.ui.notification;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.Generator;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.ColorUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.common.layout.CustomListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationContentLayout extends BaseContentGroupLayout {
    /**
     * Read-only view of one notice row. In the implementation built by convertJsonToInformation,
     * getId is the type code, a colon and getInformationId, so ids from the two services stay
     * distinct.
     */
    interface Information {
        DateTime getDisplayStartDateTime();
        String getId();
        String getHeadLine();
        String getInformationId();
        IntField getChannel();
        NotificationContentLayout.InformationType getInformationType();
    }

    class InformationListPagingItemLayout extends LinearLayout{
        private View v;
        private TextView textHeadLine;
        private TextView textDisplayStartDateTime;
        private TextView textInformationType;

        public InformationListPagingItemLayout(MainActivity activity)
        {
            super(activity);

            setupView();
        }

        /**
         * The colours are computed before the type check. Any item that is not an Information
         * leaves the row's previous text unchanged.
         */
        public void setItem(Object objItem)
        {
            int textColor = textDisplayStartDateTime.getTextColors().getDefaultColor();
            // 0xC0 is 192 of 255, so both colours are drawn at about 75% opacity.
            int allColor = ColorUtils.withAlpha(textColor, 0xC0);
            int userColor = ColorUtils.withAlpha(Color.YELLOW, 0xC0);

            if(!(objItem instanceof Information)){
                return;
            }

            Information item = (Information)objItem;

            textHeadLine.setText(item.getHeadLine());
            DateTime date = item.getDisplayStartDateTime();
            // Zero-padded year/month/day hour:minute pattern; seconds are not shown.
            textDisplayStartDateTime.setText(String.format("%04d/%02d/%02d %02d:%02d", date.year, date.month, date.day,date.hour,date.minute));
            textDisplayStartDateTime.setTextColor(allColor);

            textInformationType.setText(InformationType.getText(item.getInformationType(),getMainActivity()));
            // Only ALLCUSTOMER rows keep the date text's colour; PERSONAL rows are tinted yellow.
            if(item.getInformationType() == InformationType.ALLCUSTOMER){
                textInformationType.setTextColor(allColor);
            }else{
                textInformationType.setTextColor(userColor);
            }
        }

        public void setupView()
        {
            // With attachToRoot set to true, inflate adds the layout's children to this row and
            // returns the row itself, so v is this layout.
            v = LayoutInflater.from(getContext()).inflate(R.layout.notification_list_item, this, true);
            textHeadLine = v.findViewById(R.id.text_notification_title);
            textDisplayStartDateTime = v.findViewById(R.id.text_notification_date);
            textInformationType = v.findViewById(R.id.text_notification_type);
        }
    }

    class InformationListPagingAdapter extends BaseListAdapter{
        private AdapterView.OnItemClickListener listener;
        private MainActivity mainActivity;
        /**
         * Owned by the adapter; set copies the caller's items into it rather than keeping the
         * caller's list.
         */
        private List<Information> list = new ArrayList<>();

        public InformationListPagingAdapter(MainActivity mainActivity)
        {
            super(mainActivity);
            this.mainActivity = mainActivity;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Information getItem(int position) {
            return list.get(position);
        }

        /**
         * Returns the live backing list, so changes made through it affect what the adapter shows.
         */
        public List<Information> getItems() {
            return list;
        }

        @Override
        public View getView(final int position, View content) {
            InformationListPagingItemLayout item;
            // A recycled view is cast without a check, so it must be a row created by this
            // adapter.
            if(content == null) {
                item = new InformationListPagingItemLayout(mainActivity);
                item.setClickable(true);
                item.setFocusable(true);
            }else{
                item = (InformationListPagingItemLayout)content;
            }
            item.setItem(this.getItem(position));

            // The click listener is set again on every bind so a reused row reports its current
            // position. The lambda parameter named Void is the clicked view, and the position is
            // passed as both position and id with a null parent.
            if(listener != null) {
                item.setOnClickListener(((Void) -> {
                    listener.onItemClick(null, Void, position, position);
                }));
            }
            return item;
        }

        /**
         * The caller must call notifyDataSetChanged afterwards, as searchInformation does.
         */
        public void set(List<Information> list) {
            this.list.clear();
            this.list.addAll(list);
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
        {
            this.listener = listener;
        }
    }

    /**
     * The numeric codes are the prefix of Information ids and are read back by parse on the detail
     * screen.
     */
    enum InformationType {
        ALLCUSTOMER(0),
        PERSONAL(1 );

        public final int code;

        InformationType(int code){
            this.code = code;
        }

        /**
         * Linear scan over the constants; an unknown code gives null.
         */
        public static InformationType getByCode(int code){
            for(InformationType type : values()){
                if(type.code == code){
                    return type;
                }
            }
            return null;
        }
        /**
         * The PERSONAL label puts the customer name from raptor.userInfo before a fixed suffix,
         * and ALLCUSTOMER uses a fixed all-members label.
         */
        public static String getText(InformationType inf, MainActivity mainActivity){
            String ret = "";
            switch (inf){
                case ALLCUSTOMER:
                    ret = "会員の皆様へ";
                    break;
                case PERSONAL:
                    ret = mainActivity.raptor.userInfo.customerName + "様へのお知らせ";
                    break;
            }
            return ret;
        }

        /**
         * Example: "1" gives PERSONAL, while "7" or "x" gives null.
         */
        public static InformationType parse(String value)
        {
            try {
                int code = Integer.parseInt(value);
                return InformationType.getByCode(code);
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Set to locked when a row opens the detail screen and cleared in onBackFromNextScreen; taps
     * are ignored while isBusy reports true.
     */
    private final BusyGuard fireControlTimer;
    private AlertDialog progressDialog;
    private InformationListPagingAdapter adapter;
    private CustomListView listView;

    public NotificationContentLayout(MainActivity mainActivity)
    {
        super(mainActivity);

        this.fireControlTimer = new BusyGuard();
        this.setRootScreenId(19);
        this.setTitle(R.string.SCREENNAME_INFORMATION_ALL);
        this.setRequireLogin(true);
        this.setEnabledFXService(false);
        this.setShowSecondBar(false);
        this.setupView();
    }

    @Override
    public View onCreateContentLayout(Bundle initData) {
        return LayoutInflater.from(getContext()).inflate(R.layout.rate_base, null);
    }
    @Override
    public void onResumeScreen() {
        super.onResumeScreen();

        // When the user is logged out, nothing is built, so the adapter stays null and a later
        // resume after login still builds it and loads data.
        if(getMainActivity().raptor.userInfo.isLoggedOut()){
            return;
        }

        // The null check makes the listener setup and the fetch happen once per instance; later
        // resumes keep the list already loaded.
        if (adapter == null) {
            adapter = new InformationListPagingAdapter(getMainActivity());
            adapter.setOnItemClickListener(((AdapterView<?> listView, View item_layout, int position, long id) -> {
                if(fireControlTimer.isBusy()){
                    return;
                }

                this.fireControlTimer.locked = true;
                Information information = this.adapter.getItem(position);

                Bundle arguments = new Bundle();
                arguments.putString("id", information.getId());

                // Example: ["0:5","1:5","0:5"] becomes ["0:5","1:5"]; the LinkedHashSet drops
                // repeats but keeps first-seen order, which the detail screen's paging follows.
                String[] id_str_list =  CollectionUtils.mapToStrings(this.adapter.getItems(), (e) -> e.getId());
                List<String> id_str_list2 = new ArrayList(new LinkedHashSet(Arrays.asList(id_str_list)));
                arguments.putStringArrayList("id_list", new ArrayList<>(id_str_list2));
                arguments.putInt("rootScreenId",this.getRootScreenId());
                openNextScreen(new NotificationDetailContentLayout(getMainActivity(), arguments) , null);
            }));
            this.listView.setAdapter(this.adapter);

            this.searchInformation();
        }
    }

    @Override
    public void onPauseScreen(){
        super.onPauseScreen();
        // Dismisses any loading dialog so it does not stay on screen behind another screen.
        this.hideProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.hideProgress();
    }

    private void hideProgress()
    {
        if(this.progressDialog != null){
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    @Override
    public void onBackFromNextScreen(Object obj)
    {
        // Re-enables row taps once the detail screen is left.
        this.fireControlTimer.locked = false;
    }

    /**
     * Fields are read from the JSON once, here, and captured as finals. Example: type PERSONAL and
     * informationId "123" give getId "1:123".
     */
    private Information convertJsonToInformation(final AppContext condor, final JSONObject jsonInfo, final InformationType type) {
        Dates.JsonReader j = new Dates.JsonReader();
        j.source = condor;
        j.json = jsonInfo;

        final String id = j.optStringValue("informationId");
        final DateTime dt = j.getDateTimeMinutes("displayStartDateTime");
        final String s1 = j.optStringValue("headLine");
        final IntField amt = j.getAmount("channel");

        return new Information() {

            @Override
            public String getId() {
                return this.getInformationType().code + ":" + id;
            }

            @Override
            public DateTime getDisplayStartDateTime() {
                return dt;
            }

            @Override
            public String getHeadLine() {
                return s1;
            }
            @Override
            public IntField getChannel() {
                return amt;
            }
            @Override
            public String getInformationId() {
                return id;
            }
            @Override
            public InformationType getInformationType()
            {
                return type;
            }
        };
    }

    /**
     * Chooses the search service by type and returns a Generator that later yields the parsed
     * List<Information>. The URL stays empty for a null type. Success pushes the list into the
     * holder, and a failure emits the error instead.
     */
    private Generator loadCustomerData(InformationType infotype)
    {
        final Generator.OutputHolder head = new Generator.OutputHolder();
        AppContext condor = this.getMainActivity().raptor;
        String url = "";
        if(infotype == InformationType.ALLCUSTOMER){
            url =  "/condor-server-ws/services/informationSearchService/searchInformation";
        }else if(infotype == InformationType.PERSONAL){
            url =  "/condor-server-ws/services/customerInformationSearchService/searchInformation";
        }
        NotificationContentLayout that = this;

        condor.request(condor.createRequest(url)).thenApply(((pm) -> {
            JSONArray jsonArray2 = ((WebClient.HttpResponse) pm).parseJson().optJSONArray("informationDtos");

            List<Information> listInfo = new ArrayList<>();
            for (int idx = 0; idx < jsonArray2.length(); ++idx) {
                JSONObject infoJson = jsonArray2.optJSONObject(idx);
                // Each element of informationDtos becomes one Information tagged with the type
                // this call was made for.
                listInfo.add(this.convertJsonToInformation(that.getMainActivity().raptor, infoJson,infotype));
            }
            head.pushValue(listInfo);

            return null;
        })).consumer = ((error) -> {
            head.emitValue(error);
        });

        return head.head;
    }

    /**
     * The two loads run in sequence: the personal request starts only after the all-customer list
     * has been collected, and the merged list reaches the adapter once both have arrived.
     */
    private void searchInformation(){
        Generator head;
        // Dismisses any earlier dialog first, so only one progress dialog is tracked at a time.
        this.hideProgress();
        this.progressDialog = this.getMainActivity().showProgress();
        List<Information> listInfo = new ArrayList<>();

        NotificationContentLayout that = this;

        head = this.loadCustomerData(InformationType.ALLCUSTOMER);
        head = head.thenApply((response)->{
            listInfo.addAll((List<Information>) response);
            // The next Generator is returned here, so the following thenApply receives the
            // personal list rather than this stage's result.
            return that.loadCustomerData(InformationType.PERSONAL);
        });

        head.thenApply((response)->{
            listInfo.addAll((List<Information>) response);
            // newest first, then by information id descending
            Collections.sort(listInfo, (x,y) -> {
                int ret = y.getDisplayStartDateTime().compareTime(x.getDisplayStartDateTime());
                if(ret != 0){
                    return ret;
                }
                return y.getInformationId().compareTo(x.getInformationId());
            });

            // The adapter and dialog are changed inside post so they run on the view's thread
            // rather than the callback's thread.
            that.post((() -> {
                that.hideProgress();
                that.adapter.set(listInfo);
                that.adapter.notifyDataSetChanged();
            }));
            return null;
        }).consumer=((error) -> {
            // On failure the adapter is left unchanged and one error dialog is shown with the
            // described error.
            that.post((() -> {
                that.hideProgress();
                that.showErrorDialog(null, AppContext.describeError(error),
                    that.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            }));
        });
    }

    private void setupView()
    {
        // The ListView is looked up in the content inflated from rate_base.
        this.listView = ((CustomListView)this.findViewById(R.id.list_rate));
    }
}
