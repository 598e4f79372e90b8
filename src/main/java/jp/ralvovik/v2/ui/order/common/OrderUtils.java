/*
 * Static helpers for order screens: number formatting, pips and rate conversion, a weekday test in
 * GMT+9, and rounded-rectangle backgrounds. Two of the button backgrounds are gradient state lists
 * with pressed, optional disabled and default states. Also holds the order category, button type
 * and button shape enums.
 */
package jp.ralvovik.v2.ui.order.common;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;
import android.util.StateSet;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import jp.ralvovik.v2.ui.common.UIUtils;
import jp.ralvovik.v2.util.NumberUtil;

public class OrderUtils {

    public static final float EXECUTE_BUTTON_CORNER_RADIUS = 6.0f;
    public static final float BUTTON_CORNER_RADIUS = 10.0f;
    public static final float SHADOW_OFFSET_DARKSIDE = 1.0f;
    public static final float SHADOW_OFFSET_LIGHTSIDE = -1.0f;

    public static float getShadowOffset(int mode) {
        // Mode -1 gives -1.0. Any other mode gives 1.0.
        return mode == -1 ? SHADOW_OFFSET_LIGHTSIDE : SHADOW_OFFSET_DARKSIDE;
    }

    public static final String TAG = "Order Group";

	// 数値をカンマ区切りで表示する
    public static String commma_separated_format(String target) {
        double parsedDouble;
        try {
            // Groups digits by three and keeps at most two fraction digits. For example,
            // "1234567.891" becomes "1,234,567.89". If parsing fails, including on null, the error
            // is logged and the input is returned unchanged.
            parsedDouble = Double.parseDouble(target);

            DecimalFormat decimalFormat = new DecimalFormat("###,###,###.##");
            return decimalFormat.format(parsedDouble);
        }
        catch(Exception ex) {
            Log.e("OrderUtils", "commma_separated_format exception: " + ex.getMessage(), ex);
        }
        return target;
    }

	// 平日かどうかの判定
    public static boolean isWeekday(int time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+9"));    // JPTimeZone
        // The time is in seconds. It is widened to long before being multiplied by 1000 so the
        // milliseconds do not overflow int. For example, 0 is 1970-01-01 09:00 in GMT+9, a
        // Thursday, so the result is true.
        cal.setTimeInMillis((long)time * 1000);

        int day= cal.get(Calendar.DAY_OF_WEEK);
        return (day != Calendar.SATURDAY && day != Calendar.SUNDAY);
    }

    public static ShapeDrawable makeBackgroundDrawable(int color) {

        ShapeDrawable sd = new ShapeDrawable();
        // Eight radii, an x and y pair for each of the four corners, all 4 px. The padding is also
        // 4 px on each side.
        float[] outerR = new float[8];
        Arrays.fill(outerR, 4);
        
        sd.setShape(new RoundRectShape(outerR, null, null));
        sd.setPadding(4, 4, 4, 4);

        Paint p = sd.getPaint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setColor(color);

        return sd;
    }

    public static StateListDrawable makeButtonBackground(float corner, int baseColor) {
        // textStyle 1 skips the disabled state below, so these buttons get only the pressed and
        // default drawables.
        return makeButtonBackground(corner, baseColor, 1);
    }

    public static StateListDrawable makeButtonBackground(
            float corner,
            int baseColor,
    		int textStyle
    		) {
        StateListDrawable d = new StateListDrawable();
        
        int[] normalColor = new int[] { 
                UIUtils.adjustBrightness(baseColor, 0.1f), 
                UIUtils.adjustBrightness(baseColor, 1.2f) 
            };
        
        // The default face is a bottom-to-top gradient between two brightness variants of
        // baseColor, with a 1 px border in baseColor. The pressed face uses different factors, 0.5
        // and 0.9.
        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, normalColor);
        
        float[] outerR = new float[8];
        Arrays.fill(outerR, corner);
        normal.setShape(GradientDrawable.RECTANGLE);
        normal.setCornerRadii(outerR);
        normal.setStroke(1, baseColor);
        
        int[] pressedColor = new int[] { 
        		UIUtils.adjustBrightness(baseColor, 0.5f), 
                UIUtils.adjustBrightness(baseColor, 0.9f) 
            };
        
        GradientDrawable pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, pressedColor);
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setCornerRadii(outerR);
        pressedDrawable.setStroke(1, baseColor);
        // StateListDrawable uses the first state that matches. So pressed is added before
        // disabled, and the wildcard default must come last or it would match every state.
        d.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        
        if (textStyle <= 0) {
	        int[] disabledColor = new int[] { 
					UIUtils.adjustBrightness(baseColor, 0.1f),
			        UIUtils.adjustBrightness(baseColor, 1.2f) 
	        	};
	        
	        // Only when textStyle is 0 or less: the disabled face is a CustomGradientDrawable
	        // tinted with baseColor. It matches when the view is not enabled.
	        GradientDrawable disabledDrawable = new CustomGradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, disabledColor, baseColor);
	        disabledDrawable.setShape(GradientDrawable.RECTANGLE);
	        disabledDrawable.setCornerRadii(outerR);
	        disabledDrawable.setStroke(1, baseColor);
	        d.addState(new int[] { -android.R.attr.state_enabled }, disabledDrawable);
        }
        
        d.addState(StateSet.WILD_CARD, normal);
        return d;
    }

    /*
     * This is to compute bid/ask rate max digit used for pickers, not the best way though.
     */
    public static Integer pickerMaxPipsWithDigits(Integer digit, Integer dwMinPips, String strMaxRate) {
    	Integer iMaxPips = 0;
    	// A null or empty max rate counts as "0".
    	if (strMaxRate == null || strMaxRate.equalsIgnoreCase("")) {
    		strMaxRate = "0";
    	}
    	iMaxPips = rateToPips(strMaxRate, digit);
    	Integer iMaxPow = Math.max(dwMinPips, iMaxPips);
        // Returns 10 raised to the number of digits of the larger of the min pips and the max
        // rate's pips, capped at 9999999. For example, with digit 3, "123.456" gives 123456, which
        // has 6 digits, so the result is 1000000.
        iMaxPow = (int) Math.pow(10, iMaxPow.toString().length());
        if (iMaxPow > 9999999) {
        	iMaxPow = 9999999;
        }
    	return iMaxPow;
    }
    
    /*
     * Convert int-pips value to decimal point number ex: ("12345", digit=3 -> "12.345")
     */
    public static String pipsToRate(int pips, int digit) {
        // Divides by 10^digit and prints exactly digit decimals. For example, 12345 with digit 3
        // gives "12.345".
        return String.format("%." + digit + "f", (double) pips / Math.pow(10, digit));
    }

    /*
     * Convert decimal point number to int-pips value ex:("12.345", digit=3 -> "12345")
     */
    public static Integer rateToPips(String strRate, int digit) {
        int pipRateIdx = strRate.indexOf('.');

        // Counts the digits after the point, strips the point, then multiplies by 10 until digit
        // decimals are reached. For example, "12.3" with digit 3 becomes "123", then 12300. A
        // string that does not parse as an int gives 0.
        int decimal = strRate.length() - pipRateIdx - 1;
        strRate = strRate.replace(".", "");
        if (!NumberUtil.tryParseInt(strRate)) {
            return 0;
        }
        int retValue = Integer.parseInt(strRate);
        while (decimal < digit) {
            retValue *= 10;
            decimal++;
        }
        return retValue;
    }

    /**
     * 渡されたTextViewの持つCompound Drawablesの表示非表示を切り替え
     * @param view CompoundDrawablesの表示非表示を切り替えたいTextView
     * @param visible <code>true</code>の場合CompoundDrawablesが表示され、
     * <code>false</code>の場合非表示となる。
     */
    public static void setVisibleCompoundDrawables(final TextView view, final boolean visible){
        // Hides the drawables through alpha, without removing them. They keep their bounds, so the
        // text does not shift, and invalidate redraws the view.
        final int alpha = (visible ? 255: 0);
        final Drawable[] drawables = view.getCompoundDrawables();
        for(final Drawable drawable : drawables){
            if(drawable != null){
                drawable.setAlpha(alpha);
            }
        }
        view.invalidate();
    }
    
    // Order categories, this is to detect request and do actions of confirm view, order view, etc.
    public enum ORDER_CATEGORIES {
        // 注文系カテゴリ
        /**
         * 新規注文
         */
        E_ORDER_OPEN,
        /**
         * 訂正新規注文
         */
        E_ORDER_CHANGE_OPEN,
        /**
         * 決済注文
         */
        E_ORDER_CLOSE,
        /**
         * 訂正決済注文
         */
        E_ORDER_CHANGE_CLOSE,
        /**
         * 一括決済注文
         */
        E_BULK_SETTLEMENT_ORDER,
        
    };
    
    // Button type 
    public enum BUTTON_TYPE {
        PRESSED_BUTTON,
        SELECTED_BUTTON,
    };
    
    // Button shape type
    public enum BUTTON_SHAPE_TYPE {
        RECTANGLE_BUTTON,
        LEFT_ROUNDED_CORNER_BUTTON,
        RIGHT_ROUNDED_CORNER_BUTTON,
        FOUR_ROUNDED_CORNER_BUTTON,
    };
}
