/*
 * Shows a full-screen color picker dialog whose whole view tree is built in code from nested
 * ConstraintLayouts: a palette grid, a previous/selected color pair, an HSB picker, a history row,
 * a default-color swatch, an edit switch and a reset button. show() packs the title, initial color
 * and default color into arguments, and onCreateDialog reads them back, loads palette and history
 * from AppSettings, sizes the views with setViewSize and lays them out with
 * setConstraintSetToMainView. onConfigurationChanged reruns sizing and layout for the new
 * orientation. Taps on the palette, history, default swatch and previous color all go through
 * changeSelectedColor, while picker drags arrive in onColorChanged, the only place that sets
 * isHistoryTarget. On dismiss the picked color may be added to history, palette and history are
 * written back to AppSettings, and the listener receives the final selected color.
 */
package jp.ralvovik.v2.ui.dialogs

import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import jp.co.okasan_online.activefx.demo.R
import jp.ralvovik.settings.AppSettings
import jp.ralvovik.ui.SwitchButton
import jp.ralvovik.v2.MainActivity

/**
 * Implements both callback interfaces so the fragment itself can be registered as the palette
 * grid's tap listener and the HSB picker's change listener in onCreateDialog.
 */
class ColorPickerDialogFragment : DialogFragment(), AbstractPaletteCollectionView.OnTapListener, HSBPickerView.OnColorChangedListener {
    /**
     * Assigned in onCreateDialog by casting the host activity, and later used by
     * onConfigurationChanged to read display metrics, so it must not be touched before the dialog
     * is created.
     */
    internal lateinit var mainActivity: MainActivity
    private lateinit var appSettings: AppSettings
    private lateinit var constraintLayout: ConstraintLayout
    private lateinit var mainView: ConstraintLayout
    internal lateinit var paletteCollectionView: PaletteCollectionView
    private lateinit var colorView: ColorView
    private lateinit var hsbPickerView: HSBPickerView
    private lateinit var paletteHistoryLabel: TextView
    private lateinit var paletteHistoryCollectionView: PaletteHistoryCollectionView
    private lateinit var defaultPaletteLabel: TextView
    private lateinit var defaultPaletteView: PaletteView
    private lateinit var paletteEditLabel: TextView
    private lateinit var paletteResetButton: Button
    private lateinit var paletteEditSwitch: SwitchButton
    /**
     * Optional; it is notified only from onDismiss, and only when set through
     * setOnColorChangedListener.
     */
    private var listener: OnColorChangedListener? = null
    /**
     * True only when the last selection came from dragging the HSB picker outside palette editing;
     * every other selection path and every edit-switch toggle clears it, and onDismiss reads it to
     * decide whether to add the color to history.
     */
    private var isHistoryTarget: Boolean = false
    /**
     * Eight seed colors, used when the stored palette is empty and again when the reset button is
     * pressed.
     */
    internal val defaultPaletteColors: ArrayList<Int> = arrayListOf(
        Color.parseColor("#FFFFFF"), // white
        Color.parseColor("#E60012"), // red
        Color.parseColor("#FFF100"), // yellow
        Color.parseColor("#009944"), // green
        Color.parseColor("#000000"), // black
        Color.parseColor("#00A0E9"), // blue
        Color.parseColor("#1D2088"), // indigo
        Color.parseColor("#E4007F")) // magenta
    /**
     * All sizes below are in pixels and stay zero until onCreateDialog derives them from the
     * display density, which must happen before setViewSize runs.
     */
    private var density: Float = 0.0f
    private var spacing: Float = 0.0f
    private var statusBarHeight: Float = 0.0f
    private var topBarHeight: Float = 0.0f
    private var paletteEditButtonHeight: Float = 0.0f
    private var paletteResetButtonHeight: Float = 0.0f
    private var colorViewWidth: Float = 0.0f
    private var colorViewHeight: Float = 0.0f
    private var colorPaletteViewWidth: Float = 0.0f
    private var colorPaletteViewHeight: Float = 0.0f
    private var hsbPickerViewHeight: Float = 0.0f
    /**
     * Kept as a field so onConfigurationChanged can reuse the set cloned from mainView in
     * onCreateDialog instead of cloning it again.
     */
    private val mainViewSet = ConstraintSet()

    /**
     * Shared selection path for palette taps, history taps, the default swatch and the previous
     * color: it updates the swatch and moves the picker to match. The flag is cleared after the
     * picker's setColor, so it ends up false even if the picker reports the change back through
     * onColorChanged.
     */
    internal fun changeSelectedColor(color: Int) {
        colorView.selectedColorView.setColor(color)
        hsbPickerView.setColor(color)
        isHistoryTarget = false
    }

    /**
     * Restores the color the dialog opened with, since previousColorView is set to the initial
     * color and never changed afterwards.
     */
    private fun onTapPreviousColorView() {
        val color = colorView.previousColorView.getColor()
        changeSelectedColor(color)
        isHistoryTarget = false
    }

    /**
     * Rebuilds the constraints of every child of mainView for the current orientation. Each side
     * of each view is either connected or explicitly cleared, so no anchor from the other
     * orientation survives a rotation. The caller must still call applyTo.
     */
    private fun setConstraintSetToMainView() {
        val orientation = resources.configuration.orientation
        // Portrait stacks the views: palette grid and color pair on top, the picker below them,
        // then the history row and default swatch on one line, the edit switch, and the reset
        // button at the bottom. Landscape puts the picker under the grid on the left and the
        // history, default, edit and reset controls in a right-hand column.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // paletteCollectionView
            mainViewSet.constrainWidth(paletteCollectionView.id, ConstraintSet.MATCH_CONSTRAINT)
            // Grid height equals the color pair height; setViewSize makes each item
            // (colorViewHeight - 5dp) / 2 tall, so two rows with a 5dp gap fit exactly.
            mainViewSet.constrainHeight(paletteCollectionView.id, colorViewHeight.toInt())
            mainViewSet.connect(paletteCollectionView.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            mainViewSet.connect(paletteCollectionView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
            mainViewSet.connect(paletteCollectionView.id, ConstraintSet.RIGHT, colorView.id, ConstraintSet.LEFT, spacing.toInt())
            mainViewSet.clear(paletteCollectionView.id, ConstraintSet.BOTTOM)

            // colorView
            mainViewSet.constrainWidth(colorView.id, colorViewWidth.toInt())
            mainViewSet.constrainHeight(colorView.id, colorViewHeight.toInt())
            mainViewSet.clear(colorView.id, ConstraintSet.LEFT)
            mainViewSet.connect(colorView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
            mainViewSet.connect(colorView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            mainViewSet.clear(colorView.id, ConstraintSet.BOTTOM)

            // hsbPickerView
            mainViewSet.constrainWidth(hsbPickerView.id, ViewGroup.LayoutParams.MATCH_PARENT)
            // The picker has a fixed height but is anchored both below colorView and above the
            // default swatch, so any leftover space is split evenly above and below it.
            mainViewSet.constrainHeight(hsbPickerView.id, hsbPickerViewHeight.toInt())
            mainViewSet.clear(hsbPickerView.id, ConstraintSet.LEFT)
            mainViewSet.connect(hsbPickerView.id, ConstraintSet.TOP, colorView.id, ConstraintSet.BOTTOM, spacing.toInt())
            mainViewSet.clear(hsbPickerView.id, ConstraintSet.RIGHT)
            mainViewSet.connect(hsbPickerView.id, ConstraintSet.BOTTOM, defaultPaletteView.id, ConstraintSet.TOP, spacing.toInt())

            // paletteHistoryLabel
            mainViewSet.constrainWidth(paletteHistoryLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.constrainHeight(paletteHistoryLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.connect(paletteHistoryLabel.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            // The history label is aligned to the default label instead of getting its own row, so
            // the history row and the default swatch share one horizontal line.
            mainViewSet.connect(paletteHistoryLabel.id, ConstraintSet.TOP, defaultPaletteLabel.id, ConstraintSet.TOP, 0)
            mainViewSet.clear(paletteHistoryLabel.id, ConstraintSet.RIGHT)
            mainViewSet.connect(paletteHistoryLabel.id, ConstraintSet.BOTTOM, defaultPaletteLabel.id, ConstraintSet.BOTTOM, 0)

            // paletteHistoryCollectionView
            mainViewSet.constrainWidth(paletteHistoryCollectionView.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.constrainHeight(paletteHistoryCollectionView.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.connect(paletteHistoryCollectionView.id, ConstraintSet.LEFT, paletteHistoryLabel.id, ConstraintSet.RIGHT, (spacing / 2.0f).toInt())
            // The history row is pinned vertically to the default swatch, so both stay on the same
            // line whatever the history contains.
            mainViewSet.connect(paletteHistoryCollectionView.id, ConstraintSet.TOP, defaultPaletteView.id, ConstraintSet.TOP, 0)
            mainViewSet.clear(paletteHistoryCollectionView.id, ConstraintSet.RIGHT)
            mainViewSet.connect(paletteHistoryCollectionView.id, ConstraintSet.BOTTOM, defaultPaletteView.id, ConstraintSet.BOTTOM, 0)

            // defaultPaletteLabel
            mainViewSet.constrainWidth(defaultPaletteLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.constrainHeight(defaultPaletteLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.clear(defaultPaletteLabel.id, ConstraintSet.LEFT)
            mainViewSet.connect(defaultPaletteLabel.id, ConstraintSet.TOP, defaultPaletteView.id, ConstraintSet.TOP, 0)
            mainViewSet.connect(defaultPaletteLabel.id, ConstraintSet.RIGHT, defaultPaletteView.id, ConstraintSet.LEFT, (spacing / 2.0f).toInt())
            mainViewSet.connect(defaultPaletteLabel.id, ConstraintSet.BOTTOM, defaultPaletteView.id, ConstraintSet.BOTTOM, 0)

            // defaultPaletteView
            mainViewSet.constrainWidth(defaultPaletteView.id, paletteCollectionView.getItemWidth())
            mainViewSet.constrainHeight(defaultPaletteView.id, paletteCollectionView.getItemHeight())
            mainViewSet.clear(defaultPaletteView.id, ConstraintSet.LEFT)
            mainViewSet.clear(defaultPaletteView.id, ConstraintSet.TOP)
            mainViewSet.connect(defaultPaletteView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            // The bottom controls form a chain anchored upward from the parent bottom: reset
            // button, then the edit switch above it, then the default swatch above the switch.
            mainViewSet.connect(defaultPaletteView.id, ConstraintSet.BOTTOM, paletteEditSwitch.id, ConstraintSet.TOP, spacing.toInt())

            // paletteEditLabel
            mainViewSet.constrainWidth(paletteEditLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.constrainHeight(paletteEditLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.connect(paletteEditLabel.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            mainViewSet.connect(paletteEditLabel.id, ConstraintSet.TOP, paletteEditSwitch.id, ConstraintSet.TOP, 0)
            mainViewSet.clear(paletteEditLabel.id, ConstraintSet.RIGHT)
            mainViewSet.connect(paletteEditLabel.id, ConstraintSet.BOTTOM, paletteEditSwitch.id, ConstraintSet.BOTTOM, 0)

            // paletteEditSwitch
            mainViewSet.constrainWidth(paletteEditSwitch.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.constrainHeight(paletteEditSwitch.id, paletteEditButtonHeight.toInt())
            mainViewSet.connect(paletteEditSwitch.id, ConstraintSet.LEFT, paletteEditLabel.id, ConstraintSet.RIGHT, spacing.toInt())
            mainViewSet.clear(paletteEditSwitch.id, ConstraintSet.TOP)
            mainViewSet.clear(paletteEditSwitch.id, ConstraintSet.RIGHT)
            mainViewSet.connect(paletteEditSwitch.id, ConstraintSet.BOTTOM, paletteResetButton.id, ConstraintSet.TOP, spacing.toInt())

            // paletteResetButton
            mainViewSet.constrainWidth(paletteResetButton.id, ViewGroup.LayoutParams.MATCH_PARENT)
            mainViewSet.constrainHeight(paletteResetButton.id, paletteResetButtonHeight.toInt())
            mainViewSet.clear(paletteResetButton.id, ConstraintSet.LEFT)
            mainViewSet.clear(paletteResetButton.id, ConstraintSet.TOP)
            mainViewSet.clear(paletteResetButton.id, ConstraintSet.RIGHT)
            mainViewSet.connect(paletteResetButton.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        } else {
            // paletteCollectionView
            mainViewSet.constrainWidth(paletteCollectionView.id, ConstraintSet.MATCH_CONSTRAINT)
            // Landscape grid height is MATCH_CONSTRAINT between the parent top and colorView's
            // bottom, so it spans colorView's height, which setViewSize also uses as the height of
            // a single item row.
            mainViewSet.constrainHeight(paletteCollectionView.id, ConstraintSet.MATCH_CONSTRAINT)
            mainViewSet.connect(paletteCollectionView.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            mainViewSet.connect(paletteCollectionView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
            mainViewSet.connect(paletteCollectionView.id, ConstraintSet.RIGHT, colorView.id, ConstraintSet.LEFT, spacing.toInt())
            mainViewSet.connect(paletteCollectionView.id, ConstraintSet.BOTTOM, colorView.id, ConstraintSet.BOTTOM, 0)

            // colorView
            mainViewSet.constrainWidth(colorView.id, colorViewWidth.toInt())
            mainViewSet.constrainHeight(colorView.id, colorViewHeight.toInt())
            mainViewSet.clear(colorView.id, ConstraintSet.LEFT)
            mainViewSet.connect(colorView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
            mainViewSet.connect(colorView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            mainViewSet.clear(colorView.id, ConstraintSet.BOTTOM)

            // hsbPickerView
            mainViewSet.constrainWidth(hsbPickerView.id, ConstraintSet.MATCH_CONSTRAINT)
            mainViewSet.constrainHeight(hsbPickerView.id, hsbPickerViewHeight.toInt())
            mainViewSet.connect(hsbPickerView.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            mainViewSet.connect(hsbPickerView.id, ConstraintSet.TOP, paletteCollectionView.id, ConstraintSet.BOTTOM, spacing.toInt())
            // The picker's right edge stops one spacing short of the history label, leaving the
            // right column to the palette controls.
            mainViewSet.connect(hsbPickerView.id, ConstraintSet.RIGHT, paletteHistoryLabel.id, ConstraintSet.LEFT, spacing.toInt())
            mainViewSet.connect(hsbPickerView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)

            // paletteHistoryLabel
            mainViewSet.constrainWidth(paletteHistoryLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.constrainHeight(paletteHistoryLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.clear(paletteHistoryLabel.id, ConstraintSet.LEFT)
            mainViewSet.connect(paletteHistoryLabel.id, ConstraintSet.TOP, paletteHistoryCollectionView.id, ConstraintSet.TOP, 0)
            // Keeps a 30dp gap between the history label and the history row it sits beside.
            mainViewSet.connect(paletteHistoryLabel.id, ConstraintSet.RIGHT, paletteHistoryCollectionView.id, ConstraintSet.LEFT, (density * 30.0f).toInt())
            mainViewSet.connect(paletteHistoryLabel.id, ConstraintSet.BOTTOM, paletteHistoryCollectionView.id, ConstraintSet.BOTTOM, 0)

            // paletteHistoryCollectionView
            mainViewSet.constrainWidth(paletteHistoryCollectionView.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.constrainHeight(paletteHistoryCollectionView.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.clear(paletteHistoryCollectionView.id, ConstraintSet.LEFT)
            mainViewSet.connect(paletteHistoryCollectionView.id, ConstraintSet.TOP, colorView.id, ConstraintSet.BOTTOM, spacing.toInt())
            mainViewSet.connect(paletteHistoryCollectionView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            mainViewSet.clear(paletteHistoryCollectionView.id, ConstraintSet.BOTTOM)

            // defaultPaletteLabel
            mainViewSet.constrainWidth(defaultPaletteLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.constrainHeight(defaultPaletteLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.connect(defaultPaletteLabel.id, ConstraintSet.LEFT, paletteHistoryLabel.id, ConstraintSet.LEFT, 0)
            mainViewSet.connect(defaultPaletteLabel.id, ConstraintSet.TOP, defaultPaletteView.id, ConstraintSet.TOP, 0)
            mainViewSet.clear(defaultPaletteLabel.id, ConstraintSet.RIGHT)
            mainViewSet.connect(defaultPaletteLabel.id, ConstraintSet.BOTTOM, defaultPaletteView.id, ConstraintSet.BOTTOM, 0)

            // defaultPaletteView
            mainViewSet.constrainWidth(defaultPaletteView.id, paletteCollectionView.getItemWidth())
            mainViewSet.constrainHeight(defaultPaletteView.id, paletteCollectionView.getItemHeight())
            mainViewSet.connect(defaultPaletteView.id, ConstraintSet.LEFT, paletteHistoryCollectionView.id, ConstraintSet.LEFT, 0)
            mainViewSet.connect(defaultPaletteView.id, ConstraintSet.TOP, paletteHistoryCollectionView.id, ConstraintSet.BOTTOM, spacing.toInt())
            mainViewSet.clear(defaultPaletteView.id, ConstraintSet.RIGHT)
            mainViewSet.clear(defaultPaletteView.id, ConstraintSet.BOTTOM)

            // paletteEditLabel
            mainViewSet.constrainWidth(paletteEditLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.constrainHeight(paletteEditLabel.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.connect(paletteEditLabel.id, ConstraintSet.LEFT, defaultPaletteLabel.id, ConstraintSet.LEFT, 0)
            mainViewSet.connect(paletteEditLabel.id, ConstraintSet.TOP, paletteEditSwitch.id, ConstraintSet.TOP, 0)
            mainViewSet.clear(paletteEditLabel.id, ConstraintSet.RIGHT)
            mainViewSet.connect(paletteEditLabel.id, ConstraintSet.BOTTOM, paletteEditSwitch.id, ConstraintSet.BOTTOM, 0)

            // paletteEditSwitch
            mainViewSet.constrainWidth(paletteEditSwitch.id, ConstraintSet.WRAP_CONTENT)
            mainViewSet.constrainHeight(paletteEditSwitch.id, paletteEditButtonHeight.toInt())
            mainViewSet.connect(paletteEditSwitch.id, ConstraintSet.LEFT, paletteEditLabel.id, ConstraintSet.RIGHT, spacing.toInt())
            mainViewSet.connect(paletteEditSwitch.id, ConstraintSet.TOP, defaultPaletteView.id, ConstraintSet.BOTTOM, spacing.toInt())
            mainViewSet.clear(paletteEditSwitch.id, ConstraintSet.RIGHT)
            mainViewSet.clear(paletteEditSwitch.id, ConstraintSet.BOTTOM)

            // paletteResetButton
            mainViewSet.constrainWidth(paletteResetButton.id, ConstraintSet.MATCH_CONSTRAINT)
            mainViewSet.constrainHeight(paletteResetButton.id, paletteResetButtonHeight.toInt())
            mainViewSet.connect(paletteResetButton.id, ConstraintSet.LEFT, defaultPaletteLabel.id, ConstraintSet.LEFT, 0)
            mainViewSet.clear(paletteResetButton.id, ConstraintSet.TOP)
            mainViewSet.connect(paletteResetButton.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
            mainViewSet.connect(paletteResetButton.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        }

        // ConstraintSet.applyTo also applies the visibility recorded in the set, which was
        // INVISIBLE when the set was cloned. Copying the current visibility keeps the reset button
        // visible across a rotation while editing is on.
        val visibility = paletteResetButton.visibility
        mainViewSet.setVisibility(paletteResetButton.id, visibility)
    }

    /**
     * Derives view sizes from the screen and the dp-based dimensions. Portrait example with
     * density 2 and a 1080x1920 screen: colorViewWidth 360, colorViewHeight 150, item height (150
     * - 10) / 2 = 70, item width (1080 - 360 - 60 - 3*5*2) / 4 = 157.5, and picker height 1920 -
     * 48 - 80 - 150 - 70 - 60 - 60 - 120 = 1332.
     */
    private fun setViewSize(metrics: DisplayMetrics) {
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels
        val numberOfPaletteViewsInARow: Int
        val orientation = resources.configuration.orientation
        // Landscape example with density 2 and a 1920x1080 screen: colorViewWidth 384, height 80,
        // items 80 tall and (1920 - 384 - 60 - 70) / 8 = 175.75 wide, and picker height 1080 - 48
        // - 80 - 80 - 60 = 812.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            colorViewWidth = screenWidth / 3.0f
            colorViewHeight = 75.0f * density
            numberOfPaletteViewsInARow = 4
            // Two rows of items with a 5dp gap between them fill the color pair's height.
            colorPaletteViewHeight = (colorViewHeight - 5.0f * density) / 2.0f
            // Subtracts everything stacked vertically in portrait, including six spacings for the
            // padding and gaps between the stacked rows.
            hsbPickerViewHeight = screenHeight - statusBarHeight - topBarHeight - colorViewHeight - colorPaletteViewHeight - paletteEditButtonHeight - paletteResetButtonHeight - (spacing * 6.0f)
        } else {
            colorViewWidth = screenWidth / 5.0f
            colorViewHeight = 40.0f * density
            numberOfPaletteViewsInARow = 8
            colorPaletteViewHeight = colorViewHeight
            hsbPickerViewHeight = screenHeight - statusBarHeight - topBarHeight - colorViewHeight - (spacing * 3.0f)
        }
        // Width left after colorView and three spacings, minus a 5dp gap between each pair of
        // neighbouring items, is shared equally among the items in one row.
        colorPaletteViewWidth = (screenWidth - colorViewWidth - spacing * 3.0f - (numberOfPaletteViewsInARow - 1) * 5 * density) / numberOfPaletteViewsInARow

        // toInt truncates, so 157.5 becomes 157 and the row can come out a pixel or so narrower
        // than the space available.
        paletteCollectionView.setItemWidth(colorPaletteViewWidth.toInt())
        paletteCollectionView.setItemHeight(colorPaletteViewHeight.toInt())

        // History items copy the grid's already truncated size, so both rows line up item for
        // item.
        paletteHistoryCollectionView.setItemWidth(paletteCollectionView.getItemWidth())
        paletteHistoryCollectionView.setItemHeight(paletteCollectionView.getItemHeight())
    }

    /**
     * Called by the HSB picker. It always updates the selected swatch, and in edit mode it also
     * recolors the grid cell that is currently selected, if there is one.
     */
    override fun onColorChanged(color: Int) {
        colorView.selectedColorView.setColor(color)
        // If editing is on but no cell is selected, only the swatch changes and the color still
        // counts toward history below.
        if (paletteCollectionView.isEditing) {
            val selectedView = paletteCollectionView.getSelectedView()
            selectedView?.setColor(color)
        }
        // editing a palette entry does not count as a history color
        if (paletteCollectionView.isEditing && paletteCollectionView.getSelectedView() != null) {
            return
        }
        // Marks the color as picked by hand, so onDismiss may add it to the history row.
        isHistoryTarget = true
    }

    /**
     * Re-measures the display and rebuilds the layout for the new orientation. setViewSize runs
     * first because the item sizes and picker height it computes are read by the constraint code
     * that follows.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val metrics = DisplayMetrics()
        // Relies on mainActivity having been set in onCreateDialog.
        val manager = mainActivity.windowManager
        manager.defaultDisplay.getMetrics(metrics)
        setViewSize(metrics)

        paletteCollectionView.setConstraintSet()
        paletteHistoryCollectionView.setConstraintSet()
        setConstraintSetToMainView()
        // Applies to mainView only; the outer layout and the top bar keep the constraints set in
        // onCreateDialog.
        mainViewSet.applyTo(mainView)
    }

    /**
     * Builds the whole dialog in code. Order matters: the window feature is requested before
     * setContentView, the views get ids before any ConstraintSet refers to them, and sizes are
     * computed before the constraints that use them.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val currentActivity = activity
        val dialog = Dialog(currentActivity)

        val window = dialog.window
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        window?.requestFeature(Window.FEATURE_NO_TITLE)

        // Throws ClassCastException if the hosting activity is not MainActivity.
        mainActivity = currentActivity as MainActivity
        val localFxManager = mainActivity.fxManager
        appSettings = localFxManager.appSettings

        // The keys match those written by show(); the title throws if missing, and absent ints
        // read as 0.
        val title = arguments.getString("title")!!
        val initialColor = arguments.getInt("selected_color")
        val defaultPaletteColor = arguments.getInt("default_color")

        constraintLayout = ConstraintLayout(mainActivity)
        val constraintLayoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        constraintLayout.layoutParams = constraintLayoutParams

        val topBarView = ConstraintLayout(mainActivity)
        // ConstraintSet addresses views by id, so every view that is constrained gets a resource
        // id.
        topBarView.id = R.id.top_bar_view
        val titleLabel = TextView(mainActivity)
        titleLabel.id = R.id.title_label
        val doneButton = Button(mainActivity, null, R.style.Widget_AppCompat_Button_Borderless)
        doneButton.id = R.id.done_button
        mainView = ConstraintLayout(mainActivity)
        mainView.id = R.id.main_view
        paletteCollectionView = PaletteCollectionView(mainActivity)
        paletteCollectionView.id = R.id.palette_collection_view
        colorView = ColorView(mainActivity)
        colorView.id = R.id.color_view
        hsbPickerView = HSBPickerView(mainActivity)
        hsbPickerView.id = R.id.hsb_picker_view
        paletteHistoryLabel = TextView(mainActivity)
        paletteHistoryLabel.id = R.id.palette_history_label
        paletteHistoryCollectionView = PaletteHistoryCollectionView(mainActivity)
        paletteHistoryCollectionView.id = R.id.palette_history_collection_view
        defaultPaletteLabel = TextView(mainActivity)
        defaultPaletteLabel.id = R.id.default_palette_label
        defaultPaletteView = PaletteView(mainActivity)
        defaultPaletteView.id = R.id.default_palette_view
        paletteEditLabel = TextView(mainActivity)
        paletteEditLabel.id = R.id.palette_edit_label
        paletteResetButton = Button(mainActivity, null, R.style.Widget_AppCompat_Button_Borderless)
        paletteResetButton.id = R.id.palette_reset_button
        paletteEditSwitch = SwitchButton(mainActivity)
        paletteEditSwitch.id = R.id.palette_edit_switch

        // view size
        val metrics = DisplayMetrics()
        val manager = mainActivity.windowManager
        manager.defaultDisplay.getMetrics(metrics)
        density = metrics.density
        spacing = density * 10.0f
        statusBarHeight = density * 24.0f
        topBarHeight = density * 40.0f
        paletteEditButtonHeight = density * 30.0f
        paletteResetButtonHeight = density * 30.0f
        setViewSize(metrics)

        // top bar view
        val themeManager = mainActivity.themeManager
        topBarView.setBackgroundColor(themeManager.getColorFromKey("NAVIGATION_TINT_COLOR"))

        // title
        titleLabel.text = title
        titleLabel.textSize = 16f
        titleLabel.setTypeface(null, Typeface.BOLD)
        titleLabel.setTextColor(themeManager.getColorFromKey("BASE_TEXT_COLOR"))
        topBarView.addView(titleLabel)

        // done button
        doneButton.setText(R.string.label_done)
        doneButton.textSize = 17f
        doneButton.setTextColor(themeManager.getColorFromKey("BASE_TEXT_COLOR"))
        doneButton.gravity = Gravity.CENTER
        doneButton.setOnClickListener { this@ColorPickerDialogFragment.dismiss() }
        topBarView.addView(doneButton)

        // main view
        mainView.setBackgroundColor(Color.WHITE)
        // The same spacing is reused as mainView's padding on all four sides and as the done
        // button's right margin.
        val padding = spacing
        mainView.setPadding(padding.toInt(), padding.toInt(), padding.toInt(), padding.toInt())

        // palette collection view
        paletteCollectionView.createView()
        paletteCollectionView.setConstraintSet()
        val currentColorPalette = appSettings.colorPalette
        // An empty stored palette is seeded with the defaults and saved, so the grid never starts
        // empty.
        if (currentColorPalette.isEmpty()) {
            appSettings.colorPalette = defaultPaletteColors
        }
        val colorPalette = appSettings.colorPalette
        paletteCollectionView.setColors(colorPalette)
        paletteCollectionView.setOnTapListener(this)
        mainView.addView(paletteCollectionView)

        // color view
        colorView.setBackgroundResource(R.drawable.color_view)
        colorView.previousColorView.setColor(initialColor)
        val onPreviousColorView = View.OnClickListener { onTapPreviousColorView() }
        colorView.previousColorView.setOnClickListener(onPreviousColorView)
        colorView.selectedColorView.setColor(initialColor)
        mainView.addView(colorView)

        // hsb picker view
        hsbPickerView.setOnColorChangedListener(this)
        hsbPickerView.setColor(initialColor)
        mainView.addView(hsbPickerView)

        // palette history label
        paletteHistoryLabel.setText(R.string.label_palette_history)
        paletteHistoryLabel.textSize = 14f
        paletteHistoryLabel.setTextColor(Color.BLACK)
        mainView.addView(paletteHistoryLabel)

        // palette history collection view
        paletteHistoryCollectionView.createView()
        paletteHistoryCollectionView.setConstraintSet()
        // Loads the saved history into the row and attaches a tap handler to each history cell,
        // matched to the history list by position.
        val currentColorHistory = appSettings.colorHistory
        paletteHistoryCollectionView.setColors(currentColorHistory)
        val colorHistory = appSettings.colorHistory
        var index = 0
        for (color in colorHistory) {
            // This local colorView shadows the field and refers to one history cell. Indexing
            // assumes getColoredSubviews() has at least as many entries as colorHistory.
            val colorView = paletteHistoryCollectionView.getColoredSubviews()[index] as PaletteView
            // Each handler captures the color value at creation time, so it selects that saved
            // color even if the cell is recolored later.
            val onColorView = View.OnClickListener { changeSelectedColor(color) }
            colorView.setOnClickListener(onColorView)
            index++
        }
        mainView.addView(paletteHistoryCollectionView)

        // default palette label
        defaultPaletteLabel.setText(R.string.label_default_palette)
        defaultPaletteLabel.textSize = 14f
        defaultPaletteLabel.setTextColor(Color.BLACK)
        mainView.addView(defaultPaletteLabel)

        // default palette view
        defaultPaletteView.setBackgroundResource(R.drawable.color_view)
        defaultPaletteView.setColor(defaultPaletteColor)
        // Selects the default color passed in through show() rather than any palette entry.
        defaultPaletteView.setOnClickListener { changeSelectedColor(defaultPaletteColor) }
        mainView.addView(defaultPaletteView)

        // palette edit label
        paletteEditLabel.setText(R.string.label_palette_edit)
        paletteEditLabel.textSize = 14f
        paletteEditLabel.setTextColor(Color.BLACK)
        mainView.addView(paletteEditLabel)

        // palette reset button
        paletteResetButton.setText(R.string.label_palette_reset)
        paletteResetButton.textSize = 16f
        paletteResetButton.setTextColor(Color.parseColor("#E73323"))
        paletteResetButton.gravity = Gravity.CENTER
        // Hidden until editing is switched on; INVISIBLE still keeps its space, so the layout does
        // not shift when it appears.
        paletteResetButton.visibility = View.INVISIBLE
        // Writes the defaults back to settings and reloads the grid from what was stored.
        paletteResetButton.setOnClickListener {
            appSettings.colorPalette = defaultPaletteColors
            val palette = appSettings.colorPalette
            paletteCollectionView.setColors(palette)
        }
        mainView.addView(paletteResetButton)

        // palette edit switch
        val onCheckedChangeListener: CompoundButton.OnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            paletteCollectionView.isEditing = isChecked
            isHistoryTarget = false
            if (isChecked) {
                paletteResetButton.visibility = View.VISIBLE
            } else {
                val colorViews = paletteCollectionView.getColoredSubviews()
                for (colorView in colorViews) {
                    colorView.mIsSelected = false
                    colorView.setBorder(colorView.mIsSelected)
                }
                paletteResetButton.visibility = View.INVISIBLE
            }
        }
        paletteEditSwitch.setOnCheckedChangeListener(onCheckedChangeListener)
        mainView.addView(paletteEditSwitch)

        // resolve constraint set
        constraintLayout.addView(topBarView)
        constraintLayout.addView(mainView)

        // The title is anchored on all four sides, which centers it in the bar, and the done
        // button sits at the right edge inside the padding.
        val topBarViewSet = ConstraintSet()
        topBarViewSet.clone(topBarView)
        topBarViewSet.constrainWidth(titleLabel.id, ConstraintSet.WRAP_CONTENT)
        topBarViewSet.constrainHeight(titleLabel.id, ConstraintSet.WRAP_CONTENT)
        topBarViewSet.connect(titleLabel.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        topBarViewSet.connect(titleLabel.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        topBarViewSet.connect(titleLabel.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        topBarViewSet.connect(titleLabel.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        topBarViewSet.constrainWidth(doneButton.id, ConstraintSet.WRAP_CONTENT)
        topBarViewSet.constrainHeight(doneButton.id, ConstraintSet.WRAP_CONTENT)
        topBarViewSet.clear(doneButton.id, ConstraintSet.LEFT)
        topBarViewSet.connect(doneButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        topBarViewSet.connect(doneButton.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, padding.toInt())
        topBarViewSet.connect(doneButton.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)

        topBarViewSet.applyTo(topBarView)

        // Cloning records the views as they are now, including the reset button's INVISIBLE state,
        // before the orientation constraints are added on top.
        mainViewSet.clone(mainView)
        setConstraintSetToMainView()
        mainViewSet.applyTo(mainView)

        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)
        constraintSet.constrainWidth(topBarView.id, ViewGroup.LayoutParams.MATCH_PARENT)
        constraintSet.constrainHeight(topBarView.id, topBarHeight.toInt())
        constraintSet.connect(topBarView.id, ConstraintSet.TOP, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.TOP)
        constraintSet.constrainWidth(mainView.id, ViewGroup.LayoutParams.MATCH_PARENT)
        // A height of 0 (MATCH_CONSTRAINT) lets mainView fill the space between the top bar and
        // the bottom of the screen.
        constraintSet.constrainHeight(mainView.id, 0)
        constraintSet.connect(mainView.id, ConstraintSet.TOP, topBarView.id, ConstraintSet.BOTTOM)
        constraintSet.connect(mainView.id, ConstraintSet.BOTTOM, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.BOTTOM)

        constraintSet.applyTo(constraintLayout)
        dialog.setContentView(constraintLayout)

        val dialogWindow = dialog.window
        // A transparent window background together with MATCH_PARENT window size makes the dialog
        // cover the whole screen with only its own views visible.
        dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val newDialogWindow = dialog.window
        newDialogWindow?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    /**
     * Runs on every dismissal, including the done button. The history is updated before anything
     * is saved so that a new entry is persisted with it.
     */
    override fun onDismiss(di: DialogInterface) {
        super.onDismiss(di)
        if (isHistoryTarget) {
            // A hand-picked color is added to history unless colorView.isSameColor() returns true.
            if (!colorView.isSameColor()) {
                paletteHistoryCollectionView.addColor(colorView.selectedColorView.getColor())
            }
        }
        // Palette and history are always saved from the grids, so palette edits made during the
        // session are kept even when no color was changed.
        appSettings.colorPalette = paletteCollectionView.getColors()
        appSettings.colorHistory = paletteHistoryCollectionView.getColors()
        if (listener != null) {
            // The listener receives the selected color on every dismissal, even if it equals the
            // initial color.
            listener!!.onColorChanged(colorView.selectedColorView.getColor())
        }
    }

    /**
     * Palette grid taps select the tapped color the same way as the other selection paths.
     */
    override fun onTap(color: Int) {
        changeSelectedColor(color)
    }

    fun setOnColorChangedListener(listener: OnColorChangedListener) {
        this.listener = listener
    }

    interface OnColorChangedListener {
        fun onColorChanged(color: Int)
    }

    companion object {
        @JvmStatic
        fun show(title: String, selectedColor: Int, defaultColor: Int, fragmentManager: FragmentManager): ColorPickerDialogFragment {
            val args = Bundle()
            args.putString("title", title)
            args.putInt("selected_color", selectedColor)
            args.putInt("default_color", defaultColor)
            val fragment = ColorPickerDialogFragment()
            fragment.arguments = args
            fragment.show(fragmentManager, "dialog")
            return fragment
        }
    }
}
