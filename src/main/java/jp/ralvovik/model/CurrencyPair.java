/*
 * Describes one tradable currency pair as read from a market-condition JSON object by populate,
 * which fills the fields from keys of the same name, with integers read by optIntOr defaulting to
 * 0. Equality and hashing use symbolCode alone, while natural ordering uses symbolSequence, so two
 * pairs with different codes but equal sequences compare as 0. The nested flag types split the
 * pair text on "/" and turn each currency into a lower-case code for the theme's flag images.
 */
package jp.ralvovik.model;

import android.graphics.Bitmap;

import jp.ralvovik.model.Dates.CurrencyLookup;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.JsonReader;
import jp.ralvovik.v2.theme.ThemeManager;

public final class CurrencyPair implements Comparable {
   public int symbolCode;
   public String symbolCodeText;
   public long lotAmount;
   public long orderMaxLot;
   public long exitOrderMaxLot;
   public long positionMaxLot;
   public long newOrderMinimumLimit;
   public long sellMargin;
   public long buyMargin;
   public DecimalField marginRate;
   public int decimalEffectiveDigit;
   int decimalEffectiveDigitBasisPips;
   public IntField yenEvaluationSymbolCode;
   public String symbolText;
   public long symbolSequence;
   public CurrencyPairFlags currencyFlags;
   private DecimalField priceQuotation;
   private int currencyPairCode;
   private String currencyPairText;
   private int largeDiscernment;

   public CurrencyPair() {
   }

   public final int getSymbolCode() {
      return this.symbolCode;
   }

   public final int compareBySequence(CurrencyPair other) {
      // Returns -1, 0 or 1 from the sign of the sequence difference; e.g. sequences 7 and 3 give
      // 1.
      return Long.signum(this.symbolSequence - other.symbolSequence);
   }

   public final long getLotAmount() {
      return this.lotAmount;
   }

   public final long getOrderMaxLot() {
      return this.orderMaxLot;
   }

   @Override
   public final int compareTo(Object other) {
      return this.compareBySequence((CurrencyPair)other);
   }

   public final int getDecimalEffectiveDigit() {
      return this.decimalEffectiveDigit;
   }

   public final String getSymbolText() {
      return this.symbolText;
   }

   @Override
   public final boolean equals(Object other) {
      // Only symbolCode is compared, matching hashCode, so pairs work as HashMap keys whatever
      // their other fields hold.
      return other instanceof CurrencyPair && ((CurrencyPair)other).symbolCode == this.symbolCode;
   }

   public final String getCurrencyPairText() {
      return this.currencyPairText;
   }

   public final String getDisplayText() {
      // A largeDiscernment of 3 puts "大口" and a line break before the pair text, e.g.
      // "大口\nUSD/JPY"; any other value returns the plain text.
      if(this.largeDiscernment != 3) {
         return this.currencyPairText;
      } else {
         return String.format("大口\n%s", this.currencyPairText);
      }
   }

   @Override
   public final int hashCode() {
      return Integer.valueOf(this.symbolCode).hashCode();
   }

   @Override
   public final String toString() {
      return "CP(" + this.symbolCode + ":" + this.symbolText + ")";
   }

   /**
    * Overwrites the given pair in place; currencyFlags is built last from currencyPairText, which
    * must not be null because the flags constructor calls split on it.
    */
   public static void populate(CurrencyPair pair, JsonReader reader) {
      pair.symbolCode = reader.optIntOr("symbolCode", 0);
      pair.symbolCodeText = Integer.toString(pair.symbolCode);
      pair.lotAmount = reader.optLongValue("lotAmount");
      pair.orderMaxLot = reader.optLongValue("orderMaxLot");
      pair.exitOrderMaxLot = reader.optLongValue("exitOrderMaxLot");
      pair.positionMaxLot = reader.optLongValue("positionMaxLot");
      pair.newOrderMinimumLimit = reader.optLongValue("newOrderMinimumLimit");
      pair.sellMargin = reader.optLongValue("sellMargin");
      pair.buyMargin = reader.optLongValue("buyMargin");
      pair.marginRate = reader.getPrice("marginRate");
      pair.decimalEffectiveDigit = reader.optIntOr("decimalEffectiveDigit", 0);
      pair.decimalEffectiveDigitBasisPips = reader.optIntOr("decimalEffectiveDigitBasisPips", 0);
      pair.priceQuotation = reader.getPrice("priceQuotation");
      pair.yenEvaluationSymbolCode = reader.getAmount("yenEvaluationSymbolCode");
      pair.symbolText = reader.optStringValue("symbolText");
      pair.symbolSequence = reader.optLongValue("symbolSequence");
      pair.currencyPairCode = reader.optIntOr("currencyPairCode", 0);
      pair.currencyPairText = reader.optStringValue("currencyPairText");
      pair.largeDiscernment = reader.optIntOr("largeDiscernment", 0);
      pair.currencyFlags = new CurrencyPair.CurrencyPairFlags(pair.currencyPairText);
   }

   public static final class CurrencyFlag {
      public final String currencyCode;

      public CurrencyFlag(String currencyCode) {
         this.currencyCode = currencyCode;
      }

      /**
       * Looks the currency up by code, then by alternate code, and lower-cases the code it finds;
       * an unknown currency gives "", which is still passed on to the theme manager.
       */
      private static String flagCodeOf(String currency) {
         CurrencyLookup lookup = CurrencyLookup.fromCode(currency);
         String code;
         if(lookup != null) {
            code = lookup.code;
         } else {
            lookup = CurrencyLookup.fromAltCode(currency);
            if(lookup == null) {
               return "";
            }

            code = lookup.code;
         }

         return code.toLowerCase();
      }

      public final Bitmap getSmallFlag(ThemeManager manager) {
         return manager.getSmallFlagImageByCurrency(flagCodeOf(this.currencyCode));
      }

      public final Bitmap getLargeFlag(ThemeManager manager) {
         return manager.getLargeFlagImageByCurrency(flagCodeOf(this.currencyCode));
      }
   }

   public static final class CurrencyPairFlags {
      public final CurrencyPair.CurrencyFlag baseFlag;
      public final CurrencyPair.CurrencyFlag quoteFlag;

      /**
       * Text with exactly two parts gives base and quote flags, e.g. "EUR/USD" gives EUR and USD;
       * any other shape, such as text without a slash or "EUR/", gives two empty flags.
       */
      public CurrencyPairFlags(String pairText) {
         String[] parts = pairText.split("/");
         if(parts.length != 2) {
            this.baseFlag = new CurrencyPair.CurrencyFlag("");
            this.quoteFlag = new CurrencyPair.CurrencyFlag("");
         } else {
            this.baseFlag = new CurrencyPair.CurrencyFlag(parts[0]);
            this.quoteFlag = new CurrencyPair.CurrencyFlag(parts[1]);
         }
      }
   }
}
