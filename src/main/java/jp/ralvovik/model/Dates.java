/*
 * The value types and their server-text parsing share a few private helpers: numbers splits dotted
 * text into non-negative ints, strictCalendar rejects fields that name no real Japan-time moment,
 * and toInt backs every parseCode. DateTime holds fields recomputed from an instant, while
 * DateField, TimeField and YearMonth are plain field holders whose parse methods validate and
 * whose constructors do not. JsonReader reads a key as text and passes it to one of these parsers,
 * so a missing key and bad text both come back as null. Each coded enum pairs its codes with
 * labels and looks them up with fromCode, which returns null for an unknown code.
 */
package jp.ralvovik.model;

import android.content.pm.ActivityInfo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The value types of the model: prices and amounts, dates and times (Japan time), the coded
 * enumerations exchanged with the server and the reader that turns server JSON into them.
 * The server writes dates as yyyy.MM.dd, times as HH.mm (or HH.mm.ss), date-times as
 * yyyy.MM.dd.HH.mm.ss and months as yyyy.MM. Every parse method gives null for null, empty or
 * unparsable text.
 */
public final class Dates {

    /**
     * Looked up once and shared; every calendar made here uses it, so the fields of all value
     * types are in Japan time whatever the device zone.
     */
    private static final TimeZone JAPAN = TimeZone.getTimeZone("Japan");

    private Dates() {
    }

    /**
     * A new Calendar on every call, set to the current time in Japan, so a caller may change it
     * freely.
     */
    private static Calendar newCalendar() {
        return Calendar.getInstance(JAPAN, Locale.JAPAN);
    }

    /** The dot-separated numbers of a server text, or null when a part is not a number. */
    private static int[] numbers(String text, int minParts, int maxParts) {
        if (text == null) {
            return null;
        }
        // The -1 limit keeps empty trailing parts, so text ending in a dot, such as "12.30.", has
        // an empty last part and is rejected instead of being read as "12.30".
        String[] parts = text.trim().split("\\.", -1);
        // A part count outside the range fails: parseDateTime accepts 5 or 6 parts, so a bare
        // three-part date gives null there.
        if (parts.length < minParts || parts.length > maxParts) {
            return null;
        }
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            Integer n = toInt(parts[i]);
            // Negative parts are refused even though toInt accepts a sign, so "12.-5" gives null.
            if (n == null || n < 0) {
                return null;
            }
            result[i] = n;
        }
        return result;
    }

    /**
     * Trims and then parses; a leading sign is accepted here, and range checks are left to the
     * callers.
     */
    private static Integer toInt(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** A strict Japan-time calendar of the given fields, or null when they name no real moment. */
    private static Calendar strictCalendar(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = newCalendar();
        // clear() drops the current time, so every field not set below, milliseconds included, is
        // zero.
        cal.clear();
        // Non-lenient, so an out-of-range field such as month 13, hour 24 or day 31 of a 30-day
        // month makes getTimeInMillis throw instead of rolling over.
        cal.setLenient(false);
        cal.set(year, month - 1, day, hour, minute, second);
        try {
            // Forces the fields to be computed, which is when the strict check happens.
            cal.getTimeInMillis();
        } catch (IllegalArgumentException ex) {
            return null;
        }
        // Back to lenient, so the callers' later add and set calls roll over normally.
        cal.setLenient(true);
        return cal;
    }

    public static DateTime parseDateTime(String text) {
        int[] n = numbers(text, 5, 6);
        if (n == null) {
            return null;
        }
        // The seconds default to 0 when the text has only five parts.
        Calendar cal = strictCalendar(n[0], n[1], n[2], n[3], n[4], (n.length > 5) ? n[5] : 0);
        return (cal != null) ? new DateTime(cal) : null;
    }

    public static YearMonth parseYearMonth(String text) {
        int[] n = numbers(text, 2, 2);
        // Only the month is range-checked; any non-negative year passes.
        return (n != null && n[1] >= 1 && n[1] <= 12) ? new YearMonth(n[0], n[1]) : null;
    }

    /** The time of day is added to the date, so hours or minutes out of range carry over. */
    public static DateTime combine(DateField date, TimeField time) {
        // Starts at midnight of the date; because the calendar is lenient, hour 24 with minute 0
        // lands on 0:00 of the next day.
        Calendar cal = toCalendar(date);
        cal.set(Calendar.HOUR_OF_DAY, time.hour);
        cal.set(Calendar.MINUTE, time.minute);
        cal.set(Calendar.SECOND, time.second);
        return new DateTime(cal);
    }

    /** The device clock's time of day in Japan. */
    public static TimeField currentTime() {
        Calendar cal = newCalendar();
        // Seconds are kept and milliseconds are dropped.
        return new TimeField(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    public static DateTime fromCalendar(Calendar cal) {
        // Only the calendar's instant is used; its zone and leniency do not affect the result.
        return new DateTime(cal);
    }

    /** Midnight (Japan) at the start of the day. */
    public static Calendar toCalendar(DateField date) {
        Calendar cal = newCalendar();
        // Clearing first makes the milliseconds zero; the calendar stays lenient, so a DateField
        // with day 32 rolls into the next month.
        cal.clear();
        cal.set(date.year, date.month - 1, date.day, 0, 0, 0);
        return cal;
    }

    public static Calendar toCalendar(DateTime dateTime) {
        Calendar cal = newCalendar();
        // A fresh calendar each time, so callers such as periodStart may modify it without
        // touching the DateTime.
        cal.setTimeInMillis(dateTime.epochMillis);
        return cal;
    }

    public static String padTwo(int value) {
        // Locale.US keeps ASCII digits; values of three or more digits are not cut, so 123 stays
        // "123".
        return String.format(Locale.US, "%02d", value);
    }

    // ---------------------------------------------------------------------------------------
    // Values

    /** A fixed-point decimal: unscaled × 10^-scale. "80.000" is unscaled 80000 at scale 3. */
    public static final class DecimalField {
        /**
         * The value is unscaled × 10^-scale; of and parse never produce a negative scale, but the
         * public constructor takes any scale.
         */
        public final long unscaled;
        public final int scale;

        public DecimalField(long unscaled, int scale) {
            this.unscaled = unscaled;
            this.scale = scale;
        }

        private static DecimalField of(BigDecimal value) {
            // BigDecimal gives a negative scale for exponent forms such as "1E+3" (unscaled 1,
            // scale -3); this rewrites it as unscaled 1000 at scale 0.
            if (value.scale() < 0) {
                value = value.setScale(0);
            }
            return new DecimalField(value.unscaledValue().longValue(), value.scale());
        }

        /** The scale is the number of digits after the point, e.g. "-50.000" is -50000 at 3. */
        public static DecimalField parse(String text) {
            if (text == null) {
                return null;
            }
            try {
                // BigDecimal accepts exponent forms, so "1.5E-2" becomes 0.015, unscaled 15 at
                // scale 3; empty or non-numeric text throws and gives null.
                return of(new BigDecimal(text.trim()));
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        /** Rounded half up to the given number of decimals. */
        public static DecimalField of(double value, int scale) {
            // BigDecimal.valueOf goes through Double.toString, so 150.1255 is taken as written and
            // rounds to 150.126 at scale 3 rather than to a nearby binary value.
            return of(BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP));
        }

        public DecimalField withScale(int newScale) {
            // Widening pads with zeros (80.5 at scale 3 is 80.500, unscaled 80500); narrowing
            // rounds half up, away from zero, so -1.2345 at scale 3 is -1.235.
            return of(toBigDecimal().setScale(newScale, RoundingMode.HALF_UP));
        }

        public BigDecimal toBigDecimal() {
            // Built anew from unscaled and scale on every call; the conversions, comparisons and
            // texts all go through it.
            return BigDecimal.valueOf(unscaled, scale);
        }

        public double toDouble() {
            // The nearest double, so digits beyond what a double holds are lost.
            return toBigDecimal().doubleValue();
        }

        /** The integral part; the fraction is dropped. */
        public long toLong() {
            // Truncates toward zero, so -1.9 gives -1.
            return toBigDecimal().longValue();
        }

        /** The digits as written, without the point: 0.250 gives 250. */
        public long toUnscaledAtScale() {
            // The digits depend on the scale: 0.25 at scale 2 gives 25, and at scale 3 gives 250.
            return unscaled;
        }

        public int comparePrice(DecimalField other) {
            // Compares numeric value only and ignores the scale, so 1.50 and 1.5 compare equal.
            return toBigDecimal().compareTo(other.toBigDecimal());
        }

        public DecimalField max(DecimalField other) {
            // On a tie this instance is returned, keeping its own scale; min does the same.
            return (comparePrice(other) >= 0) ? this : other;
        }

        public DecimalField min(DecimalField other) {
            return (comparePrice(other) <= 0) ? this : other;
        }

        /** The plain decimal at its scale, e.g. "150.125"; this is the form sent to the server. */
        @Override
        public String toString() {
            // Keeps the trailing zeros of the scale and never uses exponent notation: unscaled
            // 80000 at scale 3 prints "80.000".
            return toBigDecimal().toPlainString();
        }

        /**
         * This method and the next five all return the same text as toString.
         */
        public String toPlainString() {
            return toString();
        }

        public String toText() {
            return toString();
        }

        public String toPriceString() {
            return toString();
        }

        public String format() {
            return toString();
        }

        public String toDisplayString() {
            return toString();
        }

        public String getDisplayValue() {
            return toString();
        }

        /** With thousands separators, e.g. "1,234.5". */
        public String toGroupedString() {
            // The scale sets the number of decimals in the pattern, e.g. "%,.1f"; at scale 0 no
            // point is printed, so 10000 at scale 0 gives "10,000".
            return String.format(Locale.JAPAN, "%,." + scale + "f", toBigDecimal());
        }

        /**
         * Both this and toDisplayText return toGroupedString's text.
         */
        public String formatDecimal() {
            return toGroupedString();
        }

        public String toDisplayText() {
            return toGroupedString();
        }
    }

    /** A whole number: lots, yen amounts, flags, versions. */
    public static final class IntField implements Serializable {
        /**
         * IntField is the only Serializable value type here; the fixed id lets serialized
         * instances load while the class stays compatible.
         */
        private static final long serialVersionUID = 1L;

        public final long value;

        public IntField(long value) {
            this.value = value;
        }

        public IntField(int value) {
            // Widens the int, so both constructors store the same long.
            this((long) value);
        }

        public static IntField parse(String text) {
            if (text == null) {
                return null;
            }
            try {
                // Whole numbers only: "1.5" and grouped text such as "1,000" fail and give null,
                // while surrounding spaces are trimmed.
                return new IntField(Long.parseLong(text.trim()));
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        public int toInt() {
            // Narrowing cast: a value outside the int range keeps only its low 32 bits.
            return (int) value;
        }

        public int compareAmount(IntField other) {
            return Long.compare(value, other.value);
        }

        @Override
        public String toString() {
            // Plain digits, with a minus sign when negative and no grouping; describe returns the
            // same text.
            return Long.toString(value);
        }

        public String describe() {
            return toString();
        }

        /** With thousands separators, e.g. "10,000". */
        public String toGroupedString() {
            // Japan-locale grouping, so -1234 gives "-1,234"; the five aliases below all return
            // this text.
            return String.format(Locale.JAPAN, "%,d", value);
        }

        public String formatAmount() {
            return toGroupedString();
        }

        public String format() {
            return toGroupedString();
        }

        public String toDisplayText() {
            return toGroupedString();
        }

        public String toDisplayString() {
            return toGroupedString();
        }

        public String toQtyString() {
            return toGroupedString();
        }
    }

    /** A calendar date; month is 1 to 12. */
    public static final class DateField {
        public final int year;
        public final int month;
        public final int day;

        /**
         * No validation here; parse is the checked path.
         */
        public DateField(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /** yyyy.MM.dd */
        public static DateField parse(String text) {
            int[] n = numbers(text, 3, 3);
            // Impossible days, such as day 30 of month 2, fail the strict calendar and give null.
            if (n == null || strictCalendar(n[0], n[1], n[2], 0, 0, 0) == null) {
                return null;
            }
            return new DateField(n[0], n[1], n[2]);
        }

        public DateField plusDays(int days) {
            // Lenient calendar arithmetic: adding 1 to the last day of a month gives the first of
            // the next month, and negative days go back.
            Calendar cal = toCalendar(this);
            cal.add(Calendar.DAY_OF_MONTH, days);
            // Read back through DateTime, so the fields are the normalized Japan-time ones.
            return new DateTime(cal).toDateDay();
        }

        public int compareDate(DateField other) {
            // Orders by year, then month, then day, with a negative, zero or positive result like
            // compareTo.
            int c = Integer.compare(year, other.year);
            if (c == 0) {
                c = Integer.compare(month, other.month);
            }
            return (c != 0) ? c : Integer.compare(day, other.day);
        }

        public YearMonth toYearMonth() {
            return new YearMonth(year, month);
        }

        /** yyyy.MM.dd, the server form. */
        public String toDotString() {
            // Zero-padded with Locale.US digits; DateField.parse reads this form back.
            return String.format(Locale.US, "%04d.%02d.%02d", year, month, day);
        }

        /** yyyy/MM/dd */
        public String toSlashString() {
            return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
        }

        public String toDateString() {
            return toSlashString();
        }

        /** MM/dd */
        public String toMonthDayString() {
            return String.format(Locale.US, "%02d/%02d", month, day);
        }

        /** M/d */
        public String toShortString() {
            // No padding, so single-digit months and days stay one character.
            return month + "/" + day;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DateField)) {
                return false;
            }
            DateField d = (DateField) o;
            return year == d.year && month == d.month && day == d.day;
        }

        @Override
        public int hashCode() {
            // Packs the fields as the decimal digits yyyyMMdd, consistent with equals; valid dates
            // never share a hash.
            return (year * 100 + month) * 100 + day;
        }
    }

    /** A time of day, 24-hour. */
    public static final class TimeField {
        public final int hour;
        public final int minute;
        public final int second;

        public TimeField(int hour, int minute, int second) {
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }

        /** HH.mm or HH.mm.ss */
        static TimeField parse(String text) {
            int[] n = numbers(text, 2, 3);
            // Hour 24, minute 60 and second 60 are rejected; the optional third part is checked
            // only when present.
            if (n == null || n[0] > 23 || n[1] > 59 || (n.length > 2 && n[2] > 59)) {
                return null;
            }
            return new TimeField(n[0], n[1], (n.length > 2) ? n[2] : 0);
        }

        /** HH:mm */
        public String format() {
            // The seconds are left out; toString includes them.
            return padTwo(hour) + ":" + padTwo(minute);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TimeField)) {
                return false;
            }
            TimeField t = (TimeField) o;
            return hour == t.hour && minute == t.minute && second == t.second;
        }

        @Override
        public int hashCode() {
            // Seconds of the day, distinct for every valid time.
            return (hour * 60 + minute) * 60 + second;
        }

        @Override
        public String toString() {
            return padTwo(hour) + ":" + padTwo(minute) + ":" + padTwo(second);
        }
    }

    /** An instant with its Japan-time fields; month is 1 to 12. */
    public static final class DateTime {
        public final int year;
        public final int month;
        public final int day;
        public final int hour;
        public final int minute;
        public final int second;
        public final int weekOfYear;
        /** Milliseconds since the epoch. */
        public final long epochMillis;

        /**
         * Only the instant is taken from source: a fresh Japan calendar recomputes every field, so
         * a source in another zone still yields Japan-time fields, and later changes to source do
         * not affect this object.
         */
        public DateTime(Calendar source) {
            Calendar cal = newCalendar();
            cal.setTimeInMillis(source.getTimeInMillis());
            this.year = cal.get(Calendar.YEAR);
            this.month = cal.get(Calendar.MONTH) + 1;
            this.day = cal.get(Calendar.DAY_OF_MONTH);
            this.hour = cal.get(Calendar.HOUR_OF_DAY);
            this.minute = cal.get(Calendar.MINUTE);
            this.second = cal.get(Calendar.SECOND);
            // Week numbering follows the Japan-locale calendar's first-day-of-week and
            // minimal-days rules.
            this.weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
            this.epochMillis = cal.getTimeInMillis();
        }

        public DateField toDateDay() {
            // The date part in Japan time, which can differ from the UTC date of the same instant.
            return new DateField(year, month, day);
        }

        public TimeField toTimeOfDay() {
            return new TimeField(hour, minute, second);
        }

        public YearMonth toYearMonth() {
            return new YearMonth(year, month);
        }

        public int compareTime(DateTime other) {
            return Long.compare(epochMillis, other.epochMillis);
        }

        /** yyyy.MM.dd.HH.mm.ss, the server form; parseDateTime reads it back. */
        public String toDotString() {
            // Zero-padded, and the seconds are always written, so parseDateTime reads all six
            // parts back.
            return toDateDay().toDotString() + "." + padTwo(hour) + "." + padTwo(minute) + "." + padTwo(second);
        }

        public String format() {
            return toDotString();
        }

        /** yyyy/MM/dd HH:mm:ss */
        public String toSlashString() {
            // Uses TimeField.toString, so the seconds are shown.
            return toDateDay().toSlashString() + " " + toTimeOfDay();
        }

        /** yyyy/MM/dd HH:mm */
        public String toDisplayString() {
            // Uses TimeField.format, so the seconds are dropped.
            return toDateDay().toSlashString() + " " + toTimeOfDay().format();
        }

        public String toDateTimeString() {
            return toDisplayString();
        }

        /** MM/dd HH:mm */
        public String toShortString() {
            return toDateDay().toMonthDayString() + " " + toTimeOfDay().format();
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode use only the instant and agree with each other; the derived
            // fields always follow from it.
            return (o instanceof DateTime) && ((DateTime) o).epochMillis == epochMillis;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(epochMillis);
        }
    }

    public static final class YearMonth {
        public final int year;
        public final int month;

        /**
         * No range check; parseYearMonth is the checked path. Compare values with compareMonth,
         * since equals is the identity test inherited from Object.
         */
        public YearMonth(int year, int month) {
            this.year = year;
            this.month = month;
        }

        public int compareMonth(YearMonth other) {
            int c = Integer.compare(year, other.year);
            return (c != 0) ? c : Integer.compare(month, other.month);
        }

        /** The first day of the month. */
        public DateField toDateDay() {
            // Always day 1, which exists in every month.
            return new DateField(year, month, 1);
        }

        /** yyyy.MM */
        public String toDotString() {
            return String.format(Locale.US, "%04d.%02d", year, month);
        }

        /** yyyy/MM */
        public String toSlashString() {
            return String.format(Locale.US, "%04d/%02d", year, month);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Reader

    /**
     * Reads values from json on every call; set json (and source, which resolves symbol codes)
     * before calling a getter. The same reader may be pointed at one object after another.
     */
    public static final class JsonReader {
        /**
         * Public and mutable: the getters read whatever json holds at call time, and a null json
         * makes every getter throw NullPointerException.
         */
        public JSONObject json;
        /**
         * Needed only by getCurrencyPair.
         */
        public AppContext source;

        public JsonReader() {
        }

        /** null when the key is missing. */
        public String optStringValue(String key) {
            // The null fallback is what lets the parsers below return null for a missing key.
            return json.optString(key, null);
        }

        public int optIntOr(String key, int def) {
            return json.optInt(key, def);
        }

        public long optLongValue(String key) {
            // 0 when the key is missing or its value cannot be read as a number.
            return json.optLong(key, 0L);
        }

        public boolean optBooleanOr(String key, boolean def) {
            return json.optBoolean(key, def);
        }

        public IntField getAmount(String key) {
            // The text is parsed as a whole number; a missing key or text such as "1.5" gives
            // null.
            return IntField.parse(optStringValue(key));
        }

        public DecimalField getPrice(String key) {
            return DecimalField.parse(optStringValue(key));
        }

        /** Rescaled to the pair's decimal digits. */
        public DecimalField getScaledPrice(String key, CurrencyPair cp) {
            DecimalField price = getPrice(key);
            // Rounds half up or pads to the pair's digit count, so "150.1" with 3 digits becomes
            // 150.100; cp must not be null when the price is present.
            return (price != null) ? price.withScale(cp.decimalEffectiveDigit) : null;
        }

        public CurrencyPair getCurrencyPair(String key) {
            // The code text is trimmed and parsed as an int, and the pair comes from source's
            // market data, so source must be set.
            Integer code = toInt(optStringValue(key));
            return (code != null) ? source.marketData.getPairByCode(code) : null;
        }

        public DateTime getDateTimeMinutes(String key) {
            // Accepts five-part text and six-part text with seconds.
            return parseDateTime(optStringValue(key));
        }

        public DateField getDateDay(String key) {
            return DateField.parse(optStringValue(key));
        }

        public TimeField getTimeOfDay(String key) {
            return TimeField.parse(optStringValue(key));
        }

        public BuySellType getBuySellType(String key) {
            // As with the getters below, a missing key, non-numeric text and an unknown code all
            // give null.
            return BuySellType.parseCode(optStringValue(key));
        }

        public OrderType getOrderType(String key) {
            return OrderType.parseCode(optStringValue(key));
        }

        public OrderSubType getOrderSubType(String key) {
            return OrderSubType.parseCode(optStringValue(key));
        }

        public SettlementKind getOrderKind(String key) {
            return SettlementKind.parseCode(optStringValue(key));
        }

        public OrderState getOrderState(String key) {
            return OrderState.parseCode(optStringValue(key));
        }

        public Validity getValidity(String key) {
            return Validity.parseCode(optStringValue(key));
        }

        public ReferenceFlag getReferenceFlag(String key) {
            return ReferenceFlag.parseCode(optStringValue(key));
        }

        public SettlementOrder getSettlementOrder(String key) {
            return SettlementOrder.parseCode(optStringValue(key));
        }

        public PostponeType getPostponeType(String key) {
            return PostponeType.parseCode(optStringValue(key));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Enumerations. Codes sent to or read from the server count from 1 (0 means "all" in the
    // search filters); codes only kept in the app settings count from 0, the settings' default.

    public enum BuySellType {
        /**
         * fromCode returns null for an unknown code, and parseCode also returns null for text that
         * is not an integer; the enums below follow the same pattern.
         */
        BUY(1, "買"),
        SELL(2, "売");

        public final int code;
        public final String label;

        BuySellType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static BuySellType fromCode(int code) {
            for (BuySellType v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static BuySellType parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }

        public static BuySellType opposite(BuySellType side) {
            // Any side that is not BUY, null included, gives BUY.
            return (side == BUY) ? SELL : BUY;
        }
    }

    public enum OrderType {
        /**
         * shortLabel is a one-letter kind (M, L, S, T or C) shared by related types; TSASI and
         * TRISASI both use L.
         */
        NARI(1, "成行", "M", false, false, false),
        SASI(2, "指値", "L", true, false, false),
        CSASI(3, "逆指値", "S", true, false, false),
        TRAIL(4, "トレール", "T", true, true, false),
        TNARI(5, "時間指定成行", "M", true, false, true),
        TSASI(6, "時間指定指値", "L", true, false, true),
        TCSASI(7, "時間指定逆指値", "S", true, false, true),
        /**
         * TRISASI, TRICSASI and TRITRAIL carry the same labels as SASI, CSASI and TRAIL, so they
         * cannot be told apart by label.
         */
        TRISASI(8, "指値", "L", true, false, false),
        TRICSASI(9, "逆指値", "S", true, false, false),
        TRITRAIL(10, "トレール", "T", true, true, false),
        BACSASI(11, "逆指値", "S", true, false, false),
        CPTRIGGER(12, "他通貨指定", "C", false, false, false);

        public final int code;
        public final String label;
        public final String shortLabel;
        /**
         * False only for NARI and CPTRIGGER.
         */
        public final boolean correctable;
        /** A parent leg of an IFD/IFO group of this type cannot be corrected. */
        public final boolean lockedAsParent;
        /**
         * True for TRAIL and TRITRAIL.
         */
        public final boolean trail;
        /**
         * True only for TNARI, TSASI and TCSASI.
         */
        public final boolean timed;

        OrderType(int code, String label, String shortLabel, boolean correctable, boolean trail, boolean timed) {
            this.code = code;
            this.label = label;
            this.shortLabel = shortLabel;
            this.correctable = correctable;
            this.lockedAsParent = trail;
            this.trail = trail;
            this.timed = timed;
        }

        public static OrderType fromCode(int code) {
            for (OrderType v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static OrderType parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }

        /** The execution type shown for a leg, e.g. "指値"; stream legs show "ストリーミング". */
        public static String labelFor(OrderSubType subType, OrderType orderType, BuySellType side) {
            // A stream leg's label wins over its order type; otherwise a null order type gives an
            // empty string.
            if (subType != null && subType.stream) {
                return OrderSubTypeB.STREAM.label;
            }
            return (orderType != null) ? orderType.label : "";
        }

        public static String orderLabel(OrderCache.Order order) {
            // Takes the leg and the type from the order and passes them to labelFor.
            return labelFor(order.getOrderSubId(), order.getOrderType(), order.getBuySellType());
        }
    }

    public enum Validity {
        DAY(1, "当日中", "当日"),
        GTC(2, "期日なし", "無期限"),
        /** Until a date and time. */
        GTD(3, "期日指定", "日時"),
        /** Until the end of a date. */
        GTDD(4, "日付指定", "日付");

        public final int code;
        public final String label;
        public final String shortLabel;

        Validity(int code, String label, String shortLabel) {
            this.code = code;
            this.label = label;
            this.shortLabel = shortLabel;
        }

        public static Validity fromCode(int code) {
            for (Validity v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static Validity parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }
    }

    /** The execution type chosen in the order screens; stream orders are sent as SASI. */
    public enum OrderSubTypeB {
        /**
         * Codes count from 0 like the other settings-only enums; STREAM here is code 1, while
         * OrderSubType.STREAM is code 2.
         */
        NARI(0, "成行", "成行", OrderType.NARI),
        STREAM(1, "ストリーミング", "ストリーミング", OrderType.SASI),
        SASI(2, "指値", "指値", OrderType.SASI),
        CSASI(3, "逆指値", "逆指値", OrderType.CSASI),
        TRAIL(4, "トレール", "トレール", OrderType.TRAIL);

        public final int code;
        public final String label;
        public final String shortLabel;
        public final OrderType orderType;

        OrderSubTypeB(int code, String label, String shortLabel, OrderType orderType) {
            this.code = code;
            this.label = label;
            this.shortLabel = shortLabel;
            // The type sent for this choice; STREAM and SASI both map to OrderType.SASI.
            this.orderType = orderType;
        }

        public static OrderSubTypeB fromCode(int code) {
            for (OrderSubTypeB v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /** The straddle flag (ARI/NASI) and the open/close flags NEW and SETTLEMENT. */
    public enum ReferenceFlag {
        ARI(1, "あり", "有"),
        NASI(2, "なし", "無"),
        NEW(3, "新規", "新規"),
        SETTLEMENT(4, "決済", "決済");

        public final int code;
        public final String label;
        public final String shortLabel;

        ReferenceFlag(int code, String label, String shortLabel) {
            this.code = code;
            this.label = label;
            this.shortLabel = shortLabel;
        }

        public static ReferenceFlag fromCode(int code) {
            for (ReferenceFlag v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static ReferenceFlag parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }
    }

    /** The leg of an order group (orderSubId). */
    public enum OrderSubType {
        /**
         * stream is true for STREAM, IFDSTR and IFOSTR; IFDSTR and IFOSTR reuse the labels of IFD1
         * and IFO1, so only the flag tells them apart.
         */
        NORMAL(1, "通常", false),
        STREAM(2, "ストリーミング", true),
        OCOA(3, "OCO1", false),
        OCOB(4, "OCO2", false),
        IFD1(5, "IF-DONE1", false),
        IFD2(6, "IF-DONE2", false),
        IFDSTR(7, "IF-DONE1", true),
        IFO1(8, "IF-OCO1", false),
        IFO2A(9, "IF-OCO2", false),
        IFO2B(10, "IF-OCO3", false),
        IFOSTR(11, "IF-OCO1", true);

        public final int code;
        public final String label;
        /** A stream leg: executed at the streamed rate within a slippage. */
        public final boolean stream;

        OrderSubType(int code, String label, boolean stream) {
            this.code = code;
            this.label = label;
            this.stream = stream;
        }

        public static OrderSubType fromCode(int code) {
            for (OrderSubType v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static OrderSubType parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }

        public static String displayName(OrderSubType subType) {
            // No sub type shows as an empty string.
            return (subType != null) ? subType.label : "";
        }
    }

    /** The order division (orderDiv). */
    public enum SettlementKind {
        SELLBUY(1, "新規", "新規"),
        CLOSE(2, "決済", "決済"),
        REQUIDATION(3, "強制決済", "強制"),
        /** Sent by the searches when CLOSE is chosen. */
        SEARCHINGCLOSE(4, "決済", "決済");

        public final int code;
        public final String label;
        public final String shortLabel;

        SettlementKind(int code, String label, String shortLabel) {
            this.code = code;
            this.label = label;
            this.shortLabel = shortLabel;
        }

        public static SettlementKind fromCode(int code) {
            for (SettlementKind v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static SettlementKind parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }
    }

    /** settleType of the dealing history. */
    public enum SettlementStatus {
        OPEN(1, "新規"),
        CLOSE(2, "決済");

        public final int code;
        public final String label;

        SettlementStatus(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static SettlementStatus fromCode(int code) {
            for (SettlementStatus v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static SettlementStatus parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }
    }

    /** openClose of order requests. */
    public enum PositionType {
        /**
         * Has no fromCode, and its codes start at 2.
         */
        CLOSE(2),
        FIFO(3);

        public final int code;

        PositionType(int code) {
            this.code = code;
        }
    }

    /** closeSeq: which positions a settlement closes first. */
    public enum SettlementOrder {
        FIFO(1, "古い順", "古"),
        LIFO(2, "新しい順", "新"),
        PLHL(3, "損益の高い順", "損高"),
        PLLH(4, "損益の低い順", "損低");

        public final int code;
        public final String label;
        public final String shortLabel;

        SettlementOrder(int code, String label, String shortLabel) {
            this.code = code;
            this.label = label;
            this.shortLabel = shortLabel;
        }

        public static SettlementOrder fromCode(int code) {
            for (SettlementOrder v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static SettlementOrder parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }
    }

    /** closeOption: whether the settlement is carried over. */
    public enum PostponeType {
        NOT(1, "しない", "繰越なし"),
        POSTPONE(2, "する", "繰越あり");

        public final int code;
        public final String label;
        public final String shortLabel;

        PostponeType(int code, String label, String shortLabel) {
            this.code = code;
            this.label = label;
            this.shortLabel = shortLabel;
        }

        public static PostponeType fromCode(int code) {
            for (PostponeType v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static PostponeType parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }
    }

    public enum OrderState {
        /**
         * active is true for codes 1 to 6, changed for 4 to 6 and done only for FIN; CANCEL,
         * EXPIRED, EXERR and REJECT are neither active nor done.
         */
        INORDER(1, "注文中", true, false, false),
        WAIT(2, "待機中", true, false, false),
        RATEWAIT(3, "レート待ち", true, false, false),
        ACTIVE_CHANGED(4, "注文中", true, true, false),
        WAIT_CHANGED(5, "待機中", true, true, false),
        RATEWAIT_CHANGED(6, "レート待ち", true, true, false),
        FIN(7, "約定済", false, false, true),
        CANCEL(8, "取消済", false, false, false),
        EXPIRED(9, "失効", false, false, false),
        EXERR(10, "約定エラー", false, false, false),
        REJECT(11, "拒否", false, false, false);

        public final int code;
        public final String label;
        /** Not yet filled nor ended: the leg stays in the order cache. */
        public final boolean active;
        /** The leg became active when its parent filled. */
        public final boolean changed;
        /** Filled. */
        public final boolean done;

        OrderState(int code, String label, boolean active, boolean changed, boolean done) {
            this.code = code;
            this.label = label;
            this.active = active;
            this.changed = changed;
            this.done = done;
        }

        public static OrderState fromCode(int code) {
            for (OrderState v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static OrderState parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }
    }

    /** The new-order method (setting order_method). */
    public enum OrderKind {
        /**
         * NORMAL and TIMED share codes and labels with the first two constants of OrderTiming, but
         * the two enums are separate types.
         */
        NORMAL(0, "通常"),
        TIMED(1, "時間指定"),
        OCO(2, "OCO"),
        IFDONE(3, "IFD"),
        IFOCO(4, "IFO");

        public final int code;
        public final String label;

        OrderKind(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static OrderKind fromCode(int code) {
            for (OrderKind v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /** The close-order method (setting close_order_method). */
    public enum OrderTiming {
        /**
         * Codes match those of OrderKind for NORMAL, TIMED and OCO.
         */
        NORMAL(0, "通常"),
        TIMED(1, "時間指定"),
        OCO(2, "OCO");

        public final int code;
        public final String label;

        OrderTiming(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static OrderTiming fromCode(int code) {
            for (OrderTiming v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /** The imeType of ImeSwitchableEditText: 0 opens the picker, 1 types with the keypad. */
    public enum InputMode {
        PICKER(0),
        KEYPAD(1);

        public final int code;

        InputMode(int code) {
            this.code = code;
        }

        /**
         * Any other imeType gives null.
         */
        public static InputMode fromCode(int code) {
            for (InputMode v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /** cashFlowType; ALL (0) is only a search filter. */
    public enum HistoryType {
        ALL(0, "すべて", "すべて"),
        DEPOSIT(1, "入金", "入金"),
        WITHDRAW(2, "出金", "出金"),
        TRANSFER_DEPOSIT(3, "振替入金", "振替入"),
        TRANSFER_WITHDRAW(4, "振替出金", "振替出"),
        REALTIME_WITHDRAW(5, "即時出金", "即時出"),
        ONLINE_DEPOSIT(6, "クイック入金", "クイック"),
        TRANSFERRECEIPT_CFD(7, "CFD振替", "CFD");

        public final int code;
        public final String label;
        public final String shortLabel;

        HistoryType(int code, String label, String shortLabel) {
            this.code = code;
            this.label = label;
            this.shortLabel = shortLabel;
        }

        /**
         * fromCode(0) returns ALL rather than null.
         */
        public static HistoryType fromCode(int code) {
            for (HistoryType v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static HistoryType parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }
    }

    /** cashFlowDivision; ALL (0) is only a search filter. */
    public enum HistoryCategory {
        ALL(0, "すべて"),
        DEPOSIT(1, "入金"),
        COMMISSION(2, "手数料"),
        WITHDRAW(3, "出金"),
        EXCHANGE(4, "為替"),
        SWAP(5, "スワップ"),
        CAMPAIGN(6, "キャンペーン");

        public final int code;
        public final String label;

        HistoryCategory(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static HistoryCategory fromCode(int code) {
            for (HistoryCategory v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static HistoryCategory parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }
    }

    /** cashFlowStatus; an ACCEPTed withdrawal can still be cancelled. */
    public enum OrderProgress {
        ACCEPT(1, "受付中"),
        CANCEL(2, "取消"),
        DONE(3, "完了");

        public final int code;
        public final String label;

        OrderProgress(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static OrderProgress fromCode(int code) {
            for (OrderProgress v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static OrderProgress parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }
    }

    public enum DatePeriod {
        PERIOD(0, "期間指定"),
        TODAY(1, "当日"),
        TODAY_NYCL(2, "当日（NYクローズ）"),
        THIS_MONTH(3, "当月");

        public final int code;
        public final String label;

        DatePeriod(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static DatePeriod fromCode(int code) {
            for (DatePeriod v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    public enum AnimationType {
        BACKGROUND(0, "背景"),
        ICON(1, "アイコン");

        public final int code;
        public final String label;

        AnimationType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static AnimationType fromCode(int code) {
            for (AnimationType v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /** orientation is the ActivityInfo value for setRequestedOrientation. */
    public enum ScreenOrientation {
        /**
         * SENSOR lets the system rotate with the device sensor; the other two fix the orientation.
         */
        PORTRAIT(0, "縦画面固定", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
        LANDSCAPE(1, "横画面固定", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
        ROTATABLE(2, "回転する", ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        public final int code;
        public final String label;
        public final int orientation;

        ScreenOrientation(int code, String label, int orientation) {
            this.code = code;
            this.label = label;
            this.orientation = orientation;
        }

        public static ScreenOrientation fromCode(int code) {
            for (ScreenOrientation v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /** The news vendor (vendorId). */
    public enum ChartSource {
        GI24(1, "GI24");

        public final int code;
        public final String label;

        ChartSource(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static ChartSource fromCode(int code) {
            for (ChartSource v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /** The economic-calendar provider and the currencies it covers. */
    public enum QuoteSource {
        /**
         * Both providers list every CurrencyLookup constant in declaration order.
         */
        DZH(CurrencyLookup.values()),
        REUTERS(CurrencyLookup.values());

        private final List<CurrencyLookup> currencies;

        QuoteSource(CurrencyLookup... currencies) {
            // Arrays.asList keeps a fixed-size view of the varargs array.
            this.currencies = Arrays.asList(currencies);
        }

        public List<CurrencyLookup> getCurrencies() {
            // A fresh ArrayList on every call, so callers may sort or remove entries without
            // changing the provider's list.
            return new ArrayList<CurrencyLookup>(currencies);
        }
    }

    /** activateTargetRate: the rate side of the pair that triggers a CPTRIGGER order. */
    public enum QuoteSide {
        BID(1, "BID"),
        ASK(2, "ASK");

        public final int code;
        public final String label;

        QuoteSide(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static QuoteSide fromCode(int code) {
            for (QuoteSide v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }

        public static QuoteSide parseCode(String code) {
            Integer n = toInt(code);
            return (n != null) ? fromCode(n) : null;
        }
    }

    /** The *PasswordRegistStatus of the login response; 1 (registered) has no constant. */
    public enum PasswordStatus {
        /**
         * Code 1 has no constant, so fromCode(1) returns null.
         */
        UNREGISTERED(2),
        EXPIRED(3);

        public final int code;

        PasswordStatus(int code) {
            this.code = code;
        }

        public static PasswordStatus fromCode(int code) {
            for (PasswordStatus v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /** Setting secure_password_save_type. */
    public enum WithdrawPasswordSetting {
        EVER(0),
        NEVER(1);

        public final int code;

        WithdrawPasswordSetting(int code) {
            this.code = code;
        }

        public static WithdrawPasswordSetting fromCode(int code) {
            for (WithdrawPasswordSetting v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /** Setting notice_country_type. */
    public enum OrderScope {
        ALL(0, "すべて"),
        INDIVIDUAL(1, "個別");

        public final int code;
        public final String label;

        OrderScope(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static OrderScope fromCode(int code) {
            for (OrderScope v : values()) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /** How an order result is announced. */
    public enum NotifyType {
        /**
         * Has no fromCode; only code and label are kept.
         */
        ALERT(0, "アラート"),
        TOAST(1, "トースト");

        public final int code;
        public final String label;

        NotifyType(int code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    /** Setting close_order_price_origin. */
    public enum PriceType {
        /**
         * Shares its simple name with ChartStreamManager.PriceType, so code that imports both must
         * qualify this one as Dates.PriceType.
         */
        NOW(0, "現在値"),
        NEW(1, "新値");

        public final int code;
        public final String label;

        PriceType(int code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    /** passwordType of the multi-factor authentication setting. */
    public enum LogType {
        WITHDRAW(1);

        public final int code;

        LogType(int code) {
            this.code = code;
        }
    }

    /** Importance levels of the economic calendar; rank is the server's importance value. */
    public enum EconomicCalendarImportance {
        LOW(0, "低"),
        MIDDLE(1, "中"),
        HIGH(2, "高");

        /**
         * Declared in rank order, so each constant's ordinal equals its rank and values() runs
         * from LOW to HIGH.
         */
        public final int rank;
        public final String label;

        EconomicCalendarImportance(int rank, String label) {
            this.rank = rank;
            this.label = label;
        }

        /** A new modifiable list of all levels. */
        public static List<EconomicCalendarImportance> getList() {
            // A new list on every call, from LOW to HIGH.
            return new ArrayList<EconomicCalendarImportance>(Arrays.asList(values()));
        }

        public static EconomicCalendarImportance fromRank(int rank) {
            for (EconomicCalendarImportance v : values()) {
                if (v.rank == rank) {
                    return v;
                }
            }
            return null;
        }
    }

    /** Economic-calendar filter: only the currencies of the displayed pairs. */
    public enum CurrencyPairDisplay {
        LINKAGE_CP("表示通貨ペア連動");

        public final String label;

        CurrencyPairDisplay(String label) {
            this.label = label;
        }
    }

    /**
     * A currency: code is the one used by the economic calendar and the flag images, altCode the
     * one written in currency-pair texts where it differs (CNH for CNY).
     */
    public enum CurrencyLookup {
        JPY("JPY"),
        USD("USD"),
        EUR("EUR"),
        GBP("GBP"),
        AUD("AUD"),
        NZD("NZD"),
        CAD("CAD"),
        CHF("CHF"),
        ZAR("ZAR"),
        TRY("TRY"),
        /**
         * CNY is the only constant whose altCode differs from its name.
         */
        CNY("CNH"),
        HKD("HKD"),
        SGD("SGD"),
        MXN("MXN"),
        NOK("NOK"),
        SEK("SEK");

        public final String code;
        public final String altCode;

        CurrencyLookup(String altCode) {
            // code is always the constant's name.
            this.code = name();
            this.altCode = altCode;
        }

        public static CurrencyLookup fromCode(String code) {
            for (CurrencyLookup v : values()) {
                // Case-sensitive exact match; null gives null, and "CNH" is not found here.
                if (v.code.equals(code)) {
                    return v;
                }
            }
            return null;
        }

        public static CurrencyLookup fromAltCode(String altCode) {
            for (CurrencyLookup v : values()) {
                // Looks up by the pair-text code: "CNH" gives CNY, while "CNY" gives null.
                if (v.altCode.equals(altCode)) {
                    return v;
                }
            }
            return null;
        }
    }
}
