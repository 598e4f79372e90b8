/*
 * Solves the line through p1 and p2 by linear interpolation; when both points share an x (or y),
 * the double division by zero gives an infinite or NaN result.
 */
package jp.ralvovik.v2.ui.newchart;

import android.graphics.PointF;

/**
 * 2点を通る直線。交点の計算では無限長として扱う
 */
public class ChartLine {
    public final PointF p1;
    public final PointF p2;

    public ChartLine(PointF p1, PointF p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    // x における直線上の y を返す
    public double intersectY(double x) {
        return p1.y + (x - p1.x) * ((double) p2.y - p1.y) / ((double) p2.x - p1.x);
    }

    // y における直線上の x を返す
    public double intersectX(double y) {
        return p1.x + (y - p1.y) * ((double) p2.x - p1.x) / ((double) p2.y - p1.y);
    }
}
