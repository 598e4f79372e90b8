/*
 * Integer codes for button styling. ButtonType selects which corners are rounded. ButtonSelector
 * names the state modes of a button.
 */
package jp.ralvovik.v2.theme;

/**
 * Button に適用するスタイル定義。
 */
public class ButtonProperty {
    public static class ButtonType {
        // 左側角丸(右は角なし)
        public static final int BTN_TYPE_LEFT_CORNER = 1;
        // 右側角丸(左は角なし)
        public static final int BTN_TYPE_RIGHT_CORNER = 2;
        // 上下左右角丸
        public static final int BTN_TYPE_ALL_CORNER = 3;
        // 上下左右角なし
        public static final int BTN_TYPE_NO_CORNER = 4;
    }

    /**
     * -2 is the border-style value for which CustomizeButton sets no stroke.
     */
    public static final int BTN_TYPE_NO_STROKE = -2;

    public static class ButtonSelector {
        public static final int BTN_NO_STATE = 0;
        // 押下時の state がある
        public static final int BTN_HAVE_STATE_PRESS = 1;
        public static final int BTN_SELECTED = 2;
    }
}
