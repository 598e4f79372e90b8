/*
 * Wraps a grid of country rows with two buttons, one selecting every target country and one
 * inverting the current selection. Each constructor builds the views and the CountryListAdapter in
 * setupViews, and each public setter writes to that adapter and calls notifyDataSetChanged so rows
 * rebind. Selections outside the target list are kept but left out by getSelectedCountries. The
 * listener fires after row clicks and both button actions.
 */
package jp.ralvovik.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import jp.co.okasan_online.activefx.demo.R
import jp.ralvovik.model.Dates

/**
 * Component which displays grid view of country checkbox view.
 */
class CountrySelector : LinearLayout {

    interface OnCheckedChangeListener {
        fun onCheckedChanged()
    }

    constructor(context: Context) : super(context) {
        setupViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupViews()
    }

    constructor(context : Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setupViews()
    }

    /**
     * With a density of 2.0, 108dp becomes 216px and 10dp 20px; toInt truncates any fraction.
     */
    private fun dpToPx(dp: Float) = (dp * resources.displayMetrics.density).toInt()
    /**
     * Property initializers run after the super constructor and before each constructor body, so
     * these sizes are ready when setupViews reads them.
     */
    private val columnWidth = dpToPx(108F)
    private val horizontalSpacing = dpToPx(0F)
    private val verticalSpacing = dpToPx(10F)

    private lateinit var gridView: CountryGridView
    private lateinit var allButton: Button
    private lateinit var reverseButton: Button
    /**
     * This null initializer runs before setupViews assigns the adapter, so every !! below holds
     * once construction finishes.
     */
    private var adapter: CountryListAdapter? = null
    private var listener: OnCheckedChangeListener? = null

    /**
     * Get selected country list.
     *
     * @return Selected country list.
     */
    fun getSelectedCountries(): List<Dates.CurrencyLookup> = adapter!!.getSelectedCountries()

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // getView applies the enabled flag and half opacity to each row while rebinding, hence the
        // notify.
        adapter!!.enabled = enabled
        adapter!!.notifyDataSetChanged()

        allButton.isEnabled = enabled
        allButton.alpha = if (enabled) 1f else 0.5f

        reverseButton.isEnabled = enabled
        reverseButton.alpha = if (enabled) 1f else 0.5f
    }

    /**
     * Set callback which invoked on check status changed.
     *
     * @param listener Callback which invoked on check status changed.
     */
    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener) {
        this.listener = listener
        // Row clicks reach the listener through the adapter, button presses through this field, so
        // both are set.
        adapter?.listener = listener
    }

    /**
     * Set selected country list.
     *
     * @param selectedCountries Selected country list.
     */
    fun setSelectedCountries(selectedCountries: List<Dates.CurrencyLookup>) {
        // Copies the list, so later row clicks edit the adapter's own list rather than the
        // caller's.
        adapter!!.selectedCountries = selectedCountries.toMutableList()
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Set country list which is target of selection.
     *
     * @param targetCountries Country list which is target of selection.
     */
    fun setTargetCountries(targetCountries: List<Dates.CurrencyLookup>) {
        adapter!!.targetCountries = targetCountries
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Setup views.
     */
    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.country_selector_layout, this, true)

        gridView = findViewById<CountryGridView>(R.id.country_grid_view)
        adapter = CountryListAdapter(context)
        gridView.adapter = adapter
        gridView.columnWidth = columnWidth
        gridView.horizontalSpacing = horizontalSpacing
        gridView.verticalSpacing = verticalSpacing
        gridView.gravity = Gravity.END
        // columnWidth is the base width, which this mode widens to fill spare row space;
        // horizontal spacing is zero.
        gridView.stretchMode = GridView.STRETCH_COLUMN_WIDTH

        allButton = findViewById<Button>(R.id.btn_all)
        allButton.setOnClickListener {
            setSelectedCountries(adapter!!.targetCountries)
            listener?.onCheckedChanged()
        }

        reverseButton = findViewById<Button>(R.id.btn_reverse)
        reverseButton.setOnClickListener {
            val targetCountries = adapter!!.targetCountries
            val selectedCountries = adapter!!.getSelectedCountries()
            // Inverts within the targets: targets [A, B, C] with [A] selected become [B, C].
            setSelectedCountries(targetCountries.filter { it -> !selectedCountries.contains(it) })
            listener?.onCheckedChanged()
        }
    }
}
