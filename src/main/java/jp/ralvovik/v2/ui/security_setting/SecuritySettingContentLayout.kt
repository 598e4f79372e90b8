/*
 * Shows a security setting screen with a checkbox, a secure password field and a change button. On
 * the first resume while the user is logged in, getSetting fetches the current setting and sets
 * the checkbox from useWithdrawalMfaFlag. The button checks that the password is not blank, then
 * mfaUpdateSetting sends the checkbox state and the password. Both requests share the single
 * dialog held in progressDialog. Each reply is handled through post, and a failed update can lead
 * to password registration, an unlock request or a generic error dialog.
 */
package jp.ralvovik.v2.ui.security_setting

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox

import jp.co.okasan_online.activefx.demo.R
import jp.ralvovik.model.AppConfig
import jp.ralvovik.model.AppContext
import jp.ralvovik.model.Dates
import jp.ralvovik.model.Generator
import jp.ralvovik.model.JsonBuilders
import jp.ralvovik.model.WebClient
import jp.ralvovik.settings.BusyGuard
import jp.ralvovik.v2.MainActivity
import jp.ralvovik.v2.base.BaseContentGroupLayout
import jp.ralvovik.v2.ui.common.layout.SecureEditTextView
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener
import jp.ralvovik.v2.ui.transfer_request.SecurePasswordRegistLayout

class SecuritySettingContentLayout(mainActivity: MainActivity) : BaseContentGroupLayout(mainActivity) {
    private lateinit var checkbox: AppCompatCheckBox

    /**
     * Only one progress dialog is tracked, so hideProgress is called before each new one is shown;
     * otherwise the old dialog would stay open with no reference.
     */
    private var progressDialog: AlertDialog? = null
    private var wasFirstAccess = false

    /**
     * mfaUpdateSetting returns early while isBusy is true and calls touch before sending, so
     * repeated taps do not send duplicate updates.
     */
    private val fireControlTimer = BusyGuard()

    init {
        setRequireLogin(true)
        setShowSecondBar(false)
        // セキュリティ設定
        setRootScreenId(62)
        setTitle(R.string.MENUITEM_SECURITY_SETTING)
        // This assigns the lateinit checkbox that getSetting's reply handler writes to later.
        setupView()
    }
    internal fun hideProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun getSetting() {
        hideProgress()

        progressDialog = mainActivity.showProgress()

        val req = mMainActivity.raptor.createRequest("/condor-server-ws/services/passwordChangeService/getSetting")

        mMainActivity.raptor.request(req).thenApply(Generator.Transform { resp ->

            post {
                hideProgress()
                val json = (resp as WebClient.HttpResponse).parseJson()
                val passwordInfo = json.optJSONObject("passwordInfoDto")
                val flag = passwordInfo.getInt("useWithdrawalMfaFlag")
                // A flag of 1 ticks the checkbox; any other value, such as 0, clears it.
                checkbox.isChecked = flag == 1
            }
            // The transform returns null because the reply is used only for these side effects.
            return@Transform null
        }).setConsumer(Generator.Consumer { err ->
            post {
                hideProgress()
                mMainActivity.helper.showErrorDialog(
                    getString(R.string.dialog_title_error),
                    AppContext.describeError(err),
                    getString(R.string.label_ok), null
                )
            }
        })
    }


    private fun mfaUpdateSetting(useMfa: Boolean, securePassword: String) {
        // A tap while the guard is busy is dropped with no message.
        if (fireControlTimer.isBusy) {
            return
        }
        fireControlTimer.touch()

        hideProgress()
        progressDialog = mainActivity.showProgress()

        val req = mMainActivity.raptor.createRequest("/condor-server-ws/services/multiFactorAuthenticationService/mfaUpdateSetting")

        val mfaSettingDto = JsonBuilders.JsonObjectBuilder().apply {
            // useMfaFlag is sent as the string "1" or "0", while getSetting reads its flag back as
            // an integer.
            putInt("passwordType", Dates.LogType.WITHDRAW.code)
            putString("useMfaFlag", if (useMfa) "1" else "0")
        }

        req.body.putObject("mfaSettingDto", mfaSettingDto)
        req.body.putString("securePassword", securePassword)

        mMainActivity.raptor.request(req).thenApply(Generator.Transform { resp ->
            post {
                hideProgress()
                val message = String.format("セキュリティ設定を変更しました。")
                // On success, the confirmation text is shown through the error-dialog helper with
                // no title and a close button.
                mMainActivity.helper.showErrorDialog(
                    null,
                    message,
                    getString(R.string.ALERTVIEW_BUTTON_CLOSE),
                    null
                )
            }
            return@Transform null
        }).setConsumer(Generator.Consumer { err ->
            post {
                hideProgress()

                // ex holds whatever the chosen dialog call returns. It is null when err is not an
                // ApiResponse, when neither flag is set, or when SecurePasswordUnlockURL is not
                // configured, and in those cases the generic error dialog below is shown.
                val ex = (err as? WebClient.ApiResponse)?.let { res ->
                    // 1.暗証番号のご登録が必要
                    if (res.isAuthRequired) {
                        mainActivity.helper.showConfirmDialog(
                            null, res.message, "暗証番号登録へ", "閉じる",
                            object: ConfirmDialogListener {
                                override fun onConfirmAction() {
                                    // The same bundle goes to the new layout and to
                                    // openNextScreen; it shows the top-left button and hides the
                                    // shortcut menu.
                                    val bundle = Bundle().apply {
                                        putBoolean("isShowTopLeftButton", true)
                                        putBoolean("isShowShortcutMenu", false)
                                    }
                                    mainActivity.mContentGroupLayout.openNextScreen(
                                        SecurePasswordRegistLayout(mainActivity, bundle),
                                        bundle
                                    )
                                }

                                // Cancel takes no further action.
                                override fun onCancelAction() = Unit
                            }
                        )
                    }
                        // 2.暗証番号ロックが発生
                    else if (res.isReauthRequired) {
                        AppConfig.getStringOrNull("SecurePasswordUnlockURL")?.let { url ->
                            mainActivity.helper.showConfirmDialog(
                                null, res.message, "ロック解除申請", "閉じる",
                                object : ConfirmDialogListener {
                                    override fun onConfirmAction() {
                                        mainActivity.helper.showOpenUrlForBrowserDialog(url)
                                    }

                                    override fun onCancelAction() = Unit
                                }
                            )
                        }
                    } else null

                }

                if (ex == null) {
                    mMainActivity.helper.showErrorDialog(
                        getString(R.string.dialog_title_error),
                        AppContext.describeError(err),
                        getString(R.string.label_ok), null
                    )
                }
            }
        })

    }

    private fun setupView() {
        this.checkbox = findViewById<AppCompatCheckBox>(R.id.checkbox)
        val editText = findViewById<SecureEditTextView>(R.id.secure_password_view).editText
        // The DONE action and no extract UI keep entry in the inline field, with no full-screen
        // editor.
        editText.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        val button = findViewById<AppCompatButton>(R.id.change_button)
        mainActivity.themeManager.formatOrderExecutionButton(button)
        button.setOnClickListener {
            val editable = editText.text
            var error: String? = null

            // isNullOrBlank treats empty or whitespace-only input, such as "  ", as missing.
            if (editable.isNullOrBlank()) {
                error = "暗証番号を入力してください。"
            }

            // A non-null error shows its message and ends the click before any request is made.
            error?.let {
                mainActivity.helper.showErrorDialog(
                    getString(R.string.dialog_title_error),
                    it, getString(R.string.label_ok), null
                )
                return@setOnClickListener
            }

            // The checkbox's current state is sent as the new setting, whether it came from
            // getSetting or from the user.
            mfaUpdateSetting(checkbox.isChecked, editText.text.toString())

        }
    }

    override fun onCreateContentLayout(bundle: Bundle?): View {
        return android.view.View.inflate(context, R.layout.security_setting, null)
    }

    override fun onResumeScreen() {
        super.onResumeScreen()

        val userInfo = mainActivity.raptor.userInfo
        // 1回目のみ動くように
        if (userInfo.isLoggedIn && !wasFirstAccess) {
            wasFirstAccess = true
            getSetting()
        }
    }
}
