package jp.ralvovik.v2.ui.newchart;

public final class ChartUtil$AshiIterator$_CC {
    /**
     * Delegates to the typed next().
     */
    public static Object $default$next(ChartUtil.AshiIterator iterator) {
        return iterator.next();
    }
}
