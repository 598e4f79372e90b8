/*
 * Integer codes for stroke styles: solid, dotted and a second solid variant.
 */
package jp.ralvovik.v2.ui.newchart;

public class Strokes {
    public static int SOLID_STROKE = 0;
    public static int DOTTED_STROKE = 1;
    public static int SOLID_STROKE_B = 2;
}
