/*
 * Builds the form for registering a demo trading account: a nickname, an initial amount, an email
 * address and a choice about receiving notices, prefilled from the app settings.
 * onCreateContentLayout inflates the form into a scroll view, sets input filters and focus
 * handling, and wires the buttons. The confirm button stays disabled until the privacy checkbox is
 * ticked. On confirm, the fields are validated, and valid input is packed into a JSON builder that
 * is handed to CreateDemoAccountConfirmContentLayout as the next screen. The three EditText fields
 * are shared by the touch, focus, pause and keyboard helpers, which clear focus and hide the soft
 * keyboard.
 */
package jp.ralvovik.v2.ui.login

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.text.Spanned
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import jp.co.okasan_online.activefx.demo.R
import jp.ralvovik.model.AppConfig
import jp.ralvovik.model.JsonBuilders
import jp.ralvovik.ui.ChooserView
import jp.ralvovik.ui.SortOrderItem
import jp.ralvovik.v2.MainActivity
import jp.ralvovik.v2.base.BaseContentGroupLayout
import jp.ralvovik.v2.orderform.Validation
import jp.ralvovik.v2.theme.CustomizeButton
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener

@SuppressLint("ViewConstructor")
class CreateDemoAccountContentLayout(mainActivity: MainActivity) : BaseContentGroupLayout(mainActivity) {

    /**
     * The field references stay null until onCreateContentLayout assigns them, so the helpers
     * filter out nulls before they touch them.
     */
    private var nameText: EditText? = null
    private var initialAmountText: EditText? = null
    private var mailText: EditText? = null

    /**
     * The form is reachable without logging in and without the FX service, and it shows only the
     * top bar with its right button disabled.
     */
    init {
        setRequireLogin(false)
        setEnabledFXService(false)

        setShowTopBar(true)
        setShowSecondBar(false)
        setEnabledTopRightBtn(false)

        rootScreenId = 56

        title = "ﾊﾞｰﾁｬﾙﾄﾚｰﾄﾞ口座登録"
    }

    override fun onCreateContentLayout(savedInstanceState: Bundle?): View {
        val inflater = LayoutInflater.from(context)
        val density = this.resources.displayMetrics.density

        // Every touch that reaches the scroll view first switches the window to pan mode and
        // clears focus from any field. Each cleared field's focus listener then runs
        // hideKeyboardIfNeed, which dismisses the keyboard when no field is left focused.
        val scrollView = object : ScrollView(context) {
            override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
                mainActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

                val focusViews = listOf(nameText, initialAmountText, mailText).filterNotNull()
                for (view in focusViews) {
                    if (view.hasFocus()) {
                        view.clearFocus()
                    }
                }

                return super.onInterceptTouchEvent(event)
            }
        }
        scrollView.setPadding((10 * density).toInt(), (10 * density).toInt(), (10 * density).toInt(), (10 * density).toInt())
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.isFillViewport = true

        // The layout is inflated with a null parent, so the match-parent params passed to addView
        // are what size it inside the scroll view.
        val root = inflater.inflate(R.layout.create_demo_account_layout, null)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        scrollView.addView(
            root,
            params
        )
        themeManager.setBgTable(scrollView.findViewById(R.id.table_create_demo_account))

        // The saved createDemo values prefill each field, so a user coming back to this screen
        // sees their earlier entries.
        val appSettings = fxManager.getAppSettings()

        nameText = scrollView.findViewById(R.id.name_text)
        nameText?.run {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            filters = arrayOf<InputFilter>(
                LengthFilter(30)
            )
            // Each field's focus listener calls the same helper, which hides the keyboard only
            // when no form field still holds focus.
            setOnFocusChangeListener { view, hasFocus ->
                hideKeyboardIfNeed()
            }
            setText(appSettings.createDemoName, TextView.BufferType.EDITABLE)
        }
        initialAmountText = scrollView.findViewById(R.id.initialAmount_text)
        initialAmountText?.run {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            // The digit filter accepts or rejects an inserted chunk as a whole. Pasting "12a"
            // inserts nothing, while "12" goes through. A deletion passes an empty source, fails
            // the regex and returns "", which matches what a deletion inserts anyway, so deleting
            // still works.
            filters = arrayOf<InputFilter>(
                LengthFilter(4),
                object : InputFilter {
                    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence {
                        val part = source.toString()
                        if (part.matches("^[0-9]+$".toRegex())) {
                            return source!!
                        }
                        return ""
                    }
                }
            )
            setOnFocusChangeListener { view, hasFocus ->
                hideKeyboardIfNeed()
            }
            // The int setting is shown as text. Its value is checked again against the 1 to 1000
            // rule only when confirm is pressed.
            setText(appSettings.createDemoAmount.toString(), TextView.BufferType.EDITABLE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
        }
        mailText = scrollView.findViewById(R.id.mail_text)
        mailText?.run {
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            filters = arrayOf<InputFilter>(
                LengthFilter(128),
                object : InputFilter {
                    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence {
                        val part = source.toString()
                        // This filter limits input to letters, digits and @ . _ - as each chunk
                        // arrives. The full address format is checked only on confirm, with
                        // Patterns.EMAIL_ADDRESS.
                        if (part.matches("""^[0-9a-zA-Z@._\-]+$""".toRegex())) {
                            return source!!
                        }
                        return ""
                    }
                }
            )
            setOnFocusChangeListener { view, hasFocus ->
                hideKeyboardIfNeed()
            }
            setText(appSettings.createDemoMail, TextView.BufferType.EDITABLE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS)
            }
        }

        val campaignChooser = scrollView.findViewById<ChooserView>(R.id.campaign_chooser)
        campaignChooser.setDialogTitle("当社からのご案内")
        // Code 1 is the choice that makes an email address required during validation. Any other
        // code leaves the address optional.
        campaignChooser.setItems(
            arrayOf(
                SortOrderItem(1, "希望する"),
                SortOrderItem(2, "希望しない"),
            )
        )
        campaignChooser.setSelectedItemByCode(appSettings.createDemoCampaign)

        val privacyButton = scrollView.findViewById<TextView>(R.id.privacy_button)
        formatBrowserButton(privacyButton)
        privacyButton.setOnClickListener {
            showBrowserConfirmDialog(AppConfig.getStringOrNull("privacyURL"))
        }

        val confirmButton = scrollView.findViewById<Button>(R.id.confirm_button)
        // The same colour is passed for both drawable arguments. The text colour list gives the
        // enabled state one colour and the disabled state another, so the locked button looks
        // greyed out.
        confirmButton.run {
            background = CustomizeButton()
                .getStateListDrawableMoreDarkSelect(
                    3,
                    Color.parseColor(getString(R.color.create_demo_account_button)),
                    Color.parseColor(getString(R.color.create_demo_account_button))
                )
            setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_enabled),
                        intArrayOf(-android.R.attr.state_enabled)
                    ),
                    intArrayOf(
                        -0x1,
                        -0x777778,
                    )
                )
            )
            setPadding(10, 10, 10, 10)
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Each check below throws Validation.ValidateException when it fails. The
                    // catch shows that message in an error dialog and returns, so nothing is sent
                    // to the next screen.
                    hideKeyboard()
                    try {
                        Validation.validateTrue(nameText!!.text.length > 0, "ニックネームを入力してください")
                        Validation.validateTrue(initialAmountText!!.text.length > 0, "預託証拠金を入力してください")
                        // The digit filter and the four-character limit keep toInt from seeing bad
                        // text in normal typing. Any parse failure is still turned into a
                        // ValidateException. For example, "0" parses and fails the 0 < amount
                        // test, "1000" passes, and "1001" parses and fails the upper bound.
                        val condition = try {
                            val amount = initialAmountText!!.text.toString().toInt()
                            (0 < amount && 1000 >= amount)
                        } catch (e: Throwable) {
                            throw Validation.ValidateException("預託証拠金は半角数字のみ入力してください")
                        }
                        Validation.validateTrue(condition, "預託証拠金は1～1,000万円のみ入力可能です")
                        fun checkMail() {
                            Validation.validateTrue(
                                android.util.Patterns.EMAIL_ADDRESS.matcher(mailText!!.getText()).matches(),
                                "メールアドレスの形式が不正です"
                            )
                        }
                        // When code 1 is chosen, an empty address fails before the format check.
                        // With any other code, an empty address is allowed, but a non-empty one
                        // must still be well formed.
                        if (campaignChooser.getSelectedItem().code == 1) {
                            Validation.validateTrue(mailText!!.text.length > 0, "メールアドレスを入力してください")
                            checkMail()
                        } else {
                            if (mailText!!.text.length > 0) {
                                checkMail()
                            }
                        }
                    } catch (e: Validation.ValidateException) {
                        showErrorDialog(null, e.message, getString(R.string.label_close), null)
                        return
                    }

                    // The amount is sent as a string, not a number. The confirm screen receives
                    // this builder unbuilt, together with the main activity.
                    val requestBuilder = JsonBuilders.JsonObjectBuilder()
                    requestBuilder.putString("name", nameText?.text.toString())
                    requestBuilder.putString("initialAmount", initialAmountText?.text.toString())
                    requestBuilder.putString("mail", mailText?.text.toString())
                    requestBuilder.putInt("campaign", campaignChooser.getSelectedItem().code)
                    openNextScreen(CreateDemoAccountConfirmContentLayout(mainActivity, requestBuilder), null)
                }
            })
            // The button starts disabled, and only the privacy checkbox listener below can enable
            // it.
            isEnabled = false
        }
        val browserButton = scrollView.findViewById<TextView>(R.id.browser_button)
        formatBrowserButton(browserButton)
        browserButton.setOnClickListener {
            showBrowserConfirmDialog(AppConfig.getStringOrNull("createDemoAccountURL"))
        }

        val privacyCheck = scrollView.findViewById<AppCompatCheckBox>(R.id.privacy_check)
        // Unticking the box disables confirm again, so submission always needs the box to be
        // ticked at that moment.
        privacyCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            confirmButton.isEnabled = isChecked
        }

        return scrollView
    }

    override fun onPauseScreen() {
        super.onPauseScreen()

        // Focus is cleared on pause so that no field keeps it, along with a raised keyboard, while
        // the screen is not active.
        val focusViews = listOf(nameText, initialAmountText, mailText).filterNotNull()
        for (view in focusViews) {
            if (view.hasFocus()) {
                view.clearFocus()
            }
        }
    }

    private fun formatBrowserButton(view: TextView?) {
        view?.setTypeface(Typeface.create("", Typeface.NORMAL))
        view?.setBackgroundColor(Color.TRANSPARENT)
        // ColorStateList picks the first state set that matches. The pressed entry must therefore
        // come before the empty default set, or the pressed colour would never apply.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            IntArray(0) // default
        )
        val textColors = intArrayOf(
            Color.parseColor("#004a82"),
            Color.parseColor("#0070c0"),
        )
        val colorPrimary = ColorStateList(states, textColors)
        view?.setTextColor(colorPrimary)
    }

    internal fun hideKeyboard() {
        val inputMethodManager = context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The screen's own window token is used, so this hides the keyboard no matter which field
        // opened it.
        inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
    }

    private fun hideKeyboardIfNeed() {
        // Because this runs from a focus-change listener, the keyboard is dismissed only when
        // focus has left all three fields, not while it is still on one of them.
        val hasFocus = listOf(nameText, initialAmountText, mailText).filterNotNull().any { view ->
            view.hasFocus()
        }
        if (!hasFocus) {
            hideKeyboard()
        }
    }

    /**
     * The url comes from AppConfig and may be null. It is parsed only once the user confirms the
     * dialog.
     */
    private fun showBrowserConfirmDialog(url: String?) {
        mainActivity.helper.showConfirmDialog(
            null,
            getString(R.string.LAUNCH_BROWSER, AppConfig.getString("applicationName", "")),
            getString(R.string.ALERTVIEW_BUTTON_PROCEES),
            getString(R.string.ALERTVIEW_BUTTON_CANCEL),
            object : ConfirmDialogListener {
                override fun onConfirmAction() {
                    // An ACTION_VIEW intent lets the system choose which app opens the address.
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(url)
                    }
                    context.startActivity(intent)
                }

                // Cancelling only closes the dialog, and nothing else happens.
                override fun onCancelAction() {

                }
            }
        )
    }

}
