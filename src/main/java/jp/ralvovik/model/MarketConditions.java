/*
 * Builds the list of currency pairs from a marketConditionDtos JSON array and indexes them by
 * symbolCode. load parses each element into a CurrencyPair, orders them by symbolSequence, then
 * rebuilds pairsByCode from the resulting array; both fields are null until load runs.
 */
package jp.ralvovik.model;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import jp.ralvovik.model.Dates.JsonReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MarketConditions {
   public CurrencyPair[] pairs;
   public Map<Integer, CurrencyPair> pairsByCode;
   JSONObject rawJson;
   private final AppContext context;

   MarketConditions(AppContext context) {
      this.context = context;
   }

   private static int compareBySequence(CurrencyPair left, CurrencyPair right) {
      return left.compareBySequence(right);
   }

   public final CurrencyPair getPairByCode(int code) {
      return this.pairsByCode.get(code);
   }

   /**
    * Text that is not a number (null, blank, server text) gives null.
    */
   public final CurrencyPair getPairByCodeText(String codeText) {
      if (codeText == null) {
         return null;
      }
      try {
         return this.getPairByCode(Integer.parseInt(codeText.trim()));
      } catch (NumberFormatException e) {
         return null;
      }
   }

   public final void load(JSONObject json) {
      try {
         // The TreeSet compares by sequence, so a pair whose symbolSequence equals an earlier one
         // is dropped.
         TreeSet<CurrencyPair> sorted = new TreeSet<>((left, right) -> compareBySequence(left, right));
         JSONArray conditions = json.getJSONArray("marketConditionDtos");
         JsonReader reader = new JsonReader();

         for(int i = 0; i < conditions.length(); ++i) {
            reader.json = conditions.getJSONObject(i);
            CurrencyPair pair = new CurrencyPair();
            CurrencyPair.populate(pair, reader);
            sorted.add(pair);
         }

         this.pairs = sorted.toArray(new CurrencyPair[0]);
      } catch (JSONException e) {
         // A missing array or bad element leaves no pairs at all, even if some were already
         // parsed.
         e.printStackTrace();
         this.pairs = new CurrencyPair[0];
      }

      this.pairsByCode = new HashMap<>();
      for(CurrencyPair pair : this.pairs) {
         // A later pair with the same symbolCode replaces the earlier one in the map.
         this.pairsByCode.put(pair.symbolCode, pair);
      }

      this.rawJson = json;
   }
}
