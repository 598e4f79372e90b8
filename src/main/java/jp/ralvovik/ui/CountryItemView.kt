/*
 * Shows one country as a row of checkbox, flag and upper-case code. Its owner binds it through
 * setCountry and setChecked and flips the checkbox from a row click, so the checkbox itself takes
 * no clicks.
 */
package jp.ralvovik.ui

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import jp.co.okasan_online.activefx.demo.R
import jp.ralvovik.model.Dates
import jp.ralvovik.v2.MainActivity

internal class CountryItemView(context: Context) : LinearLayout(context) {
    /**
     * Requires a MainActivity context; any other context makes this cast throw ClassCastException.
     */
    private val themeManager = (context as MainActivity).themeManager
    private lateinit var checkBox: AppCompatCheckBox
    private lateinit var flagImage: ImageView
    private lateinit var nameText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.country_checkview_layout, this, true)
        checkBox = findViewById(R.id.checkbox_country)
        checkBox.isClickable = false
        flagImage = findViewById(R.id.img_country)
        nameText = findViewById(R.id.tv_country)
    }

    fun isChecked(): Boolean {
        return checkBox.isChecked
    }

    fun setChecked(checked: Boolean) {
        checkBox.isChecked = checked
    }

    fun setCountry(country: Dates.CurrencyLookup) {
        // Flag lookup uses the lowercase code and the label shows the uppercase one: "Usd" loads
        // "usd" and shows "USD".
        val flagBitmap = themeManager?.getSmallFlagImageByCurrency(country.code.lowercase(java.util.Locale.getDefault()))
        flagImage.setImageBitmap(flagBitmap)
        nameText.text = country.code.uppercase(java.util.Locale.getDefault())
    }
}
