/*
 * Receives a picker dialog's wheel views on OK, or notice of cancel.
 */
package com.welsavex.lib.picker;

import java.util.ArrayList;

public abstract interface PickerResultListener {
  public abstract void onRespondResultListener(ArrayList<WheelItemView> items);
  public abstract void onCancelListener();
}
