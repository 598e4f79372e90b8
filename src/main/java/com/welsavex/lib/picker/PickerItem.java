/*
 * Mutable state of one wheel: its choices, label and current pick.
 */
package com.welsavex.lib.picker;

public final class PickerItem {
    public int selectedIndex = 0;
    public String label = "";
    public String selectedValue = "";
    public String[] values = null;
}
