/*
 * Holds four string filters for an economic calendar query: announce date, currency code,
 * importance and result announce. Instances are made through the nested builder, whose build()
 * copies each builder field into a fresh object through the public setters. The setters stay
 * public, so a built object can still be changed afterwards.
 */
package jp.ralvovik.v2.api.dto;

public class EconomicCalendarConditionDto {
    private String announceDate;
    private String giCurrencyCode;
    private String importance;
    private String resultAnnounce;
    /**
     * Each call returns a new, empty builder, and any field never set on it stays null in the
     * built object.
     */
    public static EconomicCalendarConditionDtoBuilder builder() {
        return new EconomicCalendarConditionDtoBuilder();
    }
    public String getAnnounceDate() {
        return this.announceDate;
    }

    public String getGiCurrencyCode() {
        return this.giCurrencyCode;
    }

    public String getImportance() {
        return this.importance;
    }

    public String getResultAnnounce() {
        return this.resultAnnounce;
    }

    public void setAnnounceDate(final String announceDate) {
        this.announceDate = announceDate;
    }

    public void setGiCurrencyCode(final String giCurrencyCode) {
        this.giCurrencyCode = giCurrencyCode;
    }

    public void setImportance(final String importance) {
        this.importance = importance;
    }

    public void setResultAnnounce(final String resultAnnounce) {
        this.resultAnnounce = resultAnnounce;
    }

    /**
     * Collects values through chained calls that each return the same builder, then hands them
     * over in build().
     */
    public static final class EconomicCalendarConditionDtoBuilder {
        private String announceDate;
        private String giCurrencyCode;
        private String importance;
        private String resultAnnounce;

        /**
         * The private constructor means a builder can only be obtained through
         * EconomicCalendarConditionDto.builder().
         */
        private EconomicCalendarConditionDtoBuilder() {
        }

        public final EconomicCalendarConditionDtoBuilder announceDate(final String val) {
            this.announceDate = val;
            return this;
        }

        /**
         * Each call creates a separate object, so one builder can build several copies, and later
         * changes to the builder do not reach objects already built.
         */
        public final EconomicCalendarConditionDto build() {
            final EconomicCalendarConditionDto dto = new EconomicCalendarConditionDto();
            dto.setAnnounceDate(this.announceDate);
            dto.setGiCurrencyCode(this.giCurrencyCode);
            dto.setImportance(this.importance);
            dto.setResultAnnounce(this.resultAnnounce);
            return dto;
        }

        public final EconomicCalendarConditionDtoBuilder giCurrencyCode(final String val) {
            this.giCurrencyCode = val;
            return this;
        }

        public final EconomicCalendarConditionDtoBuilder importance(final String val) {
            this.importance = val;
            return this;
        }

        public final EconomicCalendarConditionDtoBuilder resultAnnounce(final String val) {
            this.resultAnnounce = val;
            return this;
        }
    }
}
