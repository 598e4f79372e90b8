/*
 * Counts currency pairs in a HashMap keyed by CurrencyPair, so pairs with the same symbolCode
 * share one count, and prints the counts as "code:count" entries joined by commas.
 */
package jp.ralvovik.model;

import java.util.HashMap;
import java.util.Map;

import jp.ralvovik.util.CollectionUtils;

public final class CurrencyPairCounter {
   public final HashMap<CurrencyPair, Integer> counts = new HashMap<>();

   public CurrencyPairCounter() {
   }

   private static String formatEntry(Map.Entry entry) {
      return String.format("%s:%d", ((CurrencyPair)entry.getKey()).symbolCodeText, entry.getValue());
   }

   /**
    * A pair not yet present starts at 1; later calls store count + 1.
    */
   public final void increment(CurrencyPair pair) {
      if(this.counts.containsKey(pair)) {
         int count = this.counts.get(pair).intValue();
         this.counts.put(pair, count + 1);
      } else {
         this.counts.put(pair, 1);
      }
   }

   @Override
   public final String toString() {
      return CollectionUtils.joinMapped(this.counts.entrySet(), entry -> formatEntry(entry), "", ",", "");
   }
}
