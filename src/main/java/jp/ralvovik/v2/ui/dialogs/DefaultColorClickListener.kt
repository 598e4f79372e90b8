/*
 * Opens a yes/no confirmation before resetting a color; the confirm handler reads fragment and
 * defaultColor from this listener.
 */
package jp.ralvovik.v2.ui.dialogs

import android.view.View

internal class DefaultColorClickListener(val fragment: ColorPickerDialogFragment, val defaultColor: Int): View.OnClickListener {
    override fun onClick(v: View?) {
        val message = "既定値に戻します\nよろしいですか"
        fragment.mainActivity.helper.showConfirmDialog(null, message, "はい", "いいえ", DefaultColorConfirmListener(this))
    }
}
