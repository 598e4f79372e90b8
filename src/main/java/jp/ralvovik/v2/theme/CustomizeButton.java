package jp.ralvovik.v2.theme;

import static jp.ralvovik.v2.theme.ButtonProperty.ButtonType.BTN_TYPE_ALL_CORNER;
import static jp.ralvovik.v2.theme.ButtonProperty.ButtonType.BTN_TYPE_LEFT_CORNER;
import static jp.ralvovik.v2.theme.ButtonProperty.ButtonType.BTN_TYPE_NO_CORNER;
import static jp.ralvovik.v2.theme.ButtonProperty.ButtonType.BTN_TYPE_RIGHT_CORNER;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import jp.ralvovik.v2.theme.ButtonProperty.ButtonType;

/**
 * ボタンのスタイル定義。
 */
public class CustomizeButton {

    /**
     * Radius in pixels applied to each rounded corner.
     */
    private final int corner = 10;

    /**
     * Android takes eight values, an x,y pair per corner in the order top-left, top-right,
     * bottom-right, bottom-left. An unknown style leaves all eight at zero, giving square corners.
     */
    private float[] getRandomFloatArray(int style) {
        float[] radius = new float[8];
        switch (style) {
            case BTN_TYPE_LEFT_CORNER:	// 左側角丸(右は角なし)
                radius[0] = corner;
                radius[1] = corner;
                radius[2] = 0;
                radius[3] = 0;
                radius[4] = 0;
                radius[5] = 0;
                radius[6] = corner;
                radius[7] = corner;
                break;
            case BTN_TYPE_RIGHT_CORNER:	// 右側角丸(左は角なし)
                radius[0] = 0;
                radius[1] = 0;
                radius[2] = corner;
                radius[3] = corner;
                radius[4] = corner;
                radius[5] = corner;
                radius[6] = 0;
                radius[7] = 0;
                break;
            case BTN_TYPE_ALL_CORNER:	// 上下左右角丸
                for (int index = 0; index <= 7; index++) {
                    radius[index] = corner;
                }
                break;
            case BTN_TYPE_NO_CORNER:	// 上下左右角なし
                for (int index = 0; index <= 7; index++) {
                    radius[index] = 0;
                }
                break;
        }
        return radius;
    }

    /**
     * {赤, 緑, 青} または {透明度, 赤, 緑, 青} から不透明なボーダー色を作る。
     */
    private int getStrokeColor(int[] colorArr) {
        if (colorArr.length == 4) {
            return Color.rgb(colorArr[1], colorArr[2], colorArr[3]);
        }
        return Color.rgb(colorArr[0], colorArr[1], colorArr[2]);
    }

    /**
     * 角丸、ボーダーあり
     *
     * @param buttonType ButtonProperty.ButtonType
     * @param bgColor 背景色
     * @param boderStyle -1 は薄い灰色の 2px ボーダー、それ以外はその色の 1px ボーダー
     * @return Drawable
     */
    public Drawable getDrawableHaveBorder(int buttonType, int bgColor, int boderStyle) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(getRandomFloatArray(buttonType));
        drawable.setColor(bgColor);
        if (boderStyle == -1) {
            // Only -1 is special here; -2 is not, so it is drawn as a 1px border of that value.
            drawable.setStroke(2, Color.LTGRAY);
        } else {
            drawable.setStroke(1, boderStyle);
        }
        return drawable;
    }

    /**
     * 角丸、ボーダーあり、上を明るくグラデーション
     *
     * @param buttonType ButtonProperty.ButtonType
     * @param bgColor 背景色、-1 は背景なし
     * @param boderStyle ボーダー色、-2 以外はその色で 1px のボーダー
     * @return LayerDrawable
     */
    public LayerDrawable getLayerDrawable(int buttonType, int bgColor, int boderStyle) {
        float[] arr = getRandomFloatArray(buttonType);

        // overLay
        GradientDrawable overlay = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {Color.argb(0x96, 0x00, 0x00, 0x00), Color.argb(0x14, 0xff, 0xff, 0xff)});
        overlay.setGradientType(GradientDrawable.RECTANGLE);
        overlay.setCornerRadii(arr);
        overlay.setGradientCenter(0.0f, 0.5f);
        // With -1 the border takes the background colour, or light grey when there is no
        // background.
        if (boderStyle == -1) {	// ボーダー
            if (bgColor != -1) {
                overlay.setStroke(1, bgColor);
            } else {
                overlay.setStroke(1, Color.LTGRAY);
            }
        }
        // Any other style except -2 is used as a 1px stroke of that colour.
        if (boderStyle != -2 && boderStyle != -1) {	// -2 以外はその色でボーダー
            overlay.setStroke(1, boderStyle);
        }

        Drawable[] drawableArr;
        // -1 as an ARGB int is opaque white, so opaque white cannot be used as a background here.
        if (bgColor == -1) {
            // overLay
            drawableArr = new Drawable[] { overlay };
        } else {
            // 背景
            GradientDrawable bg = new GradientDrawable();
            bg.setGradientType(GradientDrawable.RECTANGLE);
            bg.setCornerRadii(arr);
            bg.setColor(bgColor);
            // A 2px stroke in the background colour keeps the edge filled under the 1px overlay
            // border.
            bg.setStroke(2, bgColor);

            // Layer order matters: the background is drawn first and the overlay on top.
            drawableArr = new Drawable[] { bg, overlay };
        }

        return new LayerDrawable(drawableArr);
    }

    /**
     * 角丸、ボーダーあり、上を明るくグラデーション
     *
     * @param buttonType ButtonProperty.ButtonType
     * @param bgColorArr {赤, 緑, 青} または {透明度, 赤, 緑, 青} の背景色、null の場合は背景なし(ボーダーは薄い灰色)
     * @return LayerDrawable
     */
    public LayerDrawable getLayerDrawable(int buttonType, int[] bgColorArr) {
        float[] arr = getRandomFloatArray(buttonType);

        // overLay
        GradientDrawable overlay = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {Color.argb(0xaf, 0x00, 0x00, 0x00), Color.argb(0x14, 0xff, 0x00, 0xff)});
        overlay.setGradientType(GradientDrawable.RECTANGLE);
        overlay.setCornerRadii(arr);
        overlay.setGradientCenter(0.0f, 0.5f);
        // Always reads three entries when the array is non-null, so an array shorter than 3 throws
        // here. A 4-entry array is read as alpha, red, green, blue.
        overlay.setStroke(1, bgColorArr != null ? getStrokeColor(bgColorArr) : Color.LTGRAY);

        Drawable[] drawableArr;
        // The length check only guards the background; the stroke above has already read three
        // entries.
        if (bgColorArr == null || bgColorArr.length < 3) {
            // overLay
            drawableArr = new Drawable[] { overlay };
        } else {
            // 背景
            GradientDrawable bg = new GradientDrawable();
            bg.setGradientType(GradientDrawable.RECTANGLE);
            bg.setCornerRadii(arr);
            // Arrays longer than 4 get a stroke but no fill colour.
            if (bgColorArr != null && bgColorArr.length == 3) {
                bg.setColor(Color.rgb(bgColorArr[0], bgColorArr[1], bgColorArr[2]));
            } else if (bgColorArr != null && bgColorArr.length == 4) {
                bg.setColor(Color.argb(bgColorArr[0], bgColorArr[1], bgColorArr[2], bgColorArr[3]));
            }
            // Uses the red, green and blue entries as an opaque stroke colour.
            bg.setStroke(2, getStrokeColor(bgColorArr));

            drawableArr = new Drawable[] { bg, overlay };
        }

        return new LayerDrawable(drawableArr);
    }

    /**
     * 角丸、ボーダーあり、上を明るくグラデーション。getLayerDrawable より濃いオーバーレイ。
     *
     * @param buttonType ButtonProperty.ButtonType
     * @param bgColor 背景色、-1 は背景なし
     * @param boderStyle ボーダー色、-2 以外はその色で 1px のボーダー
     * @return LayerDrawable
     */
    public LayerDrawable getLayerDrawableMoreDark(int buttonType, int bgColor, int boderStyle) {
        float[] arr = getRandomFloatArray(buttonType);

        // overLay
        GradientDrawable overlay = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {Color.argb(0xc8, 0x00, 0x00, 0x00), Color.argb(0x78, 0xff, 0xff, 0xff)});
        overlay.setGradientType(GradientDrawable.RECTANGLE);
        overlay.setCornerRadii(arr);
        overlay.setGradientCenter(0.0f, 0.5f);
        // Same border rules as getLayerDrawable; only the overlay alpha differs, which makes it
        // darker.
        if (boderStyle == -1) {	// ボーダー
            if (bgColor != -1) {
                overlay.setStroke(1, bgColor);
            } else {
                overlay.setStroke(1, Color.LTGRAY);
            }
        }
        if (boderStyle != -2 && boderStyle != -1) {	// -2 以外はその色でボーダー
            overlay.setStroke(1, boderStyle);
        }

        Drawable[] drawableArr;
        if (bgColor == -1) {
            // overLay
            drawableArr = new Drawable[] { overlay };
        } else {
            // 背景
            GradientDrawable bg = new GradientDrawable();
            bg.setGradientType(GradientDrawable.RECTANGLE);
            bg.setCornerRadii(arr);
            bg.setColor(bgColor);
            bg.setStroke(2, bgColor);

            drawableArr = new Drawable[] { bg, overlay };
        }

        return new LayerDrawable(drawableArr);
    }

    /**
     * 角丸、単色背景、オーバーレイなし
     *
     * @param buttonType ButtonProperty.ButtonType
     * @param bgColor 背景色
     * @param boderStyle ボーダー色、-2 以外はその色で 1px のボーダー
     * @return LayerDrawable
     */
    public LayerDrawable getLayerDrawableWithoutOverlay(int buttonType, int bgColor, int boderStyle) {
        float[] arr = getRandomFloatArray(buttonType);

        // 背景
        GradientDrawable bg = new GradientDrawable();
        bg.setGradientType(GradientDrawable.RECTANGLE);
        bg.setCornerRadii(arr);
        bg.setColor(bgColor);
        // Unlike the overlay variants, a bgColor of -1 still fills with opaque white here, since
        // the colour is set without a check.
        if (boderStyle == -1) {	// ボーダー
            if (bgColor != -1) {
                bg.setStroke(1, bgColor);
            } else {
                bg.setStroke(1, Color.LTGRAY);
            }
        }
        if (boderStyle != -2 && boderStyle != -1) {	// -2 以外はその色でボーダー
            bg.setStroke(1, boderStyle);
        }

        Drawable[] drawableArr = new Drawable[] { bg };

        return new LayerDrawable(drawableArr);
    }

    /**
     * StateListDrawable 制作。
     * @param buttonType 1 左側角丸 2 右側角丸 3 上下左右角丸 4 上下左右角なし
     * @param bgColor 通常時の背景色
     * @param overLayColor 押下・フォーカス時の背景色
     * @param boderStyle 通常時のボーダー色、-2 はボーダー色を指定しない
     * @param colorStroke 押下・フォーカス時のボーダー色
     * @return StateListDrawable
     */
    public StateListDrawable getStateListDrawable(int buttonType, int bgColor, int overLayColor, int boderStyle, int colorStroke) {

        StateListDrawable drawbleStates = new StateListDrawable();
        LayerDrawable overlay;

        overlay = getLayerDrawable(buttonType, overLayColor, colorStroke);
        // One drawable instance is shared by the pressed and focused states.
        drawbleStates.addState(new int[] { android.R.attr.state_pressed }, overlay); // state_pressed
        drawbleStates.addState(new int[] { android.R.attr.state_focused }, overlay); // state_focused
        // The empty state set matches everything, so it must be added last or it would hide the
        // states after it.
        drawbleStates.addState(new int[] { }, getLayerDrawable(buttonType, bgColor, boderStyle)); // default

        return drawbleStates;
    }

    /**
     * StateListDrawable 制作。
     * @param buttonType 1 左側角丸 2 右側角丸 3 上下左右角丸 4 上下左右角なし
     * @param bgColorArr1 通常時の背景色 ({赤, 緑, 青} または {透明度, 赤, 緑, 青})
     * @param bgColorArr2 押下・フォーカス時の背景色 ({赤, 緑, 青} または {透明度, 赤, 緑, 青})
     * @return StateListDrawable
     */
    public StateListDrawable getStateListDrawable(int buttonType, int[] bgColorArr1, int[] bgColorArr2) {

        StateListDrawable d = new StateListDrawable();
        LayerDrawable overlay;

        overlay = getLayerDrawable(buttonType, bgColorArr2);
        d.addState(new int[] { android.R.attr.state_pressed }, overlay); // state_pressed
        d.addState(new int[] { android.R.attr.state_focused }, overlay); // state_focused
        d.addState(new int[] { }, getLayerDrawable(buttonType, bgColorArr1)); // default

        return d;
    }

    public StateListDrawable[] getStateListDrawableArr(int buttonType, int bgColor, int boderStyle, int colorArrSize) {

        // Every entry is a separate, identical instance, so entries can be used by different views
        // without sharing state.
        StateListDrawable[] buttonDrawable = new StateListDrawable[colorArrSize];
        for (int i = 0; i < colorArrSize; i++) {
            buttonDrawable[i] =  getStateListDrawableMoreDarkSelect(buttonType, bgColor, boderStyle);
        }
        return buttonDrawable;
    }

    /**
     * StateListDrawable 制作。押下・フォーカス・展開時は濃いオーバーレイになる。
     * @param buttonType 1 左側角丸 2 右側角丸 3 上下左右角丸 4 上下左右角なし
     * @param bgColor 背景色、押下時はボーダー色にも使う
     * @param boderStyle 有効時のボーダー色、-2 はボーダー色を指定しない
     * @return StateListDrawable
     */
    public StateListDrawable getStateListDrawableMoreDarkSelect(int buttonType, int bgColor, int boderStyle) {

        StateListDrawable d = new StateListDrawable();
        LayerDrawable overlay;

        // Passing bgColor as border colour means the pressed border matches the background, unless
        // bgColor is -2, which would mean no border.
        overlay = getLayerDrawableMoreDark(buttonType, bgColor, bgColor);
        d.addState(new int[] { android.R.attr.state_pressed }, overlay); // state_pressed
        d.addState(new int[] { android.R.attr.state_focused }, overlay); // state_focused
        d.addState(new int[] { android.R.attr.state_expanded }, overlay); // state_expanded
        // Disabled buttons fall through to the default, which has no background and no border.
        d.addState(new int[] { android.R.attr.state_enabled }, getLayerDrawable(buttonType, bgColor, boderStyle)); // state_enabled
        d.addState(new int[] { }, getLayerDrawable(buttonType, -1, -2)); // default
        return d;
    }

    public StateListDrawable getStateListDrawableSlideMenuItem(int bgColor) {

        StateListDrawable d = new StateListDrawable();
        LayerDrawable overlay;

        overlay = getLayerDrawableWithoutOverlay(ButtonType.BTN_TYPE_ALL_CORNER, bgColor, bgColor);
        // Only the pressed state is defined; in every other state nothing is drawn.
        d.addState(new int[] { android.R.attr.state_pressed }, overlay); // state_pressed

        return d;
    }
}
