/*
 * Builds and renders the side menu: a flat list of MenuItemInfo entries, each tagged with a
 * section header string id, shown through a sticky-header ListView adapter. The constructor reads
 * the app version and the About title, builds the list, and enables the logout entry if a user is
 * already logged in. buildMenuItemList appends the entries in a fixed order, skips or relabels
 * some according to AppConfig, then drops any entry whose activity name is excluded by config or
 * by the password-registration state. getView and getHeaderView draw rows and headers with theme
 * colours and icons, and onFinishLogIn/onFinishLogOut toggle the logout entry that isEnabled
 * reports.
 */
package jp.ralvovik.v2.menu;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;

public class MenuAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
	/**
	 * Created once from the activity and reused for every row and header inflation.
	 */
	private LayoutInflater inflater;
	/**
	 * Display order of the menu; entries of one section are added next to each other so that each
	 * section id forms one contiguous run under one sticky header.
	 */
	private List<MenuItemInfo> mMenuItems;
	/**
	 * Kept separately so login and logout can flip its enabled flag without searching the list.
	 */
	private MenuItemInfo mLogoutMenuItem;
	private MainActivity mMainActivity;
	/**
	 * Stays empty when the package lookup fails, so the version row then shows no value.
	 */
	private String mVersion = "";
	/**
	 * Title for the MENUSECTION_ABOUT header, formatted with the configured application name.
	 */
	private String mAbout = "";

	/**
	 * The list must be built before onFinishLogIn runs, because building is what assigns
	 * mLogoutMenuItem.
	 */
	public MenuAdapter(MainActivity activity)
	{
		inflater = LayoutInflater.from(activity);
		mMainActivity = activity;
		try
		{
			// Flags 0 asks for the basic package info only, which is enough to read versionName.
			PackageInfo packageInfo = mMainActivity.getPackageManager().getPackageInfo(mMainActivity.getPackageName(), 0);
			mVersion = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// nop
		}
		String appName = AppConfig.getString("applicationName", "");
		// If applicationName is not configured, the empty default is substituted into the format
		// string.
		mAbout = mMainActivity.getString(R.string.MENUSECTION_ABOUT, appName);

		buildMenuItemList();
		
		// The logout entry starts disabled in buildMenuItemList, so a session that is already
		// logged in must enable it here.
		if (!mMainActivity.raptor.userInfo.isLoggedOut())
		{
			onFinishLogIn();
		}
	}

	private int getColorFromTheme(String colorType)
	{
		return mMainActivity.getThemeManager().getColorFromKey(colorType);
	}

	private String getString(int id)
	{
		return mMainActivity.getString(id);
	}

	private ThemeManager getThemeManager()
	{
		return mMainActivity.getThemeManager();
	}

	/**
	 * Appends every candidate entry in display order, then replaces mMenuItems with the filtered
	 * result. The list is created only when absent, so a later call appends to whatever the list
	 * already holds.
	 */
	public void buildMenuItemList()
	{
		if (mMenuItems == null)
		{
			mMenuItems = new ArrayList<MenuItemInfo>();
		}

		// リアルタイムレート.
		MenuItemInfo item = new MenuItemInfo(getString(R.string.MENUITEM_RATE), R.string.MENUSECTION_RATE, 0, "Rate");
		// The constructor takes the label, the section header string id, the screen id that
		// getItemId and getItemInfoByScreenId match on, and the activity name that the exclusion
		// filter at the end matches on.
		item.setIconId("menu_icon_rate");
		item.setShortcutId("menu_shortcut_rate");
		mMenuItems.add(item);

		// チャート.
		item = new MenuItemInfo(getString(R.string.MENUITEM_CHART), R.string.MENUSECTION_RATE, 14, "Chart");
		item.setIconId("menu_icon_chart");
		item.setShortcutId("menu_shortcut_chart");
		mMenuItems.add(item);
		
		// レート通知設定.
		item = new MenuItemInfo(getString(R.string.MENUITEM_SPECIFIED_RATE_SETTING_PNS), R.string.MENUSECTION_RATE, 47, "SpecifiedRateSettingPns");
		item.setIconId("menu_icon_ratenotification");
		item.setShortcutId("menu_shortcut_ratenotification");
		mMenuItems.add(item);		
		
		// 建て玉一覧.
		item = new MenuItemInfo(getString(R.string.MENUITEM_POSITION_LIST), R.string.MENUSECTION_LIST, 5, "PositionList");
		item.setIconId("menu_icon_position_list");
		item.setShortcutId("menu_shortcut_position_list");
		mMenuItems.add(item);

		// 注文一覧.
		item = new MenuItemInfo(getString(R.string.MENUITEM_ORDER_LIST), R.string.MENUSECTION_LIST, 6, "OrderList");
		item.setIconId("menu_icon_order_list");
		item.setShortcutId("menu_shortcut_order_list");
		mMenuItems.add(item);

		// クイック注文.
		item = new MenuItemInfo(getString(R.string.MENUITEM_QUICK_ORDER), R.string.MENUSECTION_LIST, 3, "QuickOrder");
		item.setIconId("menu_icon_quick_order");
		item.setShortcutId("menu_shortcut_quick_order");
		mMenuItems.add(item);
		
		// 通常注文.
		item = new MenuItemInfo(getString(R.string.MENUITEM_OPEN_ORDER), R.string.MENUSECTION_LIST, 4, "OpenOrder");
		item.setIconId("menu_icon_open_order");
		item.setShortcutId("menu_shortcut_open_order");
		// A fixed shortcut label overrides the menu label for shortcuts only.
		item.setShortcutLabel("通常注文");
		mMenuItems.add(item);
		
		// 即時全決済.
		item = new MenuItemInfo(getString(R.string.MENUITEM_ALL_CLOSE_ORDER), R.string.MENUSECTION_LIST, 23, "AllCloseOrder");
		item.setIconId("menu_icon_all_close_order");
		item.setShortcutId("menu_shortcut_all_close_order");
		mMenuItems.add(item);
		
		// スワップ振替注文
		item = new MenuItemInfo(getString(R.string.MENUITEM_SWAP_TRANSFER), R.string.MENUSECTION_LIST, 55, "SwapTransfer");
		item.setIconId("menu_icon_swap_transfer");
		item.setShortcutId("menu_shortcut_swap_transfer");
		mMenuItems.add(item);
		
		// 注文履歴.
		item = new MenuItemInfo(getString(R.string.MENUITEM_ORDER_HISTORY), R.string.MENUSECTION_HISTORY, 7, "OrderHistory");
		item.setIconId("menu_icon_order_history");
		item.setShortcutId("menu_shortcut_order_history");
		mMenuItems.add(item);

		// 取引履歴.
		item = new MenuItemInfo(getString(R.string.MENUITEM_TRADE_HISTORY), R.string.MENUSECTION_HISTORY, 8, "DealingHistory");
		item.setIconId("menu_icon_trade_history");
		item.setShortcutId("menu_shortcut_trade_history");
		mMenuItems.add(item);

		// 入出金.
		item = new MenuItemInfo(getString(R.string.MENUITEM_DEPOSITS_N_WITHDRAWALS), R.string.MENUSECTION_HISTORY, 22, "ReceiptHistoryList");
		item.setIconId("menu_icon_deposits_n_withdrawals");
		item.setShortcutId("menu_shortcut_deposits_n_withdrawals");
		mMenuItems.add(item);		
		
		// 損益状況期間.
		item = new MenuItemInfo(getString(R.string.MENUITEM_PROFITLOSS_PERIOD), R.string.MENUSECTION_HISTORY, 36, "ProfitLossPeriod");
		item.setIconId("menu_icon_pl_summary");
		item.setShortcutId("menu_shortcut_pl_summary");
		mMenuItems.add(item);		
		
		// 損益状況月間.
		item = new MenuItemInfo(getString(R.string.MENUITEM_PROFITLOSS_MONTHLY), R.string.MENUSECTION_HISTORY, 35, "ProfitLossMonthly");
		item.setIconId("menu_icon_pl_summary_month");
		item.setShortcutId("menu_shortcut_pl_summary_month");
		mMenuItems.add(item);
		
		// お知らせ.
		item = new MenuItemInfo(getString(R.string.MENUITEM_INFORMATION_ALL), R.string.MENUSECTION_INFORMATION, 19, "Notification");
		item.setIconId("menu_icon_information_customer");
		item.setShortcutId("menu_shortcut_information_customer");
		mMenuItems.add(item);

		// ニュース.
		item = new MenuItemInfo(getString(R.string.MENUITEM_NEWS), R.string.MENUSECTION_INFORMATION, 15, "NewsList");
		item.setIconId("menu_icon_news");
		item.setShortcutId("menu_shortcut_news");
		mMenuItems.add(item);

		// マーケットナビ.
	    String marketNaviName = AppConfig.getString("marketNaviTitle", "");
		// The label comes from config, so the entry shows an empty label when marketNaviTitle is
		// not configured.
		item = new MenuItemInfo(marketNaviName, R.string.MENUSECTION_INFORMATION, 16, "MarketNavi");
		item.setIconId("menu_icon_marketnavi");
		item.setShortcutId("menu_shortcut_marketnavi");
	    //ラベル変更(ショートカット生成時に利用)
		if (!AppConfig.getStringOrNull("companyId").equals("4")) {
			item.setShortcutLabel("マーケットナビ");
		}	
		mMenuItems.add(item);
		
		// 海外市場情報
		final Uri globalMarketInfoUri = AppConfig.getUri("globalMarketInfoURL");
		// The entry exists only when a globalMarketInfoURL is configured.
		if (globalMarketInfoUri != null) {
			item = new MenuItemInfo(getString(R.string.MENUITEM_GLOBAL_MARKET_INFORMATION), R.string.MENUSECTION_INFORMATION, 45, "GlobalMarketInformation", globalMarketInfoUri, true);
			item.setIconId("menu_icon_globalmarketinfo");
			item.setShortcutId("menu_shortcut_globalmarketinfo");
			mMenuItems.add(item);
		}

		// 経済指標カレンダー
		final Uri economicCalendarUri = AppConfig.getUri("economicCalendarURL");
		// Always added; the final flag is true exactly when no economicCalendarURL is configured.
		item = new MenuItemInfo(getString(R.string.MENUITEM_ECONOMIC_CALENDAR), R.string.MENUSECTION_INFORMATION, 37, "EconomicCalendar", economicCalendarUri, economicCalendarUri == null);
		item.setIconId("menu_icon_economic_indicators");
		item.setShortcutId("menu_shortcut_economic_indicators");
		mMenuItems.add(item);

		// 配当入金
		item = new MenuItemInfo(getString(R.string.MENUITEM_SECURITIES_LIQUIDATION), R.string.MENUSECTION_INFORMATION, 38, "SecuritiesLiquidationLog");
		item.setIconId("menu_icon_swap_point");
		item.setShortcutId("menu_shortcut_swap_point");
		mMenuItems.add(item);

		// 最低必要証拠金
		item = new MenuItemInfo(getString(R.string.MENUITEM_REQUIRED_MARGIN), R.string.MENUSECTION_INFORMATION, 21, "MinimumRequiredMargin");
		item.setIconId("menu_icon_required_margin");
		item.setShortcutId("menu_shortcut_required_margin");
		mMenuItems.add(item);
	    
		// FX計算ツール
		item = new MenuItemInfo("FX計算ツール", R.string.MENUSECTION_INFORMATION, 51, "FXKeisanTool");
		// The label is a literal rather than a string resource.
		item.setIconId("menu_icon_fxkeisan");
		item.setShortcutId("menu_shortcut_fxkeisan");
		//ラベル変更(メニュー・ショートカット両方)
		if(AppConfig.getStringOrNull("companyId").equals("2")) {
	    	item.setLabel("売買損益・ﾛｽｶｯﾄｼﾐｭﾚｰｼｮﾝ");			    	
			item.setShortcutLabel("シミュレーション");		
		}
		mMenuItems.add(item);

	    item = new MenuItemInfo(getString(R.string.MENUITEM_ANALYSISMO), R.string.MENUSECTION_INFORMATION, 41, "AnalysisMo");
	    item.setIconId("menu_icon_analysis");
	    item.setShortcutId("menu_shortcut_analysis");
	    //ラベル変更
	    if (AppConfig.getStringOrNull("companyId").equals("2")) {
		    item.setLabel("勝利へのあゆみ");	
		}
	    mMenuItems.add(item);
		    
	    // ライオンPlus
		final Uri lionPlusUri = AppConfig.getUri("lionPlusURL");
		// Added only when lionPlusURL is configured; the flag is passed as false.
		if (lionPlusUri != null) {
			item = new MenuItemInfo(getString(R.string.MENUITEM_LION_PLUS), R.string.MENUSECTION_INFORMATION, 44, "LionPlus", lionPlusUri, false);
			item.setIconId("menu_icon_chartplus");
			item.setShortcutId("menu_shortcut_chartplus");
			mMenuItems.add(item);
		}
		
		// マトリクスチャート
		item = new MenuItemInfo(getString(R.string.MENUITEM_MATRIX_CHART), R.string.MENUSECTION_INFORMATION, 50, "MatrixChart", AppConfig.getUri("MatrixChart"), false);
	    // Added even when no MatrixChart URI is configured, and it reuses the icon and shortcut
	    // ids of the entry before it.
	    item.setIconId("menu_icon_chartplus");
	    item.setShortcutId("menu_shortcut_chartplus");
	    mMenuItems.add(item);

		// ホームページ
		item = new MenuItemInfo(getString(R.string.MENUITEM_HONEPAGE), R.string.MENUSECTION_INFORMATION, 42, "HomePage");
		item.setIconId("menu_icon_homepage");
		item.setShortcutId("menu_shortcut_homepage");
		mMenuItems.add(item);

		// マニュアル
		item = new MenuItemInfo(getString(R.string.MENUITEM_MANUAL), R.string.MENUSECTION_INFORMATION, 43, "Manual");
		item.setIconId("menu_icon_manual");
		item.setShortcutId("menu_shortcut_manual");
		mMenuItems.add(item);

		// CFD新規口座開設
		item = new MenuItemInfo(getString(R.string.MENUITEM_CFD_NEW_ACCOUNT), R.string.MENUSECTION_INFORMATION, 58, "CfdNewAccount");
		item.setIconId("menu_icon_cfd_new_account");
		// Has no shortcut id, so shortcuts are disabled for it explicitly.
		item.setDisableShortcut(true);
		mMenuItems.add(item);

		// 楽天リワード関連の文字列取得(戻り値は未使用)
		getString(R.string.MENUITEM_RAKUTEN_REWARD_MISSION);
		getString(R.string.MENUITEM_RAKUTEN_REWARD_PORTAL);

		// アカウント.
		// 証拠金状況.
		item = new MenuItemInfo(getString(R.string.MENUITEM_MARGIN_STATE), R.string.MENUSECTION_ACCOUNT, 17, "MarginStatus");
		item.setIconId("menu_icon_margin_state");
		item.setShortcutId("menu_shortcut_margin_state");
		mMenuItems.add(item);
		// 自動決済設定.
		item = new MenuItemInfo(getString(R.string.MENUITEM_AUTO_SETTLEMENT_SETTING), R.string.MENUSECTION_ACCOUNT, 28, "AutoSettlement");
		item.setIconId("menu_icon_auto_settlement_setting");
		item.setShortcutId("menu_shortcut_auto_settlement_setting");
		mMenuItems.add(item);
		
		// 即入金サービス.
		item = new MenuItemInfo(getString(R.string.MENUITEM_QUICK_DEPOSIT), R.string.MENUSECTION_ACCOUNT, 24, "QuickDeposit");
		item.setIconId("menu_icon_quick_deposit");
		item.setShortcutId("menu_shortcut_quick_deposit");
		mMenuItems.add(item);

		// インターネットバンク入出金
		final Uri depositItem = AppConfig.getUri("depositURL");
		// Same pattern as the economic calendar: always added, with the flag true only when
		// depositURL is missing.
		item = new MenuItemInfo(getString(R.string.MENUITEM_DEPOSIT), R.string.MENUSECTION_ACCOUNT, 57, "Deposit", depositItem, depositItem == null);
		item.setIconId("menu_icon_quick_deposit");
		item.setShortcutId("menu_shortcut_quick_deposit");
		mMenuItems.add(item);
		
		// 出金依頼.
		item = new MenuItemInfo(getString(R.string.MENUITEM_WITHDRAWAL_REQUEST), R.string.MENUSECTION_ACCOUNT, 18, "TransferRequest");
		item.setIconId("menu_icon_withdrawal_request");
		item.setShortcutId("menu_shortcut_withdrawal_request");
		mMenuItems.add(item);

		// 口座振替.
		item = new MenuItemInfo(getString(R.string.MENUITEM_ACCOUNT_TRANSFER), R.string.MENUSECTION_ACCOUNT, 59, "AccountTransfer");
		item.setIconId("menu_icon_account_transfer");
		item.setShortcutId("menu_shortcut_account_transfer");
		mMenuItems.add(item);

		// 振込口座変更申請.
		item = new MenuItemInfo(getString(R.string.MENUITEM_BANK_ACCOUNT), R.string.MENUSECTION_ACCOUNT, 33, "BankAccount");
		item.setIconId("menu_icon_bank_account");
		item.setShortcutId("menu_shortcut_bank_account");
		mMenuItems.add(item);

		// メール配信設定.
		item = new MenuItemInfo(getString(R.string.MENUITEM_MAILDELIVERY_SETTING), R.string.MENUSECTION_ACCOUNT, 34, "MailDeliverySetting");
		item.setIconId("menu_icon_mailnotification");
		item.setShortcutId("menu_shortcut_mailnotification");
		mMenuItems.add(item);

		// 指定レートメール通知設定.
		item = new MenuItemInfo(getString(R.string.MENUITEM_SPECIFIED_RATE_SETTING), R.string.MENUSECTION_ACCOUNT, 39, "SpecifiedRateSetting");
		item.setIconId("menu_icon_target_mail");
		item.setShortcutId("menu_shortcut_target_mail");
		mMenuItems.add(item);

		// マイナンバーアップロード.
		item = new MenuItemInfo(getString(R.string.MENUITEM_IMAGE_UPLOAD), R.string.MENUSECTION_ACCOUNT, 32, "MyNumber");
		item.setIconId("menu_icon_number");
		item.setShortcutId("menu_shortcut_number");
		mMenuItems.add(item);

		// パスワード変更.
		item = new MenuItemInfo(getString(R.string.MENUITEM_CHANGE_PASSWORD), R.string.MENUSECTION_ACCOUNT, 48, "ChangePassword");
		item.setIconId("menu_icon_pass_change");
		item.setShortcutId("menu_shortcut_pass_change");
		mMenuItems.add(item);

		// 取引暗証番号登録.
		item = new MenuItemInfo(getString(R.string.MENUITEM_SECURE_PASSWORD_REGIST), R.string.MENUSECTION_ACCOUNT, 63, "SecurePasswordRegist");
		item.setIconId("menu_icon_register_pin");
		// This entry may still be removed by the password-state check at the end of this method.
		item.setDisableShortcut(true);
		mMenuItems.add(item);

		// 取引暗証番号変更.
		item = new MenuItemInfo(getString(R.string.MENUITEM_SECURE_PASSWORD_CHANGE), R.string.MENUSECTION_ACCOUNT, 60, "SecurePasswordChange");
		item.setIconId("menu_icon_change_pin");
		item.setShortcutId("menu_shortcut_change_pin");
		mMenuItems.add(item);
	
		// 取引暗証番号保存方法設定.
		item = new MenuItemInfo(getString(R.string.MENUITEM_SECURE_PASSWORD_SAVE_TYPE_SETTING), R.string.MENUSECTION_ACCOUNT, 61, "SecurePasswordSaveTypeSetting");
		item.setIconId("menu_icon_save_pin");
		item.setShortcutId("menu_shortcut_save_pin");
		mMenuItems.add(item);
		
		// FXレポートダウンロード.
		item = new MenuItemInfo(getString(R.string.MENUITEM_DOWNLOAD_REPORT), R.string.MENUSECTION_ACCOUNT, 49, "DownloadReportMenu");
		item.setIconId("menu_icon_reportdl");
		item.setShortcutId("menu_shortcut_reportdl");
		mMenuItems.add(item);

		// 設定.
		// 通貨ぺア設定.
		item = new MenuItemInfo(getString(R.string.MENUITEM_CURRENCY_PAIR_SETTING), R.string.MENUSECTION_SETTINGS, 9, "CurrencyPair");
		item.setIconId("menu_icon_currency_pair_setting");
		item.setShortcutId("menu_shortcut_currency_pair_setting");
		mMenuItems.add(item);

		// 通貨ペア注文設定.
		item = new MenuItemInfo(getString(R.string.MENUITEM_ORDER_FOR_CURRENCY_PAIR_SETTING), R.string.MENUSECTION_SETTINGS, 11, "CurrencyPairOrder");
		item.setIconId("menu_icon_order_for_currency_pair_setting");
		item.setShortcutId("menu_shortcut_order_for_currency_pair_setting");
		mMenuItems.add(item);

		// 注文初期値設定.
		item = new MenuItemInfo(getString(R.string.MENUITEM_ORDER_SETTING), R.string.MENUSECTION_SETTINGS, 10, "OrderInitValueSetting");
		item.setIconId("menu_icon_order_setting");
		item.setShortcutId("menu_shortcut_order_setting");
		mMenuItems.add(item);

		// サーバー保存設定.
		item = new MenuItemInfo(getString(R.string.SETTING_LABEL_SERVER_SAVED), R.string.MENUSECTION_SETTINGS, 29, "ServerSavedSetting");
		item.setIconId("menu_icon_server_savedsetting");
		item.setShortcutId("menu_shortcut_server_savedsetting");
		mMenuItems.add(item);

		// プッシュ通知設定.
		item = new MenuItemInfo(getString(R.string.SETTING_LABEL_PUSH_NOTIFICATION_SETTING), R.string.MENUSECTION_SETTINGS, 46, "PushNotificationSetting");
		item.setIconId("menu_icon_pushsetting");
		item.setShortcutId("menu_shortcut_pushsetting");
		mMenuItems.add(item);

		// アプリケーション保存設定.
		item = new MenuItemInfo(getString(R.string.MENUITEM_APPLICATION_SETTING), R.string.MENUSECTION_SETTINGS, 12, "ApplicationInitSetting");
		item.setIconId("menu_icon_application_setting");
		item.setShortcutId("menu_shortcut_application_setting");
		mMenuItems.add(item);

		// セキュリティ設定.
		item = new MenuItemInfo(getString(R.string.MENUITEM_SECURITY_SETTING), R.string.MENUSECTION_SETTINGS, 62, "SecuritySetting");
		item.setIconId("menu_icon_security");
		item.setShortcutId("menu_shortcut_security");
		mMenuItems.add(item);
		
		// ログアウト.
		mLogoutMenuItem = new MenuItemInfo(getString(R.string.MENUITEM_LOGOUT), R.string.MENUSECTION_SETTINGS, 13, "Logout");
		// Starts disabled; onFinishLogIn enables it and isEnabled reports the flag to the list.
		mLogoutMenuItem.setEnabled(false);
		mLogoutMenuItem.setIconId("menu_icon_logout");
		mLogoutMenuItem.setDisabledIconId("menu_icon_logout_disabled");
		// Marks the entry so getView draws it with the disabled colour and icon while logged out.
		mLogoutMenuItem.setIsRequireLoginForEnable(true);
		mLogoutMenuItem.setDisableShortcut(true);
		mMenuItems.add(mLogoutMenuItem);

		// バージョン、ライセンスは下部へ表示

		// バージョン.
		item = new MenuItemInfo(getString(R.string.MENUITEM_VERSION), R.string.MENUSECTION_ABOUT, 25, "Logout");
		// Screen id 25 is the value getView tests to show the version name beside this row.
		item.setIconId("menu_icon_version");
		item.setDisableShortcut(true);
		mMenuItems.add(item);

		// ライセンス.
		item = new MenuItemInfo(getString(R.string.MENUITEM_LICENSE), R.string.MENUSECTION_ABOUT, 27, "License");
		item.setIconId("menu_icon_license");
		item.setDisableShortcut(true);
		mMenuItems.add(item);		
		
		// 非表示のメニュー項目を削除
		final Set<String> excludeMenu = new HashSet<>(Arrays.asList((String[]) AppConfig.getOrDefault("excludeMenu", new String[0])));
		// The two config arrays are merged into one set, each defaulting to an empty array, so
		// duplicate names collapse and a missing key excludes nothing.
		excludeMenu.addAll(Arrays.asList((String[]) AppConfig.getOrDefault("excludeMenuInApp", new String[0])));
		// Password state decides whether the registration entry is offered at all.
		final AppContext.PasswordInfo pwInfo = mMainActivity.raptor.passwordInfo;
		// Since && binds tighter than ||, the entry is removed when logged out, when the password
		// info is dirty, or when neither required password is UNREGISTERED. Example: logged in,
		// dirty false, requireTradePassword true and tradePasswordStatus UNREGISTERED makes the
		// first conjunct false, so the entry stays.
		if (mMainActivity.raptor.userInfo.isLoggedOut()
				|| pwInfo.dirty
				|| (!pwInfo.requireTradePassword || pwInfo.tradePasswordStatus != Dates.PasswordStatus.UNREGISTERED)
				&& (!pwInfo.requireWithdrawalPassword || pwInfo.withdrawalPasswordStatus != Dates.PasswordStatus.UNREGISTERED)) {
			excludeMenu.add("SecurePasswordRegist");
		}
		// Removal is by activity name, so every entry sharing an excluded name is dropped
		// together.
		mMenuItems = CollectionUtils.filter(mMenuItems, i -> !excludeMenu.contains(i.getActivityName()));
	}

	@Override
	public int getCount()
	{
		// Guards the window before the list exists, reporting an empty menu.
		if (mMenuItems == null)
		{
			return 0;
		}

		return mMenuItems.size();
	}

	/**
	 * Returns the section string id as the header id; adjacent rows with equal ids share one
	 * header, and out-of-range positions get -1.
	 */
	@Override
	public long getHeaderId(int position)
	{
		MenuItemInfo itemInfo = getItemInfo(position);
		if (itemInfo != null)
		{
			return itemInfo.getHeaderLabel();
		}

		return -1;
	}

	/**
	 * Inflates a header once and caches its TextView in a holder tag; theme colours are applied
	 * only on first inflation.
	 */
	@Override
	public View getHeaderView(int position, View view, ViewGroup parent)
	{
		final HeaderViewHolder holder;

		if (view == null)
		{
			holder = new HeaderViewHolder();
			view = inflater.inflate(R.layout.menu_header_item_layout, parent, false);
			view.setBackgroundColor(getColorFromTheme("MENU_HEADER_BACKGROUND_COLOR"));

			holder.text = (TextView)view.findViewById(R.id.text);
			holder.text.setTextColor(getColorFromTheme("MENU_HEADER_TEXT_COLOR"));

			view.setTag(holder);
		}
		else
		{
			// A recycled header already carries its holder and colours from when it was first
			// inflated.
			holder = (HeaderViewHolder)view.getTag();
		}

		MenuItemInfo itemInfo = getItemInfo(position);
		if (itemInfo != null)
		{
			// Every section title is the resource string itself except About, which uses the
			// formatted mAbout text.
			if (itemInfo.getHeaderLabel() != R.string.MENUSECTION_ABOUT)
			{
				holder.text.setText(itemInfo.getHeaderLabel());
			}
			else
			{
				holder.text.setText(mAbout);
			}
		}
		else
		{
			// Clears any text left from a recycled view when the position has no item.
			holder.text.setText("");
		}

		// Measuring with unspecified specs gives the header its natural size before it is
		// returned.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		return view;
	}

	/**
	 * Bounds-checked lookup: any position outside 0 to getCount()-1 yields null instead of
	 * throwing.
	 */
	@Override
	public Object getItem(int position)
	{
		if (position >= 0 && position < getCount())
		{
			return mMenuItems.get(position);
		}

		return null;
	}

	/**
	 * The row id is the screen id, so callers can map a clicked id back with
	 * getItemInfoByScreenId; -1 means no item.
	 */
	@Override
	public long getItemId(int position)
	{
		MenuItemInfo itemInfo = getItemInfo(position);
		if (itemInfo != null)
		{
			return itemInfo.getScreenId();
		}

		return -1;
	}

	/**
	 * Typed wrapper over getItem that returns null for out-of-range positions.
	 */
	public MenuItemInfo getItemInfo(int position)
	{
		Object obj = getItem(position);
		if (obj != null && obj instanceof MenuItemInfo)
		{
			return (MenuItemInfo)obj;
		}

		return null;
	}

	/**
	 * Linear scan returning the first entry with a matching screen id, or null when none matches.
	 */
	public MenuItemInfo getItemInfoByScreenId(int screenId)
	{
		for (MenuItemInfo menuItem : mMenuItems)
		{
			if (menuItem.getScreenId() == screenId)
			{
				return menuItem;
			}
		}

		return null;
	}

	/**
	 * Rows are recycled, so every visual property that varies by item is set again on each call.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		final ViewHolder holder;

		if (view == null)
		{
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.menu_item_layout, parent, false);

			holder.text = (TextView)view.findViewById(R.id.text);
			holder.textValue = (TextView)view.findViewById(R.id.text_value);
			holder.icon = (ImageView)view.findViewById(R.id.icon);

			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}

		// Clears the value text a recycled version row may still show.
		holder.textValue.setText("");

		// Resets both texts to the normal colour, undoing a disabled colour left on a recycled
		// row.
		int textColor = getColorFromTheme("MENU_CELL_TEXT_COLOR");
		holder.text.setTextColor(textColor);
		holder.textValue.setTextColor(textColor);
		MenuItemInfo itemInfo = getItemInfo(position);
		if (itemInfo != null)
		{
			holder.text.setText(itemInfo.getLabel());
			Bitmap icon = getThemeManager().getBitmapFromKey(itemInfo.getIconId());
			holder.icon.setImageBitmap(icon);

			// バージョン項目はバージョン名を表示
			if (itemInfo.getScreenId() == 25)
			{
				holder.textValue.setText(mVersion);
			}
			else
			{
				// Only entries that require login are dimmed, and only while the user is logged
				// out; their icon is swapped for the disabled icon id.
				if (itemInfo.getIsRequireLoginForEnable())
				{
					if (mMainActivity.raptor.userInfo.isLoggedOut())
					{
						textColor = getColorFromTheme("MENU_CELL_TEXT_DISABLED_COLOR");
						holder.text.setTextColor(textColor);

						String iconName = itemInfo.getDisabledIconId();
						icon = getThemeManager().getBitmapFromKey(iconName);
						holder.icon.setImageBitmap(icon);
					}
				}
			}
		}
		else
		{
			holder.text.setText("");
		}

		// The row view itself is neither enabled nor clickable; whether a row can be selected is
		// reported by isEnabled(position).
		view.setEnabled(false);
		view.setClickable(false);

		return view;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is inflated.
	 */
	class ViewHolder
	{
		TextView text;
		TextView textValue;
		ImageView icon;
	}

	/**
	 * Caches the header's title view for recycled headers.
	 */
	class HeaderViewHolder
	{
		TextView text;
	}

	/**
	 * Returns the entry's enabled flag, so the logout row cannot be selected while logged out;
	 * positions without an item report true.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		MenuItemInfo itemInfo = getItemInfo(position);
		if (itemInfo != null)
		{
			return itemInfo.isEnabled();
		}

		return true;
	}

	/**
	 * Relies on the constructor having run buildMenuItemList, which assigns mLogoutMenuItem.
	 */
	public void onFinishLogIn()
	{
		mLogoutMenuItem.setEnabled(true);
	}

	/**
	 * Disables the logout entry again; getView dims login-only rows by reading the session state
	 * directly, not this flag.
	 */
	public void onFinishLogOut()
	{
		mLogoutMenuItem.setEnabled(false);
	}
}
