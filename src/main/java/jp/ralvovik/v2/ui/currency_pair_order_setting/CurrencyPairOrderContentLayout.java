/*
 * Shows a login-required settings screen that lists the currency pairs marked for display in the
 * app settings and also found in market data. Tapping a row opens a detail screen for that pair.
 * mClickedStatus blocks further taps until onResumeScreen runs again. A confirmed reset rebuilds
 * every pair's order settings from defaults and keeps each pair's symbol, sort order and display
 * flag.
 */
package jp.ralvovik.v2.ui.currency_pair_order_setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.currency_pair_order_setting.adapter.CurrencyPairOrderAdapter;
import jp.ralvovik.v2.ui.currency_pair_order_setting.layout.CurrencyPairOrderDetailContentLayout;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;

import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class CurrencyPairOrderContentLayout extends BaseContentGroupLayout {
    private CurrencyPairOrderAdapter mCurrencyOrderAdapter;
    private CustomListView mListView;
    /**
     * Holds -1 when idle and 0 once a row tap has started opening the detail screen.
     */
    private int mClickedStatus = -1;

    /**
     * Sets up the screen chrome: FX service off, no second bar, top-right button off, and login
     * required before the screen is used.
     */
    public CurrencyPairOrderContentLayout(MainActivity activity) {
        super(activity);

        setEnabledFXService(false);
        setRootScreenId(11);
        setTitle(R.string.MENUITEM_ORDER_FOR_CURRENCY_PAIR_SETTING);
        setShowSecondBar(false);
        setEnabledTopRightBtn(false);
        setRequireLogin(true);
    }

    final void resetAllSetting() {
        List<OrderSettings> orderSettingsList = new ArrayList<>();
        for (OrderSettings pOrderSettings : getFXManager().getAppSettings().getCurrencyPairs()) {
            // Each settings object is built from an empty JSON object, so any per-pair value not
            // copied below falls back to the defaults of fromJson.
            final OrderSettings orderSettings = OrderSettings.fromJson(new JSONObject());
            orderSettings.symbolCode = pOrderSettings.symbolCode;
            orderSettings.sortOrder = pOrderSettings.sortOrder;
            // The quantity is reset to the pair's new-order minimum, cast to int; a symbol code
            // missing from the market data keeps the default quantity.
            final CurrencyPair pair = getMainActivity().raptor.marketData.getPairByCode(pOrderSettings.symbolCode);
            if (pair != null)
                orderSettings.orderQty = (int)pair.newOrderMinimumLimit;
            orderSettings.display = pOrderSettings.display;
            orderSettingsList.add(orderSettings);
        }

        // The whole list is replaced in one call, in the same order as the old list.
        getFXManager().getAppSettings().setCurrencyPairs(orderSettingsList);
        // The error dialog helper is used here only to show the "reset done" notice with a close
        // button.
        showErrorDialog(null, getString(R.string.SETTING_RESET_DONE_MESSAGE), this.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.currency_pair_order, null);

        mListView = contentView.findViewById(R.id.list_currency_order);
        getThemeManager().setBgTable(mListView);

        // Pairs are kept in settings-list order, and a pair is skipped if it is hidden or its
        // symbol code is missing from market data. Adapter positions therefore index this list
        // directly. The list is built only when the content view is created.
        final List<CurrencyPair> displayedCurrencyPairs = new ArrayList<>();
        final AppContext raptor = getMainActivity().raptor;
        CollectionUtils.forEach(getFXManager().getAppSettings().getCurrencyPairs(), orderSettings -> {
            final CurrencyPair pair = raptor.marketData.getPairByCode(orderSettings.symbolCode);
            if (pair == null || !orderSettings.display)
                return;
            displayedCurrencyPairs.add(pair);
        });
        mCurrencyOrderAdapter = new CurrencyPairOrderAdapter(getContext(), displayedCurrencyPairs);

        mCurrencyOrderAdapter.setOnItemClick((parent, view, position, id) -> {
            // A second tap before the screen resumes is dropped, so the detail screen cannot be
            // opened twice.
            if (mClickedStatus == 0)
                return;
            mClickedStatus = 0;

            // The position comes from the adapter, which was given this same list, so it maps to
            // the tapped pair.
            final CurrencyPair cp = displayedCurrencyPairs.get(position);
            Bundle bundle = new Bundle();
            bundle.putString("symbol_code_key", cp.symbolCodeText);
            bundle.putString("symbol_text_key", cp.symbolText);
            openNextScreen(new CurrencyPairOrderDetailContentLayout(getMainActivity(), bundle), null);
        });

        mListView.setAdapter(mCurrencyOrderAdapter);

        // Button reset
        final Button resetButton = contentView.findViewById(R.id.button_reset_all);
        getThemeManager().formatOrderExecutionButton(resetButton);
        // The settings are reset only on "Yes"; "No" leaves them unchanged.
        resetButton.setOnClickListener(view -> getMainActivity().getHelper().showConfirmDialog(null,
                getString(R.string.SETTING_RESET_CONFIRM_MESSAGE),
                getString(R.string.YES),
                getString(R.string.NO),
                new ConfirmDialogListener() {
                    @Override
                    public void onConfirmAction() {
                        // Reset
                        resetAllSetting();
                    }

                    @Override
                    public void onCancelAction() {
                        // ignore
                    }
                }));

        return contentView;
    }

    @Override
    public void onResumeScreen() {
        // Returning to this screen, for example back from the detail screen, clears the tap guard
        // so rows respond again.
        if (mClickedStatus == 0)
            mClickedStatus = -1;
    }
}
