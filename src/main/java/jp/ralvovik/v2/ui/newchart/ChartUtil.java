/*
 * Static helpers for the chart views: bar lengths in seconds per chart type and the time-offset
 * arithmetic built on them, plane geometry (point distance, point-to-segment distance, line
 * intersection), density and display queries, and cursor-style iterators over decimal prices and
 * price bars. The buffer and list iterator factories share one contract: the cursor starts at
 * startCo, hasNext is true while it is below limit, and next advances it on every call, returning
 * NaN or null instead of throwing for a negative position or a null entry. The high, low and close
 * adapters wrap an AshiIterator, so each of their next calls takes one bar from it.
 */
package jp.ralvovik.v2.ui.newchart;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Display;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.technical.CDecimal;
import jp.ralvovik.v2.util.Tuple2;

public class ChartUtil {

    /**
     * Returns the length of one bar in seconds: 0 for TICK, the type's own seconds field for
     * SEC10, fixed day, week and 30-day month lengths, and minutes times 60 for every other type;
     * for example, a type with minutes 15 gives 900.
     */
    public static double durationOf(ChartStreamManager.ChartType t) {
        switch (t) {
            case TICK:
                return 0;
            case SEC10:
                return t.seconds;
            case DAY:
                return 3600 * 24;
            case WEEK:
                return 3600 * 24 * 7;
            case MONTH:
                return 3600 * 24 * 30;
            default:
                return t.minutes * 60;
        }
    }

    /**
     * The week number is read from the Calendar built by Dates.toCalendar, so it follows that
     * calendar's week rules.
     */
    public static int getWeekOfYear(Dates.DateTime dt) {
        Calendar c = Dates.toCalendar(dt);
        return c.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Moves the base time back by offset bars, multiplying the offset by durationOf as whole
     * seconds in int arithmetic. For example, (t, 3) on DAY gives t minus 259200 seconds. A
     * negative offset moves forward, TICK returns the base time unchanged, and any null in the
     * pair yields null.
     */
    public static Dates.DateTime timeAndOffsetToDate(Tuple2<Dates.DateTime,Integer> pos , ChartStreamManager.ChartType chartType) {
        if (pos == null || pos.first == null || pos.second == null) {
            return null;
        }
        Calendar c = Dates.toCalendar(pos.first);
        c.add(Calendar.SECOND, -pos.second * (int) durationOf(chartType));
        return Dates.fromCalendar(c);
    }

    /**
     * Euclidean distance between two points; for example, (0,0) to (3,4) gives 5.
     */
    public static double getDistance(double x, double y, double x1, double y1){
        return Math.sqrt((x-x1) * (x-x1) + (y-y1)*(y-y1));
    }

    /**
     Dot product

     @param a Vector a
     @param b Vector b
     @return Dot product of a and b
     */
    private static float getDot(PointF a, PointF b) {
        return (a.x * b.x + a.y * b.y);
    }

    /**
     Get scalar

     @param a Vector with x and y
     @return Scalar value
     */
    private static float getScalar(PointF a) {
        return (float) Math.sqrt(a.x * a.x + a.y * a.y);
    }

    /**
     Subtract two Vectors

     @param a Vector a
     @param b Vector b
     @return = a - b
     */
    private static PointF subtract(PointF a, PointF b) {
        return new PointF(a.x - b.x, a.y - b.y);
    }

    /**
     Scale vector a by value f

     @param a Vector a
     @param f Scale factor
     @return = a * f
     */
    private static PointF scale(PointF a, float f) {
        return new PointF(a.x * f, a.y * f);
    }

    /**
     * Perpendicular distance from point to the segment from origin to endPoint, or NaN when the
     * segment has zero length or the foot of the perpendicular falls outside it. d is how far
     * along the unit direction the projection lands: below 0 means before origin, and a projected
     * length above the segment length means past endPoint. For example, origin (0,0), end (10,0)
     * and point (3,4) give d 3, remainder (0,4) and result 4, while point (12,4) gives d 12 > 10,
     * so NaN.
     */
    public static double getDistance(PointF point, PointF origin, PointF endPoint) {
        PointF vecAB = new PointF(endPoint.x - origin.x, endPoint.y - origin.y);
        PointF vecAP = new PointF(point.x - origin.x, point.y - origin.y);
        float l = getScalar(vecAB);
        if (l == 0f) {
            return Double.NaN;
        }
        PointF vecABNorm = new PointF(vecAB.x / l, vecAB.y / l);
        float d = getDot(vecABNorm, vecAP);
        if (d < 0) {
            return Double.NaN;
        }
        PointF vecABNormScale = scale(vecABNorm, d);
        PointF vecN = subtract(vecAP, vecABNormScale);
        if (getScalar(vecAB) < getScalar(vecABNormScale)) {
            return Double.NaN;
        }
        return getScalar(vecN);
    }




    /**
     * Display density factor; for example, 2.0 where 1 dp is 2 px.
     */
    public static float getScale(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    // paintのtext sizeはdpi(*ctx.density)方式で定義されているため、そこに注意。
    @Deprecated
    public static int dp2px(Context ctx, double dp) {
        // The cast truncates toward zero, so 1.3 dp at density 1.5 (1.95) becomes 1 px.
        float scale = ChartUtil.getScale(ctx);
        return (int) (dp * scale);
    }

    public static boolean isLandScape(Context ctx) {
        int or = ctx.getResources().getConfiguration().orientation;
        return or == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Fills a new Point with the default display's size in pixels as reported by Display.getSize.
     */
    public static Point getDisplaySize(MainActivity ctx) {
        final Display defaultDisplay = ctx.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defaultDisplay.getSize(size);
        return size;
    }


    /*

    startCo：inclusive
    limit：exclusive

     */

    public interface PriceIterator {
        boolean hasNext();
        double next();
    }



    /**
     * Precondition: limit must not exceed buf.length, because only co < limit is checked before
     * indexing. Negative positions and null entries give NaN but still advance the cursor, so a
     * window starting at -2 yields two NaN values before buf[0].
     */
    public static PriceIterator createPriceIteratorFromBuffer(final CDecimal[] buf, int startCo,  final int limit) {

        return new PriceIterator() {
            int co = startCo;

            public boolean hasNext() {
                return co < limit;
            }

            public double next() {
                double ret = Double.NaN;
                if (co >= 0 && co < limit) {
                    if (buf[co] != null) {
                        ret = buf[co].number;
                    }
                }
                co++;
                return ret;
            }
        };
    }


    /**
     * Same contract as the array version, over a List whose size must be at least limit. Each
     * element is fetched twice through get, once for the null test and once to read it.
     */
    public static PriceIterator createPriceIteratorFromList(final List<CDecimal> buf, int startCo, final int limit) {

        return new PriceIterator() {
            int co = startCo;

            public boolean hasNext() {
                return co < limit;
            }

            public double next() {
                double ret = Double.NaN;
                if (co >= 0 && co < limit) {
                    if (buf.get(co) != null) {
                        ret = buf.get(co).number;
                    }
                }
                co++;
                return ret;
            }
        };
    }



    /**
     * Narrows java.util.Iterator to PriceBar, so arrays and lists of bars are walked through one
     * type by the factories below.
     */
    public interface AshiIterator extends Iterator<ChartStreamManager.PriceBar> {
        boolean hasNext();

        ChartStreamManager.PriceBar next();
    }

    /**
     * Returns buf[co] for 0 <= co < limit, and null for a negative position or once the cursor has
     * passed limit, so callers must treat a null bar as a gap; limit must not exceed buf.length.
     */
    public static AshiIterator createAshiItelatorFromBuffer(final ChartStreamManager.PriceBar[] buf, int startCo,  final int limit) {

        return new AshiIterator() {
            int co = startCo;

            public boolean hasNext() {
                return co < limit;
            }

            public ChartStreamManager.PriceBar next() {
                ChartStreamManager.PriceBar ret = null;
                if (co >= 0 && co < limit) {
                    ret = buf[co];
                }
                co++;
                return ret;
            }
        };
    }

    /**
     * List counterpart of the array version, with the same null-for-gap rule; limit must not
     * exceed buf.size().
     */
    public static AshiIterator createAshiItelatorFromList(final List<ChartStreamManager.PriceBar> buf, int startCo, final int limit) {

        return new AshiIterator() {
            int co = startCo;

            public boolean hasNext() {
                return co < limit;
            }

            public ChartStreamManager.PriceBar next() {
                ChartStreamManager.PriceBar ret = null;
                if (co >= 0 && co < limit) {
                    ret = buf.get(co);
                }
                co++;
                return ret;
            }
        };
    }

    /**
     * Stateless shared instance: hasNext is false and next yields NaN, so one object can serve
     * every caller.
     */
    public static PriceIterator emptyPriceIt = new PriceIterator() {
        public boolean hasNext() {
            return false;
        }

        public double next() {
            return Double.NaN;
        }
    };

    /**
     * Stateless shared instance for bars: hasNext is false and next yields null.
     */
    public static AshiIterator emptyAshiIt = new AshiIterator() {
        public boolean hasNext() {
            return false;
        }

        public ChartStreamManager.PriceBar next() {
            return null;
        }
    };

    /**
     * Maps each bar to its closeValue, and a null bar to NaN. The wrapper consumes its source, so
     * giving one AshiIterator to several adapters would split the bars between them.
     */
    public static PriceIterator createPriceIteratorFromAshiClose(final AshiIterator i) {
        return new PriceIterator() {
            public boolean hasNext() {
                return i.hasNext();
            }

            public double next() {
                ChartStreamManager.PriceBar a = i.next();
                return (a != null) ? a.closeValue : Double.NaN;
            }
        };
    }

    public static PriceIterator createPriceIteratorFromAshiHigh(final AshiIterator i) {
        return new PriceIterator() {
            public boolean hasNext() {
                return i.hasNext();
            }

            public double next() {
                ChartStreamManager.PriceBar a = i.next();
                return (a != null) ? a.highValue : Double.NaN;
            }
        };
    }

    public static PriceIterator createPriceIteratorFromAshiLow(final AshiIterator i) {
        return new PriceIterator() {
            public boolean hasNext() {
                return i.hasNext();
            }

            public double next() {
                ChartStreamManager.PriceBar a = i.next();
                return (a != null) ? a.lowValue : Double.NaN;
            }
        };
    }

    /**
     * Adds the unscaled values, multiplies by 10 and raises the scale by one, so halving an odd
     * sum loses nothing. For example, unscaled 101 and 100 give 1005 at scale + 1. Only high's
     * scale is used, so both inputs need the same scale; a null input gives DecimalField(0, 0).
     */
    public static Dates.DecimalField calcMidPrice(Dates.DecimalField high, Dates.DecimalField low) {
        Dates.DecimalField dec = new Dates.DecimalField(0, 0);
        if (high != null && low != null) {
            dec = new Dates.DecimalField(10L * (high.unscaled + low.unscaled) / 2L, high.scale + 1);
        }
        return dec;
    }

    // 2直線(無限長)の交点を返す。平行な場合は null
    public static PointF getInterSection(ChartLine l1, ChartLine l2) {
        double dx1 = l1.p2.x - l1.p1.x;
        double dy1 = l1.p2.y - l1.p1.y;
        double dx2 = l2.p2.x - l2.p1.x;
        double dy2 = l2.p2.y - l2.p1.y;
        // m1 is the 2D cross product of the two direction vectors. It is zero when they are
        // parallel or when either line's end points coincide, and the test is exact, so nearly
        // parallel lines give a very distant point.
        double m1 = dx2 * dy1 - dx1 * dy2;
        if (m1 == 0) {
            return null;
        }

        double ox = l2.p1.x - l1.p1.x;
        // t is the intersection's position along l1 in units of its direction vector. For example,
        // with l1 (0,0)-(2,2) and l2 (0,2)-(2,0), m1 is 8, t is 4/8 = 0.5, and the intersection is
        // (1,1).
        double t = (dx2 * (l2.p1.y - l1.p1.y) - dy2 * ox) / m1;

        return new PointF((float) (l1.p1.x + dx1 * t), (float) (l1.p1.y + dy1 * t));
    }

}
