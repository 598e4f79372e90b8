/*
 * Callback pair: onCancel when nothing is chosen, onChange with the chosen long.
 */
package com.welsavex.lib.picker;

/**
 * Receives the number picked by PickerDialog.show, or a cancel.
 */
public interface PickerRespondResultListener {
  public void onCancel();

  public void onChange(long value);
}
