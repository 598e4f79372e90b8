package jp.ralvovik.v2.ui.specified_rate_setting_pns;

import java.util.HashMap;

// Maps string ids to sequential long ids, starting at 1.
class LongIDGenerator {

    long lastId = 0;
    HashMap<String, Long> genMap = new HashMap<>();

    /**
     * The same string always gets the same id, and a new string gets one more than the last id
     * handed out. Ids are never reused.
     */
    public long convert(String id) {
        Long l = genMap.get(id);
        if (l == null) {
            lastId = lastId + 1;
            l = lastId;
            genMap.put(id, l);
        }
        return l;
    }


}
