/*
 * Builds the chart-screen order form: a RelativeLayout that collects currency pair, side, straddle
 * flag, price, lot, order type and expiry, plus two optional closing pip spreads, and submits them
 * as an order. Each property setter stores its value and also writes it into the inflated views,
 * so callers assign properties and the UI follows; assigning cp also reloads the pair's closing
 * pips and default lot from app settings. Edits from the price and lot fields or their pickers are
 * fed back into the same properties, and price changes are also reported through
 * ChartOrderViewListener. The execute button runs fireOrder, which validates, chooses a request
 * kind from the two close toggles and the order type, and submits it while a progress indicator is
 * shown. init must inflate the layout before anything calls findViewById, which is why it runs the
 * layout pass and setupListeners only after inflating.
 */
package jp.ralvovik.v2.ui.newchart.chart_order

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton
import com.welsavex.lib.picker.PickerCallback
import com.welsavex.lib.picker.PresetPickerDialog
import jp.co.okasan_online.activefx.demo.R
import jp.ralvovik.model.CurrencyPair
import jp.ralvovik.model.Dates
import jp.ralvovik.model.Dates.IntField
import jp.ralvovik.model.Dates.BuySellType
import jp.ralvovik.model.Dates.DateField
import jp.ralvovik.model.Dates.OrderType
import jp.ralvovik.model.Dates.DecimalField
import jp.ralvovik.model.Dates.ReferenceFlag
import jp.ralvovik.model.Dates.TimeField
import jp.ralvovik.model.OrderService
import jp.ralvovik.settings.BusyGuard
import jp.ralvovik.settings.OrderSettings
import jp.ralvovik.util.CollectionUtils
import jp.ralvovik.v2.MainActivity
import jp.ralvovik.v2.MainActivityHelper
import jp.ralvovik.v2.orderform.Validation
import jp.ralvovik.v2.ui.common.CustomSwitchButton
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener
import jp.ralvovik.v2.ui.newchart.ChartOrderToolKit
import jp.ralvovik.v2.ui.newchart.ChartToolkit
import jp.ralvovik.v2.ui.order.common.OrderUtils

class ChartOrderView(
    private val chartToolKit: ChartToolkit,
    private val chartOrderToolKit: ChartOrderToolKit,
) : RelativeLayout(chartToolKit.mainActivity) {

    /**
     * Guards fireOrder against repeated taps: fireOrder returns at once while it reports busy and
     * touches it before each attempt.
     */
    private val fireControlTimer: BusyGuard = BusyGuard()

    var orderType: OrderType? = null
        set(orderType) {
            field = orderType
            // A null order type clears the label to an empty string.
            setTextView(R.id.order_type_value, if (orderType != null) orderType.label else "")
        }

    var expireType: Dates.Validity? = null
        set(expireType) {
            field = expireType
            // GTD and GTDD both derive the expiry date from raptor's current time plus
            // orderExpireInterval days, so an interval of 7 gives today plus 7; GTD also keeps the
            // current time of day, GTDD keeps only the date. Any other validity, and null, clears
            // both expiry fields.
            when (expireType) {
                Dates.Validity.GTD -> {
                    val n = chartToolKit.raptor.currentTime
                    expireDate = n.toDateDay().plusDays(chartToolKit.appSettings.orderExpireInterval)
                    expireTime = n.toTimeOfDay()
                    setTextView(R.id.expire_value, String.format("%s %s", expireDate!!.toSlashString(), expireTime!!.format()))
                }
                Dates.Validity.GTDD -> {
                    val n = chartToolKit.raptor.currentTime
                    expireDate = n.toDateDay().plusDays(chartToolKit.appSettings.orderExpireInterval)
                    expireTime = null
                    setTextView(R.id.expire_value, expireDate!!.toSlashString())
                }
                else -> {
                    expireDate = null
                    expireTime = null
                    // Shows the validity's own label, or an empty string when it is null.
                    setTextView(R.id.expire_value, if (this.expireType != null) this.expireType?.label else "")
                }
            }
        }
    /**
     * Only the expireType setter writes these two; fireOrder passes them unchanged into every
     * request kind.
     */
    private var expireDate: DateField? = null
    private var expireTime: TimeField? = null

    var straddle: ReferenceFlag? = null
        set(straddle) {
            field = straddle
            // A null value leaves the switch in its current state; otherwise ARI checks it and any
            // other flag unchecks it.
            straddle?.let {
                var s = findViewById<CustomSwitchButton>(R.id.straddle_switch)
                s.setChecked(it == ReferenceFlag.ARI)
            }
        }
    var side: BuySellType? = null
        set(side) {
            field = side
            side?.let { setTextView(R.id.side_value, it.label) }
        }

    var lot: IntField? = null
        set(lot) {
            field = lot
            // Null clears the lot field; otherwise the IntField's toString text is shown.
            findViewById<ImeSwitchableEditText>(R.id.lot_text).setText(if (this.lot != null) this.lot.toString() else "")
        }

    var price: DecimalField? = null
        set(price) {
            // A null price is ignored, so the previous price stays stored and displayed.
            if (price != null) {
                field = price
                val priceText = findViewById<ImeSwitchableEditText>(R.id.price_text)
                // The field is not overwritten while it has focus, so a rate pushed in from
                // outside does not replace what the user is typing.
                if (!priceText.isFocused) {
                    priceText.setText(if (price == null) "0" else price.toGroupedString())
                }
            }
        }

    // 通貨ペアを変更した場合には両方の決済pipsもそれに従う
    var cp: CurrencyPair? = null
        set(cp) {
            // Looks up the OrderSettings whose symbolCode matches the pair, then refreshes the
            // pair label, both closing pip values from autoDonePips[0] and autoDonePips[1], the
            // price field's scale, the lot label and the default lot.
            field = cp
            if (cp != null) {
                val cps = chartToolKit.appSettings
                val settings: OrderSettings = CollectionUtils.findFirst(
                    cps.currencyPairs) { o -> o.symbolCode == cp.getSymbolCode() }
                setTextView(R.id.currency_pair_value, cp.getSymbolText())
                setClosePips1st(settings.autoDonePips[0])
                setClosePips2nd(settings.autoDonePips[1])
                // 通貨ペアごとに表示の桁数を更新する
                findViewById<ImeSwitchableEditText>(R.id.price_text).setScale(cp.decimalEffectiveDigit)
                val _lotLabel = findViewById<TextView>(R.id.lot_label)
                // The lot label shows the pair's lot amount through IntField.toGroupedString
                // inside the fixed label format.
                _lotLabel.text = String.format("Lot数(1Lot=%s)", IntField(cp.getLotAmount()).toGroupedString())
                // Assigning through the lot setter replaces whatever lot the user had entered with
                // the pair's configured orderQty.
                lot = IntField(settings.orderQty)
            }
        }
    /**
     * Only cp's setter assigns these through setClosePips1st and setClosePips2nd; fireOrder
     * unwraps them with !! when the matching toggle is checked.
     */
    private var closePips1st: Int? = null
    private var closePips2nd: Int? = null

    private fun setClosePips1st(closePips1st: Int?) {
        this.closePips1st = closePips1st
        val _autoDoneLabel1st = findViewById<TextView>(R.id.close_1st_label)
        // A null value is shown as 0 pips in the label while the stored field stays null.
        _autoDoneLabel1st.text = String.format("決済pip差 %dpips", closePips1st ?: 0)
    }

    private fun setClosePips2nd(closePips2nd: Int?) {
        this.closePips2nd = closePips2nd
        val _autoDoneLabel2nd = findViewById<TextView>(R.id.close_2nd_label)
        _autoDoneLabel2nd.text = String.format("決済pip差 %dpips", closePips2nd ?: 0)
    }

    private fun setTextView(resourceId: Int, text: String?) {
        val textView = findViewById<TextView>(resourceId)
        textView.text = text
    }

    /**
     * Called once, at the end of init, after the layout is inflated; wires the straddle switch,
     * the price and lot fields, and the execute button.
     */
    private fun setupListeners() {
        val rbg = this.findViewById<CustomSwitchButton>(R.id.straddle_switch)
        rbg.setTextOff("なし")
        rbg.setTextOn("あり")
        // Checked maps to ARI and unchecked to NASI, so user toggling keeps the straddle property
        // in step with the switch.
        rbg.setOnCheckedChangeListener { _, isChecked ->
            straddle = if (isChecked) ReferenceFlag.ARI else ReferenceFlag.NASI
        }

        val priceText = findViewById<ImeSwitchableEditText>(R.id.price_text)
        // The field starts in the IME mode stored as imeOnOrderPrice, and any mode change is saved
        // back to app settings.
        priceText.setup(object : ImeSwitchableEditTextListener {
            override fun setImeType(v: ImeSwitchableEditText, inputMode: Dates.InputMode) {
                chartToolKit.appSettings.setImeOnOrderPrice(inputMode)
            }

            override fun getSourceText(v: ImeSwitchableEditText): String {
                return v.text.toString()
            }

            // Typed input is written back, re-read as a decimal into price, and the parsed string
            // is sent to the listener through onChangeRate.
            override fun completeEditText(v: ImeSwitchableEditText, s: String?): String? {
                priceText.setText(s)
                this@ChartOrderView.price = priceText.valueAsDecimal
                listener?.onChangeRate(DecimalField.parse(s))
                return s
            }

            // Opens a numeric picker capped at 999999, using the pair's effective decimal digits,
            // or 0 when no pair is set; the current field text is converted with
            // OrderUtils.rateToPips before being passed as the starting value.
            override fun onClick(v: View) {
                val maxValue = 999999

                val fractionDigits: Int = if (cp != null) cp!!.decimalEffectiveDigit else 0

                val helper = chartToolKit.mainActivity.getHelper()

                val msg = "指定レート"

                val currentValue = OrderUtils.rateToPips(priceText.text.toString(), fractionDigits)

                // Picker 表示
                helper.showPicker(msg, fractionDigits, maxValue, currentValue, object : PickerCallback {
                    override fun onCancelListener() {
                    }

                    // The picker result follows the same path as typed input: set text, store
                    // price, notify the listener.
                    override fun onRespondResultListener(selectedValue: String?) {
                        priceText.setText(selectedValue)
                        this@ChartOrderView.price = priceText.valueAsDecimal
                        listener?.onChangeRate(DecimalField.parse(selectedValue))
                    }
                }, chartToolKit.mainActivity)
            }

        }, chartToolKit.appSettings.imeOnOrderPrice)

// 数量
        val lotText = findViewById<ImeSwitchableEditText>(R.id.lot_text)
        lotText.setup(object : ImeSwitchableEditTextListener {
            override fun setImeType(v: ImeSwitchableEditText, inputMode: Dates.InputMode) {
                chartToolKit.appSettings.setImeOnOrderPrice(inputMode)
            }

            override fun getSourceText(v: ImeSwitchableEditText): String {
                return v.text.toString()
            }

            // The decimal value is reduced to its unscaled form at its scale and wrapped in an
            // IntField before going through the lot setter.
            override fun completeEditText(v: ImeSwitchableEditText, s: String?): String? {
                lotText.setText(s)
                val lot = IntField(lotText.valueAsDecimal.toUnscaledAtScale())
                this@ChartOrderView.lot = lot
                return s
            }

            override fun onClick(v: View) {
                val msg = resources.getString(R.string.ORDER_ACTIONSHEET_LOT_LABEL)
                // The picker maximum is the pair's order max lot, so cp must be assigned before
                // the lot picker is opened.
                val na: Int = this@ChartOrderView.cp!!.getOrderMaxLot().toInt()
                val currentValue = lotText.valueAsDecimal.toUnscaledAtScale().toInt()
                val _presetQuantities = chartToolKit.appSettings.presetQuantities
                // Preset quantities from app settings are mapped to ints and offered as quick
                // choices in the preset picker.
                val pv = PresetPickerDialog.showPresetPicker(msg, na, currentValue, CollectionUtils.mapInts(_presetQuantities) { i -> i }, object : PickerCallback {
                    override fun onCancelListener() {
                    }

                    override fun onRespondResultListener(selectedValue: String?) {
                        lotText.setText(selectedValue)
                        val lot = IntField(lotText.valueAsDecimal.toUnscaledAtScale())
                        this@ChartOrderView.lot = lot
                    }
                }, chartToolKit.mainActivity)
                pv.setOkText(resources.getString(R.string.BUTTON_DONE))
                pv.setCancelText(resources.getString(R.string.ALERTVIEW_BUTTON_CANCEL))
                // The picker can only be dismissed with its own done or cancel buttons.
                pv.setCancelable(false)
            }

        }, chartToolKit.appSettings.imeOnOrderQty)
        // Lot input is capped at four characters.
        lotText.setMaxLength(4)

// 執行ボタン
        val executeButton = findViewById<Button>(R.id.execute_button)
        chartToolKit.mainActivity.getThemeManager().formatOrderExecutionButton(executeButton)
        // 30dp converted to pixels; at a density of 2.0 this gives 60px.
        val executeButtonHeigh = (30 * resources.displayMetrics.density).toInt()
        val lp = executeButton.layoutParams
        // Existing layout params are kept with only their height changed; new MATCH_PARENT params
        // are created only when none exist.
        if (lp != null) {
            lp.height = executeButtonHeigh
        } else {
            executeButton.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, executeButtonHeigh)
        }
        executeButton.setPadding(0, 0, 0, 0)
        executeButton.setOnClickListener { _ -> fireOrder() }
    }

    /**
     * Validates the form, builds one of three request kinds, and submits it through the order
     * service with a progress indicator shown.
     */
    private fun fireOrder() {
        // プログレスダイアログに対する連打防止
        if (fireControlTimer.isBusy) {
            return
        }
        // The guard is touched before validation, so an attempt rejected by validation still
        // blocks immediate repeat taps.
        fireControlTimer.touch()   // 連打防止
        try {
            // A failed check shows the exception message in an error dialog and stops without
            // sending anything.
            Validation.validatePrice(price, "指定レートに正しい値を入れてください")
            Validation.validateLot(cp, lot)
        } catch (ex: Validation.ValidateException) {
            val helper: MainActivityHelper = chartToolKit.mainActivity.getHelper()
            helper.showErrorDialog(null, ex.message,
                    resources.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null)
            return
        }

        val closeCheck1 = findViewById<ToggleButton>(R.id.close_1st_switch)
        val closeCheck2 = findViewById<ToggleButton>(R.id.close_2nd_switch)

        var orderRequest: OrderService.OrderRequest? = null
        val intLot = lot!!.toInt()
        val appSettings = chartToolKit.appSettings
        // With both close toggles on, a CompositeOrderRequest gets closePips1st as its limit
        // spread and closePips2nd as its stop spread; in all three composite branches SASI makes a
        // limit entry and any other order type a stop entry.
        if (closeCheck1.isChecked && closeCheck2.isChecked) {
            val compositeRequest = OrderService.CompositeOrderRequest()

            if (orderType === OrderType.SASI) {
                compositeRequest.setLimitEntry(cp, straddle, side, intLot, expireType,
                        expireDate, expireTime, price, appSettings)
            } else {
                compositeRequest.setStopEntry(cp, straddle, side, intLot, expireType,
                        expireDate, expireTime, price, appSettings)
            }

            compositeRequest.setLimitSpread(closePips1st!!)
            compositeRequest.setStopSpread(closePips2nd!!)
            orderRequest = compositeRequest
        } else if (closeCheck1.isChecked) {
            val dr = OrderService.DerivativeCompositeRequest()

            if (orderType === OrderType.SASI) {
                dr.setLimitEntry(cp, straddle, side, intLot, expireType, expireDate, expireTime, price, appSettings)
            } else {
                dr.setStopEntry(cp, straddle, side, intLot, expireType, expireDate, expireTime, price, appSettings)
            }

            dr.setSpreadExit(OrderType.SASI, closePips1st!!)
            orderRequest = dr
        } else if (closeCheck2.isChecked) {
            val dr = OrderService.DerivativeCompositeRequest()

            if (orderType === OrderType.SASI) {
                dr.setLimitEntry(cp, straddle, side, intLot, expireType, expireDate, expireTime, price, appSettings)
            } else {
                dr.setStopEntry(cp, straddle, side, intLot, expireType, expireDate, expireTime, price, appSettings)
            }

            dr.setSpreadExit(OrderType.CSASI, closePips2nd!!)
            orderRequest = dr
        } else {
            // 通常注文の場合
            val tmp = OrderService.NormalOrderRequest()

            // For a plain order the price goes in the first price slot for SASI, in the second
            // slot for CSASI, and is left out for any other order type.
            if (orderType === OrderType.SASI) {
                tmp.setOrder(cp, straddle, side, intLot, orderType, expireType, expireDate, expireTime,
                        price, null, null, appSettings)
            } else if (orderType === OrderType.CSASI) {
                tmp.setOrder(cp, straddle, side, intLot, orderType, expireType, expireDate, expireTime,
                        null, price, null, appSettings)
            } else {
                tmp.setOrder(cp, straddle, side, intLot, orderType, expireType, expireDate, expireTime,
                        null, null, null, appSettings)
            }
            orderRequest = tmp
        }
        // The progress indicator is keyed "chart_order" and both callbacks below hide it with the
        // same key.
        chartToolKit.mainActivity.progress.show("chart_order")
        chartToolKit.raptor.orderService.closeOrder("チャート注文", orderRequest!!)
                .thenApply { result ->
                    chartOrderToolKit.showMessage((result as OrderService.OrderMessage).text)
                    chartToolKit.mainActivity.progress.hide("chart_order")
                    chartToolKit.mainActivity.mContentGroupLayout.backToPreviousScreenByLastChild(null)
                    null
                }
                .setConsumer { result -> run {
                    chartOrderToolKit.showMessage((result as OrderService.OrderMessage).text)
                    chartToolKit.mainActivity.progress.hide("chart_order")
                }}
    }

    /**
     * Optional; only told about rate changes from the price field or price picker.
     */
    private var listener: ChartOrderViewListener? = null

    interface ChartOrderViewListener {
        fun onChangeRate(price: DecimalField)
    }

    fun setChartOrderViewListener(listener: ChartOrderViewListener) {
        this.listener = listener
    }

    /**
     * Also called from init with the current configuration, so the first layout matches the
     * orientation at creation time.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val dip2px = resources.displayMetrics.density

        val orientation = newConfig.orientation
        // Portrait places currency pair beside side, and order type beside expiry, with equal
        // weights and a 2dp left gap on the second item; landscape stacks them at full width with
        // a 2dp top gap instead.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 縦向きに
            (findViewById<View>(R.id.currency_pair_layout).parent as LinearLayout).orientation = LinearLayout.HORIZONTAL
            run {
                val param = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                param.setMargins(0, 0, 0, 0)
                findViewById<View>(R.id.currency_pair_layout).layoutParams = param
            }

            run {

                val param = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                param.setMargins((2 * dip2px).toInt(), 0, 0, 0)
                findViewById<View>(R.id.side_layout).layoutParams = param
            }

            (findViewById<View>(R.id.order_type_layout).parent as LinearLayout).orientation = LinearLayout.HORIZONTAL
            run {
                val param = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                param.setMargins(0, 0, 0, 0)
                findViewById<View>(R.id.order_type_layout).layoutParams = param
            }
            run {
                val param = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                param.setMargins((2 * dip2px).toInt(), 0, 0, 0)
                findViewById<View>(R.id.expire_layout).layoutParams = param
            }
        } else {
            // 横向きに
            (findViewById<View>(R.id.currency_pair_layout).parent as LinearLayout).orientation = LinearLayout.VERTICAL
            run {
                val param = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                param.setMargins(0, 0, 0, 0)
                findViewById<View>(R.id.currency_pair_layout).layoutParams = param
            }

            run {

                val param = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                param.setMargins(0, (2 * dip2px).toInt(), 0, 0)
                findViewById<View>(R.id.side_layout).layoutParams = param
            }

            (findViewById<View>(R.id.order_type_layout).parent as LinearLayout).orientation = LinearLayout.VERTICAL
            run {
                val param = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                param.setMargins(0, 0, 0, 0)
                findViewById<View>(R.id.order_type_layout).layoutParams = param
            }
            run {
                val param = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                param.setMargins(0, (2 * dip2px).toInt(), 0, 0)
                findViewById<View>(R.id.expire_layout).layoutParams = param
            }
        }
    }

    init {
        // Inflating into this view comes first, because every later findViewById in init,
        // onConfigurationChanged and setupListeners depends on these children.
        LayoutInflater.from(getContext()).inflate(R.layout.chart_order_view, this, true)

        val conf = context.resources.configuration
        onConfigurationChanged(conf)

        // The cast holds because the constructor passes chartToolKit.mainActivity as the context.
        val th = (context as MainActivity).themeManager
        val dip2px = resources.displayMetrics.density
        for (layoutid in intArrayOf(
                R.id.currency_pair_layout, R.id.side_layout, R.id.straddle_layout,
                R.id.close_1st_layout, R.id.close_2nd_layout, R.id.price_layout, R.id.lot_layout,
                R.id.order_type_layout, R.id.expire_layout)) {
            val _layoutGroup = findViewById<View>(layoutid)
            // Each section gets its own background from the theme manager, with 5dp horizontal
            // padding and no vertical padding.
            val shapeOfLayout = th.formatOrderRectBackground()
            shapeOfLayout.setPadding((5.0f * dip2px).toInt(), (0.0f * dip2px).toInt(),
                    (5.0f * dip2px).toInt(), (0.0f * dip2px).toInt())
            _layoutGroup.background = shapeOfLayout
        }
        setupListeners()
    }
}
