/*
 * Acts on the answer to the reset-color confirmation.
 */
package jp.ralvovik.v2.ui.dialogs

import android.widget.Toast

import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener

class DefaultColorConfirmListener internal constructor(private val owner: DefaultColorClickListener) : ConfirmDialogListener {
    /**
     * Answering no leaves the selected color unchanged.
     */
    override fun onCancelAction() {
    }

    override fun onConfirmAction() {
        // Applies the click listener's defaultColor to the fragment, then shows a short toast.
        owner.fragment.changeSelectedColor(owner.defaultColor)

        val str = "既定値に戻しました"
        Toast.makeText(owner.fragment.mainActivity, str, Toast.LENGTH_SHORT).show()
    }
}
