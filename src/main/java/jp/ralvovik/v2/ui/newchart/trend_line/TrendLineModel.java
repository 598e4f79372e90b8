/*
 * Keeps the drawn chart lines (horizontal, vertical, straight and Fibonacci retracement) per
 * currency pair and chart type, stores them in app settings, and copies each line onto other chart
 * timeframes. build creates the model and loads the "trend_line" settings map, falling back to an
 * import of a legacy JSON file that is deleted once read. All state lives in trendLineMap, keyed
 * "symbolCode,chartTypeCode". add, remove and clear link an original line (sourceId null) to its
 * per-timeframe copies through sourceId, so edits and deletions reach every copy of the same line.
 * setChartModel must be called before add, and save writes the whole map back to settings.
 */
package jp.ralvovik.v2.ui.newchart.trend_line;

import android.graphics.PointF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ralvovik.model.ChartDataManager;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.JsonUtils;
import jp.ralvovik.util.Logger;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.ChartUtil;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.util.Tuple2;

import org.json.JSONArray;
import org.json.JSONException;

public class TrendLineModel {

    private static final String TAG = "TrendLineModel";

    /**
     * Last id handed out by getId; static, so ids keep increasing across every model instance in
     * the process.
     */
    private static long lastId =0;
    /**
     * Chart data that add uses to turn chart positions into absolute times and to estimate bar
     * indexes on other timeframes, and that get uses to resolve legacy sequence numbers; null
     * until setChartModel is called.
     */
    private ChartDataManager chartModel;
    private MainActivity mainActivity;
    /**
     * The line currently selected for editing; setActiveTrendLine and deactivate flip the line's
     * isActive flag together with this field, while add, remove and clear only drop the reference.
     */
    private TrendLine activeTrendLine;
    /**
     * Errors collected while loading; push and poll both work on the head, so getBuildException
     * hands back the most recent one first.
     */
    private Deque<Exception> buildExceptionDeque = new ArrayDeque<>();
    /**
     * True while loaded data still holds bar sequence numbers instead of times; get uses it to run
     * the conversion pass on the tick chart.
     */
    private boolean isOldType = false;

    /**
     * Limit that reduceOverLine checks for each currency pair before add stores a new line.
     */
    private static final int TREND_LINE_MAX_PER_CP = 130;

    private TrendLineModel(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Every timeframe add visits, from tick up to monthly, when placing a new line and its copies.
     */
    private static final ChartStreamManager.ChartType ASHI_TYPES[] = new ChartStreamManager.ChartType[]{ChartStreamManager.ChartType.TICK,
            ChartStreamManager.ChartType.SEC10,
            ChartStreamManager.ChartType.N1, ChartStreamManager.ChartType.N5, ChartStreamManager.ChartType.N10, ChartStreamManager.ChartType.N15,
            ChartStreamManager.ChartType.N30, ChartStreamManager.ChartType.N60, ChartStreamManager.ChartType.N120, ChartStreamManager.ChartType.N240,
            ChartStreamManager.ChartType.N480, ChartStreamManager.ChartType.N720, ChartStreamManager.ChartType.DAY, ChartStreamManager.ChartType.WEEK,
            ChartStreamManager.ChartType.MONTH};


    /**
     * Keys come from getKey, e.g. symbolCode 3 and chart type code 5 give "3,5"; legacy imports
     * use the file's own symbol and segment text. Each list holds both originals and copies shown
     * on that chart.
     */
    private final Map<String, List<TrendLine>> trendLineMap = new HashMap<>();

    /**
     * get returns the stored list or a new one; the put stores the new list when the key had none.
     */
    private void _add(CurrencyPair c_, ChartStreamManager.ChartType f_, TrendLine trendLine) {
        List<TrendLine> trendLineList = get(c_, f_);
        trendLineList.add(trendLine);
        trendLineMap.put(getKey(c_, f_), trendLineList);
    }

    /**
     * Settings data takes priority; the legacy file is read only when settings produced no keys at
     * all.
     */
    private void _build() {
        loadNewTrendLine();
        if (trendLineMap.isEmpty()) {
            loadOldTrendLine();
        }
    }

    public static TrendLineModel build(MainActivity mainActivity) {
        TrendLineModel trendLineModel = new TrendLineModel(mainActivity);
        trendLineModel._build();
        return trendLineModel;
    }

    /**
     * Legacy timestamp of five digit groups for year, month, day, hour and minute, read by
     * string2RDateTime.
     */
    private static final Pattern oldTimeRegex = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");

    /**
     * Collects the lines of every chart type of the pair by matching keys that start with the
     * pair's symbolCodeText; the list is new, but its elements are the stored lines.
     */
    private List<TrendLine> get(CurrencyPair c_) {
        List<TrendLine> trendLineList = new ArrayList<>();
        for (Map.Entry<String, List<TrendLine>> entry : trendLineMap.entrySet()) {
            if (entry.getKey().startsWith(c_.symbolCodeText)) {
                trendLineList.addAll(entry.getValue());
            }
        }
        return trendLineList;
    }

    /**
     * Returns the current time in milliseconds, bumped past lastId when needed so ids do not
     * repeat: with lastId 1000 and a clock reading 1000, the loop yields 1001. Every TrendLine
     * field initializer calls it, including for copies and loaded lines.
     */
    private static long getId() {
        long currentTime = System.currentTimeMillis();
        while (lastId >= currentTime) {
            ++currentTime;
        }
        lastId = currentTime;
        return lastId;
    }

    private String getKey(CurrencyPair c_, ChartStreamManager.ChartType f_) {
        return String.format("%d,%d", c_.symbolCode, f_.code);
    }

    /**
     * Reads the "trend_line" settings map, whose keys are chart keys and whose values are lists of
     * line maps written by toMap.
     */
    private void loadNewTrendLine() {
        AppSettings appSettings = mainActivity.getFXManager().getAppSettings();
        JsonUtils.JsonMap JsonMap = new JsonUtils.JsonMap(appSettings.getMap("trend_line"));
        if (JsonMap.map.isEmpty()) {
            return;
        }
        for (String key : JsonMap.map.keySet()) {
            List<TrendLine> trendLineList = new ArrayList<>();
            List<Object> rtnList = JsonMap.getList(key);
            for (Object rtnObj : rtnList) {
                // Entries that are not maps are ignored without recording an error.
                if (!(rtnObj instanceof Map)) {
                    continue;
                }
                // A failing entry is kept in buildExceptionDeque and skipped; the other entries of
                // the same key still load.
                try {
                    //noinspection unchecked
                    TrendLine trendLine = TrendLine.fromMap((Map<String, Object>) rtnObj);
                    if (trendLine != null) {
                        trendLineList.add(trendLine);
                    }
                    // A vertical line, or a straight line endpoint, that still carries a seq means
                    // the data needs the tick-chart conversion in get.
                    if (!isOldType && (
                            (trendLine instanceof VerticalLine
                                    && ((VerticalLine) trendLine).seq != null)
                                    || (trendLine instanceof StraightLine
                                    && (((StraightLine) trendLine).from.seq != null || ((StraightLine) trendLine).to.seq != null))
                    )) {
                        isOldType = true;
                    }
                } catch (Exception e) {
                    buildExceptionDeque.push(e);
                }
            }
            // The key is stored even when every entry failed, leaving an empty list; trendLineMap
            // is then no longer empty and the legacy file is not read.
            trendLineMap.put(key, trendLineList);
        }
    }

    /**
     * Imports the legacy trendline.json. Each element is a list starting with type, symbol code
     * and segment; H keeps the price at index 3, V the time at 3 and seq at 4, and S the from
     * price, time and seq at 3 to 5 and the to price, time and seq at 6 to 8.
     */
    private void loadOldTrendLine() {
        synchronized (this) {
            {
                String _path = mainActivity.getFilesDir().getPath();
                // The first "/files" in the files directory path is removed, and the file is
                // looked for in the resulting directory.
                String path = _path.replaceFirst("/files", "");

                File trendLineFile = new File(path, "trendline.json");
                if (!trendLineFile.exists()) {
                    return;
                }

                BufferedReader br = null;

                final StringBuilder trsb = new StringBuilder();
                // The whole file is read line by line into trsb before any parsing.
                try {
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(trendLineFile)));

                    String tmp;
                    while ((tmp = br.readLine()) != null) {
                        trsb.append(tmp).append("\n");
                    }
                } catch (IOException e) {
                    // A read error is logged and kept for getBuildException, and nothing is
                    // imported.
                    Logger.errorWithThrowable(TAG, "unexpected error. file:" + trendLineFile, e);
                    buildExceptionDeque.push(e);
                    return;
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Deletion is requested whatever the outcome of the read, before the JSON
                    // below is parsed.
                    trendLineFile.delete();
                }


                JSONArray jsonTrendLineArray;
                try {
                    jsonTrendLineArray = new JSONArray(trsb.toString());
                } catch (JSONException e) {
                    // Unlike per-entry errors, a broken file is both logged and kept for
                    // getBuildException.
                    Logger.errorWithThrowable(TAG, "file is broken. json:" + trsb, e);
                    buildExceptionDeque.push(e);
                    return;
                }

                for (Object rtnObj : JsonUtils.toList(jsonTrendLineArray)) {
                    // Elements that are not lists are skipped.
                    if (!(rtnObj instanceof List)) {
                        continue;
                    }
                    try {
                        List<Object> rtnList = (List<Object>) rtnObj;
                        String type = rtnList.get(0).toString();
                        String symbolCode = rtnList.get(1).toString();
                        String segment = rtnList.get(2).toString();

                        TrendLine trendLine = null;
                        // Legacy lines have no timeframe sync setting, so they get NONE and this
                        // import does not copy them to other charts.
                        if (type.equals("H")) {
                            trendLine = new HorizontalLine(Double.parseDouble(rtnList.get(3).toString()), ChartEnums.AshiMatagiType.NONE);
                        } else if (type.equals("V")) {
                            VerticalLine verticalLine = null;
                            // If the time does not match the legacy pattern the line stays null;
                            // the seq assignment then throws into the empty catch and the null
                            // line is skipped below.
                            Dates.DateTime dt = string2RDateTime(rtnList.get(3).toString());

                            if (dt != null) {
                                verticalLine = new VerticalLine(new Tuple2<>(dt, 0), ChartEnums.AshiMatagiType.NONE);
                                verticalLine.realTime = dt;
                            }

                            try {
                                // A missing or non-numeric seq is ignored; a parsed one marks the
                                // data for conversion in get.
                                verticalLine.seq = Long.parseLong(rtnList.get(4).toString());
                                isOldType = true;
                            } catch (Exception ignored) {
                            }

                            trendLine = verticalLine;
                        } else if (type.equals("S")) {
                            StraightLine straightLine = null;
                            // A straight line needs both times; otherwise it stays null and is
                            // skipped, like an unparsable vertical line.
                            Dates.DateTime tf = string2RDateTime(rtnList.get(4).toString());
                            Dates.DateTime tt = string2RDateTime(rtnList.get(7).toString());

                            if (tf != null && tt != null) {
                                straightLine = new StraightLine(
                                        tf, 0, Double.parseDouble(rtnList.get(3).toString()),
                                        tt, 0, Double.parseDouble(rtnList.get(6).toString()),
                                        ChartEnums.AshiMatagiType.NONE
                                );
                                straightLine.from.realTime = tf;
                                straightLine.to.realTime = tt;
                            }

                            try {
                                straightLine.from.seq = Long.parseLong(rtnList.get(5).toString());
                                isOldType = true;
                            } catch (Exception ignored) {
                            }

                            try {
                                straightLine.to.seq = Long.parseLong(rtnList.get(8).toString());
                                isOldType = true;
                            } catch (Exception ignored) {
                            }

                            trendLine = straightLine;
                        }
                        // Unknown type letters also leave trendLine null.
                        if (trendLine == null) {
                            continue;
                        }

                        // The key is the file's raw symbol and segment text, not rebuilt through
                        // getKey.
                        String key = String.format("%s,%s", symbolCode, segment);
                        List<TrendLine> trendLines = trendLineMap.get(key);
                        if (trendLines == null) {
                            trendLines = new ArrayList<>();
                        }
                        trendLines.add(trendLine);
                        trendLineMap.put(key, trendLines);
                    } catch (Exception e) {
                        // Per-entry failures, such as a short list or a bad price, are only
                        // logged; the rest of the file still loads.
                        Logger.errorWithThrowable(TAG, "skip parse trend line. data:" + rtnObj.toString(), e);
                    }
                }
            }
        }
    }

    /**
     * Runs when the pair's lines, copies included, number TREND_LINE_MAX_PER_CP or more. It orders
     * the originals so vertical and straight lines come first, earliest time first, followed by
     * horizontal lines in id order. It then deletes from the front, each deletion taking an
     * original with all its copies, until fewer than the limit of originals remain; 130 originals
     * lose only the first one.
     */
    private void reduceOverLine(CurrencyPair c_) {
        final List<TrendLine> reduceList = get(c_);
        if (reduceList.size() < TREND_LINE_MAX_PER_CP) {
            return;
        }
        // Only originals are candidates; their copies go with them through removeByIds.
        List<TrendLine> vsList = CollectionUtils.filter(reduceList, t -> (
                t instanceof VerticalLine || t instanceof StraightLine)
                && t.sourceId == null
        );

        Collections.sort(vsList, new Comparator<TrendLine>() {
            // A line's sort time is the vertical line's realTime, or the earlier of a straight
            // line's two realTimes, falling back to whichever is set; null when none is.
            private Dates.DateTime getRealTime(TrendLine t) {

                if (t instanceof VerticalLine) {
                    return ((VerticalLine) t).realTime;
                } else if (t instanceof StraightLine) {
                    StraightLine straightLine = (StraightLine) t;
                    if (straightLine.from.realTime == null) {
                        return straightLine.to.realTime;
                    } else if (straightLine.to.realTime == null) {
                        return straightLine.from.realTime;
                    }

                    if (straightLine.from.realTime.epochMillis < straightLine.to.realTime.epochMillis) {
                        return straightLine.from.realTime;
                    } else {
                        return straightLine.to.realTime;
                    }
                } else {
                    return null;
                }
            }

            // Lines with no time sort after all timed lines; equal times, and pairs of lines both
            // lacking a time, fall back to ascending id.
            @Override
            public int compare(TrendLine t1, TrendLine t2) {
                Dates.DateTime tVt1 = getRealTime(t1);
                Dates.DateTime tVt2 = getRealTime(t2);
                if (tVt1 == null && tVt2 == null) {
                    // signum turns the long difference into a valid int result without a narrowing
                    // cast losing its sign.
                    return Long.signum(t1.id - t2.id);
                } else if (tVt1 == null) {
                    return 1;
                } else if (tVt2 == null) {
                    return -1;
                }

                if (tVt1.epochMillis != tVt2.epochMillis) {
                    return Long.signum(tVt1.epochMillis - tVt2.epochMillis);
                } else {
                    return Long.signum(t1.id - t2.id);
                }
            }
        });

        List<TrendLine> hList = CollectionUtils.filter(reduceList, t -> (t instanceof HorizontalLine) && t.sourceId == null);
        // Horizontal lines have no time, so they are ordered by id and placed after all vertical
        // and straight lines, making them the last to be dropped.
        Collections.sort(hList, (t1, t2) -> Long.signum(t1.id - t2.id));
        vsList.addAll(hList);
        while (vsList.size() >= TREND_LINE_MAX_PER_CP) {
            // removeByIds returns the original and its copies; only the original is in vsList, so
            // the list shrinks by one per pass.
            vsList.removeAll(removeByIds(c_, vsList.get(0).id));
        }
    }

    /**
     * Removes, from every chart of the pair, each line whose id or sourceId is among ids, so an
     * original's id deletes the original and all its copies. Null ids are dropped first; the
     * removed lines are returned.
     */
    private List<TrendLine> removeByIds(CurrencyPair c_, Long... ids) {
        List<TrendLine> removedTrendLine = new ArrayList<>();
        Set<Long> idSet = new HashSet<Long>();
        for (Long id : ids) {
            if (id != null) {
                idSet.add(id);
            }
        }
        for (String key : trendLineMap.keySet()) {
            if (!key.startsWith(c_.symbolCodeText)) {
                continue;
            }
            // The iterator removes straight from the stored lists, so the map is changed in place.
            for (Iterator<TrendLine> iterator = trendLineMap.get(key).iterator(); iterator.hasNext(); ) {
                TrendLine tmp = iterator.next();
                if (idSet.contains(tmp.id) || (tmp.sourceId != null && idSet.contains(tmp.sourceId))) {
                    removedTrendLine.add(tmp);
                    iterator.remove();
                }
            }
        }
        return removedTrendLine;
    }

    /**
     * Turns a legacy digit run of year, month, day, hour and minute into a DateTime with seconds
     * 0; find accepts the run anywhere in the string. Returns null when no such run is present.
     */
    private Dates.DateTime string2RDateTime(String dtStr) {
        Matcher matcher = oldTimeRegex.matcher(dtStr);
        if (matcher.find()) {
            int year = Integer.parseInt(matcher.group(1));
            int month = Integer.parseInt(matcher.group(2));
            int day = Integer.parseInt(matcher.group(3));
            int hour = Integer.parseInt(matcher.group(4));
            int minute = Integer.parseInt(matcher.group(5));

            Dates.DateField date = new Dates.DateField(year, month, day);
            Dates.TimeField timeOfDay = new Dates.TimeField(hour, minute, 0);
            return Dates.combine(date, timeOfDay);
        }
        return null;
    }

    /**
     * Stores a finished line drawn on fromChartStruct and spreads it to other timeframes. It sets
     * absolute realTimes from the chart positions, then deletes every earlier version of the line
     * from the pair's charts while noting which charts held one, and trims the pair to the limit.
     * Finally it stores a fresh original on each chart with the drawing chart's duration, plus a
     * copy on each chart that held a version before, on every chart for ALL, or on shorter charts
     * for SHORT_ONLY. chartModel must be set first.
     */
    public void add(CurrencyPair c_, ChartStreamManager.ChartType fromChartStruct, TrendLine allTrendLine) {
        final double allDuration;

        if (allTrendLine instanceof VerticalLine) {

            VerticalLine verticalLine = (VerticalLine) allTrendLine;

            // realTime is recomputed from the chart position with chartModel.period, so that other
            // timeframes can find the same moment.
            verticalLine.realTime = ChartUtil.timeAndOffsetToDate(verticalLine.timeAndOffset, chartModel.period);

        } else if (allTrendLine instanceof StraightLine) {

            StraightLine straightLine = (StraightLine) allTrendLine;

            straightLine.from.realTime = ChartUtil.timeAndOffsetToDate(new Tuple2<>(straightLine.from.time, straightLine.from.offset), chartModel.period);
            straightLine.to.realTime = ChartUtil.timeAndOffsetToDate(new Tuple2<>(straightLine.to.time, straightLine.to.offset), chartModel.period);

        }
        allDuration = ChartUtil.durationOf(fromChartStruct);

        Map<ChartStreamManager.ChartType, TrendLine> existAshiTypes = new HashMap<>();
        // Visits every chart of the pair; the earlier version is found by the original's id or a
        // shared sourceId, so the original and each of its copies are caught.
        for (Map.Entry<String, List<TrendLine>> entry : trendLineMap.entrySet()) {
            if (!entry.getKey().startsWith(c_.symbolCodeText)) {
                continue;
            }
            TrendLine existAllTrendLine;
            if (allTrendLine.sourceId != null) {
                // The line being stored is a copy: match its original by id, or any sibling copy
                // with the same sourceId.
                existAllTrendLine = CollectionUtils.findFirst(entry.getValue(), trendLine -> {
                    return trendLine.id == allTrendLine.sourceId || (trendLine.sourceId != null && trendLine.sourceId.equals(allTrendLine.sourceId));
                });
            } else {
                // The line being stored is an original: match it by id, or any copy that points at
                // it.
                existAllTrendLine = CollectionUtils.findFirst(entry.getValue(), trendLine -> {
                    return trendLine.id == allTrendLine.id || (trendLine.sourceId != null && trendLine.sourceId == allTrendLine.id);
                });
            }
            if (existAllTrendLine != null) {
                // The chart type comes from the code after the comma in the key.
                ChartStreamManager.ChartType chartType = ChartStreamManager.ChartType.fromCode(Integer.parseInt(entry.getKey().split(",")[1]));
                // A SHORT_ONLY line that sat on a chart longer than the drawing chart is not
                // noted, so no copy goes back there.
                if (existAllTrendLine.ashiMatagiType != ChartEnums.AshiMatagiType.SHORT_ONLY || !(ChartUtil.durationOf(chartType) > allDuration)) {
                    existAshiTypes.put(chartType, existAllTrendLine);
                }
            }
            // The earlier version is removed whether or not it was noted; when nothing matched,
            // removing null leaves the list as is.
            entry.getValue().remove(existAllTrendLine);
        }
        reduceOverLine(c_);

        // copy with a non-null sourceId gives the copy a fresh id, and clearing sourceId makes it
        // a new original, so each add of an edit yields a new id and new copies.
        TrendLine empty = allTrendLine.copy(0L);
        empty.sourceId = null;

        // For each timeframe, a duration equal to the drawing chart's stores the original. A chart
        // that held the line before, or any chart for ALL, gets a synced copy. For SHORT_ONLY only
        // shorter durations get one, and other types are skipped.
        for (ChartStreamManager.ChartType f_ : ASHI_TYPES) {
            final double duration = ChartUtil.durationOf(f_);
            if (duration == allDuration) {
                _add(c_, f_, empty);
                continue;
            } else if (existAshiTypes.containsKey(f_)) {
                // SYNC
            } else if (empty.ashiMatagiType == ChartEnums.AshiMatagiType.ALL) {
                // sync on every ashi type
            } else if (empty.ashiMatagiType != ChartEnums.AshiMatagiType.SHORT_ONLY) {
                continue;
            } else if ((!(duration < allDuration))) {
                continue;
            }

            // The copy gets its own id and a sourceId pointing at the original, which remove and
            // removeByIds use to delete them together.
            TrendLine syncTrendLine = empty.copy(empty.id);
            if (syncTrendLine instanceof VerticalLine) {
                VerticalLine syncVerticalLine = (VerticalLine) syncTrendLine;

                // The copy keeps the original's time and only its bar offset is re-estimated for
                // this timeframe from realTime; when estimateIndex returns null the original
                // offset stays.
                Integer offset = chartModel.estimateIndex(syncVerticalLine.realTime, f_);
                if (offset != null) {
                    syncVerticalLine.timeAndOffset = new Tuple2<>(syncVerticalLine.timeAndOffset.first, offset);
                }

            } else if (syncTrendLine instanceof StraightLine) {
                StraightLine straightLine = (StraightLine) syncTrendLine;

                Integer offset = chartModel.estimateIndex(straightLine.from.realTime, f_);
                if (offset != null) {
                    straightLine.from.offset = offset;
                }
                offset = chartModel.estimateIndex(straightLine.to.realTime, f_);
                if (offset != null) {
                    straightLine.to.offset = offset;
                }
            }

            _add(c_, f_, syncTrendLine);
        }
        // The map holds copies of this object, not the object itself, so it is only deactivated
        // here.
        allTrendLine.isActive = false;
        this.activeTrendLine = null;
    }

    /**
     * Deletes the originals on one chart together with all their copies on the pair's other
     * charts; copies on this chart whose original lives elsewhere stay.
     */
    public void clear(CurrencyPair c_, ChartStreamManager.ChartType f_) {
        List<TrendLine> trendLineList = get(c_, f_);
        if (trendLineList.isEmpty()) {
            return;
        }

        activeTrendLine = null;

        List<Long> removedId = new ArrayList<>();
        // get returns the stored list here, so removing through its iterator edits the map
        // directly.
        for (final Iterator<TrendLine> iterator = trendLineList.iterator(); iterator.hasNext(); ) {
            TrendLine tmp = iterator.next();
            if (tmp.sourceId == null) {
                removedId.add(tmp.id);
                iterator.remove();
            }
        }
        // Converted to an array for the varargs parameter; with no originals found, nothing more
        // is removed.
        removeByIds(c_, removedId.toArray(new Long[removedId.size()]));
    }

    public void deactivate() {
        if (activeTrendLine != null) {
            activeTrendLine.isActive = false;
            activeTrendLine = null;
        }
    }

    /**
     * Returns the live stored list for the chart, so changes made by callers change the model; a
     * chart with no lines gets a new empty list that is not stored.
     */
    public List<TrendLine> get(CurrencyPair c_, ChartStreamManager.ChartType f_) {
        List<TrendLine> trendLineList = trendLineMap.get(getKey(c_, f_));
        if (trendLineList == null) {
            trendLineList = new ArrayList<>();
        }

        // Legacy data locates points by bar sequence number. On the tick chart, once candles are
        // loaded, each point whose seq matches a candle moves to that candle's time with offset 0,
        // and its seq is cleared.
        if (f_ == ChartStreamManager.ChartType.TICK && isOldType && chartModel != null && chartModel.buffers != null) {
            // 旧TrendLineデータの変換
            for (ChartStreamManager.PriceBar priceBar : chartModel.buffers.candles) {
                for (TrendLine trendLine : trendLineList) {
                    if (trendLine instanceof VerticalLine) {
                        VerticalLine verticalLine = (VerticalLine) trendLine;
                        if (verticalLine.seq == null) {
                            continue;
                        }
                        if (verticalLine.seq == priceBar.seq) {
                            verticalLine.timeAndOffset = new Tuple2<>(priceBar.time, 0);
                            verticalLine.realTime = priceBar.time;
                            verticalLine.seq = null;
                            // The flag is cleared at the first match, so later get calls skip this
                            // pass.
                            isOldType = false;
                        } else {
                            continue;
                        }
                    } else if (trendLine instanceof StraightLine) {
                        StraightLine straightLine = (StraightLine) trendLine;
                        if (straightLine.from.seq != null && straightLine.from.seq == priceBar.seq) {
                            straightLine.from.time = priceBar.time;
                            straightLine.from.offset = 0;
                            straightLine.from.realTime = priceBar.time;
                            straightLine.from.seq = null;
                            isOldType = false;
                        }
                        if (straightLine.to.seq != null && straightLine.to.seq == priceBar.seq) {
                            straightLine.to.time = priceBar.time;
                            straightLine.to.offset = 0;
                            straightLine.to.realTime = priceBar.time;
                            straightLine.to.seq = null;
                            isOldType = false;
                        }
                    } else {
                        continue;
                    }
                }
            }
        }

        return trendLineList;

    }

    public TrendLine getActiveTrendLine() {
        return activeTrendLine;
    }

    /**
     * Returns and removes the most recent load error, or null when none are left; repeated calls
     * drain them.
     */
    public Exception getBuildException() {
        if (!buildExceptionDeque.isEmpty()) {
            return buildExceptionDeque.poll();
        }
        return null;
    }

    /**
     * Removes the line from this chart, then deletes its whole family: for a copy the original's
     * id is used, so the original and every copy on all charts of the pair go too.
     */
    public void remove(CurrencyPair c_, ChartStreamManager.ChartType f_, TrendLine trendLine) {
        List<TrendLine> trendLineList = get(c_, f_);
        if (trendLineList.isEmpty()) {
            return;
        }

        // equals compares ids, so a different object for the same line still clears the selection.
        if (activeTrendLine != null && activeTrendLine.equals(trendLine)) {
            activeTrendLine = null;
        }

        trendLineList.remove(trendLine);

        // The put stores the same list object that get returned.
        trendLineMap.put(getKey(c_, f_), trendLineList);

        Long removeId = trendLine.sourceId != null ? trendLine.sourceId : trendLine.id;
        removeByIds(c_, removeId);
    }

    /**
     * Serializes every chart list through toMap into the "trend_line" settings map that
     * loadNewTrendLine reads on the next build.
     */
    public void save() {
        if (mainActivity == null) {
            return;
        }

        JsonUtils.JsonMap map = new JsonUtils.JsonMap(new HashMap<>());
        for (Map.Entry<String, List<TrendLine>> entry : trendLineMap.entrySet()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (TrendLine trendLine : entry.getValue()) {
                list.add(trendLine.toMap());
            }
            map.putList(entry.getKey(), list);
        }
        mainActivity.getFXManager().getAppSettings().putMap("trend_line", map.map);
    }

    /**
     * The previous selection is unflagged before the new one is flagged.
     */
    public void setActiveTrendLine(TrendLine trendLine) {
        if (this.activeTrendLine != null) {
            this.activeTrendLine.isActive = false;
        }
        trendLine.isActive = true;
        this.activeTrendLine = trendLine;
    }

    public void setChartModel(ChartDataManager chartModel) {
        this.chartModel = chartModel;
    }

    /**
     * Base of all line kinds. Each line gets an id from getId at construction, and a sourceId that
     * is null for an original and holds the original's id for a copy placed on another timeframe.
     */
    public static abstract class TrendLine {

        public TrendLine(ChartEnums.AshiMatagiType ashiMatagiType) {
            this.ashiMatagiType = ashiMatagiType;
        }

        /**
         * Decides onto which other timeframes add copies the line.
         */
        protected ChartEnums.AshiMatagiType ashiMatagiType;

        /**
         * Rebuilds a line from a map in the toMap format; returns null for an unknown type.
         */
        protected static TrendLine fromMap(Map<String, Object> rtnMap) {

            JsonUtils.JsonMap JsonMap = new JsonUtils.JsonMap(rtnMap);

            String type = JsonMap.getString("type", "");
            // A missing setting reads as code 0.
            ChartEnums.AshiMatagiType ashiMatagiType = ChartEnums.AshiMatagiType.getByCode(JsonMap.getInt("ashi_matagi_type", 0));

            TrendLine trendLine;
            if (type.equals("horizontal")) {
                double price = JsonMap.getDouble("price");

                trendLine = new HorizontalLine(price, ashiMatagiType);

            } else if (type.equals("vertical")) {
                Dates.DateTime time = Dates.parseDateTime(JsonMap.getString("time", null));
                // Integer.MIN_VALUE marks an absent offset, which is stored as null in the tuple.
                int offset = JsonMap.getInt("offset", Integer.MIN_VALUE);

                trendLine = new VerticalLine(new Tuple2<>(time, offset != Integer.MIN_VALUE ? offset : null), ashiMatagiType);
                ((VerticalLine) trendLine).realTime = Dates.parseDateTime(JsonMap.getString("real_time", null));

                // A negative or absent seq means the point already has a time.
                long seq = JsonMap.getLong("seq", -1);
                if (seq >= 0) {
                    ((VerticalLine) trendLine).seq = seq;
                }
            } else if (type.equals("straight") || type.equals("fiboret")) {
                Dates.DateTime fromTime = Dates.parseDateTime(JsonMap.getString("from_time", null));
                Dates.DateTime toTime = Dates.parseDateTime(JsonMap.getString("to_time", null));
                int fromOffset = JsonMap.getInt("from_offset", Integer.MIN_VALUE);
                int toOffset = JsonMap.getInt("to_offset", Integer.MIN_VALUE);
                double fromPrice = JsonMap.getDouble("from_price");
                double toPrice = JsonMap.getDouble("to_price");

                if (type.equals("straight")) {
                    trendLine = new StraightLine(fromTime, fromOffset, fromPrice, toTime, toOffset, toPrice, ashiMatagiType);
                } else {
                    trendLine = new FibonacciRetracement(fromTime, fromOffset, fromPrice, toTime, toOffset, toPrice, ashiMatagiType);
                }

                ((StraightLine) trendLine).from.realTime = Dates.parseDateTime(JsonMap.getString("from_real_time", null));
                ((StraightLine) trendLine).to.realTime = Dates.parseDateTime(JsonMap.getString("to_real_time", null));

                long fromSeq = JsonMap.getLong("from_seq", -1);
                if (fromSeq >= 0) {
                    ((StraightLine) trendLine).from.seq = fromSeq;
                }
                long toSeq = JsonMap.getLong("to_seq", -1);
                if (toSeq >= 0) {
                    ((StraightLine) trendLine).to.seq = toSeq;
                }
            } else {
                return null;
            }

            // The constructor already drew a fresh id from getId; it is replaced by the stored id,
            // or 0 when the map has none.
            trendLine.id = JsonMap.getLong("id", 0);

            Long sourceId = JsonMap.getLong("source_id", 0);
            // 0 marks a missing source, so such a line loads as an original.
            trendLine.sourceId = sourceId != 0 ? sourceId : null;

            return trendLine;
        }

        /**
         * Set by setActiveTrendLine and cleared by deactivate and add.
         */
        private boolean isActive = false;
        protected long id = TrendLineModel.getId();

        protected Long sourceId;

        public abstract TrendLine copy(Long sourceId);

        @Override
        public boolean equals(Object obj) {
            // Identity is the id alone, so a copy made with copy(null) equals its source.
            return ((obj instanceof TrendLine) && this.id == ((TrendLine) obj).id);
        }

        public boolean isActive() {
            return isActive;
        }

        protected abstract Map<String, Object> toMap();
    }

    /**
     * A vertical line at a chart position. timeAndOffset pairs a time with a bar offset, realTime
     * is the absolute time used to place copies and to order lines in reduceOverLine, and seq is a
     * legacy bar number resolved in get.
     */
    public static class VerticalLine extends TrendLine {
        public Tuple2<Dates.DateTime, Integer> timeAndOffset;

        private Dates.DateTime realTime;
        private Long seq;

        public VerticalLine(Tuple2<Dates.DateTime, Integer> timeAndOffset, ChartEnums.AshiMatagiType ashiMatagiType) {
            super(ashiMatagiType);
            this.timeAndOffset = timeAndOffset;
        }

        @Override
        public VerticalLine copy(Long sourceId) {
            VerticalLine verticalLine = new VerticalLine(timeAndOffset, ashiMatagiType);
            if (sourceId == null) {
                verticalLine.id = this.id;
                sourceId = this.sourceId;
            }
            verticalLine.sourceId = sourceId;

            verticalLine.realTime = this.realTime;
            return verticalLine;
        }

        public Dates.DateTime getRealTime() {
            return realTime;
        }

        /**
         * Written in the format fromMap reads; seq is written only while it is unresolved.
         */
        @Override
        protected Map<String, Object> toMap() {
            Map<String, Object> rtnMap = new HashMap<>();
            rtnMap.put("type", "vertical");
            rtnMap.put("id", this.id);
            rtnMap.put("source_id", this.sourceId);
            rtnMap.put("ashi_matagi_type", this.ashiMatagiType.code);
            rtnMap.put("time", timeAndOffset != null ? timeAndOffset.first.toDotString() : null);
            rtnMap.put("offset", timeAndOffset != null ? timeAndOffset.second : null);
            rtnMap.put("real_time", realTime != null ? realTime.toDotString() : null);

            if (seq != null) {
                rtnMap.put("seq", seq);
            }

            return rtnMap;
        }
    }

    /**
     * Horizontal line at a fixed price; having no time, add copies it to other timeframes with the
     * price unchanged.
     */
    public static class HorizontalLine extends TrendLine {
        public double price;

        public HorizontalLine(double price, ChartEnums.AshiMatagiType ashiMatagiType) {
            super(ashiMatagiType);
            this.price = price;
        }

        @Override
        public HorizontalLine copy(Long sourceId) {
            HorizontalLine horizontalLine = new HorizontalLine(price, ashiMatagiType);
            if (sourceId == null) {
                horizontalLine.id = this.id;
                sourceId = this.sourceId;
            }
            horizontalLine.sourceId = sourceId;
            return horizontalLine;
        }

        @Override
        protected Map<String, Object> toMap() {
            Map<String, Object> rtnMap = new HashMap<>();
            rtnMap.put("type", "horizontal");
            rtnMap.put("id", this.id);
            rtnMap.put("source_id", this.sourceId);
            rtnMap.put("ashi_matagi_type", this.ashiMatagiType.code);
            rtnMap.put("price", this.price);
            return rtnMap;
        }
    }

    /**
     * A line between two points, each a StraightLineStruct holding a chart position, a price and
     * an absolute time.
     */
    public static class StraightLine extends TrendLine {

        public StraightLine(Dates.DateTime
                                    fromTime, Integer fromOffset, double fromPrice,
                            Dates.DateTime toTime, Integer toOffset, double toPrice,
                            ChartEnums.AshiMatagiType ashiMatagiType) {
            super(ashiMatagiType);
            this.from = new StraightLineStruct(fromTime, fromOffset, fromPrice);
            this.to = new StraightLineStruct(toTime, toOffset, toPrice);
        }

        public StraightLineStruct from;

        public StraightLineStruct to;

        @Override
        public StraightLine copy(Long sourceId) {
            StraightLine straightLine = new StraightLine(from.time, from.offset, from.price, to.time, to.offset, to.price, ashiMatagiType);
            if (sourceId == null) {
                straightLine.id = this.id;
                sourceId = this.sourceId;
            }
            straightLine.sourceId = sourceId;

            if (from.realTime != null) {
                straightLine.from.realTime = this.from.realTime;
            }
            if (to.realTime != null) {
                straightLine.to.realTime = this.to.realTime;
            }
            return straightLine;
        }

        @Override
        protected Map<String, Object> toMap() {
            Map<String, Object> rtnMap = new HashMap<>();
            rtnMap.put("type", "straight");
            rtnMap.put("id", this.id);
            rtnMap.put("source_id", this.sourceId);
            rtnMap.put("ashi_matagi_type", this.ashiMatagiType.code);

            rtnMap.put("from_time", from != null ? from.time.toDotString() : null);
            rtnMap.put("from_offset", from != null ? from.offset : null);
            rtnMap.put("from_price", from != null ? from.price : null);
            rtnMap.put("from_real_time", from != null && from.realTime != null ? from.realTime.toDotString() : null);

            if (from != null && from.seq != null) {
                rtnMap.put("from_seq", from.seq);
            }

            rtnMap.put("to_time", to != null ? to.time.toDotString() : null);
            rtnMap.put("to_offset", to != null ? to.offset : null);
            rtnMap.put("to_price", to != null ? to.price : null);
            rtnMap.put("to_real_time", to != null && to.realTime != null ? to.realTime.toDotString() : null);

            if (to != null && to.seq != null) {
                rtnMap.put("to_seq", to.seq);
            }

            return rtnMap;
        }
    }

    /**
     * One end of a straight line: time and offset locate it on the chart, realTime is the absolute
     * time used by add and reduceOverLine, seq is an unresolved legacy bar number, and drawPoint
     * is neither read nor written in this file.
     */
    public static class StraightLineStruct {

        public StraightLineStruct(Dates.DateTime time, Integer offset, double price) {
            this.time = time;
            this.offset = offset;
            this.price = price;
        }

        public Dates.DateTime time;
        public Integer offset;
        public double price;
        public Dates.DateTime realTime;

        public PointF drawPoint;

        public Long seq;
    }

    /**
     * A retracement drawn between the same two points as a straight line; it differs only in its
     * stored type.
     */
    public static class FibonacciRetracement extends StraightLine {
        public FibonacciRetracement(Dates.DateTime fromTime, Integer fromOffset, double fromPrice, Dates.DateTime toTime, Integer toOffset, double toPrice, ChartEnums.AshiMatagiType ashiMatagiType) {
            super(fromTime, fromOffset, fromPrice, toTime, toOffset, toPrice, ashiMatagiType);
        }

        @Override
        public FibonacciRetracement copy(Long sourceId) {
            FibonacciRetracement fibonacciRetracement = new FibonacciRetracement(from.time, from.offset, from.price, to.time, to.offset, to.price, ashiMatagiType);
            if (sourceId == null) {
                fibonacciRetracement.id = this.id;
                sourceId = this.sourceId;
            }
            fibonacciRetracement.sourceId = sourceId;

            if (from.realTime != null) {
                fibonacciRetracement.from.realTime = this.from.realTime;
            }
            if (to.realTime != null) {
                fibonacciRetracement.to.realTime = this.to.realTime;
            }
            return fibonacciRetracement;
        }

        @Override
        protected Map<String, Object> toMap() {
            // Reuses the straight line's keys and only changes type to "fiboret", which fromMap
            // maps back to this class.
            Map<String, Object> rtnMap = super.toMap();
            rtnMap.put("type", "fiboret");
            return rtnMap;
        }
    }
}
