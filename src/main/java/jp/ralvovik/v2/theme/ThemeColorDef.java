/*
 * Defines a flat set of public string constants naming themable colors, grouped by UI element:
 * list rows and base text, generic and per-purpose buttons, menu, navigation, order header,
 * popover, chart background, segmented control, separators, switch, table view and toolbar. Every
 * constant's value is exactly the text of its own identifier, so a value seen at run time reads
 * the same as the name used in source. The class holds no state and no methods, and other code
 * reads the constants directly through the class name.
 */
package jp.ralvovik.v2.theme;

/**
 * Declares only static final String fields and no constructor, so the compiler adds a public
 * no-argument one, and instances carry nothing. Each field is a compile-time constant, which Java
 * inlines into every class that uses it, so a changed value takes effect in those classes only
 * after they are recompiled.
 */
public class ThemeColorDef {

    /**
     * ベースカラー：ダーク
     */
    public static final String BASE_LIST_ROW_COLOR_EVEN = "BASE_LIST_ROW_COLOR_EVEN";

    /**
     * ベースカラー：バーカラー
     */
    public static final String BASE_LIST_ROW_COLOR_MORE = "BASE_LIST_ROW_COLOR_MORE";

    /**
     * ベースカラー：ダークライト
     */
    public static final String BASE_LIST_ROW_COLOR_ODD = "BASE_LIST_ROW_COLOR_ODD";

    /**
     * ベース：テキストの色
     */
    public static final String BASE_TEXT_COLOR = "BASE_TEXT_COLOR";

    /**
     * ベース：テキスト(Disabled)の色
     */
    public static final String BASE_TEXT_DISABLED_COLOR = "BASE_TEXT_DISABLED_COLOR";

    /**
     *  ボタンテキスト(Disabled)
     */
    public static final String BUTTON_DISABLED_COLOR = "BUTTON_DISABLED_COLOR";

    /**
     *  ボタン色
     */
    public static final String BUTTON_TINT_COLOR = "BUTTON_TINT_COLOR";

    /**
    　*  ヘッダバーテキスト(Enabled)
    　*/
    public static final String BUTTON_TITLE_COLOR = "BUTTON_TITLE_COLOR";


    /**
     　*  ヘッダバーテキスト(Disabled)
     　*/
    public static final String BUTTON_TITLE_DISABLED_COLOR = "BUTTON_TITLE_DISABLED_COLOR";


    /**
    　*  ヘッダバーテキスト影
     　*/
    public static final String BUTTON_TITLE_SHADOW_COLOR = "BUTTON_TITLE_SHADOW_COLOR";
    
    /**
     * The buy-button group has five keys: disabled, tint, title, title-disabled and title-shadow.
     * It matches the sell group further down name for name, with only the prefix changed. Unlike
     * the create-account and login groups, it includes a title-disabled entry.
     */
    public static final String BUY_BUTTON_DISABLED_COLOR = "BUY_BUTTON_DISABLED_COLOR";
    public static final String BUY_BUTTON_TINT_COLOR = "BUY_BUTTON_TINT_COLOR";
    public static final String BUY_BUTTON_TITLE_COLOR = "BUY_BUTTON_TITLE_COLOR";
    public static final String BUY_BUTTON_TITLE_DISABLED_COLOR = "BUY_BUTTON_TITLE_DISABLED_COLOR";
    public static final String BUY_BUTTON_TITLE_SHADOW_COLOR = "BUY_BUTTON_TITLE_SHADOW_COLOR";
    
    /**
     * 口座開設ボタン
     * CREATEACCOUNT_BUTTON_DISABLED_COLOR ボタンテキスト(Disabled)
     * CREATEACCOUNT_BUTTON_TINT_COLOR ボタン色
     * CREATEACCOUNT_BUTTON_TITLE_COLOR ボタンテキスト(Enabled)
     * CREATEACCOUNT_BUTTON_TITLE_SHADOW_COLOR ボタンテキスト影
     */
    public static final String CREATEACCOUNT_BUTTON_DISABLED_COLOR = "CREATEACCOUNT_BUTTON_DISABLED_COLOR";
    /**
     * Each value repeats its identifier exactly; for example, this one is the text
     * CREATEACCOUNT_BUTTON_TINT_COLOR. A typo in either half would leave name and value out of
     * step without any compile error.
     */
    public static final String CREATEACCOUNT_BUTTON_TINT_COLOR = "CREATEACCOUNT_BUTTON_TINT_COLOR";
    public static final String CREATEACCOUNT_BUTTON_TITLE_COLOR = "CREATEACCOUNT_BUTTON_TITLE_COLOR";
    public static final String CREATEACCOUNT_BUTTON_TITLE_SHADOW_COLOR = "CREATEACCOUNT_BUTTON_TITLE_SHADOW_COLOR";
    
    
    /**
     * 注文実行ボタン
     * EXECUTE_BUTTON_DISABLED_COLOR
     * EXECUTE_BUTTON_SHADOW_COLOR
     * EXECUTE_BUTTON_TINT_COLOR
     * EXECUTE_BUTTON_TITLE_COLOR
     * EXECUTE_BUTTON_TITLE_SHADOW_COLOR
     */
    public static final String EXECUTE_BUTTON_DISABLED_COLOR="EXECUTE_BUTTON_DISABLED_COLOR";
    /**
     * Among the button groups in this class, only the execute group has a shadow key for the
     * button itself, separate from the title-shadow key.
     */
    public static final String EXECUTE_BUTTON_SHADOW_COLOR="EXECUTE_BUTTON_SHADOW_COLOR";
    public static final String EXECUTE_BUTTON_TINT_COLOR="EXECUTE_BUTTON_TINT_COLOR";
    public static final String EXECUTE_BUTTON_TITLE_COLOR="EXECUTE_BUTTON_TITLE_COLOR";
    public static final String EXECUTE_BUTTON_TITLE_SHADOW_COLOR="EXECUTE_BUTTON_TITLE_SHADOW_COLOR";
    
    /**
     * ログインボタン
     * LOGIN_BUTTON_DISABLED_COLOR
     * LOGIN_BUTTON_TINT_COLOR
     * LOGIN_BUTTON_TITLE_COLOR
     * LOGIN_BUTTON_TITLE_SHADOW_COLOR
     */
    public static final String LOGIN_BUTTON_DISABLED_COLOR = "LOGIN_BUTTON_DISABLED_COLOR";
    /**
     * Uses the same four-key layout as the create-account group: disabled, tint, title and
     * title-shadow.
     */
    public static final String LOGIN_BUTTON_TINT_COLOR = "LOGIN_BUTTON_TINT_COLOR";
    public static final String LOGIN_BUTTON_TITLE_COLOR = "LOGIN_BUTTON_TITLE_COLOR";
    public static final String LOGIN_BUTTON_TITLE_SHADOW_COLOR = "LOGIN_BUTTON_TITLE_SHADOW_COLOR";
    
    /**
     * MENU_BACKGROUND_COLOR                    メニュー背景色
     * MENU_CELL_HIGHLIGHTED_COLOR              メニューセルの選択時背景色
     * MENU_CELL_TEXT_COLOR                     メニューセルテキスト色
     * MENU_CELL_TEXT_DISABLED_COLOR            メニューセルテキスト(Disabled)色
     * MENU_HEADER_BACKGROUND_COLOR             メニューヘッダ背景色
     * MENU_HEADER_TEXT_COLOR                   メニューヘッダテキスト色
     * MENU_SEPARATOR_COLOR                     メニューセパレータ色
     */
    public static final String MENU_BACKGROUND_COLOR="MENU_BACKGROUND_COLOR";
    public static final String MENU_CELL_HIGHLIGHTED_COLOR="MENU_CELL_HIGHLIGHTED_COLOR";
    public static final String MENU_CELL_TEXT_COLOR="MENU_CELL_TEXT_COLOR";
    public static final String MENU_CELL_TEXT_DISABLED_COLOR="MENU_CELL_TEXT_DISABLED_COLOR";
    public static final String MENU_HEADER_BACKGROUND_COLOR="MENU_HEADER_BACKGROUND_COLOR";
    public static final String MENU_HEADER_TEXT_COLOR="MENU_HEADER_TEXT_COLOR";
    public static final String MENU_SEPARATOR_COLOR="MENU_SEPARATOR_COLOR";
    
    /**
     * NAVIGATION_TINT_COLOR    ナビゲーションテキスト色
     */
    public static final String NAVIGATION_TINT_COLOR="NAVIGATION_TINT_COLOR";
    
    /**
     * ORDER_HEADER_BACKGROUND_COLOR    発注画面ヘッダ背景色
     * ORDER_HEADER_SHADOW_COLOR        発注画面ヘッダ影色
     * ORDER_HEADER_TEXT_COLOR          発注画面ヘッダテキスト色
     */
    public static final String ORDER_HEADER_BACKGROUND_COLOR="ORDER_HEADER_BACKGROUND_COLOR";
    public static final String ORDER_HEADER_SHADOW_COLOR="ORDER_HEADER_SHADOW_COLOR";
    public static final String ORDER_HEADER_TEXT_COLOR="ORDER_HEADER_TEXT_COLOR";

    /**
     * POPOVER_BASE_COLOR            ポップアップ背景色
     * POPOVER_BUTTON_TINT_COLOR     ポップアップボタン色
     * POPOVER_BUTTON_TITLE_COLOR    ポップアップボタンテキスト色
     * POPOVER_TITLE_COLOR           ポップアップテキスト色
     * POPOVER_TITLE_SHADOW_COLOR    ポップアップテキスト影色
     */
    public static final String POPOVER_BASE_COLOR="POPOVER_BASE_COLOR";
    public static final String POPOVER_BUTTON_TINT_COLOR="POPOVER_BUTTON_TINT_COLOR";
    public static final String POPOVER_BUTTON_TITLE_COLOR="POPOVER_BUTTON_TITLE_COLOR";
    public static final String POPOVER_TITLE_COLOR="POPOVER_TITLE_COLOR";
    public static final String POPOVER_TITLE_SHADOW_COLOR="POPOVER_TITLE_SHADOW_COLOR";
    
    /**
     * RECT_BACKGROUND_COLOR    CandleChart背景色
     */
    public static final String RECT_BACKGROUND_COLOR="RECT_BACKGROUND_COLOR";
    
    /**
     * SEGMENTEDCONTROL_BACKGROUND_COLOR        Segment背景色
     * SEGMENTEDCONTROL_BORDER_COLOR            Segment枠色
     * SEGMENTEDCONTROL_DISABLED_COLOR          Segmentテキスト(Disabled)色
     * SEGMENTEDCONTROL_SELECTED_TINT_COLOR     Segment選択時ボタン色
     * SEGMENTEDCONTROL_TITLE_COLOR             Segmentテキスト(Enabled)色
     * SEGMENTEDCONTROL_TITLE_DISABLED_COLOR    Segmentテキスト(Disabled)色
     * SEGMENTEDCONTROL_TITLE_SELECTED_COLOR    Segment選択時テキスト色
     * SEGMENTEDCONTROL_TITLE_SHADOW_COLOR      Segmentテキスト影色
     */
    public static final String SEGMENTEDCONTROL_BACKGROUND_COLOR="SEGMENTEDCONTROL_BACKGROUND_COLOR";
    public static final String SEGMENTEDCONTROL_BORDER_COLOR="SEGMENTEDCONTROL_BORDER_COLOR";
    /**
     * This is a different string from SEGMENTEDCONTROL_TITLE_DISABLED_COLOR even though the
     * Javadoc above gives both the same description. Code comparing values therefore treats them
     * as two separate entries.
     */
    public static final String SEGMENTEDCONTROL_DISABLED_COLOR="SEGMENTEDCONTROL_DISABLED_COLOR";
    public static final String SEGMENTEDCONTROL_SELECTED_TINT_COLOR="SEGMENTEDCONTROL_SELECTED_TINT_COLOR";
    public static final String SEGMENTEDCONTROL_TITLE_COLOR="SEGMENTEDCONTROL_TITLE_COLOR";
    public static final String SEGMENTEDCONTROL_TITLE_DISABLED_COLOR="SEGMENTEDCONTROL_TITLE_DISABLED_COLOR";
    public static final String SEGMENTEDCONTROL_TITLE_SELECTED_COLOR="SEGMENTEDCONTROL_TITLE_SELECTED_COLOR";
    public static final String SEGMENTEDCONTROL_TITLE_SHADOW_COLOR="SEGMENTEDCONTROL_TITLE_SHADOW_COLOR";
    
    /**
     *  Sellボタン
     * SELL_BUTTON_DISABLED_COLOR ボタンテキスト(Disabled)
     * SELL_BUTTON_TINT_COLOR ボタンの色
     * SELL_BUTTON_TITLE_COLOR ボタンテキスト(Enabled)
     * SELL_BUTTON_TITLE_SHADOW_COLOR ボタンのテキスト影の色
     */
    public static final String SELL_BUTTON_DISABLED_COLOR = "SELL_BUTTON_DISABLED_COLOR";
    public static final String SELL_BUTTON_TINT_COLOR = "SELL_BUTTON_TINT_COLOR";
    public static final String SELL_BUTTON_TITLE_COLOR = "SELL_BUTTON_TITLE_COLOR";
    /**
     * This key is not in the Javadoc list above, yet it gives the sell group the same five keys as
     * the buy group.
     */
    public static final String SELL_BUTTON_TITLE_DISABLED_COLOR = "SELL_BUTTON_TITLE_DISABLED_COLOR";
    public static final String SELL_BUTTON_TITLE_SHADOW_COLOR = "SELL_BUTTON_TITLE_SHADOW_COLOR";
    
    /**
     * セパレータ色(暗い方)
     */
    public static final String SEPARATOR_DARK_SIDE_COLOR = "SEPARATOR_DARK_SIDE_COLOR";

    /**
     * セパレータ色(明るい方)
     */
    public static final String SEPARATOR_LIGHT_SIDE_COLOR = "SEPARATOR_LIGHT_SIDE_COLOR";
    
    /**
     * Switch(On)の色
     */
    public static final String SWITCH_ON_TINT_COLOR="SWITCH_ON_TINT_COLOR";
    
    /**
     * TableView見出し文字色
     */
    public static final String TABLEVIEW_HEADER_TEXT_COLOR="TABLEVIEW_HEADER_TEXT_COLOR";
    
    /**
     * TableViewセルセパレータ色
     */
    public static final String TABLEVIEW_SEPARATOR_COLOR="TABLEVIEW_SEPARATOR_COLOR";
    
    /**
     * UPPER_TOOLBAR_TINT_COLOR Toolbarテキスト色
     */
    public static final String UPPER_TOOLBAR_TINT_COLOR="UPPER_TOOLBAR_TINT_COLOR";
    
}
