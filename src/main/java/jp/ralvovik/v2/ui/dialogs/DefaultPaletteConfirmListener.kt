/*
 * Acts on the reset-all-palettes confirmation; answering no leaves the palettes unchanged.
 */
package jp.ralvovik.v2.ui.dialogs

import android.widget.Toast

import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener

class DefaultPaletteConfirmListener internal constructor(private val owner: DefaultPaletteClickListener) : ConfirmDialogListener {
    override fun onCancelAction() {
    }

    override fun onConfirmAction() {
        // Passes the fragment's defaultPaletteColors to the palette view's setColors, then
        // confirms with a short toast.
        owner.fragment.paletteCollectionView.setColors(owner.fragment.defaultPaletteColors)

        val str = "既定値に戻しました"
        Toast.makeText(owner.fragment.mainActivity, str, Toast.LENGTH_SHORT).show()
    }
}
