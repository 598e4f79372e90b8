/*
 * Groups the enums behind chart settings: each constant pairs the int code that settings maps
 * store with display text and, for some, extra data. Each enum's getByCode scans values() in
 * declaration order and returns the constant with that code, or null when none matches, so callers
 * must handle null. RMakingType combines an RCandleType with a ChartStreamManager.PriceType, and
 * getSelectableItems narrows its constants to those offered for a given chart type.
 */
package jp.ralvovik.v2.ui.newchart.setting;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

import java.util.ArrayList;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;

/**
 * チャート画面に関連する複数の情報を纏めたenumの集約クラス
 *
 */
public class ChartEnums {

    /**
     * クイックパネル表示位置
     */
    public enum SwitchPosition {
        LEFT_TOP(1, "左上"),
        LEFT_BOTTOM(2, "左下"),
        RIGHT_TOP(3, "右上"),
        RIGHT_BOTTOM(4, "右下");

        public final int code;
        public final String text;

        SwitchPosition(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public static SwitchPosition getByCode(int code) {
            for (SwitchPosition x : values()) {
                if (x.code == code) {
                    return x;
                }
            }
            return null;
        }

        /**
         * All four constants are either top or bottom, never both, so for any value isTop() is the
         * opposite of isBottom().
         */
        public final boolean isTop() {
            return this == SwitchPosition.LEFT_TOP || this == SwitchPosition.RIGHT_TOP;
        }

        public final boolean isBottom() {
            return this == SwitchPosition.LEFT_BOTTOM || this == SwitchPosition.RIGHT_BOTTOM;
        }
    }

    /**
     * チャート足跨ぎタイプ
     */
    public enum AshiMatagiType {
        NONE(0, "しない"), // しない
        ALL(1, "する"), // する
        SHORT_ONLY(2, "引いた足種より短い足種のみする"); // 引いた足種より短い足種のみする

        public final int code;
        public final String text;

        AshiMatagiType(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public static AshiMatagiType getByCode(int code) {
            for (AshiMatagiType x : values()) {
                if (x.code == code) {
                    return x;
                }
            }
            return null;
        }
    }

    /**
     * 線種タイプ
     */
    public enum LineType {
        /**
         * Arguments are (code, text, lineSize), which follows the constructor's parameter order,
         * not the order the fields are declared in.
         */
        LINE    (0, "通常線", 1.0f),
        DOTLINE (1, "点線", 1.5f),
        BOLDLINE(2, "太線", 2.0f);

        public final int code;
        public final float lineSize;
        public final String text;

        LineType(int code, String text, float lineSize) {
            this.code = code;
            this.lineSize = lineSize;
            this.text = text;
        }

        public static LineType getByCode(int code) {
            for (LineType x : values()) {
                if (x.code == code) {
                    return x;
                }
            }
            return null;
        }

        /**
         * Returns null for LINE and BOLDLINE, meaning no path effect, so the line is solid; only
         * DOTLINE gets a dash pattern. A null x throws NullPointerException at the switch.
         */
        public static PathEffect getPathEffect(Context context, LineType x) {
            PathEffect pathEffect = null;
            switch (x) {
                case LINE:
                case BOLDLINE:
                    break;
                case DOTLINE:
                    float d = context.getResources().getDisplayMetrics().density;
                    // Dash and gap are each 2 dp converted to pixels, e.g. density 3.0 gives a 6
                    // px dash and a 6 px gap, and phase 0 starts the pattern with a dash.
                    pathEffect = new DashPathEffect(new float[]{2 * d, 2 * d}, 0);
                    break;
            }
            return pathEffect;
        }
    }

    /**
     * ローソク足タイプ
     */
    public enum RCandleType {
        NORMAL (0, "ローソク"),
        AVERAGE(1, "平均足");

        public final int code;
        public final String text;

        RCandleType(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public static RCandleType getByCode(int code) {
            for (RCandleType x : values()) {
                if (x.code == code) {
                    return x;
                }
            }
            return null;
        }
    }

    /**
     * ラインチャート、バーチャート、ローソク足作成時のcp種別。
     *
     */
    public enum RMakingType {
        /**
         * Codes 4, 5 and 9 use NORMAL candles and 998 and 999 use AVERAGE; each (candleType,
         * dataSrc) pair occurs once, so getByParam finds at most one match.
         */
        ASK        (4  , RCandleType.NORMAL         , ChartStreamManager.PriceType.ASK   , "ASK"       , "ASK"       ,"ASK"),
        BID        (5  , RCandleType.NORMAL         , ChartStreamManager.PriceType.BID   , "BID"       , "BID"       ,"BID"),
        BIDASK     (9  , RCandleType.NORMAL         , ChartStreamManager.PriceType.BIDASK, "BID&ASK"   , "BID&ASK"   ,"B&A"),
        ASK_AVERAGE(998, RCandleType.AVERAGE        , ChartStreamManager.PriceType.ASK   , "平均足ASK" , "平均A" ,"平均A"),
        BID_AVERAGE(999, RCandleType.AVERAGE        , ChartStreamManager.PriceType.BID   , "平均足BID" , "平均B" ,"平均B");

        public final int code;
        public final RCandleType candleType;
        public final ChartStreamManager.PriceType dataSrc;
        public final String text;
        public final String stext;
        public final String sstext;

        RMakingType(int code, RCandleType candleType, ChartStreamManager.PriceType dataSrc, String text , String stext,String sstext ) {
            this.code = code;
            this.candleType = candleType;
            this.dataSrc = dataSrc;
            this.text = text;
            this.stext = stext;
            this.sstext=sstext; //より短い用
        }

        public static RMakingType getByCode(int code) {
            for (RMakingType x : values()) {
                if (x.code == code) {
                    return x;
                }
            }
            return null;
        }

        /**
         * Both fields must match; a pair with no constant, such as AVERAGE with BIDASK, returns
         * null, as does a null argument, because equals(null) is false.
         */
        public static RMakingType getByParam(RCandleType candleType, ChartStreamManager.PriceType dataSrc) {
            for (RMakingType x : values()) {
                if (x.candleType.equals(candleType) && x.dataSrc.equals(dataSrc)) {
                    return x;
                }
            }
            return null;
        }

        /**
         * 選択可能な項目を取得。
         * 歩み値チャートでは平均足は選択させない
         */
        public static RMakingType[] getSelectableItems(ChartStreamManager.ChartType chartType) {
            // A new list is built on each call, so changing the returned array does not affect
            // later calls. The order is BID, ASK, BIDASK, then BID_AVERAGE and ASK_AVERAGE, which
            // differs from declaration order. A null chartType throws NullPointerException.
            List<RMakingType> selectableItems = new ArrayList<RMakingType>();
            if (chartType.equals(ChartStreamManager.ChartType.TICK)) {
                selectableItems.add(RMakingType.BID);
                selectableItems.add(RMakingType.ASK);
                selectableItems.add(RMakingType.BIDASK);
            } else {
                selectableItems.add(RMakingType.BID);
                selectableItems.add(RMakingType.ASK);
                selectableItems.add(RMakingType.BIDASK);
                selectableItems.add(RMakingType.BID_AVERAGE);
                selectableItems.add(RMakingType.ASK_AVERAGE);
            }
            return selectableItems.toArray(new RMakingType[0]);
        }

        /**
         * True only for ASK_AVERAGE and BID_AVERAGE.
         */
        public final boolean isAverage() {
            return this.candleType.equals(RCandleType.AVERAGE);
        }
    }
}
