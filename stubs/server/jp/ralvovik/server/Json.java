// Stand-in trading server (test source root): the small JSON reader and writer it talks in
// (objects keep their key order; every failure is an unchecked JSONException).
package jp.ralvovik.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.space();
        if (p.i != p.s.length()) throw new JSONException("trailing text at " + p.i);
        return v;
    }

    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char next() {
        if (i >= s.length()) throw new JSONException("unexpected end");
        return s.charAt(i++);
    }

    private Object value() {
        space();
        char c = next();
        switch (c) {
            case '{': {
                JSONObject o = new JSONObject();
                space();
                if (s.startsWith("}", i)) { i++; return o; }
                while (true) {
                    space();
                    if (next() != '"') throw new JSONException("key expected at " + (i - 1));
                    String k = string();
                    space();
                    if (next() != ':') throw new JSONException("':' expected at " + (i - 1));
                    o.put(k, value());
                    space();
                    char d = next();
                    if (d == '}') return o;
                    if (d != ',') throw new JSONException("',' expected at " + (i - 1));
                }
            }
            case '[': {
                JSONArray a = new JSONArray();
                space();
                if (s.startsWith("]", i)) { i++; return a; }
                while (true) {
                    a.put(value());
                    space();
                    char d = next();
                    if (d == ']') return a;
                    if (d != ',') throw new JSONException("',' expected at " + (i - 1));
                }
            }
            case '"':
                return string();
            default:
                int start = --i;
                while (i < s.length() && "{}[],: \t\r\n\"".indexOf(s.charAt(i)) < 0) i++;
                String word = s.substring(start, i);
                if (word.equals("true")) return Boolean.TRUE;
                if (word.equals("false")) return Boolean.FALSE;
                if (word.equals("null")) return JSONObject.NULL;
                try {
                    // Whole numbers always become Long here, even small ones, whereas org.json
                    // returns an Integer for values that fit an int, so a check such as instanceof
                    // Integer gives a different answer.
                    return word.contains(".") || word.contains("e") || word.contains("E") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
                } catch (NumberFormatException e) {
                    // An unquoted word that is not true, false, null or a number is rejected here,
                    // while org.json's tokenizer leniently returns such a word as a String.
                    throw new JSONException("bad value '" + word + "' at " + start);
                }
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = next();
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) throw new JSONException("bad escape");
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                    break;
                default: sb.append(e);
            }
        }
    }

    static void write(StringBuilder sb, Object v) {
        if (v == null || v == JSONObject.NULL) {
            sb.append("null");
        } else if (v instanceof JSONObject || v instanceof JSONArray || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            String t = v.toString();
            sb.append('"');
            for (int k = 0; k < t.length(); k++) {
                char c = t.charAt(k);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                        else sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    static final class JSONException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        JSONException(String message) {
            super(message);
        }
    }

    static final class JSONObject {
        static final Object NULL = new Object() {
            @Override
            public String toString() {
                return "null";
            }
        };
        private final Map<String, Object> map = new LinkedHashMap<>();

        JSONObject() {
        }

        JSONObject(String text) {
            Object v = Json.parse(text);
            if (!(v instanceof JSONObject)) throw new JSONException("not an object");
            map.putAll(((JSONObject) v).map);
        }

        /**
         * A null value is stored as a key that maps to null in this stub, while org.json's put
         * with a null value removes the key, so has() answers true here where the library answers
         * false.
         */
        JSONObject put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        Object opt(String key) {
            return map.get(key);
        }

        boolean has(String key) {
            return map.containsKey(key);
        }

        Object remove(String key) {
            return map.remove(key);
        }

        JSONArray names() {
            return map.isEmpty() ? null : new JSONArray(map.keySet());
        }

        String optString(String key) {
            return optString(key, "");
        }

        String optString(String key, String fallback) {
            Object v = map.get(key);
            return v == null || v == NULL ? fallback : v.toString();
        }

        /**
         * A numeric string with a fraction, such as "1.5", gives the fallback here because
         * Integer.parseInt rejects it, whereas org.json converts it through a number and returns
         * 1.
         */
        int optInt(String key, int fallback) {
            Object v = map.get(key);
            if (v instanceof Number) return ((Number) v).intValue();
            try {
                return v == null ? fallback : Integer.parseInt(v.toString().trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String getString(String key) {
            Object v = map.get(key);
            if (v == null || v == NULL) throw new JSONException("no value for " + key);
            return v.toString();
        }

        JSONObject optJSONObject(String key) {
            Object v = map.get(key);
            return v instanceof JSONObject ? (JSONObject) v : null;
        }

        JSONArray optJSONArray(String key) {
            Object v = map.get(key);
            return v instanceof JSONArray ? (JSONArray) v : null;
        }

        JSONObject getJSONObject(String key) {
            JSONObject o = optJSONObject(key);
            if (o == null) throw new JSONException("no object for " + key);
            return o;
        }

        JSONArray getJSONArray(String key) {
            JSONArray a = optJSONArray(key);
            if (a == null) throw new JSONException("no array for " + key);
            return a;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                Json.write(sb, e.getKey());
                sb.append(':');
                Json.write(sb, e.getValue());
            }
            return sb.append('}').toString();
        }
    }

    static final class JSONArray {
        private final List<Object> list = new ArrayList<>();

        JSONArray() {
        }

        JSONArray(Collection<?> values) {
            list.addAll(values);
        }

        JSONArray(String text) {
            Object v = Json.parse(text);
            if (!(v instanceof JSONArray)) throw new JSONException("not an array");
            list.addAll(((JSONArray) v).list);
        }

        JSONArray put(Object value) {
            list.add(value);
            return this;
        }

        int length() {
            return list.size();
        }

        Object opt(int index) {
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }

        String optString(int index) {
            return optString(index, "");
        }

        String optString(int index, String fallback) {
            Object v = opt(index);
            return v == null || v == JSONObject.NULL ? fallback : v.toString();
        }

        String getString(int index) {
            Object v = opt(index);
            if (v == null) throw new JSONException("no value at " + index);
            return v.toString();
        }

        JSONObject getJSONObject(int index) {
            Object v = opt(index);
            if (!(v instanceof JSONObject)) throw new JSONException("no object at " + index);
            return (JSONObject) v;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("[");
            for (Object v : list) {
                if (sb.length() > 1) sb.append(',');
                Json.write(sb, v);
            }
            return sb.append(']').toString();
        }
    }
}
