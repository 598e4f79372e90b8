/*
 * Builds a screen for adding one price-arrival notification: the user picks a currency pair, a
 * trigger condition, an optional limit price and an expiry date, and the append button packs these
 * into a JSON body. confirmAndUpdate posts that body, and on success getSpecifiedRateSettingPns
 * fetches the stored settings to report how many more can be added before returning to the root
 * screen. The field cp is shared by the pair picker, the rate listener, the price picker and the
 * request builder, so changing the pair changes all of them. A rate subscription is made on each
 * resume and disposed on pause or destroy, and one progress dialog in progressDlg spans both
 * requests.
 */
package jp.ralvovik.v2.ui.specified_rate_setting_pns.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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

import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.ui.DateView;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.orderform.Validation;
import jp.ralvovik.v2.theme.CustomizeButton;
import jp.ralvovik.v2.ui.common.CurrencyPairPopoverHelper;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener;
import jp.ralvovik.v2.ui.common.RateView;
import jp.ralvovik.v2.ui.common.SegmentedButton;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 指定レート設定(PNS) 到達通知追加
 */
@SuppressLint("ViewConstructor")
public class SpecifiedRateSettingPnsDetailArrivalContentLayout extends BaseContentGroupLayout {
    private final static String TAG = SpecifiedRateSettingPnsDetailArrivalContentLayout.class.getSimpleName();
    /**
     * Holds the rate subscription added in onResumeScreen; disposeAll in onPauseScreen and
     * onDestroy drops it so a paused screen stops taking rate updates.
     */
    private Message.DisposableBag handlerList;
    private RateView rateView;
    private CurrencyPair cp = null;
    /**
     * Shown by confirmAndUpdate and kept open through the follow-up fetch; null means no dialog is
     * showing.
     */
    private AlertDialog progressDlg = null;
    /**
     * Guards the append button: the click handler checks isBusy and stamps lastActionMillis, and
     * the success path and back button set locked.
     */
    private final BusyGuard fireControlTimer  = new BusyGuard();

    private EditText textCurrencyPair;
    private ImeSwitchableEditText textSettingPrice;
    protected DateView textExpireDate;

    private View layout;

    /**
     * Marks the screen as needing login with the FX service off, then wires every control through
     * setupView, which finds them through the inflated layout field.
     */
    public SpecifiedRateSettingPnsDetailArrivalContentLayout(MainActivity act, Bundle args) {
        super(act, args);
        handlerList = new Message.DisposableBag();
        setEnabledFXService(false);

        setTitle("到達通知追加");

        setRootScreenId(47);
        setRequireLogin(true);

        setupView();
    }

    private void setupView() {
        // Every TableRow child gets the same bordered background in the menu background color;
        // other children keep theirs.
        TableLayout tableView = (TableLayout) layout.findViewById(R.id.layout_table);
        for(int i = 0; i < tableView.getChildCount(); i++) {
            View tmpView = tableView.getChildAt(i);
            if(tmpView instanceof TableRow) {
                tmpView.setBackground(new CustomizeButton().getDrawableHaveBorder(3, getThemeManager().getColorFromKey("MENU_BACKGROUND_COLOR"), 0));
            }
        }

        // 第一商品条件
        final int[] mySymbols = CollectionUtils.mapToInts(
                CollectionUtils.filter(getFXManager().getAppSettings().getCurrencyPairs(), c -> getMainActivity().raptor.marketData.pairsByCode.containsKey(c.symbolCode)),
                c -> c.symbolCode
        );

        // The picker offers only configured pairs whose symbol code is present in pairsByCode.
        textCurrencyPair = (EditText)layout.findViewById(R.id.text_currency_pair);
        (new CurrencyPairPopoverHelper(getMainActivity(), textCurrencyPair, (selected) -> {
            // Picking a pair resets the price text to that pair's bid and its decimal scale, so a
            // price typed for an earlier pair is overwritten.
            cp = selected;
            textCurrencyPair.setText(selected.getCurrencyPairText());
            final RateCache.Quote quote = getMainActivity().raptor.rateCache.getQuote(selected);
            textSettingPrice.setText(quote.getBidText());
            textSettingPrice.setScale(selected.decimalEffectiveDigit);
            rateView.setRate(quote);
        })).setMySymbolCodes(mySymbols);

        // The first filtered symbol is the fallback; the loop replaces it with the first
        // configured pair that is both displayed and present in market data, and keeps the
        // fallback if none is.
        cp = getMainActivity().raptor.marketData.getPairByCode(mySymbols[0]);
        for(OrderSettings os : getFXManager().getAppSettings().getCurrencyPairs()) {
            if(os.display && getMainActivity().raptor.marketData.pairsByCode.containsKey(os.symbolCode)) {
                cp = getMainActivity().raptor.marketData.getPairByCode(os.symbolCode);
                break;
            }
        }

        textCurrencyPair.setText(cp.getCurrencyPairText());

        rateView = (RateView)findViewById(R.id.rate_view);
        rateView.setCPState(RateView.CPState.READ_ONLY);
        rateView.setRate(getMainActivity().raptor.rateCache.getQuote(cp));

        // 条件
        RadioGroup radio_condition_1 = (RadioGroup) layout.findViewById(R.id.radio_condition_1);
        // The price field is enabled only while the limit option is checked; the high and low
        // options send an empty price.
        radio_condition_1.setOnCheckedChangeListener((group, checkedId) -> layout.findViewById(R.id.text_setting_price).setEnabled(checkedId == R.id.radio_condition_1_sasi));
        ((AppCompatRadioButton)radio_condition_1.getChildAt(0)).setChecked(true);

        // 指値入力
        textSettingPrice = (ImeSwitchableEditText)layout.findViewById(R.id.text_setting_price);
        // IME type changes are ignored and completion returns the text unchanged; a click opens a
        // numeric picker instead of free editing.
        textSettingPrice.setup(new ImeSwitchableEditTextListener() {
            @Override
            public void setImeType(ImeSwitchableEditText editText, Dates.InputMode mode) {
            }

            @Override
            public String completeEditText(ImeSwitchableEditText editText, String sourceText) {
                return sourceText;
            }

            @Override
            public void onClick(View view) {
                // The current text is parsed into a DecimalField whose unscaled value, cast to
                // int, seeds the picker's start position.
                Dates.DecimalField currentBid = Dates.DecimalField.parse(textSettingPrice.getText().toString());
                int inputValue = (int)currentBid.unscaled;

                // The picker uses cp's decimal digits at click time and a ceiling of 999999; its
                // result text replaces the field, while cancelling leaves the field as it was.
                mMainActivity.getHelper().showPicker("指値値段", cp.decimalEffectiveDigit, 999999, inputValue,
                        new PickerCallback() {
                    @Override
                    public void onRespondResultListener(String result) {
                        textSettingPrice.setText(result);
                    }
                    @Override
                    public void onCancelListener() {
                    }
                }, getContext());
            }

            @Override
            public String getSourceText(ImeSwitchableEditText editText) {
                return editText.getText().toString();
            }
        }, getFXManager().getAppSettings().getImeOnOrderPrice(), cp.decimalEffectiveDigit);
        // Typed prices are capped at seven characters; the initial text is the bid of the chosen
        // pair.
        textSettingPrice.setMaxLength(7);
        textSettingPrice.setText(getMainActivity().raptor.rateCache.getQuote(cp).getBidText());

        // 条件2
        CustomSegmentedGroup  segment_condition_2  = layout.findViewById(R.id.segment_condition_2);
        segment_condition_2.doTheming();
        // The segment listener does nothing; the second condition is read only when the button is
        // tapped.
        segment_condition_2.setOnCheckedChangeListener((group, checkId) -> {

        });
        ((SegmentedButton)segment_condition_2.getChildAt(0)).setChecked(true);

        // 有効期限
        textExpireDate = (DateView)layout.findViewById(R.id.text_expire_date);
        textExpireDate.dialogTitle = getMainActivity().getString(R.string.ORDER_ACTIONSHEET_ORDER_EXPIRE);

        // The allowed window runs from tomorrow to tomorrow plus 364 days, 365 selectable dates in
        // all, with tomorrow preselected.
        final Dates.DateField tomorrow = getMainActivity().raptor.getClock().getTomorrow();
        textExpireDate.setDate(tomorrow);
        textExpireDate.minDate = tomorrow;
        textExpireDate.maxDate = getMainActivity().raptor.getClock().getTomorrow().plusDays(364);
        // A picked date is written back to the view, which the button later reads through getDate.
        textExpireDate.listener = picked -> textExpireDate.setDate(picked);

        // 登録ボタン
        Button button_append = layout.findViewById(R.id.button_append);
        getThemeManager().formatOrderExecutionButton(button_append);
        button_append.setOnClickListener(v -> {
            // 二重送信防止
            if (fireControlTimer.isBusy())
                return;
            // Stamping the time here starts the busy window that the isBusy check above tests on
            // the next tap.
            fireControlTimer.lastActionMillis = System.currentTimeMillis();

            // Both parameters stay empty strings unless a case below fills them; with no radio
            // button checked, an empty triggerCondition is sent.
            String conditionParam = "";
            String settingPriceParam = "";


            // The code depends on the first radio group and on whether the first segment is
            // checked: high gives 3 or 4, low gives 5 or 6, limit gives 1 or 2, the lower number
            // when the first segment is checked.
            switch(radio_condition_1.getCheckedRadioButtonId()) {
                case R.id.radio_condition_1_high: {
                    conditionParam = ((SegmentedButton)segment_condition_2.getChildAt(0)).isChecked() ? "3" : "4";
                    break;
                }
                case R.id.radio_condition_1_low: {
                    conditionParam = ((SegmentedButton)segment_condition_2.getChildAt(0)).isChecked() ? "5" : "6";
                    break;
                }
                case R.id.radio_condition_1_sasi: {
                    conditionParam = ((SegmentedButton)segment_condition_2.getChildAt(0)).isChecked() ? "1" : "2";
                    settingPriceParam = textSettingPrice.getText().toString();
                    try {
                        // Only the limit case validates the price; a failing value shows its
                        // message and returns before any request, after the busy stamp above has
                        // already been set.
                        Validation.validatePrice(Dates.DecimalField.parse(settingPriceParam), "指値値段に正しい値を入れてください。");
                    } catch(Validation.ValidateException e) {
                            getMainActivity().getHelper().showErrorDialog(
                                    null,
                                    e.getMessage(),
                                    getString(R.string.ALERTVIEW_BUTTON_CLOSE),
                                    null);
                            return;
                    }
                    break;
                }
            }

            JsonBuilders.JsonObjectBuilder obj = new JsonBuilders.JsonObjectBuilder();
            obj.putString("symbolCode", cp.symbolCodeText);
            obj.putString("triggerCondition", conditionParam);
            obj.putString("settingPrice",settingPriceParam);
            obj.putString("expireDate", textExpireDate.getDate().toDotString());
            confirmAndUpdate(obj);
        });
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The inflated view is kept in layout because setupView finds every control through it.
        layout = inflater.inflate(R.layout.specified_rate_setting_pns_detail_arrival_layout, null, false);
        setShowSecondBar(false);
        return layout;
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        hideProgress();
        // Disposing here pairs with the subscribe in onResumeScreen, so listeners do not pile up
        // across resumes.
        handlerList.disposeAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgress();
        handlerList.disposeAll();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();

        // Each message carries a map from pair to quote; the field cp is read on every message, so
        // after the user switches pairs only the new pair's quotes reach rateView.
        Message.Disposable rateListener = getMainActivity().raptor.rateCache.broker.subscribe((message -> {
            Map<CurrencyPair, RateCache.Quote> payload = (Map<CurrencyPair, RateCache.Quote>) message.extra;
            if (!payload.containsKey(cp))
                return;

            rateView.setRate(payload.get(cp));
        }));
        handlerList.add(rateListener);
    }

    @Override
    public void onClickTopLeftBtn() {
        // Sets the guard's locked flag before leaving, as the fetch success path also does.
        fireControlTimer.locked = true;
        backToRootScreen(null);
    }

    private void confirmAndUpdate(JsonBuilders.JsonObjectBuilder obj) {
        // Any dialog still open is dismissed first so progressDlg refers only to the newest one.
        hideProgress();
        progressDlg = mMainActivity.showProgress();
        String url = "/condor-server-ws/services/specifiedRateSettingService/confirmAndUpdatePns";
        WebClient.WebRequest req = mMainActivity.raptor.createRequest(url);
        req.body.putObject("specifiedRateSettingDto", obj);
        // On success the progress dialog stays open and the settings fetch is posted to the view's
        // thread; on failure an error dialog is posted and the progress dialog hidden.
        getMainActivity().raptor.request(req).thenApply((r) -> {
            post(this::getSpecifiedRateSettingPns);
            return null;
        }).consumer = (e) -> {
            post(() -> {
                mMainActivity.getHelper().showErrorDialog(
                        getString(R.string.dialog_title_error),
                        AppContext.describeError(e),
                        getString(R.string.label_ok),
                        null);
            });
            hideProgress();
        };
    }

    /**
     * Runs only after a successful update; it reads specifiedRateSettingDtos and reports 20 minus
     * its length as the remaining slots, so 7 stored settings leave 13.
     */
    private void getSpecifiedRateSettingPns() {
        String url = "/condor-server-ws/services/specifiedRateSettingService/getSpecifiedRateSettingPns";
        WebClient.WebRequest req = mMainActivity.raptor.createRequest(url);
        mMainActivity.raptor.request(req).thenApply(r -> {
            post(() -> {
                fireControlTimer.locked = true;
                JSONObject resJson = ((WebClient.HttpResponse) r).parseJson();
                JSONArray settings = resJson.optJSONArray("specifiedRateSettingDtos");
                // 登録可能な残り件数
                int remain = 20-settings.length();
                // The dialog's button returns to the root screen, and the progress dialog from
                // confirmAndUpdate is hidden only after this message is shown.
                mMainActivity.getHelper().showErrorDialog(null, String.format("到達通知の登録を受け付けました。\n残り：%d件登録可能",remain), getString(R.string.label_ok),
                        view -> SpecifiedRateSettingPnsDetailArrivalContentLayout.this.backToRootScreen(null)
                );
                hideProgress();
            });
            return null;
        }).consumer = e -> {
            post(() -> {
                mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error), AppContext.describeError(e), getString(R.string.label_ok), null);
            });
            hideProgress();
        };
    }

    /**
     * Can be called with no dialog showing; it dismisses once and clears the field so later calls
     * do nothing.
     */
    private void hideProgress() {
        if(progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }
}
