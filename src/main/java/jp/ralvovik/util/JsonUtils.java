/*
 * Converts org.json trees to HashMap and ArrayList trees and back: toMap and toList pass each
 * value through fromJson, which recurses into nested objects and arrays, while toJsonObject and
 * toJsonArray mirror this through toJson. Numbers, strings and booleans pass through unchanged
 * both ways; JsonMap reads typed values with defaults from such a map.
 */
package jp.ralvovik.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json values and plain maps and lists, recursively: a JSONObject becomes a
 * Map, a JSONArray a List and JSONObject.NULL null, and back.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static List<Object> toList(JSONArray a) {
        List<Object> list = new ArrayList<>();
        // A null array gives an empty list here, whereas toJsonArray returns null for a null list.
        if (a == null) return list;
        for (int i = 0; i < a.length(); i++) {
            // opt returns the raw element without throwing, including JSONObject.NULL, which
            // fromJson turns into null.
            list.add(fromJson(a.opt(i)));
        }
        return list;
    }

    public static Map<String, Object> toMap(JSONObject o) {
        // A HashMap, so the JSON object's key order is not kept.
        Map<String, Object> map = new HashMap<>();
        if (o == null) return map;
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(o.opt(key)));
        }
        return map;
    }

    public static JSONArray toJsonArray(List<?> l) throws JSONException {
        if (l == null) return null;
        JSONArray a = new JSONArray();
        for (Object v : l) {
            a.put(toJson(v));
        }
        return a;
    }

    public static JSONObject toJsonObject(Map<String, ?> m) throws JSONException {
        if (m == null) return null;
        JSONObject o = new JSONObject();
        for (Map.Entry<String, ?> e : m.entrySet()) {
            // JSONObject.put throws JSONException for a NaN or infinite number, and the exception
            // passes up through every nested level.
            o.put(e.getKey(), toJson(e.getValue()));
        }
        return o;
    }

    private static Object fromJson(Object v) {
        if (v instanceof JSONObject) return toMap((JSONObject) v);
        if (v instanceof JSONArray) return toList((JSONArray) v);
        // Checked after the container cases; JSONObject.NULL is a single sentinel object, so an
        // identity comparison is enough.
        if (v == JSONObject.NULL) return null;
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Object toJson(Object v) throws JSONException {
        // The cast is unchecked: a map with non-String keys fails with ClassCastException only
        // when toJsonObject reads its keys.
        if (v instanceof Map) return toJsonObject((Map<String, ?>) v);
        if (v instanceof List) return toJsonArray((List<?>) v);
        // Null becomes JSONObject.NULL so the key is kept in the output, since put with a null
        // value removes the key.
        if (v == null) return JSONObject.NULL;
        return v;
    }

    /**
     * Typed reads and writes over a settings map. The map is kept, not copied, so writes show in
     * map and callers can store it back.
     */
    public static class JsonMap {

        public final Map<String, Object> map;

        public JsonMap(Map<String, Object> map) {
            this.map = map;
        }

        public boolean getBoolean(String key, boolean def) {
            Object v = map.get(key);
            // Only a real Boolean counts; the string "true" or a number returns def.
            return v instanceof Boolean ? (Boolean) v : def;
        }

        public int getInt(String key, int def) {
            Object v = map.get(key);
            // Any Number is accepted and narrowed, so 2.9 gives 2 and a long outside int range
            // wraps.
            return v instanceof Number ? ((Number) v).intValue() : def;
        }

        public long getLong(String key, long def) {
            Object v = map.get(key);
            return v instanceof Number ? ((Number) v).longValue() : def;
        }

        /**
         * NaN when the key is missing or holds no number.
         */
        public double getDouble(String key) {
            Object v = map.get(key);
            return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
        }

        public String getString(String key, String def) {
            Object v = map.get(key);
            // Any non-null value is turned into text with toString, so the number 5 gives "5".
            return v != null ? v.toString() : def;
        }

        /**
         * The list under key, or null when the key holds no list.
         */
        @SuppressWarnings("unchecked")
        public <T> List<T> getList(String key) {
            Object v = map.get(key);
            // The cast is unchecked, so a wrong element type shows up only when an element is
            // read.
            return v instanceof List ? (List<T>) v : null;
        }

        public <T> List<T> getListOrEmpty(String key) {
            List<T> list = getList(key);
            // The empty list is new and not stored in map, so adding to it leaves the settings
            // unchanged.
            return list != null ? list : new ArrayList<T>();
        }

        public void putBoolean(String key, boolean value) {
            map.put(key, value);
        }

        public void putInt(String key, int value) {
            map.put(key, value);
        }

        public void putList(String key, List<?> value) {
            map.put(key, value);
        }
    }
}
