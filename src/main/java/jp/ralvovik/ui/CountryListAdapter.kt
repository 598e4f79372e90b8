/*
 * Supplies CountryItemView rows for a grid from targetCountries and records which of them are
 * ticked in selectedCountries. Row clicks edit selectedCountries, flip the row checkbox and then
 * notify listener; callers read the result through getSelectedCountries.
 */
package jp.ralvovik.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import jp.ralvovik.model.Dates
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter

/**
 * Adapter which manages country list data.
 *
 * This adapter manages which country is checked.
 */
class CountryListAdapter(context: Context) : BaseListAdapter(context)  {

    var targetCountries: List<Dates.CurrencyLookup> = emptyList()
    var selectedCountries = mutableListOf<Dates.CurrencyLookup>()
    var listener: CountrySelector.OnCheckedChangeListener? = null
    var enabled: Boolean = true

    // Distinct JVM name avoids clashing with the selectedCountries getter.
    @JvmName("filterSelectedCountries")
    fun getSelectedCountries(): List<Dates.CurrencyLookup> {
        // Keeps target order and drops picks outside the targets: targets [A, B, C] with selected
        // [C, X, A] yield [A, C].
        return targetCountries.filter { selectedCountries.contains(it) }
    }

    override fun getCount(): Int = targetCountries.size

    override fun getItem(position: Int): Any = targetCountries[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled rows are rebound in full below, including a fresh click listener tied to this
        // position's item.
        val itemView = if (convertView == null) CountryItemView(mContext) else convertView as CountryItemView
        val item = getItem(position) as Dates.CurrencyLookup
        itemView.setCountry(item)
        itemView.setChecked(selectedCountries.contains(item))
        itemView.isEnabled = enabled
        itemView.alpha = if (enabled) 1f else 0.5f

        itemView.setOnClickListener {
            // The checkbox still shows the pre-click state here, so checked means the user is
            // unticking the row.
            if (itemView.isChecked()) {
                if (selectedCountries.contains(item)) {
                    selectedCountries.remove(item)
                }
            } else if (!selectedCountries.contains(item)) {
                selectedCountries.add(item)
            }
            itemView.setChecked(!itemView.isChecked())
            listener?.onCheckedChanged()
        }
        return itemView
    }
}
