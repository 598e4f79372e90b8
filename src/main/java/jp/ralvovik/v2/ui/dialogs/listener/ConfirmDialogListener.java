/*
 * Callback pair for a dialog's confirm and cancel actions.
 */
package jp.ralvovik.v2.ui.dialogs.listener;

public interface ConfirmDialogListener {
    void onConfirmAction();
    void onCancelAction();
}
