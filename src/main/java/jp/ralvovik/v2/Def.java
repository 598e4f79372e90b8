/*
 * Gathers the app's fixed string keys, numeric limits, intervals and sizes as static constants, so
 * screens share one value instead of repeating literals. The class holds no state and no logic.
 * Changing a value here changes every place that reads it. String values act as keys (the two
 * Intent extras keys are documented as such), so the code that writes and the code that reads a
 * value must use the same constant.
 */
package jp.ralvovik.v2;

/**
 * Fields are read directly or imported statically. TimeSelectView multiplies SEGMENT_CORNER_RADIUS
 * by screen density, so that value is a size in dp rather than in pixels.
 */
public class Def
{
    //ログイン画面－パスワードKEY
    public static final String LOGIN_PASSWORD_KEY = "LOGIN_PASSWORD_KEY";

    //チャート画面－設定ＳＰのカテゴリ
    @Deprecated
    public static final String CHART_VIEW_SETTING = "Disp_Count"; // 表示件数
    public static final String CHART_SHARED_SETTINGS = "Chart_Settings_prfs";
    public static final String CHART_QUICK_SETTING = "Quick_Switch"; // クィック注文設定

    /** 自動決済設定のカテゴリ */
    public static final String CHART_AUTOSETTLEMENT_SETTING = "autosettlement";

    /** 自動決済確認設定のカテゴリ */
    public static final String CHART_AUTOSETTLEMENT_CONFIRM_SETTING = "autosettlement_confirmation";

    //チャートの最大件数
    public static final int CHART_MAX_COUNT = 400;

    //クイック注文設定の保存カテゴリ
    public static final String QUICK_ORDER_SETTINGS = "QuickOrder_prfs";

    //損益検索－検索設定の保存カテゴリ
    public static final String PROFITLOSS_SEARCH_SETTINGS = "Profitloss_Search_Settings";//収益検索設定

    //注文画面－注文数量の最大値
    public static final int MAXVALUE_ORDER_QTY = 3000;

    //スリッページ設定の最大値
    public static final int MAXVALUE_SLIPPAGE = 999;

    //注文画面－値幅調整の最大値
    public static final int MAXVALUE_ADJ_PRICE = 999999;

    //注文画面－指値（値幅）の最大値
    public static final int MAXVALUE_ORDER_PRICE_PIPS = 999999;

    //注文画面－指値（直接値指定）の最大値
    public static final int MAXVALUE_SPECIFY_PRICE_PIPS = 9999999;

    //注文画面－期限の最大値
    public static final int MAXVALUE_ORDER_EXPIRE_DAYS = 39;

    //セグメントコントロール角丸
    public static final float SEGMENT_CORNER_RADIUS = 8.0f;

    //画面左下部「消去」ボタン－消去効果の表示時間
    public static final long ERASE_EFFECT_INTERVAL = 900;

    //今すぐ注文 約定による項目リロード間隔
    public static final long MARKET_ORDER_CONTRACT_INTERVAL = 1000;

    //レート更新タイムアウト間隔
    public static final long RATE_TIMEOUT_INTERVAL = 15;

    /** １ページ毎の行数 */
    public static final int PAGE_ROW_SIZE = 20;

    /** 1ページずつ切り替えるショートカットボタンの個数 */
    public static final int PAGE_PER_SHORTCUT_BUTTON = 6;

    /** 時間更新のフォーマット */
    public static final String REFRESH_TIME_FORMAT = "HH:mm:ss";

    /** Rate の BidAskItem を渡すための Intent extras キー */
    public static final String KEY_EXTRAS_BID_ASK = "KEY_EXTRAS_BID_ASK";

    /** Rate の CurrencyPair を渡すための Intent extras キー */
    public static final String KEY_EXTRAS_CP = "KEY_EXTRAS_CP";
}
