/*
 * Holds one economic calendar entry as nine plain strings: date and time, currency code,
 * importance code and name, indicator name, and the last, estimate and result values. It has no
 * builder, so it is filled through its setters after the no-argument constructor, and every getter
 * returns whatever was last set, or null.
 */
package jp.ralvovik.v2.api.dto;

public class EconomicCalendarDto {
    private String announceDate;
    private String announceTime;
    /**
     * Numeric-looking values such as the estimate, last and result values are kept as text, and
     * nothing here parses or checks them.
     */
    private String estimateValue;
    private String giCurrencyCode;
    private String importance;
    /**
     * Stored apart from importance, and nothing in this class keeps the two consistent.
     */
    private String importanceName;
    private String indicatorName;
    private String lastValue;
    private String resultValue;

    /**
     * Every field starts as null until its setter is called.
     */
    public EconomicCalendarDto() {
    }

    public String getAnnounceDate() {
        return this.announceDate;
    }

    public String getAnnounceTime() {
        return this.announceTime;
    }

    public String getEstimateValue() {
        return this.estimateValue;
    }

    public String getGiCurrencyCode() {
        return this.giCurrencyCode;
    }

    public String getImportance() {
        return this.importance;
    }

    public String getImportanceName() {
        return this.importanceName;
    }

    public String getIndicatorName() {
        return this.indicatorName;
    }

    public String getLastValue() {
        return this.lastValue;
    }

    public String getResultValue() {
        return this.resultValue;
    }

    public void setAnnounceDate(final String announceDate) {
        this.announceDate = announceDate;
    }

    public void setAnnounceTime(final String announceTime) {
        this.announceTime = announceTime;
    }

    public void setEstimateValue(final String estimateValue) {
        this.estimateValue = estimateValue;
    }

    public void setGiCurrencyCode(final String giCurrencyCode) {
        this.giCurrencyCode = giCurrencyCode;
    }

    public void setImportance(final String importance) {
        this.importance = importance;
    }

    public void setImportanceName(final String importanceName) {
        this.importanceName = importanceName;
    }

    public void setIndicatorName(final String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public void setLastValue(final String lastValue) {
        this.lastValue = lastValue;
    }

    public void setResultValue(final String resultValue) {
        this.resultValue = resultValue;
    }
}
