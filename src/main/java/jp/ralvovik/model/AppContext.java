/*
 * Holds the trading client's shared state: the rate, position, order, margin, chart and settlement
 * caches, the push connection, the session user, and the helpers that build and send server
 * requests. Public entry points post work onto a main TaskLooper. ConnectionTask serializes push
 * connects and teardowns on a second looper, whose thread blocks on loginGate until an attempt
 * reaches finishConnect or gives up in onError. connect() creates a PushClient and runs a chain of
 * steps; each step attaches one cache as a push listener and loads its snapshot, and the last step
 * switches EventQueue from buffering to dispatch. login, loadMarketConditions and doLogout move
 * loginState, which restartConnection, onResume and finishConnect read, and UI notifications are
 * posted through mainThread.
 */
package jp.ralvovik.model;

import android.os.SystemClock;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.ralvovik.util.ClientState;
import jp.ralvovik.util.Logger;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.SlotFactory;
import jp.ralvovik.util.TaskLooper;

public final class AppContext {

    /**
     * Worker looper named "Raptor"; public methods post onto it, so the state changes they make
     * run in posting order.
     */
    public TaskLooper taskLooper;
    /**
     * Current push client, or null before the first connect and after a teardown, error handling
     * or logout; the connect steps dereference it.
     */
    public PushClient connection;
    public final RateCache rateCache;
    public final MarketConditions marketData;
    public final KaikeiCalculator kaikeiCalculator;
    public final ChartStreamManager chartStreamManager;
    public final OrderService orderService;
    public final AutoSettlement autoSettlement;
    public final AccountMargin accountMargin;
    public UserInfo userInfo;
    public PositionCache positionCache;
    public OrderCache orderCache;
    public final ConnectionTask connectionTask;
    /**
     * Receives lifecycle messages such as connecting, reconnecting, connected, disconnected and
     * cantreconnect; notifications buffered in EventQueue go to that queue's own dispatcher
     * instead.
     */
    public Message.Dispatcher eventBus;
    /**
     * After construction this class writes it only through mainThread: 0 when logged out or after
     * a cache reset, otherwise the seasonType from the market-status reply.
     */
    public int seasonType;
    /**
     * After construction this class replaces or clears it only through mainThread;
     * Clock.getTradeDate falls back to today while it is empty.
     */
    public List<Dates.DateField> businessDays;
    /**
     * Server clock at the moment syncElapsedTime was taken; login sets both together and
     * getCurrentTime reads both.
     */
    Dates.DateTime serverTime;
    public AgreementInfo agreement;
    public PasswordInfo passwordInfo;
    public OrderSettings orderSettings;
    public UiRunner mainThread;
    /**
     * elapsedRealtime at the sync; while null, getCurrentTime uses the device clock.
     */
    Long syncElapsedTime;
    /**
     * Set true on the UI runner when a connect chain finishes and false when a teardown reports
     * disconnection; volatile because subscribe() can read it from any thread.
     */
    public volatile boolean connected;
    /**
     * Counts consecutive failed connect attempts; ConnectionTask resets it when it starts an
     * attempt, and onError gives up once it reaches 5.
     */
    public int retryCount;
    public EventQueue eventQueue;
    /**
     * The connection looper thread blocks on take() here during a connect. finishConnect sets TRUE
     * and onError sets FALSE on each path except a retry, so retries keep that looper blocked
     * until the final outcome.
     */
    SlotFactory.Slot loginGate;
    /**
     * Values used here: 0 initial or market-condition load failed, 1 loading market conditions, 2
     * conditions loaded or logout done, 3 login running, 4 login failed, 5 set by markLoggingOut,
     * 6 logout running. Only 2 and 5 reconnect on resume or restart.
     */
    int loginState;
    // Set on resume, cleared on pause and reset; connecting is skipped while false.
    boolean paused;

    /**
     * Holds push-derived notifications for the UI. While inactive, messages are dropped. While
     * active, each message is pushed onto the list. If dispatching is also set, the message just
     * pushed is posted to the UI and the queue drops back to buffering, so one message is
     * delivered per arming. connect() arms buffering, finishConnect arms dispatch, teardown
     * deactivates, and onError delivers through dispatchNext.
     */
    public final class EventQueue {

        public Message.Dispatcher eventBus;
        /**
         * push() inserts at the head, so the first element is always the newest message.
         */
        final LinkedList<Message> events;
        boolean dispatching;
        boolean active;

        public EventQueue() {
            events = new LinkedList<Message>();
            dispatching = false;
            active = false;
            eventBus = new Message.Dispatcher();
        }

        private void dispatchEvent(Message msg) {
            eventBus.publish(msg);
        }

        private void dispatchPendingEvent(Message msg) {
            eventBus.publish(msg);
        }

        /**
         * Posts only the newest buffered message to the UI and discards the rest. For example,
         * after buffering onDoNotGetHBT and then onRequestLogoutOfPush, only onRequestLogoutOfPush
         * is delivered.
         */
        public final void dispatchNext() {
            if (!events.isEmpty()) {
                final Message msg = events.pollFirst();
                dispatching = false;
                events.clear();
                mainThread.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        EventQueue.this.dispatchEvent(msg);
                    }
                });
            }
        }

        /**
         * During connect a message just waits in the list. Right after finishConnect the first
         * message is delivered at once and later ones buffer again.
         */
        public final void enqueue(final Message msg) {
            if (!active) {
                return;
            }
            events.push(msg);
            // In dispatch mode the list holds only the message just pushed, so clearing it loses
            // nothing.
            if (dispatching) {
                dispatching = false;
                events.clear();
                mainThread.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        EventQueue.this.dispatchPendingEvent(msg);
                    }
                });
            }
        }
    }

    /**
     * mainThread is not assigned here; it must be set before any path that posts UI work runs.
     */
    public AppContext() {
        taskLooper = new TaskLooper("Raptor");
        connection = null;
        rateCache = new RateCache(this);
        marketData = new MarketConditions(this);
        kaikeiCalculator = new KaikeiCalculator(this);
        chartStreamManager = new ChartStreamManager(this);
        userInfo = new UserInfo();
        positionCache = new PositionCache(this);
        orderCache = new OrderCache(this);
        accountMargin = new AccountMargin(this);
        autoSettlement = new AutoSettlement(this);
        orderService = new OrderService(this);
        connectionTask = new ConnectionTask();
        seasonType = 0;
        businessDays = new ArrayList<Dates.DateField>();
        eventBus = new Message.Dispatcher();
        serverTime = null;
        syncElapsedTime = null;
        connected = false;
        retryCount = 0;
        eventQueue = new EventQueue();
        loginState = 0;
        loginGate = new SlotFactory.Slot(Boolean.FALSE);
        paused = false;
    }

    /**
     * Empty on purpose: the runner installed by reset() passes posted work here to discard it.
     */
    private static void ignoreRunnable(Runnable block) {
    }

    /**
     * Checks the most specific types first. ApiResponse and WebError give their own messages, and
     * any other Throwable prints as class name and message, e.g. an IOException with message
     * "timeout" gives "IOException : timeout". null gives "null"; anything else uses toString.
     */
    public static String describeError(Object value) {
        if (value instanceof WebClient.ApiResponse) {
            return ((WebClient.ApiResponse) value).getMessage();
        }
        if (value instanceof WebClient.WebError) {
            return ((WebClient.WebError) value).getErrorMessage();
        }
        if (value instanceof Throwable) {
            return String.format("%s : %s", value.getClass().getSimpleName(),
                    ((Throwable) value).getMessage());
        }
        if (value == null) {
            return "null";
        }
        return value.toString();
    }

    /**
     * Only an ApiResponse that reports isError counts; a WebError or any other value is never
     * fatal here.
     */
    public static boolean isFatalError(Object obj) {
        return obj instanceof WebClient.ApiResponse && ((WebClient.ApiResponse) obj).isError();
    }

    /**
     * Leaves the object inert: it clears both loopers, cancels the rate timer, and empties the
     * rate, chart, position, order, margin and settlement data and their listener lists. Unlike
     * resetCaches, it does not replace userInfo or touch connection and marketData.
     */
    public final void reset() {
        paused = false;
        connectionTask.taskLooper.clear();
        taskLooper.clear();
        // The timer is nulled after cancel so a later restart creates a new one.
        if (rateCache.timer != null) {
            rateCache.timer.cancel();
            rateCache.timer = null;
        }
        rateCache.state = 0;
        rateCache.broker.listeners.clear();
        rateCache.pendingUpdates.clear();
        rateCache.pairs.clear();
        rateCache.quotes.clear();
        chartStreamManager.events.listeners.clear();
        chartStreamManager.disposeAll();
        kaikeiCalculator.eventBus.listeners.clear();
        kaikeiCalculator.stop();
        positionCache.status = 0;
        positionCache.indexById.clear();
        positionCache.positions.clear();
        positionCache.notifier.listeners.clear();
        orderCache.state = 0;
        orderCache.snapshot.clear();
        orderCache.orders.clear();
        // Per-symbol order counts are kept apart from the order list and need their own clear.
        CurrencyPairCounter scm = orderCache.symbolCounts;
        scm.counts.clear();
        orderCache.eventBus.listeners.clear();
        accountMargin.clearAll();
        autoSettlement.eventBus.listeners.clear();
        autoSettlement.setting = null;
        // UI work posted after a reset is dropped.
        mainThread = new UiRunner() {
            @Override
            public void runOnUI(Runnable block) {
                ignoreRunnable(block);
            }
        };
    }

    /**
     * Returns to the logged-out state after logout. A fresh UserInfo makes isLoggedOut true, so
     * later requests use the free server URLs and no session. Re-applying the market-condition
     * JSON kept in marketData overwrites the per-pair values that login applied.
     */
    private void resetCaches() {
        userInfo = new UserInfo();
        MarketConditions mc = marketData;
        Dates.JsonReader rr = new Dates.JsonReader();
        JSONObject root = mc.rawJson;
        JSONArray arr = root.optJSONArray("marketConditionDtos");
        for (int i = 0; i < arr.length(); i++) {
            rr.json = arr.optJSONObject(i);
            // Entries without symbolCode read as 0, and codes with no known pair are skipped.
            int code = rr.optIntOr("symbolCode", 0);
            CurrencyPair mdata = mc.pairsByCode.get(code);
            if (mdata != null) {
                CurrencyPair.populate(mdata, rr);
            }
        }
        rateCache.reset();
        positionCache.reset();
        orderCache.reset();
        accountMargin.clearFetched();
        autoSettlement.clearAsync();
        passwordInfo = null;
        agreement = null;
        orderSettings = null;
        // seasonType and businessDays are only changed through mainThread, so their reset is
        // posted as well.
        mainThread.runOnUI(new Runnable() {
            @Override
            public void run() {
                AppContext.this.clearSettingFromUi();
            }
        });
    }

    private void clearSettingFromUi() {
        seasonType = 0;
        businessDays.clear();
    }

    private void clearBusinessDays() {
        businessDays.clear();
    }

    /**
     * Error consumer of the connect chain. After dropping the connection it decides whether to try
     * again. It stops when paused is false, when the connection looper already has another task
     * queued, or when a buffered event is waiting. Otherwise it retries after 3000 ms. Each stop
     * path sets loginGate to FALSE, releasing the blocked connection looper.
     */
    private void onError(Object err) {
        Logger.error("Raptor", "error=" + describeError(err));
        if (connection != null) {
            connection.reset();
            connection = null;
        }
        if (!paused) {
            Logger.info("PushManager", "On error, cancel connectiong by pause");
            loginGate.set(Boolean.FALSE, null);
            return;
        }
        // A queued teardown or connect on the connection looper takes over, so this attempt is
        // abandoned rather than retried.
        if (connectionTask.taskLooper.hasTasks()) {
            Logger.info("PushManager", "On error, cancel connectiong by next task");
            loginGate.set(Boolean.FALSE, null);
            return;
        }
        // Events buffered during connect come from fatal server replies, such as
        // onRequestLogoutOfPush or onRequestLogoutOfPull; the newest one is delivered in place of
        // a retry.
        if (!eventQueue.events.isEmpty()) {
            Logger.info("PushManager", "On error, cancel connectiong by fatal error");
            eventQueue.dispatchNext();
            loginGate.set(Boolean.FALSE, null);
            return;
        }
        // Example: the first failure makes the count 1 and retries. Failures 1 to 4 each retry,
        // and the fifth reaches 5 and reports cantreconnect, so there are at most four retries
        // after the first attempt.
        retryCount++;
        if (retryCount < 5) {
            Logger.info("Raptor", "retry re-login : count=" + retryCount);
            taskLooper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppContext.this.reconnect();
                }
            }, 3000);
            return;
        }
        Logger.info("Raptor", "Can't re-login ");
        mainThread.runOnUI(new Runnable() {
            @Override
            public void run() {
                AppContext.this.reportCantReconnect(err);
            }
        });
        loginGate.set(Boolean.FALSE, null);
    }

    private void reportCantReconnect(Object extra) {
        eventBus.publish(new Message("cantreconnect", this, extra));
    }

    private void reconnect() {
        connect();
    }

    /**
     * Runs after a successful connect. A teardown is queued first and then a delayed reconnect,
     * both on the connection looper, so the new connection starts only after the old one has been
     * reset on taskLooper.
     */
    private void onFatalPushError(Message ev) {
        Logger.info("Raptor", "Push is disconnected by fatal error. start reconnecting..");
        connectionTask.scheduleConnect();
        connectionTask.reconnectNow();
    }

    /**
     * Creates a PushClient, passing the login id only when logged in, and runs its setup chain.
     * Until finishConnect, a fatal push event is only recorded in fatalSlot, and a failure in any
     * step lands in onError.
     */
    private void connect() {
        // Buffer mode: notifications raised during setup wait for finishConnect or onError.
        eventQueue.dispatching = false;
        eventQueue.active = true;
        eventQueue.events.clear();
        if (userInfo.loggedIn) {
            connection = new PushClient(this, userInfo.loginId, marketData.pairs);
        } else {
            connection = new PushClient(this, null, marketData.pairs);
        }
        // Keeps the first fatal push message seen during setup; finishConnect checks it once the
        // chain ends.
        final SlotFactory.Slot fatalSlot = SlotFactory.create();
        final Message.Disposable fatalSubscription = connection.pushEvents.subscribe(new Message.Receiver() {
            @Override
            public void receive(Message msg) {
                AppContext.onFatalConnectError(fatalSlot, msg);
            }
        });
        // A missing heartbeat becomes an onDoNotGetHBT notification in EventQueue.
        connection.heartbeatEvents.subscribe(new Message.Receiver() {
            @Override
            public void receive(Message msg) {
                AppContext.this.notifyNoHbt(msg);
            }
        });
        // Step order: push login, initial prices, positions, orders, account info, settlement
        // setting, season type, business days, then finishConnect.
        Generator.fromSupplier(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.this.connectPushStep(arg);
            }
        }).thenApply(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.this.loadTradeStatusStep(arg);
            }
        }).thenApply(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.this.loadRatesStep(arg);
            }
        }).thenApply(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.this.loadQuotesStep(arg);
            }
        }).thenApply(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.this.loadConditionsStep(arg);
            }
        }).thenApply(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.this.loadAlertsStep(arg);
            }
        }).thenApply(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.this.loadBusinessInfoStep(arg);
            }
        }).thenApply(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.this.loadMarketsStep(arg);
            }
        }).thenApply(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.this.finishConnect(fatalSubscription, fatalSlot, arg);
            }
        }).consumer = err -> AppContext.this.onError(err);
    }

    /**
     * Only records the message; the chain keeps running until finishConnect looks at the slot.
     */
    private static void onFatalConnectError(SlotFactory.Slot fatalSlot, Message msg) {
        Logger.info("Raptor", "Push on fatal disconnected in connecting");
        fatalSlot.set(msg, null);
    }

    private Object loadTradeStatusStep(Object prev) {
        // The push handler is set before the snapshot is requested, so updates that arrive during
        // the request reach rateCache.
        connection.handler = rateCache;
        return rateCache.requestInitPrices(marketData.pairs);
    }

    /**
     * Attaches positionCache as the push order listener, then returns its position request as this
     * step's result.
     */
    private Object loadRatesStep(Object prev) {
        connection.orderListener = positionCache;
        Generator remain = positionCache.requestPositions();
        return remain;
    }

    /**
     * Attaches orderCache as the push order queue, then returns its order request.
     */
    private Object loadQuotesStep(Object prev) {
        connection.orderQueue = orderCache;
        Generator remain = orderCache.requestOrders();
        return remain;
    }

    /**
     * Attaches accountMargin as the push market listener, then returns its account-info load.
     */
    private Object loadConditionsStep(Object prev) {
        connection.marketListener = accountMargin;
        Generator remain = accountMargin.loadAccountInfo();
        return remain;
    }

    /**
     * Loads the auto-settlement setting; no push listener is attached in this step.
     */
    private Object loadAlertsStep(Object prev) {
        Generator remain = autoSettlement.loadSetting();
        return remain;
    }

    /**
     * Loads seasonType, or resets it when logged out.
     */
    private Object loadBusinessInfoStep(Object prev) {
        Generator remain = loadBusinessInfo();
        return remain;
    }

    /**
     * Loads the business-day list, or clears it when logged out.
     */
    private Object loadMarketsStep(Object prev) {
        Generator remain = loadMarketsAsync();
        return remain;
    }

    /**
     * Last step of connect. If a fatal push event arrived during setup, a task on taskLooper fails
     * the returned generator with that message. Otherwise it moves the connection to its
     * long-lived subscriptions, arms EventQueue for dispatch, restarts the rate timer and opens
     * loginGate with TRUE.
     */
    private Object finishConnect(Message.Disposable fatalSubscription, SlotFactory.Slot fatalSlot, Object prev) {
        // Ends the setup-phase fatal handler before the long-lived onFatalPushError handler is
        // subscribed below.
        fatalSubscription.dispose();
        Object v = fatalSlot.peekFirst();
        if (v != null) {
            Logger.info("Raptor", "Success, but push is disconnected");
            Generator.OutputHolder out = new Generator.OutputHolder();
            taskLooper.post(new Runnable() {
                @Override
                public void run() {
                    failWithValue(out, v);
                }
            });
            return out.head;
        }
        // From here, a fatal push event tears down and reconnects through ConnectionTask instead
        // of failing the chain.
        connection.pushEvents.subscribe(new Message.Receiver() {
            @Override
            public void receive(Message msg) {
                AppContext.this.onFatalPushError(msg);
            }
        });
        connection.arsEvents.subscribe(new Message.Receiver() {
            @Override
            public void receive(Message msg) {
                AppContext.this.handlePushMessage(msg);
            }
        });
        // Arms dispatch so the first notification after connecting reaches the UI at once.
        eventQueue.dispatching = true;
        eventQueue.active = true;
        eventQueue.events.clear();
        connection.subscriptions = chartStreamManager;
        rateCache.restartTimer();
        // Only in state 5, set by markLoggingOut, does connect start kaikeiCalculator and refresh
        // it.
        if (loginState == 5) {
            kaikeiCalculator.start();
            kaikeiCalculator.refresh(false);
        }
        mainThread.runOnUI(new Runnable() {
            @Override
            public void run() {
                AppContext.this.onConnected();
            }
        });
        // Releases the connection looper thread waiting in take().
        loginGate.set(Boolean.TRUE, null);
        return null;
    }

    private void onConnected() {
        connected = true;
        eventBus.publish(new Message("connected", this, null));
    }

    /**
     * The heartbeat message is not passed on; only a fixed onDoNotGetHBT notification is queued.
     */
    private void notifyNoHbt(Message ev) {
        eventQueue.enqueue(new Message("onDoNotGetHBT", null, null));
    }

    /**
     * Maps ARS-channel push messages to actions. EVE with type 2 asks accountMargin to refresh,
     * type 9 with status 2 queues onOnlineStatus, type 11 hands the payload to autoSettlement, and
     * type 12 queues onChangeServerSetting. ERR queues the server message text, ARS queues
     * onARSRejected, and any other type or name is ignored.
     */
    private void handlePushMessage(Message msg) {
        String event = msg.name;
        JSONObject data = (JSONObject) msg.extra;
        try {
            if (event.equals("EVE")) {
                String type = data.getString("type");
                switch (type) {
                    case "2":
                        accountMargin.requestUpdate();
                        return;
                    case "9":
                        String status = data.getString("status");
                        if (status.equals("2")) {
                            eventQueue.enqueue(new Message("onOnlineStatus", null, null));
                        }
                        return;
                    case "10":
                        return;
                    case "11":
                        autoSettlement.submitSetting(data);
                        return;
                    case "12":
                        eventQueue.enqueue(new Message("onChangeServerSetting", null, null));
                        return;
                    default:
                        return;
                }
            } else {
                if (event.equals("ERR")) {
                    Message newEvent = new Message("onReceiveErrorMessage", null, data.optString("message"));
                    eventQueue.enqueue(newEvent);
                    return;
                }
                if (event.equals("ARS")) {
                    Message newEvent2 = new Message("onARSRejected", null, null);
                    eventQueue.enqueue(newEvent2);
                    return;
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs doLogout on taskLooper. The callback later runs on the UI runner, and only when a user
     * was logged in.
     */
    public final void logout(final Runnable callback) {
        taskLooper.post(new Runnable() {
            @Override
            public void run() {
                AppContext.this.doLogout(callback);
            }
        });
    }

    private void doLogout(final Runnable callback) {
        // The push teardown is queued first, even when no one is logged in.
        connectionTask.scheduleConnect();
        if (!userInfo.isLoggedIn()) {
            return;
        }
        Logger.info("Raptor", "Logout" + userInfo.isLoggedIn());
        loginState = 6;
        // The request is built before resetCaches, so it still carries the old sessionId. Its
        // result is not waited for.
        request(createSessionRequest("/condor-server-ws/services/loginService/logout"));
        resetCaches();
        ClientState.clear();
        mainThread.runOnUI(new Runnable() {
            @Override
            public void run() {
                runNow(callback);
            }
        });
        // Passes through 6 while caches reset and ends at 2, the same state as after market
        // conditions load, so resume or restart reconnects push as logged out.
        loginState = 2;
    }

    /**
     * Returns the deferred generator at once; the send is posted to taskLooper, so the caller's
     * thread does no network work.
     */
    public final Generator request(WebClient.WebRequest request) {
        final Generator.OutputHolder deferred = new Generator.OutputHolder();
        final WebClient.WebRequest req;
        req = request;
        taskLooper.post(new Runnable() {
            @Override
            public void run() {
                AppContext.this.sendRequest(req, deferred);
            }
        });
        return deferred.head;
    }

    /**
     * Starts with the request's own retry budget and no delay.
     */
    private void sendRequest(WebClient.WebRequest req, Generator.OutputHolder deferred) {
        sendRequestWithRetry(req, deferred, req.retryCount, 0);
    }

    /**
     * postAsync delays each attempt by delay ms. Success pushes the response into deferred, and
     * failure goes to retryRequest with the remaining budget.
     */
    private void sendRequestWithRetry(final WebClient.WebRequest req, final Generator.OutputHolder deferred,
            final int remain, int delay) {
        TaskLooper tl = taskLooper;
        Generator task = WebClient.postAsync(req, tl, delay);
        task.thenApply(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.succeedWithValue(deferred, arg);
            }
        }).consumer = err -> AppContext.this.retryRequest(deferred, remain, req, err);
    }

    /**
     * Only WebError failures are retried. Example with retryCount 2: WebErrors at remain 2 and
     * then 1 each schedule a retry 3000 ms later, and a third WebError sees remain 0 and fails, so
     * there are at most three attempts. An ApiResponse error is never retried and also queues
     * onRequestLogoutOfPull.
     */
    private void retryRequest(Generator.OutputHolder deferred, int remain, WebClient.WebRequest req,
            Object err) {
        if (err instanceof WebClient.ApiResponse && ((WebClient.ApiResponse) err).isError()) {
            eventQueue.enqueue(new Message("onRequestLogoutOfPull", null, err));
            deferred.emitValue(err);
            return;
        }
        if (remain <= 0) {
            deferred.emitValue(err);
            return;
        }
        if (err instanceof WebClient.WebError) {
            // Logs the budget left after this retry.
            Logger.info("Raptor", String.format("Retry remain=%d  service=%s", Integer.valueOf(remain - 1), req.name));
            sendRequestWithRetry(req, deferred, remain - 1, 3000);
        } else {
            deferred.emitValue(err);
        }
    }

    /**
     * The transform itself returns null; the value reaches the caller through deferred.
     */
    private static Object succeedWithValue(Generator.OutputHolder deferred, Object v) {
        deferred.pushValue(v);
        return null;
    }

    /**
     * Extrapolates from the last server sync with elapsedRealtime, which does not change when the
     * device wall clock is changed. Example: if login synced at 10:00:00.000 and 90000 ms have
     * elapsed since, the result is 10:01:30.000 Japan time. Before any sync it returns the device
     * clock in the same zone.
     */
    public final Dates.DateTime getCurrentTime() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Japan"), Locale.JAPAN);
        long t1;
        if (syncElapsedTime != null) {
            long diff = (SystemClock.elapsedRealtime() - syncElapsedTime.longValue());
            t1 = (serverTime.epochMillis + diff);
        } else {
            t1 = Calendar.getInstance(TimeZone.getTimeZone("Japan"), Locale.JAPAN).getTimeInMillis();
        }
        cal.setTimeInMillis(t1);
        return new Dates.DateTime(cal);
    }

    public final Clock getClock() {
        return new Clock();
    }

    /**
     * Calendar dates on the server clock; the trade date is the first business day once loaded.
     */
    public final class Clock {

        public final Dates.DateField getToday() {
            return getCurrentTime().toDateDay();
        }

        /**
         * One calendar day after today on the server clock.
         */
        public final Dates.DateField getTomorrow() {
            return getToday().plusDays(1);
        }

        public final Dates.DateField getTradeDate() {
            return businessDays.isEmpty() ? getToday() : businessDays.get(0);
        }
    }

    /**
     * Logged out: free server URL plus company, channel and locale, with no session. Logged in:
     * regular server URL and sessionId only.
     */
    public final WebClient.WebRequest createRequest(String serviceName) {
        boolean loggedOut = userInfo.isLoggedOut();
        URL url = buildUrl(serviceName, loggedOut);
        WebClient.WebRequest req = new WebClient.WebRequest(serviceName, url);
        if (loggedOut) {
            req.body.putString("companyId", AppConfig.getStringOrNull("companyId"));
            req.body.putString("channel", AppConfig.getStringOrNull("channel"));
            req.body.putString("locale", "1");
        } else {
            req.body.putString("sessionId", userInfo.sessionId);
        }
        return req;
    }

    /**
     * Unlike createRequest, sends company, channel and locale in both states and adds sessionId
     * only when logged in.
     */
    public final WebClient.WebRequest createRequestWithCompany(String serviceName) {
        boolean loggedOut = userInfo.isLoggedOut();
        URL url = buildUrl(serviceName, loggedOut);
        WebClient.WebRequest req = new WebClient.WebRequest(serviceName, url);
        req.body.putString("companyId", AppConfig.getStringOrNull("companyId"));
        req.body.putString("channel", AppConfig.getStringOrNull("channel"));
        req.body.putString("locale", "1");
        if (!loggedOut) {
            req.body.putString("sessionId", userInfo.sessionId);
        }
        return req;
    }

    /**
     * Chooses the config key from the path and the flag: a path containing condor-server-ws goes
     * to the pull server and any other to the push server, while fallback picks the free variant.
     * For example, "/condor-server-ws/services/x" with fallback true uses freePullServerURL. A
     * malformed URL, a MalformedURLException and so an IOException, gives null.
     */
    public static URL buildUrl(String serviceName, boolean fallback) {
        try {
            String key = serviceName.indexOf("condor-server-ws") >= 0
                    ? (fallback ? "freePullServerURL" : "pullServerURL")
                    : (fallback ? "freePushServerURL" : "pushServerURL");
            return new URL(AppConfig.get(key) + serviceName);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Always uses the regular server, as when logged in, and adds the current sessionId.
     */
    public final WebClient.WebRequest createSessionRequest(String path) {
        URL url = buildUrl(path, false);
        WebClient.WebRequest req = new WebClient.WebRequest(path, url);
        req.body.putString("sessionId", userInfo.sessionId);
        return req;
    }

    /**
     * The caller's builder becomes the body and gains sessionId, so the caller's object is
     * modified.
     */
    public final WebClient.WebRequest createRequestWithParams(String path, JsonBuilders.JsonObjectBuilder jb) {
        URL url = buildUrl(path, false);
        WebClient.WebRequest req = new WebClient.WebRequest(path, url);
        req.body = jb;
        req.body.putString("sessionId", userInfo.sessionId);
        return req;
    }

    /**
     * On a malformed URL the request is still built, with a null URL.
     */
    public static WebClient.WebRequest createDemoRequest(String path) {
        URL url = null;
        try {
            url = new URL(AppConfig.get("pullServerURLForCreateDemoAccount") + path);
        } catch (IOException e) {
        }
        WebClient.WebRequest req = new WebClient.WebRequest(path, url);
        req.body.putString("companyId", AppConfig.getStringOrNull("companyId"));
        return req;
    }

    /**
     * Targets the push-notification server with company and channel, and no session.
     */
    public static WebClient.WebRequest createPushRequest(String path) {
        URL url = null;
        try {
            url = new URL(AppConfig.get("pushNotificationServerURL") + path);
        } catch (IOException e) {
        }
        WebClient.WebRequest req = new WebClient.WebRequest(path, url);
        req.body.putString("companyId", AppConfig.getStringOrNull("companyId"));
        req.body.putString("channel", AppConfig.getStringOrNull("channel"));
        return req;
    }

    /**
     * A receiver subscribed while already connected first gets a "connected" message with a null
     * sender, synchronously on the caller's thread, so it does not miss the current state.
     */
    public final Message.Disposable subscribe(Message.Receiver receiver) {
        if (connected) {
            receiver.receive(new Message("connected", null, null));
        }
        return eventBus.subscribe(receiver);
    }

    private static void runNow(Runnable r) {
        r.run();
    }

    /**
     * Resolves done with null in both branches: logged out, it posts a seasonType reset; logged
     * in, it fetches market status and applies seasonType. A request failure fails done; a JSON
     * error is printed and done still resolves.
     */
    private Generator loadBusinessInfo() {
        final Generator.OutputHolder done = new Generator.OutputHolder();
        if (userInfo.isLoggedOut()) {
            taskLooper.post(new Runnable() {
                @Override
                public void run() {
                    AppContext.this.resetSeasonAsync(done);
                }
            });
        } else {
            Generator.fromSupplier(new Generator.Transform() {
                @Override
                public Object func(Object arg) {
                    return AppContext.this.fetchMarketStatus(arg);
                }
            }).thenApply(new Generator.Transform() {
                @Override
                public Object func(Object arg) {
                    return AppContext.this.loadSeasonType(done, arg);
                }
            }).consumer = err -> AppContext.failWithResult(done, err);
        }
        return done.head;
    }

    private void resetSeasonAsync(Generator.OutputHolder done) {
        mainThread.runOnUI(new Runnable() {
            @Override
            public void run() {
                AppContext.this.resetSeasonType();
            }
        });
        done.pushValue(null);
    }

    private void resetSeasonType() {
        seasonType = 0;
    }

    /**
     * Uses the free pull server with company fields and no session, although only the logged-in
     * branch calls it.
     */
    private Object fetchMarketStatus(Object prev) {
        URL url = buildUrl("/condor-server-ws/services/marketStatusService/getMarketStatus", true);
        WebClient.WebRequest req = new WebClient.WebRequest("/condor-server-ws/services/marketStatusService/getMarketStatus", url);
        req.body.putString("companyId", AppConfig.getStringOrNull("companyId"));
        req.body.putString("channel", AppConfig.getStringOrNull("channel"));
        req.body.putString("locale", "1");
        Generator remain = request(req);
        return remain;
    }

    /**
     * A reply without seasonType keeps the old value and still resolves done, so connect
     * continues.
     */
    private Object loadSeasonType(Generator.OutputHolder done, Object prev) {
        try {
            JSONObject sv = ((WebClient.HttpResponse) prev).parseJson();
            final int newSeasonType = sv.getInt("seasonType");
            mainThread.runOnUI(new Runnable() {
                @Override
                public void run() {
                    AppContext.this.setSeasonType(newSeasonType);
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        done.pushValue(null);
        return null;
    }

    private void setSeasonType(int newSeasonType) {
        seasonType = newSeasonType;
    }

    private static void failWithValue(Generator.OutputHolder deferred, Object v) {
        deferred.emitValue(v);
    }

    private static void failWithResult(Generator.OutputHolder deferred, Object v) {
        deferred.emitValue(v);
    }

    private static void failWith(Generator.OutputHolder deferred, Object v) {
        deferred.emitValue(v);
    }

    /**
     * Same shape as loadBusinessInfo: logged out, it clears business days; logged in, it fetches
     * and replaces them; a JSON error still resolves done.
     */
    private Generator loadMarketsAsync() {
        final Generator.OutputHolder done = new Generator.OutputHolder();
        if (userInfo.isLoggedOut()) {
            taskLooper.post(new Runnable() {
                @Override
                public void run() {
                    AppContext.this.clearBusinessDaysAsync(done);
                }
            });
        } else {
            Generator.fromSupplier(new Generator.Transform() {
                @Override
                public Object func(Object arg) {
                    return AppContext.this.fetchBusinessDays(arg);
                }
            }).thenApply(new Generator.Transform() {
                @Override
                public Object func(Object arg) {
                    return AppContext.this.loadBusinessDays(done, arg);
                }
            }).consumer = err -> AppContext.failWith(done, err);
        }
        return done.head;
    }

    private void clearBusinessDaysAsync(Generator.OutputHolder done) {
        mainThread.runOnUI(new Runnable() {
            @Override
            public void run() {
                AppContext.this.clearBusinessDays();
            }
        });
        done.pushValue(null);
    }

    /**
     * Called only when logged in, so createRequest uses the regular pull server and adds the
     * sessionId.
     */
    private Object fetchBusinessDays(Object prev) {
        WebClient.WebRequest req = createRequest("/condor-server-ws/services/businessDayService/getBusinessDayList");
        Generator remain = request(req);
        return remain;
    }

    private Object loadBusinessDays(Generator.OutputHolder done, Object prev) {
        try {
            JSONObject root = ((WebClient.HttpResponse) prev).parseJson();
            JSONArray arr = root.getJSONArray("businessDays");
            final List<Dates.DateField> list = new ArrayList<Dates.DateField>();
            // Entries that DateField.parse rejects with null are skipped, so the list can be
            // shorter than the array.
            for (int i = 0; i < arr.length(); i++) {
                Dates.DateField dt = Dates.DateField.parse(arr.getString(i));
                if (dt != null) {
                    list.add(dt);
                }
            }
            // The whole list is replaced on the UI runner; the list other code holds is not
            // changed in place.
            mainThread.runOnUI(new Runnable() {
                @Override
                public void run() {
                    AppContext.this.setBusinessDays(list);
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        done.pushValue(null);
        return null;
    }

    private void setBusinessDays(List<Dates.DateField> days) {
        businessDays = days;
    }

    /**
     * Logs the push client in. A fatal ApiResponse also queues onRequestLogoutOfPush, which stays
     * buffered because connect put EventQueue in buffer mode, so onError delivers it instead of
     * retrying.
     */
    private Object connectPushStep(Object prev) {
        final Generator.OutputHolder result = new Generator.OutputHolder();
        connection.login()
                .thenApply(new Generator.Transform() {
                    @Override
                    public Object func(Object arg) {
                        return AppContext.succeedWithResult(result, arg);
                    }
                }).consumer = err -> AppContext.this.onLogoutOfPush(result, err);
        return result.head;
    }

    private void onLogoutOfPush(Generator.OutputHolder result, Object err) {
        if (isFatalError(err)) {
            eventQueue.enqueue(new Message("onRequestLogoutOfPush", null, err));
        }
        result.emitValue(err);
    }

    /**
     * Runs four chained steps on taskLooper: login, saved settings, market conditions, then
     * applying them. userInfo is replaced only in the last step, so a failure keeps the previous
     * user, while passwordInfo and agreement are already set after the first reply. On failure
     * loginState becomes 4 and a push connect still starts.
     */
    public final Generator login(final String userId, final String password) {
        final Generator.OutputHolder result = new Generator.OutputHolder();
        // Set before posting, so the caller sees state 3 at once.
        loginState = 3;
        taskLooper.post(new Runnable() {
            // User parsed from the login response; becomes userInfo once the chain succeeds.
            private UserInfo newUserInfo;

            private Object loginRequest(String userId, String password, Object prev) {
                URL url = buildUrl("/condor-server-ws/services/loginService/login", false);
                WebClient.WebRequest req = new WebClient.WebRequest("/condor-server-ws/services/loginService/login", url);
                JsonBuilders.JsonObjectBuilder jb = new JsonBuilders.JsonObjectBuilder();
                jb.putString("userId", userId);
                jb.putString("password", password);
                req.body.putObject("loginInfoDto", jb);
                req.body.putString("companyId", AppConfig.getStringOrNull("companyId"));
                req.body.putString("channel", AppConfig.getStringOrNull("channel"));
                req.body.putString("appliVer", AppConfig.getUserAgent());
                req.body.putString("checkAppliVer", AppConfig.getApiVersionHeader());
                req.body.putString("apiKey", AppConfig.getStringOrNull("apiKey"));
                req.body.putString("locale", "1");
                req.body.putString("reLoginFlag", "0");
                Generator remain = request(req);
                return remain;
            }

            private Object parseUserInfo(Object prev) {
                JSONObject root = ((WebClient.HttpResponse) prev).parseJson();
                try {
                    JSONObject x = root.optJSONObject("userInfoDto");
                    // serverDateTime sits at the top level of the reply; copying it into
                    // userInfoDto lets UserInfo carry it to the clock sync in the last step.
                    String ts = root.optString("serverDateTime");
                    x.putOpt("serverDateTime", ts);
                    newUserInfo = new UserInfo(x);
                } catch (JSONException e) {
                }
                passwordInfo = new PasswordInfo(root.optJSONObject("passwordInfoDto"));
                agreement = new AgreementInfo(root.optJSONObject("agreementDto"));
                URL url = buildUrl("/condor-server-ws/services/serverSavedSettingService/getSetting", false);
                WebClient.WebRequest req = new WebClient.WebRequest("/condor-server-ws/services/serverSavedSettingService/getSetting", url);
                // The new user is not installed yet, so the session id comes from newUserInfo
                // rather than createSessionRequest.
                req.body.putString("sessionId", newUserInfo.sessionId);
                Generator remain = request(req);
                return remain;
            }

            private Object loadOrderSettings(Object prev) {
                JSONObject rr = ((WebClient.HttpResponse) prev).parseJson();
                JSONObject ss = rr.optJSONObject("serverSavedSettingDto");
                // orderSettings is set only when the flag is "1"; otherwise it keeps its previous
                // value, which is null after resetCaches.
                if (ss.optString("serverSavedSettingFlg").equals("1")) {
                    orderSettings = new OrderSettings(ss);
                }
                URL url = buildUrl("/condor-server-ws/services/orderRuleService/getMarketCondition", false);
                WebClient.WebRequest req = new WebClient.WebRequest("/condor-server-ws/services/orderRuleService/getMarketCondition", url);
                req.body.putString("sessionId", newUserInfo.sessionId);
                Generator remain = request(req);
                return remain;
            }

            private Object applyMarketConditions(Generator.OutputHolder result, Object prev) {
                JSONObject rr = ((WebClient.HttpResponse) prev).parseJson();
                MarketConditions mc = marketData;
                Dates.JsonReader rd = new Dates.JsonReader();
                JSONObject root = rr;
                JSONArray arr = root.optJSONArray("marketConditionDtos");
                // These session-bound conditions overwrite each known pair; resetCaches later
                // restores the values kept in marketData.
                for (int i = 0; i < arr.length(); i++) {
                    rd.json = arr.optJSONObject(i);
                    int code = rd.optIntOr("symbolCode", 0);
                    CurrencyPair pair = mc.pairsByCode.get(code);
                    if (pair != null) {
                        CurrencyPair.populate(pair, rd);
                    }
                }
                newUserInfo.alertRatio = Dates.DecimalField.parse(rr.optString("alertRatio"));
                newUserInfo.lossCutRatio = Dates.DecimalField.parse(rr.optString("lossCutRatio"));
                newUserInfo.marginCalculationSystem = Dates.IntField.parse(rr.optString("marginCalculationSystem"));
                // Taken together so getCurrentTime can extrapolate from this moment.
                serverTime = Dates.parseDateTime(newUserInfo.serverDateTime);
                syncElapsedTime = Long.valueOf(SystemClock.elapsedRealtime());
                // Installing the user last makes isLoggedIn true only after every step has
                // succeeded.
                userInfo = newUserInfo;
                result.pushValue(null);
                return null;
            }

            private void onLoginError(Generator.OutputHolder result, Object err) {
                if (err instanceof WebClient.ApiResponse) {
                    Logger.error("Raptor", "error=" + ((WebClient.ApiResponse) err).response);
                } else if (err instanceof WebClient.WebError) {
                    WebClient.WebError webError = (WebClient.WebError) err;
                    Logger.errorWithThrowable("Raptor", "error=" + webError.url, webError.cause);
                } else {
                    Logger.error("Raptor", "error=" + err);
                }
                // userInfo is unchanged here, so this push connect uses the user that was already
                // installed.
                loginState = 4;
                connectPushAsync();
                result.emitValue(err);
            }

            @Override
            public void run() {
                Generator.fromSupplier(new Generator.Transform() {
                    @Override
                    public Object func(Object arg) {
                        return loginRequest(userId, password, arg);
                    }
                }).thenApply(new Generator.Transform() {
                    @Override
                    public Object func(Object arg) {
                        return parseUserInfo(arg);
                    }
                }).thenApply(new Generator.Transform() {
                    @Override
                    public Object func(Object arg) {
                        return loadOrderSettings(arg);
                    }
                }).thenApply(new Generator.Transform() {
                    @Override
                    public Object func(Object arg) {
                        return applyMarketConditions(result, arg);
                    }
                }).consumer = err -> onLoginError(result, err);
            }
        });
        return result.head;
    }

    /**
     * Loads the public market conditions into marketData from the free server, without a session;
     * loginState goes from 1 to 2, or back to 0 on failure.
     */
    public final Generator loadMarketConditions() {
        final Generator.OutputHolder deferred = new Generator.OutputHolder();
        taskLooper.post(new Runnable() {
            @Override
            public void run() {
                AppContext.this.doLoadMarketConditions(deferred);
            }
        });
        return deferred.head;
    }

    private void doLoadMarketConditions(final Generator.OutputHolder deferred) {
        loginState = 1;
        Generator.fromSupplier(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.this.fetchMarketConditions(arg);
            }
        }).thenApply(new Generator.Transform() {
            @Override
            public Object func(Object arg) {
                return AppContext.this.storeMarketConditions(deferred, arg);
            }
        }).consumer = err -> AppContext.this.onMarketConditionsError(deferred, err);
    }

    private Object fetchMarketConditions(Object prev) {
        URL url = buildUrl("/condor-server-ws/services/orderRuleService/getMarketCondition", true);
        WebClient.WebRequest req = new WebClient.WebRequest("/condor-server-ws/services/orderRuleService/getMarketCondition", url);
        req.body.putString("companyId", AppConfig.getStringOrNull("companyId"));
        req.body.putString("channel", AppConfig.getStringOrNull("channel"));
        req.body.putString("locale", "1");
        Generator remain = request(req);
        return remain;
    }

    private Object storeMarketConditions(Generator.OutputHolder deferred, Object prev) {
        marketData.load(((WebClient.HttpResponse) prev).parseJson());
        loginState = 2;
        deferred.pushValue(null);
        return null;
    }

    private void onMarketConditionsError(Generator.OutputHolder deferred, Object err) {
        if (err instanceof WebClient.ApiResponse) {
            Logger.error("Raptor", "error=" + ((WebClient.ApiResponse) err).response);
        } else if (err instanceof WebClient.WebError) {
            WebClient.WebError webError = (WebClient.WebError) err;
            Logger.errorWithThrowable("Raptor", "error=" + webError.url, webError.cause);
        } else {
            Logger.error("Raptor", "error=" + err);
        }
        loginState = 0;
        deferred.emitValue(err);
    }

    private void connectPush() {
        connectionTask.connect();
    }

    /**
     * Sets state 5 on taskLooper. In that state finishConnect starts kaikeiCalculator, and resume
     * or restart reconnects push.
     */
    public final void markLoggingOut() {
        taskLooper.post(new Runnable() {
            @Override
            public void run() {
                AppContext.this.setLoggingOut();
            }
        });
    }

    private void setLoggingOut() {
        loginState = 5;
    }

    /**
     * Hops to taskLooper, then ConnectionTask.connect queues the attempt on the connection looper.
     */
    public final void connectPushAsync() {
        taskLooper.post(new Runnable() {
            @Override
            public void run() {
                AppContext.this.connectPush();
            }
        });
    }

    /**
     * In states 2 and 5, queues a teardown and then a connect on the connection looper, so the new
     * connection starts only after the old one is reset; other states do nothing.
     */
    private void restartConnection() {
        switch (loginState) {
            case 2:
                connectionTask.scheduleConnect();
                connectionTask.connect();
                return;
            case 5:
                connectionTask.scheduleConnect();
                connectionTask.connect();
                return;
            default:
        }
    }

    public final void restartConnectionAsync() {
        taskLooper.post(new Runnable() {
            @Override
            public void run() {
                AppContext.this.restartConnection();
            }
        });
    }

    /**
     * Teardown only; nothing reconnects until resume or a restart.
     */
    private void stopConnection() {
        connectionTask.scheduleConnect();
    }

    public final void stopConnectionAsync() {
        taskLooper.post(new Runnable() {
            @Override
            public void run() {
                AppContext.this.stopConnection();
            }
        });
    }

    private void onPause() {
        paused = false;
    }

    /**
     * Both tasks go to taskLooper in order: paused is cleared first, so a connect attempt or retry
     * decision reached afterwards is cancelled, and then the push connection is torn down.
     */
    public final void pause() {
        taskLooper.post(new Runnable() {
            @Override
            public void run() {
                AppContext.this.onPause();
            }
        });
        stopConnectionAsync();
    }

    /**
     * Sets paused before choosing, so the connect that follows passes the check in
     * connectWithLock. States 2 and 5 do the same thing: they go through the UI runner and back to
     * taskLooper.
     */
    private void onResume() {
        paused = true;
        switch (loginState) {
            case 2:
                mainThread.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.this.reconnectPush();
                    }
                });
                break;
            case 5:
                mainThread.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.this.reconnectAfterLogout();
                    }
                });
                return;
        }
    }

    private void reconnectAfterLogout() {
        connectPushAsync();
    }

    private void reconnectPush() {
        connectPushAsync();
    }

    public final void resume() {
        taskLooper.post(new Runnable() {
            @Override
            public void run() {
                AppContext.this.onResume();
            }
        });
    }

    private static Object succeedWithResult(Generator.OutputHolder deferred, Object v) {
        deferred.pushValue(v);
        return null;
    }

    /**
     * The no-arg form is the logged-out user with empty strings; the JSON form is a logged-in
     * user. login fills the ratio fields after construction.
     */
    public static final class UserInfo {

        final String sessionId;
        public final String customerName;
        final String serverDateTime;
        public final String loginId;
        private final String savedSettingFlag;
        public boolean loggedIn;
        // New pair settings start from the pair's minimum order quantity only for a logged-in user.
        public final boolean useMinimumOrderQty;
        public Dates.DecimalField alertRatio;
        public Dates.DecimalField lossCutRatio;
        public Dates.IntField marginCalculationSystem;

        public UserInfo() {
            this.loggedIn = false;
            this.useMinimumOrderQty = false;
            this.sessionId = "";
            this.loginId = "";
            this.serverDateTime = "";
            this.customerName = "";
            this.savedSettingFlag = "";
        }

        /**
         * Missing fields become empty strings through optString, and every instance built here
         * counts as logged in, whatever the JSON holds.
         */
        public UserInfo(JSONObject obj) {
            this.loggedIn = false;
            loggedIn = true;
            useMinimumOrderQty = true;
            sessionId = obj.optString("sessionId");
            loginId = obj.optString("loginId");
            serverDateTime = obj.optString("serverDateTime");
            customerName = obj.optString("customerName");
            savedSettingFlag = obj.optString("serverSavedSettingFlg");
        }

        public final boolean isLoggedIn() {
            return this.loggedIn;
        }

        public final boolean isLoggedOut() {
            return this.loggedIn == false;
        }

        /**
         * Same result as isLoggedOut.
         */
        public final boolean isDemo() {
            return !this.loggedIn;
        }
    }

    /**
     * Serializes push connects and teardowns on its own looper. Each connect blocks that looper's
     * thread on loginGate until the attempt ends, so later requests queue behind it. Teardown is
     * passed on from this looper to taskLooper so that it runs after work already queued there.
     */
    public final class ConnectionTask {

        public TaskLooper taskLooper;

        ConnectionTask() {
            taskLooper = new TaskLooper("Raptor.PushManager");
        }

        // Tears down the current push connection.
        public final void scheduleConnect() {
            postConnect();
        }

        /**
         * Two hops: the teardown waits first behind pending connection tasks, then runs on
         * taskLooper, where the connection and caches are touched.
         */
        private void postConnect() {
            taskLooper.post(new Runnable() {
                @Override
                public void run() {
                    ConnectionTask.this.connectOnWorker(null);
                }
            });
        }

        private void connectOnWorker(final Runnable callback) {
            AppContext.this.taskLooper.post(new Runnable() {
                @Override
                public void run() {
                    ConnectionTask.this.disconnectOnWorker(callback);
                }
            });
        }

        /**
         * With no connection this only runs the callback, so a repeated teardown just logs.
         */
        private void disconnectOnWorker(Runnable callback) {
            if (connection != null) {
                connection.reset();
                connection = null;
                // Deactivating EventQueue drops notifications that still arrive from the old
                // client.
                eventQueue.dispatching = false;
                eventQueue.active = false;
                eventQueue.events.clear();
                RateCache cache = rateCache;
                if (cache.timer != null) {
                    cache.timer.cancel();
                    cache.timer = null;
                }
                kaikeiCalculator.stop();
                chartStreamManager.disposeAll();
                mainThread.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionTask.this.notifyDisconnected();
                    }
                });
                Logger.info("PushManager", "disconnection finished");
            } else {
                Logger.info("PushManager", "disconnection no need");
            }
            // Runs on both paths; the callers in this class pass null.
            if (callback != null) {
                callback.run();
            }
        }

        private void notifyDisconnected() {
            connected = false;
            eventBus.publish(new Message("disconnected", null, null));
        }

        /**
         * Queues a reconnect on the connection looper. It waits 3000 ms on that thread, posts
         * onConnectSuccess, then blocks until the attempt settles loginGate.
         */
        public final void reconnectNow() {
            taskLooper.post(new Runnable() {
                @Override
                public void run() {
                    ConnectionTask.this.reconnectAfterDelay(null);
                }
            });
        }

        private void reconnectAfterDelay(final Object err) {
            String msg;

            if (!paused) {
                msg = "cancel re-connecting in pause";
            } else {
                Logger.info("PushManager", "re-connection started");
                try {
                    // The sleep holds every later connection task for 3 seconds; an interrupt only
                    // shortens the wait.
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                }
                SlotFactory.Slot s = loginGate;
                // Cleared before the attempt is posted so the take() below waits for this
                // attempt's value.
                s.clear();
                AppContext.this.taskLooper.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionTask.this.onConnectSuccess(err);
                    }
                });
                SlotFactory.Slot s2 = loginGate;
                s2.take();
                msg = "re-connection finished";
            }
            Logger.info("PushManager", msg);
        }

        public final void connect() {
            taskLooper.post(new Runnable() {
                @Override
                public void run() {
                    ConnectionTask.this.connectWithLock();
                }
            });
        }

        /**
         * Same gate handling as reconnectAfterDelay but without the delay; it announces connecting
         * rather than reconnecting.
         */
        private void connectWithLock() {
            String msg;
            if (!paused) {
                msg = "cancel connecting in pause";
            } else {
                SlotFactory.Slot s = loginGate;
                s.clear();
                AppContext.this.taskLooper.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionTask.this.onLoginSuccess();
                    }
                });
                SlotFactory.Slot s2 = loginGate;
                s2.take();
                msg = "connection finished";
            }
            Logger.info("PushManager", msg);
        }

        /**
         * Starting an attempt here resets the count used by onError; retries posted by onError
         * call connect() directly and keep counting.
         */
        private void onLoginSuccess() {
            retryCount = 0;
            mainThread.runOnUI(new Runnable() {
                @Override
                public void run() {
                    ConnectionTask.this.notifyConnecting();
                }
            });
            AppContext.this.connect();
        }

        private void notifyConnecting() {
            eventBus.publish(new Message("connecting", null, null));
        }

        /**
         * Same as onLoginSuccess but publishes reconnecting with arg, which is null when reached
         * through reconnectNow.
         */
        private void onConnectSuccess(final Object arg) {
            retryCount = 0;
            mainThread.runOnUI(new Runnable() {
                @Override
                public void run() {
                    ConnectionTask.this.notifyReconnecting(arg);
                }
            });
            AppContext.this.connect();
        }

        private void notifyReconnecting(Object arg) {
            eventBus.publish(new Message("reconnecting", null, arg));
        }
    }

    public static final class OrderSettings {

        public final Dates.ReferenceFlag straddle;
        public final Dates.SettlementOrder closeSequence;
        public final Dates.PostponeType closeOption;

        /**
         * Missing codes reach each parseCode as empty strings.
         */
        public OrderSettings(JSONObject rr) {
            this.straddle = Dates.ReferenceFlag.parseCode(rr.optString("straddle"));
            this.closeSequence = Dates.SettlementOrder.parseCode(rr.optString("closeSeq"));
            this.closeOption = Dates.PostponeType.parseCode(rr.optString("closeOption"));
        }
    }

    public static final class AgreementInfo {

        public final String documentUrl;
        public final String deadlineDate;
        public final String deadlineFlag;
        public final String consentDocumentId;
        public final String canAgreementMessage;
        public final String cantAgreementMessage;

        /**
         * Missing keys read as empty strings through optString.
         */
        public AgreementInfo(JSONObject agreementDto) {
            this.documentUrl = agreementDto.optString("documentUrl");
            this.deadlineDate = agreementDto.optString("deadlineDate");
            this.deadlineFlag = agreementDto.optString("deadlineFlag");
            this.consentDocumentId = agreementDto.optString("consentDocumentId");
            this.canAgreementMessage = agreementDto.optString("canAgreementMsg");
            this.cantAgreementMessage = agreementDto.optString("cantAgreementMsg");
        }
    }

    public static final class PasswordInfo {

        public final Dates.PasswordStatus loginPasswordStatus;
        public final Dates.PasswordStatus tradePasswordStatus;
        public final Dates.PasswordStatus withdrawalPasswordStatus;
        public final boolean requireTradePassword;
        public final boolean requireWithdrawalPassword;
        public final boolean useTradeMfa;
        public final boolean useWithdrawalMfa;
        /**
         * Starts false; markDirty is the only setter in this class.
         */
        public boolean dirty;

        /**
         * Each flag is true only for the value 1; a missing key reads as 0 and gives false.
         */
        public PasswordInfo(JSONObject passwordInfoDto) {
            this.loginPasswordStatus = Dates.PasswordStatus.fromCode(passwordInfoDto.optInt("loginPasswordRegistStatus"));
            this.tradePasswordStatus = Dates.PasswordStatus.fromCode(passwordInfoDto.optInt("tradePasswordRegistStatus"));
            this.withdrawalPasswordStatus = Dates.PasswordStatus.fromCode(passwordInfoDto.optInt("withdrawalPasswordRegistStatus"));
            this.requireTradePassword = 1 == passwordInfoDto.optInt("requireTradePasswordSetting");
            this.requireWithdrawalPassword = 1 == passwordInfoDto.optInt("requireWithdrawalPasswordSetting");
            this.useTradeMfa = 1 == passwordInfoDto.optInt("useTradeMfaFlag");
            this.useWithdrawalMfa = 1 == passwordInfoDto.optInt("useWithdrawalMfaFlag");
            this.dirty = false;
        }

        public final void markDirty() {
            this.dirty = true;
        }
    }
}
