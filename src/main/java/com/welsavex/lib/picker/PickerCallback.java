/*
 * Receives a picker's result as text, or notice that it was cancelled.
 */
package com.welsavex.lib.picker;

public interface PickerCallback {
  public void onRespondResultListener(String vals);

  public void onCancelListener();
}
