/*
 * Keeps candle data for each chart on screen, one ChartStream per StreamKey in streamMap.
 * setActiveKeys and refresh decide which streams exist. load creates a stream in state 1, fetches
 * its history through requestHistory and parseBars (BID and then ASK for a BIDASK key), and then
 * replays the ticks that arrived in the meantime. After that, each push tick goes through
 * ChartStream.onTick to addTick, which uses periodStart to extend the newest bar or start a new
 * one. Every change ends in publishUpdate, which merges bursts into one "update" message on
 * events.
 */
package jp.ralvovik.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.ralvovik.util.Message;

/**
 * Candle streams for the charts on screen, one per currency pair, chart type and price type. A
 * stream loads its history from the server, then keeps its newest bar current from the push
 * rates. Streams are only touched on the worker looper; "update" is published on the UI thread.
 */
public final class ChartStreamManager {

    /**
     * Supplies the worker looper, the UI-thread runner, request creation and sending, and
     * seasonType.
     */
    private final AppContext app;
    /**
     * A stream that is no longer mapped still finishes its requests, but load never marks it
     * loaded.
     */
    public final HashMap<StreamKey, ChartStream> streamMap = new HashMap<>();
    public final Message.Dispatcher events = new Message.Dispatcher();
    /**
     * A private copy taken by setActiveKeys; refresh reads it.
     */
    private List<StreamKey> activeKeys = new ArrayList<>();
    /**
     * True from the moment an update task is posted until that task runs.
     */
    private boolean updatePosted = false;

    ChartStreamManager(AppContext app) {
        this.app = app;
    }

    /**
     * 足種別。code は設定・トレンドラインのキーに保存される値。
     */
    public enum ChartType {
        TICK(0, "Tick", 0, 0),
        SEC10(1, "10秒足", 0, 10),
        N1(2, "1分足", 1, 0),
        N5(3, "5分足", 5, 0),
        N10(4, "10分足", 10, 0),
        N15(5, "15分足", 15, 0),
        N30(6, "30分足", 30, 0),
        N60(7, "60分足", 60, 0),
        N120(8, "2時間足", 120, 0),
        N240(9, "4時間足", 240, 0),
        N480(10, "8時間足", 480, 0),
        N720(11, "12時間足", 720, 0),
        DAY(12, "日足", 0, 0),
        WEEK(13, "週足", 0, 0),
        MONTH(14, "月足", 0, 0);

        /**
         * Stored in settings and trend-line keys, so codes of existing constants must keep their
         * values; fromCode maps any unknown code to N5.
         */
        public final int code;
        public final String label;
        /**
         * Period length of the intraday bars; zero for TICK, SEC10, DAY, WEEK and MONTH, which
         * periodStart handles on separate paths.
         */
        public final int minutes;
        /**
         * Only SEC10 sets seconds, and periodStart divides by it.
         */
        public final int seconds;

        ChartType(int code, String label, int minutes, int seconds) {
            this.code = code;
            this.label = label;
            this.minutes = minutes;
            this.seconds = seconds;
        }

        /**
         * An unknown code gives the default, N5.
         */
        public static ChartType fromCode(int code) {
            for (ChartType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return N5;
        }
    }

    public enum PriceType {
        BID("BID"),
        ASK("ASK"),
        BIDASK("BID/ASK");

        public final String label;

        PriceType(String label) {
            this.label = label;
        }
    }

    /**
     * One candle. The double values are NaN where the price is null.
     */
    public static final class PriceBar {
        public final Dates.DateTime time;
        public final Dates.DecimalField open;
        public final Dates.DecimalField high;
        public final Dates.DecimalField low;
        public final Dates.DecimalField close;
        public final double openValue;
        public final double highValue;
        public final double lowValue;
        public final double closeValue;
        /**
         * Ordering number: the history entry's seq field, or the tick's timestamp for bars built
         * from ticks.
         */
        public final long seq;

        public PriceBar(Dates.DateTime time, Dates.DecimalField open, Dates.DecimalField high,
                        Dates.DecimalField low, Dates.DecimalField close, long seq) {
            this.time = time;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
            // Converted once here; the DecimalField prices stay available for exact text.
            this.openValue = valueOf(open);
            this.highValue = valueOf(high);
            this.lowValue = valueOf(low);
            this.closeValue = valueOf(close);
            this.seq = seq;
        }

        private static double valueOf(Dates.DecimalField price) {
            return (price == null) ? Double.NaN : price.toDouble();
        }
    }

    public static final class StreamKey {
        public final int symbolCode;
        public final ChartType chartType;
        public final PriceType priceType;
        /**
         * Part of equality, so the same pair, chart type and price type with a different bar count
         * is a separate stream with its own history request.
         */
        public final int maxCount;

        public StreamKey(int symbolCode, ChartType chartType, PriceType priceType, int maxCount) {
            this.symbolCode = symbolCode;
            this.chartType = chartType;
            this.priceType = priceType;
            this.maxCount = maxCount;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof StreamKey)) {
                return false;
            }
            StreamKey k = (StreamKey) other;
            return symbolCode == k.symbolCode && chartType == k.chartType && priceType == k.priceType
                    && maxCount == k.maxCount;
        }

        @Override
        public int hashCode() {
            return Objects.hash(symbolCode, chartType, priceType, maxCount);
        }
    }

    /**
     * Bars newest first, at most maxCount of them.
     */
    public static final class BarBuffer {
        private final ArrayList<PriceBar> bars = new ArrayList<>();
        private final int maxCount;

        BarBuffer(int maxCount) {
            this.maxCount = maxCount;
        }

        public PriceBar[] toArray() {
            return bars.toArray(new PriceBar[0]);
        }

        /**
         * Expects the newest bar first and keeps only the first maxCount entries; an empty list
         * leaves the buffer empty.
         */
        void load(List<PriceBar> newestFirst) {
            bars.clear();
            for (PriceBar bar : newestFirst) {
                if (bars.size() >= maxCount) {
                    break;
                }
                bars.add(bar);
            }
        }

        PriceBar newest() {
            return bars.isEmpty() ? null : bars.get(0);
        }

        /**
         * Needs a non-empty buffer; addTick only calls it after newest() returned a bar.
         */
        void replaceNewest(PriceBar bar) {
            bars.set(0, bar);
        }

        /**
         * Inserts at index 0 and trims from the end, so the oldest bars fall off: with maxCount 3
         * and three bars held, adding one removes the last.
         */
        void addNewest(PriceBar bar) {
            bars.add(0, bar);
            while (bars.size() > maxCount) {
                bars.remove(bars.size() - 1);
            }
        }
    }

    public static final class ChartStream {
        final ChartStreamManager owner;
        final StreamKey key;
        // BID bars, or ASK bars for an ASK stream; a BIDASK stream keeps ASK in secondaryBars.
        public BarBuffer primaryBars;
        public BarBuffer secondaryBars;
        // 1 loading, 2 loaded, 3 failed (result holds the error)
        public volatile int state = 0;
        public volatile Object result = null;
        /**
         * Updated by every tick whatever the state, so a stream that is loading or has failed
         * still has the latest quote.
         */
        private volatile PushClient.PushRecord lastQuote = null;
        /**
         * Filled only in state 1 and emptied by finishLoading.
         */
        private final ArrayList<PushClient.PushRecord> pendingTicks = new ArrayList<>();

        ChartStream(ChartStreamManager owner, StreamKey key) {
            this.owner = owner;
            this.key = key;
            this.primaryBars = new BarBuffer(key.maxCount);
            this.secondaryBars = new BarBuffer(key.maxCount);
        }

        public PushClient.PushRecord getLastQuote() {
            return lastQuote;
        }

        /**
         * Ticks that come while the history loads are kept and applied once it has loaded.
         */
        void onTick(PushClient.PushRecord tick) {
            lastQuote = tick;
            if (state == 1) {
                pendingTicks.add(tick);
                return;
            }
            // Ticks are dropped in state 0 and after a failure (state 3).
            if (state != 2) {
                return;
            }
            applyTick(tick);
            // Called per tick; publishUpdate merges the calls made within one worker task into one
            // message.
            owner.publishUpdate();
        }

        private void applyTick(PushClient.PushRecord tick) {
            // primaryBars takes BID unless the key is ASK; a BIDASK key writes BID to primaryBars
            // and ASK to secondaryBars.
            switch (key.priceType) {
                case ASK:
                    owner.addTick(primaryBars, key.chartType, tick.getRateA(), tick);
                    break;
                case BIDASK:
                    owner.addTick(primaryBars, key.chartType, tick.getRateB(), tick);
                    owner.addTick(secondaryBars, key.chartType, tick.getRateA(), tick);
                    break;
                default:
                    owner.addTick(primaryBars, key.chartType, tick.getRateB(), tick);
                    break;
            }
        }

        private void finishLoading() {
            // State goes to 2 before the replay, and the buffered ticks are replayed oldest first
            // onto the freshly loaded history.
            state = 2;
            for (PushClient.PushRecord tick : pendingTicks) {
                applyTick(tick);
            }
            pendingTicks.clear();
        }
    }

    /**
     * Keys of the charts now on screen; refresh() keeps only their streams.
     */
    public void setActiveKeys(List<StreamKey> keys) {
        // Copied, so later edits to the caller's list have no effect until the next call.
        activeKeys = new ArrayList<>(keys);
    }

    /**
     * Drops the streams no chart shows and starts loading the missing ones. Runs on the worker
     * looper.
     */
    public void refresh() {
        // Removing from keySet removes the map entries; with no active keys every stream is
        // dropped.
        streamMap.keySet().retainAll(activeKeys);
        for (StreamKey key : activeKeys) {
            if (!streamMap.containsKey(key)) {
                load(key, null);
            }
        }
    }

    /**
     * (Re)loads one stream. onLoaded runs on the UI thread once the history has loaded.
     */
    public void request(final StreamKey key, final Runnable onLoaded) {
        // Always starts a new load, even when a loaded stream exists; the new stream replaces the
        // old one in streamMap as soon as the posted task runs.
        app.taskLooper.post(() -> load(key, onLoaded));
    }

    public void disposeAll() {
        // Streams still loading finish their requests, but once unmapped they are never marked
        // loaded.
        streamMap.clear();
    }

    private void load(final StreamKey key, final Runnable onLoaded) {
        // Mapped before any request starts; the identity check after loading relies on this to
        // notice a newer load of the same key.
        final ChartStream stream = new ChartStream(this, key);
        stream.state = 1;
        streamMap.put(key, stream);
        // A BIDASK key asks for BID first; the second stage asks for ASK only for BIDASK and
        // otherwise passes null, leaving secondaryBars empty.
        final PriceType first = (key.priceType == PriceType.BIDASK) ? PriceType.BID : key.priceType;
        Generator.fromSupplier(v -> requestHistory(key, first)).thenApply(response -> {
            stream.primaryBars.load(parseBars(response));
            return (key.priceType == PriceType.BIDASK) ? requestHistory(key, PriceType.ASK) : null;
        }).thenApply(response -> {
            if (response != null) {
                stream.secondaryBars.load(parseBars(response));
            }
            // A stream replaced by a newer request meanwhile is left alone.
            if (streamMap.get(key) == stream) {
                // finishLoading runs before publishUpdate, so the update already includes the
                // replayed ticks; onLoaded runs after both.
                stream.finishLoading();
                publishUpdate();
                if (onLoaded != null) {
                    app.mainThread.runOnUI(onLoaded);
                }
            }
            return null;
        }).consumer = err -> {
            stream.result = err;
            stream.state = 3;
            publishUpdate();
        };
    }

    private Generator requestHistory(StreamKey key, PriceType priceType) {
        // All four fields are sent as strings; priceType is BID or ASK by enum name, and count
        // asks for maxCount bars.
        WebClient.WebRequest req = app.createRequest("/condor-server-ws/services/chartService/getChartData");
        req.body.putString("symbolCode", Integer.toString(key.symbolCode));
        req.body.putString("chartType", Integer.toString(key.chartType.code));
        req.body.putString("priceType", priceType.name());
        req.body.putString("count", Integer.toString(key.maxCount));
        return app.request(req);
    }

    /**
     * Entries that cannot be read are skipped.
     */
    private static List<PriceBar> parseBars(Object response) {
        List<PriceBar> bars = new ArrayList<>();
        // The response is cast to HttpResponse; a null parse result, or a body without
        // chartDataDtos, yields an empty list.
        JSONObject root = ((WebClient.HttpResponse) response).parseJson();
        JSONArray array = (root == null) ? null : root.optJSONArray("chartDataDtos");
        if (array == null) {
            return bars;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject dto = array.optJSONObject(i);
            if (dto == null) {
                continue;
            }
            Dates.DateTime time = Dates.parseDateTime(dto.optString("time"));
            Dates.DecimalField open = Dates.DecimalField.parse(dto.optString("open"));
            Dates.DecimalField high = Dates.DecimalField.parse(dto.optString("high"));
            Dates.DecimalField low = Dates.DecimalField.parse(dto.optString("low"));
            Dates.DecimalField close = Dates.DecimalField.parse(dto.optString("close"));
            // One unreadable field drops the whole entry, so a bar whose close is an empty string
            // is skipped. A missing seq reads as 0.
            if (time == null || open == null || high == null || low == null || close == null) {
                continue;
            }
            bars.add(new PriceBar(time, open, high, low, close, dto.optLong("seq")));
        }
        return bars;
    }

    /**
     * A tick in the period of the newest bar updates it, a tick in a later period starts a new
     * bar, and an older tick is ignored. On a tick chart every tick is a bar.
     */
    private void addTick(BarBuffer buffer, ChartType type, Dates.DecimalField price, PushClient.PushRecord tick) {
        // A tick without this side's price, or without a time from getStatus, changes nothing.
        if (price == null || tick.getStatus() == null) {
            return;
        }
        PriceBar newest = buffer.newest();
        if (type == ChartType.TICK) {
            // Each tick becomes its own bar, timed at the tick, with all four prices equal.
            buffer.addNewest(new PriceBar(tick.getStatus(), price, price, price, price, tick.getTimestamp()));
            return;
        }
        Dates.DateTime start = periodStart(type, tick.getStatus());
        // A later period, or an empty buffer, starts a bar dated at the period start with open,
        // high, low and close all at the price.
        if (newest == null || start.epochMillis > newest.time.epochMillis) {
            buffer.addNewest(new PriceBar(start, price, price, price, price, tick.getTimestamp()));
        } else if (start.epochMillis == newest.time.epochMillis) {
            // Same period: time and open stay, high and low widen to take in the price, and close
            // becomes the price. With a bar of 150.10/150.20/150.00/150.15 and a tick of 150.25
            // the result is 150.10/150.25/150.00/150.25.
            buffer.replaceNewest(new PriceBar(newest.time, newest.open, newest.high.max(price),
                    newest.low.min(price), price, tick.getTimestamp()));
        }
    }

    /**
     * Start of the period that holds the time. The trading day starts at 7:00 (6:00 in summer
     * time); intraday periods count from it, and a DAY/WEEK/MONTH bar is dated 0:00 of the
     * trading date that opens it (WEEK from Monday, MONTH from the 1st).
     */
    Dates.DateTime periodStart(ChartType type, Dates.DateTime time) {
        // seasonType 1 selects a 6:00 start; any other value selects 7:00.
        int dayStartHour = (app.seasonType == 1) ? 6 : 7;
        Calendar c = Dates.toCalendar(time);
        c.set(Calendar.MILLISECOND, 0);
        if (type == ChartType.SEC10) {
            // Truncates to a 10-second step: second 37 becomes 30.
            c.set(Calendar.SECOND, c.get(Calendar.SECOND) / type.seconds * type.seconds);
            return Dates.fromCalendar(c);
        }
        c.set(Calendar.SECOND, 0);
        // Shift so that the trading day starts at 0:00.
        c.add(Calendar.HOUR_OF_DAY, -dayStartHour);
        // Example for N240 with a 7:00 start: 15:30 shifts to 8:30, minute 510 rounds down to 480,
        // which gives 8:00, and shifting back gives 15:00. Period boundaries therefore fall at
        // 7:00, 11:00, 15:00 and so on.
        if (type.minutes > 0) {
            int minuteOfDay = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            int periodMinute = minuteOfDay / type.minutes * type.minutes;
            c.set(Calendar.HOUR_OF_DAY, periodMinute / 60);
            c.set(Calendar.MINUTE, periodMinute % 60);
            c.add(Calendar.HOUR_OF_DAY, dayStartHour);
            return Dates.fromCalendar(c);
        }
        // The time is cleared on the shifted date, so with a 7:00 start a tick at 6:30 goes into
        // the previous day's bar.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        if (type == ChartType.WEEK) {
            // Steps back at most six days to the Monday on or before the shifted date.
            while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                c.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else if (type == ChartType.MONTH) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        return Dates.fromCalendar(c);
    }

    /**
     * One "update" per worker task, however many streams the ticks of one push message touched.
     */
    private void publishUpdate() {
        if (updatePosted) {
            return;
        }
        updatePosted = true;
        // The flag is cleared inside the posted task, not here, so calls made before that task
        // runs add nothing; the task then hands the publish to the UI thread.
        app.taskLooper.post(() -> {
            updatePosted = false;
            app.mainThread.runOnUI(() -> events.publish(new Message("update", this, null)));
        });
    }
}
