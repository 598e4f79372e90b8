/*
 * Holds the search condition for the economic calendar, provides a screen to edit it, and applies
 * it to calendar rows. The header builds a ConditionForEconomicCalendar from a saved params map.
 * EconomicCalendarConditionInputLayout casts the condition it is given and changes that same
 * object in place through its switches and country selector. It reports the object to its listener
 * when the user goes back and writes it to AppSettings on destroy. sortDtos then reads the
 * condition to filter rows by currency and importance and to order them.
 */
package jp.ralvovik.v2.ui.economic_calendar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import jp.co.okasan_online.activefx.demo.R
import jp.ralvovik.model.AppConfig
import jp.ralvovik.model.AppContext
import jp.ralvovik.model.Dates
import jp.ralvovik.settings.AppSettings
import jp.ralvovik.ui.CountrySelector
import jp.ralvovik.ui.SearchConditionHeader
import jp.ralvovik.ui.SearchConditionHeader.SearchCondition
import jp.ralvovik.ui.SwitchButton
import jp.ralvovik.util.CollectionUtils
import jp.ralvovik.v2.MainActivity
import jp.ralvovik.v2.api.dto.EconomicCalendarDto
import jp.ralvovik.v2.base.BaseContentGroupLayout
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener
import jp.ralvovik.v2.ui.economic_calendar.EconomicCalendar.EconomicCalendarDisplaySort
import com.welsavex.lib.ResourceIds

class EconomicCalendarConditionHeaderView(
    context: Context,
    params: Map<String, Any>?,
) : SearchConditionHeader(context) {

    companion object {
        /**
         * Full currency list from the app config, read once when the class loads. It is the
         * default country selection and the measure of "all selected" in isNotSet and getText, and
         * its order drives the CURRENCYCODE sort.
         */
        val allCountryList = AppConfig.getEconomicCalendarType().currencies
    }

    /**
     * Restores the condition from params, which uses the same keys saveCondition writes. With null
     * params every field keeps its default.
     */
    init {
        //インスタンス作成時の状態を保持する。
        condition = ConditionForEconomicCalendar(params)
    }

    interface EconomicCalendarConditionInputLayoutListener {
        /**
         * Receives the edited condition when the user leaves the input screen; by then its
         * importance list has been refilled if it was empty.
         */
        fun onChangeCondition(condition: SearchCondition)
    }

    //経済カレンダーの検索条件入力画面
    class EconomicCalendarConditionInputLayout(
        mainActivity: MainActivity,
        initData: SearchCondition,
        private val listener: EconomicCalendarConditionInputLayoutListener
    ) : BaseContentGroupLayout(mainActivity) {

        /**
         * A cast, not a copy: the controls below change this object directly, so whoever passed it
         * sees each edit. initData must be a ConditionForEconomicCalendar or this throws
         * ClassCastException.
         */
        val condition = initData as ConditionForEconomicCalendar

        init {
            setShowSecondBar(false)
            setRequireLogin(true)
            setEnabledFXService(false)
            title = "検索条件"

            // Making the title span the whole bar lets the centre gravity centre the text across
            // the full bar width.
            val param = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            topBar.textTitle.gravity = Gravity.CENTER
            topBar.textTitle.layoutParams = param
            //右上に既定値に戻すボタンをセットアップする。
            setupResetButton()

            setupView()
        }

        //通貨ペア連動設定表示用のレイアウトセットアップ
        private fun setupCountrySettingView() {

            themeManager.setBgTable(findViewById<TableLayout>(ResourceIds.ViewIds.layout_table_country))
            findViewById<SwitchButton>(ResourceIds.ViewIds.linkagecp_switchBtn).setChecked(condition.isLinkageCPSetting)
            findViewById<SwitchButton>(ResourceIds.ViewIds.linkagecp_switchBtn).setOnCheckedChangeListener { _, b ->

                condition.isLinkageCPSetting = b

                // Measures the selector at its current width with unbounded height to get the
                // height it needs when fully shown; that height is one end of the animation.
                findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).measure(
                    View.MeasureSpec.makeMeasureSpec(
                        findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).width,
                        View.MeasureSpec.EXACTLY
                    ),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )

                val targetHeight = findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).measuredHeight

                // Turning linkage on collapses the selector from its natural height to 0; turning
                // it off expands it from 0. Either way the animation runs for 300 ms.
                val anim = (if (condition.isLinkageCPSetting) ValueAnimator.ofInt(
                    targetHeight,
                    0
                ) else ValueAnimator.ofInt(0, targetHeight)).setDuration(300)

                // Each frame writes the animated value into the height and requests layout, so the
                // table row resizes along with it.
                anim.addUpdateListener { valueAnimator ->
                    val layoutParams =
                        findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).layoutParams
                    val intValue = valueAnimator.animatedValue as Int
                    layoutParams.height = intValue
                    findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).requestLayout()
                }

                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        // Made visible at the start so an expansion from height 0 can be seen.
                        findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // After an expansion, the fixed pixel height is replaced by width 0,
                        // wrap_content and weight 1, so the selector sizes itself to its content
                        // again. After a collapse the height stays 0.
                        if (!condition.isLinkageCPSetting) {
                            val params = TableRow.LayoutParams(
                                0,
                                TableRow.LayoutParams.WRAP_CONTENT,
                                1f
                            )
                            findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).layoutParams = params
                        }
                    }
                })

                val animSet = AnimatorSet()
                animSet.interpolator = AccelerateDecelerateInterpolator()
                animSet.play(anim)
                animSet.start()
            }

            findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).setTargetCountries(allCountryList)
            findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).setSelectedCountries(condition.countryCodeList)
            findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).setOnCheckedChangeListener(object :
                CountrySelector.OnCheckedChangeListener {
                // Clearing every country is stored as all currencies, so this listener never
                // leaves countryCodeList empty.
                override fun onCheckedChanged() {
                    val tmp = findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).getSelectedCountries()

                    //何も選択されていなければ全ての国を対象にする
                    condition.countryCodeList = (if (tmp.isNotEmpty()) {
                        tmp.toList()
                    } else AppConfig.getEconomicCalendarType().currencies)
                }
            })

            // If linkage is already on when the screen opens, the selector starts at height 0
            // without animation, the same state a collapse would leave.
            if (condition.isLinkageCPSetting) {
                findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).layoutParams.height = 0
            }
        }

        //重要度設定表示用のレイアウトセットアップ
        private fun setupImportanceLevelSettingView() {
            themeManager.setBgTable(findViewById<TableLayout>(ResourceIds.ViewIds.layout_table_importance_level))
            findViewById<TextView>(ResourceIds.ViewIds.importance_low_text).text = Dates.EconomicCalendarImportance.LOW.label
            findViewById<TextView>(ResourceIds.ViewIds.importance_mid_text).text = Dates.EconomicCalendarImportance.MIDDLE.label
            findViewById<TextView>(ResourceIds.ViewIds.importance_high_text).text = Dates.EconomicCalendarImportance.HIGH.label

            // A switch starts on when any selected importance has the same rank; matching is by
            // rank, not by object identity.
            findViewById<SwitchButton>(ResourceIds.ViewIds.importance_low_switchBtn)
                .setChecked(condition.importances.map { it.rank }.contains(Dates.EconomicCalendarImportance.LOW.rank))
            // On each checked change this installs a click listener, which passes the checked
            // value from that change to switchButtonUpdate.
            findViewById<SwitchButton>(ResourceIds.ViewIds.importance_low_switchBtn)
                .setOnCheckedChangeListener { buttonView, isChecked ->
                    buttonView?.setOnClickListener {
                        switchButtonUpdate(isChecked, Dates.EconomicCalendarImportance.LOW)
                    }
                }

            findViewById<SwitchButton>(ResourceIds.ViewIds.importance_mid_switchBtn)
                .setChecked(condition.importances.map { it.rank }.contains(Dates.EconomicCalendarImportance.MIDDLE.rank))
            findViewById<SwitchButton>(ResourceIds.ViewIds.importance_mid_switchBtn)
                .setOnCheckedChangeListener { buttonView, isChecked ->
                    buttonView?.setOnClickListener {
                        switchButtonUpdate(isChecked, Dates.EconomicCalendarImportance.MIDDLE)
                    }
                }
            findViewById<SwitchButton>(ResourceIds.ViewIds.importance_high_switchBtn)
                .setChecked(condition.importances.map { it.rank }.contains(Dates.EconomicCalendarImportance.HIGH.rank))
            findViewById<SwitchButton>(ResourceIds.ViewIds.importance_high_switchBtn)
                .setOnCheckedChangeListener { buttonView, isChecked ->
                    buttonView?.setOnClickListener {
                        switchButtonUpdate(isChecked, Dates.EconomicCalendarImportance.HIGH)
                    }
                }
        }

        //右上の既定値に戻すボタンクリック時の処理
        private fun setupResetButton() {
            // Red "reset to defaults" text in the top bar; it acts only after the user confirms
            // the dialog.
            val resetBtn = TextView(context, null, R.style.setting_text).apply {
                text = "既定値に戻す"
                setTextColor(Color.RED)
                setOnClickListener {
                    mainActivity.helper.showResetDialog(object : ConfirmDialogListener {
                        override fun onConfirmAction() {
                            //デフォルト値にconditionを初期化
                            condition.clear()
                            condition.saveCondition(fxManager.appSettings)

                            // The visible controls are then synced to the cleared values; the
                            // selector gets the full currency list back.
                            this@EconomicCalendarConditionInputLayout.findViewById<SwitchButton>(ResourceIds.ViewIds.linkagecp_switchBtn).setChecked(condition.isLinkageCPSetting)
                            val tmp = condition.countryCodeList
                            this@EconomicCalendarConditionInputLayout.findViewById<CountrySelector>(ResourceIds.ViewIds.country_selector).setSelectedCountries(tmp)
                            this@EconomicCalendarConditionInputLayout.findViewById<SwitchButton>(ResourceIds.ViewIds.save_switchBtn).setChecked(condition.isSave)

                            // Takes the second child of the condition layout as the importance
                            // rows and turns on each row's third child as its switch, matching the
                            // full importance list that clear restored. The casts throw if the
                            // layout XML changes that child order.
                            val rootLayout =
                                this@EconomicCalendarConditionInputLayout.findViewById<LinearLayout>(ResourceIds.ViewIds.economic_cal_condition_ll).getChildAt(1) as LinearLayout
                            val childCount = rootLayout.childCount
                            for (i in 0 until childCount) {
                                val tableRow = rootLayout.getChildAt(i) as LinearLayout
                                val targetSwitch = tableRow.getChildAt(2) as SwitchButton
                                targetSwitch.setChecked(true)
                            }
                        }

                        override fun onCancelAction() {}
                    })
                }
            }
            addLayoutToRightTopBar(resetBtn)
        }

        private fun setupSaveView() {
            // 設定を保存する
            themeManager.setBgTable(findViewById(ResourceIds.ViewIds.layout_table_save))
            // 経済カレンダーの各項目が検索終了後保存されるようにする
            findViewById<SwitchButton>(ResourceIds.ViewIds.save_switchBtn).setChecked(condition.isSave)
            // Only updates the flag. Whether anything is stored is decided later, in
            // saveCondition.
            findViewById<SwitchButton>(ResourceIds.ViewIds.save_switchBtn).setOnCheckedChangeListener { _, b ->
                condition.isSave = b
            }
        }

        private fun setupView() {
            setupCountrySettingView()
            setupImportanceLevelSettingView()
            setupSaveView()
        }


        /**
         * True appends the importance to the list. False removes the first entry with the same
         * rank.
         */
        fun switchButtonUpdate(b: Boolean, importance: Dates.EconomicCalendarImportance) {

            if (b) {
                condition.importances.add(importance)
            } else {
                val changeIndex = condition.importances.indexOfFirst { it.rank == importance.rank }
                condition.importances.removeAt(changeIndex)
            }

        }

        override fun onBackToPreviousScreen() {
            super.onBackToPreviousScreen()

            //重要度が一つも選択されていなければ全ての重要度に戻す
            if (condition.importances.isEmpty()) condition.importances = Dates.EconomicCalendarImportance.getList()

            listener.onChangeCondition(condition)
        }

        override fun onCreateContentLayout(savedInstanceState: Bundle?): View {
            //inflaterでxmlレイアウトファイルを反映させる
            val view = LayoutInflater.from(context).inflate(
                R.layout.economic_calendar_condition_header_input_layout,
                null
            )
            return view
        }

        override fun onDestroy() {
            super.onDestroy()

            // Persists the latest edits when the screen is destroyed, or null params when isSave
            // is off.
            condition.saveCondition(fxManager.appSettings)
        }

    }

    //EconomicCalendarConditionInputLayout用のデータクラス
    class ConditionForEconomicCalendar(params: Map<String, Any>?)
        : SearchCondition {

        /**
         * Defaults to every currency. getText and isNotSet treat a list the same size as
         * allCountryList as "all".
         */
        var countryCodeList: List<Dates.CurrencyLookup> = allCountryList

        /**
         * Starts in getList order, but later edits append and remove entries, so the order can
         * change.
         */
        var importances: MutableList<Dates.EconomicCalendarImportance> = Dates.EconomicCalendarImportance.getList()

        /**
         * OLD keeps rows in the order they arrive in sortDtos.
         */
        var sortOrder = EconomicCalendar.EconomicCalendarDisplaySort.OLD

        var isLinkageCPSetting = false

        /**
         * saveCondition stores the other fields only while this is true.
         */
        var isSave = false

        init {
            //保存済みの条件があれば復元する
            if (params != null) {
                // Each key is optional, and a missing key keeps the default. Values are cast
                // unchecked, so the map must hold what saveCondition writes: string codes, int
                // ranks, an int sort code and booleans.
                params["currencyCodes"]?.let {
                    this.countryCodeList = (it as List<String>).map { code -> Dates.CurrencyLookup.fromCode(code) }
                }

                params["importances"]?.let {
                    this.importances =
                        (it as ArrayList<Int>).map { importance -> Dates.EconomicCalendarImportance.fromRank(importance) }
                            .toMutableList()
                }
                params["sortOrder"]?.let {
                    this.sortOrder =
                        EconomicCalendarDisplaySort.getByCode(it as Int)
                }
                params["isLinkageCPSetting"]?.let {
                    this.isLinkageCPSetting = it as Boolean
                }
                params["isSave"]?.let {
                    this.isSave = it as Boolean
                }
            }

        }

        /**
         * sortOrder is left as it is.
         */
        override fun clear() {
            this.countryCodeList = allCountryList
            this.isLinkageCPSetting = false
            this.importances = Dates.EconomicCalendarImportance.getList()
            this.isSave = false
        }

        override fun getText(raptor: AppContext): String {

            // When nothing is narrowed, the summary is "すべて".
            if (isNotSet()) return "すべて"

            val terms = ArrayList<String>()

            // The linkage label replaces the country list in the summary.
            if (this.isLinkageCPSetting) {
                val value = Dates.CurrencyPairDisplay.LINKAGE_CP.label
                terms.add(value)
            } else if (this.countryCodeList.isNotEmpty()) {
                // Filtering allCountryList keeps the config order and matches by code, whatever
                // order the user picked in.
                val matchData = allCountryList.filter {
                    this@ConditionForEconomicCalendar.countryCodeList
                        .map { code -> code.code }
                        .contains(it.code)
                }

                // At most five names are listed. With 7 countries chosen, the text is the first
                // five names, then "その他2個" after the last separator.
                val value = matchData.joinToString(
                    separator = ", ",
                    limit = 5,
                    truncated = "その他${countryCodeList.size - 5}個"
                )
                // The country term is added only when fewer than all currencies are chosen.
                if (this.countryCodeList.size < allCountryList.size) {
                    terms.add(value)
                }
            }

            if (this.importances.isNotEmpty()) {

                // Labels follow getList order, matched by rank.
                val matchData = Dates.EconomicCalendarImportance.getList().filter {
                    this@ConditionForEconomicCalendar.importances
                        .map { imp -> imp.rank }
                        .contains(it.rank)
                }
                val value = CollectionUtils.joinMapped(
                    matchData,
                    { level -> level.label },
                    null,
                    ",",
                    null
                )
                // Like the countries, the importance term is added only when the selection is
                // narrower than all values.
                if (importances.size < Dates.EconomicCalendarImportance.values().size) terms.add(value)
            }

            // Joins the surviving terms with ","; if only one part is narrowed, the result is just
            // that term.
            val text = CollectionUtils.join(terms, null, ",", null)
            return text
        }

        /**
         * Compares sizes only: true when every importance is on, linkage is off, and the country
         * count equals the full list.
         */
        override fun isNotSet(): Boolean {
            val ret = importances.size == Dates.EconomicCalendarImportance.values().size &&
                    !isLinkageCPSetting &&
                    countryCodeList.size == allCountryList.size

            return ret
        }

        fun saveCondition(appSettings: AppSettings) {
            var params: HashMap<String, Any>? = null
            if (isSave) {
                params = hashMapOf(
                    "currencyCodes" to countryCodeList.map { it.code },
                    "importances" to importances.map { it.rank },
                    "sortOrder" to sortOrder.code,
                    "isLinkageCPSetting" to isLinkageCPSetting,
                    "isSave" to isSave
                )
            }

            // Always writes under "economic_calendar_condition", so a later header built from that
            // map restores these fields. The params are null when isSave is false.
            appSettings.setViewSettings("economic_calendar_condition", params)
        }

        override fun toBundle(): Bundle {
            // Returns an empty Bundle that carries none of this condition's fields.
            return Bundle()
        }
    }

    fun sortDtos(
        dtos: List<EconomicCalendarDto>,
        appSettings: AppSettings,
        raptor: AppContext
    ): List<EconomicCalendarDto> {
        // Shadows the inherited property with the cast type; it throws if the header holds any
        // other SearchCondition.
        val condition = condition as ConditionForEconomicCalendar
        //条件から検索をかける
        val currencyCodes: List<String> = when (condition.isLinkageCPSetting) {
            true -> {

                //通貨ペア連動することになっている場合

                //表示設定されている通貨ペアを構成する通貨を集める
                val islands =
                    appSettings.currencyPairs.filter { it.isDisplay }
                // Pairs that marketData does not know are dropped. Each pair text is split on "/",
                // so a text such as "USD/JPY" gives two alt codes, and distinct removes repeats
                // across pairs.
                val currencies = islands.mapNotNull {
                    raptor.marketData.getPairByCode(it.symbolCode)
                }.flatMap {
                    it.currencyPairText.split("/")
                }.distinct()

                //通貨コードに変換
                val codes = currencies.mapNotNull {
                    // Alt codes with no lookup are dropped; if none resolve, the list is empty and
                    // no row passes the filter.
                    Dates.CurrencyLookup.fromAltCode(it)?.code
                }

                codes

            }
            false -> {
                condition.countryCodeList.map { it.code }
            }
        }

        // Ranks become strings because each row's importance is compared as text.
        val importanceRanks = condition.importances.map { it.rank.toString() }
        // A row is kept only if both its currency and its importance are selected.
        val ret = dtos.filter {
            currencyCodes.contains(it.giCurrencyCode) &&
                    importanceRanks.contains(it.importance)
        }
        //表示順に応じて並べ替える
        val sorted = when (condition.sortOrder) {
            EconomicCalendarDisplaySort.OLD -> {
                ret
            }
            EconomicCalendarDisplaySort.NEW -> {
                // NEW is the input order reversed, with no re-sorting by time.
                ret.reversed()

            }
            EconomicCalendarDisplaySort.CURRENCYCODE -> {

                ret.sortedWith(java.util.Comparator { g1: EconomicCalendarDto, g2: EconomicCalendarDto ->

                    val c1 = Dates.CurrencyLookup.fromCode(g1.giCurrencyCode)
                    val c2 = Dates.CurrencyLookup.fromCode(g2.giCurrencyCode)

                    // Rows are ordered by their currency's position in allCountryList. indexOf
                    // gives -1 for a currency not in the list, which puts those rows first.
                    val c1Index = allCountryList.indexOf(c1)
                    val c2Index = allCountryList.indexOf(c2)

                    if (c1Index == c2Index) {

                        // "--:--" counts as "00:00", so rows without a time come before timed rows
                        // of the same currency. Times are compared as text, which orders
                        // zero-padded "HH:MM" values, e.g. "09:30" before "21:00".
                        val b1 = if (g1.announceTime == "--:--") "00:00" else g1.announceTime
                        val b2 = if (g2.announceTime == "--:--") "00:00" else g2.announceTime

                        b1.compareTo(b2)
                    } else c1Index.compareTo(c2Index)

                })
            }
            EconomicCalendarDisplaySort.IMPORTANCE -> {
                // Importance descends by text comparison (g2 before g1), so "3" comes before "1".
                // Ties fall back to ascending time under the same "--:--" rule.
                ret.sortedWith(java.util.Comparator { g1: EconomicCalendarDto, g2: EconomicCalendarDto ->

                    if (g1.importance == g2.importance) {

                        val b1 = if (g1.announceTime == "--:--") "00:00" else g1.announceTime
                        val b2 = if (g2.announceTime == "--:--") "00:00" else g2.announceTime

                        b1.compareTo(b2)
                    } else g2.importance.compareTo(g1.importance)
                })
            }
        }
        return sorted

    }


}
