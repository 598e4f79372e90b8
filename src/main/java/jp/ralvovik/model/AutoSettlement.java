/*
 * Keeps the automatic-settlement setting for the account, filled either from the getSetting web
 * service by loadSetting or from a pushed JSON message by submitSetting. Both paths point a
 * JsonReader at a JSON object that uses the server's field names and pass it to parseSetting,
 * which returns an AutoSettlementSetting whose getters return the values captured at parse time. A
 * new setting is always stored and announced from a runOnUI callback, where setting is assigned
 * and an "update" Message goes to eventBus listeners. Clearing paths swap in the shared empty
 * setting without an event; setting stays null until one of these callbacks runs.
 */
package jp.ralvovik.model;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ralvovik.model.WebClient.WebRequest;
import jp.ralvovik.model.WebClient.HttpResponse;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.JsonReader;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.Message.Dispatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AutoSettlement {
   /**
    * Placeholder for "no setting": every getter returns null and isDefault returns true; a parsed
    * setting compares itself with this instance, which gives false.
    */
   private static final AutoSettlement.AutoSettlementSetting empty = new AutoSettlement.AutoSettlementSetting() {
      @Override
      public final DecimalField getUpperBaseAmount() {
         return null;
      }

      @Override
      public final DecimalField getLowerBaseAmount() {
         return null;
      }

      @Override
      public final IntField getTimeOrderDeleteFlg() {
         return null;
      }

      @Override
      public final IntField getOrderDeleteFlg() {
         return null;
      }

      @Override
      public final DateField getSpecifiedSettlementDate() {
         return null;
      }

      @Override
      public final TimeField getSpecifiedSettlementTime() {
         return null;
      }

      @Override
      public final IntField getAutoSettlementCriterion() {
         return null;
      }

      @Override
      public final IntField getTimeAutoSettlementFlg() {
         return null;
      }

      @Override
      public final IntField getTimeOrderRepeatInterval() {
         return null;
      }

      @Override
      public final DateField getTimeOrderRepeatEndDate() {
         return null;
      }

      @Override
      public final boolean isDefault() {
         return true;
      }
   };
   public AutoSettlement.AutoSettlementSetting setting;
   public Dispatcher eventBus;
   /**
    * Splits text such as "1.2.3.4.5" into the date group "1.2.3" and the time group "4.5"; each
    * part is runs of digits separated by dots.
    */
   private final Pattern dateTimePattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+)\\.(\\d+\\.\\d+)");
   private final AppContext context;

   AutoSettlement(AppContext context) {
      this.eventBus = new Dispatcher();
      this.context = context;
   }

   /**
    * Gives the first element of the array at key as text, or "" when the key is absent, not an
    * array, or the array is empty.
    */
   private static String firstString(JSONObject json, String key) {
      JSONArray array = json.optJSONArray(key);
      return array == null || array.length() == 0?"":array.optString(0, "");
   }

   /**
    * The incoming JSON is logged at info level first; the base amounts are read with getPrice,
    * flags and counts with getAmount, and dates and time with the day and time-of-day readers.
    */
   private AutoSettlement.AutoSettlementSetting parseSetting(JsonReader reader) {
      Log.i("AutoSettlement", reader.json.toString());
      DecimalField upperBaseAmount = reader.getPrice("upperBaseAmount");
      DecimalField lowerBaseAmount = reader.getPrice("lowerBaseAmount");
      IntField autoSettlementFlg = reader.getAmount("autoSettlementFlg");
      IntField timeOrderDeleteFlg = reader.getAmount("timeOrderDeleteFlg");
      IntField orderDeleteFlg = reader.getAmount("orderDeleteFlg");
      IntField autoSettlementCriterion = reader.getAmount("autoSettlementCriterion");
      IntField timeAutoSettlementFlg = reader.getAmount("timeAutoSettlementFlg");
      DateField specifiedSettlementDate = reader.getDateDay("specifiedSettlementDate");
      TimeField specifiedSettlementTime = reader.getTimeOfDay("specifiedSettlementTime");
      IntField includeLockPositionFlg = reader.getAmount("includeLockPositionFlg");
      IntField timeOrderRepeatInterval = reader.getAmount("timeOrderRepeatInterval");
      DateField timeOrderRepeatEndDate = reader.getDateDay("timeOrderRepeatEndDate");
      // The anonymous setting only returns the locals captured above.
      return new AutoSettlement.AutoSettlementSetting() {
         @Override
         public final DecimalField getUpperBaseAmount() {
            return upperBaseAmount;
         }

         @Override
         public final DecimalField getLowerBaseAmount() {
            return lowerBaseAmount;
         }

         @Override
         public final IntField getTimeOrderDeleteFlg() {
            return timeOrderDeleteFlg;
         }

         @Override
         public final IntField getOrderDeleteFlg() {
            return orderDeleteFlg;
         }

         @Override
         public final DateField getSpecifiedSettlementDate() {
            return specifiedSettlementDate;
         }

         @Override
         public final TimeField getSpecifiedSettlementTime() {
            return specifiedSettlementTime;
         }

         @Override
         public final IntField getAutoSettlementCriterion() {
            return autoSettlementCriterion;
         }

         @Override
         public final IntField getTimeAutoSettlementFlg() {
            return timeAutoSettlementFlg;
         }

         @Override
         public final IntField getTimeOrderRepeatInterval() {
            return timeOrderRepeatInterval;
         }

         @Override
         public final DateField getTimeOrderRepeatEndDate() {
            return timeOrderRepeatEndDate;
         }

         @Override
         public final boolean isDefault() {
            return this == empty;
         }
      };
   }

   /**
    * Runs on the UI thread for submitSetting; the field is assigned before publishing, so
    * listeners that read setting see the new value.
    */
   private void updateSetting(AutoSettlement.AutoSettlementSetting newSetting) {
      this.setting = newSetting;
      this.eventBus.publish(new Message("update", this, newSetting));
   }

   /**
    * Used both for logged-out users and for responses without a setting: clears on the UI thread
    * and completes the deferred with null, so a missing setting is not treated as a failure.
    */
   private void finishClear(Generator.OutputHolder deferred) {
      this.context.mainThread.runOnUI(() -> {
         this.clearSetting();
      });
      deferred.pushValue((Object)null);
   }

   /**
    * Failure path: passes the request error to emitValue.
    */
   private static void resolve(Generator.OutputHolder deferred, Object error) {
      deferred.emitValue(error);
   }

   /**
    * A response without autoSettlementSettingSearchDto clears the setting to empty and resolves
    * the deferred.
    */
   private Object parseSettingResponse(Generator.OutputHolder deferred, Object response) {
      JsonReader reader = new JsonReader();
      reader.source = this.context;
      // The setting is inside the nested autoSettlementSettingSearchDto object.
      JSONObject json = ((HttpResponse)response).parseJson().optJSONObject("autoSettlementSettingSearchDto");
      if(json == null) {
         this.finishClear(deferred);
         return null;
      }

      reader.json = json;
      AutoSettlement.AutoSettlementSetting parsed = this.parseSetting(reader);
      // setting is replaced on the UI thread, while the deferred is completed here with null.
      this.context.mainThread.runOnUI(() -> {
         this.applySetting(parsed);
      });
      deferred.pushValue((Object)null);
      return null;
   }

   /**
    * Load-path store with the same order as updateSetting: assign first, then publish "update".
    */
   private void applySetting(AutoSettlement.AutoSettlementSetting newSetting) {
      this.setting = newSetting;
      this.eventBus.publish(new Message("update", this, newSetting));
   }

   private void clearSetting() {
      this.setting = empty;
   }

   private void clearSettingFromUi() {
      this.setting = empty;
   }

   /**
    * Clears to empty on the UI thread without completing any deferred or publishing an event.
    */
   public final void clearAsync() {
      this.context.mainThread.runOnUI(() -> {
         this.clearSettingFromUi();
      });
   }

   /**
    * Maps a pushed message onto the server's setting names: status becomes autoSettlementFlg,
    * target and targetSub the upper and lower base amounts, targetSub2 to targetSub4 the
    * criterion, order-delete and time flags, targetSub5 is split into date and time, and
    * targetSub6 to targetSub9 fill the remaining fields; a missing target becomes "".
    */
   public final void submitSetting(JSONObject json) {
      String status = json.optString("status");
      String target = firstString(json, "target");
      String targetSub = firstString(json, "targetSub");
      String targetSub2 = firstString(json, "targetSub2");
      String targetSub3 = firstString(json, "targetSub3");
      String targetSub4 = firstString(json, "targetSub4");
      String targetSub5 = firstString(json, "targetSub5");
      String targetSub6 = firstString(json, "targetSub6");
      String targetSub7 = firstString(json, "targetSub7");
      String targetSub8 = firstString(json, "targetSub8");
      String targetSub9 = firstString(json, "targetSub9");
      JSONObject settingJson = new JSONObject();

      try {
         settingJson.put("autoSettlementFlg", status);
         settingJson.put("upperBaseAmount", target);
         settingJson.put("lowerBaseAmount", targetSub);
         settingJson.put("autoSettlementCriterion", targetSub2);
         settingJson.put("orderDeleteFlg", targetSub3);
         settingJson.put("timeAutoSettlementFlg", targetSub4);
         // targetSub5 carries the settlement date and time joined by a dot
         Matcher matcher = this.dateTimePattern.matcher(targetSub5);
         // find is used rather than matches, so text around the pair is allowed, e.g. "x1.2.3.4.5"
         // gives date "1.2.3" and time "4.5"; with no match both fields are set to "".
         if(matcher.find()) {
            settingJson.put("specifiedSettlementDate", matcher.group(1));
            settingJson.put("specifiedSettlementTime", matcher.group(2));
         } else {
            settingJson.put("specifiedSettlementDate", "");
            settingJson.put("specifiedSettlementTime", "");
         }

         settingJson.put("timeOrderDeleteFlg", targetSub6);
         settingJson.put("includeLockPositionFlg", targetSub7);
         settingJson.put("timeOrderRepeatInterval", targetSub8);
         settingJson.put("timeOrderRepeatEndDate", targetSub9);
         JsonReader reader = new JsonReader();
         reader.source = this.context;
         reader.json = settingJson;
         AutoSettlement.AutoSettlementSetting parsed = this.parseSetting(reader);
         // The parsed setting is published through updateSetting on the UI thread; no deferred
         // takes part in this path.
         this.context.mainThread.runOnUI(() -> {
            this.updateSetting(parsed);
         });
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   /**
    * Same shape as the margin fetch but with no retry count: a logged-out user gets a clear posted
    * to the task looper, anyone else a session request to getSetting. The returned Generator
    * completes with null on success, on logout and when the response has no setting, and gets the
    * error if the request fails.
    */
   final Generator loadSetting() {
      Generator.OutputHolder deferred = new Generator.OutputHolder();
      if(this.context.userInfo.isLoggedOut()) {
         this.context.taskLooper.post(() -> {
            this.finishClear(deferred);
         });
      } else {
         WebRequest request = this.context.createSessionRequest("/condor-server-ws/services/autoSettlementService/getSetting");
         this.context.request(request).thenApply((response) -> {
            return this.parseSettingResponse(deferred, response);
         }).consumer = (error) -> {
            resolve(deferred, error);
         };
      }

      return deferred.head;
   }

   /**
    * Read view of one setting; null results come from the empty setting or from what the reader
    * returned for a field.
    */
   public interface AutoSettlementSetting {
      DecimalField getUpperBaseAmount();

      DecimalField getLowerBaseAmount();

      IntField getTimeOrderDeleteFlg();

      IntField getOrderDeleteFlg();

      DateField getSpecifiedSettlementDate();

      TimeField getSpecifiedSettlementTime();

      IntField getAutoSettlementCriterion();

      IntField getTimeAutoSettlementFlg();

      IntField getTimeOrderRepeatInterval();

      DateField getTimeOrderRepeatEndDate();

      boolean isDefault();
   }
}
