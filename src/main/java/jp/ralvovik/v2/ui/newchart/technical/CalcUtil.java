/*
 * Shared helpers for the technical calculators: window iteration over a list, exponential and
 * simple moving averages, the mid-range of highs and lows, conversion of doubles to CDecimal, and
 * row dumps of results. periodIt is the main building block. Its callback gets each window's start
 * index and usually re-inits a ForwardIt over that window, so the n - period + 1 outputs line up
 * with window starts. The iterators are lazy, so side effects in a callback, such as filling extra
 * lists, happen only while the iterator is drained.
 */
package jp.ralvovik.v2.ui.newchart.technical;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.CollectionUtils;

public class CalcUtil {
    /**
     * Callback for reverseIt; it receives both the descending list index and an ascending counter.
     */
    public interface IreverseIt<T, D> {
        T apply(int reverseIndex, int forwardIndex, D data);
    }

    public interface IforwardIt<T, D> {

        T apply(int index, D data);
    }

    /**
     * Returns one value per element ReverseIt yields. The first period - 1 values are NaN, the
     * value at position period - 1 is the mean of the first period closes, and after that each
     * value is (close - previous) * 2/(period + 1) + previous; with period 9 the coefficient is
     * 0.2. Each value is inserted at the front, so the result is in the reverse of the order
     * ReverseIt yields, and a list shorter than period gives an empty result.
     */
    public static List<Double> ema(List<ChartStreamManager.PriceBar> list, int period) {
        int INIT_P = period - 1;
        double coefficient = 2.0 / ((double) period + 1);

        List<Double> cdecList = new ArrayList<>();
        Double ema = 0.0;
        for (ReverseIt<ChartStreamManager.PriceBar> it = new ReverseIt<>(list);
             list.size() >= period && it.hasNext(); ) {

            int idx = cdecList.size();
            ChartStreamManager.PriceBar item = it.next();

            // idx counts the values already produced, so this branch runs exactly once, seeding
            // from a second ReverseIt initialised with (0, period).
            if (idx == INIT_P) {
                Double firstValue = 0.0;
                ReverseIt<ChartStreamManager.PriceBar> initIt = new ReverseIt<>(list);
                initIt.init(0, period);
                while (initIt.hasNext()) {
                    ChartStreamManager.PriceBar tmpItem = initIt.next();
                    firstValue += tmpItem.closeValue;
                }
                ema = (firstValue / period);
            } else if (idx < INIT_P) {
                ema = Double.NaN;
            } else {
                ema = ((item.closeValue - ema) * coefficient) + ema;
            }

            cdecList.add(0, ema);
        }

        return cdecList;
    }

    /**
     * For each window of period bars, returns the midpoint of the highest high and the lowest low.
     * The running max starts at 0.0 and the min at Double.MAX_VALUE; highs 1.2 and 1.5 with lows
     * 1.0 and 1.1 give (1.5 + 1.0) / 2 = 1.25.
     */
    public static Iterator<Double> ichimokuKijyun(List<ChartStreamManager.PriceBar> list, int period) {
        ForwardIt<ChartStreamManager.PriceBar> it = new ForwardIt<>(list);
        return periodIt(list, period, 0, (idx, priceBar) -> {
            it.init(idx, period);
            double max = 0.0;
            double min = Double.MAX_VALUE;

            while (it.hasNext()) {
                ChartStreamManager.PriceBar item = it.next();
                max = Math.max(item.highValue, max);
                min = Math.min(item.lowValue, min);
            }
            return (max + min) / 2.0;
        });
    }

    /**
     * Simple moving average per window start; prices 1, 2, 3 and 4 with period 2 give 1.5, 2.5 and
     * 3.5, three values for four inputs.
     */
    public static List<Double> sma(List<Double> prices, int period) {
        ForwardIt<Double> it = new ForwardIt<>(prices);
        return CollectionUtils.toList(CalcUtil.periodIt(prices, period, 0, (idx, price) -> {
            it.init(idx, period);
            double v = 0;
            double total = 0;

            while (it.hasNext()) {
                 v = it.next();
                total += v;
            }
            return total / period;
        }));
    }

    /**
     * Uses the single-argument create, which takes the close field as is and never returns null.
     */
    public static CDecimal[] createCDecimal(List<ChartStreamManager.PriceBar> list) {

        CDecimal[] cDecimals = new CDecimal[list.size()];
        int idx = 0;
        for (ChartStreamManager.PriceBar priceBar : list) {
            cDecimals[idx] = CDecimal.create(priceBar.close);
            ++idx;
        }
        return cDecimals;
    }

    /**
     * NaN entries become null array slots, which keeps positions aligned with the input.
     */
    public static CDecimal[] createCDecimal(List<Double> list, CurrencyPair currencyPair) {

        CDecimal[] cDecimals = new CDecimal[list.size()];
        int idx = 0;
        for (Double value : list) {
            cDecimals[idx] = CDecimal.create(value, currencyPair);
            ++idx;
        }
        return cDecimals;
    }

    /**
     * Yields size - initIdx results for indexes initIdx through size - 1; initIdx 1 lets a
     * callback read list.get(index - 1) safely.
     */
    public static <T, D> Iterator<T> forwardIt(List<D> list, int initIdx, IforwardIt<T, D> callback) {
        return new Iterator<T>() {
            private int index = initIdx;
            private int cnt = list.size() - initIdx;

            @Override
            public final boolean hasNext() {
                return this.cnt > 0;
            }

            @Override
            public final T next() {
                T result = callback.apply(this.index, list.get(this.index));
                ++this.index;
                --this.cnt;
                return result;
            }
        };
    }

    /**
     * Walks index down from size - 1 - initIdx to 0 while forwardIndex counts up from initIdx;
     * with size 5 and initIdx 1 the pairs are (3,1), (2,2), (1,3) and (0,4).
     */
    public static <T, D> Iterator<T> reverseIt(List<D> list, int initIdx, IreverseIt<T, D> callback) {
        return new Iterator<T>() {
            private int index = ((list.size() - 1) - initIdx);
            private int forwardIndex = initIdx;

            @Override
            public final boolean hasNext() {
                return this.index >= 0;
            }

            @Override
            public final T next() {
                T result = callback.apply(this.index, forwardIndex, list.get(this.index));
                --this.index;
                ++this.forwardIndex;
                return result;
            }
        };
    }

    /**
     * cnt starts at size - initIdx - period and hasNext still allows zero, giving size - initIdx -
     * period + 1 windows. Size 10 with period 3 gives starts 0 to 7, the last covering 7, 8 and 9,
     * and nothing is yielded when size < period + initIdx.
     */
    public static <T, D> Iterator<T> periodIt(List<D> list, int period, int initIdx, IforwardIt<T, D> callback) {
        return new Iterator<T>() {
            private int index = initIdx;
            private int cnt = (list.size() - initIdx) - period;

            @Override
            public final boolean hasNext() {
                return this.cnt >= 0;
            }

            @Override
            public final T next() {
                T result = callback.apply(this.index, list.get(this.index));
                ++this.index;
                --this.cnt;
                return result;
            }
        };
    }

    // Builds one comma-separated row per index across all results; the rows are not output.
    public static void printTechnical(String tag, List<Result> results) {
        int maxLength = 0;
        int maxOffset = 0;
        for (Result result : results) {
            maxOffset = Math.max(result.offset, maxOffset);
        }
        for (Result result : results) {
            maxLength = Math.max(result.length, maxLength);
        }
        // Starting at -maxOffset lines the results up by offset: row r reads index offset + r from
        // each result, and an index outside data leaves an empty cell before the comma.
        for (int row = -maxOffset; row < maxLength; row++) {
            StringBuilder builder = new StringBuilder();
            for (Result result : results) {
                int index = result.offset + row;
                CDecimal decimal;
                if (CollectionUtils.isValidIndex(result.data, index)) {
                    decimal = result.data.get(index);
                } else {
                    decimal = null;
                }
                if (decimal != null) {
                    builder.append(decimal.toString());
                }
                builder.append(",");
            }
        }
    }

    // Builds one comma-separated row of open/high/low/close per index across all results; the rows are not output.
    public static void printTechnical4(String tag, List<Result> results) {
        int maxLength = 0;
        int maxOffset = 0;
        for (Result result : results) {
            maxOffset = Math.max(result.offset, maxOffset);
        }
        for (Result result : results) {
            maxLength = Math.max(result.length, maxLength);
        }
        // Uses the same alignment; a missing bar emits ",,,," so each result always takes four
        // commas.
        for (int row = -maxOffset; row < maxLength; row++) {
            StringBuilder builder = new StringBuilder();
            for (Result result : results) {
                int index = result.offset + row;
                ChartStreamManager.PriceBar priceBar;
                if (CollectionUtils.isValidIndex(result.data4, index)) {
                    priceBar = result.data4.get(index);
                } else {
                    priceBar = null;
                }
                String separator;
                if (priceBar != null) {
                    builder.append(priceBar.open.toPlainString());
                    builder.append(",");
                    builder.append(priceBar.high.toPlainString());
                    builder.append(",");
                    builder.append(priceBar.low.toPlainString());
                    builder.append(",");
                    builder.append(priceBar.close.toPlainString());
                    separator = ",";
                } else {
                    separator = ",,,,";
                }
                builder.append(separator);
            }
        }
    }
}
