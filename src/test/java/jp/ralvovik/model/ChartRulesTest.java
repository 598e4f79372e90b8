/*
 * Tests for the chart model's push-tick bucketing and its indicator calculators. The stream tests
 * build a `ChartStream` through `stream`, then feed it synthetic bid ticks through `tick`, which
 * derives each ask as the bid plus 0.003. They read the stored bars back newest first. The
 * indicator tests run calculators over the ten fixed candles from `candles()` and compare the
 * newest output with values worked by hand from `CLOSES`. All tests share one `AppContext` and one
 * `CurrencyPair`, set up in the instance initializer before each test runs.
 */
package jp.ralvovik.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.ralvovik.model.ChartStreamManager.ChartType;
import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.ChartStreamManager.PriceType;
import jp.ralvovik.model.ChartStreamManager.StreamKey;
import jp.ralvovik.v2.ui.newchart.setting.ChartScreenSetting;
import jp.ralvovik.v2.ui.newchart.technical.CDecimal;
import jp.ralvovik.v2.ui.newchart.technical.DMICalc;
import jp.ralvovik.v2.ui.newchart.technical.HeikinCalc;
import jp.ralvovik.v2.ui.newchart.technical.PARABOLICCalc;
import jp.ralvovik.v2.ui.newchart.technical.Result;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

/**
 * The rules the charts rest on: how push ticks become candles for each chart type, and the values
 * the indicators give for known candles.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest {
    /**
     * Symbol code used both for the test pair and for every `StreamKey`, so the ticks built in
     * `tick` match the stream they are fed to.
     */
    private static final int USD_JPY = 2001;

    /**
     * The season is set on this context per test, and `periodStart` is read through it in
     * `assertStart`.
     */
    private final AppContext app = new AppContext();
    private final CurrencyPair usdJpy = new CurrencyPair();

    {
        // Work posted to the main thread is dropped, so the tests only check bar state that the
        // stream updates directly.
        app.mainThread = action -> { };
        usdJpy.symbolCode = USD_JPY;
        // Three decimal places, matching the scale used by `price` and the tick strings.
        usdJpy.decimalEffectiveDigit = 3;
    }

    // ------------------------------------------------------------------ ticks into candles

    @Test
    public void ticksAreBucketedByTheChartTypesPeriod() {
        // Five-minute buckets: 10:04:59 falls in the 10:00 candle, and 10:05:00 through 10:09:59
        // fall in the 10:05 candle.
        ChartStreamManager.ChartStream n5 = stream(ChartType.N5, PriceType.BID);
        tick(n5, "2024.05.14.10.04.59", "150.000");
        tick(n5, "2024.05.14.10.05.00", "150.100");
        tick(n5, "2024.05.14.10.09.59", "149.900");
        // This tick is earlier than the previous one but still inside the newest candle, so it
        // updates the close, not the open, high or low.
        tick(n5, "2024.05.14.10.07.00", "150.050");
        tick(n5, "2024.05.14.10.04.00", "151.000"); // older than the newest candle: ignored
        // Bars come back newest first, so index 0 is the 10:05 candle.
        PriceBar[] bars = n5.primaryBars.toArray();
        assertEquals(2, bars.length);
        assertBar(bars[0], "2024.05.14.10.05.00", "150.100", "150.100", "149.900", "150.050");
        assertBar(bars[1], "2024.05.14.10.00.00", "150.000", "150.000", "150.000", "150.000");

        // Ten-second buckets: 10:04:59 starts the 10:04:50 candle, while 10:05:00 and 10:05:09
        // share the 10:05:00 candle.
        ChartStreamManager.ChartStream sec10 = stream(ChartType.SEC10, PriceType.BID);
        tick(sec10, "2024.05.14.10.04.59", "150.000");
        tick(sec10, "2024.05.14.10.05.00", "150.100");
        tick(sec10, "2024.05.14.10.05.09", "150.200");
        assertEquals(2, sec10.primaryBars.toArray().length);
        assertEquals("2024.05.14.10.04.50", sec10.primaryBars.toArray()[1].time.toDotString());

        // In a tick chart each tick is its own bar, even when two ticks carry the same timestamp.
        ChartStreamManager.ChartStream ticks = stream(ChartType.TICK, PriceType.BID);
        tick(ticks, "2024.05.14.10.05.00", "150.000");
        tick(ticks, "2024.05.14.10.05.00", "150.001");
        assertEquals(2, ticks.primaryBars.toArray().length);
    }

    @Test
    public void longPeriodsCountFromTheStartOfTheTradingDay() {
        // Winter: the trading day starts at 7:00 Tokyo time, so 4-hour candles start at 7, 11, 15…
        app.seasonType = 2;
        // Winter 4-hour starts run 7, 11, 15, 19, 23, 3, so 05:00 on the 16th belongs to the 03:00
        // candle.
        assertStart(ChartType.N240, "2024.01.15.10.59.59", "2024.01.15.07.00.00");
        assertStart(ChartType.N240, "2024.01.15.11.00.00", "2024.01.15.11.00.00");
        assertStart(ChartType.N240, "2024.01.16.05.00.00", "2024.01.16.03.00.00");
        // Eight-hour starts are 7, 15 and 23, so 06:59 on the 15th falls back to 23:00 on the
        // previous date.
        assertStart(ChartType.N480, "2024.01.15.06.59.00", "2024.01.14.23.00.00");
        // A daily candle is labelled with its date at midnight but opens at 7:00, so 06:59:59
        // still belongs to the previous date.
        assertStart(ChartType.DAY, "2024.01.16.06.59.59", "2024.01.15.00.00.00");
        assertStart(ChartType.DAY, "2024.01.16.07.00.00", "2024.01.16.00.00.00");
        // Weekly candles are labelled by Monday. Thursday the 18th maps to Monday the 15th, but
        // 06:00 on that Monday falls before the 7:00 start, so it maps to the week before.
        assertStart(ChartType.WEEK, "2024.01.18.12.00.00", "2024.01.15.00.00.00");
        assertStart(ChartType.WEEK, "2024.01.15.06.00.00", "2024.01.08.00.00.00");
        // Months also turn at the 7:00 start: 06:30 on February 1st is still January.
        assertStart(ChartType.MONTH, "2024.02.01.06.30.00", "2024.01.01.00.00.00");
        assertStart(ChartType.MONTH, "2024.02.01.07.30.00", "2024.02.01.00.00.00");
        // Summer: it starts at 6:00.
        app.seasonType = 1;
        // Summer 4-hour starts run 6, 10, 14 and so on, so 09:59:59 maps to 06:00.
        assertStart(ChartType.N240, "2024.07.15.09.59.59", "2024.07.15.06.00.00");
        // Twelve-hour starts are 6 and 18, so 05:00 falls back to 18:00 on the previous date.
        assertStart(ChartType.N720, "2024.07.15.05.00.00", "2024.07.14.18.00.00");
        assertStart(ChartType.DAY, "2024.07.16.06.00.00", "2024.07.16.00.00.00");
    }

    @Test
    public void aBidAskStreamKeepsBothSidesAndAnAskStreamTheAsk() {
        ChartStreamManager.ChartStream both = stream(ChartType.N1, PriceType.BIDASK);
        tick(both, "2024.05.14.10.00.10", "150.000");
        assertEquals("150.000", both.primaryBars.toArray()[0].close.toPlainString());
        // The secondary series holds the ask, which `tick` builds as bid 150.000 plus 0.003.
        assertEquals("150.003", both.secondaryBars.toArray()[0].close.toPlainString());
        ChartStreamManager.ChartStream ask = stream(ChartType.N1, PriceType.ASK);
        tick(ask, "2024.05.14.10.00.10", "150.000");
        assertEquals("150.003", ask.primaryBars.toArray()[0].close.toPlainString());
        // An ASK stream stores the ask as its primary series and keeps no secondary bars.
        assertEquals(0, ask.secondaryBars.toArray().length);
    }

    // ------------------------------------------------------------------ indicators

    /** Closes oldest first; each candle's high is close + 1 and low close - 1. */
    private static final double[] CLOSES = {100, 102, 101, 103, 106, 104, 105, 108, 107, 110};

    @Test
    public void indicatorsGiveTheTextbookValuesForKnownCandles() {
        List<PriceBar> candles = candles();
        // SMA(3) and EMA(3) of the newest candle.
        assertEquals((110 + 107 + 108) / 3.0, value(TechnicalKind.SMA, candles, 0, 3, 3, 3), 0.0005);
        // The EMA is seeded with the SMA of the three oldest closes, 101, and then smoothed with
        // factor 2/(3+1) = 0.5 up to the newest close, giving 108.3125.
        double ema = (100 + 102 + 101) / 3.0;
        for (int i = 3; i < CLOSES.length; i++) {
            ema += (CLOSES[i] - ema) * 2 / (3 + 1);
        }
        assertEquals(ema, value(TechnicalKind.ESMA, candles, 0, 3, 3, 3), 0.0005);
        // RSI(3), Cutler: sums of the last three moves; Wilder: smoothed averages.
        assertEquals(6.0 / 7 * 100, value(TechnicalKind.RSI, candles, 0, 3, 3, 3, 0), 0.0005);
        // Wilder's RSI is seeded from the first three moves (+2, -1, +2) and smoothed as (prev×2 +
        // move)/3. Cutler's uses only the last three moves (+3, -1, +3), so it is 6/7.
        double up = (2 + 0 + 2) / 3.0, down = (0 + 1 + 0) / 3.0;
        for (int i = 4; i < CLOSES.length; i++) {
            double move = CLOSES[i] - CLOSES[i - 1];
            up = (up * 2 + Math.max(move, 0)) / 3;
            down = (down * 2 + Math.max(-move, 0)) / 3;
        }
        // The fifth parameter picks the RSI method: 0 is Cutler and 1 is Wilder.
        assertEquals(up / (up + down) * 100, value(TechnicalKind.RSI, candles, 0, 3, 3, 3, 1), 0.0005);
        // Stochastics %K(3): close against the 3-candle range; Williams %R(3) likewise.
        assertEquals((110 - 106) / (111.0 - 106) * 100, value(TechnicalKind.STOCHASTICS, candles, 0, 3, 3, 3), 0.0005);
        // The last three candles span lows 106 to highs 111, so %K = 4/5×100 = 80 and %R =
        // -1/5×100 = -20.
        assertEquals((110 - 111) / (111.0 - 106) * 100, value(TechnicalKind.WILLIAMS, candles, 0, 3, 3, 3), 0.0005);
        // ROC(3): close against the close three candles back.
        assertEquals(110 / 105.0 * 100, value(TechnicalKind.ROC, candles, 0, 3, 3, 3), 0.0005);
        // Bollinger(3): mean plus two sample deviations.
        double mean = (110 + 107 + 108) / 3.0;
        // Sample deviation divides by n-1 = 2. The squared deviations sum to about 4.667, giving
        // sd ≈ 1.528.
        double sd = Math.sqrt((Math.pow(110 - mean, 2) + Math.pow(107 - mean, 2) + Math.pow(108 - mean, 2)) / 2);
        TechnicalInfo bollinger = TechnicalKind.BOLLINGERBANDS.createInfo();
        // Only the period is set here. The ×2 width comes from the kind's default parameters.
        bollinger.params.get(0).param = new Dates.DecimalField(3, 0);
        // Results are read as middle at 0, upper at 1 and lower at 2, each at data index 0 for the
        // newest candle.
        List<Result> bands = bollinger.kind.createCalculator(bollinger).calculate(candles, usdJpy);
        assertEquals(mean, bands.get(0).data.get(0).number, 0.0005);
        assertEquals(mean + 2 * sd, bands.get(1).data.get(0).number, 0.0005);
        assertEquals(mean - 2 * sd, bands.get(2).data.get(0).number, 0.0005);
        // Parabolic SAR: the rising start is an uptrend whose SAR begins at the oldest low, 99, so
        // the third candle's SAR is 99 + 0.02 × (103 - 99).
        List<CDecimal> sar = new PARABOLICCalc(0.02, 0.2, 0.02).calculate(candles, usdJpy).get(0).data;
        // The last entry of the SAR output is the one asserted: 99 + 0.08 = 99.08.
        assertEquals(99.08, sar.get(sar.size() - 1).number, 0.0005);
    }

    @Test
    public void indicatorsHoldAtGapsAndFlatWindows() {
        // Heikin-Ashi after a gap: the open is the old bar's midpoint, outside the new range.
        Dates.DateTime time = Dates.parseDateTime("2024.05.14.10.00.00");
        List<PriceBar> gap = new ArrayList<>();
        // Index 0 is the newer bar, so the Heikin-Ashi open comes from the bar at index 1: (100 +
        // 100.5)/2 = 100.25.
        gap.add(new PriceBar(time, price(105), price(106), price(104.5), price(105.5), 1));
        gap.add(new PriceBar(time, price(100), price(101), price(99), price(100.5), 0));
        PriceBar heikin = new HeikinCalc().calculate(gap, usdJpy).get(0).data4.get(0);
        // The open of 100.25 lies below the new bar's low of 104.5, so it becomes the Heikin-Ashi
        // low. The real high of 106 stays the high.
        assertEquals(100.25, heikin.openValue, 0.0005);
        assertEquals(100.25, heikin.lowValue, 0.0005);
        assertEquals(106, heikin.highValue, 0.0005);
        // DMI's ADXR is the mean of the ADX and the ADX adxr candles earlier.
        List<Result> dmi = new DMICalc(3, 3, 2).calculate(candles(), usdJpy);
        // Output 2 is ADX and output 3 is ADXR. With adxr = 2, ADXR pairs index 0 with index 2.
        double adx0 = dmi.get(2).data.get(0).number, adx2 = dmi.get(2).data.get(2).number;
        assertEquals((adx0 + adx2) / 2, dmi.get(3).data.get(0).number, 0.002);
        // A window whose high equals its low still gives a value.
        List<PriceBar> flat = new ArrayList<>();
        // Five identical bars give zero range and zero moves, which exercises the guard paths of
        // each calculator.
        for (int i = 0; i < 5; i++) {
            flat.add(new PriceBar(time, price(100), price(100), price(100), price(100), i));
        }
        // With zero range, %R gives 0, %K gives 100 and Cutler's RSI gives 100, rather than no
        // value.
        assertEquals(0.0, value(TechnicalKind.WILLIAMS, flat, 0, 3, 3, 3), 0.0005);
        assertEquals(100.0, value(TechnicalKind.STOCHASTICS, flat, 0, 3, 3, 3), 0.0005);
        assertEquals(100.0, value(TechnicalKind.RSI, flat, 0, 3, 3, 3, 0), 0.0005);
        // Flat bars give zero directional movement, so DMI's first output is 0.
        assertEquals(0.0, new DMICalc(2, 2, 1).calculate(flat, usdJpy).get(0).data.get(0).number, 0.0005);
    }

    /** A chart whose saved setting has no technicals starts from the default, not from another chart's list. */
    @Test
    public void aChartWithoutSavedTechnicalsGetsItsOwnCopyOfTheDefault() {
        // The empty map means no saved setting, so each instance starts from the init data.
        ChartScreenSetting first = new ChartScreenSetting(new HashMap<>(), ChartScreenSetting.screenInitData01);
        first.individuals[0].technicalList.add(TechnicalKind.SMA);
        ChartScreenSetting next = new ChartScreenSetting(new HashMap<>(), ChartScreenSetting.screenInitData01);
        // A list shared between instances would have carried over the SMA that was added to
        // `first`.
        assertEquals(0, next.individuals[0].technicalList.size());
    }

    // ------------------------------------------------------------------ helpers

    private ChartStreamManager.ChartStream stream(ChartType type, PriceType priceType) {
        // The stream is built directly against the context's manager, outside any subscription.
        ChartStreamManager.ChartStream stream = new ChartStreamManager.ChartStream(app.chartStreamManager,
                new StreamKey(USD_JPY, type, priceType, 400));
        // The state is set to 2 before any tick is fed.
        stream.state = 2;
        return stream;
    }

    private void tick(ChartStreamManager.ChartStream stream, String time, String bid) {
        Dates.DecimalField b = Dates.DecimalField.parse(bid);
        // `BigDecimal` addition keeps three decimal places, so "150.000" becomes "150.003".
        Dates.DecimalField a = Dates.DecimalField.parse(new java.math.BigDecimal(bid).add(new java.math.BigDecimal("0.003")).toPlainString());
        Dates.DateTime t = Dates.parseDateTime(time);
        // Each call wraps one bid/ask pair in its own `PushRecord`. `getStatus` carries the tick
        // time used for bucketing.
        stream.onTick(new PushClient.PushRecord() {
            public CurrencyPair getSymbol() {
                return usdJpy;
            }

            public Dates.DecimalField getRateB() {
                return b;
            }

            public Dates.DecimalField getRateA() {
                return a;
            }

            public Dates.DateTime getStatus() {
                return t;
            }

            public long getTimestamp() {
                return 0;
            }
        });
    }

    private void assertStart(ChartType type, String time, String start) {
        // The message names the chart type and input time, so a failure points to the exact case.
        assertEquals(type + " " + time, start, app.chartStreamManager.periodStart(type, Dates.parseDateTime(time)).toDotString());
    }

    private static void assertBar(PriceBar bar, String time, String open, String high, String low, String close) {
        assertEquals(time, bar.time.toDotString());
        assertEquals(open, bar.open.toPlainString());
        assertEquals(high, bar.high.toPlainString());
        assertEquals(low, bar.low.toPlainString());
        assertEquals(close, bar.close.toPlainString());
    }

    /** The candles newest first, as the chart holds them. */
    private static List<PriceBar> candles() {
        List<PriceBar> list = new ArrayList<>();
        for (int i = 0; i < CLOSES.length; i++) {
            // Candle i is stamped 10:0i, one minute apart, with the oldest at 10:00.
            Dates.DateTime time = Dates.parseDateTime(String.format("2024.05.14.10.%02d.00", i));
            // Each open is the previous close. The first candle opens at its own close of 100, so
            // its low is 99.
            list.add(new PriceBar(time, price(i == 0 ? CLOSES[0] : CLOSES[i - 1]), price(CLOSES[i] + 1),
                    price(CLOSES[i] - 1), price(CLOSES[i]), i));
        }
        // Reversal puts the newest candle (10:09, close 110) at index 0.
        Collections.reverse(list);
        return list;
    }

    private static Dates.DecimalField price(double value) {
        // Scale 3 matches the pair's `decimalEffectiveDigit`.
        return Dates.DecimalField.of(value, 3);
    }

    /** The kind's first output at the candle index, with its leading parameters set. */
    private double value(TechnicalKind kind, List<PriceBar> candles, int index, int... params) {
        TechnicalInfo info = kind.createInfo();
        for (int i = 0; i < params.length; i++) {
            // Parameters are filled in order from index 0 as whole numbers at scale 0. Any later
            // ones keep the kind's defaults.
            info.params.get(i).param = new Dates.DecimalField(params[i], 0);
        }
        // Only the first `Result` is read, so this helper cannot check secondary outputs such as
        // the bands.
        CDecimal result = kind.createCalculator(info).calculate(candles, usdJpy).get(0).data.get(index);
        return result.number;
    }
}
