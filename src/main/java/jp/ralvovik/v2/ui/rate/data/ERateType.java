/*
 * Names the rate display kinds that decide which row layout and header are built.
 */
package jp.ralvovik.v2.ui.rate.data;

public enum ERateType {
    E_RATELIST,
    E_RATEPANEL_SMALL,
    E_RATEPANEL_LARGE,
    E_CP_SETTING
}
