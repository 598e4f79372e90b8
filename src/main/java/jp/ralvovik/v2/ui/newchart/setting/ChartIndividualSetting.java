/*
 * Holds one chart's cpCode, bar type, price-making type, candle width and technical list, and
 * converts them to and from a string-keyed map. One constructor takes cpCode, bar type and making
 * type directly and starts with an empty technical list. The other restores from a map and falls
 * back to a given default setting for anything missing. toJSON writes the keys that the map
 * constructor reads.
 */
package jp.ralvovik.v2.ui.newchart.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.JsonUtils;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

/**
 * チャートの通貨、足種、価格種別、ローソク足の幅、テクニカルを保持するための設定クラス
 *
 */
public class ChartIndividualSetting {
    public int cpCode;
    public ChartStreamManager.ChartType ashiType;
    public ChartEnums.RMakingType makingType;
    public List<TechnicalKind> technicalList;
    public double candleWidth;
    public int ashiCoordinate; // 足の座標

    /**
     * candleWidth stays 0.0 and ashiCoordinate stays 0 here, unlike the map constructor, which
     * sets NaN and Integer.MIN_VALUE.
     */
    public ChartIndividualSetting(int cpCode, ChartStreamManager.ChartType ashiType, ChartEnums.RMakingType makingType) {
        this.cpCode = cpCode;
        this.ashiType = ashiType;
        this.makingType = makingType;
        this.technicalList = new ArrayList<TechnicalKind>();
    }

    /**
     * defaultValue must be non-null, with non-null ashiType and makingType, because their codes
     * are read as fallbacks even when the map holds every key; a stored makingType code that
     * RMakingType does not define leaves makingType null.
     */
    @SuppressWarnings("unchecked")
    public ChartIndividualSetting(Map<String, Object> initData, ChartIndividualSetting defaultValue) {
        JsonUtils.JsonMap setting = new JsonUtils.JsonMap(initData);

        this.cpCode = setting.getInt("cpcode", defaultValue.cpCode);
        this.ashiType = ChartStreamManager.ChartType.fromCode(
                setting.getInt("ashitype", defaultValue.ashiType.code));
        this.makingType = ChartEnums.RMakingType.getByCode(
                setting.getInt("makingtype", defaultValue.makingType.code));
        // The width is stored as text: toJSON writes Double.toString, so 12.5 is saved as "12.5"
        // and NaN as "NaN", and parseDouble reads both back. A missing entry gives NaN, and
        // malformed text throws NumberFormatException.
        String candleWidth = setting.getString("candleWidth", null);
        this.candleWidth = candleWidth != null ? Double.parseDouble(candleWidth) : Double.NaN;
        this.ashiCoordinate = Integer.MIN_VALUE; // 永続化しない

        List<Integer> technicalCodes = setting.getList("technicals");
        if (technicalCodes != null) {
            this.technicalList = CollectionUtils.map2(technicalCodes, new CollectionUtils.Mapper<Integer, TechnicalKind>() {
                @Override
                public TechnicalKind map(Integer x) {
                    return TechnicalKind.getByCode(x);
                }
            });
        } else {
            // A copy of the default's list, so changes to one setting's list leave the default and
            // the other settings that took it as they are.
            this.technicalList = new ArrayList<TechnicalKind>(defaultValue.technicalList);
        }
    }

    /**
     * Leaves out technicals when the list is null or empty, so reloading that map copies
     * defaultValue's list rather than restoring an empty one. ashiType and makingType must be
     * non-null here.
     */
    public HashMap<String, Object> toJSON() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("cpcode", cpCode);
        data.put("ashitype", ashiType.code);
        data.put("makingtype", makingType.code);
        data.put("candleWidth", Double.toString(candleWidth));
        if (technicalList != null && !technicalList.isEmpty()) {
            data.put("technicals", CollectionUtils.map2(technicalList, new CollectionUtils.Mapper<TechnicalKind, Integer>() {
                @Override
                public Integer map(TechnicalKind x) {
                    return x.code;
                }
            }));
        }
        return data;
    }
}
