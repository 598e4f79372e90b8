/*
 * Builds a nested request body with JsonBuilders and parses it back with org.json, checking that
 * arrays and objects nest and that putInt writes its number as a string.
 */
package jp.ralvovik.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class JsonBuildersTest {

    @Test
    public void requestBodyKeepsNestingAndSendsIntsAsStrings() throws Exception {
        JsonBuilders.JsonObjectBuilder leg = new JsonBuilders.JsonObjectBuilder();
        leg.putInt("orderQty", 3);
        leg.putString("buySellType", "1");
        JsonBuilders.JsonArrayBuilder ids = new JsonBuilders.JsonArrayBuilder();
        ids.add("A1");
        ids.addObject(leg);
        JsonBuilders.JsonObjectBuilder body = new JsonBuilders.JsonObjectBuilder();
        body.putArray("orders", ids);
        // The same leg builder goes into both the array and the object and is serialized in both
        // places.
        body.putObject("leg", leg);

        JSONObject parsed = new JSONObject(body.toString());
        assertEquals("A1", parsed.getJSONArray("orders").getString(0));
        // get returns "3" as a String; an unquoted number would come back as an Integer and fail
        // the equals.
        assertEquals("3", parsed.getJSONArray("orders").getJSONObject(1).get("orderQty"));
        assertEquals("1", parsed.getJSONObject("leg").getString("buySellType"));
    }
}
