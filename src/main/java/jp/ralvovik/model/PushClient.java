/*
 * Connects a client to a push server and routes what the server sends to the app. login chains
 * asynchronous HTTP calls (connect, then login unless the user is free, then symbol filtering) and
 * ends by opening a WebSocket by hand and starting a reader thread. The reader sends an ARQ
 * request, waits for an OK ARS reply, then reads JSON frames forever and posts each one to the
 * task looper. On that queue the dispatch methods hand the frames to the rate cache, chart
 * streams, order caches and three Message dispatchers. A heartbeat check on the same queue sends
 * BCN and drops the link when the server's BCN stops, and reset stops everything.
 */
package jp.ralvovik.model;

import android.util.Base64;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import jp.ralvovik.model.Generator.OutputHolder;
import jp.ralvovik.util.ClientState;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Logger;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.RepeatingTimer;
import jp.ralvovik.websocket.WebSocketClient;
import jp.ralvovik.websocket.WebSocketConnection;
import jp.ralvovik.websocket.WebSocketWriter;

/**
 * An implementation intended for PUSH
 */
public final class PushClient {

    /**
     * One price tick parsed from a market record: the two rates come from fields "b" and "a",
     * getStatus from the minute time "t", and getTimestamp from the optional "n".
     */
    public interface PushRecord {
        CurrencyPair getSymbol();
        Dates.DecimalField getRateB();
        Dates.DecimalField getRateA();
        Dates.DateTime getStatus();
        long getTimestamp();
    }

    /**
     * Thrown only inside PushReaderThread.run when the ARS reply is not "OK", and caught there to
     * publish "ARS" on arsEvents.
     */
    final class RejectedException extends Exception {
    }

    /**
     * Only ACTIVE lets the reader thread report a failure. The heartbeat check sets HEARTBEAT_LOST
     * and reset sets STOPPED before closing the socket, so the exception that closing causes ends
     * the thread without a second report.
     */
    static final class ConnectionState {
        public static final int ACTIVE = 1;
        public static final int HEARTBEAT_LOST = 2;
        public static final int STOPPED = 3;
    }


    /**
     * Owns the socket's read side for one connection: authenticates, then loops on receive until
     * it throws, posting every decoded message to the task looper instead of handling it on this
     * thread.
     */
    final class PushReaderThread extends Thread {
        final PushClient owner;

        PushReaderThread(PushClient client) {
            owner = client;
        }

        @Override
        public final void run() {
            // Built from the authKey and sessionId that requestLogin stored earlier in the login
            // chain, so this thread must only start after that chain has run.
            HashMap<String, Object> map = new HashMap<>();
            map.put("kind", "ARQ");
            map.put("authKey", authKey);
            map.put("sessionId", sessionId);
            String str = new JSONObject(map).toString();
            socket.send(str);

            RepeatingTimer heartbeatTimer = null;
            try {
                // Resetting to now matters: lastHeartbeat starts at 0, so without this the first
                // check would see a gap far above 30000 ms and drop the connection at once.
                owner.lastHeartbeat = System.currentTimeMillis();
                HeartbeatTick tickTask = new HeartbeatTick(this);
                heartbeatTimer = RepeatingTimer.scheduleRepeating(1000, "PushHBT-Timer", tickTask);

                boolean isArsAccepted = false;
                // Messages of any other kind that arrive before ARS are read and ignored. A JSON
                // error here is not caught locally, so it ends the thread through the generic
                // Exception handler below.
                while (true) {
                    String str2 = socket.receive();

                    JSONObject object = new JSONObject(str2);
                    String kind = object.getString("kind");
                    switch (kind) {
                        case "ARS":
                            String result = object.getString("result");
                            if (result.equals("OK")) {
                                isArsAccepted = true;
                            } else {
                                throw new RejectedException();
                            }
                            break;
                    }

                    if (isArsAccepted) break;
                }

                // The loop has no normal exit: it ends only when receive throws, for example on a
                // close or error frame, or after the heartbeat check or reset closes the socket. A
                // malformed message is only logged.
                while (true) {
                    String str3 = socket.receive();

                    try {
                        // Declared final because the posted lambdas capture them.
                        final JSONObject jSONObject2 = new JSONObject(str3);
                        final String string = jSONObject2.getString("kind");
                        switch (string) {
                            case "ORD":
                                // Every handler is posted to the task looper's queue, so listeners and
                                // caches are touched on that queue and never on this reader
                                // thread.
                                owner.context.taskLooper.post(() -> owner.dispatchOrder(jSONObject2));
                                break;
                            case "BCN":
                                // A BCN from the server only refreshes lastHeartbeat; the client's
                                // own BCN is sent by HeartbeatTick.
                                owner.context.taskLooper.post(() -> owner.updateHeartbeat());
                                break;
                            case "ERR":
                                owner.context.taskLooper.post(() -> owner.dispatchError(jSONObject2));
                                break;
                            case "MKT":
                                owner.context.taskLooper.post(() -> owner.dispatchMarket(jSONObject2));
                                break;
                            case "EVE":
                                owner.context.taskLooper.post(() -> owner.dispatchEvent(jSONObject2));
                                break;
                            default:
                                Logger.info("Push", "Unknown kind = " + string);
                                break;
                        }
                    } catch (JSONException e) {
                        Logger.error("websocket", String.format("JSON Parse Error! <%s>", str3));
                    }
                }

            } catch (RejectedException e) {
                Logger.info("websocket", "ARS Rejected");
                owner.context.taskLooper.post(() -> dispatchArs());
            } catch (WebSocketClient.CloseFrameException e) {
                // A close frame is only reported while ACTIVE, because after heartbeat loss or
                // reset the closed socket is expected.
                if (owner.connectionState == ConnectionState.ACTIVE) {
                    Logger.info("websocket", String.format("Push-Thread received CLOSE_FRAME : reason=%s", e.reason));
                    owner.context.taskLooper.post(() -> dispatchCloseFrame(e));
                }
            } catch (WebSocketClient.ErrorFrameException e) {
                if (owner.connectionState == ConnectionState.ACTIVE) {
                    Logger.info("websocket", String.format("Push-Thread received ERROR_FRAME : code=%d mes=%s", e.code, e.getMessage()));
                    owner.context.taskLooper.post(() -> dispatchErrorFrame(e));
                }
            } catch (Exception e) {
                if (owner.connectionState == ConnectionState.ACTIVE) {
                    e.printStackTrace();
                    Logger.info("websocket", String.format("Occuring Exception"));
                    owner.context.taskLooper.post(() -> dispatchDisconnected(e));
                }
            } finally {
                // Runs on every exit path, so the timer and socket are released after a rejection
                // as well as after any error.
                if (heartbeatTimer != null) heartbeatTimer.cancel();
                socket.close();
            }

            Logger.info("websocket", String.format("thread finished"));
        }

        /**
         * Error and close frames publish the same "onPushEOFByServer" name with the reader thread
         * as sender, so listeners can tell them apart only by the exception type in the payload.
         */
        private void dispatchErrorFrame(WebSocketClient.ErrorFrameException e) {
            owner.pushEvents.publish(new Message("onPushEOFByServer", this, e));
        }

        private void dispatchCloseFrame(WebSocketClient.CloseFrameException e) {
            owner.pushEvents.publish(new Message("onPushEOFByServer", this, e));
        }

        private void dispatchDisconnected(Exception e) {
            owner.pushEvents.publish(new Message("onPushDisconnected", this, e));
        }

        /**
         * A rejection goes to arsEvents with a null payload, the same dispatcher that carries EVE
         * and ERR messages.
         */
        private void dispatchArs() {
            owner.arsEvents.publish(new Message("ARS", this, null));
        }

        /**
         * Drives both directions of the heartbeat. lastSent starts at construction, so the first
         * client BCN goes out on the first check more than 10000 ms after connecting.
         */
        final class HeartbeatTick implements RepeatingTimer.Tick {
            long lastSent;
            final PushReaderThread reader;

            HeartbeatTick(PushReaderThread thread) {
                reader = thread;
                lastSent = System.currentTimeMillis();
            }

            @Override
            public final void run(final RepeatingTimer timer) {
                // The check is posted to the task looper's queue rather than run on the timer thread,
                // so it reads lastHeartbeat on the same queue where updateHeartbeat writes it.
                owner.context.taskLooper.post(() -> checkStatus(timer));
            }

            private void checkStatus(RepeatingTimer timer) {
                // Example: if the server's last BCN came 31000 ms ago, the state becomes
                // HEARTBEAT_LOST, onDoNotGetHBT is published and the socket is closed. The
                // reader's receive then fails silently, and the timer is cancelled so no later
                // check runs.
                if (System.currentTimeMillis() - reader.owner.lastHeartbeat > 30000) {
                    reader.owner.connectionState = ConnectionState.HEARTBEAT_LOST;
                    reader.owner.heartbeatEvents.publish(new Message("onDoNotGetHBT", null, null));
                    reader.owner.socket.close();
                    timer.cancel();
                }

                // Sends at most one BCN per 10000 ms however often the timer ticks. It still runs
                // in the same call even when the block above has just closed the socket.
                if (System.currentTimeMillis() - lastSent > 10000) {
                    reader.owner.socket.send("{\"kind\":\"BCN\"}");
                    lastSent = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Gets every parsed price tick first, before the matching chart streams.
     */
    public RateCache handler;
    public ChartStreamManager subscriptions;
    /**
     * pushEvents carries disconnects and server EOFs, arsEvents carries ARS rejections, EVE and
     * ERR, and heartbeatEvents carries onDoNotGetHBT.
     */
    public final Message.Dispatcher pushEvents = new Message.Dispatcher();
    public final Message.Dispatcher arsEvents = new Message.Dispatcher();
    public final Message.Dispatcher heartbeatEvents = new Message.Dispatcher();

    /**
     * Replaced by connectWebSocket on each connect and shared by the reader thread, the heartbeat
     * check and reset.
     */
    WebSocketClient socket;
    AppContext context;
    /**
     * authKey stays null and sessionId empty until requestLogin parses the connect response.
     */
    String authKey = null;
    String sessionId = "";
    long lastHeartbeat = 0;

    public PositionCache orderListener = null;
    public OrderCache orderQueue = null;
    public AccountMargin marketListener = null;
    /**
     * Only reset and the heartbeat check assign this field, and they assign only STOPPED or
     * HEARTBEAT_LOST, so once it leaves ACTIVE it stays out for this instance.
     */
    int connectionState = ConnectionState.ACTIVE;

    /**
     * One reader is reused for all records. That works because parseRecord runs only from
     * dispatchMarket on the task looper's queue and sets the reader's source and json before each
     * use.
     */
    private final Dates.JsonReader jsonReader = new Dates.JsonReader();
    private final String userId;
    private final CurrencyPair[] symbols;

    /**
     * A null userId marks a free user: login then picks the free API key and free URLs, and skips
     * the login request.
     */
    PushClient(AppContext owner, String userId, CurrencyPair[] symbols) {
        CollectionUtils.joinMapped(Arrays.asList(symbols), symbol -> symbolToString(symbol), "[", ",", "]");
        this.context = owner;
        this.userId = userId;
        this.symbols = symbols;
    }

    /**
     * Third step of the chain. It sends the session ID and each symbol code as a string, so codes
     * 1 and 3 become ["1","3"], and it signs the request with authKey.
     */
    private Object requestFiltering(Object value) {
        JsonBuilders.JsonArrayBuilder builder = new JsonBuilders.JsonArrayBuilder();
        for (CurrencyPair p : symbols) {
            builder.add(Integer.toString(p.symbolCode));
        }

        String url = "/push-server-ws/control/filtering";
        WebClient.WebRequest request = new WebClient.WebRequest(url, AppContext.buildUrl(url, isFreeUser()));
        request.body.putString("sessionId", this.sessionId);
        request.body.putArray("symbolCodes", builder);
        request.setHeader("Authorization", this.authKey);
        request.useCookies = true;

        return WebClient.postAsync(request, this.context.taskLooper, 0);
    }

    /**
     * Second step of the chain. It takes sessionId and authSeed from the connect response and
     * hashes them with companyId and apiKey into authKey, then posts the user login for non-free
     * users only.
     */
    private Object requestLogin(String apiKey, Object value) {
        try {
            JSONObject data = ((WebClient.HttpResponse) value).parseJson();

            this.sessionId = data.getString("sessionId");
            String authSeed = data.getString("authSeed");
            // Example: companyId C, apiKey K, authSeed S and sessionId 7 give "C:K:S:7" to hash.
            // sessionId must therefore be stored first, and the ARQ and filtering steps reuse it.
            String salt = AppConfig.getStringOrNull("companyId") + ":" + apiKey + ":" + authSeed + ":" + this.sessionId;
            String hash = ClientState.hash(salt);
            this.authKey = hash;

            // Free users get an authKey but send no login request.
            if (isFreeUser()) {
                return null;
            }

            // login
            String url = "/push-server-ws/control/login";
            WebClient.WebRequest request = new WebClient.WebRequest(url, AppContext.buildUrl(url, false));
            request.body.putString("sessionId", this.sessionId);
            request.body.putString("userId", this.userId);
            request.setHeader("Authorization", this.authKey);
            request.useCookies = true;
            return WebClient.postAsync(request, this.context.taskLooper, 0);
        } catch (JSONException e) {
            // malformed connect response: the chain continues with null
        }
        return null;
    }

    private static String symbolToString(CurrencyPair symbol) {
        return (symbol != null) ? symbol.toString() : "null";
    }

    private void updateHeartbeat() {
        this.lastHeartbeat = System.currentTimeMillis();
    }

    /**
     * Each ORD message is passed to the listeners in this order. For orderQueue, state 2 applies
     * the order at once, state 1 queues the JSON in pendingJson and any other state drops it.
     */
    private void dispatchOrder(JSONObject json) {
        if (this.marketListener != null) {
            this.marketListener.onChangeFlag(json);
        }

        if (this.orderListener != null) {
            this.orderListener.handlePush(json);
        }

        if (this.orderQueue != null) {
            if (this.orderQueue.state == 2) {
                this.orderQueue.applyOrderJson(json, true);
            } else if (this.orderQueue.state == 1) {
                this.orderQueue.pendingJson.add(json);
            }
        }
    }

    private void dispatchEvent(JSONObject value) {
        this.arsEvents.publish(new Message("EVE", this, value));
    }

    private void dispatchError(JSONObject value) {
        this.arsEvents.publish(new Message("ERR", this, value));
    }

    /**
     * Every record goes to handler and then to each chart stream whose key has the tick's
     * symbolCode, so several streams on one symbol each receive the tick.
     */
    private void dispatchMarket(JSONObject value) {
        for (PushRecord tick : this.parseRecords(value)) {
            if (this.handler != null) {
                this.handler.onPriceUpdate(tick);
            }

            if (this.subscriptions != null) {
                ChartStreamManager streams = this.subscriptions;
                for (ChartStreamManager.StreamKey key : streams.streamMap.keySet()) {
                    if (key.symbolCode == tick.getSymbol().symbolCode) {
                        streams.streamMap.get(key).onTick(tick);
                    }
                }
            }
        }
    }

    private PushRecord parseRecord(JSONObject json) {
        // The shared reader is pointed at this record before any getter runs.
        this.jsonReader.source = this.context;
        this.jsonReader.json = json;

        CurrencyPair symbol = this.jsonReader.getCurrencyPair("s");
        int digits = symbol.decimalEffectiveDigit;
        // Both prices are rescaled to the symbol's decimalEffectiveDigit, so the symbol must
        // resolve before the prices are read.
        Dates.DecimalField priceDual = this.jsonReader.getPrice("b").withScale(digits);
        Dates.DecimalField priceSale = this.jsonReader.getPrice("a").withScale(digits);
        Dates.DateTime time = this.jsonReader.getDateTimeMinutes("t");
        long seq = this.jsonReader.optLongValue("n");

        // The record captures the parsed values, not the reader, so reusing jsonReader for later
        // records leaves earlier ones unchanged.
        return new PushRecord() {
            @Override
            public final CurrencyPair getSymbol() {
                return symbol;
            }

            @Override
            public final Dates.DecimalField getRateB() {
                return priceDual;
            }

            @Override
            public final Dates.DecimalField getRateA() {
                return priceSale;
            }

            @Override
            public final Dates.DateTime getStatus() {
                return time;
            }

            @Override
            public final long getTimestamp() {
                return seq;
            }
        };
    }

    /**
     * Field "r" holds records separated by ";", each with five comma-separated fields in the order
     * s,t,a,b,n. For example "X,T,101.2,101.0,5;Y,T,1.1,1.0,6" gives two records. A missing "r"
     * yields an empty list, so dispatchMarket does nothing.
     */
    private List<PushRecord> parseRecords(JSONObject value) {
        try {
            ArrayList<PushRecord> ticks = new ArrayList<PushRecord>();
            for (String record : value.getString("r").split(";")) {
                String[] field = record.split(",");
                JSONObject map = new JSONObject();
                map.put("s", field[0]);
                map.put("t", field[1]);
                map.put("a", field[2]);
                map.put("b", field[3]);
                map.put("n", field[4]);
                ticks.add(parseRecord(map));
            }
            return ticks;
        } catch (JSONException ex) {
            return new ArrayList<PushRecord>();
        }
    }

    /**
     * Final consumer of the login chain: hands the last step's value to the holder through
     * emitValue.
     */
    private static void passToCallback(OutputHolder cb, Object value) {
        cb.emitValue(value);
    }

    /**
     * First step of the chain: sends the company, channel, version and API key, and its response
     * feeds requestLogin.
     */
    private Object requestConnect(String apiKey, Object value) {
        String url = "/push-server-ws/control/connect";
        WebClient.WebRequest request = new WebClient.WebRequest(url, AppContext.buildUrl(url, isFreeUser()));
        request.body.putString("companyId", AppConfig.getStringOrNull("companyId"));
        request.body.putString("channel", AppConfig.getStringOrNull("channel"));
        request.body.putString("appliVer", AppConfig.getApiVersionHeader());
        request.body.putString("apiKey", apiKey);
        request.useCookies = true;
        return WebClient.postAsync(request, this.context.taskLooper, 0);
    }

    private boolean isFreeUser() {
        return this.userId == null;
    }

    public final void reset() {
        // Set before the socket is closed below, so the reader thread treats the resulting
        // exception as expected and publishes nothing.
        this.connectionState = ConnectionState.STOPPED;

        this.handler = null;
        this.subscriptions = null;
        this.orderListener = null;
        this.orderQueue = null;
        this.marketListener = null;

        // Listeners are cleared as well as the caches, so messages still queued on the task looper
        // reach no one.
        this.pushEvents.listeners.clear();
        this.arsEvents.listeners.clear();
        this.heartbeatEvents.listeners.clear();

        if (this.socket != null) {
            this.socket.closeWithStatus((short) 0, null);
        }
    }

    /**
     * Returns callback.head. connectWebSocket later pushes null into it on success, or emits a
     * WebError if the socket step fails.
     */
    public final Generator login() {
        final OutputHolder callback = new OutputHolder();
        // Read once and shared by the connect and login steps, because both the request and the
        // authKey hash need the same key.
        final String apiKey = AppConfig.getStringOrNull(isFreeUser() ? "freeApiKey" : "apiKey");
        Generator.fromSupplier(value -> requestConnect(apiKey, value))
            .thenApply(value -> requestLogin(apiKey, value))
            .thenApply(value -> requestFiltering(value))
            .thenApply(value -> connectWebSocket(callback, value))
            .consumer = value -> passToCallback(callback, value);

        return callback.head;
    }

    private Object connectWebSocket(OutputHolder cb, Object value) {
        Logger.info("Push", "Connect Push");
        // A new client is created on every call, replacing any previous socket reference.
        this.socket = new WebSocketClient(
            AppConfig.getStringOrNull(isFreeUser() ? "freeWsServerURL" : "wsServerURL") + "/push-server-ws/wsock", (byte) 0);

        WebSocketClient ws = this.socket;
        try {
            // A fresh client is expected to be CLOSED; any other state aborts before any network
            // I/O.
            if (ws.readyState != WebSocketClient.ReadyState.CLOSED) {
                throw new IOException("websocket: invalid ready status, status is not CLOSED");
            }
            WebSocketConnection connection = ws.connection;
            // URL_PATTERN's groups are used below as 1 scheme, 2 host, 3 port and 4 path.
            if (connection.url == null || !WebSocketConnection.URL_PATTERN.matcher(connection.url).find()) {
                throw new IllegalArgumentException("websocket: invalid URL");
            }

            // Open the TCP/TLS connection and perform the WebSocket opening handshake.
            try {
                Matcher hostMatcher = WebSocketConnection.URL_PATTERN.matcher(connection.url);
                String host = hostMatcher.find() ? hostMatcher.group(2) : null;

                Matcher portMatcher = WebSocketConnection.URL_PATTERN.matcher(connection.url);
                int port;
                if (portMatcher.find()) {
                    String portText = portMatcher.group(3);
                    if (portText != null) {
                        port = Integer.parseInt(portText);
                    } else {
                        String scheme = portMatcher.group(1);
                        if (scheme.equals("ws")) {
                            port = 80;
                        } else if (scheme.equals("wss")) {
                            port = 443;
                        } else {
                            port = 0;
                        }
                    }
                } else {
                    port = 0;
                }

                Matcher schemeMatcher = WebSocketConnection.URL_PATTERN.matcher(connection.url);
                if (schemeMatcher.find() && schemeMatcher.group(1).equals("wss")) {
                    // A raw SSLSocket does not check host names, so the session is checked with
                    // the default HTTPS verifier after a connect with a 3000 ms timeout.
                    SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                    sslSocket.setUseClientMode(true);
                    sslSocket.connect(new InetSocketAddress(host, port), 3000);
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                        sslSocket.close();
                        throw new SSLPeerUnverifiedException("websocket: host name mismatch");
                    }
                    connection.socket = sslSocket;
                } else {
                    connection.socket = new Socket();
                    connection.socket.connect(new InetSocketAddress(host, port), 3000);
                }
                // The 120000 ms read timeout is far longer than the 30000 ms heartbeat window, so
                // a silent server is normally dropped by the heartbeat check first.
                connection.socket.setSoTimeout(120000);
                connection.input = connection.socket.getInputStream();
                connection.output = connection.socket.getOutputStream();

                try {
                    Matcher pathMatcher = WebSocketConnection.URL_PATTERN.matcher(connection.url);
                    // An empty path falls back to "/"; the URL built above always ends in
                    // /push-server-ws/wsock.
                    String path = pathMatcher.find() && pathMatcher.group(4).length() > 0 ? pathMatcher.group(4) : "/";
                    OutputStream output = connection.output;
                    InputStream input = connection.input;
                    // The opening handshake needs a random 16-byte key, and readHandshakeResponse
                    // checks the server's reply against the accept value computed from it.
                    byte[] nonce = new byte[16];
                    new Random().nextBytes(nonce);
                    String key = Base64.encodeToString(nonce, 6);
                    String expectedAccept = WebSocketConnection.acceptKeyFor(key);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
                    writer.write("GET " + path + " HTTP/1.1\r\n");
                    writer.write("Host: " + host + "\r\n");
                    writer.write("Upgrade: websocket\r\n");
                    writer.write("Connection: Upgrade\r\n");
                    writer.write("Sec-WebSocket-Key: " + key + "\r\n");
                    writer.write("Origin: http://" + host + "\r\n");
                    writer.write("Sec-WebSocket-Version: 13\r\n");
                    writer.write("\r\n");
                    writer.flush();
                    WebSocketConnection.readHandshakeResponse(input, expectedAccept);
                } catch (IOException ex) {
                    // Closes the half-open connection before rethrowing, so the outer catch can
                    // mark the client FAILED.
                    connection.close();
                    throw ex;
                }
            } catch (IOException ex) {
                ws.readyState = WebSocketClient.ReadyState.FAILED;
                throw ex;
            }

            // The client becomes OPEN only after a verified handshake. Then a writer thread starts
            // draining sendQueue onto the socket's output, which is what socket.send relies on.
            ws.readyState = WebSocketClient.ReadyState.OPEN;
            ws.writer = new WebSocketWriter(ws.connection.output, ws.sendQueue);
            WebSocketWriter sender = ws.writer;
            sender.running = true;
            sender.thread = new Thread(sender);
            sender.thread.start();
        } catch (IOException ex) {
            // On failure the error goes to the caller through the holder and no reader thread
            // starts.
            cb.emitValue(new WebClient.WebError(ex, "websocket"));
            return null;
        }

        // The reader starts before success is signalled, so ARQ is under way by the time the
        // caller hears of it.
        new PushReaderThread(this).start();
        cb.pushValue(null);
        Logger.info("Push", "Login to PushServer => OK ");
        return null;
    }
}
