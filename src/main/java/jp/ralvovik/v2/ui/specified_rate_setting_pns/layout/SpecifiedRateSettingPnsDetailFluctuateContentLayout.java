/*
 * Builds a login-only screen where the user picks a currency pair, a monitoring time and a rate
 * range, then registers a fluctuation notification with the server. onCreateContentLayout inflates
 * the view and fills the two item models and the list of eligible pair codes. setupView then reads
 * all of these to wire the three fields and the append button, so it needs that method to have run
 * first. A tap on append turns the field texts back into codes through the item models, and
 * confirmAndUpdate sends them; on success getSpecifiedRateRangeSetting fetches the saved list and
 * reports how many of ten slots remain before returning to the root screen. One progress dialog is
 * held at a time and is dismissed on error, pause, destroy and after the final message.
 */
package jp.ralvovik.v2.ui.specified_rate_setting_pns.layout;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welsavex.lib.picker.PickerDialog;
import com.welsavex.lib.picker.PickerResultListener;
import com.welsavex.lib.picker.WheelItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.theme.CustomizeButton;
import jp.ralvovik.v2.ui.common.CurrencyPairPopoverHelper;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class SpecifiedRateSettingPnsDetailFluctuateContentLayout extends BaseContentGroupLayout {
    /**
     * Pairs a server code with its display text; implementing CharSequence by delegating to text
     * lets an Item be passed straight to EditText.setText, which then shows the text.
     */
    public static class Item implements CharSequence {
        public final int code;
        public final String text;
        public final Object data;

        public Item(int code, String text) {
            this.code = code;
            this.data = null;
            this.text = text;
        }

        public Item(int code, Object data, String text) {
            this.code = code;
            this.data = data;
            this.text = text;
        }

        @Override
        public char charAt(int i) {
            return text.charAt(i);
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public CharSequence subSequence(int i, int i1) {
            return text.subSequence(i, i1);
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }

    /**
     * Ordered list of Items searched linearly; findByCode and findByText return the first match or
     * null, so with duplicate codes or texts the earlier item wins.
     */
    public static class ItemModel {
        private final List<Item> itemList = new ArrayList<>();

        public ItemModel(Item[] items) {
            itemList.addAll(Arrays.asList(items));
        }

        public void addItem(Item item) {
            itemList.add(item);
        }

        public Item findByCode(int code) {
            for (Item item : itemList) {
                if (item.code == code)
                    return item;
            }
            return null;
        }

        /**
         * Uses String.equals, so a match needs text to be a String with the same characters; any
         * other CharSequence, including an Item, never matches.
         */
        public Item findByText(CharSequence text) {
            for (Item item : itemList) {
                if (item.text.equals(text))
                    return item;
            }
            return null;
        }

        /**
         * Texts come back in insertion order and serve as the picker's choices.
         */
        public String[] getTextArray() {
            List<String> textList = new ArrayList<>();
            for (Item itm : itemList) {
                textList.add(itm.text);
            }

            return textList.toArray(new String[textList.size()]);
        }
    }

    private static final String TAG = SpecifiedRateSettingPnsDetailFluctuateContentLayout.class.getSimpleName();
    private View layout;
    /**
     * Dialog returned by showProgress, or null when none is held; hideProgress dismisses and
     * clears it.
     */
    private AlertDialog progressDlg = null;
    /**
     * Guards the append button against repeated taps; it is also locked once the registration
     * succeeds or the user leaves via the top-left button.
     */
    private final BusyGuard fireControlTimer = new BusyGuard();
    private ItemModel specifiedTimeUnits;
    private ItemModel rateRanges;
    /**
     * Pair codes this screen offers; filled in onCreateContentLayout and filtered in setupView to
     * those the market data knows.
     */
    private List<Integer> targetCurrencyPair;

    public SpecifiedRateSettingPnsDetailFluctuateContentLayout(MainActivity mainActivity, Bundle sharedData) {
        super(mainActivity, sharedData);
        setEnabledFXService(false);
        setTitle("変動通知追加");
        setRootScreenId(47);
        setRequireLogin(true);
        // setupView reads layout, the item models and targetCurrencyPair, so it relies on
        // onCreateContentLayout having filled them by this point.
        setupView();
    }

    /**
     * Sends the condition under specifiedRateRangeSettingDto; on success it chains to
     * getSpecifiedRateRangeSetting, leaving the progress dialog up until that call finishes, and
     * on failure shows the described error and dismisses the dialog.
     */
    private void confirmAndUpdate(JsonBuilders.JsonObjectBuilder conditionData) {
        SpecifiedRateSettingPnsDetailFluctuateContentLayout layout = this;
        // Dismisses any earlier dialog first so the field never drops its reference to one still
        // showing.
        hideProgress();
        progressDlg = mMainActivity.showProgress();
        WebClient.WebRequest request = mMainActivity.raptor.createRequest("/condor-server-ws/services/specifiedRateRangeSettingService/confirmAndUpdate");
        request.body.putObject("specifiedRateRangeSettingDto", conditionData);
        getMainActivity().raptor.request(request).thenApply(response -> {
            // View.post moves the follow-up request onto the UI thread.
            layout.post(() -> layout.getSpecifiedRateRangeSetting());
            return null;
        }).consumer = error -> {
            layout.post(() -> mMainActivity.getHelper().showErrorDialog(
                    layout.getString(R.string.dialog_title_error),
                    AppContext.describeError(error),
                    layout.getString(R.string.label_ok),
                    null));
            layout.hideProgress();
        };
    }

    /**
     * Requests the saved settings of send type 2, the same type the append button registers, only
     * to count them.
     */
    private void getSpecifiedRateRangeSetting() {
        SpecifiedRateSettingPnsDetailFluctuateContentLayout layout = this;
        WebClient.WebRequest webRequest = mMainActivity.raptor.createRequest("/condor-server-ws/services/specifiedRateRangeSettingService/getSpecifiedRateRangeSetting");
        JsonBuilders.JsonObjectBuilder conditionData = new JsonBuilders.JsonObjectBuilder();
        conditionData.putString("specifiedRateSendType", String.valueOf(2));
        webRequest.body.putObject("specifiedRateRangeSettingDto", conditionData);
        mMainActivity.raptor.request(webRequest).thenApply(response -> {
            layout.post(() -> {
                // Locks the guard, as onClickTopLeftBtn does, before the screen leaves.
                layout.fireControlTimer.locked = true;
                JSONObject json = ((WebClient.HttpResponse) response).parseJson();
                JSONArray itemList = json.optJSONArray("specifiedRateRangeSettingDtos");
                // Ten registrations are the cap used here; with 4 items returned, the message says
                // 6 more can be registered.
                int cnt = 10;
                int remaining = cnt - itemList.length();
                mMainActivity.getHelper().showErrorDialog(null,
                        String.format("変動通知の登録を受け付けました。\n残り：%d件登録可能", remaining),
                        layout.getString(R.string.label_ok),
                        v -> layout.backToRootScreen(null));
                layout.hideProgress();
            });

            return null;
        }).consumer = error -> {
            layout.post(() -> mMainActivity.getHelper().showErrorDialog(
                    layout.getString(R.string.dialog_title_error),
                    AppContext.describeError(error),
                    layout.getString(R.string.label_ok),
                    null));
            layout.hideProgress();
        };
    }

    private void hideProgress() {
        if (progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    private void setupView() {
        SpecifiedRateSettingPnsDetailFluctuateContentLayout layout = this;
        CustomizeButton button = new CustomizeButton();
        Drawable drawable = button.getDrawableHaveBorder(3,
                getThemeManager().getColorFromKey("MENU_BACKGROUND_COLOR"), 0);
        View newLayout = this.layout.findViewById(R.id.layout_table);
        newLayout.setBackground(drawable);

        // Keeps only target codes present in pairsByCode, in list order; mySymbols[0] below is the
        // default pair, so at least one must be present.
        int[] mySymbols = CollectionUtils.mapToInts(
                CollectionUtils.filter(targetCurrencyPair, symbolCode -> getMainActivity().raptor.marketData.pairsByCode.containsKey(symbolCode)),
                symbolCode -> symbolCode);

        EditText oCurrencyPair = (EditText) this.layout.findViewById(R.id.text_currency_pair);
        // Picking a pair in the popover writes its symbolText into the field, which the append
        // button later matches back to a CurrencyPair.
        CurrencyPairPopoverHelper helper = new CurrencyPairPopoverHelper(getMainActivity(), oCurrencyPair, symbol -> {
            oCurrencyPair.setText(symbol.symbolText);
        });
        helper.setMySymbolCodes(mySymbols);
        helper.setShrink(true);

        //Get first item from my order. If not exist just pick up first symbol found in the list
        String currentCurrencyPair = getMainActivity().raptor.marketData.getPairByCode(mySymbols[0]).symbolText;;
        // Takes the first displayed pair setting that is also a target code; if none matches, the
        // first available target pair from mySymbols stays.
        for (OrderSettings setting : getFXManager().getAppSettings().getCurrencyPairs()) {
            if (setting.display && targetCurrencyPair.contains(setting.symbolCode)) {
                currentCurrencyPair = getMainActivity().raptor.marketData.getPairByCode(setting.symbolCode).symbolText;
                break;
            }
        }
        oCurrencyPair.setText(currentCurrencyPair);

        EditText oMonitoringTime = (EditText)this.layout.findViewById(R.id.specified_time_unit);
        // Opens a picker over the six time unit texts, preselecting the current field text; only
        // the first wheel's selection is used, and cancelling leaves the field as is.
        oMonitoringTime.setOnClickListener(v -> {
            PickerDialog.showPicker(layout.getContext(),
                    "監視時間",
                    oMonitoringTime.getText().toString(),
                    specifiedTimeUnits.getTextArray(),
                    new PickerResultListener() {
                        @Override
                        public void onCancelListener() {
                        }

                        @Override
                        public void onRespondResultListener(ArrayList<WheelItemView> list) {
                            String data = list.get(0).getSelectedItem().selectedValue;
                            oMonitoringTime.setText(data);
                        }
                    });
        });

        //Default to 10分間
        oMonitoringTime.setText(specifiedTimeUnits.findByCode(3));

        EditText oVaryRange= (EditText)this.layout.findViewById(R.id.rate_range);
        oVaryRange.setOnClickListener(v -> {
            PickerDialog.showPicker(layout.getContext(),
                    "変動幅",
                    oVaryRange.getText().toString(),
                    rateRanges.getTextArray(),
                    new PickerResultListener() {
                        @Override
                        public void onCancelListener() {
                        }

                        @Override
                        public void onRespondResultListener(ArrayList<WheelItemView> list) {
                            String data = list.get(0).getSelectedItem().selectedValue;
                            oVaryRange.setText(data);
                        }
                    });
        });

        //Default is 100
        oVaryRange.setText(rateRanges.findByCode(100));

        Button btnAppend = (Button)this.layout.findViewById(R.id.button_append);
        getThemeManager().formatOrderExecutionButton(btnAppend);
        btnAppend.setOnClickListener(v -> {
            // Ignore repeated taps while the guard is active
            if (fireControlTimer.isBusy())
                return;

            // Stamps the tap time on the guard before the request is built.
            fireControlTimer.lastActionMillis = System.currentTimeMillis();
            JsonBuilders.JsonObjectBuilder data = new JsonBuilders.JsonObjectBuilder();
            data.putString("specifiedRateSendType", String.valueOf(2));
            data.putString("settingId", "");
            data.putString("effectiveFlag", "1"); //Always set as 1
            CurrencyPair[] currencyPairs = getMainActivity().raptor.marketData.pairs;
            // Matches the field text against every known pair's symbolText and takes the first;
            // the codes sent are recovered from the displayed texts rather than stored when
            // chosen.
            CurrencyPair selCurr = CollectionUtils.findFirst(Arrays.asList(currencyPairs),
                    c -> c.symbolText.equals(oCurrencyPair.getText().toString()));
            data.putInt("symbolCode", selCurr.symbolCode);
            // findByText maps the shown text back to its code, e.g. 10分間 gives 3 and 250pips gives
            // 250.
            data.putInt("specifiedTimeUnit", specifiedTimeUnits.findByText(oMonitoringTime.getText().toString()).code);
            data.putInt("rateRange", rateRanges.findByText(oVaryRange.getText().toString()).code);
            data.putString("mailAddress", "");
            confirmAndUpdate(data);
        });
    }

    @Override
    public void onClickTopLeftBtn() {
        // Locks the guard before returning to the root screen, matching the success path.
        fireControlTimer.locked = true;
        super.backToRootScreen(null);
    }

    @Override
    public View onCreateContentLayout(Bundle sharedData) {
        // Inflated without a parent; the returned view is also kept in layout for setupView's
        // lookups.
        layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.specified_rate_setting_pns_detail_fluctuation_layout, null, false);
        setShowSecondBar(false);

        specifiedTimeUnits = new ItemModel(new Item[] {
                new Item(1, "3分間"),
                new Item(2, "5分間"),
                new Item(3, "10分間"),
                new Item(4, "15分間"),
                new Item(5, "30分間"),
                new Item(6, "60分間")
        });

        List<Item> rateRangeItems = new ArrayList<>();
        // Steps of 10 from 100 to 1000 inclusive give 91 items whose code equals the pip value;
        // %,d adds the locale's grouping separator, e.g. 1,000pips.
        for (int rate = 100; rate <= 1000; rate += 10) {
            rateRangeItems.add(new Item(rate, String.format("%,dpips", rate)));
        }

        // toArray returns a new array when the one passed is too small, so all 91 items reach the
        // model.
        rateRanges = new ItemModel(rateRangeItems.toArray(new Item[rateRangeItems.size() - 1]));

        // Pair codes offered by this screen; setupView drops any that the market data lacks.
        targetCurrencyPair = new ArrayList<Integer>() {{
            add(2001);
            add(2002);
            add(2003);
            add(2004);
            add(2006);
            add(2007);
            add(2008);
            add(2010);
            add(2011);
            add(2012);
            add(2019);
            add(2021);
            add(2032);
            add(2037);
            add(2045);
        }};

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog still up so it does not outlive the screen.
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Leaving the screen mid-request also dismisses the dialog.
        hideProgress();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
    }
}
