/*
 * Builds the screen that adds one rate-alert mail setting: the user picks a currency pair, a
 * trigger condition, an optional limit price, a destination address and an expiry date, and the
 * append button sends them to the server. setupView wires all inputs once. Each resume reloads the
 * address list from the mail delivery service into chooserMailAddress. Both server calls share one
 * progress dialog field that hideProgress clears. Replies are handled inside post so views are
 * only touched on the UI thread.
 */
package jp.ralvovik.v2.ui.specified_rate_setting.layout;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.welsavex.lib.picker.PickerCallback;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.JsonBuilders.JsonObjectBuilder;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.model.WebClient.HttpResponse;
import jp.ralvovik.model.WebClient.WebRequest;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.DateView;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.orderform.Validation;
import jp.ralvovik.v2.theme.CustomizeButton;
import jp.ralvovik.v2.ui.common.CurrencyPairPopoverHelper;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.CustomToast;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener;
import jp.ralvovik.v2.ui.common.SegmentedButton;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class SpecifiedRateSettingDetailContentLayout extends BaseContentGroupLayout {

    private static final String TAG = SpecifiedRateSettingDetailContentLayout.class.getSimpleName();

    /**
     * Tapping append checks isBusy and then stamps lastActionMillis. Leaving via the top-left
     * button sets locked.
     */
    private final BusyGuard fireControlTimer = new BusyGuard(); // Guards against repeated button taps

    private View layout;
    private EditText textCurrencyPair;
    /**
     * Currency pair whose symbol code is sent. It starts as a default chosen in setupView and is
     * replaced whenever the popover reports a selection.
     */
    private CurrencyPair cp;
    private ChooserView chooserMailAddress;
    private ImeSwitchableEditText textSettingPrice;
    protected DateView textExpireDate;
    /**
     * Count passed in by the caller and used in confirmAndUpdate to compute the number shown in
     * the success toast.
     */
    private int mMaxList;
    /**
     * Progress dialog currently on screen, or null. hideProgress dismisses it and resets the
     * field.
     */
    private AlertDialog progressDlg;

    public SpecifiedRateSettingDetailContentLayout(MainActivity activity, int maxList)
    {
        super(activity);
        setTitle("ターゲットメール追加");
        setRootScreenId(39);
        setRequireLogin(true);
        setEnabledFXService(false);
        this.mMaxList = maxList;
        setupView();
    }

    @Override
    public void onClickTopLeftBtn() {
        // The guard is locked before navigating back to the root screen.
        fireControlTimer.locked = true;
        backToRootScreen(null);
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        Context ctx = getContext();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated without a parent because the returned view is attached by the
        // base class.
        layout = inflater.inflate(R.layout.specified_rate_settings_layout, null, false);

        setShowSecondBar(false);
        return layout;
    }

    @Override
    public void onResumeScreen()
    {
        super.onResumeScreen();
        // The address list is fetched again on every resume, so changes made on other screens
        // appear here.
        getMailDeliverySetting();
    }

    @Override
    public void onPauseScreen()
    {
        super.onPauseScreen();
        // A progress dialog must not outlive the screen, so it is dismissed on pause as well as on
        // destroy.
        hideProgress();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        hideProgress();
    }

    private void setupView() {

        TableLayout tbLayout = (TableLayout) layout.findViewById(R.id.layout_table);

        View childTbLayout;

        // Every TableRow in the table gets the same bordered background in the theme's menu
        // colour; other children keep their own.
        for (int i = 0; i < tbLayout.getChildCount(); i++) {

            childTbLayout = tbLayout.getChildAt(i);
            if (childTbLayout instanceof TableRow)
                childTbLayout.setBackground(new CustomizeButton().getDrawableHaveBorder(3,
                        getThemeManager().getColorFromKey("MENU_BACKGROUND_COLOR"), 0));
        }

        // Only pairs from the app settings that the market data also knows are offered. Their
        // symbol codes become the list the popover may show.
        int[] symbolCodes = CollectionUtils.mapToInts(CollectionUtils.filter(getFXManager().getAppSettings().getCurrencyPairs(),
                        requires -> getMainActivity().raptor.marketData.pairsByCode.containsKey(requires.symbolCode)),
                requires -> requires.symbolCode);

        this.textCurrencyPair = (EditText) layout.findViewById(R.id.text_currency_pair);
        new CurrencyPairPopoverHelper(getMainActivity(), this.textCurrencyPair, new CurrencyPairPopoverHelper.OnSelectedCurrencyPairListener() {

            @Override
            public void onSelectedCurrencyPair(CurrencyPair cp) {
                SpecifiedRateSettingDetailContentLayout.this.cp = cp;
                SpecifiedRateSettingDetailContentLayout.this.textCurrencyPair.setText(cp.symbolText);
                RateCache.Quote quote = getMainActivity().raptor.rateCache.getQuote(cp);
                textSettingPrice.setText(quote.getBidText());
                textSettingPrice.setScale(cp.decimalEffectiveDigit);
            }

        }).setMySymbolCodes(symbolCodes);

        // The first offered pair is the fallback when no offered pair has display set.
        this.cp = getMainActivity().raptor.marketData.getPairByCode(symbolCodes[0]);
        // Prefer the first currency pair marked for display
        for (OrderSettings orderSettings : getFXManager().getAppSettings().getCurrencyPairs())
            if (orderSettings.display && getMainActivity().raptor.marketData.pairsByCode.containsKey(orderSettings.symbolCode)) {
                this.cp = getMainActivity().raptor.marketData.getPairByCode(orderSettings.symbolCode);
                break;
            }

        this.textCurrencyPair.setText(cp.symbolText);

        this.chooserMailAddress = (ChooserView) layout.findViewById(R.id.chooser_mail_address);
        this.chooserMailAddress.setDialogTitle("メールアドレス");

        final RadioGroup condition1Radios = (RadioGroup) layout.findViewById(R.id.radio_condition_1);
        // The price field is enabled only while the limit-price option is checked. The high and
        // low options send no price.
        condition1Radios.setOnCheckedChangeListener((radioGroup, i) -> {
            layout.findViewById(R.id.text_setting_price).setEnabled(i == R.id.radio_condition_1_sasi);
        });
        ((AppCompatRadioButton) condition1Radios.getChildAt(0)).setChecked(true);

        this.textSettingPrice = (ImeSwitchableEditText) layout.findViewById(R.id.text_setting_price);
        this.textSettingPrice.setup(new ImeSwitchableEditTextListener() {

            public String getSourceText(ImeSwitchableEditText v) {
                return v.getText().toString();
            }

            public void setImeType(ImeSwitchableEditText v, Dates.InputMode imeType) {
            }

            // Tapping the field opens a numeric picker. It starts from the field's current value
            // as an unscaled integer, uses the pair's decimal digits and has an upper bound of
            // 999999. A chosen result replaces the text, and cancel leaves it unchanged.
            public void onClick(View v) {
                int intialVal = (int) Dates.DecimalField.parse(textSettingPrice.getText().toString()).unscaled;
                getMainActivity().getHelper().showPicker("指値値段", cp.decimalEffectiveDigit, 999999, intialVal, new PickerCallback() {
                    @Override
                    public void onRespondResultListener(String result) {
                        textSettingPrice.setText(result);
                    }

                    @Override
                    public void onCancelListener() {
                    }
                }, getContext());
            }

            // Typed text is accepted as is. Validation happens only when append is pressed.
            public String completeEditText(ImeSwitchableEditText v, String inputtedText) {
                return inputtedText;
            }

        }, getFXManager().getAppSettings().getImeOnOrderPrice(), this.cp.decimalEffectiveDigit);
        textSettingPrice.setMaxLength(7);
        // The initial price is the current bid of the default pair, matching what a later pair
        // selection does.
        textSettingPrice.setText(getMainActivity().raptor.rateCache.getQuote(cp).getBidText());

        CustomSegmentedGroup condition2Radios = (CustomSegmentedGroup) layout.findViewById(R.id.segment_condition_2);
        condition2Radios.doTheming();
        ((SegmentedButton) condition2Radios.getChildAt(0)).setChecked(true);

        this.textExpireDate = (DateView) layout.findViewById(R.id.text_expire_date);
        // Title of the date dialog, from the string resources.
        this.textExpireDate.dialogTitle = getMainActivity().getString(R.string.ORDER_ACTIONSHEET_ORDER_EXPIRE);
        // The earliest expire date is the server's current date
        Dates.DateField startDate = getMainActivity().raptor.getCurrentTime().toDateDay();
        textExpireDate.setDate(startDate);
        this.textExpireDate.minDate = startDate;
        // The latest expire date is 364 days later
        Dates.DateField endDate = getMainActivity().raptor.getCurrentTime().toDateDay().plusDays(364);
        this.textExpireDate.maxDate = endDate;
        // The listener stores the picked date back into the view.
        this.textExpireDate.listener = (newDate) -> textExpireDate.setDate(newDate);

        Button button = layout.findViewById(R.id.button_append);

        getThemeManager().formatOrderExecutionButton(button);

        button.setOnClickListener(view -> {
            String triggerCondition = "";
            String settingPrice = "";
            // Taps while the guard reports busy are ignored. Otherwise the time is recorded before
            // any work, so a quick second tap is rejected even if validation then fails.
            if (fireControlTimer.isBusy())
                return;
            fireControlTimer.lastActionMillis = System.currentTimeMillis();

            // Collect data depending on the first radio button selection
            switch (condition1Radios.getCheckedRadioButtonId()) {
                case R.id.radio_condition_1_sasi:
                    triggerCondition = (((SegmentedButton)condition2Radios.getChildAt(0)).isChecked()) ? "1" : "2";
                    // Only the limit-price branch reads and validates the price. A value that
                    // fails validation shows an error dialog and nothing is sent.
                    settingPrice = textSettingPrice.getText().toString();
                    try {
                        Validation.validatePrice(Dates.DecimalField.parse(settingPrice), "指値値段に正しい値を入れてください。");
                    } catch (Validation.ValidateException ex) {
                        getMainActivity().getHelper().showErrorDialog(
                                null, ex.getMessage(), getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
                        return;
                    }
                    break;
                case R.id.radio_condition_1_high:
                    triggerCondition = (((SegmentedButton)condition2Radios.getChildAt(0)).isChecked()) ? "3" : "4";
                    break;
                case R.id.radio_condition_1_low:
                    triggerCondition = (((SegmentedButton)condition2Radios.getChildAt(0)).isChecked()) ? "5" : "6";
                    break;
            }

            // If the server returned no addresses, getSelectedItem may have nothing to give, and
            // nothing is sent.
            SortOrderItem selectedMailItem = chooserMailAddress.getSelectedItem();
            if (selectedMailItem == null)
                return;
            JsonObjectBuilder specifiedRateSetting = new JsonObjectBuilder();
            // The address sent is the chooser item's display text, not its code.
            specifiedRateSetting.putString("mailAddress", selectedMailItem.text);
            specifiedRateSetting.putString("symbolCode", cp.symbolCodeText);
            specifiedRateSetting.putString("triggerCondition", triggerCondition);
            specifiedRateSetting.putString("settingPrice", settingPrice);
            // The expiry date is sent in the DateView's dot-separated string form.
            specifiedRateSetting.putString("expireDate", textExpireDate.getDate().toDotString());

            confirmAndUpdate(specifiedRateSetting);
        });
    }

    private void confirmAndUpdate(JsonObjectBuilder specifiedRateSetting) {
        // Display the progress dialog before sending the request to the server
        hideProgress();
        progressDlg = getMainActivity().showProgress();

        WebRequest request = mMainActivity.raptor.createRequest("/condor-server-ws/services/specifiedRateSettingService/confirmAndUpdate");
        // The fields collected on the form are nested under a single key in the request body.
        request.body.putObject("specifiedRateSettingDto",specifiedRateSetting);

        mMainActivity.raptor.request(request).thenApply(response -> {
            post(() -> {
                // The success toast shows 20 minus (mMaxList + 1). For example, mMaxList 5 gives
                // 14, which is formatted into the submit message. mMaxList 19 gives 0, which
                // selects the separate max message instead.
                int total = 20 - (mMaxList +1);
                CustomToast.showToastShort(getContext(), total == 0 ? getString(R.string.targetMailSubmitmax) : getString(R.string.targetMailSubmit, total));
                // After success the user is returned to the root screen.
                backToRootScreen(null);
                hideProgress();
            });
            return null;
        }).consumer = response -> {
            post(() -> {
                getMainActivity().getHelper().showErrorDialog(getString(R.string.dialog_title_error), AppContext.describeError(response), getString(R.string.label_ok), null);
                hideProgress();
            });
        };
    }

    private void getMailDeliverySetting() {
        hideProgress();
        progressDlg = getMainActivity().showProgress();

        WebRequest request = mMainActivity.raptor.createRequest("/condor-server-ws/services/mailDeliverySettingService/getMailDeliverySetting");

        mMainActivity.raptor.request(request).thenApply(response -> {
            post(() -> {
                try {
                    JSONObject parsedJson = ((HttpResponse)response).parseJson();
                    // getJSONObject and getString throw JSONException when a key is missing. That
                    // case only logs and closes the progress dialog, leaving the chooser
                    // unchanged.
                    JSONObject mailSettingDto = parsedJson.getJSONObject("mailSettingDto");
                    String mailAddr = mailSettingDto.getString("mailAddress");
                    String mobileMailAddr = mailSettingDto.getString("mobileMailAddress");
                    List<SortOrderItem> itemList = new ArrayList<>();
                    // Empty addresses are left out. Code 0 marks the main address and code 1 the
                    // mobile address, so the list may have zero, one or two items.
                    if (mailAddr != null && !mailAddr.isEmpty()) {
                        itemList.add(new SortOrderItem(0, mailAddr));
                    }
                    if (mobileMailAddr != null && !mobileMailAddr.isEmpty()) {
                        itemList.add(new SortOrderItem(1, mobileMailAddr));
                    }
                    // The code of the current selection is read before the items are replaced.
                    // After a refresh the same kind of address is reselected, with code 0 as the
                    // default.
                    SortOrderItem selectedItem = chooserMailAddress.getSelectedItem();
                    int selectedAddressCode = 0;
                    if (selectedItem != null) {
                        selectedAddressCode = selectedItem.code;
                    }
                    chooserMailAddress.setItems(itemList.toArray(new SortOrderItem[0]));
                    chooserMailAddress.setSelectedItemByCode(selectedAddressCode);
                    hideProgress();
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgress();
                }
            });
            return null;
        }).consumer = response -> {
            post(() -> {
                getMainActivity().getHelper().showErrorDialog( getString(R.string.dialog_title_error),
                        AppContext.describeError(response), getString(R.string.label_ok), null);
                hideProgress();
            });
        };
    }

    /**
     * Safe to call repeatedly, because the field is nulled after the first dismiss.
     */
    private void hideProgress() {
        if (progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }
}
