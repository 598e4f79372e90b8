/*
 * Wraps org.json arrays and objects so nested JSON can be built without handling JSONException,
 * then serialized with toString.
 */
package jp.ralvovik.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBuilders {

    public static final class JsonArrayBuilder {
        JSONArray items = new JSONArray();

        public JsonArrayBuilder() {
        }

        public final void add(String value) {
            items.put(value);
        }

        public final void addObject(JsonObjectBuilder sub) {
            items.put(sub.entries);
        }

        @Override
        public final String toString() {
            return items.toString();
        }
    }

    public static final class JsonObjectBuilder {
        JSONObject entries = new JSONObject();

        public JsonObjectBuilder() {
        }

        /**
         * The int is stored as its decimal string, so putInt("n", 5) serializes as {"n":"5"}.
         */
        public final void putInt(String key, int value) {
            try {
                entries.put(key, Integer.toString(value));
            } catch (JSONException ex) {
                // do nothing
            }
        }

        /**
         * As in each put method here, a JSONException is swallowed and the call returns without
         * reporting it.
         */
        public final void putString(String key, String value) {
            try {
                entries.put(key, value);
            } catch (JSONException ex) {
            }
        }

        /**
         * Puts the nested builder's JSONArray under key, so nesting needs no manual JSON text.
         */
        public final void putArray(String key, JsonArrayBuilder arr) {
            try {
                entries.put(key, arr.items);
            } catch (JSONException ex) {
            }
        }

        public final void putObject(String key, JsonObjectBuilder obj) {
            try {
                entries.put(key, obj.entries);
            } catch (JSONException ex) {
            }
        }

        @Override
        public final String toString() {
            return entries.toString();
        }
    }
}
