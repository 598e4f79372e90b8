/*
 * Edits the order settings of one currency pair. setupView finds the pair's OrderSettings in the
 * app settings by the symbol code passed in the Bundle, binds the widgets and calls redraw, which
 * copies each field onto a button, switch or segmented group. The switch and segment listeners
 * write user changes straight back into that object. Numeric fields go through a picker: onClick
 * records which button opened it, and onRespondResultListener routes the result by that id. The
 * edited object is written back into the app settings list on back, pause and destroy; the copy
 * button pushes its values to every pair, and the reset button replaces it with defaults.
 */
package jp.ralvovik.v2.ui.currency_pair_order_setting.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welsavex.lib.picker.PickerCallback;

import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.CustomSwitchButton;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class CurrencyPairOrderDetailContentLayout extends BaseContentGroupLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, PickerCallback {
    private static final String TAG = CurrencyPairOrderDetailContentLayout.class.getSimpleName();

    public static final String SYMBOL_CODE_KEY = "symbol_code_key";
    public static final String SYMBOL_TEXT_KEY = "symbol_text_key";

    /**
     * Set by the first click that opens a picker and cleared by the picker's cancel or result
     * callback, so further taps are ignored while a picker is open.
     */
    private boolean mClickedStatus = false;
    /**
     * The list entry for the shown symbol, found in setupView. Listeners change it in place, and
     * resetSetting replaces it with a fresh object.
     */
    private OrderSettings mCurrencyPairSetting;

    private Button mLotNumber;
    private Button mSlippage;
    private Button mLimitMargin;
    private Button mTrailMargin;
    private CustomSwitchButton mAutoDoneOrderOnQuick;
    private CustomSwitchButton mAutoDoneOrderOnMarket;
    private CustomSwitchButton mAutoDoneOrderOnStreaming;
    private CustomSegmentedGroup mAutoDoneOrderType1;
    private Button mAutoDoneOrderPips1;
    private CustomSegmentedGroup mAutoDoneOrderType2;
    private Button mAutoDoneOrderPips2;
    /**
     * Id of the button that opened the current picker; onRespondResultListener reads it to choose
     * which field receives the result.
     */
    private int mPickerSourceId;

    public CurrencyPairOrderDetailContentLayout(MainActivity activity, Bundle activityData) {
        super(activity);

        setEnabledFXService(false);
        setShowSecondBar(false);
        setEnabledTopRightBtn(false);
        setRequireLogin(true);
        setRootScreenId(11);
        // Widgets are bound only after the screen flags are set; with a null Bundle setupView
        // returns early and nothing is bound.
        setupView(activityData);
    }

    @Override
    public View onCreateContentLayout(Bundle activityData) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the returned view is not attached here.
        return inflater.inflate(R.layout.setting_cp_order_detail, null);
    }

    /**
     * Pushes every field of mCurrencyPairSetting into the widgets. It runs once the widgets are
     * bound and again after a reset. Its setChecked calls fire this class's listeners, which store
     * the same values back.
     */
    private void redraw(){
        mLotNumber.setText(Integer.toString(mCurrencyPairSetting.orderQty));
        mSlippage.setText(Integer.toString(mCurrencyPairSetting.slippage));
        mLimitMargin.setText(Integer.toString(mCurrencyPairSetting.orderPricePips));
        mTrailMargin.setText(Integer.toString(mCurrencyPairSetting.adjPrice));
        mAutoDoneOrderOnQuick.setChecked(mCurrencyPairSetting.autoDoneOnQuick);
        mAutoDoneOrderOnMarket.setChecked(mCurrencyPairSetting.autoDoneOnOpenMarket);
        mAutoDoneOrderOnStreaming.setChecked(mCurrencyPairSetting.autoDoneOnOpenStreaming);

        // Labels the first group's radio buttons from the string array. Stored order type codes
        // start at 2, so child i is checked when i equals the code minus 2; for example, code 3
        // checks the second child. A missing child is skipped.
        String[] autoDoneOrderType1 = getResources().getStringArray(R.array.SETTING_AUTO_DONE_ORDER_TYPE_1);
        for (int i = 0; i < autoDoneOrderType1.length; i++) {
            RadioButton child = (RadioButton)mAutoDoneOrderType1.getChildAt(i);
            if (child == null) {
                continue;
            }

            child.setText(autoDoneOrderType1[i]);
            if (i == mCurrencyPairSetting.autoDoneOrderTypes[0] - 2) {
                child.setChecked(true);
            }
        }

        // Pips are shown as plain integers; their picker reads the array rather than this text.
        mAutoDoneOrderPips1.setText(Integer.toString(mCurrencyPairSetting.autoDonePips[0]));

        // Same mapping for the second group: code 2 checks its first child, which is the "none"
        // segment.
        String[] autoDoneOrderType2 = getResources().getStringArray(R.array.SETTING_AUTO_DONE_ORDER_TYPE_2);
        for (int i = 0; i < autoDoneOrderType2.length; i++) {
            RadioButton child = (RadioButton)mAutoDoneOrderType2.getChildAt(i);
            if (child == null) {
                continue;
            }

            child.setText(autoDoneOrderType2[i]);
            if (i == mCurrencyPairSetting.autoDoneOrderTypes[1] - 2) {
                child.setChecked(true);
            }
        }

        mAutoDoneOrderPips2.setText(Integer.toString(mCurrencyPairSetting.autoDonePips[1]));
    }

    @Override
    public void onClick(View v) {
        // Ignore taps while a picker from an earlier tap is still showing.
        if (mClickedStatus) {
            return;
        }

        mClickedStatus = true;

        // Stored before the picker opens so the result callback can tell which field it belongs
        // to.
        this.mPickerSourceId = v.getId();
        int i = v.getId();
        try {
            switch (i) {
                case R.id.btn_limitMargin: {
                    // Each case opens a picker bounded from 0 to its own maximum, starting at the
                    // current value. For example, lot number runs from 0 to 3000.
                    int max = 999999;
                    int min = 0;
                    // The current value is parsed from the button text, which redraw and the
                    // result callback set; a parse failure is caught and logged below.
                    int current = Integer.parseInt(this.mLimitMargin.getText().toString());
                    showPicker(getString(R.string.SETTING_LABEL_ORDER_PRICE_PIPS), min, max, current, this, getContext());
                    break;
                }
                case R.id.btn_lotNumber: {
                    int max = 3000;
                    int min = 0;
                    int current = Integer.parseInt(this.mLotNumber.getText().toString());
                    showPicker(getString(R.string.SETTING_LABEL_ORDER_QTY), min, max, current, this, getContext());
                    break;
                }
                case R.id.btn_slippage: {
                    int max = 999;
                    int min = 0;
                    int current = Integer.parseInt(mSlippage.getText().toString());
                    showPicker(getString(R.string.SETTING_LABEL_SLIPPAGE), min, max, current, this, getContext());
                    break;
                }
                case R.id.btn_trailMargin: {
                    int max = 999999;
                    int min = 0;
                    int current = Integer.parseInt(mTrailMargin.getText().toString());
                    showPicker(getString(R.string.SETTING_LABEL_ADJ_PRICE), min, max, current, this, getContext());
                    break;
                }
                case R.id.button_auto_done_order_pips_1: {
                    final int max = 999999;
                    final int min = 0;
                    // Pips pickers start from the stored array value instead of the button text.
                    final int current = mCurrencyPairSetting.autoDonePips[0];
                    showPicker(getResources().getString(R.string.SETTING_LABEL_AUTO_DONE_PIPS_1), min, max, current, this, getContext());
                    break;
                }
                case R.id.button_auto_done_order_pips_2: {
                    final int max = 999999;
                    final int min = 0;
                    final int current = mCurrencyPairSetting.autoDonePips[1];
                    showPicker(getResources().getString(R.string.SETTING_LABEL_AUTO_DONE_PIPS_2), min, max, current, this, getContext());
                    break;
                }
            }
        }
        catch (Exception e) {
            // Any exception here, for example a NumberFormatException, is logged and no picker is
            // shown.
            Log.e(TAG, "onClick exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Stores each switch's state in its matching flag; this runs for user taps and for the
        // setChecked calls in redraw.
        switch (compoundButton.getId()) {
            case R.id.switch_auto_done_order_on_quick:
                mCurrencyPairSetting.autoDoneOnQuick = b;
                return;
            case R.id.switch_auto_done_order_on_market:
                mCurrencyPairSetting.autoDoneOnOpenMarket = b;
                return;
            case R.id.switch_auto_done_order_on_streaming:
                mCurrencyPairSetting.autoDoneOnOpenStreaming = b;
                return;
            default:
                Log.w(TAG, "Invalid id on compoundButton. compoundButton.getId()=" + compoundButton.getId());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Segment ids map to codes 2, 3 and 4 in each group, the same base that redraw subtracts.
        switch (radioGroup.getId()) {
            case R.id.seg_auto_done_order_type_1:
                switch (checkedId) {
                    case R.id.seg_auto_done_order_type_1_limit:
                        mCurrencyPairSetting.autoDoneOrderTypes[0] = 2;
                        break;
                    case R.id.seg_auto_done_order_type_1_stop:
                        mCurrencyPairSetting.autoDoneOrderTypes[0] = 3;
                        break;
                    case R.id.seg_auto_done_order_type_1_trail:
                        mCurrencyPairSetting.autoDoneOrderTypes[0] = 4;
                        break;
                    default:
                        Log.w(TAG, "Invalid id on seg_auto_done_order_type_1. id=" + checkedId);
                }

                // The second segment group is usable only when the first order type is limit (code
                // 2). Otherwise "none" is checked, which fires this listener's second branch and
                // stores code 2 there, and then all three segments are disabled.
                if (mCurrencyPairSetting.autoDoneOrderTypes[0] == 2) {
                    findViewById(R.id.seg_auto_done_order_type_2_none).setEnabled(true);
                    findViewById(R.id.seg_auto_done_order_type_2_stop).setEnabled(true);
                    findViewById(R.id.seg_auto_done_order_type_2_trail).setEnabled(true);
                } else {
                    ((RadioButton) findViewById(R.id.seg_auto_done_order_type_2_none)).setChecked(true);
                    findViewById(R.id.seg_auto_done_order_type_2_none).setEnabled(false);
                    findViewById(R.id.seg_auto_done_order_type_2_stop).setEnabled(false);
                    findViewById(R.id.seg_auto_done_order_type_2_trail).setEnabled(false);
                }
                break;
            case R.id.seg_auto_done_order_type_2:
                switch (checkedId) {
                    case R.id.seg_auto_done_order_type_2_none:
                        // "None" in the second group shares code 2 with "limit" in the first.
                        mCurrencyPairSetting.autoDoneOrderTypes[1] = 2;
                        break;
                    case R.id.seg_auto_done_order_type_2_stop:
                        mCurrencyPairSetting.autoDoneOrderTypes[1] = 3;
                        break;
                    case R.id.seg_auto_done_order_type_2_trail:
                        mCurrencyPairSetting.autoDoneOrderTypes[1] = 4;
                        break;
                    default:
                        Log.w(TAG, "Invalid id on seg_auto_done_order_type_2. id=" + checkedId);
                }
                break;
            default:
                Log.w(TAG, "Invalid id on radioGroup. radioGroup.getId()=" + radioGroup.getId());
        }
    }

    @Override
    public void onCancelListener() {
        // Cancelling only re-enables taps; the field and the button keep their values.
        mClickedStatus = false;
    }

    @Override
    public void onRespondResultListener(String result) {
        mClickedStatus = false;

        // A null or empty result stores 0, while the button shows the raw string.
        int resultInt = 0;
        if (result != null && result.length() > 0) {
            resultInt = Integer.parseInt(result);
        }

        // The result goes to the field named by mPickerSourceId; an unrecognized id leaves the
        // settings untouched.
        switch (mPickerSourceId) {
            case R.id.btn_lotNumber:
                mCurrencyPairSetting.orderQty = resultInt;
                mLotNumber.setText(result);
                break;
            case R.id.btn_slippage:
                mCurrencyPairSetting.slippage = resultInt;
                mSlippage.setText(result);
                break;
            case R.id.btn_limitMargin:
                mCurrencyPairSetting.orderPricePips = resultInt;
                mLimitMargin.setText(result);
                break;
            case R.id.btn_trailMargin:
                mCurrencyPairSetting.adjPrice = resultInt;
                mTrailMargin.setText(result);
                break;
            case R.id.button_auto_done_order_pips_1:
                mCurrencyPairSetting.autoDonePips[0] = resultInt;
                mAutoDoneOrderPips1.setText(result);
                break;
            case R.id.button_auto_done_order_pips_2:
                mCurrencyPairSetting.autoDonePips[1] = resultInt;
                mAutoDoneOrderPips2.setText(result);
                break;
            default:
                return;
        }
    }

    private void setupView(Bundle activityData) {
        // Without a Bundle, no views are bound, no listeners are set and redraw is not called.
        if (activityData == null) {
            return;
        }

        getThemeManager().setBgTable(findViewById(R.id.tb_setting_order_currency));
        getThemeManager().setBgTable(findViewById(R.id.table_auto_done));

        // SYMBOL_CODE_KEY carries the symbol code as a string, and SYMBOL_TEXT_KEY carries the
        // screen title.
        String key = activityData.getString(SYMBOL_CODE_KEY);
        String text = activityData.getString(SYMBOL_TEXT_KEY);
        setTitle(text);

        mLotNumber = (Button) findViewById(R.id.btn_lotNumber);
        mLotNumber.setOnClickListener(this);
        mSlippage = (Button) findViewById(R.id.btn_slippage);
        mSlippage.setOnClickListener(this);
        mLimitMargin = (Button) findViewById(R.id.btn_limitMargin);
        mLimitMargin.setOnClickListener(this);
        mTrailMargin = (Button) findViewById(R.id.btn_trailMargin);
        mTrailMargin.setOnClickListener(this);

        AppSettings appSettings = getFXManager().getAppSettings();
        List<OrderSettings> settings = appSettings.getCurrencyPairs();
        // Matches by comparing each symbolCode, turned into a decimal string, with the Bundle
        // value; for example, symbolCode 12 matches "12".
        mCurrencyPairSetting = CollectionUtils.findFirst(settings, setting -> Integer.toString(setting.symbolCode).equals(key));

        mAutoDoneOrderOnQuick = (CustomSwitchButton) findViewById(R.id.switch_auto_done_order_on_quick);
        mAutoDoneOrderOnQuick.setOnCheckedChangeListener(this);
        mAutoDoneOrderOnMarket = (CustomSwitchButton) findViewById(R.id.switch_auto_done_order_on_market);
        mAutoDoneOrderOnMarket.setOnCheckedChangeListener(this);
        mAutoDoneOrderOnStreaming = (CustomSwitchButton) findViewById(R.id.switch_auto_done_order_on_streaming);
        mAutoDoneOrderOnStreaming.setOnCheckedChangeListener(this);

        mAutoDoneOrderType1 = (CustomSegmentedGroup) findViewById(R.id.seg_auto_done_order_type_1);
        mAutoDoneOrderType1.doTheming();
        mAutoDoneOrderType1.setOnCheckedChangeListener(this);
        mAutoDoneOrderPips1 = (Button) findViewById(R.id.button_auto_done_order_pips_1);
        mAutoDoneOrderPips1.setOnClickListener(this);
        mAutoDoneOrderType2 = (CustomSegmentedGroup) findViewById(R.id.seg_auto_done_order_type_2);
        mAutoDoneOrderType2.doTheming();
        mAutoDoneOrderType2.setOnCheckedChangeListener(this);
        mAutoDoneOrderPips2 = (Button) findViewById(R.id.button_auto_done_order_pips_2);
        mAutoDoneOrderPips2.setOnClickListener(this);

        // Runs only after every widget is found and has its listener, so the values that redraw
        // sets go through the same listeners as user changes.
        redraw();

        Button copyButton = (Button)findViewById(R.id.button_copy_to_all_currency_pairs);
        getThemeManager().formatOrderExecutionButton(copyButton);
        // The action sheet has a single entry, and only index 0 applies the copy.
        copyButton.setOnClickListener(v -> displayActionSheet(new String[]{getString(R.string.SETTING_FOR_ALL_BUTTON_TITLE)}, ((dialog, which) -> {
            if (which != 0) {
                return;
            }

            List<OrderSettings> orderSettings = getFXManager().getAppSettings().getCurrencyPairs();

            // Copies every order field except symbolCode, sortOrder and display to each pair in
            // the list, including this one.
            for (int i = 0; i < orderSettings.size(); i++) {
                OrderSettings currencyPair = orderSettings.get(i);

                currencyPair.adjPrice = mCurrencyPairSetting.adjPrice;
                currencyPair.autoDoneOrderMethod = mCurrencyPairSetting.autoDoneOrderMethod;
                currencyPair.autoDoneOrderTypes = mCurrencyPairSetting.autoDoneOrderTypes;
                currencyPair.autoDonePips = mCurrencyPairSetting.autoDonePips;
                currencyPair.autoDoneOnOpenMarket = mCurrencyPairSetting.autoDoneOnOpenMarket;
                currencyPair.autoDoneOnOpenStreaming = mCurrencyPairSetting.autoDoneOnOpenStreaming;
                currencyPair.autoDoneOnQuick = mCurrencyPairSetting.autoDoneOnQuick;
                currencyPair.orderPricePips = mCurrencyPairSetting.orderPricePips;
                currencyPair.orderQty = mCurrencyPairSetting.orderQty;
                currencyPair.slippage = mCurrencyPairSetting.slippage;
            }

            // The modified list is handed back to AppSettings once all pairs are updated.
            getFXManager().getAppSettings().setCurrencyPairs(orderSettings);

            showErrorDialog(null, getString(R.string.SETTING_FOR_ALL_DONE_MESSAGE), getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
        }), getThemeManager()));

        Button resetButton = (Button)findViewById(R.id.button_reset);
        getThemeManager().formatOrderExecutionButton(resetButton);
        // The reset runs only on confirmation; cancelling does nothing.
        resetButton.setOnClickListener(v -> getMainActivity().getHelper().showConfirmDialog(
                null,
                getString(R.string.SETTING_RESET_CONFIRM_MESSAGE),
                getString(R.string.YES),
                getString(R.string.NO),
                new ConfirmDialogListener() {
                    @Override
                    public void onCancelAction() {
                    }

                    @Override
                    public void onConfirmAction() {
                        resetSetting();
                    }
                }
        ));
    }

    /**
     * Builds defaults by parsing an empty JSON object. It keeps symbolCode, sortOrder and display,
     * and sets the lot quantity to the market's new-order minimum for this pair, cast to int. It
     * then replaces the list entry with the same symbolCode, redraws and reports completion.
     */
    final void resetSetting(){
        OrderSettings newSetting = OrderSettings.fromJson(new JSONObject());
        newSetting.symbolCode = mCurrencyPairSetting.symbolCode;
        newSetting.sortOrder = mCurrencyPairSetting.sortOrder;
        newSetting.orderQty = (int) getMainActivity().raptor.marketData.pairsByCode.get(mCurrencyPairSetting.symbolCode).newOrderMinimumLimit;
        newSetting.display = mCurrencyPairSetting.display;

        AppSettings settings = getFXManager().getAppSettings();
        List<OrderSettings> listSettings = settings.getCurrencyPairs();
        // The list entry is found by symbolCode. The list is not passed to setCurrencyPairs here;
        // saveSetting does that on the next exit path.
        listSettings.set(CollectionUtils.indexOf(listSettings, setting -> setting.symbolCode == mCurrencyPairSetting.symbolCode), newSetting);

        // Swapped before redraw, so the widgets show the defaults and later listener writes and
        // saves go to the new object.
        mCurrencyPairSetting = newSetting;

        redraw();

        showErrorDialog(null, getString(R.string.SETTING_RESET_DONE_MESSAGE), getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
    }

    /**
     * Puts the current object back at its symbol's index and hands the list to setCurrencyPairs,
     * so a replaced object from resetSetting also reaches AppSettings.
     */
    private void saveSetting() {
        AppSettings settings = getFXManager().getAppSettings();
        List<OrderSettings> listSettings = settings.getCurrencyPairs();
        listSettings.set(CollectionUtils.indexOf(listSettings, setting -> setting.symbolCode == mCurrencyPairSetting.symbolCode), mCurrencyPairSetting);
        settings.setCurrencyPairs(listSettings);
    }


    /**
     * Saving runs on back, pause and destroy; running more than once just stores the same object
     * again.
     */
    @Override
    public void onBackToPreviousScreen() {
        super.onBackToPreviousScreen();
        saveSetting();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        saveSetting();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        saveSetting();
    }
}
