/*
 * Plain holder for one specified-rate entry as shown in the list. The screen fills every field
 * from strings in the server's JSON and passes each object to the row layout. No field is checked
 * or converted here.
 */
package jp.ralvovik.v2.ui.specified_rate_setting.data;

/**
 * 指定レート管理一覧表示データ
 *
 */
public class SpecifiedRateSettingData {
    private String mailAddress;         // メールアドレス
    private String registDateTime;      // 登録日時
    private String expireDate;          // 有効期限
    /**
     * Raw pair code string from the response; the screen parses it to look up symbolText.
     */
    private String symbolCode;          // 通貨ペア
    /**
     * Display text for the pair, looked up from the market data rather than sent by the server.
     */
    private String symbolText;          // 通貨ペア
    private String settingPrice;        // 設定レート
    private String triggerCondition;    // トリガー
    /**
     * Identifier sent back as settingId when the entry is cancelled.
     */
    private String settingId;           // 設定ID

    public String getExpireDate() {
        return expireDate;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public String getRegistDateTime() {
        return registDateTime;
    }

    public String getSettingId() {
        return settingId;
    }

    public String getSettingPrice() {
        return settingPrice;
    }

    public String getSymbolCode() {
        return symbolCode;
    }

    public String getSymbolText() {
        return symbolText;
    }

    public String getTriggerCondition() {
        return triggerCondition;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public void setRegistDateTime(String registDateTime) {
        this.registDateTime = registDateTime;
    }

    public void setSettingId(String settingId) {
        this.settingId = settingId;
    }

    public void setSettingPrice(String settingPrice) {
        this.settingPrice = settingPrice;
    }

    public void setSymbolCode(String symbolCode) {
        this.symbolCode = symbolCode;
    }

    public void setSymbolText(String symbolText) {
        this.symbolText = symbolText;
    }

    public void setTriggerCondition(String triggerCondition) {
        this.triggerCondition = triggerCondition;
    }
}
