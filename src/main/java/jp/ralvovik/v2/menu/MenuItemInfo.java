/*
 * Holds one menu entry's display and navigation data: label, header label, screen ID, activity
 * name, optional URI, login flags, enabled state and shortcut icon and label settings. Both
 * constructors set the core fields and mark the item enabled, while icon IDs, the shortcut label
 * and the shortcut and login-for-enable flags keep their field defaults until their setters run.
 * ShortcutIconCache reads the shortcut ID and labels to draw icons, and ShortcutPaneLayout matches
 * activity names and reads screen IDs for taps.
 */
package jp.ralvovik.v2.menu;

import android.net.Uri;

public class MenuItemInfo {

    // メニュー名
    private String label = null;

    /**
     * Plain int; zero unless a constructor or setHeaderLabel supplies another value.
     */
    private int headerLabel = 0;

    private String iconId = null;

    /**
     * Key under which ShortcutIconCache stores and looks up this item's icons, and the base name
     * of the PNG it loads from the themes folder; null until setShortcutId is called.
     */
    private String shortcutId = null;

    private String disabledIconId = null;

    // 画面ID
    private int screenId = 0;

    /**
     * ShortcutPaneLayout calls equals on this value to match stored shortcut names, so items
     * returned by the menu adapter need a non-null activity name.
     */
    private String activityName = null;

    // URI
    private Uri uri = null;

    // ログインが必要かどうか
    private boolean isRequireLogin = false;

    // 選択可能にするためにログインが必要かどうか
    private boolean isRequireLoginForEnable = false;

    // メニュー選択可能かどうか
    private boolean enabled = false;

    // ショートカット用のラベル
    private String shortcutLabel = null;

    // ショートカット不可にするか
    private boolean isDisableShortcut = false;

    public MenuItemInfo(String label, int headerLabel, int screenId,
            String activityName) {

        // Delegates with no URI and no login requirement; the item still starts enabled.
        this(label, headerLabel, screenId, activityName, null, false);
    }

    public MenuItemInfo(String label, int headerLabel, int screenId,
            String activityName, Uri uri, boolean isRequireLogin) {

        this.label = label;
        this.headerLabel = headerLabel;
        this.screenId = screenId;
        this.activityName = activityName;
        this.uri = uri;
        this.isRequireLogin = isRequireLogin;
        // Constructed items start enabled, unlike the field default of false.
        this.enabled = true;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getDisabledIconId() {
        return disabledIconId;
    }

    public int getHeaderLabel() {
        return headerLabel;
    }

    public String getIconId() {
        return iconId;
    }

    public boolean getIsRequireLoginForEnable() {
        return this.isRequireLoginForEnable;
    }

    public String getLabel() {
        return label;
    }

    public int getScreenId() {
        return this.screenId;
    }

    public String getShortcutId() {
        return shortcutId;
    }

    /**
     * When this returns null, ShortcutIconCache uses getLabel for the icon text instead.
     */
    public String getShortcutLabel() {
        return shortcutLabel;
    }

    public Uri getUri() {
        return this.uri;
    }

    public boolean isDisableShortcut() {
        return isDisableShortcut;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRequireLogin() {
        return isRequireLogin;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public void setDisableShortcut(boolean disableShortcut) {
        this.isDisableShortcut = disableShortcut;
    }

    public void setDisabledIconId(String disabledIconId) {
        this.disabledIconId = disabledIconId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHeaderLabel(int headerLabel) {
        this.headerLabel = headerLabel;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public void setIsRequireLoginForEnable(boolean isRequireLoginForEnable) {
        this.isRequireLoginForEnable = isRequireLoginForEnable;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    public void setShortcutId(String shortcutId) {
        this.shortcutId = shortcutId;
    }

    public void setShortcutLabel(String shortcutLabel) {
        this.shortcutLabel = shortcutLabel;
    }

}
