/*
 * Serves one chart's bars to the view: it maps times and bars to array indexes, picks normal or
 * heikinCandles bars by candleType, and builds iterators over bars and indicator results.
 * Indicators are computed off the view: requestCalculation posts calculateAsync to a TaskLooper,
 * which runs every calculator on the current candles and posts applyCalculations back through
 * chartView, where results are stored, firstIndex is refreshed and the view is told to redraw. The
 * calculating flag lets only one such run be in flight, chartView must be set before a run is
 * requested, and reset marks the state cleared so a run already under way stores nothing. The
 * index code treats index 0 as the newest bar, with larger indexes older.
 */
package jp.ralvovik.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.TaskLooper;
import jp.ralvovik.v2.ui.newchart.ChartUtil;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartView;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.technical.HeikinCalc;
import jp.ralvovik.v2.ui.newchart.technical.Result;
import jp.ralvovik.v2.ui.newchart.technical.TechCalculator;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;
import jp.ralvovik.v2.util.Tuple2;

public final class ChartDataManager {
    /**
     * Holds one of the ChartState constants; applyCalculations checks it for cleared before
     * storing results.
     */
    public int state = ChartState.idle;
    public ChartBuffers buffers = new ChartBuffers();
    public Object pendingRequest = null;

    public ChartView chartView;
    public HashMap<TechnicalKind, TechCalculator> calculators = new HashMap<>();

    public final CurrencyPair context;
    public final ChartStreamManager.ChartType period;
    public final ChartStreamManager.PriceType priceType;
    public final ChartEnums.RCandleType candleType;
    public final ChartStreamManager.StreamKey candleBuilder;
    public ChartStreamManager.PriceBar previousCandle = null;
    public ChartStreamManager.PriceBar firstCandle = null;
    // Newest candle of the stream, taken with each snapshot.
    public ChartStreamManager.PriceBar lastCandle = null;
    public HeikinCalc heikinCalc = new HeikinCalc();

    public ChartDataManager(CurrencyPair context, ChartStreamManager.ChartType period, ChartStreamManager.PriceType priceType, ChartEnums.RCandleType candleType, int currencyCode) {
        this.context = context;
        this.period = period;
        this.priceType = priceType;
        this.candleType = candleType;
        this.candleBuilder = new ChartStreamManager.StreamKey(context.symbolCode, period, priceType, currencyCode);
    }

    /**
     * Index in the active bars of the first bar the last calculation ran on; the iterator methods
     * subtract it so indicator results line up with bar indexes.
     */
    public int firstIndex = 0;

    /**
     * Plain int constants rather than an enum; valuesArray hands out a clone so callers cannot
     * change the table.
     */
    public static final class ChartState {
        protected ChartState() {}

        public static final int idle = 1;
        public static final int loading = 2;
        public static final int ready = 3;
        public static final int heikin = 4;
        public static final int error = 5;
        public static final int cleared = 6;

        private static final int[] valueTable = new int[]{ idle, loading, ready, heikin, error, cleared };

        public static int[] valuesArray() {
            return valueTable.clone();
        }
    }

    /**
     * Precondition low >= 1, since each step also reads the newer neighbour at mid - 1. Returns
     * the index whose bar time is at or before time while the newer neighbour is after it, else
     * null. With times [100, 90, 80, 70] and time 85: mid 2 holds 80, 85 is not before 80 but is
     * before 90, so 2 is returned; time 95 narrows to mid 1 and returns 1.
     */
    private static Integer binarySearchIndex(ChartStreamManager.PriceBar[] candles, int low, int high, Dates.DateTime time) {
        while (low <= high) {
            int mid = (low + high) / 2;
            Dates.DateTime precedingTime = candles[mid - 1].time;
            Dates.DateTime midTime = candles[mid].time;

            if (time.compareTime(midTime) < 0) {
                low = mid + 1;
                continue;
            }

            if (time.compareTime(precedingTime) < 0) {
                return mid;
            }

            high = mid - 1;
        }

        return null;
    }

    /**
     * Runs on the TaskLooper; results are paired with their calculator and handed over through
     * chartView.post, so calculator output is stored only in applyCalculations.
     */
    private void calculateAsync(Collection calculatorCollection, final List priceBarList, final CurrencyPair ctx) {
        final ArrayList<Tuple2<TechCalculator, List>> results = new ArrayList<>();
        for (Object obj : calculatorCollection) {
            TechCalculator calc = (TechCalculator) obj;
            List result = calc.calculate(priceBarList, ctx);
            results.add(new Tuple2(calc, result));
        }
        chartView.post(() -> applyCalculations(priceBarList, results));
    }

    private void applyCalculations(List priceBarList, final ArrayList<Tuple2<TechCalculator, List>> results) {
        // Cleared first so a later request can start even when this result is dropped.
        calculating = false;
        // A reset during the run leaves its output unused.
        if (state == ChartState.cleared) return;
        firstCandle = (ChartStreamManager.PriceBar) priceBarList.get(0);
        for (Tuple2<TechCalculator, List> entry : results) {
            final TechCalculator refernce = entry.first;
            List output = entry.second;
            // A result is kept only if its calculator is still one of the map's values, compared
            // by identity.
            TechCalculator matched = CollectionUtils.findFirst(calculators.values(), (CollectionUtils.Predicate<TechCalculator>) cur -> isSameCalculator(refernce, cur));
            if (matched != null) {
                refernce.resultBuf = output;
            }
        }
        // firstCandle is the first bar of the list the run used, so firstIndex tracks where that
        // bar now sits in the active bars.
        firstIndex = indexOfCandle(firstCandle);
        chartView.onDataUpdated();
    }

    private static boolean isSameCalculator(TechCalculator ref, TechCalculator item) {
        return item == ref;
    }

    /**
     * Linear match on time, then on seq when times are equal; null entries compare as smaller and
     * never match. Returns 0 for a null argument and for no match, the same as a match at index 0.
     */
    public final int indexOfCandle(final ChartStreamManager.PriceBar candle) {
        if (candle == null) return 0;
        ChartStreamManager.PriceBar[] activeCandles = getActiveCandles();
        for (int i = 0; i < activeCandles.length - 1; i++) {
            ChartStreamManager.PriceBar current = activeCandles[i];
            int cmp;
            if (current == null && candle == null) {
                cmp = 0;
            } else if (current != null && candle == null) {
                cmp = 1;
            } else if (current == null && candle != null) {
                cmp = -1;
            } else {
                cmp = current.time.compareTime(candle.time);
                if (cmp != 0) {
                    // time comparison result is directly used
                } else if (current.seq > candle.seq) {
                    cmp = 1;
                } else {
                    cmp = (current.seq < candle.seq) ? -1 : 0;
                }
            }
            if (cmp == 0) return i;
        }
        return 0;
    }

    /**
     * Index 0 is checked for an exact match first because the search below starts at 1. The
     * emptiness guard looks at the normal candles while the search runs over the active bars.
     */
    public final Integer indexOfTime(final Dates.DateTime time) {
        if (buffers.candles.length == 0) return null;
        ChartStreamManager.PriceBar[] candles = getActiveCandles();
        if (candles.length == 0) return null;
        if (candles[0].time.compareTime(time) == 0) return 0;
        return binarySearchIndex(candles, 1, candles.length - 1, time);
    }

    /**
     * A null time means the newest normal candle. Times older than the oldest bar give null, times
     * at or after the newest give offset, and the rest are looked up with indexOfTime and shifted
     * by offset.
     */
    public final Integer indexOfTimeWithOffset(Dates.DateTime time, final int offset) {
        ChartStreamManager.PriceBar[] candles = buffers.candles;
        if (time == null && candles.length > 0) {
            time = candles[0].time;
        }
        if (candles.length > 0) {
            ChartStreamManager.PriceBar first = candles[0];
            ChartStreamManager.PriceBar last = candles[candles.length - 1];
            if (last.time.compareTime(time) > 0) {
                return null;
            }
            if (first.time.compareTime(time) <= 0) {
                return 0 + offset;
            }
            Integer index = indexOfTime(time);
            return index != null ? index + offset : null;
        }
        return null;
    }

    /**
     * Extrapolates an index for a time outside the bars, as a whole-second gap divided by
     * durationOf(period); tick charts and times inside the range give null. With interval 60 and
     * 100 bars, a time 150 s before the oldest bar gives 100 + 2 - 1 = 101; a time 150 s after the
     * newest gives 150 - 150 % 60 = 120, 120 / 60 = 2, so -2.
     */
    public final Integer estimateIndex(Dates.DateTime time, ChartStreamManager.ChartType period) {
        if (time == null) return null;
        if (buffers.candles.length == 0) return null;
        ChartStreamManager.ChartType localPeriod = period;
        if (localPeriod == ChartStreamManager.ChartType.TICK) {
            return null;
        }
        ChartStreamManager.PriceBar[] candles = getActiveCandles();
        if (candles.length == 0) return null;

        int idx;
        int length = 1;
        double interval = ChartUtil.durationOf(localPeriod);

        Double diff;
        ChartStreamManager.PriceBar firstBar = candles[0];
        ChartStreamManager.PriceBar lastBar = candles[candles.length - 1];

        if (firstBar.time.compareTime(time) >= 0) {
            if (lastBar.time.compareTime(time) <= 0) {
                Log.e("getEstimateIndex", "inAshiRange");
                return null;
            }
            diff = (double) ((lastBar.time.epochMillis - time.epochMillis) / 1000L);
            int diffInt = (int) (diff / interval);
            length = candles.length;
            idx = length + diffInt - 1;
        } else {
            diff = (double) ((time.epochMillis - firstBar.time.epochMillis) / 1000L);
            double diffVal = diff - diff % interval;
            int diffInt = (int) (diffVal / interval);
            idx = -diffInt;
        }

        return idx;
    }

    /**
     * Negative or out-of-range indexes give null; heikinCandles is used for any candleType other
     * than NORMAL.
     */
    public final ChartStreamManager.PriceBar getCandleAt(int index) {
        if (index < 0) return null;

        if (candleType == ChartEnums.RCandleType.NORMAL) {
            return getNormalCandle(index);
        }
        if (index < buffers.heikinCandles.length) {
            return buffers.heikinCandles[index];
        }
        return null;
    }

    /**
     * Only the calculator's first result is iterated, starting at index + result.offset -
     * firstIndex, for example 10 + 5 - 3 = 12.
     */
    public final ChartUtil.AshiIterator getAshiIterator(TechnicalKind name, int index) {
        TechCalculator calculator = calculators.get(name);
        if (calculator == null) {
            return ChartUtil.emptyAshiIt;
        }

        if (!(CollectionUtils.isValidIndex(calculator.resultBuf, 0))) {
            return ChartUtil.emptyAshiIt;
        }

        Result result = calculator.resultBuf.get(0);
        if (result == null) {
            return ChartUtil.emptyAshiIt;
        }

        int startIndex = index + result.offset - firstIndex;
        return ChartUtil.createAshiItelatorFromList(result.data4, startIndex, result.data4.size());
    }

    /**
     * Same index shift as getAshiIterator, but for the result at resultIndex, and the iterator is
     * bounded by result.length rather than by the list size.
     */
    public final ChartUtil.PriceIterator getPriceIterator(TechnicalKind name, int resultIndex, int offset) {
        TechCalculator calculator = calculators.get(name);
        if (calculator == null) {
            return ChartUtil.emptyPriceIt;
        }

        if (!(CollectionUtils.isValidIndex(calculator.resultBuf, resultIndex))) {
            return ChartUtil.emptyPriceIt;
        }

        Result result = calculator.resultBuf.get(resultIndex);
        if (result == null) {
            return ChartUtil.emptyPriceIt;
        }

        return ChartUtil.createPriceIteratorFromList(result.data, offset + result.offset - firstIndex, result.length);
    }

    /**
     * Replaces the buffers instead of clearing them, so a list already handed to a running
     * calculation keeps the old array; state cleared makes that run's output be dropped.
     */
    public final void reset() {
        pendingRequest = null;
        buffers = new ChartBuffers();
        state = ChartState.cleared;
    }

    private boolean calculating = false;

    public final void requestCalculation(TaskLooper taskLooper) {
        if (calculating) return;

        if (calculators.isEmpty()) return;

        // Arrays.asList wraps the current array, so a later replacement of buffers does not change
        // what this run sees.
        final List priceBarList = Arrays.asList(buffers.candles);
        if (priceBarList.isEmpty()) return;

        calculating = true;
        final CurrencyPair ctx = context;
        final Collection calculatorCollection = calculators.values();
        taskLooper.post(() -> calculateAsync(calculatorCollection, priceBarList, ctx));
    }

    public final ChartStreamManager.PriceBar getNormalCandle(int index) {
        if (index < 0) return null;

        return index < buffers.candles.length ? buffers.candles[index] : null;
    }

    private Double lastDuration = Double.NaN;

    /**
     * Pairs the newest normal candle with the newest bid/ask entry; with no candles both are null
     * even if bid/ask prices exist.
     */
    public final Tuple2 getFirstPair() {
        boolean candlesNotEmpty = buffers.candles.length > 0;
        boolean bidAskNotEmpty = buffers.bidAskPrices.length > 0;
        boolean bidAskEmpty = buffers.bidAskPrices.length == 0;

        if (candlesNotEmpty && bidAskNotEmpty) {
            return new Tuple2(buffers.candles[0], buffers.bidAskPrices[0]);
        } else if (candlesNotEmpty && bidAskEmpty) {
            return new Tuple2(buffers.candles[0], null);
        } else {
            return new Tuple2(null, null);
        }
    }

    /**
     * The iterator runs over the whole active array, beginning at start.
     */
    public final ChartUtil.AshiIterator getActiveAshiIterator(int start) {
        ChartStreamManager.PriceBar[] buffer;
        int size;

        if (candleType == ChartEnums.RCandleType.NORMAL) {
            buffer = buffers.candles;
            size = buffers.candles.length;
        } else {
            int len = buffers.heikinCandles.length;
            String msg = "heikin2 length = " + len;
            buffer = buffers.heikinCandles;
            size = len;
        }
        return ChartUtil.createAshiItelatorFromBuffer(buffer, start, size);
    }

    public final ChartStreamManager.PriceBar[] getActiveCandles() {
        return candleType == ChartEnums.RCandleType.NORMAL ? buffers.candles : buffers.heikinCandles;
    }

    public final ChartUtil.AshiIterator getNormalAshiIterator(int start) {
        return ChartUtil.createAshiItelatorFromBuffer(buffers.candles, start, buffers.candles.length);
    }

    /**
     * False for tick charts and for the BIDASK price type.
     */
    public final boolean isTimeBased() {
        boolean notTick = period != ChartStreamManager.ChartType.TICK;
        boolean notBidAsk = priceType != ChartStreamManager.PriceType.BIDASK;
        return notTick && notBidAsk;
    }

    public final ChartUtil.AshiIterator getAskIterator(int offset) {
        return ChartUtil.createAshiItelatorFromBuffer(buffers.bidAskPrices, offset, buffers.bidAskPrices.length);
    }

    public static final class CandleSnapshot {
        public ChartBuffers buffers = new ChartBuffers();
        public PushClient.PushRecord source = null;
        public ChartStreamManager.PriceBar candle = null;
        public int index = 0;
        public Object payload = null;

        public CandleSnapshot() {
        }
    }
}
