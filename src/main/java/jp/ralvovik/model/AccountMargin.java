/*
 * Holds the account's margin figures fetched from the session web service and republishes them to
 * listeners on the UI thread. requestAccountInfo is the one fetch path: for a logged-out user it
 * posts a clear to the task looper, otherwise it sends a session request, and parseAccountInfo
 * turns the accountMarginInfoDto object into a MarginInfo. The result is kept twice: fetchedInfo
 * is written on the calling thread, while info is written after construction only inside runOnUI
 * callbacks and is the copy paired with the "update" event. Both start as, and are reset to, a
 * shared empty instance whose getters return null.
 */
package jp.ralvovik.model;

import jp.ralvovik.model.WebClient.WebRequest;
import jp.ralvovik.model.WebClient.HttpResponse;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.JsonReader;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.Message.Dispatcher;

import org.json.JSONObject;

public final class AccountMargin {
   /**
    * Shared placeholder for "no data": every getter returns null, so callers must null-check each
    * field; fetchedInfo and info start as this instance and return to it on every clear.
    */
   private static MarginInfo empty = new AccountMargin.MarginInfo() {
      @Override
      public final IntField getCashAmount() {
         return null;
      }

      @Override
      public final IntField getPaymentScheduledAmount() {
         return null;
      }

      @Override
      public final IntField getMarginCallAmount() {
         return null;
      }

      @Override
      public final IntField getAppropriationAmount() {
         return null;
      }

      @Override
      public final IntField getInsufficientAmount() {
         return null;
      }
   };
   /**
    * Latest result as seen by the fetching thread; it is set before the UI copy in info is
    * updated.
    */
   AccountMargin.MarginInfo fetchedInfo;
   /**
    * UI-side copy; it changes only inside runOnUI callbacks, so it is read and replaced on the UI
    * thread.
    */
   public AccountMargin.MarginInfo info;
   /**
    * Listeners get an "update" Message carrying the new MarginInfo; clearAll removes every
    * listener.
    */
   public Dispatcher eventBus;
   private final AppContext context;

   AccountMargin(AppContext context) {
      this.fetchedInfo = empty;
      this.info = empty;
      this.eventBus = new Dispatcher();
      this.context = context;
   }

   /**
    * retryCount is copied onto the WebRequest: requestUpdate passes 3 and loadAccountInfo passes
    * 0. The returned Generator is the head of the deferred, which gets null through pushValue on
    * success or logout, and the error or the raw response through emitValue on failure.
    */
   private Generator requestAccountInfo(int retryCount) {
      Generator.OutputHolder deferred = new Generator.OutputHolder();
      // A logged-out user gets no request; the clear is posted to the task looper instead of
      // running inline.
      if(this.context.userInfo.isLoggedOut()) {
         this.context.taskLooper.post(() -> {
            this.clearAndNotify(deferred);
         });
      } else {
         WebRequest request = this.context.createSessionRequest("/condor-server-ws/services/accountReferenceService/getAccountInfo");
         request.retryCount = retryCount;
         // The success step parses the body, while a failed request goes to consumer, which
         // forwards the error to the deferred.
         this.context.request(request).thenApply((response) -> {
            return this.parseAccountInfo(deferred, response);
         }).consumer = (error) -> {
            resolve(deferred, error);
         };
      }

      return deferred.head;
   }

   private void onFailedUpdateAccount(Object error) {
      this.context.eventQueue.enqueue(new Message("onFailedUpdateAccount", this, error));
   }

   private void updateInfo(AccountMargin.MarginInfo marginInfo) {
      this.info = marginInfo;
      this.eventBus.publish(new Message("update", this, marginInfo));
   }

   /**
    * fetchedInfo is cleared at once and info later on the UI thread; no "update" event is
    * published for this reset.
    */
   private void clearAndNotify(Generator.OutputHolder deferred) {
      this.fetchedInfo = empty;
      this.context.mainThread.runOnUI(() -> {
         this.resetInfo();
      });
      deferred.pushValue((Object)null);
   }

   /**
    * Shared failure path: hands the request error, or the unparsed response, to emitValue.
    */
   private static void resolve(Generator.OutputHolder deferred, Object error) {
      deferred.emitValue(error);
   }

   /**
    * A response without an accountMarginInfoDto object rejects the deferred with the response.
    */
   private Object parseAccountInfo(Generator.OutputHolder deferred, Object response) {
      JsonReader reader = new JsonReader();
      reader.source = this.context;
      // The response is cast to HttpResponse; the margin fields are inside the nested
      // accountMarginInfoDto object.
      JSONObject json = ((HttpResponse)response).parseJson().optJSONObject("accountMarginInfoDto");
      if(json == null) {
         resolve(deferred, response);
         return null;
      }

      reader.json = json;
      IntField receivedMargin = reader.getAmount("receivedMargin");
      IntField cashAmount = reader.getAmount("cashAmount");
      IntField paymentScheduledAmount = reader.getAmount("paymentScheduledAmount");
      IntField positionProfitLoss = reader.getAmount("positionProfitLoss");
      IntField openSwapProfitLoss = reader.getAmount("openSwapProfitLoss");
      IntField orderRequiredMargin = reader.getAmount("orderRequiredMargin");
      IntField onOrderRequiredMargin = reader.getAmount("onOrderRequirdMargin");
      IntField orderCapacity = reader.getAmount("orderCapacity");
      IntField paymentPossibleAmount = reader.getAmount("paymentPossibleAmount");
      IntField alarmBaseAmount = reader.getAmount("alarmBaseAmount");
      IntField lossCutBaseAmount = reader.getAmount("lossCutBaseAmount");
      IntField marginCallAmount = reader.getAmount("marginCallAmount");
      IntField appropriationAmount = reader.getAmount("appropriationAmount");
      IntField defaultInsufficientAmount = reader.getAmount("insufficientAmount");
      IntField defaultUpperBaseAmount = reader.getAmount("upperBaseAmount");
      IntField defaultLowerBaseAmount = reader.getAmount("lowerBaseAmount");
      DecimalField defaultMarginMaintenanceRatio = reader.getPrice("marginMaintenanceRatio");
      DecimalField newNowLeverage = reader.getPrice("nowLeverage");
      String s1 = reader.optStringValue("autoSettlementFlg");
      String s2 = reader.optStringValue("autoSettlementCriterion");
      String s3 = reader.optStringValue("orderDeleteFlg");
      String s4 = reader.optStringValue("timeAutoSettlementFlg");
      String s5 = reader.optStringValue("specifiedSettlementDate");
      String s6 = reader.optStringValue("specifiedSettlementTime");
      String s7 = reader.optStringValue("timeOrderDeleteFlg");
      // The getters only return the amounts captured above, so the object does not change after it
      // is built.
      AccountMargin.MarginInfo marginInfo = new AccountMargin.MarginInfo() {
         @Override
         public final IntField getCashAmount() {
            return cashAmount;
         }

         @Override
         public final IntField getPaymentScheduledAmount() {
            return paymentScheduledAmount;
         }

         @Override
         public final IntField getMarginCallAmount() {
            return marginCallAmount;
         }

         @Override
         public final IntField getAppropriationAmount() {
            return appropriationAmount;
         }

         @Override
         public final IntField getInsufficientAmount() {
            return defaultInsufficientAmount;
         }
      };
      // fetchedInfo is set right away on this thread; info follows in the runOnUI callback, which
      // also publishes "update".
      this.fetchedInfo = marginInfo;
      this.context.mainThread.runOnUI(() -> {
         this.updateInfo(marginInfo);
      });
      // Success completes the deferred with null; the figures themselves reach callers through
      // info and eventBus.
      deferred.pushValue((Object)null);
      return null;
   }

   private void resetInfo() {
      this.info = empty;
   }

   private void resetInfoOnUi() {
      this.info = empty;
   }

   /**
    * Resets both copies, fetchedInfo now and info on the UI thread, and publishes no event.
    */
   public final void clearFetched() {
      this.fetchedInfo = empty;
      this.context.mainThread.runOnUI(() -> {
         this.resetInfoOnUi();
      });
   }

   /**
    * Only a "cf" value of exactly "1" starts a refetch; optString gives an empty string for a
    * missing key, so nothing happens then.
    */
   public final void onChangeFlag(JSONObject json) {
      String flag = json.optString("cf");
      if(flag != null) {
         if(flag.equals("1")) {
            this.requestUpdate();
         }
      }
   }

   /**
    * Refetch with three retries; a failure is queued on the app event queue as
    * "onFailedUpdateAccount" with the error.
    */
   public final void requestUpdate() {
      this.requestAccountInfo(3).consumer = (error) -> {
         this.onFailedUpdateAccount(error);
      };
   }

   /**
    * Initial load with no retries; the caller gets the Generator and handles failure itself.
    */
   final Generator loadAccountInfo() {
      return this.requestAccountInfo(0);
   }

   /**
    * Removes every eventBus listener, then clears both copies of the margin info.
    */
   public final void clearAll() {
      this.eventBus.listeners.clear();
      this.clearFetched();
   }

   /**
    * Read view of the margin figures, shared by parsed instances and the empty one; a null result
    * means no value.
    */
   public interface MarginInfo {
      IntField getCashAmount();

      IntField getPaymentScheduledAmount();

      IntField getMarginCallAmount();

      IntField getAppropriationAmount();

      IntField getInsufficientAmount();
   }
}
