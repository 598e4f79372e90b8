/*
 * Holds one specified-rate setting as seven strings: setting id, symbol code, setting price,
 * trigger condition, expiry date, registration date-time and mail address. Instances are built
 * through the nested builder, which gathers values by chained calls and copies them through the
 * setters in build(). The setters stay public, so a built object can be changed later.
 */
package jp.ralvovik.v2.api.dto;

public class SpecifiedRateSettingDto {
    /**
     * Dates, prices and the trigger condition are all kept as text, and no format is checked here.
     */
    private String expireDate;
    private String mailAddress;
    private String registDateTime;
    private String settingId;
    private String settingPrice;
    private String symbolCode;
    private String triggerCondition;
    /**
     * Returns a new, empty builder each time, so separate settings never share builder state.
     */
    public static SpecifiedRateSettingDtoBuilder builder() {
        return new SpecifiedRateSettingDtoBuilder();
    }
    public String getExpireDate() {
        return this.expireDate;
    }

    public String getMailAddress() {
        return this.mailAddress;
    }

    public String getRegistDateTime() {
        return this.registDateTime;
    }

    public String getSettingId() {
        return this.settingId;
    }

    public String getSettingPrice() {
        return this.settingPrice;
    }

    public String getSymbolCode() {
        return this.symbolCode;
    }

    public String getTriggerCondition() {
        return this.triggerCondition;
    }

    public void setExpireDate(final String expireDate) {
        this.expireDate = expireDate;
    }

    public void setMailAddress(final String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public void setRegistDateTime(final String registDateTime) {
        this.registDateTime = registDateTime;
    }

    public void setSettingId(final String settingId) {
        this.settingId = settingId;
    }

    public void setSettingPrice(final String settingPrice) {
        this.settingPrice = settingPrice;
    }

    public void setSymbolCode(final String symbolCode) {
        this.symbolCode = symbolCode;
    }

    public void setTriggerCondition(final String triggerCondition) {
        this.triggerCondition = triggerCondition;
    }

    /**
     * Each setter-style method stores one value and returns the same builder, so calls can be
     * chained in any order.
     */
    public static final class SpecifiedRateSettingDtoBuilder {
        private String expireDate;
        private String mailAddress;
        private String registDateTime;
        private String settingId;
        private String settingPrice;
        private String symbolCode;
        private String triggerCondition;

        /**
         * Private, so a builder is only reachable through SpecifiedRateSettingDto.builder().
         */
        private SpecifiedRateSettingDtoBuilder() {
        }

        /**
         * The setters are called in a different order from the field declarations, but each one
         * writes a separate field, so the order has no effect. Unset values come out as null, and
         * each call yields a new, independent object.
         */
        public final SpecifiedRateSettingDto build() {
            final SpecifiedRateSettingDto dto = new SpecifiedRateSettingDto();
            dto.setMailAddress(this.mailAddress);
            dto.setRegistDateTime(this.registDateTime);
            dto.setExpireDate(this.expireDate);
            dto.setSettingPrice(this.settingPrice);
            dto.setSettingId(this.settingId);
            dto.setSymbolCode(this.symbolCode);
            dto.setTriggerCondition(this.triggerCondition);
            return dto;
        }

        public final SpecifiedRateSettingDtoBuilder expireDate(final String val) {
            this.expireDate = val;
            return this;
        }

        public final SpecifiedRateSettingDtoBuilder mailAddress(final String val) {
            this.mailAddress = val;
            return this;
        }

        public final SpecifiedRateSettingDtoBuilder registDateTime(final String val) {
            this.registDateTime = val;
            return this;
        }

        public final SpecifiedRateSettingDtoBuilder settingId(final String val) {
            this.settingId = val;
            return this;
        }

        public final SpecifiedRateSettingDtoBuilder settingPrice(final String val) {
            this.settingPrice = val;
            return this;
        }

        public final SpecifiedRateSettingDtoBuilder symbolCode(final String val) {
            this.symbolCode = val;
            return this;
        }

        public final SpecifiedRateSettingDtoBuilder triggerCondition(final String val) {
            this.triggerCondition = val;
            return this;
        }
    }
}
