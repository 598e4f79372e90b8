// Stand-in trading server (test source root): the market it keeps — currency pairs, a rate per pair
// that moves on each tick, the rate path the charts are built from, and the business calendar.
package jp.ralvovik.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Market {
    static final ZoneId JST = ZoneId.of("Asia/Tokyo");
    static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy.MM.dd.HH.mm.ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy.MM.dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH.mm");
    private static final Pattern NUMBERS = Pattern.compile("\\d+");

    /** One currency pair: its master data, its current rate and the path of its bid. */
    static final class Pair {
        final int code;
        final String text;
        final int sequence;
        final int digits;
        final int pipDigits;
        final long lotAmount = 10000;
        final long spread;
        final int yenPair;
        final long swapBuy;
        final long swapSell;
        long buyMargin;
        long sellMargin;

        long bid;
        long seq;
        LocalDateTime calcTime;
        long open, high, low, prevClose, prevHigh, prevLow;
        LocalDateTime highTime, lowTime;

        long[] times = new long[1024];
        long[] bids = new long[1024];
        long[] seqs = new long[1024];
        int size;

        Pair(int code, String text, int sequence, int digits, long spread, int yenPair, long swapBuy, long swapSell) {
            this.code = code;
            this.text = text;
            this.sequence = sequence;
            this.digits = digits;
            this.pipDigits = digits - 1;
            this.spread = spread;
            this.yenPair = yenPair;
            this.swapBuy = swapBuy;
            this.swapSell = swapSell;
        }

        long ask() {
            return bid + spread;
        }

        /** Points in one pip, e.g. 10 for a pair quoted to 3 decimals with the pip at 2. */
        long pip() {
            return (long) Math.pow(10, digits - pipDigits);
        }

        String price(long points) {
            return BigDecimal.valueOf(points, digits).toPlainString();
        }

        BigDecimal decimal(long points) {
            return BigDecimal.valueOf(points, digits);
        }

        void append(long epochSecond, long bidPoints, long seqNo) {
            if (size == times.length) {
                times = Arrays.copyOf(times, size * 2);
                bids = Arrays.copyOf(bids, size * 2);
                seqs = Arrays.copyOf(seqs, size * 2);
            }
            times[size] = epochSecond;
            bids[size] = bidPoints;
            seqs[size] = seqNo;
            size++;
        }
    }

    /** One bar of a chart, prices in points. */
    static final class Bar {
        LocalDateTime time;
        long open, high, low, close, seq;
    }

    final Map<Integer, Pair> pairs = new LinkedHashMap<>();
    final Clock clock;
    final Random random;
    final BigDecimal alertRatio = new BigDecimal("1.0");
    final BigDecimal lossCutRatio = new BigDecimal("0.5");
    LocalDate tradeDate;
    long seqCounter = 0;
    long idCounter = 0;
    /** Swap points fixed at each rollover: trade date → pair code → {dayCount, swapBuy, swapSell, price}. */
    final Map<LocalDate, Map<Integer, long[]>> swapLog = new LinkedHashMap<>();

    Market(Clock clock, long seed) {
        this.clock = clock;
        this.random = new Random(seed);
        add(new Pair(2001, "USD/JPY", 1, 3, 3, 0, 150, -180), "150.000");
        add(new Pair(2002, "EUR/JPY", 2, 3, 5, 0, 90, -120), "162.000");
        add(new Pair(2003, "GBP/JPY", 3, 3, 9, 0, 160, -200), "190.000");
        add(new Pair(2004, "AUD/JPY", 4, 3, 6, 0, 60, -90), "98.000");
        add(new Pair(2005, "NZD/JPY", 5, 3, 9, 0, 50, -80), "90.000");
        add(new Pair(2006, "CAD/JPY", 6, 3, 12, 0, 70, -100), "110.000");
        add(new Pair(2007, "EUR/USD", 7, 5, 4, 2001, -90, 60), "1.08000");
        this.tradeDate = tradeDateAt(now());
        for (Pair p : pairs.values()) {
            p.buyMargin = p.sellMargin = marginPerLot(p);
            history(p);
        }
    }

    private void add(Pair p, String initial) {
        p.bid = new BigDecimal(initial).movePointRight(p.digits).longValueExact();
        pairs.put(p.code, p);
    }

    LocalDateTime now() {
        return LocalDateTime.now(clock.withZone(JST)).truncatedTo(ChronoUnit.SECONDS);
    }

    static long epoch(LocalDateTime t) {
        return t.atZone(JST).toEpochSecond();
    }

    static LocalDateTime local(long epochSecond) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), JST);
    }

    String nextId(String prefix) {
        return prefix + (++idCounter);
    }

    /** 1 while New York keeps summer time (the trading day then starts at 06:00 Tokyo), else 2. */
    int seasonType() {
        return NEW_YORK.getRules().isDaylightSavings(clock.instant()) ? 1 : 2;
    }

    /** The date the trading day holding t started on; a weekend belongs to Friday's day. */
    static LocalDate tradeDateAt(LocalDateTime t) {
        boolean summer = NEW_YORK.getRules().isDaylightSavings(t.atZone(JST).toInstant());
        LocalDate d = t.minusHours(summer ? 6 : 7).toLocalDate();
        while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY) {
            d = d.minusDays(1);
        }
        return d;
    }

    static LocalDate nextBusinessDay(LocalDate d) {
        LocalDate n = d.plusDays(1);
        while (n.getDayOfWeek() == DayOfWeek.SATURDAY || n.getDayOfWeek() == DayOfWeek.SUNDAY) {
            n = n.plusDays(1);
        }
        return n;
    }

    /** Required margin for one lot: 4% of the notional in yen at the opening rate, rounded up to 100 yen. */
    private long marginPerLot(Pair p) {
        BigDecimal notional = p.decimal(p.bid).multiply(BigDecimal.valueOf(p.lotAmount)).multiply(yenRate(p));
        return notional.multiply(new BigDecimal("0.04")).divide(BigDecimal.valueOf(100), 0, RoundingMode.CEILING).longValue() * 100;
    }

    /** Yen value of one unit of the quote currency (1 for yen-quoted pairs, else the mid rate of the yen pair). */
    BigDecimal yenRate(Pair p) {
        if (p.yenPair == 0) {
            return BigDecimal.ONE;
        }
        Pair y = pairs.get(p.yenPair);
        return y.decimal(y.bid + y.spread / 2);
    }

    /** Builds the rate path behind the current rate: hourly points for three years, then one a minute for two weeks. */
    private void history(Pair p) {
        long now = epoch(now());
        double sigma = p.bid * 0.006 / Math.sqrt(86400);
        List<long[]> points = new ArrayList<>();
        long t = now;
        double price = p.bid;
        long minuteEnd = now - 14L * 86400;
        long start = now - 3L * 365 * 86400;
        while (t > start) {
            long dt = t > minuteEnd ? 60 : 3600;
            points.add(new long[]{t, Math.round(price)});
            double revert = (p.bid - price) * dt / (90.0 * 86400);
            price = price - random.nextGaussian() * sigma * Math.sqrt(dt) + revert;
            price = Math.max(price, p.bid * 0.5);
            t -= dt;
        }
        for (int i = points.size() - 1; i > 0; i--) {
            p.append(points.get(i)[0], points.get(i)[1], 0);
        }
        p.seq = ++seqCounter;
        p.calcTime = now();
        p.append(now, p.bid, p.seq);
        // Today's open/high/low and the previous day's close/high/low from the path.
        LocalDate today = tradeDate;
        LocalDate yesterday = null;
        p.open = p.high = p.low = p.bid;
        p.highTime = p.lowTime = p.calcTime;
        p.prevClose = p.prevHigh = p.prevLow = Long.MIN_VALUE;
        for (int i = p.size - 1; i >= 0; i--) {
            LocalDateTime at = local(p.times[i]);
            LocalDate d = tradeDateAt(at);
            long b = p.bids[i];
            if (d.equals(today)) {
                p.open = b;
                if (b > p.high) { p.high = b; p.highTime = at; }
                if (b < p.low) { p.low = b; p.lowTime = at; }
            } else {
                if (yesterday == null) {
                    yesterday = d;
                    p.prevClose = p.prevHigh = p.prevLow = b;
                } else if (!d.equals(yesterday)) {
                    break;
                }
                p.prevHigh = Math.max(p.prevHigh, b);
                p.prevLow = Math.min(p.prevLow, b);
            }
        }
        if (yesterday == null) {
            p.prevClose = p.prevHigh = p.prevLow = p.open;
        }
    }

    /** Moves every pair one random step; returns the pairs in their order. */
    List<Pair> tick() {
        List<Pair> moved = new ArrayList<>();
        for (Pair p : pairs.values()) {
            double sigma = p.bid * 0.006 / Math.sqrt(86400);
            long step = Math.round(random.nextGaussian() * sigma * 1.5);
            move(p, Math.max(p.bid + step, 1));
            moved.add(p);
        }
        return moved;
    }

    void move(Pair p, long bid) {
        p.bid = bid;
        p.seq = ++seqCounter;
        p.calcTime = now();
        if (bid > p.high) { p.high = bid; p.highTime = p.calcTime; }
        if (bid < p.low) { p.low = bid; p.lowTime = p.calcTime; }
        p.append(epoch(p.calcTime), bid, p.seq);
    }

    /** Starts the next trading day: the day's figures roll and the swap points of the day are fixed. */
    void rollover() {
        LocalDate next = nextBusinessDay(tradeDate);
        long days = ChronoUnit.DAYS.between(tradeDate, next);
        Map<Integer, long[]> log = new LinkedHashMap<>();
        for (Pair p : pairs.values()) {
            log.put(p.code, new long[]{days, p.swapBuy * days, p.swapSell * days, p.bid});
            p.prevClose = p.bid;
            p.prevHigh = p.high;
            p.prevLow = p.low;
            p.open = p.high = p.low = p.bid;
            p.highTime = p.lowTime = now();
        }
        swapLog.put(tradeDate, log);
        tradeDate = next;
    }

    /**
     * Bars of the pair, newest first, built from its path. barSeconds: 0 one bar per point, -1 day,
     * -2 week, -3 month, otherwise the bar length in seconds (counted from the start of the trading day,
     * 07:00 Tokyo or 06:00 in New York summer time).
     */
    List<Bar> bars(Pair p, long barSeconds, boolean ask, int count) {
        List<Bar> out = new ArrayList<>();
        long add = ask ? p.spread : 0;
        Bar bar = null;
        long key = Long.MIN_VALUE;
        for (int i = p.size - 1; i >= 0; i--) {
            long t = p.times[i];
            long price = p.bids[i] + add;
            long k;
            LocalDateTime start;
            if (barSeconds == 0) {
                k = i;
                start = local(t);
            } else if (barSeconds > 0) {
                Instant at = Instant.ofEpochSecond(t);
                long off = JST.getRules().getOffset(at).getTotalSeconds() - (NEW_YORK.getRules().isDaylightSavings(at) ? 6 : 7) * 3600L;
                k = Math.floorDiv(t + off, barSeconds) * barSeconds - off;
                start = local(k);
            } else {
                LocalDate d = tradeDateAt(local(t));
                if (barSeconds == -2) {
                    d = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                } else if (barSeconds == -3) {
                    d = d.withDayOfMonth(1);
                }
                k = d.toEpochDay();
                start = d.atStartOfDay();
            }
            if (bar == null || k != key) {
                if (out.size() == count) {
                    break;
                }
                bar = new Bar();
                bar.time = start;
                bar.close = bar.high = bar.low = bar.open = price;
                bar.seq = p.seqs[i];
                key = k;
                out.add(bar);
            }
            bar.open = price;
            bar.high = Math.max(bar.high, price);
            bar.low = Math.min(bar.low, price);
        }
        return out;
    }

    // ---- text formats shared by the server ----

    static String dateTime(LocalDateTime t) {
        return t == null ? "" : DATE_TIME.format(t);
    }

    static String date(LocalDate d) {
        return d == null ? "" : DATE.format(d);
    }

    static String time(LocalTime t) {
        return t == null ? "" : TIME.format(t);
    }

    /** Reads the numbers of a date or date-time in any separator style ("2024.05.01.09.30.00", "2024/05"). */
    static int[] numbers(String s) {
        if (s == null) {
            return new int[0];
        }
        Matcher m = NUMBERS.matcher(s);
        List<Integer> list = new ArrayList<>();
        while (m.find()) {
            list.add(Integer.parseInt(m.group()));
        }
        int[] r = new int[list.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = list.get(i);
        }
        return r;
    }

    static LocalDateTime parseDateTime(String s, boolean endOfRange) {
        int[] n = numbers(s);
        if (n.length < 3) {
            return null;
        }
        LocalDate d = LocalDate.of(n[0], n[1], n[2]);
        if (n.length < 5) {
            return endOfRange ? d.atTime(LocalTime.MAX) : d.atStartOfDay();
        }
        return d.atTime(n[3], n[4], n.length > 5 ? n[5] : (endOfRange ? 59 : 0));
    }

    static LocalDate parseDate(String s) {
        int[] n = numbers(s);
        return n.length < 3 ? null : LocalDate.of(n[0], n[1], n[2]);
    }

    static LocalTime parseTime(String s) {
        int[] n = numbers(s);
        return n.length < 2 ? null : LocalTime.of(n[0], n[1]);
    }
}
