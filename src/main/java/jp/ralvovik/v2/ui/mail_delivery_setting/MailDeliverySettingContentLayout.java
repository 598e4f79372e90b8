/*
 * Shows and edits the account's notification-mail preferences for two destinations, a PC address
 * and a mobile address. The constructor configures the screen and calls setupView, which binds
 * every switch, chooser and text field and wires the save button. onStartScreen then calls
 * getMailDeliverySetting, which fetches the current settings and maps each server flag onto a
 * widget on the UI thread. Tapping the save button reads every widget back into a mailSettingDto
 * and posts it to the update service. progressDlg is shared by both requests: each dismisses any
 * earlier dialog before showing its own, and pause or destroy dismisses it too.
 */
package jp.ralvovik.v2.ui.mail_delivery_setting;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.JsonBuilders.JsonObjectBuilder;
import jp.ralvovik.model.WebClient.WebRequest;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

import org.backport.android.widget.switchview.ToggleSwitch;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the checked-change listener for the PC and mobile switches that setupView registers
 * with this.
 */
public class MailDeliverySettingContentLayout extends BaseContentGroupLayout
        implements CompoundButton.OnCheckedChangeListener {

    // -------------------
    // PC用
    // -------------------
    // 注文確認メール
    ToggleSwitch mOrder_accepted;
    /**
     * Holds one of the three orderCommitmentItems codes; the code is turned into the
     * executeDelivery and executeDeliveryRange pair of flags when loading and saving.
     */
    ChooserView orderCommitmentsChooser;
    // 注文キャンセルメール
    ToggleSwitch mOrder_cancellation;
    // 入金確認メール
    ToggleSwitch mPayment_confirmation;
    // アラートメール
    ToggleSwitch mAlert_mail;
    // ロスカット発生メール
    ToggleSwitch mLoss_cut;
    // 条件指定・全決済設定変更メール
    ToggleSwitch autoSettlementSettingWebFlg;
    // 条件指定・全決済注文発注メール
    ToggleSwitch mAutoSettlementWebFlg;
    /**
     * Its text is switched between add and delete labels when settings load, but setupView sets
     * its visibility to GONE.
     */
    private Button mBtnAddMail;

    EditText mEmail_address;

    // -------------------
    // モバイル用
    // -------------------
    // 注文確認メール
    ToggleSwitch mOrder_accepted2;
    ChooserView orderCommitments2Chooser;
    // 注文キャンセルメール
    ToggleSwitch mOrder_cancellation2;
    // 入金確認メール
    ToggleSwitch mPayment_confirmation2;
    // アラートメール
    ToggleSwitch mAlert_mail2;
    // ロスカット発生メール
    ToggleSwitch mLoss_cut2;
    // 条件指定・全決済設定変更メール
    ToggleSwitch autoSettlementSettingMobileFlg;
    // 条件指定・全決済注文発注メール
    ToggleSwitch mAutoSettlementMobileFlg;
    /**
     * Unlike most mobile switches, this one and loginMobileFlg get no checked-change listener in
     * setupView.
     */
    ToggleSwitch swapTransferMobileFlg;
    ToggleSwitch loginMobileFlg;

    EditText mEmail_address2;


    /**
     * Dialog from the current request, or null when none is showing; hideProgress is the only
     * place that clears it.
     */
    AlertDialog progressDlg = null;
    ToggleSwitch swapTransferWebFlg;
    ToggleSwitch loginWebFlg;
    /**
     * These four flags have no widget on this screen: they start as "2" in setupView, are
     * overwritten by the server values on load, and are sent back unchanged on save.
     */
    String mMarginCheckConflictWebFlg;
    String mMarginCallDeliveryWebFlg;
    String mMarginCheckConflictMobileFlg;

    String mMarginCallDeliveryMobileFlg;

    /**
     * The codes 0, 1 and 2 are what both choosers report and what the load and save switches
     * branch on, so reordering or renumbering these items changes the flags sent to the server.
     */
    private SortOrderItem[] orderCommitmentItems = {
            new SortOrderItem(0, "全て送る"),
            new SortOrderItem(1, "全て送らない"),
            new SortOrderItem(2, "成行・ｽﾄﾘｰﾐﾝｸﾞは送らない"),
    };

    /**
     * The base-class setters configure login requirement, root screen id, bars and title before
     * setupView runs, and setupView looks views up, so the content layout must already be present
     * by then.
     */
    public MailDeliverySettingContentLayout(MainActivity mainActivity,
                                            Bundle parameter) {
        super(mainActivity);
        setRequireLogin(true);
        setEnabledFXService(false);
        setRootScreenId(34);
        setShowSecondBar(false);
        setTitle("通知メール設定");
        setEnabledTopRightBtn(false);
        setupView();
    }

    /**
     * Fetches the settings and fills the widgets. The response is handled inside post so all
     * widget updates happen on the view's thread, and progressDlg is cleared on success, on parse
     * failure and on request error.
     */
    private void getMailDeliverySetting() {
        // Dismissing first keeps a second start of the screen from leaving an earlier dialog open
        // with no reference to it.
        hideProgress();
        progressDlg = mMainActivity.showProgress();
        final MailDeliverySettingContentLayout that = this;

        WebRequest request = mMainActivity.raptor.createRequest("/condor-server-ws/services/mailDeliverySettingService/getMailDeliverySetting");

        mMainActivity.raptor
                .request(request)
                .thenApply(input -> {
                    // thenApply's lambda returns null right away; the actual parsing runs later in
                    // this posted Runnable.
                    that.post(() -> {
                        try {

                            // getString throws JSONException when a key is absent, so a missing
                            // field stops filling at that point and jumps to the catch; widgets
                            // already set keep their new values.
                            JSONObject jsonObject = ((jp.ralvovik.model.WebClient.HttpResponse) input).parseJson().getJSONObject("mailSettingDto");

                            // PCサイトメールアドレス未設定の場合hintをセットする
                            if (jsonObject.getString("mailAddress").isEmpty()) {
                                // PCサイトメールアドレスのセット
                                mEmail_address.setHint("未設定");
                            } else {
                                // PCサイトメールアドレスのセット
                                mEmail_address.setText(jsonObject.getString("mailAddress"));
                            }

                            // 注文確認メール
                            setMailDeliveryType(mOrder_accepted, jsonObject.getString("orderWebFlg"));
                            // 注文約定メール
                            if (jsonObject.getString("executeDeliveryWebFlg").equals("1") && jsonObject.getString("executeDeliveryRangeWebFlg").equals("1")) {
                                // Both flags "1" means send every execution mail, chooser code 0.
                                orderCommitmentsChooser.setSelectedItemByCode(0);
                            } else if (jsonObject.getString("executeDeliveryWebFlg").equals("2") && jsonObject.getString("executeDeliveryRangeWebFlg").equals("2")) {
                                orderCommitmentsChooser.setSelectedItemByCode(1);
                            } else {
                                // Any other combination falls here, for example
                                // executeDeliveryWebFlg "2" with range "1"; saving code 2 later
                                // sends "1" and "2", so such a pair does not come back unchanged.
                                orderCommitmentsChooser.setSelectedItemByCode(2);
                            }

                            // 注文キャンセルメール
                            setMailDeliveryType(mOrder_cancellation, jsonObject.getString("cancelOrderWebFlg"));
                            // 入金確認メール
                            setMailDeliveryType(mPayment_confirmation, jsonObject.getString("depositWebFlg"));
                            // アラートメール
                            setMailDeliveryType(mAlert_mail, jsonObject.getString("alarmDeliveryWebFlg"));
                            // ロスカット発生メール
                            setMailDeliveryType(mLoss_cut, jsonObject.getString("lossCutDeliveryWebFlg"));
                            // 条件指定・全決済設定変更メール
                            setMailDeliveryType(autoSettlementSettingWebFlg, jsonObject.getString("autoSettlementSettingWebFlg"));
                            // 条件指定・全決済注文発注メール
                            setMailDeliveryType(mAutoSettlementWebFlg, jsonObject.getString("autoSettlementWebFlg"));
                            // Stored only so save_settings can return them to the server as they
                            // came.
                            mMarginCheckConflictWebFlg = jsonObject.getString("marginCheckConflictWebFlg");
                            mMarginCallDeliveryWebFlg = jsonObject.getString("marginCallDeliveryWebFlg");
                            setMailDeliveryType(swapTransferWebFlg, jsonObject.getString("swapTransferWebFlg"));
                            setMailDeliveryType(loginWebFlg, jsonObject.getString("loginWebFlg"));

                            // mobile メールアドレス未設定の場合hintをセットする


                            if (jsonObject.getString("mobileMailAddress").isEmpty()) {
                                // mobile メールアドレスのセット
                                mEmail_address2.setText("");
                                // With no mobile address on the server, the mobile widgets are
                                // reset to defaults instead of being read from the response: every
                                // switch here is turned on and the chooser is set to send all.
                                mEmail_address2.setHint("未設定");
                                // 注文確認メール ON
                                mOrder_accepted2.setChecked(true);
                                // 注文約定メール 全て送る
                                orderCommitments2Chooser.setSelectedItemByCode(0);
                                // 注文キャンセルメール ON
                                mOrder_cancellation2.setChecked(true);
                                // 入金確認メール ON
                                mPayment_confirmation2.setChecked(true);
                                // アラートメール ON
                                mAlert_mail2.setChecked(true);
                                // ロスカット発生メール ON
                                mLoss_cut2.setChecked(true);
                                // 条件指定・全決済設定変更メール ON
                                autoSettlementSettingMobileFlg.setChecked(true);
                                // 条件指定・全決済注文発注メール ON
                                mAutoSettlementMobileFlg.setChecked(true);
                                // loginMobileFlg and the two mobile margin strings are not touched
                                // in this branch, so they keep their values from setupView or from
                                // an earlier load.
                                swapTransferMobileFlg.setChecked(true);
                                //ボタンを追加ボタンへ変更
                                mBtnAddMail.setText("追加");
                                // Progress is dismissed here because the return below skips the
                                // hideProgress call at the end of the Runnable.
                                that.


                                        hideProgress();
                                // Leaves only the posted Runnable; the callback has already
                                // returned null.
                                return;
                            } else {
                                // メールアドレスがある場合
                                mBtnAddMail.setText("削除");

                                if (jsonObject.getString("mobileMailAddress").isEmpty()) {
                                    // mobile メールアドレスのセット
                                    mEmail_address2.setHint("未設定");
                                } else {
                                    // mobile メールアドレスのセット
                                    mEmail_address2.setText(jsonObject.getString("mobileMailAddress"));
                                }

                                // Same rule as setMailDeliveryType: only "1" turns the switch on,
                                // any other value turns it off.
                                mOrder_accepted2.setChecked(jsonObject.getString("orderMobileFlg").equals("1"));
                                // 注文約定メール
                                if (jsonObject.getString("executeDeliveryMobileFlg").equals("1") && jsonObject.getString("executeDeliveryRangeMobileFlg").equals("1")) {
                                    orderCommitments2Chooser.setSelectedItemByCode(0);
                                } else if (jsonObject.getString("executeDeliveryMobileFlg").equals("2") && jsonObject.getString("executeDeliveryRangeMobileFlg").equals("2")) {
                                    orderCommitments2Chooser.setSelectedItemByCode(1);
                                } else {
                                    orderCommitments2Chooser.setSelectedItemByCode(2);
                                }

                                // 注文キャンセルメール
                                setMailDeliveryType(mOrder_cancellation2, jsonObject.getString("cancelOrderMobileFlg"));
                                // 入金確認メール
                                setMailDeliveryType(mPayment_confirmation2, jsonObject.getString("depositMobileFlg"));
                                // アラートメール
                                setMailDeliveryType(mAlert_mail2, jsonObject.getString("alarmDeliveryMobileFlg"));
                                // ロスカット発生メール
                                setMailDeliveryType(mLoss_cut2, jsonObject.getString("lossCutDeliveryMobileFlg"));
                                // 条件指定・全決済設定変更メール
                                setMailDeliveryType(autoSettlementSettingMobileFlg, jsonObject.getString("autoSettlementSettingMobileFlg"));
                                // 条件指定・全決済注文発注メール
                                setMailDeliveryType(mAutoSettlementMobileFlg, jsonObject.getString("autoSettlementMobileFlg"));
                                // Mobile counterparts of the pass-through margin flags, set only
                                // when a mobile address exists.
                                mMarginCheckConflictMobileFlg = jsonObject.getString("marginCheckConflictMobileFlg");
                                mMarginCallDeliveryMobileFlg = jsonObject.getString("marginCallDeliveryMobileFlg");
                                setMailDeliveryType(swapTransferMobileFlg, jsonObject.getString("swapTransferMobileFlg"));
                                setMailDeliveryType(loginMobileFlg, jsonObject.getString("loginMobileFlg"));
                            }


                        } catch (JSONException e) {
                            // The error is only printed; no dialog is shown for a malformed
                            // response.
                            e.printStackTrace();
                        }


                        // Runs after both a full parse and a JSONException, but not after the
                        // early return above.
                        hideProgress();

                    });
                    // no error
                    return null;
                }).consumer = error -> {
            // The error dialog is shown through post, while hideProgress below is called directly
            // in the consumer.
            that.post(() -> {
                // UIスレッド
                that.mMainActivity
                        .getHelper()
                        .showErrorDialog(that.getString(R.string.dialog_title_error),
                                AppContext.describeError(error),
                                that.getString(R.string.label_ok),
                                null);
            });

            // Dismisses the dialog so a failed load does not leave the progress indicator on
            // screen.
            that.hideProgress();
        };

    }

    /**
     * Encodes a switch for the server: checked gives "1", unchecked gives "2"; setMailDeliveryType
     * is its inverse for "1" and "2".
     */
    final String getMailDeliveryType(ToggleSwitch button) {
        if (button.isChecked()) {
            return "1";
        } else {
            return "2";
        }
    }

    /**
     * Nulling the field makes repeated calls harmless, which matters because pause, destroy,
     * success and error paths can all call it.
     */
    final void hideProgress() {
        if (progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    /**
     * Anything but exactly "1", including "2" or an unexpected string, leaves the switch off.
     */
    private void setMailDeliveryType(ToggleSwitch button, String type) {
        if (type.equals("1")) { // ON
            button.setChecked(true);
        } else {
            button.setChecked(false);
        }

    }

    /**
     * Binds all widgets to fields, sets up the keyboard handling and listeners, hides the add
     * button, seeds the margin flags with "2", and finally attaches the save handler to the
     * settings button.
     */
    private void setupView() {
        final LinearLayout root = (LinearLayout) findViewById(R.id.mail_deliver_setting);

        // Applies the theme's table background to the two address sections.
        getThemeManager().setBgTable(findViewById(R.id.mail_address));
        getThemeManager().setBgTable(findViewById(R.id.mail_address2));


        // PCメールアドレス
        mEmail_address = (EditText) root.findViewById(R.id.mailaddress);

        // Enterキーを押すとキーボードを隠す
        mEmail_address.setOnKeyListener(new View.OnKeyListener() {
            // Fetched once when the listener is created and reused on every key press.
            private InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is consumed, so Enter never reaches the field and the
                // keyboard closes instead; other keys return false and behave normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    inputMethodManager.hideSoftInputFromWindow(mEmail_address.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Keeps the keyboard from switching to a full-screen extracted editor, so the form stays
        // visible while typing.
        mEmail_address.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // 注文確認メール
        mOrder_accepted = (ToggleSwitch) root.findViewById(R.id.sw_order_accepted);
        orderCommitmentsChooser = (ChooserView) findViewById(R.id.order_commitments_chooser);
        orderCommitmentsChooser.setItems(orderCommitmentItems);
        orderCommitmentsChooser.setDialogTitle("注文約定メール");

        // 注文キャンセルメール
        mOrder_cancellation = (ToggleSwitch) root.findViewById(R.id.sw_order_cancellation);
        // 入金確認メール
        mPayment_confirmation = (ToggleSwitch) root.findViewById(R.id.sw_payment_confirmation);
        // アラートメール
        mAlert_mail = (ToggleSwitch) root.findViewById(R.id.sw_alert_mail);
        // ロスカット発生メール
        mLoss_cut = (ToggleSwitch) root.findViewById(R.id.sw_loss_cut);
        // 条件指定・全決済設定変更メール
        autoSettlementSettingWebFlg = (ToggleSwitch) root.findViewById(R.id.sw_conditions_specified_all_settlement_configuration_changes);
        // 条件指定・全決済注文発注メール
        mAutoSettlementWebFlg = (ToggleSwitch) root.findViewById(R.id.sw_conditions_specified_all_settlement_notification);


        // モバイルメールアドレス
        mEmail_address2 = (EditText) root.findViewById(R.id.mailaddress2);

        // Enterキーを押すとキーボードを隠す
        mEmail_address2.setOnKeyListener(new View.OnKeyListener() {
            private InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Clears focus from both address fields before hiding the keyboard, unlike the
                    // PC field's listener, which only hides it.
                    mEmail_address.clearFocus();
                    mEmail_address2.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(mEmail_address2.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        mEmail_address2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // 注文確認メール
        mOrder_accepted2 = (ToggleSwitch) root.findViewById(R.id.sw_order_accepted2);
        orderCommitments2Chooser = (ChooserView) findViewById(R.id.order_commitments2_chooser);
        orderCommitments2Chooser.setItems(orderCommitmentItems);
        orderCommitments2Chooser.setDialogTitle("注文約定メール");

        // 注文キャンセルメール
        mOrder_cancellation2 = (ToggleSwitch) root.findViewById(R.id.sw_order_cancellation2);
        // 入金確認メール
        mPayment_confirmation2 = (ToggleSwitch) root.findViewById(R.id.sw_payment_confirmation2);
        // アラートメール
        mAlert_mail2 = (ToggleSwitch) root.findViewById(R.id.sw_alert_mail2);
        // ロスカット発生メール
        mLoss_cut2 = (ToggleSwitch) root.findViewById(R.id.sw_loss_cut2);
        // 条件指定・全決済設定変更メール
        autoSettlementSettingMobileFlg = (ToggleSwitch) root.findViewById(R.id.sw_conditions_specified_all_settlement_configuration_changes2);
        // 条件指定・全決済注文発注メール
        mAutoSettlementMobileFlg = (ToggleSwitch) root.findViewById(R.id.sw_conditions_specified_all_settlement_notification2);
        // These four switches are looked up from the whole layout rather than from root.
        swapTransferWebFlg = (ToggleSwitch) findViewById(R.id.sw_swap_transfer_web);
        swapTransferMobileFlg = (ToggleSwitch) findViewById(R.id.sw_swap_transfer_mobile);
        loginWebFlg = (ToggleSwitch) findViewById(R.id.sw_login_web);
        loginMobileFlg = (ToggleSwitch) findViewById(R.id.sw_login_mobile);

        // 設定ボタン
        Button button = (Button) root.findViewById(R.id.btn_setting);

        // メール追加ボタン
        mBtnAddMail = (Button) root.findViewById(R.id.btn_addmail);

        // Both buttons get the same theme formatting as the login button.
        mMainActivity.getThemeManager().formatLoginBtn(button, true);
        mMainActivity.getThemeManager().formatLoginBtn(mBtnAddMail, true);

        // 会社IDが4の場合は一部の設定行を非表示にする
        if (AppConfig.getCompanyId() == 4) {
            // These rows are only hidden; their switches are still read and sent by the save
            // handler, so their last loaded or default values reach the server.
            root.findViewById(R.id.row10).setVisibility(View.GONE);
            root.findViewById(R.id.row11).setVisibility(View.GONE);
            root.findViewById(R.id.row2_10).setVisibility(View.GONE);
            root.findViewById(R.id.row2_11).setVisibility(View.GONE);
        }

        // Registered before any values load, so the programmatic setChecked calls in
        // getMailDeliverySetting also reach onCheckedChanged.
        mOrder_accepted.setOnCheckedChangeListener(this);
        mOrder_accepted.setOnClickListener(this);
        mOrder_cancellation.setOnCheckedChangeListener(this);
        mPayment_confirmation.setOnCheckedChangeListener(this);
        mAlert_mail.setOnCheckedChangeListener(this);
        mLoss_cut.setOnCheckedChangeListener(this);
        autoSettlementSettingWebFlg.setOnCheckedChangeListener(this);
        mAutoSettlementWebFlg.setOnCheckedChangeListener(this);
        // Defaults sent on save when the server response never provided these flags.
        mMarginCheckConflictWebFlg = "2";
        mMarginCallDeliveryWebFlg = "2";

        mOrder_accepted2.setOnCheckedChangeListener(this);
        mOrder_accepted2.setOnClickListener(this);
        mOrder_cancellation2.setOnCheckedChangeListener(this);
        mPayment_confirmation2.setOnCheckedChangeListener(this);
        mAlert_mail2.setOnCheckedChangeListener(this);
        mLoss_cut2.setOnCheckedChangeListener(this);
        autoSettlementSettingMobileFlg.setOnCheckedChangeListener(this);
        mAutoSettlementMobileFlg.setOnCheckedChangeListener(this);
        mMarginCheckConflictMobileFlg = "2";
        mMarginCallDeliveryMobileFlg = "2";

        // 追加ボタンを非表示にする
        mBtnAddMail.setVisibility(View.GONE);

        // Called last so every field the click handler reads is already assigned.
        save_settings(button);
    }

    /**
     * Maps the switch's view id to its field and sets that switch to the reported state; ids not
     * listed, such as the swap-transfer and login switches, leave tobj null and nothing happens.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        ToggleSwitch tobj = null;

        switch (button.getId()) {
            case R.id.sw_order_accepted:
                tobj = mOrder_accepted;
                break;
            case R.id.sw_order_cancellation:
                tobj = mOrder_cancellation;
                break;
            case R.id.sw_payment_confirmation:
                tobj = mPayment_confirmation;
                break;
            case R.id.sw_alert_mail:
                tobj = mAlert_mail;
                break;
            case R.id.sw_loss_cut:
                tobj = mLoss_cut;
                break;
            case R.id.sw_conditions_specified_all_settlement_configuration_changes:
                tobj = autoSettlementSettingWebFlg;
                break;
            case R.id.sw_conditions_specified_all_settlement_notification:
                tobj = mAutoSettlementWebFlg;
                break;

            case R.id.sw_order_accepted2:
                tobj = mOrder_accepted2;
                break;
            case R.id.sw_order_cancellation2:
                tobj = mOrder_cancellation2;
                break;
            case R.id.sw_payment_confirmation2:
                tobj = mPayment_confirmation2;
                break;
            case R.id.sw_alert_mail2:
                tobj = mAlert_mail2;
                break;
            case R.id.sw_loss_cut2:
                tobj = mLoss_cut2;
                break;
            case R.id.sw_conditions_specified_all_settlement_configuration_changes2:
                tobj = autoSettlementSettingMobileFlg;
                break;
            case R.id.sw_conditions_specified_all_settlement_notification2:
                tobj = mAutoSettlementMobileFlg;
                break;
        }

        // Guard for ids that matched no case.
        if (tobj != null)
            tobj.setChecked(isChecked);
    }

    /**
     * Inflates the screen body without a parent; the base class decides where it is attached.
     */
    @Override
    public View onCreateContentLayout(Bundle parameter) {
        return ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.mail_deliver_setting_content, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open progress dialog so it does not outlive the screen.
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Leaving the screen mid-request also closes the dialog; the request itself is not
        // cancelled here.
        hideProgress();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
    }

    @Override
    public void onStartScreen() {
        super.onStartScreen();
        // Settings are reloaded every time the screen starts, overwriting any unsaved edits.
        getMailDeliverySetting();
    }

    /**
     * Installs the click handler that posts the current state of every widget to the update
     * service; the button argument is the settings button from setupView.
     */
    public void save_settings(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dismiss-then-show order as the load path, so rapid double taps replace the
                // dialog rather than stack it.
                hideProgress();
                progressDlg = MailDeliverySettingContentLayout.this.mMainActivity.showProgress();
                final MailDeliverySettingContentLayout that = MailDeliverySettingContentLayout.this;
                WebRequest request = MailDeliverySettingContentLayout.this.mMainActivity.raptor.createRequest("/condor-server-ws/services/mailDeliverySettingService/updateMailDeliverySetting");

                // Address fields are sent as typed, including empty strings.
                JsonObjectBuilder mailSettingDto = new JsonObjectBuilder();
                mailSettingDto.putString("mailAddress", mEmail_address.getText().toString());
                mailSettingDto.putString("mobileMailAddress", mEmail_address2.getText().toString());
                // 注文確認メール
                mailSettingDto.putString("orderWebFlg", getMailDeliveryType(mOrder_accepted));
                // 注文確認メール   モバイル
                mailSettingDto.putString("orderMobileFlg", getMailDeliveryType(mOrder_accepted2));
                // 注文約定メール
                // TODO: マジックナンバー
                switch (orderCommitmentsChooser.getSelectedItem().code) {
                    // 全て送る
                    case 0:
                        // Inverse of the load mapping: code 0 sends "1" and "1", code 1 sends "2"
                        // and "2".
                        mailSettingDto.putString("executeDeliveryWebFlg", "1");
                        mailSettingDto.putString("executeDeliveryRangeWebFlg", "1");
                        break;
                    // 全て送らない
                    case 1:
                        mailSettingDto.putString("executeDeliveryWebFlg", "2");
                        mailSettingDto.putString("executeDeliveryRangeWebFlg", "2");
                        break;
                    // 成行・ｽﾄﾘｰﾐﾝｸﾞは送らない
                    default:
                        // Code 2 and any other code send execution on ("1") with range off ("2").
                        mailSettingDto.putString("executeDeliveryWebFlg", "1");
                        mailSettingDto.putString("executeDeliveryRangeWebFlg", "2");
                        break;
                }
                // 注文約定メール   モバイル
                switch (orderCommitments2Chooser.getSelectedItem().code) {
                    // 全て送る
                    case 0:
                        mailSettingDto.putString("executeDeliveryMobileFlg", "1");
                        mailSettingDto.putString("executeDeliveryRangeMobileFlg", "1");
                        break;
                    // 全て送らない
                    case 1:
                        mailSettingDto.putString("executeDeliveryMobileFlg", "2");
                        mailSettingDto.putString("executeDeliveryRangeMobileFlg", "2");
                        break;
                    // 成行・ｽﾄﾘｰﾐﾝｸﾞは送らない
                    default:
                        mailSettingDto.putString("executeDeliveryMobileFlg", "1");
                        mailSettingDto.putString("executeDeliveryRangeMobileFlg", "2");
                        break;
                }
                // 注文キャンセルメール
                mailSettingDto.putString("cancelOrderWebFlg", getMailDeliveryType(mOrder_cancellation));
                // 注文キャンセルメール   モバイル
                mailSettingDto.putString("cancelOrderMobileFlg", getMailDeliveryType(mOrder_cancellation2));
                // 入金確認メール
                mailSettingDto.putString("depositWebFlg", getMailDeliveryType(mPayment_confirmation));
                // 入金確認メール   モバイル
                mailSettingDto.putString("depositMobileFlg", getMailDeliveryType(mPayment_confirmation2));
                // These four flags have no widget and are always sent as "1".
                mailSettingDto.putString("mailadressWebFlg", "1");
                mailSettingDto.putString("mailadressMobileFlg", "1");
                mailSettingDto.putString("passwordWebFlg", "1");
                mailSettingDto.putString("passwordMobileFlg", "1");
                // アラートメール
                mailSettingDto.putString("alarmDeliveryWebFlg", getMailDeliveryType(mAlert_mail));
                // アラートメール
                mailSettingDto.putString("alarmDeliveryMobileFlg", getMailDeliveryType(mAlert_mail2));

                // ロスカット発生メール
                mailSettingDto.putString("lossCutDeliveryWebFlg", getMailDeliveryType(mLoss_cut));
                // ロスカット発生メール
                mailSettingDto.putString("lossCutDeliveryMobileFlg", getMailDeliveryType(mLoss_cut2));
                // 条件指定・全決済設定変更メール
                mailSettingDto.putString("autoSettlementSettingWebFlg", getMailDeliveryType(autoSettlementSettingWebFlg));
                // 条件指定・全決済設定変更メール
                mailSettingDto.putString("autoSettlementSettingMobileFlg", getMailDeliveryType(autoSettlementSettingMobileFlg));
                // 条件指定・全決済注文発注メール
                mailSettingDto.putString("autoSettlementWebFlg", getMailDeliveryType(mAutoSettlementWebFlg));
                // 条件指定・全決済注文発注メール
                mailSettingDto.putString("autoSettlementMobileFlg", getMailDeliveryType(mAutoSettlementMobileFlg));
                // スワップ振替メール
                mailSettingDto.putString("swapTransferWebFlg", getMailDeliveryType(swapTransferWebFlg));
                // スワップ振替メール
                mailSettingDto.putString("swapTransferMobileFlg", getMailDeliveryType(swapTransferMobileFlg));
                mailSettingDto.putString("loginWebFlg", getMailDeliveryType(loginWebFlg));
                mailSettingDto.putString("loginMobileFlg", getMailDeliveryType(loginMobileFlg));
                // Pass-through values from the last load, or "2" if nothing was loaded.
                mailSettingDto.putString("marginCheckConflictWebFlg", mMarginCheckConflictWebFlg);
                mailSettingDto.putString("marginCheckConflictMobileFlg", mMarginCheckConflictMobileFlg);
                mailSettingDto.putString("marginCallDeliveryWebFlg", mMarginCallDeliveryWebFlg);
                mailSettingDto.putString("marginCallDeliveryMobileFlg", mMarginCallDeliveryMobileFlg);


                // The whole settings object is sent under the same key the load response uses.
                request.body.putObject("mailSettingDto", mailSettingDto);

                that.mMainActivity
                        .raptor
                        .request(request)
                        .thenApply(json -> {
                            // update UI
                            that.post(() -> {
                                // The success message is shown through the helper's
                                // showErrorDialog, with a confirmation title and the update-done
                                // string.
                                that.mMainActivity.getHelper().showErrorDialog("確認", that.getContext().getResources().getString(R.string.SETTING_LABEL_MAIL_UPDATE_DONE), "OK", null);
                                that.hideProgress();
                            });
                            // handled
                            return null;
                        }).consumer = error -> {
                    that.post(() -> {
                        // UIスレッド
                        that.mMainActivity
                                .getHelper()
                                .showErrorDialog(that.getString(R.string.dialog_title_error),
                                        AppContext.describeError(error),
                                        that.getString(R.string.label_ok),
                                        null);
                    });
                    // Clears the dialog after a failed save; the widgets keep the user's unsaved
                    // choices.
                    that.hideProgress();
                };
            }
        });
    }
}
