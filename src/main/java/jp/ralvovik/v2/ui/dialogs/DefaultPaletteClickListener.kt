/*
 * Opens a yes/no confirmation before resetting every palette; the confirm handler reaches the
 * fragment through this listener.
 */
package jp.ralvovik.v2.ui.dialogs

import android.view.View

internal class DefaultPaletteClickListener(val fragment: ColorPickerDialogFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        val message = "全てのパレットを既定値に戻します\nよろしいですか"
        fragment.mainActivity.helper.showConfirmDialog(null, message, "はい", "いいえ", DefaultPaletteConfirmListener(this))
    }

}
