/*
 * Integer ids naming the app's screens. BaseContentLayout stores one through setScreenId and
 * setRootScreenId and passes one to MainActivity.changeScreen. The numbering skips 1, 2, 20 and
 * 26, then jumps from 63 to 101 and 102, so the values do not form a dense range that could serve
 * directly as array indices. The fields are static final int constants, so uses are compiled in as
 * literal values.
 */
package jp.ralvovik.v2.base;

public class ScreenId {
    
    /**
     * RATE is 0, the lowest id, so the -1 default in BaseContentLayout never matches a real
     * screen.
     */
    public final static int RATE = 0;
    public final static int QUICK_ORDER = 3;
    public final static int OPEN_ORDER = 4;
    public final static int POSITION_LIST = 5;
    public final static int ORDER_LIST = 6;
    public final static int ORDER_HISTORY = 7;
    public final static int DEALING_HISTORY = 8;
    public final static int CURRENCY_PAIRS_SETTING = 9;
    public final static int ORDER_INIT_SETTING = 10;
    public final static int ORDER_SETTING_FOR_CUR_PAIR = 11;
    public final static int APP_INIT_SETTING = 12;
    public final static int LOGOUT = 13;
    public final static int CHART = 14;
    public final static int NEWS = 15;
    public final static int MAKET_NAVI = 16;
    public final static int MARGIN_STATE = 17;
    public final static int TRANSFER_REQUEST = 18;
    public final static int INFORMATION_ALL = 19;
    public final static int REQUIRED_MARGIN = 21;
    public final static int DEPOSITS_N_WITHDRAWALS = 22;
    public final static int ALL_CLOSE_ORDERS = 23;
    public final static int QUICK_DEPOSIT = 24;
    public final static int VERSION = 25;
    public final static int LICENSE = 27;
    public final static int AUTO_SETTLEMENT_SETTING = 28;
    public final static int SERVER_SAVED_SETTING = 29;
    public final static int MULTIPLE_CHART = 30;
    public final static int CHART_ETC_SETTINGS = 31;
    public final static int MY_NUMBER = 32;
    public final static int BANK_ACCOUNT = 33;
    public final static int MAIL_SEND_SETTING = 34;
    public final static int PROFITLOSS_MONTHLY = 35;
    public final static int PROFITLOSS_PERIOD = 36;
    public final static int ECONOMIC_CALENDAR = 37;
    public final static int SECURITIES_LIQUIDATION_LOG = 38;
    public final static int SPECIFIED_RATE_SETTING = 39;
    public final static int BULK_SETTLEMENT_ORDER = 40;
    public final static int ANALYSISMO = 41;
    public final static int HOMEPAGE = 42;
    public final static int MANUAL = 43;
    public final static int LION_PLUS = 44;
    public final static int GLOBAL_MARKET_INFORMATION = 45;
    public final static int PUSH_NOTIFICATION_SETTING = 46;
    public final static int SPECIFIED_RATE_SETTING_PNS = 47;
    public final static int CHANGE_PASSWORD = 48;
    public final static int DOWNLOAD_REPORT = 49;
    public final static int MATRIX_CHART = 50;
    public final static int FX_KEISAN_TOOL = 51;
    public final static int DESIGN_SETTING = 52;
    public final static int DESIGN_RATE_SETTING = 53;
    public final static int DESIGN_ORDER_SETTING = 54;
    public final static int SWAP_TRANSFER = 55;
    public final static int CREATE_DEMO_ACCOUNT = 56;
    public final static int DEPOSIT = 57;
    public final static int CFD_NEW_ACCOUNT = 58;
    public final static int ACCOUNT_TRANSFER = 59;
    public final static int SECURE_PASSWORD_CHANGE = 60;
    public final static int SECURE_PASSWORD_SAVE_TYPE_SETTING = 61;
    public final static int SECURITY_SETTING = 62;
    public final static int SECURE_PASSWORD_REGIST = 63;
    
    /**
     * These two ids sit apart at 101 and 102, away from the consecutive block that ends at 63.
     */
    public final static int RAKUTEN_REWARD_MISSION = 101;
    public final static int RAKUTEN_REWARD_PORTAL = 102;
}
