/*
 * Keeps the settings of a chart screen with several panes, backed by a JsonMap over the given map.
 * The constructor pairs each entry of defaults with the map at the same position in the saved
 * individuals list, and builds one ChartIndividualSetting per pane. For chart type, CP code,
 * making type and technicals, the per-pane getters return a shared value from the map while that
 * value's enabled flag is set, and otherwise return the pane's own value. Setters write straight
 * into the map, and getSaveParam writes the panes back into it before returning it for storage.
 */
package jp.ralvovik.v2.ui.newchart.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.JsonUtils.JsonMap;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

public class ChartScreenSetting {
    /**
     * Default pane layouts for one, two and four panes. Each entry has its own first argument, and
     * every entry starts with N5 and BID. The length of the array passed as defaults fixes how
     * many panes the screen has.
     */
    public static final ChartIndividualSetting[] screenInitData01 = {
            new ChartIndividualSetting(2001, ChartStreamManager.ChartType.N5, ChartEnums.RMakingType.BID)
    };
    public static final ChartIndividualSetting[] screenInitData02 = {
            new ChartIndividualSetting(2001, ChartStreamManager.ChartType.N5, ChartEnums.RMakingType.BID),
            new ChartIndividualSetting(2002, ChartStreamManager.ChartType.N5, ChartEnums.RMakingType.BID)
    };
    public static final ChartIndividualSetting[] screenInitData04 = {
            new ChartIndividualSetting(2001, ChartStreamManager.ChartType.N5, ChartEnums.RMakingType.BID),
            new ChartIndividualSetting(2002, ChartStreamManager.ChartType.N5, ChartEnums.RMakingType.BID),
            new ChartIndividualSetting(2003, ChartStreamManager.ChartType.N5, ChartEnums.RMakingType.BID),
            new ChartIndividualSetting(2004, ChartStreamManager.ChartType.N5, ChartEnums.RMakingType.BID),
    };
    /**
     * Holds one entry per default pane, in the same order. The per-index getters index into it
     * directly, so the index must stay below defaults.length whenever the matching shared flag is
     * off.
     */
    public final ChartIndividualSetting[] individuals;
    /**
     * Holds the shared flags, the shared values and the saved individuals list under fixed string
     * keys. These keys must stay identical across setters, getters and any data already stored.
     */
    JsonMap param;

    public ChartScreenSetting(Map<String, Object> map, ChartIndividualSetting[] defaults) {
        param = new JsonMap(map);
        List<Map<String, Object>> mapIndividuals = param.getListOrEmpty("individuals");
        individuals = new ChartIndividualSetting[defaults.length];
        for (int i = 0; i < defaults.length; i++) {
            // Saved entries beyond defaults.length are ignored, and a missing or null entry
            // becomes an empty map. For example, a saved list of 2 maps with 4 defaults gives
            // panes 2 and 3 an empty map together with their default.
            Map<String, Object> mapIndividual = (i >= 0 && mapIndividuals != null && !mapIndividuals.isEmpty() && i < mapIndividuals.size()) ? mapIndividuals.get(i) : null;
            if (mapIndividual == null) {
                mapIndividual = new HashMap<>();
            }
            individuals[i] = new ChartIndividualSetting(mapIndividual, defaults[i]);
        }
    }

    /**
     * The shared value wins only while enabledSharedAshiType is true, and index is then not read
     * at all. The CP, making-type and technical getters below follow the same rule.
     */
    public ChartStreamManager.ChartType getAshiType(int index) {
        if (getEnabledSharedAshiType()) {
            return getSharedAshiType();
        }
        return individuals[index].ashiType;
    }

    public int getCPCode(int index) {
        if (getEnabledSharedCP()) {
            return getSharedCP();
        }
        return individuals[index].cpCode;
    }

    public boolean getEnabledSharedAshiType() {
        return param.getBoolean("enabledSharedAshiType", false);
    }

    public boolean getEnabledSharedCP() {
        return param.getBoolean("enabledSharedCp", false);
    }

    public boolean getEnabledSharedMakingType() {
        return param.getBoolean("enabledSharedMakingType", false);
    }

    public boolean getEnabledSharedTechnical() {
        return param.getBoolean("enabledSharedTechnical", false);
    }

    public boolean getKeepTechnicalSetting() {
        return param.getBoolean("keepTechnicalSetting", false);
    }

    public ChartEnums.RMakingType getMakingType(int index) {
        if (getEnabledSharedMakingType()) {
            return getSharedMakingType();
        }
        return individuals[index].makingType;
    }

    public Map<String, Object> getSaveParam() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ChartIndividualSetting individual : individuals) {
            list.add(individual.toJSON());
        }

        // Replaces any earlier individuals list, so each call stores the panes' current state
        // instead of adding to it.
        param.putList("individuals", list);

        return param.map;
    }

    public ChartStreamManager.ChartType getSharedAshiType() {
        // Stored as the enum's int code. A missing key falls back to N5's code before the
        // conversion.
        return ChartStreamManager.ChartType.fromCode(param.getInt("sharedAshiType", ChartStreamManager.ChartType.N5.code));
    }

    public int getSharedCP() {
        // Falls back to 2001, the same first argument the first default pane uses.
        return param.getInt("sharedCp", 2001);
    }

    public ChartEnums.RMakingType getSharedMakingType() {
        return ChartEnums.RMakingType.getByCode(param.getInt("sharedMakingType", ChartEnums.RMakingType.BID.code));
    }

    public List<TechnicalKind> getSharedTechnical() {
        // Stored under technical as a list of TechnicalKind codes, the form setSharedTechnical
        // writes. A missing key gives an empty list.
        return CollectionUtils.map2(param.getListOrEmpty("technical"), TechnicalKind::getByCode);
    }

    public List<TechnicalKind> getTechnicals(int index) {
        if (getEnabledSharedTechnical()) {
            return getSharedTechnical();
        }
        return individuals[index].technicalList;
    }

    public boolean isSyncCrossLine() {
        return param.getBoolean("isSyncCrossLine", false);
    }

    public void setEnabledSharedAshiType(boolean enabledSharedAshiType) {
        param.putBoolean("enabledSharedAshiType", enabledSharedAshiType);
    }

    public void setEnabledSharedCP(boolean enabledSharedCp) {
        param.putBoolean("enabledSharedCp", enabledSharedCp);
    }

    public void setEnabledSharedMakingType(boolean enabledSharedMakingType) {
        param.putBoolean("enabledSharedMakingType", enabledSharedMakingType);
    }

    public void setEnabledSharedTechnical(boolean enabledSharedTechnical) {
        param.putBoolean("enabledSharedTechnical", enabledSharedTechnical);
    }

    public void setKeepTechnicalSetting(boolean keepTechnicalSetting) {
        param.putBoolean("keepTechnicalSetting", keepTechnicalSetting);
    }

    public void setSharedAshiType(ChartStreamManager.ChartType ashiType) {
        param.putInt("sharedAshiType", ashiType.code);
    }

    public void setSharedCP(int cpCode) {
        param.putInt("sharedCp", cpCode);
    }

    public void setSharedMakingType(ChartEnums.RMakingType makingType) {
        param.putInt("sharedMakingType", makingType.code);
    }

    public void setSharedTechnical(List<TechnicalKind> technicals) {
        List<Integer> mappedList = CollectionUtils.map2(technicals, x -> x.code);
        param.putList("technical", mappedList);
    }

    public void setSyncCrossLine(boolean syncCrossLine) {
        param.putBoolean("isSyncCrossLine", syncCrossLine);
    }

}
