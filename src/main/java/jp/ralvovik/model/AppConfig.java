/*
 * Keeps application settings in one static key-to-value map: initDefaults fills it with fixed
 * values and the DEMO server addresses, and the typed getters read it back with fallbacks.
 * initDefaults has to run before any read; until then each getter returns its default or null, and
 * getCompanyId throws. The version helpers build on the map too: getApiVersionHeader joins
 * serverAPIVer with the padded app version, and getUserAgent joins that version with Android build
 * fields.
 */
package jp.ralvovik.model;

import android.net.Uri;
import android.os.Build;

import java.util.HashMap;

import jp.ralvovik.ui.SortOrderItem;

public final class AppConfig {
    /**
     * Shared by every static method here; the values are of mixed types (strings, Booleans,
     * arrays, enums, a nested map), so readers either cast or use the converting getters.
     */
    private static HashMap<String, Object> settings = new HashMap<>();

    /**
     * A stored Boolean is returned as is and a String is parsed, so "TRUE" gives true and "yes"
     * gives false; any other type, or a missing key, yields defaultValue.
     */
    public static Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = settings.get(key);
        if (value == null) return defaultValue;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return defaultValue;
    }

    public static Object get(String key) {
        return settings.get(key);
    }

    /**
     * An absent key and a key mapped to null both fall back to defaultValue.
     */
    public static Object getOrDefault(String key, Object defaultValue) {
        Object stored = settings.get(key);
        return stored != null ? stored : defaultValue;
    }

    /**
     * Any non-null value is turned to text with toString, so for the array settings this gives the
     * array's identity text rather than its elements.
     */
    public static String getString(String key, String defaultValue) {
        Object value = settings.get(key);
        if (value == null) return defaultValue;
        return value.toString();
    }

    /**
     * Each put overwrites, so calling this again restores these values while leaving other keys in
     * place. The DEMO block and the fx.server override run after the basic block, so they decide
     * the final server entries.
     */
    public static void initDefaults() {
        HashMap<String, Object> m = settings;

        // --- 基本設定 ---
        m.put("channel", "9");
        m.put("serverAPIVer", "0155");
        m.put("companyId", "4");
        m.put("displayCurrencyPair", new int[]{2001, 2002, 2003, 2004, 2007, 2006, 2005});
        m.put("informationVendor", new Dates.ChartSource[]{ Dates.ChartSource.GI24 });
        m.put("economicCalendarType", Dates.QuoteSource.DZH);
        m.put("cashFlowType", new Dates.HistoryType[]{ Dates.HistoryType.WITHDRAW, Dates.HistoryType.DEPOSIT });
        m.put("enableRealTimeWithdrawal", Boolean.FALSE);
        m.put("showRegistFinancialName", Boolean.FALSE);
        m.put("copyright", "Copyright © Example Co.,Ltd. All Right Reserved.");
        m.put("applicationName", "Example Trader for Android");
        m.put("marketNaviTitle", "FX投資情報");
        m.put("createAccountURL", "https://www.broker.example/smt/support/account/kojin/?acc=2");
        m.put("createDemoAccountURL", "https://demo.broker.example/fxotcdemooos/rest/demo/account");
        m.put("privacyURL", "https://www.broker.example/policy/privacy.html");
        m.put("homePageURL", "https://www.broker.example/");
        m.put("manualURL", "https://www.broker.example/fx_otc/manual/");
        m.put("marketNaviURL", "https://www.broker.example/smt/member_fx/");
        m.put("globalMarketInfoURL", "https://www.broker.example/smt/member_fx/global_market/");
        m.put("lionPlusURL", "https://www.broker.example/smt/member_fx/chartplus/");
        m.put("MatrixChart", "https://www.broker.example/smt/member_fx/matrix_chart/");
        m.put("fxKeisanToolURL", "https://www.broker.example/smt/member_fx/keisan_tool/");
        m.put("analysysMoURL", "https://www.broker.example/smt/member_fx/analysis/");
        m.put("depositURL", "https://www.broker.example/smt/member_fx/deposit/");
        m.put("SecurePasswordUnlockURL", "https://www.broker.example/smt/member_fx/secure_password_unlock/");
        m.put("showPwChgCfdMsg", Boolean.FALSE);
        m.put("pushNotificationSounds", new SortOrderItem[]{ new SortOrderItem(0, "contract", "標準") });
        m.put("excludeMenuInApp", new String[]{
                "AnalysisMo", "AutoSettlement", "BankAccount", "MyNumber", "GlobalMarketInformation",
                "CfdNewAccount", "RakutenRewardMission", "RakutenRewardPortal", "MatrixChart",
                "LionPlus", "Deposit", "FXKeisanTool", "AccountTransfer",
                "SecurePasswordRegist", "SecurePasswordChange", "SecurePasswordSaveTypeSetting", "SecuritySetting"
        });

        // Anonymous HashMap subclass filled in its instance initializer; keys are importance
        // levels as strings, with "2" mapped to three filled stars and "0" to one.
        HashMap<String, String> importance = new HashMap<String, String>() {{
            put("2", "★★★");
            put("1", "★★☆");
            put("0", "★☆☆");
        }};

        m.put("importance", importance);
        m.put("economicCalendarType", Dates.QuoteSource.DZH);

        // --- DEMO環境用の設定 ---
        m.put("env", "DEMO");
        m.put("freeApiKey", "YOUR_API_KEY");
        m.put("freePullServerURL", "https://api01.demo.broker.example");
        m.put("freePushServerURL", "https://api01.demo.broker.example");
        m.put("freeWsServerURL", "wss://api01.demo.broker.example");
        m.put("apiKey", "YOUR_API_KEY");
        m.put("pullServerURL", "https://api01.demo.broker.example");
        m.put("pushServerURL", "https://api01.demo.broker.example");
        m.put("wsServerURL", "wss://api01.demo.broker.example");
        m.put("pullServerURLForCreateDemoAccount", "https://api01.demo.broker.example");
        m.put("pushNotificationServerURL", "https://api01.demo.broker.example");
        m.put("pushNotificationPrivateKey", "YOUR_PRIVATE_KEY");
        // The system property fx.server (e.g. http://127.0.0.1:8080) points every server URL at that server.
        String server = System.getProperty("fx.server");
        if (server != null) {
            for (String key : new String[]{"freePullServerURL", "freePushServerURL", "pullServerURL", "pushServerURL", "pullServerURLForCreateDemoAccount", "pushNotificationServerURL"}) {
                m.put(key, server);
            }
            m.put("freeWsServerURL", server.replaceFirst("^http", "ws"));
            m.put("wsServerURL", server.replaceFirst("^http", "ws"));
        }
        m.put("excludeMenu", new String[]{
                "SpecifiedRateSettingPns", "ReceiptHistoryList", "MarketNavi", "EconomicCalendar",
                "QuickDeposit", "TransferRequest", "MailDeliverySetting", "SpecifiedRateSetting",
                "ChangePassword", "DownloadReportMenu", "ServerSavedSetting", "PushNotificationSetting"
        });
    }

    /**
     * Example: serverAPIVer "0155" and version "3.50.0" give "0155" + "035000" = "0155035000";
     * without serverAPIVer the prefix is "0000".
     */
    public static String getApiVersionHeader() {
        String str2 = getFormattedAppVersion();
        Object obj = AppConfig.get("serverAPIVer");
        String ver = "0000";
        if (obj == null) {
            obj = ver;
        }
        return obj.toString() + str2;
    }

    public static String getStringOrNull(String key) {
        Object obj = settings.get(key);
        return obj == null ? null : obj.toString();
    }

    /**
     * Returns null for a missing key; otherwise the stored value's text is handed to Uri.parse.
     */
    public static Uri getUri(String key) {
        String helper = getStringOrNull(key);
        return helper == null ? null : Uri.parse(helper);
    }

    /**
     * Produces "<app version>/<Android release>/<device model>", so the text starts with "035000/"
     * followed by the release and model strings.
     */
    public static String getUserAgent() {
        String version = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String appVersion = getFormattedAppVersion();
        StringBuilder builder = new StringBuilder();
        builder.append(appVersion);
        builder.append("/");
        builder.append(version);
        builder.append("/");
        builder.append(model);
        return builder.toString();
    }

    /**
     * True only when the env key exists and its value equals "DEMO" exactly; initDefaults stores
     * that value.
     */
    public static boolean isDemoEnv() {
        boolean hasEnv = settings.containsKey("env");
        Object envValue = settings.get("env");
        boolean isDemo = hasEnv && envValue.equals("DEMO");
        return hasEnv && isDemo;
    }

    /**
     * Integer.parseInt throws NumberFormatException when companyId is missing or not numeric;
     * after initDefaults this returns 4.
     */
    public static int getCompanyId() {
        String str = getStringOrNull("companyId");
        return Integer.parseInt(str);
    }

    /**
     * A missing key gives null; a stored value of another type makes the cast throw
     * ClassCastException.
     */
    public static Dates.QuoteSource getEconomicCalendarType() {
        Object value = settings.get("economicCalendarType");
        return (Dates.QuoteSource) value;
    }

    /**
     * Each dotted part shorter than two characters gets one leading zero and longer parts are
     * kept: "3.50.0" becomes "03", "50", "00", giving "035000".
     */
    private static String getFormattedAppVersion() {
        String version = "3.50.0";
        String[] segments = version.split("\\.");
        StringBuffer sb = new StringBuffer();
        for (String segment : segments) {
            String trimmed = segment.length() == 1 ? "0".concat(String.valueOf(segment)) : segment;
            sb.append(trimmed);
        }
        return sb.toString();
    }
}
