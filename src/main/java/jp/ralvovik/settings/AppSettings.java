/*
 * Loads, migrates, exposes and saves the app's persisted settings as JSON key-value data, built on
 * SettingStore. load reads settings.json and appsettings.json from the parent of the files
 * directory while holding a lock on the Context. The constructor then applies version-gated
 * defaults and converts an older chartsettings.json plus the Chart_Settings_prfs preferences into
 * chart_common, technical_setting and three chart_screen sections, and it records a load or
 * migration error. Typed getters and setters map single keys to defaults and enum codes. Chart
 * screens, common chart settings and technical indicator parameters are parsed lazily into cached
 * objects, and save writes those caches and the design map back, stamps the running app version
 * and writes appsettings.json under the same lock.
 */
package jp.ralvovik.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates.ChartSource;
import jp.ralvovik.model.Dates.CurrencyLookup;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.InputMode;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.OrderScope;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.ScreenOrientation;
import jp.ralvovik.model.Dates.WithdrawPasswordSetting;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.util.AppVersion;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Logger;
import jp.ralvovik.v2.ui.design_setting.RDesign;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.setting.ChartScreenSetting;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SettingStore, whose get and put helpers hold the key-value data; this class adds typed
 * accessors, migration of the older chart format and cached chart objects. Within this class,
 * instances come only from load, because the constructor is private.
 */
public final class AppSettings
        extends SettingStore {
    /**
     * Parsed form of the chart_screen01 section, built on the first getChartScreen01 call. Null
     * means it has not been parsed yet. save re-serializes it only when it is non-null, so a
     * section that was never requested keeps its stored map.
     */
    private ChartScreenSetting chartScreen01 = null;
    /**
     * Same lazy cache for chart_screen02, filled by getChartScreen02 and written back by save.
     */
    private ChartScreenSetting chartScreen02 = null;
    /**
     * Same lazy cache for chart_screen04, filled by getChartScreen04 and written back by save.
     */
    private ChartScreenSetting chartScreen04 = null;
    /**
     * Lazy cache of technical_setting as a kind-to-info map. getTechnicalSettings fills it, and
     * save flattens it back into a list in map order.
     */
    private TechnicalInfoMap technicalSettings = null;
    /**
     * Lazy cache of chart_common. The constructor may fill it through getChartCommonSettings, and
     * migrateFromPrefs sets it back to null after it replaces that section.
     */
    private ChartCommonSettings chartCommon = null;

    /**
     * Design settings built from the design map as the last constructor step. save writes them
     * back as a map whenever this field is non-null.
     */
    public RDesign design = null;

    /**
     * Receives both parsed JSON objects from load plus any read error. The first object, read from
     * appsettings.json, goes to super first and also becomes the migration target. The steps run
     * in this order: version stamp, version-gated defaults, migration of the older format, error
     * selection, design.
     */
    private AppSettings(Context context, JSONObject save, JSONObject appSettings, Exception ex, boolean isDefault) {
        super(save, appSettings);
        Exception loadChartSettingsException = null;
        // Default means appsettings.json could not be read. In that case no saved version is
        // consulted and the latestVersion field stays null.
        this.isDefault = isDefault;
        if (!isDefault) {
            // A non-default store with no latestversion key is treated as 3.12.4, so both
            // version-gated blocks below run for it.
            String latestversion = getString("latestversion", null);
            if (latestversion == null) {
                latestversion = "3.12.4";
            }
            latestVersion = AppVersion.parse(latestversion);
        } else {
            latestVersion = null;
        }

        // The local copy replaces null with 0.0.0, so a default store compares lower than every
        // threshold. For example, a default store becomes 0.0.0, which is below both 3.19.0 and
        // 3.40.0, so both blocks apply.
        AppVersion latestVersion = this.latestVersion != null ? this.latestVersion : new AppVersion(0, 0, 0);

        // compareTo below zero means the data was last saved by a version older than the
        // threshold. A store already saved by 3.19.0 or later skips this block and keeps its
        // notification choices.
        if (latestVersion.compareTo(AppVersion.parse("3.19.0")) < 0) {
            //3.19.0未満の設定からの場合、会社ID 4以外では重要度「中」「低」の通知をオフにする
            if(AppConfig.getCompanyId() != 4) {
                this.putObject("do_importance_medium", false);
                this.putObject("do_importance_low", false);
            }
        }

        if (latestVersion.compareTo(AppVersion.parse("3.40.0")) < 0) {
            // This call parses chart_common and caches it in chartCommon, so the field changes
            // below live on that cached object. save serializes them later, unless the migration
            // below replaces chart_common and drops the cache.
            if (getChartCommonSettings().quick_panel_position == null) {
                //クイックパネル位置が未設定の場合は初期値を入れる
                this.getChartCommonSettings().quick_panel_position = ChartEnums.SwitchPosition.LEFT_BOTTOM;
                this.getChartCommonSettings().is_show_quick_order_button = false;
                this.getChartCommonSettings().is_show_technical_detail_button = false;
            }
        }

        // Migration of the older format runs after the version defaults. Any exception, including
        // IO and JSON errors from the old file, is kept instead of thrown, so construction still
        // completes.
        try {
            migrateFromPrefs(context, save);
        } catch (Exception e) {
            loadChartSettingsException = e;
        }

        // An error passed in from load takes priority. A migration error is reported only when
        // load passed none.
        loadError = ex != null ? ex : loadChartSettingsException;

        // Built last, so it reads the design map after every migration step. save writes
        // design.getData() back under the same key.
        design = new RDesign(getMap("design"));
    }

    /**
     * True when appsettings.json was missing, unreadable, or read as null at load time. It is
     * assigned before any other constructor step.
     */
    public final boolean isDefault;

    //最後に設定を保存したアプリのバージョン
    public final AppVersion latestVersion;

    //load時に発生したエラー
    public final Exception loadError;

    /**
     * Returns a new mutable list on each call, so callers may edit it. getShortcutNames also falls
     * back to this list when shortcut_array is absent.
     */
    public static List<String> getDefaultShortcutNames() {
        return new ArrayList<>(Arrays.asList(
                "Rate",
                "Chart",
                "PositionList",
                "OrderList",
                "QuickOrder",
                "OpenOrder"
        ));
    }

    //旧形式のチャート設定の読み込み
    private void migrateFromPrefs(Context context, JSONObject appsettings) throws IOException, JSONException {
        // Looks for the older chartsettings.json next to settings.json. replaceFirst removes the
        // first "/files", so a directory like /x/files resolves to /x. If the file is absent,
        // nothing is migrated and the preferences are left untouched.
        File settings = new File(context.getFilesDir().getPath().replaceFirst("/files", ""), "chartsettings.json");
        if (!settings.exists()) {
            return;
        }
        // The old file is parsed first. An IOException or JSONException here leaves the method
        // through its throws clause, and the constructor stores the exception as loadError.
        JSONObject setting = readJsonFile("ChartSettings", settings);

        // align builds on the JSON object the constructor passed in, which is the same object
        // handed to super as its first argument. The migrated sections are placed there.
        JsonObjectBuilder align = new JsonObjectBuilder(appsettings);
        // Mode 0 is Context.MODE_PRIVATE. Every preference below is copied only when present, so
        // an absent key leaves the new section without that entry and its reader falls back to its
        // own default.
        SharedPreferences prfs = context.getSharedPreferences("Chart_Settings_prfs", 0);
        // Collects the flat preference values that become the chart_common section.
        JsonObjectBuilder prefValueBuilder = new JsonObjectBuilder(new JSONObject());
        //表示画面数
        if (prfs.contains("Disp_Count")) {
            // The screen count goes directly into chart_defaultscreentype through the setter, not
            // into chart_common.
            setChartDefaultScreenType(prfs.getInt("Disp_Count", 1));
        }
        //クイックオーダー位置
        if (prfs.contains("Quick_Switch")) {
            // Stored as the integer code of a SwitchPosition, the same form ChartEnums uses for
            // LEFT_BOTTOM.
            prefValueBuilder.putInt(
                    "quick_panel_position",
                    prfs.getInt("Quick_Switch", ChartEnums.SwitchPosition.LEFT_BOTTOM.code)
            );
        }
        //背景
        if (prfs.contains("BackGroundColor")) {
            // Colour preferences are copied as raw ARGB ints under the cl_* keys of chart_common.
            prefValueBuilder.putInt("cl_background", prfs.getInt("BackGroundColor", 0xff000000));
        }
        //罫線
        if (prfs.contains("RuleColor")) {
            prefValueBuilder.putInt("cl_rule_line", prfs.getInt("RuleColor", Color.rgb(0x88, 0x88, 0x88)));
        }
        //陽線（枠線）
        if (prfs.contains("PositiveFrameColor")) {
            prefValueBuilder.putInt("cl_positive_frame", prfs.getInt("PositiveFrameColor", R.color.bull_candle));
        }
        //陽線（塗）
        if (prfs.contains("PositiveColor")) {
            prefValueBuilder.putInt("cl_positive_fill", prfs.getInt("PositiveColor", R.color.bull_candle));
        }
        //陰線（枠線）
        if (prfs.contains("NegativeFrameColor")) {
            prefValueBuilder.putInt("cl_negative_frame", prfs.getInt("NegativeFrameColor", R.color.bear_candle));
        }
        //陰線（塗）
        if (prfs.contains("NegativeColor")) {
            prefValueBuilder.putInt("cl_negative_fill", prfs.getInt("NegativeColor", R.color.bear_candle));
        }
        //カーソル
        if (prfs.contains("CrossLineColor")) {
            prefValueBuilder.putInt("cl_concurrent_line", prfs.getInt("CrossLineColor", Color.YELLOW));
        }
        //テクニカル詳細
        if (prfs.contains("header_detail")) {
            // Boolean display flags keep their stored value but are renamed to the is_show_* keys
            // of the new chart settings.
            prefValueBuilder.putObject(
                    "is_show_technical_detail",
                    prfs.getBoolean("header_detail", true)
            );
        }
        //平均値
        if (prfs.contains("average_price")) {
            prefValueBuilder.putObject(
                    "is_show_average_price",
                    prfs.getBoolean("average_price", true)
            );
        }
        //トレンドライン拡大鏡
        if (prfs.contains("is_trend_line_magnifier")) {
            prefValueBuilder.putObject(
                    "is_show_trend_line_magnifier",
                    prfs.getBoolean("is_trend_line_magnifier", true)
            );
        }
        //チャートオーダー設定
        if (prfs.contains("ChartOrderSetting")) {
            prefValueBuilder.putObject(
                    "chart_order_setting",
                    prfs.getBoolean("ChartOrderSetting", false)
            );
        }
        //自動決済確認
        if (prfs.contains("autosettlement_confirmation")) {
            // The two auto-settlement flags keep the same key names in chart_common.
            prefValueBuilder.putObject(
                    "autosettlement_confirmation",
                    prfs.getBoolean("autosettlement_confirmation", true)
            );
        }
        //自動決済
        if (prfs.contains("autosettlement")) {
            prefValueBuilder.putObject(
                    "autosettlement",
                    prfs.getBoolean("autosettlement", true)
            );
        }
        // "chart_common" is written even when it is empty. The builder is then reset and reused
        // for the technical sections. An object cached from the replaced section is dropped, so
        // save() writes the migrated values.
        align.putNested("chart_common", prefValueBuilder);
        chartCommon = null;

        prefValueBuilder.reset();
        // Holds the TechnicalKind codes chosen in the old file from up to three trend slots and
        // two oscillator slots. Because it is a set, a kind chosen in two slots appears once.
        Set<Integer> currentTechnicals = new HashSet<>();
        //表示するテクニカルの種別コード
        JsonArrayBuilder technicals = new JsonArrayBuilder(new JSONArray());
        //テクニカルごとのパラメータ
        JsonArrayBuilder technical = new JsonArrayBuilder(new JSONArray());
        {
            // Trend slots of the old format; each holds a single code, such as 1 or 4, that
            // technicalKindFromTrend maps.
            String[] keys = {
                    "trendType",
                    "trendType_2nd",
                    "trendType_3rd"
            };
            for (String key : keys) {
                try {
                    // A missing or non-integer slot throws JSONException and is skipped silently.
                    // An unmapped code yields null and is also skipped, so one bad slot does not
                    // stop the others.
                    TechnicalKind k = technicalKindFromTrend(setting.getInt(key));
                    if (k == null) {
                        continue;
                    }
                    currentTechnicals.add(k.code);
                } catch (JSONException e) {
                    //
                }
            }
            {
                // optJSONObject yields null when the key is missing or not an object. Null and an
                // empty object both leave SMA out of technical_setting.
                JSONObject sma = setting.optJSONObject("sma");
                if (sma != null && sma.length() > 0) {
                    // Each indicator block has its own try. A missing field drops only this
                    // indicator, its message is logged and added to errors, and the following
                    // blocks still run.
                    try {
                        // parameters is the indicator entry {kind, params}, parameter is one line
                        // entry reused through reset, and params is the array of line entries.
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {
                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());

                                // Each line entry uses short keys: id names the line, p is the
                                // period as a string, c is the opaque ARGB colour, e says whether
                                // the line is drawn, and l is the line type code.
                                parameters.putInt("kind", TechnicalKind.SMA.code);
                                parameter.putObject("id", "spanA");
                                // Periods go through clampPeriod, so a stored 1 becomes "2" and a
                                // stored 500 becomes "399".
                                parameter.putObject("p", clampPeriod(sma, "shortValue"));
                                parameter.putInt("c", getColorArgb(sma, "shortColor"));
                                parameter.putObject("e", sma.getBoolean("shortShow"));
                                parameter.putInt("l", sma.getInt("shortLineType"));
                                params.addObject(parameter);

                                // reset clears the line entry, so keys set for spanA do not carry
                                // over into spanB.
                                parameter.reset();
                                parameter.putObject("id", "spanB");
                                parameter.putObject("p", clampPeriod(sma, "mediumValue"));
                                parameter.putInt("c", getColorArgb(sma, "mediumColor"));
                                parameter.putObject("e", sma.getBoolean("mediumShow"));
                                parameter.putInt("l", sma.getInt("mediumLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "spanC");
                                parameter.putObject("p", clampPeriod(sma, "longValue"));
                                parameter.putInt("c", getColorArgb(sma, "longColor"));
                                parameter.putObject("e", sma.getBoolean("longShow"));
                                parameter.putInt("l", sma.getInt("longLineType"));
                                params.addObject(parameter);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
            {
                JSONObject ema = setting.optJSONObject("ema");
                if (ema != null && ema.length() > 0) {
                    try {
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {

                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());

                                // The ema data of the old format maps to the ESMA kind, with the
                                // same three-line layout as SMA.
                                parameters.putInt("kind", TechnicalKind.ESMA.code);
                                parameter.putObject("id", "spanA");
                                parameter.putObject("p", clampPeriod(ema, "shortValue"));
                                parameter.putInt("c", getColorArgb(ema, "shortColor"));
                                parameter.putObject("e", ema.getBoolean("shortShow"));
                                parameter.putInt("l", ema.getInt("shortLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "spanB");
                                parameter.putObject("p", clampPeriod(ema, "mediumValue"));
                                parameter.putInt("c", getColorArgb(ema, "mediumColor"));
                                parameter.putObject("e", ema.getBoolean("mediumShow"));
                                parameter.putInt("l", ema.getInt("mediumLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "spanC");
                                parameter.putObject("p", clampPeriod(ema, "longValue"));
                                parameter.putInt("c", getColorArgb(ema, "longColor"));
                                parameter.putObject("e", ema.getBoolean("longShow"));
                                parameter.putInt("l", ema.getInt("longLineType"));
                                params.addObject(parameter);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
            {
                JSONObject bollingerbands = setting.optJSONObject("bollingerbands");
                if (bollingerbands != null && bollingerbands.length() > 0) {
                    try {
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {
                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());
                                parameters.putInt("kind", TechnicalKind.BOLLINGERBANDS.code);

                                // The centre line is enabled here with a literal true, whatever
                                // the old data says.
                                parameter.putObject("id", "kijyun");
                                parameter.putObject("p", clampPeriod(bollingerbands, "stdValue"));
                                parameter.putInt("c", getColorArgb(bollingerbands, "stdColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", bollingerbands.getInt("stdLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "sigmaA");
                                // Band multipliers are copied as the stored strings without
                                // clampPeriod, so their range is not adjusted here.
                                parameter.putObject("p", bollingerbands.getString("preAValue"));
                                parameter.putInt("c", getColorArgb(bollingerbands, "preAColor"));
                                parameter.putObject("e", bollingerbands.getBoolean("preAShow"));
                                parameter.putInt("l", bollingerbands.getInt("preALineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "sigmaB");
                                parameter.putObject("p", bollingerbands.getString("preBValue"));
                                parameter.putInt("c", getColorArgb(bollingerbands, "preBColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", bollingerbands.getInt("preBLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "sigmaC");
                                parameter.putObject("p", bollingerbands.getString("preCValue"));
                                parameter.putInt("c", getColorArgb(bollingerbands, "preCColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", bollingerbands.getInt("preCLineType"));
                                params.addObject(parameter);

                                // The three fill entries do not exist in the old data. They get
                                // fixed colours and start disabled.
                                parameter.reset();
                                parameter.putObject("id", "sigmaAFill");
                                parameter.putInt("c", Color.rgb(0x00, 0x80, 0xff));
                                parameter.putObject("e", false);
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "sigmaBFill");
                                parameter.putInt("c", Color.rgb(0x66, 0xb3, 0xff));
                                parameter.putObject("e", false);
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "sigmaCFill");
                                parameter.putInt("c", Color.rgb(0xa0, 0xb0, 0xff));
                                parameter.putObject("e", false);
                                params.addObject(parameter);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
            {
                JSONObject ichimoku = setting.optJSONObject("ichimoku");
                if (ichimoku != null && ichimoku.length() > 0) {
                    try {
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {
                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());

                                // Every Ichimoku line entry is marked enabled. Only the cloud
                                // entry takes its enabled state from cloudShow, and cloud1 and
                                // cloud2 carry only colours.
                                parameters.putInt("kind", TechnicalKind.ICHIMOKU.code);
                                parameter.putObject("id", "kijyun");
                                parameter.putObject("p", clampPeriod(ichimoku, "stdValue"));
                                parameter.putInt("c", getColorArgb(ichimoku, "stdColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", ichimoku.getInt("stdLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "tenkan");
                                parameter.putObject("p", clampPeriod(ichimoku, "turnValue"));
                                parameter.putInt("c", getColorArgb(ichimoku, "turnColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", ichimoku.getInt("turnLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "spanA");
                                parameter.putObject("p", clampPeriod(ichimoku, "precedind1stValue"));
                                parameter.putInt("c", getColorArgb(ichimoku, "precedind1stColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", ichimoku.getInt("precedind1stLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "spanB");
                                parameter.putObject("p", clampPeriod(ichimoku, "precedind2ndValue"));
                                parameter.putInt("c", getColorArgb(ichimoku, "precedind2ndColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", ichimoku.getInt("precedind2ndLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "tikou");
                                parameter.putObject("p", clampPeriod(ichimoku, "delayValue"));
                                parameter.putInt("c", getColorArgb(ichimoku, "delayColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", ichimoku.getInt("delayLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "cloud");
                                parameter.putObject("e", ichimoku.getBoolean("cloudShow"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "cloud1");
                                parameter.putInt("c", getColorArgb(ichimoku, "fillColor1"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "cloud2");
                                parameter.putInt("c", getColorArgb(ichimoku, "fillColor2"));
                                params.addObject(parameter);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
            {
                JSONObject parabolic = setting.optJSONObject("parabolic");
                if (parabolic != null && parabolic.length() > 0) {
                    try {
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {
                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());

                                // Parabolic values are fractional, so they use clampFloatSetting's
                                // 0.001 to 1.0 range instead of the integer period clamp.
                                parameters.putInt("kind", TechnicalKind.PARABOLIC.code);
                                parameter.putObject("id", "init");
                                parameter.putObject("p", clampFloatSetting(parabolic, "initValue"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "limit");
                                parameter.putObject("p", clampFloatSetting(parabolic, "maxValue"));
                                params.addObject(parameter);

                                // The buy and Sell markers are enabled, with colours from
                                // buyColor2 and sellColor2; their ids are written exactly as
                                // shown, including the capital S.
                                parameter.reset();
                                parameter.putObject("id", "buy");
                                parameter.putObject("e", true);
                                parameter.putInt("c", getColorArgb(parabolic, "buyColor2"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "Sell");
                                parameter.putObject("e", true);
                                parameter.putInt("c", getColorArgb(parabolic, "sellColor2"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "acc");
                                parameter.putObject("p", clampFloatSetting(parabolic, "accelerationValue"));
                                params.addObject(parameter);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
            {
                JSONObject spanmodel = setting.optJSONObject("spanmodel");
                if (spanmodel != null && spanmodel.length() > 0) {
                    try {
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {
                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());

                                // The span model keeps the enabled flags from the old data for
                                // both spans, the cloud and the lagging line.
                                parameters.putInt("kind", TechnicalKind.SPANMODEL.code);
                                parameter.putObject("id", "spanA");
                                parameter.putObject("p", clampPeriod(spanmodel, "aValue"));
                                parameter.putInt("c", getColorArgb(spanmodel, "aColor"));
                                parameter.putObject("e", spanmodel.getBoolean("aShow"));
                                parameter.putInt("l", spanmodel.getInt("aLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "spanB");
                                parameter.putObject("p", clampPeriod(spanmodel, "bValue"));
                                parameter.putInt("c", getColorArgb(spanmodel, "bColor"));
                                parameter.putObject("e", spanmodel.getBoolean("bShow"));
                                parameter.putInt("l", spanmodel.getInt("bLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "cloud");
                                parameter.putObject("e", spanmodel.getBoolean("cloudShow"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "cloud1");
                                parameter.putInt("c", getColorArgb(spanmodel, "cloudUpColor"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "cloud2");
                                parameter.putInt("c", getColorArgb(spanmodel, "cloudDownColor"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "tikou");
                                parameter.putObject("p", clampPeriod(spanmodel, "ichikouValue"));
                                parameter.putInt("c", getColorArgb(spanmodel, "ichikouColor"));
                                parameter.putObject("e", spanmodel.getBoolean("ichikouShow"));
                                parameter.putInt("l", spanmodel.getInt("ichikouLineType"));
                                params.addObject(parameter);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
            {
                JSONObject spbollingerbands = setting.optJSONObject("superbollingerbands");
                if (spbollingerbands != null && spbollingerbands.length() > 0) {
                    try {
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {
                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());

                                // The three sigma entries take a colour, an enabled flag and a
                                // line type, but no period.
                                parameters.putInt("kind", TechnicalKind.SBOLLINGER.code);
                                parameter.putObject("id", "tp");
                                parameter.putObject("p", clampPeriod(spbollingerbands, "tpValue"));
                                parameter.putInt("c", getColorArgb(spbollingerbands, "tpColor"));
                                parameter.putObject("e", spbollingerbands.getBoolean("tpShow"));
                                parameter.putInt("l", spbollingerbands.getInt("tpLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "sigma1");
                                parameter.putInt("c", getColorArgb(spbollingerbands, "prePlus1Color"));
                                parameter.putObject("e", spbollingerbands.getBoolean("prePlus1Show"));
                                parameter.putInt("l", spbollingerbands.getInt("pre1LineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "sigma2");
                                parameter.putInt("c", getColorArgb(spbollingerbands, "prePlus2Color"));
                                parameter.putObject("e", spbollingerbands.getBoolean("prePlus2Show"));
                                parameter.putInt("l", spbollingerbands.getInt("pre2LineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "sigma3");
                                parameter.putInt("c", getColorArgb(spbollingerbands, "prePlus3Color"));
                                parameter.putObject("e", spbollingerbands.getBoolean("prePlus3Show"));
                                parameter.putInt("l", spbollingerbands.getInt("pre3LineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "tikou");
                                parameter.putObject("p", clampPeriod(spbollingerbands, "ichikouValue"));
                                parameter.putInt("c", getColorArgb(spbollingerbands, "ichikouColor"));
                                parameter.putObject("e", spbollingerbands.getBoolean("ichikouShow"));
                                parameter.putInt("l", spbollingerbands.getInt("ichikouLineType"));
                                params.addObject(parameter);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
            {
                // Oscillator slots use their own code table, so code 1 here means STOCHASTICS,
                // while 1 in a trend slot means SMA.
                String[] oscillatorKeys = {"oscillatorType", "oscillatorType2"};
                for (String key : oscillatorKeys) {
                    try {
                        TechnicalKind k = technicalKindFromOscillator(setting.getInt(key));
                        if (k == null) {
                            continue;
                        }
                        currentTechnicals.add(k.code);
                    } catch (JSONException e) {
                        //
                    }
                }
            }

            // 選択されているテクニカルを決まった順番で並べる
            {
                // Chosen kinds are emitted in this fixed order, not in slot order. For example,
                // trendType 4, trendType_2nd 1 and oscillatorType 2 give the set {BOLLINGERBANDS,
                // SMA, RSI} and the array [SMA, BOLLINGERBANDS, RSI] as codes.
                TechnicalKind[] kinds = {
                        TechnicalKind.SMA,
                        TechnicalKind.ESMA,
                        TechnicalKind.BOLLINGERBANDS,
                        TechnicalKind.ICHIMOKU,
                        TechnicalKind.PARABOLIC,
                        TechnicalKind.SPANMODEL,
                        TechnicalKind.SBOLLINGER,
                        TechnicalKind.STOCHASTICS,
                        TechnicalKind.RSI,
                        TechnicalKind.MACD,
                        TechnicalKind.DMI,
                        TechnicalKind.HEIKIN,
                        TechnicalKind.RCI
                };
                // HEIKIN can be chosen through an oscillator slot but has no parameter block
                // below, so it appears only in this list.
                for (TechnicalKind kind : kinds) {
                    if (!currentTechnicals.contains(kind.code)) {
                        continue;
                    }
                    technicals.addInt(kind.code);
                }
            }
            {
                // STOCHASTICS
                JSONObject stochastics = setting.optJSONObject("stochastics");
                if (stochastics != null && stochastics.length() > 0) {
                    try {
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {
                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());

                                // The stochastics %K and %D line entries are enabled, with
                                // periods, colours and line types from the old data.
                                parameters.putInt("kind", TechnicalKind.STOCHASTICS.code);
                                parameter.putObject("id", "k");
                                parameter.putObject("p", clampPeriod(stochastics, "kValue"));
                                parameter.putInt("c", getColorArgb(stochastics, "kColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", stochastics.getInt("kLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "d");
                                parameter.putObject("p", clampPeriod(stochastics, "dValue"));
                                parameter.putInt("c", getColorArgb(stochastics, "dColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", stochastics.getInt("dLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "slowD");
                                parameter.putObject("p", "3");
                                parameter.putInt("c", Color.rgb(0xff, 0x66, 0x00));
                                parameter.putObject("e", false);
                                parameter.putInt("l", ChartEnums.LineType.LINE.code);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
            {
                // RSI
                JSONObject rsi = setting.optJSONObject("rsi");
                if (rsi != null && rsi.length() > 0) {
                    try {
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {
                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());

                                // RSI gets two fixed lines, with periods 14 and 25 and the second
                                // disabled, then one line from the old periodValue, then a
                                // calcType entry fixed to "0".
                                parameters.putInt("kind", TechnicalKind.RSI.code);
                                parameter.putObject("id", "spanA");
                                parameter.putObject("p", "14");
                                parameter.putInt("c", Color.rgb(0x99, 0x00, 0xff));
                                parameter.putObject("e", true);
                                parameter.putInt("l", ChartEnums.LineType.LINE.code);
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "spanB");
                                parameter.putObject("p", "25");
                                parameter.putInt("c", Color.rgb(0x00, 0xcc, 0x00));
                                parameter.putObject("e", false);
                                parameter.putInt("l", ChartEnums.LineType.LINE.code);
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "spanC");
                                parameter.putObject("p", clampPeriod(rsi, "periodValue"));
                                parameter.putInt("c", getColorArgb(rsi, "periodColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", rsi.getInt("periodLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                //計算方式
                                parameter.putObject("id", "calcType");
                                parameter.putObject("p", "0");
                                params.addObject(parameter);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
            {
                // MACD
                JSONObject macd = setting.optJSONObject("macd");
                if (macd != null && macd.length() > 0) {
                    try {
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {
                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());

                                // The two EMA period entries carry only p. The macd and heikatu
                                // lines carry colour and line type, and the kairi entries use
                                // fixed grey colours.
                                parameters.putInt("kind", TechnicalKind.MACD.code);
                                parameter.putObject("id", "emaA");
                                parameter.putObject("p", clampPeriod(macd, "shortValue"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "emab");
                                parameter.putObject("p", clampPeriod(macd, "longValue"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "macd");
                                parameter.putInt("c", getColorArgb(macd, "color"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", macd.getInt("macdLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "heikatu");
                                parameter.putObject("p", clampPeriod(macd, "signalValue"));
                                parameter.putInt("c", getColorArgb(macd, "signalColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", macd.getInt("signalLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "kairi");
                                parameter.putObject("e", true);
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "kairiU");
                                parameter.putInt("c", Color.rgb(0x99, 0x99, 0x99));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "kairiUFill");
                                parameter.putInt("c", Color.rgb(0x99, 0x99, 0x99));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "kairiD");
                                parameter.putInt("c", Color.rgb(0x80, 0x80, 0x80));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "kairiDFill");
                                parameter.putInt("c", Color.rgb(0x80, 0x80, 0x80));
                                params.addObject(parameter);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
            {
                // DMI
                JSONObject dmi = setting.optJSONObject("dmi");
                if (dmi != null && dmi.length() > 0) {
                    try {
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {
                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());

                                // The pdi entry carries a period, while -DI takes only a colour
                                // and a line type. ADXR keeps its enabled flag from adxrShow.
                                parameters.putInt("kind", TechnicalKind.DMI.code);
                                parameter.putObject("id", "pdi");
                                parameter.putObject("p", clampPeriod(dmi, "pdiValue"));
                                parameter.putInt("c", getColorArgb(dmi, "pdiColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", dmi.getInt("pdiLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "-DI");
                                parameter.putInt("c", getColorArgb(dmi, "mdiColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", dmi.getInt("mdiLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "adx");
                                parameter.putObject("p", clampPeriod(dmi, "adxValue"));
                                parameter.putInt("c", getColorArgb(dmi, "adxColor"));
                                parameter.putObject("e", true);
                                parameter.putInt("l", dmi.getInt("adxLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "adxr");
                                parameter.putObject("p", clampPeriod(dmi, "adxrValue"));
                                parameter.putInt("c", getColorArgb(dmi, "adxrColor"));
                                parameter.putObject("e", dmi.getBoolean("adxrShow"));
                                parameter.putInt("l", dmi.getInt("adxrLineType"));
                                params.addObject(parameter);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
            {
                // RCI
                JSONObject rci = setting.optJSONObject("rci");
                if (rci != null && rci.length() > 0) {
                    try {
                        JsonObjectBuilder parameters = new JsonObjectBuilder(new JSONObject());
                        {
                            JsonObjectBuilder parameter = new JsonObjectBuilder(new JSONObject());
                            {
                                JsonArrayBuilder params = new JsonArrayBuilder(new JSONArray());

                                // RCI follows the SMA layout, with three periods, colours, flags
                                // and line types.
                                parameters.putInt("kind", TechnicalKind.RCI.code);
                                parameter.putObject("id", "spanA");
                                parameter.putObject("p", clampPeriod(rci, "shortValue"));
                                parameter.putInt("c", getColorArgb(rci, "shortColor"));
                                parameter.putObject("e", rci.getBoolean("shortShow"));
                                parameter.putInt("l", rci.getInt("shortLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "spanB");
                                parameter.putObject("p", clampPeriod(rci, "mediumValue"));
                                parameter.putInt("c", getColorArgb(rci, "mediumColor"));
                                parameter.putObject("e", rci.getBoolean("mediumShow"));
                                parameter.putInt("l", rci.getInt("mediumLineType"));
                                params.addObject(parameter);

                                parameter.reset();
                                parameter.putObject("id", "spanC");
                                parameter.putObject("p", clampPeriod(rci, "longValue"));
                                parameter.putInt("c", getColorArgb(rci, "longColor"));
                                parameter.putObject("e", rci.getBoolean("longShow"));
                                parameter.putInt("l", rci.getInt("longLineType"));
                                params.addObject(parameter);

                                parameters.putArray("params", params);
                            }
                            technical.addObject(parameters);
                        }
                    } catch (JSONException e) {
                        Logger.errorWithThrowable("AppSettings", e.toString(), e);
                        errors.add(e.toString());
                    }
                }
            }
        }

        // technical_setting is written even when no block succeeded. That gives an empty array,
        // which takes the place of any existing section.
        align.putArray("technical_setting", technical);
        // These three builders are reused for all three screen sections. Each is reset after its
        // content is attached, so the next screen starts empty.
        JsonObjectBuilder eachChartSettings = new JsonObjectBuilder(new JSONObject());
        JsonObjectBuilder screenSettings = new JsonObjectBuilder(new JSONObject());
        JsonArrayBuilder individuals = new JsonArrayBuilder(new JSONArray());
        try {
            //page01
            screenSettings.putInt("cpcode", setting.getInt("currencypair"));
            screenSettings.putInt("ashitype", setting.getInt("interval"));
            screenSettings.putInt("makingtype", makingTypeCode(setting.getInt("bidAsk")));
            // Page one gets the full ordered technicals list built above.
            screenSettings.putArray("technicals", technicals);
            technicals.reset();
            individuals.addObject(screenSettings);
            screenSettings.reset();
            eachChartSettings.putArray("individuals", individuals);
            individuals.reset();

            // chart_screen01 is written only if all three page-one keys were read. A missing key
            // skips the section and logs the error.
            align.putNested("chart_screen01", eachChartSettings);
            eachChartSettings.reset();
        } catch (JSONException e) {
            Logger.errorWithThrowable("AppSettings", e.toString(), e);
        }
        try {
            //page02
            {
                // Two-screen chart: each screen carries its own pair, interval, price type and at
                // most one trend technical.
                screenSettings.putInt("cpcode", setting.getInt("currencypair2_1"));
                screenSettings.putInt("ashitype", setting.getInt("interval2_1"));
                screenSettings.putInt("makingtype", makingTypeCode(setting.getInt("bidAsk2_1")));
                {
                    // An unmapped multitrend code leaves that screen with an empty technicals
                    // array.
                    TechnicalKind k = technicalKindFromTrend(setting.getInt("multitrendType1st"));
                    if (k != null) {
                        technicals.addInt(k.code);

                    }
                }
                screenSettings.putArray("technicals", technicals);
                technicals.reset();
                individuals.addObject(screenSettings);
            }
            screenSettings.reset();
            {
                screenSettings.putInt("cpcode", setting.getInt("currencypair2_2"));
                screenSettings.putInt("ashitype", setting.getInt("interval2_2"));
                screenSettings.putInt("makingtype", makingTypeCode(setting.getInt("bidAsk2_2")));
                {
                    TechnicalKind k = technicalKindFromTrend(setting.getInt("multitrendType2nd"));
                    if (k != null) {
                        technicals.addInt(k.code);
                    }
                }
                screenSettings.putArray("technicals", technicals);
                technicals.reset();
                individuals.addObject(screenSettings);
                screenSettings.reset();
            }
            // If any page-two key is missing, the remaining statements in this try are skipped,
            // and the section below can be written without individuals.
            eachChartSettings.putArray("individuals", individuals);
            individuals.reset();
        } catch (JSONException e) {
            Logger.errorWithThrowable("AppSettings", e.toString(), e);
        }
        {
            // Shared-setting flags are stored as integers in the old file. Only 1 becomes true, so
            // 0 or 2 become false.
            if (setting.has("sharedpairflag2")) {
                eachChartSettings.putObject("enabledSharedCp", setting.getInt("sharedpairflag2") == 1);
            }
            if (setting.has("sharedpair2")) {
                eachChartSettings.putInt("sharedCp", setting.getInt("sharedpair2"));
            }
            if (setting.has("sharedintervalflag2")) {
                eachChartSettings.putObject("enabledSharedAshiType", setting.getInt("sharedintervalflag2") == 1);
            }
            if (setting.has("sharedinterval2")) {
                eachChartSettings.putInt("sharedAshiType", setting.getInt("sharedinterval2"));
            }
            if (setting.has("sharedmakingflag2")) {
                eachChartSettings.putObject("enabledSharedMakingType", setting.getInt("sharedmakingflag2") == 1);
            }
            if (setting.has("sharedmaking2")) {
                eachChartSettings.putInt("sharedMakingType", makingTypeCode(setting.getInt("sharedmaking2")));
            }
            if (setting.has("sharedtrendTypeflag2")) {
                eachChartSettings.putObject("enabledSharedTechnical", setting.getInt("sharedtrendTypeflag2") == 1);
            }
            // The shared technical is written under the key technical, as an array of one element
            // or none. Its enabled flag comes from sharedtrendTypeflag2, not from the array.
            if (setting.has("sharedtrendType2")) {
                TechnicalKind k = technicalKindFromTrend(setting.getInt("sharedtrendType2"));
                if (k != null) {
                    technicals.addInt(k.code);

                }
                eachChartSettings.putArray("technical", technicals);
                technicals.reset();
            }
            // keepTechnicalSetting comes from the preferences file, not from the old JSON.
            if (prfs.contains("multi_chart_settings_zwei")) {
                eachChartSettings.putObject("keepTechnicalSetting", prfs.getBoolean("multi_chart_settings_zwei", true));
            }

            // chart_screen02 is written in every case, with whatever the blocks above collected.
            align.putNested("chart_screen02", eachChartSettings);
            eachChartSettings.reset();
        }
        {
            //page4
            try {
                //４枚分のチャート設定を組み立てる
                {
                    // Four-screen chart: four entries of pair, interval and price type, with no
                    // per-screen technicals.
                    screenSettings.putInt("cpcode", setting.getInt("currencypair1"));
                    screenSettings.putInt("ashitype", setting.getInt("interval1"));
                    screenSettings.putInt("makingtype", makingTypeCode(setting.getInt("bidAsk1")));
                    individuals.addObject(screenSettings);
                }
                screenSettings.reset();
                {
                    screenSettings.putInt("cpcode", setting.getInt("currencypair2"));
                    screenSettings.putInt("ashitype", setting.getInt("interval2"));
                    screenSettings.putInt("makingtype", makingTypeCode(setting.getInt("bidAsk2")));
                    individuals.addObject(screenSettings);
                }
                screenSettings.reset();
                {
                    screenSettings.putInt("cpcode", setting.getInt("currencypair3"));
                    screenSettings.putInt("ashitype", setting.getInt("interval3"));
                    screenSettings.putInt("makingtype", makingTypeCode(setting.getInt("bidAsk3")));
                    individuals.addObject(screenSettings);
                }
                screenSettings.reset();
                {
                    screenSettings.putInt("cpcode", setting.getInt("currencypair4"));
                    screenSettings.putInt("ashitype", setting.getInt("interval4"));
                    screenSettings.putInt("makingtype", makingTypeCode(setting.getInt("bidAsk4")));
                    individuals.addObject(screenSettings);
                }
                screenSettings.reset();
                eachChartSettings.putArray("individuals", individuals);
                individuals.reset();
            } catch (JSONException e) {
                Logger.errorWithThrowable("AppSettings", e.toString(), e);
            }

            // Same shared-setting conversion as for page two, using the old keys without the 2
            // suffix.
            if (setting.has("sharedpairflag")) {
                eachChartSettings.putObject("enabledSharedCp", setting.getInt("sharedpairflag") == 1);
            }
            if (setting.has("sharedpair")) {
                eachChartSettings.putInt("sharedCp", setting.getInt("sharedpair"));
            }
            if (setting.has("sharedintervalflag")) {
                eachChartSettings.putObject("enabledSharedAshiType", setting.getInt("sharedintervalflag") == 1);
            }
            if (setting.has("sharedinterval")) {
                eachChartSettings.putInt("sharedAshiType", setting.getInt("sharedinterval"));
            }
            if (setting.has("sharedmakingflag")) {
                eachChartSettings.putObject("enabledSharedMakingType", setting.getInt("sharedmakingflag") == 1);
            }
            if (setting.has("sharedmaking")) {
                eachChartSettings.putInt("sharedMakingType", makingTypeCode(setting.getInt("sharedmaking")));
            }
            if (setting.has("sharedtrendType")) {
                TechnicalKind k = technicalKindFromTrend(setting.getInt("sharedtrendType"));
                if (k != null) {
                    technicals.addInt(k.code);
                }
                // Unlike page two, the enabled flag here is derived from the array. A code such as
                // 3, which maps to no kind, gives an empty array and false.
                eachChartSettings.putObject("enabledSharedTechnical", !technicals.isEmpty());
                eachChartSettings.putArray("technical", technicals);
                technicals.reset();
            }
            if (prfs.contains("multi_chart_settings_vier")) {
                eachChartSettings.putObject("keepTechnicalSetting", prfs.getBoolean("multi_chart_settings_vier", true));
            }

            align.putNested("chart_screen04", eachChartSettings);
            eachChartSettings.reset();
        }

        // The old file and the preferences are removed only at the end. An exception thrown
        // earlier leaves them in place, and the migration runs again on the next load.
        settings.delete();
        // commit clears the preferences synchronously before the method returns.
        prfs.edit().clear().commit();
    }

    /**
     * Reads the colour as a double, truncates it to int and forces the alpha byte to 0xff. For
     * example, 16711680.0 (0xFF0000) becomes 0xFFFF0000, opaque red. A missing or non-numeric key
     * throws JSONException.
     */
    private static int getColorArgb(JSONObject object, String key) throws JSONException {
        return (int) object.getDouble(key) | 0xff000000;
    }

    /**
     * Clamps a period stored as a string to the range 2 to 399 and returns it as a string. For
     * example, "1" gives "2", "500" gives "399", and "25" is returned unchanged. Integer.parseInt
     * throws NumberFormatException on text that is not an integer, and that exception is not a
     * JSONException.
     */
    private static String clampPeriod(JSONObject object, String key) throws JSONException {
        String result = object.getString(key);
        int v = Integer.parseInt(result);
        if (v < 2 || v > 399) {
            result = Integer.toString(v < 2 ? 2 : 399);
        }
        return result;
    }

    /**
     * Same clamp for fractional values, with the range 0.001 to 1.0. For example, "0.0005" gives
     * "0.001", "1.5" gives "1.0", and "0.02" is returned as stored.
     */
    private static String clampFloatSetting(JSONObject object, String key) throws JSONException {
        String result = object.getString(key);
        float v = Float.parseFloat(result);
        if (v < 0.001f || v > 1.0f) {
            result = Float.toString(v < 0.001f ? 0.001f : 1.0f);
        }
        return result;
    }

    /**
     * Turns one stored notice-country entry back into a CurrencyLookup through its string form;
     * getNoticeCountryList uses it.
     */
    private static void addCountryName(List dest, Object obj) {
        dest.add(CurrencyLookup.fromCode(obj.toString()));
    }

    /**
     * Stores the code of a CurrencyLookup. It is the inverse of addCountryName and is used by
     * setNoticeCountryList.
     */
    private static void addCountryCode(List dest, CurrencyLookup cl) {
        dest.add(cl.code);
    }

    /**
     * Reads both settings files and builds the instance. A missing or unreadable file yields an
     * empty object plus a remembered exception, so a bad file does not make the read itself throw.
     */
    public static AppSettings load(Context context) {
        // Locks on the Context object, the same monitor save uses, so load and save through the
        // same Context do not interleave.
        synchronized (context) {
            Exception saveException;
            Exception sharedException;
            // settings.json lives in the parent of the files directory.
            File save = new File(context.getFilesDir().getPath().replaceFirst("/files", ""), "settings.json");
            JSONObject result;
            try {
                result = readJsonFile("AppSettings", save);
                // A null read result is treated as empty data with no error.
                if (result == null) {
                    result = new JSONObject();
                }
                saveException = null;
            } catch (Exception e) {
                result = new JSONObject();
                saveException = e;
            }

            // appsettings.json decides isDefault: if it reads to a non-null object, the store
            // counts as previously saved.
            File shared = new File(context.getFilesDir().getPath().replaceFirst("/files", ""), "appsettings.json");
            JSONObject result2;
            boolean isDefault;

            try {
                result2 = readJsonFile("AppSettings", shared);
                if (result2 == null) {
                    result2 = new JSONObject();
                    isDefault = true;
                } else {
                    //読み込めれば初期状態ではない
                    isDefault = false;
                }
                sharedException = null;
            } catch (Exception e) {
                result2 = new JSONObject();
                isDefault = true;
                sharedException = e;
            }
            // Error precedence: an appsettings.json failure is reported first. A settings.json
            // failure is reported only when appsettings.json produced no keys. Otherwise no load
            // error is passed, and loadError can only come from migration.
            if (sharedException != null) {
                // The appsettings.json data goes in the constructor's first JSON slot and the
                // settings.json data in the second.
                return new AppSettings(context, result2, result, sharedException, isDefault);
            } else {
                if (saveException != null && result2.length() == 0) {
                    //appsettings.jsonが空で、settings.jsonの読込に失敗した場合はそのエラーを渡す
                    return new AppSettings(context, result2, result, saveException, isDefault);
                } else {
                    return new AppSettings(context, result2, result, null, isDefault);
                }
            }
        }
    }

    /**
     * Encrypts with the cipher transformation, key and IV read from string resources, then
     * Base64-encodes the result without padding or line breaks. Any failure is logged and returns
     * null, which the calling setter then stores as the value.
     */
    private static String encryptString(Context context, String value) {
        try {
            Cipher cipher = Cipher.getInstance(context.getString(R.string.transformation));
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(context), getIvSpec(context));
            // getBytes uses the platform default charset, and decryptString rebuilds the text with
            // the same default.
            final byte[] outputByte = cipher.doFinal(value.getBytes());
            return Base64.encodeToString(outputByte, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("AppSettings", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reverses encryptString with the same resources and Base64 flags. Input that is not valid
     * Base64, or that fails to decrypt, returns null after logging.
     */
    private static String decryptString(Context context, String value) {
        try {
            final byte[] encryptedByte = Base64.decode(value, Base64.NO_PADDING | Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(context.getString(R.string.transformation));
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(context), getIvSpec(context));
            return new String(cipher.doFinal(encryptedByte));
        } catch (Exception e) {
            Log.e("AppSettings", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds the key from the bytes of a string resource, with the algorithm name from another
     * resource. encrypt and decrypt both build it this way, so stored values decrypt only while
     * those resources stay the same.
     */
    private static Key getSecretKey(Context context) {
        return new SecretKeySpec(context.getString(R.string.key).getBytes(), context.getString(R.string.algorithm));
    }

    /**
     * The IV also comes from a resource and is the same for every value, so equal inputs encrypt
     * to equal outputs.
     */
    private static IvParameterSpec getIvSpec(Context context) {
        return new IvParameterSpec(context.getString(R.string.iv).getBytes());
    }

    /**
     * Maps a trend code of the old format to a TechnicalKind. The codes are powers of two from 1
     * to 64; any other value, including 0, yields null, and callers skip it.
     */
    private static TechnicalKind technicalKindFromTrend(int code) {
        switch (code) {
            case 1:
                return TechnicalKind.SMA;
            case 2:
                return TechnicalKind.ESMA;
            case 4:
                return TechnicalKind.BOLLINGERBANDS;
            case 8:
                return TechnicalKind.ICHIMOKU;
            case 16:
                return TechnicalKind.PARABOLIC;
            case 32:
                return TechnicalKind.SPANMODEL;
            case 64:
                return TechnicalKind.SBOLLINGER;
            default:
                return null;
        }
    }

    /**
     * Maps an oscillator code of the old format, 1 to 32, to a TechnicalKind; other values yield
     * null.
     */
    private static TechnicalKind technicalKindFromOscillator(int code) {
        switch (code) {
            case 1:
                return TechnicalKind.STOCHASTICS;
            case 2:
                return TechnicalKind.RSI;
            case 4:
                return TechnicalKind.MACD;
            case 8:
                return TechnicalKind.DMI;
            case 16:
                return TechnicalKind.HEIKIN;
            case 32:
                return TechnicalKind.RCI;
            default:
                return null;
        }
    }

    /**
     * Converts price-type codes of the old format: 998 becomes the bid-average code and 999 the
     * ask-average code. Any other value, such as 0, passes through unchanged.
     */
    private static int makingTypeCode(int value) {
        switch (value) {
            case 998:
                return ChartEnums.RMakingType.BID_AVERAGE.code;
            case 999:
                return ChartEnums.RMakingType.ASK_AVERAGE.code;
            default:
                return value;
        }
    }

    /**
     * Messages from indicator blocks that failed during migration. Instance initializers run right
     * after super(), before the constructor body, so this list exists when migrateFromPrefs
     * appends to it.
     */
    public final List<String> errors = new LinkedList<>();

    /**
     * Reads the auto-done order types of an OrderSettings as at most two exit orders, each with
     * its pip value.
     */
    public static final class ExitOrderSetting {
        public final OrderSettings pair;

        public OrderType firstType = null;
        public IntField firstValue = null;

        public OrderType secondType = null;
        public IntField secondValue = null;

        public ExitOrderSetting(OrderSettings pair) {
            this.pair = pair;
            // A first type of 2 (SASI) is the only case that reads index 1, where 3 gives CSASI
            // and 4 gives TRAIL. First types 3 or 4 stand alone, and any other code leaves both
            // types null. For example, types [2, 4] with pips [10, 30] give SASI 10, then TRAIL
            // 30.
            switch (pair.autoDoneOrderTypes[0]) {
                case 2:
                    this.firstType = OrderType.SASI;
                    this.firstValue = new IntField(pair.autoDonePips[0]);
                    switch (pair.autoDoneOrderTypes[1]) {
                        case 3:
                            this.secondType = OrderType.CSASI;
                            this.secondValue = new IntField(pair.autoDonePips[1]);
                            return;
                        case 4:
                            this.secondType = OrderType.TRAIL;
                            this.secondValue = new IntField(pair.autoDonePips[1]);
                            return;
                        default:
                            return;
                    }
                case 3:
                    this.firstType = OrderType.CSASI;
                    this.firstValue = new IntField(pair.autoDonePips[0]);
                    return;
                case 4:
                    this.firstType = OrderType.TRAIL;
                    this.firstValue = new IntField(pair.autoDonePips[0]);
                    return;
                default:
                    return;
            }

        }

        /**
         * Builds a one-line label. SASI and CSASI values are followed by pips, while TRAIL values
         * are formatted through DecimalField with the pair's decimalEffectiveDigit. The second
         * part is prefixed with a slash, and an instance with neither type gives an empty string.
         */
        public final String describe(CurrencyPair cp) {
            StringBuffer buffer = new StringBuffer();
            if (firstType == OrderType.SASI) {
                buffer.append("指値");
                buffer.append(firstValue.describe());
                buffer.append("pips");
            } else if (firstType == OrderType.CSASI) {
                buffer.append("逆指");
                buffer.append(firstValue.describe());
                buffer.append("pips");
            } else if (firstType == OrderType.TRAIL) {
                buffer.append("トレール");
                buffer.append((new DecimalField((int) this.firstValue.value, cp.decimalEffectiveDigit)).toString());
            }
            if (secondType == OrderType.CSASI) {
                buffer.append("/逆指");
                buffer.append(secondValue.describe());
                buffer.append("pips");
            } else if (secondType == OrderType.TRAIL) {
                buffer.append("/トレール");
                buffer.append((new DecimalField((int) this.secondValue.value, cp.decimalEffectiveDigit)).toString());
            }
            return buffer.toString();
        }

        /**
         * True for a single exit order, such as a lone CSASI or TRAIL, or a SASI whose second code
         * was neither 3 nor 4.
         */
        public final boolean hasOnlyFirst() {
            return firstType != null && secondType == null;
        }

        /**
         * True only for the SASI-plus-second case the constructor builds, unless the public fields
         * are changed later.
         */
        public final boolean hasBoth() {
            return firstType != null && secondType != null;
        }
    }

    /**
     * Context that getCurrencyPairs reads for the market's pair list and user info. It starts null
     * and must be set before that getter builds its cache.
     */
    public AppContext chartSettings = null;

    private String encryptedPassword = null;

    /**
     * Stores the encrypted form; if encryption fails, null is stored under password.
     */
    public void setPassword(Context context, String password) {
        putObject("password", encryptString(context, password));
    }

    public void setUserId(String value) {
        putObject("user_id", value);
    }

    /**
     * Screen and tap-action choices are stored as raw ints and default to 0.
     */
    public int getLaunchView() {
        return getInt("launch_view", 0);
    }

    /**
     * Rotation defaults to ROTATABLE when no code is saved.
     */
    public ScreenOrientation getRotationOption() {
        return ScreenOrientation.fromCode(getInt("rotation_option", ScreenOrientation.ROTATABLE.code));
    }

    public int getOnTapRateCell() {
        return getInt("on_tap_rate_cell", 0);
    }

    public int getOnTapPositionCell() {
        return getInt("on_tap_position_cell", 0);
    }

    public int getOnTapOrderListCell() {
        return getInt("on_tap_order_list_cell", 0);
    }

    /**
     * Returns shortcut names with the text Activity removed, so RateActivity becomes Rate. A
     * missing array gives the six default names.
     */
    public List<String> getShortcutNames() {
        JSONArray names = getJsonArray("shortcut_array");
        List<String> result;
        if (names != null) {
            result = new ArrayList<>();
            for (int i = 0; i < names.length(); i++) {
                // optString gives the string form of each entry and an empty string for a null
                // entry, so a malformed entry does not throw.
                result.add(names.optString(i).replace("Activity", ""));
            }
        } else {
            result = getDefaultShortcutNames();
        }
        return result;
    }

    /**
     * Fingerprint login is on unless the user turned it off.
     */
    public boolean isFingerprintAuthentication() {
        return getBoolean("fingerprint_authentication", true);
    }

    public void clearFingerprintNotification() {
        putObject("fingerprint_authentication_notification", false);
    }

    /**
     * Login-related switches, such as logging out in the background or remembering the ID and
     * password, default to off.
     */
    public boolean isLogoutAtEnterBackground() {
        return getBoolean("logout_at_enter_background", false);
    }

    public boolean isLearnUserId() {
        return getBoolean("learn_user_id", false);
    }

    public boolean isLearnPassword() {
        return getBoolean("learn_password", false);
    }

    /**
     * Returns the stored user ID as plain text, or empty when none is saved.
     */
    public String getUserId() {
        return getString("user_id", "");
    }

    public String getCreateDemoName() {
        return getString("create_demo_name", "");
    }

    /**
     * Demo-account defaults when nothing is saved: amount 300 and campaign 1.
     */
    public int getCreateDemoAmount() {
        return getInt("create_demo_amount", 300);
    }

    public String getCreateDemoMail() {
        return getString("create_demo_mail", "");
    }

    public int getCreateDemoCampaign() {
        return getInt("create_demo_campaign", 1);
    }

    /**
     * Asking before opening an external browser is on by default.
     */
    public boolean isConfirmWhenOpeningBrowser() {
        return getBoolean("is_confirm_when_opening_browser", true);
    }

    public boolean isNetWatcherNotifyMode() {
        return getBoolean("is_net_watcher_notify_mode", false);
    }

    /**
     * Economic-event notices: advance and result notices and high importance default to on. The
     * medium and low keys are not read here, though the constructor may turn them off.
     */
    public boolean isDoAdvanceNotice() {
        return getBoolean("do_advance_notice", true);
    }

    public boolean isDoResultNotice() {
        return getBoolean("do_result_notice", true);
    }

    public boolean isDoImportanceHigh() {
        return getBoolean("do_importance_high", true);
    }

    /**
     * The notice scope defaults to ALL.
     */
    public OrderScope getNoticeCountryType() {
        return OrderScope.fromCode(getInt("notice_country_type", OrderScope.ALL.code));
    }

    /**
     * Rebuilds CurrencyLookup values from the codes that setNoticeCountryList stored; each call
     * returns a new list.
     */
    public List<CurrencyLookup> getNoticeCountryList() {
        List<CurrencyLookup> list = new ArrayList<>();
        {
            CollectionUtils.forEach(this.getList("notice_country_list"), (s) -> {
                addCountryName(list, s);
            });
        }
        return list;
    }

    /**
     * Rate arrival and fluctuation notices default to on.
     */
    public boolean isRateArrivalNotice() {
        return getBoolean("is_rate_arrival_notice", true);
    }

    public boolean isRateFluctuationNotice() {
        return getBoolean("is_rate_fluctuation_notice", true);
    }

    /**
     * The chart refresh interval defaults to 1000, the same default as getKaikeiUpdateInterval.
     */
    public int getChartUpdateInterval() {
        return getInt("chart_update_interval", 1000);
    }

    public void setLatestCurrencyPairCode(int value) {
        putInt("latest_currency_pair_code", value);
    }

    /**
     * Writes the cached objects back into the store, stamps the version and writes the file.
     */
    public void save(Context context) {
        synchronized (context) {
            //チャートの設定情報を保存
            if (chartScreen01 != null) {
                putMap("chart_screen01", chartScreen01.getSaveParam());
            }
            if (chartScreen02 != null) {
                putMap("chart_screen02", chartScreen02.getSaveParam());
            }
            if (chartScreen04 != null) {
                putMap("chart_screen04", chartScreen04.getSaveParam());
            }
            // The technical map is flattened into a list in LinkedHashMap order: kinds loaded from
            // storage first, then kinds added through getInfo.
            if (technicalSettings != null) {
                ArrayList<Object> list = new ArrayList<>();
                for (TechnicalKind kind : technicalSettings.infos.keySet()) {
                    list.add(technicalSettings.infos.get(kind).getSaveParam());
                }
                putList("technical_setting", list);
            }
            if (chartCommon != null) {
                putMap("chart_common", chartCommon.getSaveParam());
            }
            try {
                // Stamps the running app's versionName, which the next load compares against the
                // migration thresholds. If the package lookup fails, the previous stamp stays.
                putObject("latestversion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.errorWithThrowable("AppSettings.saveNow", "exception happend.", e);
            }

            // design is set in the constructor, so its current data replaces the stored design
            // map.
            if (design != null) {
                putMap("design", design.getData());
            }

            // The file written is appsettings.json, whose presence marks the store as non-default
            // on the next load.
            saveToFile(this, "AppSettings", "appsettings.json", context);
        }
    }

    /**
     * Keeps one TechnicalInfo per kind in insertion order, created from saved parameter maps or
     * created lazily with defaults.
     */
    public static final class TechnicalInfoMap {
        LinkedHashMap<TechnicalKind, TechnicalInfo> infos = new LinkedHashMap<>();

        /**
         * Each element must be a Map of saved parameters, and any other element fails the cast. A
         * kind that appears twice keeps its first position but holds the later info.
         */
        TechnicalInfoMap(List<Object> values) {
            for (Object o : values) {
                Map saveParam = (Map) o;
                TechnicalInfo technical = TechnicalInfo.createBySaveParam(saveParam, errorStack);
                infos.put(technical.kind, technical);
            }
        }

        /**
         * Collects parse problems from createBySaveParam. As an instance initializer, it runs
         * before the constructor body, so it is already set when the loop passes it.
         */
        public final TechnicalInfo.ErrorStack errorStack = new TechnicalInfo.ErrorStack();

        /**
         * Returns the stored info, or creates a default through kind.createInfo and stores it, so
         * a later save includes it.
         */
        public TechnicalInfo getInfo(TechnicalKind kind) {
            if (infos.containsKey(kind)) {
                return infos.get(kind);
            }
            TechnicalInfo technical = kind.createInfo();
            infos.put(kind, technical);
            return technical;
        }
    }

    /**
     * Boxing helper, used as a method reference when the displayCurrencyPair int array is turned
     * into a set.
     */
    private static Integer toInteger(int i) {
        return i;
    }

    /**
     * Reads, changes and writes back view_settings, so the specs of other lists are kept. A second
     * call with the same listName replaces that list's spec.
     */
    public void setViewSettings(String listName, Map<String, Object> sortSpec) {
        Map<String, Object> map = getMap("view_settings");
        map.put(listName, sortSpec);
        putMap("view_settings", map);
    }

    /**
     * Returns the spec stored for listName, or null when that key is not in the map.
     */
    public Map getViewSettings(String listName) {
        return (Map) getMap("view_settings").get(listName);
    }

    /**
     * Stores colours as plain ints in a JSON array; getColorPalette reads them back.
     */
    public void setColorPalette(ArrayList<Integer> colors) {
        JSONArray array = new JSONArray();
        for (Integer c : colors) {
            array.put(c.intValue());
        }
        putObject("color_palette", array);
    }

    /**
     * Serializes each pair through toJson and drops the cache, so the next getCurrencyPairs
     * rebuilds its result from the saved array.
     */
    public void setCurrencyPairs(List<OrderSettings> pairs) {
        JSONArray array = new JSONArray();
        for (OrderSettings pair : pairs) {
            array.put(pair.toJson());
        }
        putObject("currency_pair_array", array);
        currencyPairCache = null;
    }

    /**
     * Stores the enum's code, which getSecurePasswordSaveType maps back.
     */
    public void setSecurePasswordSaveType(WithdrawPasswordSetting value) {
        putInt("secure_password_save_type", value.code);
    }

    public void setNoticeCountryType(OrderScope value) {
        putInt("notice_country_type", value.code);
    }

    public void setImeOnOrderPrice(InputMode value) {
        putInt("ime_on_order_price", value.code);
    }

    public void setFingerprintAuthentication(boolean b) {
        putObject("fingerprint_authentication", b);
    }

    /**
     * Cached result of getCurrencyPairs. Callers receive this very list, and setCurrencyPairs sets
     * it back to null.
     */
    public List<OrderSettings> currencyPairCache = null;

    /**
     * Needs at least three values. Only the first three are stored, as preset_qty_1 to
     * preset_qty_3.
     */
    public void setPresetQuantities(int[] values) {
        putInt("preset_qty_1", values[0]);
        putInt("preset_qty_2", values[1]);
        putInt("preset_qty_3", values[2]);
    }

    /**
     * Trade-event notices (execution, loss-cut, auto-settlement, guidance, important information)
     * default to on.
     */
    public boolean isExecutionNotice() {
        return getBoolean("is_execution_notice", true);
    }

    public boolean isLosscutNotice() {
        return getBoolean("is_losscut_notice", true);
    }

    public boolean isAutoSettlementNotice() {
        return getBoolean("is_auto_settlement_notice", true);
    }

    public boolean isGuidanceNotice() {
        return getBoolean("is_guidance_notice", true);
    }

    public boolean isImportantInformationNotice() {
        return getBoolean("is_important_information_notice", true);
    }


    /**
     * Unlike the other list getters, this returns null rather than an empty list when nothing is
     * saved.
     */
    public List<Integer> getShortcutOrders() {
        JSONArray orders = getJsonArray("shortcut_orders");
        if (orders == null) {
            return null;
        }
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < orders.length(); i++) {
            result.add(orders.optInt(i));
        }
        return result;
    }

    /**
     * With nothing saved, the vendor list comes from AppConfig's informationVendor array, wrapped
     * in a new ArrayList so callers may edit it.
     */
    public List<ChartSource> getNewsSelectedVendors() {
        JSONArray vandors = getJsonArray("news_selected_vendors");
        if (vandors == null) {
            return new ArrayList<>(Arrays.asList((ChartSource[]) AppConfig.get("informationVendor")));
        } else {
            List<ChartSource> result = new ArrayList<>();
            for (int i = 0; i < vandors.length(); i++) {
                result.add(ChartSource.fromCode(vandors.optInt(i)));
            }
            return result;
        }
    }

    /**
     * Returns a new list, empty rather than null when no palette is saved.
     */
    public ArrayList<Integer> getColorPalette() {
        JSONArray colors = getJsonArray("color_palette");
        if (colors == null) {
            return new ArrayList<>();
        }
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < colors.length(); i++) {
            result.add(colors.optInt(i));
        }
        return result;
    }

    /**
     * Same int-array reading as getColorPalette, but for color_history.
     */
    public ArrayList<Integer> getColorHistory() {
        JSONArray value = getJsonArray("color_history");
        if (value == null) {
            return new ArrayList<>();
        }
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < value.length(); i++) {
            result.add(value.optInt(i));
        }
        return result;
    }

    /**
     * Defaults to EVER, the only type under which the secure password is stored and returned.
     */
    public WithdrawPasswordSetting getSecurePasswordSaveType() {
        return WithdrawPasswordSetting.fromCode(getInt("secure_password_save_type", WithdrawPasswordSetting.EVER.code));
    }

    //チャートタブのデフォルトチャートタイプ
    public int getChartDefaultScreenType() {
        // Screen type defaults to 1; migrateFromPrefs may set it from the older Disp_Count
        // preference.
        return getInt("chart_defaultscreentype", 1);
    }

    /**
     * Parses chart_common on first use and caches it. Changes to the returned object persist only
     * through save.
     */
    public ChartCommonSettings getChartCommonSettings() {
        if (chartCommon == null) {
            Map<String, Object> param = getMap("chart_common");
            chartCommon = new ChartCommonSettings(param);
        }
        return chartCommon;
    }

    //チャート単画面設定
    public ChartScreenSetting getChartScreen01() {
        // Parses chart_screen01 with screenInitData01 as initial data and caches the object.
        if (chartScreen01 == null) {
            Map<String, Object> param = getMap("chart_screen01");
            chartScreen01 = new ChartScreenSetting(param, ChartScreenSetting.screenInitData01);
        }
        return chartScreen01;
    }

    //チャート２画面表示時の設定
    public ChartScreenSetting getChartScreen02() {
        // Parses chart_screen02 with screenInitData02 as initial data and caches the object.
        if (chartScreen02 == null) {
            Map<String, Object> param = getMap("chart_screen02");
            chartScreen02 = new ChartScreenSetting(param, ChartScreenSetting.screenInitData02);
        }
        return chartScreen02;
    }

    //チャート４画面表示時の設定
    public ChartScreenSetting getChartScreen04() {
        // Parses chart_screen04 with screenInitData04 as initial data and caches the object.
        if (chartScreen04 == null) {
            Map<String, Object> param = getMap("chart_screen04");
            chartScreen04 = new ChartScreenSetting(param, ChartScreenSetting.screenInitData04);
        }
        return chartScreen04;
    }

    public TechnicalInfoMap getTechnicalSettings() {
        // Builds the technical map from the technical_setting list on first use.
        if (technicalSettings == null) {
            List<Object> param = getList("technical_setting");
            technicalSettings = new TechnicalInfoMap(param);
        }
        return technicalSettings;
    }

    /**
     * The account update interval defaults to 1000, matching the chart interval.
     */
    public int getKaikeiUpdateInterval() {
        return getInt("kaikei_update_interval", 1000);
    }

    public void setStraddle(int value) {
        putInt("straddle", value);
    }

    public void setSecurePassword(Context context, String password) {
        // The password is stored only when the save type is EVER; under any other type this call
        // changes nothing.
        if (getSecurePasswordSaveType() == WithdrawPasswordSetting.EVER) {
            putObject("secure_password", encryptString(context, password));
        }
    }

    public void setCreateDemoName(String value) {
        putObject("create_demo_name", value);
    }

    /**
     * Uses the same int-array form as the palette, under color_history.
     */
    public void setColorHistory(ArrayList<Integer> colors) {
        JSONArray array = new JSONArray();
        for (Integer c : colors) {
            array.put(c.intValue());
        }
        putObject("color_history", array);
    }

    public void setShortcutNames(List<String> names) {
        putInt("shortcut_array", 0);
        JSONArray array = new JSONArray();
        for (String name : names) {
            array.put(name);
        }
        putObject("shortcut_array", array);
    }

    public void setImeOnOrderQty(InputMode value) {
        putInt("ime_on_order_qty", value.code);
    }

    public void setLearnUserId(boolean b) {
        putObject("learn_user_id", b);
    }

    /**
     * The auto update interval defaults to 0.
     */
    public int getAutoUpdateInterval() {
        return getInt("auto_update_interval", 0);
    }

    public String getPassword(Context context) {
        // Decrypts the stored password. With none stored, the empty default is passed to
        // decryption, and any failure gives null.
        return decryptString(context, getString("password", ""));
    }

    public void setCloseSeq(int value) {
        putInt("close_seq", value);
    }

    public void setCreateDemoMail(String value) {
        putObject("create_demo_mail", value);
    }

    /**
     * Stores the code of each CurrencyLookup in list order.
     */
    public void setNoticeCountryList(List<CurrencyLookup> countries) {
        List list = new ArrayList();
        {
            CollectionUtils.forEach(countries, (cl) -> {
                addCountryCode(list, cl);
            });
        }
        putList("notice_country_list", list);
    }

    public void setImeOnSlippage(InputMode value) {
        putInt("ime_on_slippage", value.code);
    }

    public void setLearnPassword(boolean b) {
        putObject("learn_password", b);
    }

    public String getSecurePassword(Context context) {
        // Returns null whenever the save type is not EVER, even if a value was stored earlier.
        if (getSecurePasswordSaveType() == WithdrawPasswordSetting.EVER) {
            return decryptString(context, getString("secure_password", ""));
        } else {
            return null;
        }
    }

    public List<OrderSettings> getCurrencyPairs() {
        // Returns the cached list if there is one; otherwise it builds one entry per pair from
        // saved data and market data, then caches the list.
        if (currencyPairCache != null) {
            return currencyPairCache;
        }
        // Pairs listed in AppConfig's displayCurrencyPair start visible. An absent key gives an
        // empty set, so every pair added here starts hidden.
        Set<Integer> favorites = new HashSet<>(CollectionUtils.mapInts((int[]) AppConfig.getOrDefault("displayCurrencyPair", new int[0]), AppSettings::toInteger));
        {
            JSONArray user = getJsonArray("currency_pair_array");
            // With no saved array, each market pair gets one entry in market order, with the
            // market sequence as its sort order and order_qty -1.
            if (user == null) {
                Logger.info("AppSettings", "getCPSettings : create from cpMaster");
                List<OrderSettings> result = new ArrayList<>();
                for (CurrencyPair c : chartSettings.marketData.pairs) {
                    try {
                        JSONObject temp = new JSONObject();
                        temp.put("symbol_code", c.symbolCode);
                        temp.put("sort_order", c.symbolSequence);
                        temp.put("is_display", favorites.contains(c.symbolCode));
                        temp.put("order_qty", -1);
                        result.add(OrderSettings.fromJson(temp));
                    } catch (JSONException e) {
                        Log.e("AppSetting", e.toString(), e);
                    }
                }
                currencyPairCache = result;
            } else {
                // Saved entries come first in their saved order; market pairs missing from them
                // are appended after.
                Logger.info("AppSettings", "getCPSettings : create from saveData");
                List<OrderSettings> result = new ArrayList<>();
                Set<Integer> ids = new HashSet<>();
                for (int i = 0; i < user.length(); i++) {
                    OrderSettings setting = OrderSettings.fromJson(user.optJSONObject(i));
                    result.add(setting);
                    ids.add(setting.symbolCode);
                }
                for (CurrencyPair c : chartSettings.marketData.pairs) {
                    if (ids.contains(c.symbolCode)) {
                        continue;
                    }
                    try {
                        JSONObject temp = new JSONObject();
                        temp.put("symbol_code", c.symbolCode);
                        temp.put("sort_order", c.symbolSequence);
                        temp.put("is_display", favorites.contains(c.symbolCode));
                        // An appended pair uses its newOrderMinimumLimit when the user has
                        // useMinimumOrderQty set, and -1 otherwise.
                        temp.put("order_qty", chartSettings.userInfo.useMinimumOrderQty ? c.newOrderMinimumLimit : -1L);
                        result.add(OrderSettings.fromJson(temp));
                    } catch (JSONException e) {
                        Log.e("AppSetting", e.toString(), e);
                    }
                }
                // sortOrder is renumbered by list position. For example, saved [A, B] plus a new C
                // give 0, 1 and 2.
                for (int i = 0; i < result.size(); i++) {
                    result.get(i).sortOrder = i;
                }
                int count = 0;
                for (OrderSettings setting : result) {
                    if (setting.display) {
                        ++count;
                    }
                }
                //表示対象が一つもない場合は先頭を表示にする
                if (count == 0) {
                    // An empty result has no first entry, so in that case only the log records it.
                    if (result.size() > 0) {
                        result.get(0).display = true;
                    }
                    Logger.info("AppSettings", "getCPSettings : displayCP is none. result.size=" + result.size());
                }
                currencyPairCache = result;
            }
        }
        return currencyPairCache;
    }

    public void setCloseOption(int value) {
        putInt("close_option", value);
    }

    /**
     * Stores the vendor codes, which getNewsSelectedVendors maps back with ChartSource.fromCode.
     */
    public void setNewsSelectedVendors(List<ChartSource> vendors) {
        JSONArray vendorsTmp = new JSONArray();
        for (ChartSource vendor : vendors) {
            vendorsTmp.put(vendor.code);
        }
        putObject("news_selected_vendors", vendorsTmp);
    }

    /**
     * The IME getters return raw codes while the matching setters take InputMode; a missing key
     * gives 0.
     */
    public int getImeOnOrderPrice() {
        return getInt("ime_on_order_price", 0);
    }

    public void setOnTapRateCell(int value) {
        putInt("on_tap_rate_cell", value);
    }

    public int getImeOnOrderQty() {
        return getInt("ime_on_order_qty", 0);
    }

    public void setOnTapPositionCell(int value) {
        putInt("on_tap_position_cell", value);
    }


    public int getImeOnSlippage() {
        return getInt("ime_on_slippage", 0);
    }

    public void setOnTapOrderListCell(int value) {
        putInt("on_tap_order_list_cell", value);
    }

    /**
     * Defaults to 0 when setLatestCurrencyPairCode has recorded no pair.
     */
    public int getLatestCurrencyPairCode() {
        return getInt("latest_currency_pair_code", 0);
    }

    public void setCreateDemoAmount(int value) {
        putInt("create_demo_amount", value);
    }

    /**
     * Order-entry defaults: method 0 and open order type 0.
     */
    public int getOrderMethod() {
        return getInt("order_method", 0);
    }

    public void setCreateDemoCampaign(int value) {
        putInt("create_demo_campaign", value);
    }

    public int getOpenOrderType() {
        return getInt("open_order_type", 0);
    }

    public void setRateViewType(int value) {
        putInt("rate_view_type", value);
    }

    /**
     * Order expiry defaults: type 3 and interval 1.
     */
    public int getOrderExpireType() {
        return getInt("order_expire_type", 3);
    }

    public void setChartDefaultScreenType(int value) {
        putInt("chart_defaultscreentype", value);
    }

    public int getOrderExpireInterval() {
        return getInt("order_expire_interval", 1);
    }

    public int getCloseOrderMethod() {
        return getInt("close_order_method", 0);
    }

    /**
     * Close-related defaults when nothing is saved: straddle 2, close_seq 1 and close_option 1.
     */
    public int getStraddle() {
        return getInt("straddle", 2);
    }

    public int getCloseSeq() {
        return getInt("close_seq", 1);
    }

    public int getCloseOption() {
        return getInt("close_option", 1);
    }

    /**
     * Confirmation defaults: the market-order and close-all confirmations and the close-all button
     * are on, while the position-lock confirmation and market orders from the position list are
     * off.
     */
    public boolean isMarketOrderConfirmOn() {
        return getBoolean("market_order_confirm_on", true);
    }

    public boolean isConfirmAllClose() {
        return getBoolean("confirm_all_close", true);
    }

    public boolean isEnableAllCloseButton() {
        return getBoolean("enable_all_close_button", true);
    }

    public boolean isConfirmPositionLock() {
        return getBoolean("confirm_position_lock", false);
    }

    public boolean isMarketOrderFromPositionList() {
        return getBoolean("market_order_from_position_list", false);
    }

    /**
     * Close-order defaults: type 2 and price origin 0.
     */
    public int getCloseOrderType() {
        return getInt("close_order_type", 2);
    }

    public int getCloseOrderPriceOrigin() {
        return getInt("close_order_price_origin", 0);
    }

    /**
     * Returns a new array on each call, with defaults of 100, 20 and 10 in slot order.
     */
    public int[] getPresetQuantities() {
        return new int[]{
                getInt("preset_qty_1", 100),
                getInt("preset_qty_2", 20),
                getInt("preset_qty_3", 10)
        };
    }

    /**
     * The execution message display types default to 0.
     */
    public int getYakujyoMessageQuickType() {
        return getInt("yakujyo_message_quick_type", 0);
    }

    public int getYakujyoMessageType() {
        return getInt("yakujyo_message_type", 0);
    }
}
