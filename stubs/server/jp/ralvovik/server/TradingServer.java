// Stand-in trading server (test source root): one in-process server on a loopback port that plays
// the broker's pull server (JSON over HTTP POST under /condor-server-ws/services/…), push server
// (/push-server-ws/control/… and the WebSocket /push-server-ws/wsock) and push-notification
// registration server (/registrationIdWebService/…), answering from the state it keeps.
package jp.ralvovik.server;

import static jp.ralvovik.server.Codes.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import jp.ralvovik.server.Json.JSONArray;
import jp.ralvovik.server.Json.JSONException;
import jp.ralvovik.server.Json.JSONObject;
import jp.ralvovik.server.Account.Changes;
import jp.ralvovik.server.Account.Rejected;

/**
 * Usage: {@code TradingServer s = new TradingServer().start(0); s.addDemoAccount("U0001", "pass");}
 * then point the app at {@link #getBaseUrl()} (system property {@code fx.server}); {@link #stop()}
 * at the end. Rates move by themselves every {@code tickMillis}; {@link #setRate} and
 * {@link #tick} move them on demand.
 */
public final class TradingServer {
    public static final String COMPANY_ID = "4";
    public static final String API_KEY = "YOUR_API_KEY";
    private static final String SERVICES = "/condor-server-ws/services/";
    private static final long SESSION_IDLE_MILLIS = 30 * 60 * 1000L;

    /** A notice (loginId null: for every customer) or a news article. */
    static final class Information {
        final String id;
        final LocalDateTime time;
        final String headline;
        final String content;
        final String loginId;

        Information(String id, LocalDateTime time, String headline, String content, String loginId) {
            this.id = id;
            this.time = time;
            this.headline = headline;
            this.content = content;
            this.loginId = loginId;
        }
    }

    private static final class Session {
        final String id;
        final Account account;
        final String channel;
        long lastUsed = System.currentTimeMillis();

        Session(String id, Account account, String channel) {
            this.id = id;
            this.account = account;
            this.channel = channel;
        }
    }

    private static final class PushSession {
        final String id;
        final String authSeed;
        final String cookie;
        final String authKey;
        Account account;
        final Set<Integer> symbols = new HashSet<>();
        WebSocket socket;

        PushSession(String id, String authSeed, String cookie, String authKey) {
            this.id = id;
            this.authSeed = authSeed;
            this.cookie = cookie;
            this.authKey = authKey;
        }
    }

    private static final class OneTime {
        final String kind;
        final Account account;
        final String[] args;

        OneTime(String kind, Account account, String... args) {
            this.kind = kind;
            this.account = account;
            this.args = args;
        }
    }

    /** The accepted API keys (the app sends "apiKey" logged in and "freeApiKey" logged out). */
    public final Set<String> apiKeys = ConcurrentHashMap.newKeySet();
    /** The key the push-notification association is signed with (the app's AppConfig "pushNotificationPrivateKey"). */
    public volatile String pushNotificationPrivateKey = "YOUR_PRIVATE_KEY";

    private final Object lock = new Object();
    private final long tickMillis;
    private final Market market;
    private final SecureRandom secure = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, PushSession> pushSessions = new HashMap<>();
    private final Map<String, OneTime> oneTimes = new HashMap<>();
    private final Map<String, String[]> registrations = new HashMap<>();
    private final Map<String, String[]> failures = new HashMap<>();
    private final List<Information> notices = new ArrayList<>();
    private final List<Information> news = new ArrayList<>();
    private final List<Socket> spliced = Collections.synchronizedList(new ArrayList<>());

    private HttpServer http;
    private ExecutorService httpThreads;
    private Push push;
    private ServerSocket front;
    private ScheduledExecutorService timers;
    private volatile int port = -1;

    public TradingServer() {
        this(1000, 1);
    }

    /** tickMillis: interval of the automatic rate moves (0: only on demand); seed: of the random walk. */
    public TradingServer(long tickMillis, long seed) {
        this.tickMillis = tickMillis;
        // Rates here come from a random walk seeded by this constructor's seed, not from live
        // market quotes as a broker's server serves them.
        this.market = new Market(Clock.systemUTC(), seed);
        apiKeys.add(API_KEY);
        LocalDateTime now = market.now();
        notices.add(new Information(market.nextId("I"), now, "取引サービス開始のお知らせ",
                "本日 " + Market.dateTime(now) + " より取引サービスを開始しました。", null));
        news.add(marketNews());
    }

    // ------------------------------------------------------------------ life cycle

    /** Starts listening on 127.0.0.1:port (0 picks a free port). */
    public TradingServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        httpThreads = Executors.newCachedThreadPool(daemon("fx-http"));
        http.setExecutor(httpThreads);
        http.createContext("/", this::serve);
        http.start();
        push = new Push(new InetSocketAddress(loopback, 0));
        push.setReuseAddr(true);
        push.setConnectionLostTimeout(0);
        push.start();
        try {
            if (!push.started.await(10, TimeUnit.SECONDS)) throw new IOException("WebSocket server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress(loopback, port));
        this.port = front.getLocalPort();
        Thread acceptor = daemon("fx-front").newThread(this::acceptLoop);
        acceptor.start();
        timers = Executors.newScheduledThreadPool(1, daemon("fx-timer"));
        if (tickMillis > 0) {
            timers.scheduleAtFixedRate(this::tickSafely, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
        }
        timers.scheduleAtFixedRate(this::heartbeat, 5, 5, TimeUnit.SECONDS);
        return this;
    }

    public void stop() {
        if (timers != null) timers.shutdownNow();
        try {
            if (front != null) front.close();
        } catch (IOException ignored) {
        }
        synchronized (spliced) {
            for (Socket s : spliced) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (http != null) http.stop(0);
        if (httpThreads != null) httpThreads.shutdownNow();
        try {
            if (push != null) push.stop(1000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public int getPort() {
        return port;
    }

    /** "http://127.0.0.1:PORT", the value for the app's fx.server setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    // ------------------------------------------------------------------ state the caller sets up

    /** A demo account with 1,000,000 yen. */
    public Account addDemoAccount(String loginId, String password) {
        return addAccount(loginId, password, "デモ 太郎", 1_000_000);
    }

    public Account addAccount(String loginId, String password, String customerName, long cash) {
        synchronized (lock) {
            Account a = new Account(market, loginId, password, customerName);
            accounts.put(loginId, a);
            if (cash > 0) {
                a.cash = cash;
                a.addCashFlow(DIVISION_DEPOSIT, TYPE_DEPOSIT, PROGRESS_DONE, cash);
            }
            return a;
        }
    }

    /** A deposit that is booked at once. */
    public void deposit(String loginId, long amount) {
        synchronized (lock) {
            Account a = accounts.get(loginId);
            a.cash += amount;
            a.addCashFlow(DIVISION_DEPOSIT, TYPE_DEPOSIT, PROGRESS_DONE, amount);
            event(a, "2");
        }
    }

    /** A withdrawal request: pending (and cancellable) until the next change of the trading day. */
    public void requestWithdrawal(String loginId, long amount) {
        synchronized (lock) {
            Account a = accounts.get(loginId);
            a.addCashFlow(DIVISION_WITHDRAW, TYPE_WITHDRAW, PROGRESS_ACCEPT, amount);
            event(a, "2");
        }
    }

    /** Answers the next request for the service (e.g. "oneTimeService/getOneTimeUrlDeposit") with this error. */
    public void failNext(String service, String code, String message) {
        synchronized (lock) {
            failures.put(service, new String[]{code, message});
        }
    }

    public void addInformation(String headline, String content) {
        synchronized (lock) {
            notices.add(new Information(market.nextId("I"), market.now(), headline, content, null));
        }
    }

    /** A news article (content null: a headline without an article). */
    public void addNews(String headline, String content) {
        synchronized (lock) {
            news.add(new Information(market.nextId("N"), market.now(), headline, content, null));
        }
    }

    /** A notice for one customer only. */
    public void addInformation(String loginId, String headline, String content) {
        synchronized (lock) {
            accounts.get(loginId).notices.add(new Information(market.nextId("I"), market.now(), headline, content, loginId));
        }
    }

    /** Moves every pair one random step, as the timer does. */
    public void tick() {
        synchronized (lock) {
            afterMove(market.tick());
        }
    }

    /** Moves one pair to the given bid (the ask follows at the pair's spread). */
    public void setRate(int symbolCode, String bid) {
        synchronized (lock) {
            Market.Pair p = market.pairs.get(symbolCode);
            market.move(p, new BigDecimal(bid).movePointRight(p.digits).longValueExact());
            afterMove(List.of(p));
        }
    }

    public String getBid(int symbolCode) {
        synchronized (lock) {
            Market.Pair p = market.pairs.get(symbolCode);
            return p.price(p.bid);
        }
    }

    public String getAsk(int symbolCode) {
        synchronized (lock) {
            Market.Pair p = market.pairs.get(symbolCode);
            return p.price(p.ask());
        }
    }

    /** Closes every push connection, as a broken network does. */
    public void dropPushConnections() {
        synchronized (lock) {
            for (PushSession ps : pushSessions.values()) {
                if (ps.socket != null) ps.socket.close();
            }
        }
    }

    /** Pushes the online status to the customer's connections (status "2": closed for the daily processing). */
    public void sendOnlineStatus(String loginId, String status) {
        synchronized (lock) {
            JSONObject m = new JSONObject();
            m.put("kind", "EVE");
            m.put("type", "9");
            m.put("status", status);
            send(accounts.get(loginId), m);
        }
    }

    /** What the device registered: {login id it is associated with, registrationIdManagementDto as JSON}; null if nothing. */
    public String[] getRegistration(String registrationId) {
        synchronized (lock) {
            String[] r = registrations.get(registrationId);
            return r == null ? null : r.clone();
        }
    }

    /**
     * Takes the push notifications due to the device (as the messaging service would deliver them):
     * those of the account it is associated with whose kind its registration has switched on.
     * Each is the message data: "notification-type" and "body".
     */
    public List<Map<String, String>> takePushMessages(String registrationId) {
        synchronized (lock) {
            List<Map<String, String>> out = new ArrayList<>();
            String[] r = registrations.get(registrationId);
            Account a = r == null || r[0] == null ? null : accounts.get(r[0]);
            if (a == null) return out;
            JSONObject settings = r[1] == null ? new JSONObject() : new JSONObject(r[1]);
            for (String[] p : a.pushes) {
                if (p[0].equals("rate_arrival") && !"1".equals(settings.optString("rateArrivalNotice"))) continue;
                Map<String, String> data = new LinkedHashMap<>();
                data.put("notification-type", p[0]);
                data.put("body", p[1]);
                out.add(data);
            }
            a.pushes.clear();
            return out;
        }
    }

    /** Runs the daily processing and starts the next trading day (swap accrues, day orders expire). */
    public void rollover() {
        synchronized (lock) {
            LocalDate ending = market.tradeDate;
            long days = ChronoUnit.DAYS.between(ending, Market.nextBusinessDay(ending));
            market.rollover();
            for (Account a : accounts.values()) {
                Changes ch = new Changes();
                a.rollover(ending, days, ch);
                send(a, a.flush(ch));
            }
            news.add(marketNews());
        }
    }

    private Information marketNews() {
        StringBuilder sb = new StringBuilder();
        for (Market.Pair p : market.pairs.values()) {
            sb.append(p.text).append(" 前日終値 ").append(p.price(p.prevClose)).append(" 高値 ").append(p.price(p.prevHigh))
                    .append(" 安値 ").append(p.price(p.prevLow)).append('\n');
        }
        return new Information(market.nextId("N"), market.now(), Market.date(market.tradeDate) + " 為替市況", sb.toString(), null);
    }

    // ------------------------------------------------------------------ rates and pushes

    private void tickSafely() {
        try {
            synchronized (lock) {
                while (Market.tradeDateAt(market.now()).isAfter(market.tradeDate)) {
                    rollover();
                }
                afterMove(market.tick());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void afterMove(List<Market.Pair> moved) {
        for (PushSession ps : pushSessions.values()) {
            if (ps.socket == null) continue;
            StringBuilder r = new StringBuilder();
            for (Market.Pair p : moved) {
                if (!ps.symbols.contains(p.code)) continue;
                if (r.length() > 0) r.append(';');
                r.append(p.code).append(',').append(Market.dateTime(p.calcTime)).append(',').append(p.price(p.ask()))
                        .append(',').append(p.price(p.bid)).append(',').append(p.seq);
            }
            if (r.length() > 0) {
                JSONObject m = new JSONObject();
                m.put("kind", "MKT");
                m.put("r", r.toString());
                sendTo(ps, m);
            }
        }
        for (Account a : accounts.values()) {
            Changes ch = new Changes();
            a.onRates(ch);
            a.checkLossCut(ch);
            send(a, a.flush(ch));
        }
    }

    private void heartbeat() {
        synchronized (lock) {
            JSONObject m = new JSONObject();
            m.put("kind", "BCN");
            for (PushSession ps : pushSessions.values()) {
                if (ps.socket != null) sendTo(ps, m);
            }
        }
    }

    private void send(Account a, JSONObject message) {
        if (message == null) return;
        for (PushSession ps : pushSessions.values()) {
            if (ps.account == a && ps.socket != null) sendTo(ps, message);
        }
    }

    private void event(Account a, String type) {
        JSONObject m = new JSONObject();
        m.put("kind", "EVE");
        m.put("type", type);
        send(a, m);
    }

    private static void sendTo(PushSession ps, JSONObject m) {
        try {
            if (ps.socket.isOpen()) ps.socket.send(m.toString());
        } catch (RuntimeException ignored) {
            // the connection went away; its close handler drops it
        }
    }

    /** The WebSocket side: ARQ authentication, then the session receives MKT/ORD/EVE/BCN. */
    private final class Push extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Push(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JSONObject m;
            try {
                m = new JSONObject(text);
            } catch (JSONException e) {
                return;
            }
            if (!"ARQ".equals(m.optString("kind"))) return;
            synchronized (lock) {
                PushSession ps = pushSessions.get(m.optString("sessionId"));
                JSONObject ars = new JSONObject();
                ars.put("kind", "ARS");
                if (ps != null && ps.authKey.equals(m.optString("authKey"))) {
                    ps.socket = conn;
                    conn.setAttachment(ps);
                    ars.put("result", "OK");
                } else {
                    ars.put("result", "NG");
                }
                conn.send(ars.toString());
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (lock) {
                PushSession ps = conn.getAttachment();
                if (ps != null && ps.socket == conn) {
                    pushSessions.remove(ps.id);
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }

    // ------------------------------------------------------------------ one port for HTTP and WebSocket

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                daemon("fx-splice").newThread(() -> splice(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the request head and passes the connection on to the WebSocket server or to the HTTP server. */
    private void splice(Socket client) {
        spliced.add(client);
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int matched = 0;
            while (matched < 4 && head.size() < 65536) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            String text = head.toString(StandardCharsets.ISO_8859_1);
            boolean upgrade = text.toLowerCase(Locale.ROOT).contains("upgrade: websocket");
            if (!upgrade) {
                // One request per connection, so that a kept-alive connection never carries a later handshake.
                StringBuilder sb = new StringBuilder();
                for (String line : text.split("\r\n")) {
                    if (!line.toLowerCase(Locale.ROOT).startsWith("connection:")) sb.append(line).append("\r\n");
                }
                text = sb.append("Connection: close\r\n\r\n").toString();
            }
            Socket backend = new Socket("127.0.0.1", upgrade ? push.getPort() : http.getAddress().getPort());
            spliced.add(backend);
            backend.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
            Thread up = daemon("fx-splice").newThread(() -> pump(in, backend, client));
            up.start();
            if (!upgrade) passResponseHead(backend.getInputStream(), client);
            pump(backend.getInputStream(), client, backend);
        } catch (IOException ignored) {
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
            spliced.remove(client);
        }
    }

    /**
     * The JDK's HTTP server writes header names as "Set-cookie"; a real server writes "Set-Cookie",
     * and a client may look the header up by that exact name, so the head is passed on with it.
     */
    private static void passResponseHead(InputStream in, Socket to) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) break;
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        String text = head.toString(StandardCharsets.ISO_8859_1).replace("\r\nSet-cookie:", "\r\nSet-Cookie:");
        to.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void pump(InputStream in, Socket to, Socket from) {
        byte[] buf = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                to.close();
                from.close();
            } catch (IOException ignored) {
            }
            spliced.remove(to);
            spliced.remove(from);
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        // The front door passes one request per connection (see splice), and says so to the client.
        ex.getResponseHeaders().set("Connection", "close");
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/onetime/")) {
                serveOneTime(ex, path.substring("/onetime/".length()));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject req;
            try {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                req = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                req = null;
            }
            JSONObject res;
            if (req == null) {
                res = error("WCDA_COMMON_0001", "リクエストが不正です。");
            } else if (path.startsWith(SERVICES) || path.startsWith("/push-server-ws/control/")
                    || path.startsWith("/registrationIdWebService/")) {
                try {
                    synchronized (lock) {
                        res = route(path, req, ex);
                    }
                } catch (Rejected r) {
                    res = error(r.code, r.getMessage());
                } catch (JSONException e) {
                    res = error("WCDA_COMMON_0001", "リクエストが不正です。");
                }
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out = res.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static JSONObject ok() {
        JSONObject o = new JSONObject();
        o.put("result", "OK");
        return o;
    }

    private static JSONObject error(String code, String message) {
        JSONObject o = new JSONObject();
        o.put("result", code);
        o.put("message", message);
        return o;
    }

    private static Rejected expired() {
        return new Rejected("WCDA_COMMON_0003", "セッションの有効期限が切れました。再度ログインしてください。");
    }

    private Session session(JSONObject req) {
        Session s = sessions.get(req.optString("sessionId"));
        if (s == null) throw expired();
        long now = System.currentTimeMillis();
        if (now - s.lastUsed > SESSION_IDLE_MILLIS) {
            sessions.remove(s.id);
            throw expired();
        }
        s.lastUsed = now;
        return s;
    }

    /** A request that logged-out users send too: a session if one is given, else the company fields. */
    private void caller(JSONObject req) {
        if (!req.optString("sessionId").isEmpty()) {
            session(req);
        } else if (!COMPANY_ID.equals(req.optString("companyId"))) {
            throw new Rejected("WCDA_COMMON_0001", "リクエストが不正です。");
        }
    }

    private JSONObject route(String path, JSONObject req, HttpExchange ex) {
        if (path.startsWith("/push-server-ws/control/")) {
            return control(path.substring("/push-server-ws/control/".length()), req, ex);
        }
        if (path.startsWith("/registrationIdWebService/")) {
            return registration(path.substring("/registrationIdWebService/".length()), req);
        }
        String service = path.substring(SERVICES.length());
        String[] failure = failures.remove(service);
        if (failure != null) return error(failure[0], failure[1]);
        switch (service) {
            case "orderRuleService/getMarketCondition": caller(req); return marketCondition();
            case "marketStatusService/getMarketStatus": caller(req); return ok().put("seasonType", Integer.toString(market.seasonType()));
            case "nowPriceService/getInitPriceListAndSettings": caller(req); return prices(req);
            case "chartService/getChartData": caller(req); return chart(req);
            case "informationSearchService/searchInformation": caller(req); return informationList(null);
            case "informationDetailService/getInformationDetail": caller(req); return informationDetail(notices, req);
            case "newsSearchService/searchNewsRequiredVendorId": caller(req); return newsList(req);
            case "newsDetailService/getNewsDetail": caller(req); return newsDetail(req);
            case "loginService/login": return login(req);
            case "demoAccountService/createDemoAccount": return createDemoAccount(req);
            default:
                break;
        }
        Session s = session(req);
        Account a = s.account;
        Changes ch = new Changes();
        JSONObject res;
        switch (service) {
            case "loginService/logout": sessions.remove(s.id); return ok();
            case "serverSavedSettingService/getSetting": return ok().put("serverSavedSettingDto", new JSONObject()
                    .put("serverSavedSettingFlg", "1").put("straddle", Integer.toString(a.straddle))
                    .put("closeSeq", Integer.toString(a.closeSeq)).put("closeOption", Integer.toString(a.closeOption)));
            case "businessDayService/getBusinessDayList": return ok().put("businessDays", new JSONArray()
                    .put(Market.date(market.tradeDate)).put(Market.date(market.tradeDate.plusDays(1))));
            case "positionSearchService/getPositionInfomationByCondition": {
                JSONArray list = new JSONArray();
                for (Account.Position p : a.positions.values()) list.put(a.positionJson(p, false));
                return ok().put("positiontSearchDtos", list);
            }
            case "orderSearchService/getOrderInfomationByCondition": return orderSearch(a, req);
            case "orderSearchService/getOrderDetail": return orderDetail(a, req);
            case "accountReferenceService/getAccountInfo": return ok().put("accountMarginInfoDto", a.accountInfo());
            case "autoSettlementService/getSetting": return ok().put("autoSettlementSettingSearchDto", new JSONObject(a.autoSettlement.toString()));
            case "autoSettlementService/update": return autoSettlementUpdate(a, req);
            case "normalOrderService/executeNormalOrder":
                res = ok().put("orderIds", new JSONArray().put(a.place(req.getJSONObject("inputOrderDto"), null, null, s.channel, ch)));
                break;
            case "compositOrderService/executeCompositOrder":
                res = ok().put("orderIds", new JSONArray().put(a.place(req.getJSONObject("inputOrderDtoOfFirst"),
                        req.optJSONObject("inputOrderDtoOfSecond"), req.optJSONObject("inputOrderDtoOfThird"), s.channel, ch)));
                break;
            case "positionExitOrderService/executePositionExitOrder":
                res = ok().put("orderIds", new JSONArray(a.placeExits(req.getJSONArray("exitOrderDtos"),
                        "1".equals(req.optString("cancelOtherOrder")), s.channel, ch)));
                break;
            case "orderCorrectService/correctOrder": {
                String id = a.correct(new JSONObject[]{req.optJSONObject("correctOrderDtoOfFirst"),
                        req.optJSONObject("correctOrderDtoOfSecond"), req.optJSONObject("correctOrderDtoOfThird")}, ch);
                res = ok().put("orderId", id).put("orderIds", new JSONArray().put(id));
                break;
            }
            case "orderDeleteService/executeOrderDelete": {
                JSONArray ids = req.getJSONArray("orderIds");
                List<String> list = new ArrayList<>();
                for (int i = 0; i < ids.length(); i++) list.add(ids.getString(i));
                a.cancel(list, ch);
                res = ok().put("orderIds", new JSONArray(list));
                break;
            }
            case "allSettlementService/executeAllSettlement": {
                String symbol = req.optString("symbolCode");
                String side = req.optString("buySellType");
                res = ok().put("orderIds", new JSONArray(a.closeAll(symbol.isEmpty() ? null : Integer.valueOf(symbol),
                        side.isEmpty() ? null : Integer.valueOf(side), s.channel, ch)));
                break;
            }
            case "swapTransferService/executeSwapTransfer":
                a.transferSwap(req.getJSONArray("swapTransferPositionDtos"), ch);
                res = ok();
                break;
            case "contractSearchService/getContractInfomationByCondition": return contracts(a, req);
            case "cashFlowHistorySearchService/searchCashFlowHistory": return cashFlows(a, req);
            case "cancelPaymentRequestService/request": return cancelPayment(a, req);
            case "paymentRequestService/request": return paymentRequest(a, req);
            case "accountTransferService/executeAccountTransfer": return accountTransfer(a, req);
            case "profitLossSummarySearchService/getProfitLossPeriodSummary": return periodSummary(a, req);
            case "profitLossSummarySearchService/getProfitLossMonthlySummary": return monthlySummary(a, req);
            case "securitiesLiquidationLogService/searchSwap": return swapLog(req);
            case "customerInformationSearchService/searchInformation": return informationList(a);
            case "customerInformationDetailService/getInformationDetail": return informationDetail(a.notices, req);
            case "specifiedRateSettingService/getSpecifiedRateSetting": return alertList(a, false);
            case "specifiedRateSettingService/getSpecifiedRateSettingPns": return alertList(a, true);
            case "specifiedRateSettingService/confirmAndUpdate": return alertAdd(a, req, false);
            case "specifiedRateSettingService/confirmAndUpdatePns": return alertAdd(a, req, true);
            case "specifiedRateSettingService/cancelSetting": return alertCancel(a, req, false);
            case "specifiedRateSettingService/cancelSettingPns": return alertCancel(a, req, true);
            case "specifiedRateRangeSettingService/getSpecifiedRateRangeSetting": return rangeList(a);
            case "specifiedRateRangeSettingService/confirmAndUpdate": return rangeUpdate(a, req);
            case "specifiedRateRangeSettingService/cancelSetting": return rangeCancel(a, req);
            case "mailDeliverySettingService/getMailDeliverySetting": return ok().put("mailSettingDto", new JSONObject(a.mailSetting.toString()));
            case "mailDeliverySettingService/updateMailDeliverySetting": return mailUpdate(a, req);
            case "passwordChangeService/update": return passwordChange(a, req);
            case "passwordChangeService/registSecurePassword": return securePassword(a, req);
            case "passwordChangeService/updateSecurePassword": return updateSecurePassword(a, req);
            case "passwordChangeService/getSetting": return ok().put("passwordInfoDto", passwordInfo(a));
            case "multiFactorAuthenticationService/mfaUpdateSetting": return mfa(a, req);
            case "agreementService/executeAllAgreement": return agree(a, req);
            case "businessReportService/getBusinessReportDay": return reportDays(a, req);
            case "oneTimeService/getOneTimeUrlTradeReport": return oneTime("trade", a, req.optString("date"));
            case "oneTimeService/getOneTimeUrlPLReport": return oneTime("pl", a, req.optString("from"), req.optString("to"));
            case "oneTimeService/getOneTimeUrlBSReport": return oneTime("bs", a, req.optString("month"));
            case "oneTimeService/getOneTimeUrlBankAccount": return oneTime("bankAccount", a);
            case "oneTimeService/getOneTimeUrlCfdOpenAccount": return oneTime("cfdOpenAccount", a);
            case "oneTimeService/getOneTimeUrlDeposit": return oneTime("deposit", a);
            case "oneTimeService/getOneTimeUrlImageUpload": return oneTime("imageUpload", a);
            case "oneTimeService/getOneTimeUrlServerSavedSetting": return oneTime("serverSavedSetting", a);
            case "economicCalendarService/searchEconomicCalendar": return economicCalendar(req);
            default:
                System.err.println("stand-in server: unknown service " + service + " " + req);
                return ok();
        }
        send(a, a.flush(ch));
        return res;
    }

    // ------------------------------------------------------------------ start-up, login, connection

    private JSONObject marketCondition() {
        JSONArray list = new JSONArray();
        for (Market.Pair p : market.pairs.values()) {
            JSONObject o = new JSONObject();
            o.put("symbolCode", Integer.toString(p.code));
            o.put("symbolText", p.text);
            o.put("currencyPairText", p.text);
            o.put("symbolSequence", Integer.toString(p.sequence));
            o.put("lotAmount", Long.toString(p.lotAmount));
            o.put("orderMaxLot", "100");
            o.put("exitOrderMaxLot", "100");
            o.put("positionMaxLot", "500");
            o.put("newOrderMinimumLimit", "1");
            o.put("buyMargin", Long.toString(p.buyMargin));
            o.put("sellMargin", Long.toString(p.sellMargin));
            o.put("marginRate", "4.00");
            o.put("decimalEffectiveDigit", Integer.toString(p.digits));
            o.put("decimalEffectiveDigitBasisPips", Integer.toString(p.pipDigits));
            o.put("priceQuotation", p.price(1));
            o.put("yenEvaluationSymbolCode", p.yenPair == 0 ? "" : Integer.toString(p.yenPair));
            o.put("currencyPairCode", Integer.toString(p.sequence));
            o.put("largeDiscernment", "0");
            list.put(o);
        }
        return ok().put("marketConditionDtos", list).put("alertRatio", market.alertRatio.toPlainString())
                .put("lossCutRatio", market.lossCutRatio.toPlainString()).put("marginCalculationSystem", "1");
    }

    private JSONObject prices(JSONObject req) {
        JSONArray codes = req.optJSONArray("symbolCode");
        List<Market.Pair> wanted = new ArrayList<>();
        if (codes == null) {
            wanted.addAll(market.pairs.values());
        } else {
            for (int i = 0; i < codes.length(); i++) {
                Market.Pair p = market.pairs.get(Integer.valueOf(codes.optString(i, "0")));
                if (p != null) wanted.add(p);
            }
        }
        JSONArray list = new JSONArray();
        for (Market.Pair p : wanted) {
            JSONObject o = new JSONObject();
            o.put("symbolCode", Integer.toString(p.code));
            o.put("seq", Long.toString(p.seq));
            o.put("bidRate", p.price(p.bid));
            o.put("askRate", p.price(p.ask()));
            o.put("changeRatio", p.price(p.bid - p.prevClose));
            o.put("openPrice", p.price(p.open));
            o.put("highPrice", p.price(p.high));
            o.put("lowPrice", p.price(p.low));
            o.put("highTime", Market.dateTime(p.highTime));
            o.put("lowTime", Market.dateTime(p.lowTime));
            o.put("previousClosePrice", p.price(p.prevClose));
            o.put("calcTime", Market.dateTime(p.calcTime));
            list.put(o);
        }
        return ok().put("priceAndQuotationDtos", list);
    }

    private JSONObject chart(JSONObject req) {
        Market.Pair p = market.pairs.get(Integer.valueOf(req.optString("symbolCode", "0")));
        if (p == null) throw new Rejected("WCDA_CHART_0001", "取り扱いのない通貨ペアです。");
        long seconds = Codes.chartBarSeconds(Integer.parseInt(req.optString("chartType", "-1")));
        if (seconds == Long.MIN_VALUE) throw new Rejected("WCDA_CHART_0002", "足種が不正です。");
        int count = Math.max(1, Math.min(5000, Integer.parseInt(req.optString("count", "300"))));
        JSONArray list = new JSONArray();
        for (Market.Bar b : market.bars(p, seconds, "ASK".equals(req.optString("priceType")), count)) {
            list.put(new JSONObject().put("time", Market.dateTime(b.time)).put("open", p.price(b.open))
                    .put("high", p.price(b.high)).put("low", p.price(b.low)).put("close", p.price(b.close))
                    .put("seq", Long.toString(b.seq)));
        }
        return ok().put("chartDataDtos", list);
    }

    private JSONObject passwordInfo(Account a) {
        return new JSONObject().put("loginPasswordRegistStatus", Integer.toString(a.loginPasswordStatus))
                .put("tradePasswordRegistStatus", Integer.toString(PASSWORD_REGISTERED))
                .put("withdrawalPasswordRegistStatus", Integer.toString(a.securePassword != null ? PASSWORD_REGISTERED : PASSWORD_UNREGISTERED))
                .put("requireTradePasswordSetting", "0").put("requireWithdrawalPasswordSetting", a.requireSecurePassword ? "1" : "0")
                .put("useTradeMfaFlag", a.useTradeMfa ? "1" : "0").put("useWithdrawalMfaFlag", a.useWithdrawalMfa ? "1" : "0");
    }

    private JSONObject login(JSONObject req) {
        if (!COMPANY_ID.equals(req.optString("companyId")) || !apiKeys.contains(req.optString("apiKey"))) {
            throw new Rejected("WCDA_LOGIN_0002", "ご利用のアプリからはログインできません。");
        }
        JSONObject info = req.optJSONObject("loginInfoDto");
        Account a = info == null ? null : accounts.get(info.optString("userId"));
        if (a == null || !a.password.equals(info.optString("password"))) {
            throw new Rejected("WCDA_LOGIN_0001", "ログインIDまたはパスワードが正しくありません。");
        }
        Session s = new Session(token(), a, req.optString("channel"));
        sessions.put(s.id, s);
        JSONObject agreement = new JSONObject().put("deadlineFlag", a.agreementDocumentId == null ? "0" : "1")
                .put("documentUrl", a.agreementDocumentId == null ? "" : getBaseUrl() + "/onetime/agreement")
                .put("deadlineDate", a.agreementDocumentId == null ? "" : Market.date(market.tradeDate.plusDays(30)))
                .put("consentDocumentId", a.agreementDocumentId == null ? "" : a.agreementDocumentId)
                .put("canAgreementMsg", a.agreementDocumentId == null ? "" : "改定された書面をご確認のうえ、同意してください。")
                .put("cantAgreementMsg", a.agreementDocumentId == null ? "" : "同意期限を過ぎています。書面をご確認のうえ、同意してください。");
        return ok().put("serverDateTime", Market.dateTime(market.now()))
                .put("userInfoDto", new JSONObject().put("sessionId", s.id).put("loginId", a.loginId)
                        .put("customerName", a.customerName).put("serverSavedSettingFlg", "1"))
                .put("passwordInfoDto", passwordInfo(a)).put("agreementDto", agreement);
    }

    /** A new demo account (no session): initialAmount in units of 10,000 yen (1–1000). */
    private JSONObject createDemoAccount(JSONObject req) {
        if (!COMPANY_ID.equals(req.optString("companyId"))) throw new Rejected("WCDA_COMMON_0001", "リクエストが不正です。");
        String name = req.optString("name").trim();
        long amount;
        try {
            amount = Long.parseLong(req.optString("initialAmount").trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (name.isEmpty() || amount < 1 || amount > 1000) throw new Rejected("WCDA_DEMO_0001", "入力内容が不正です。");
        String loginId = market.nextId("demo");
        String password = token().substring(0, 8);
        addAccount(loginId, password, name, amount * 10_000);
        return ok().put("loginId", loginId).put("password", password);
    }

    private JSONObject control(String action, JSONObject req, HttpExchange ex) {
        if (action.equals("connect")) {
            String apiKey = req.optString("apiKey");
            if (!COMPANY_ID.equals(req.optString("companyId")) || !apiKeys.contains(apiKey)) {
                throw new Rejected("EPSH_AUTH_0001", "接続が許可されていません。");
            }
            String id = "PS" + token().substring(0, 16);
            String seed = token();
            PushSession ps = new PushSession(id, seed, token(), hash(COMPANY_ID + ":" + apiKey + ":" + seed + ":" + id));
            pushSessions.put(id, ps);
            ex.getResponseHeaders().add("Set-Cookie", "bcp=" + ps.cookie + "; Path=/");
            return ok().put("sessionId", id).put("authSeed", seed);
        }
        PushSession ps = pushSessions.get(req.optString("sessionId"));
        String cookie = cookie(ex.getRequestHeaders());
        if (ps == null || !ps.authKey.equals(ex.getRequestHeaders().getFirst("Authorization")) || !ps.cookie.equals(cookie)) {
            throw new Rejected("EPSH_AUTH_0002", "認証に失敗しました。");
        }
        ex.getResponseHeaders().add("Set-Cookie", "bcp=" + ps.cookie + "; Path=/");
        switch (action) {
            case "login": {
                Account a = accounts.get(req.optString("userId"));
                boolean loggedIn = false;
                for (Session s : sessions.values()) {
                    if (s.account == a) loggedIn = true;
                }
                if (a == null || !loggedIn) throw new Rejected("EPSH_AUTH_0003", "ログインしていません。");
                ps.account = a;
                return ok();
            }
            case "filtering": {
                JSONArray codes = req.optJSONArray("symbolCodes");
                ps.symbols.clear();
                for (int i = 0; codes != null && i < codes.length(); i++) {
                    ps.symbols.add(Integer.valueOf(codes.optString(i, "0")));
                }
                return ok();
            }
            default:
                return ok();
        }
    }

    private static String cookie(Headers headers) {
        List<String> values = headers.get("Cookie");
        if (values == null) return "";
        for (String v : values) {
            for (String part : v.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("bcp")) return kv[1].replace("\"", "");
            }
        }
        return "";
    }

    private JSONObject registration(String action, JSONObject req) {
        if (!COMPANY_ID.equals(req.optString("companyId"))) {
            throw new Rejected("WPNS_COMMON_0001", "リクエストが不正です。");
        }
        switch (action) {
            case "regist": {
                JSONObject dto = req.optJSONObject("registrationIdManagementDto");
                String id = dto == null ? "" : dto.optString("registrationId");
                if (id.isEmpty()) throw new Rejected("WPNS_REGIST_0001", "登録IDがありません。");
                String[] old = registrations.get(id);
                registrations.put(id, new String[]{old == null ? null : old[0], dto.toString()});
                return ok();
            }
            case "association": {
                String loginId = req.optString("loginId");
                String id = req.optString("registrationId");
                if (!sign(COMPANY_ID + ":" + loginId + ":" + pushNotificationPrivateKey).equals(req.optString("authorizationKey"))) {
                    throw new Rejected("WPNS_AUTH_0001", "認証に失敗しました。");
                }
                String[] old = registrations.get(id);
                registrations.put(id, new String[]{loginId, old == null ? null : old[1]});
                return ok();
            }
            case "pushTest":
                if (!registrations.containsKey(req.optString("registrationId"))) {
                    throw new Rejected("WPNS_REGIST_0002", "登録されていない端末です。");
                }
                return ok();
            default:
                throw new Rejected("WPNS_COMMON_0001", "リクエストが不正です。");
        }
    }

    // ------------------------------------------------------------------ searches

    private static JSONObject page(JSONObject res, String key, List<JSONObject> rows, JSONObject table) {
        int size = table == null ? 20 : Math.max(1, table.optInt("pageRowSize", 20));
        int count = Math.max(1, (rows.size() + size - 1) / size);
        int index = table == null ? 1 : Math.min(Math.max(1, table.optInt("pageIndex", 1)), count);
        JSONArray list = new JSONArray();
        for (int i = (index - 1) * size; i < Math.min(rows.size(), index * size); i++) list.put(rows.get(i));
        return res.put(key, list).put("pagingResultDto", new JSONObject().put("pageIndex", Integer.toString(index))
                .put("totalPageCount", Integer.toString(count)).put("totalRowCount", Integer.toString(rows.size())));
    }

    private static <T> void sort(List<T> rows, JSONObject table, Comparator<T> byTime, Comparator<T> bySymbol) {
        String name = table == null ? "" : table.optString("sortname");
        boolean asc = table != null && "ASC".equalsIgnoreCase(table.optString("sortorder"));
        if (name.equals("symbolCode")) {
            rows.sort((asc ? bySymbol : bySymbol.reversed()).thenComparing(byTime.reversed()));
        } else {
            rows.sort(asc ? byTime : byTime.reversed());
        }
    }

    private static boolean within(LocalDateTime t, LocalDateTime from, LocalDateTime to) {
        return t != null && (from == null || !t.isBefore(from)) && (to == null || !t.isAfter(to));
    }

    private JSONObject orderSearch(Account a, JSONObject req) {
        JSONObject c = req.optJSONObject("orderSearchConditionDto");
        if (c == null) c = new JSONObject();
        boolean working = "1".equals(c.optString("orderStatus"));
        LocalDateTime from = Market.parseDateTime(c.optString("orderReceivedDateTimeFrom"), false);
        LocalDateTime to = Market.parseDateTime(c.optString("orderReceivedDateTimeTo"), true);
        String symbol = c.optString("symbolCode");
        String div = c.optString("orderDiv");
        String side = c.optString("side");
        List<Account.Leg> legs = new ArrayList<>();
        for (Account.Order o : a.orders.values()) {
            if (working ? !o.working() : !within(o.received, from, to)) continue;
            if (!symbol.isEmpty() && !symbol.equals(Integer.toString(o.symbol))) continue;
            Account.Leg first = o.legs.get(0);
            if (!div.isEmpty() && !div.equals("0")) {
                boolean exit = first.div != SELLBUY;
                if (Integer.parseInt(div) == SELLBUY ? exit : !exit) continue;
            }
            if (!side.isEmpty() && !side.equals("0") && !side.equals(Integer.toString(first.side))) continue;
            legs.addAll(o.legs);
        }
        JSONObject table = c.optJSONObject("tableResultConditionDto");
        sort(legs, table, Comparator.comparing((Account.Leg l) -> l.order.received).thenComparing(l -> l.order.id.length())
                .thenComparing(l -> l.order.id).thenComparing(l -> -l.no), Comparator.comparingInt(l -> l.order.symbol));
        List<JSONObject> rows = new ArrayList<>();
        for (Account.Leg l : legs) rows.add(a.legJson(l, false));
        if (working) {
            JSONArray list = new JSONArray();
            for (JSONObject r : rows) list.put(r);
            return ok().put("orderSearchDtos", list);
        }
        return page(ok(), "orderSearchDtos", rows, table);
    }

    private JSONObject orderDetail(Account a, JSONObject req) {
        JSONArray ids = req.getJSONArray("orderIds");
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Account.Order o = a.orders.get(ids.getString(i));
            if (o == null) throw Account.unknownOrder();
            String[] keys = {"orderDetailDtoOfFirst", "orderDetailDtoOfSecond", "orderDetailDtoOfThird"};
            JSONObject d = new JSONObject().put("orderId", o.id);
            int version = 0;
            for (int n = 1; n <= 3; n++) {
                Account.Leg l = o.leg(n);
                d.put(keys[n - 1], l == null ? new JSONObject() : a.legJson(l, false));
                if (l != null) version = Math.max(version, l.version);
            }
            list.put(d.put("version", Integer.toString(version)));
        }
        return ok().put("orderDetailDtos", list);
    }

    private JSONObject contracts(Account a, JSONObject req) {
        JSONObject c = req.optJSONObject("contractSearchConditionDto");
        if (c == null) c = new JSONObject();
        LocalDateTime from = Market.parseDateTime(c.optString("execDateTimeFrom"), false);
        LocalDateTime to = Market.parseDateTime(c.optString("execDateTimeTo"), true);
        String symbol = c.optString("symbolCode");
        String settle = c.optString("settleType");
        String side = c.optString("side");
        List<Account.Execution> found = new ArrayList<>();
        for (Account.Execution e : a.executions) {
            if (!within(e.time, from, to)) continue;
            if (!symbol.isEmpty() && !symbol.equals(Integer.toString(e.symbol))) continue;
            if (!settle.isEmpty() && !settle.equals("0") && !settle.equals(Integer.toString(e.settleType))) continue;
            if (!side.isEmpty() && !side.equals("0") && !side.equals(Integer.toString(e.side))) continue;
            found.add(e);
        }
        JSONObject table = c.optJSONObject("tableResultConditionDto");
        sort(found, table, Comparator.comparing((Account.Execution e) -> e.time).thenComparing(e -> e.id.length()).thenComparing(e -> e.id),
                Comparator.comparingInt(e -> e.symbol));
        List<JSONObject> rows = new ArrayList<>();
        for (Account.Execution e : found) {
            Market.Pair p = market.pairs.get(e.symbol);
            boolean close = e.settleType == SETTLE_CLOSE;
            JSONObject o = new JSONObject();
            o.put("execId", e.id);
            o.put("orderId", e.orderId);
            o.put("positionId", e.positionId);
            o.put("symbolCode", Integer.toString(e.symbol));
            o.put("settleType", Integer.toString(e.settleType));
            o.put("side", Integer.toString(e.side));
            o.put("orderSubId", Integer.toString(e.subId));
            o.put("orderType", Integer.toString(e.type));
            o.put("straddle", Integer.toString(e.straddle));
            o.put("channel", e.channel == null ? "" : e.channel);
            o.put("channelName", e.channel == null || e.channel.isEmpty() ? "自動" : "アプリ");
            o.put("execQty", Integer.toString(e.qty));
            o.put("rate", p.price(e.rate));
            o.put("newExecDate", Market.dateTime(close ? e.openTime : e.time));
            o.put("newExecRate", p.price(close ? e.openRate : e.rate));
            o.put("commission", "0");
            o.put("pipProfitLoss", close ? e.pips.toPlainString() : "");
            o.put("yenConvertRate", e.yenRate == null ? "" : e.yenRate.setScale(3, java.math.RoundingMode.DOWN).toPlainString());
            o.put("settleExecDate", close ? Market.dateTime(e.time) : "");
            o.put("settleExecRate", close ? p.price(e.rate) : "");
            o.put("settleProfitLoss", close ? Long.toString(e.profit) : "");
            o.put("swapProfitLoss", close ? Long.toString(e.swap) : "");
            o.put("totalProfitLoss", close ? Long.toString(e.profit + e.swap) : "");
            rows.add(o);
        }
        return page(ok(), "contractSearchDtos", rows, table);
    }

    private JSONObject cashFlows(Account a, JSONObject req) {
        JSONObject c = req.optJSONObject("cashFlowSearchConditionDto");
        if (c == null) c = new JSONObject();
        LocalDateTime from = Market.parseDateTime(c.optString("cashFlowAcceptDateFrom"), false);
        LocalDateTime to = Market.parseDateTime(c.optString("cashFlowAcceptDateTo"), true);
        String type = c.optString("cashFlowType");
        String division = c.optString("cashFlowDivision");
        List<Account.CashFlow> found = new ArrayList<>();
        for (Account.CashFlow f : a.cashFlows) {
            if (!within(f.accepted, from, to)) continue;
            if (!type.isEmpty() && !type.equals("0") && !type.equals(Integer.toString(f.type))) continue;
            if (!division.isEmpty() && !division.equals("0") && !division.equals(Integer.toString(f.division))) continue;
            found.add(f);
        }
        JSONObject table = c.optJSONObject("tableResultConditionDto");
        sort(found, table, Comparator.comparing((Account.CashFlow f) -> f.accepted).thenComparing(f -> f.id.length()).thenComparing(f -> f.id),
                Comparator.comparingInt(f -> 0));
        List<JSONObject> rows = new ArrayList<>();
        for (Account.CashFlow f : found) {
            rows.add(new JSONObject().put("cashFlowId", f.id).put("cashFlowAcceptDateTime", Market.dateTime(f.accepted))
                    .put("cashFlowDivision", Integer.toString(f.division)).put("cashFlowType", Integer.toString(f.type))
                    .put("cashFlowStatus", Integer.toString(f.status))
                    .put("valueDate", f.valueDate == null ? "" : Market.dateTime(f.valueDate.atStartOfDay()))
                    .put("bookDepositAmount", Long.toString(f.amount)).put("depositAmount", Long.toString(f.amount))
                    .put("foundAmount", Long.toString(f.amount)));
        }
        return page(ok(), "cashFlowHistoryDtos", rows, table);
    }

    private JSONObject cancelPayment(Account a, JSONObject req) {
        String id = req.optString("cashFlowId");
        for (Account.CashFlow f : a.cashFlows) {
            if (f.id.equals(id) && f.status == PROGRESS_ACCEPT && f.division == DIVISION_WITHDRAW) {
                f.status = PROGRESS_CANCEL;
                event(a, "2");
                return ok();
            }
        }
        throw new Rejected("WCDA_CASH_0001", "取消できる出金依頼がありません。");
    }

    /** A yen amount of 1 or more within what can be paid out (when limited). */
    private static long amount(String text, long limit) {
        long amount;
        try {
            amount = Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount < 1) throw new Rejected("WCDA_CASH_0002", "金額が不正です。");
        if (amount > limit) throw new Rejected("WCDA_CASH_0003", "出金可能額を超えています。");
        return amount;
    }

    /** paymentRequestService: a withdrawal request, pending until the next trading day. */
    private JSONObject paymentRequest(Account a, JSONObject req) {
        checkSecurePassword(a, req.optString("securePassword"));
        long limit = Long.parseLong(a.accountInfo().getString("paymentPossibleAmount"));
        JSONObject d = req.optJSONObject("paymentRequestDto");
        a.addCashFlow(DIVISION_WITHDRAW, TYPE_WITHDRAW, PROGRESS_ACCEPT, amount(d == null ? "" : d.optString("paymentAmount"), limit));
        event(a, "2");
        return ok();
    }

    /** accountTransferService: transferType "1" FX account → securities account, "2" back; booked at once. */
    private JSONObject accountTransfer(Account a, JSONObject req) {
        checkSecurePassword(a, req.optString("securePassword"));
        JSONObject d = req.optJSONObject("accountTransferDto");
        String type = d == null ? "" : d.optString("transferType");
        String text = d == null ? "" : d.optString("transferAmount");
        if (type.equals("1")) {
            long amount = amount(text, Long.parseLong(a.accountInfo().getString("paymentPossibleAmount")));
            a.cash -= amount;
            a.addCashFlow(DIVISION_WITHDRAW, TYPE_TRANSFER_WITHDRAW, PROGRESS_DONE, amount);
        } else if (type.equals("2")) {
            long amount = amount(text, Long.MAX_VALUE);
            a.cash += amount;
            a.addCashFlow(DIVISION_DEPOSIT, TYPE_TRANSFER_DEPOSIT, PROGRESS_DONE, amount);
        } else {
            throw new Rejected("WCDA_COMMON_0001", "リクエストが不正です。");
        }
        event(a, "2");
        return ok();
    }

    /** Sums of executions and cash flows within [from, to]: indexes as in the summary DTOs. */
    private long[] sums(Account a, LocalDateTime from, LocalDateTime to, String symbol, String division, String type, BigDecimal[] pips) {
        long[] s = new long[6]; // 0 trade P/L, 1 swap, 2 entry qty, 3 exit qty, 4 deposit, 5 withdrawal
        pips[0] = BigDecimal.ZERO.setScale(1);
        for (Account.Execution e : a.executions) {
            if (!within(e.time, from, to) || (!symbol.isEmpty() && !symbol.equals(Integer.toString(e.symbol)))) continue;
            if (e.settleType == SETTLE_OPEN) {
                s[2] += e.qty;
            } else {
                s[0] += e.profit;
                s[1] += e.swap;
                s[3] += e.qty;
                pips[0] = pips[0].add(e.pips.multiply(BigDecimal.valueOf(e.qty)));
            }
        }
        if (symbol.isEmpty()) {
            for (long[] t : a.swapTransfers) {
                if (within(Market.local(t[0]), from, to)) s[1] += t[1];
            }
        }
        for (Account.CashFlow f : a.cashFlows) {
            if (!within(f.accepted, from, to) || f.status == PROGRESS_CANCEL) continue;
            if (!division.isEmpty() && !division.equals("0") && !division.equals(Integer.toString(f.division))) continue;
            if (!type.isEmpty() && !type.equals("0") && !type.equals(Integer.toString(f.type))) continue;
            if (f.division == DIVISION_DEPOSIT) s[4] += f.amount;
            if (f.division == DIVISION_WITHDRAW) s[5] += f.amount;
        }
        return s;
    }

    private static JSONObject summary(long[] s, BigDecimal pips) {
        return new JSONObject().put("transactionProfitLoss", Long.toString(s[0])).put("swapProfitLoss", Long.toString(s[1]))
                .put("totalSettledProfitLoss", Long.toString(s[0] + s[1])).put("pipProfitLoss", pips.toPlainString())
                .put("entryExecQty", Long.toString(s[2])).put("exitExecQty", Long.toString(s[3]))
                .put("depositAmount", Long.toString(s[4])).put("withdrawalAmount", Long.toString(s[5]))
                .put("netAmount", Long.toString(s[4] - s[5]));
    }

    private JSONObject periodSummary(Account a, JSONObject req) {
        JSONObject c = req.optJSONObject("profitLossSummarySearchConditionDto");
        if (c == null) c = new JSONObject();
        BigDecimal[] pips = new BigDecimal[1];
        long[] s = sums(a, Market.parseDateTime(c.optString("dateTimeFrom"), false), Market.parseDateTime(c.optString("dateTimeTo"), true),
                c.optString("symbolCode"), c.optString("cashFlowDivision"), c.optString("cashFlowType"), pips);
        return ok().put("searchDto", summary(s, pips[0]));
    }

    private JSONObject monthlySummary(Account a, JSONObject req) {
        JSONObject c = req.optJSONObject("profitLossSummarySearchConditionDto");
        if (c == null) c = new JSONObject();
        int[] f = Market.numbers(c.optString("monthFrom"));
        int[] t = Market.numbers(c.optString("monthTo"));
        if (f.length < 2 || t.length < 2) throw new Rejected("WCDA_COMMON_0001", "検索期間が不正です。");
        JSONArray list = new JSONArray();
        for (YearMonth m = YearMonth.of(f[0], f[1]); !m.isAfter(YearMonth.of(t[0], t[1])); m = m.plusMonths(1)) {
            BigDecimal[] pips = new BigDecimal[1];
            long[] s = sums(a, m.atDay(1).atStartOfDay(), m.atEndOfMonth().atTime(23, 59, 59), "", "", "", pips);
            list.put(summary(s, pips[0]).put("month", String.format("%04d/%02d", m.getYear(), m.getMonthValue())));
        }
        return ok().put("searchDtos", list);
    }

    private JSONObject swapLog(JSONObject req) {
        LocalDate date = Market.parseDate(req.optString("tradeDate"));
        Map<Integer, long[]> log = date == null ? null : market.swapLog.get(date);
        JSONArray list = new JSONArray();
        if (log == null && market.tradeDate.equals(date)) {
            long days = ChronoUnit.DAYS.between(date, Market.nextBusinessDay(date));
            log = new LinkedHashMap<>();
            for (Market.Pair p : market.pairs.values()) log.put(p.code, new long[]{days, p.swapBuy * days, p.swapSell * days, p.bid});
        }
        if (log != null) {
            for (Map.Entry<Integer, long[]> e : log.entrySet()) {
                Market.Pair p = market.pairs.get(e.getKey());
                long[] v = e.getValue();
                list.put(new JSONObject().put("symbolCode", Integer.toString(p.code)).put("dayCount", Long.toString(v[0]))
                        .put("swapBuy", Long.toString(v[1])).put("swapSell", Long.toString(v[2])).put("liquidationPrice", p.price(v[3])));
            }
        }
        return ok().put("securListSearchResultDtos", list);
    }

    // ------------------------------------------------------------------ notices, news

    private JSONObject informationList(Account a) {
        List<Information> items = new ArrayList<>(a == null ? notices : a.notices);
        items.sort(Comparator.comparing((Information i) -> i.time).reversed());
        JSONArray list = new JSONArray();
        for (Information i : items) {
            list.put(new JSONObject().put("informationId", i.id).put("displayStartDateTime", Market.dateTime(i.time))
                    .put("headLine", i.headline).put("channel", "9"));
        }
        return ok().put("informationDtos", list);
    }

    private JSONObject informationDetail(List<Information> items, JSONObject req) {
        for (Information i : items) {
            if (i.id.equals(req.optString("informationId"))) {
                return ok().put("informationDto", new JSONObject().put("informationId", i.id)
                        .put("displayStartDateTime", Market.dateTime(i.time)).put("headLine", i.headline))
                        .put("informationContent", i.content);
            }
        }
        throw new Rejected("WCDA_INFO_0001", "お知らせが見つかりません。");
    }

    private JSONObject newsList(JSONObject req) {
        JSONObject c = req.optJSONObject("headLineSearchConditionDto");
        List<Information> items = new ArrayList<>(news);
        items.sort(Comparator.comparing((Information i) -> i.time).reversed());
        List<JSONObject> rows = new ArrayList<>();
        for (Information i : items) {
            rows.add(new JSONObject().put("vendorId", "1").put("newsId", i.id).put("headLine", i.headline)
                    .put("announceDate", Market.dateTime(i.time)).put("correctionDateTime", "")
                    .put("registrationDateTime", Market.dateTime(i.time)).put("detailExistFlg", i.content == null ? "0" : "1"));
        }
        JSONArray vendors = c == null ? null : c.optJSONArray("vendorIds");
        if (vendors != null && !vendors.toString().contains("\"1\"")) rows.clear();
        return page(ok(), "headLineDtos", rows, c == null ? null : c.optJSONObject("tableResultConditionDto"));
    }

    private JSONObject newsDetail(JSONObject req) {
        for (Information i : news) {
            if (i.id.equals(req.optString("newsId"))) {
                return ok().put("announceDate", Market.dateTime(i.time)).put("headLine", i.headline).put("newsContent", i.content);
            }
        }
        throw new Rejected("WCDA_NEWS_0001", "ニュースが見つかりません。");
    }

    // ------------------------------------------------------------------ economic calendar

    /** The indicators the calendar knows: currency, importance ("0" low … "2" high), name, time ("--:--": not fixed). */
    private static final String[][] INDICATORS = {
            {"USD", "2", "非農業部門雇用者数", "21:30"}, {"JPY", "1", "日銀短観", "08:50"},
            {"EUR", "2", "消費者物価指数(HICP)", "18:00"}, {"GBP", "0", "住宅価格指数", "15:00"},
            {"AUD", "1", "雇用者数変化", "09:30"}, {"USD", "0", "中古住宅販売件数", "23:00"},
            {"JPY", "0", "景気先行指数", "14:00"}, {"CAD", "2", "政策金利", "22:45"},
            {"NZD", "1", "消費者物価指数(四半期)", "06:45"}, {"EUR", "0", "ZEW景況感指数", "18:00"},
            {"CHF", "1", "小売売上高", "16:30"}, {"USD", "1", "新規失業保険申請件数", "21:30"},
            {"GBP", "2", "政策金利", "20:00"}, {"ZAR", "0", "消費者物価指数", "17:00"},
            {"JPY", "2", "日銀総裁会見", "--:--"}, {"CNY", "1", "製造業PMI", "10:30"},
    };
    private static final String[] IMPORTANCE_NAMES = {"低", "中", "高"};

    /**
     * The indicators announced on the condition's date (every other one of the table, alternating by
     * day), in announce-time order; values follow from the date, and a result only once its time has
     * passed.
     */
    private JSONObject economicCalendar(JSONObject req) {
        JSONObject c = req.optJSONObject("economicCalendarConditionDto");
        LocalDate date = c == null ? null : Market.parseDate(c.optString("announceDate"));
        if (date == null) throw new Rejected("WCDA_COMMON_0001", "リクエストが不正です。");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < INDICATORS.length; i++) {
            String[] ind = INDICATORS[i];
            // Which rows appear depends only on the parity of the day. Even-indexed indicators
            // show on even epoch days and odd-indexed ones on odd days, not according to any real
            // release schedule.
            if ((i + date.toEpochDay()) % 2 != 0) continue;
            if (!c.optString("giCurrencyCode").isEmpty() && !c.optString("giCurrencyCode").equals(ind[0])) continue;
            if (!c.optString("importance").isEmpty() && !c.optString("importance").equals(ind[1])) continue;
            boolean fixed = !ind[3].startsWith("-");
            // The figures are computed only from the date and the row index: v = (epochDay*31 +
            // i*17) mod 50, shown as v/10. For example, v = 23 gives a last value of 2.3 and an
            // estimate of 2.4. They repeat for a given date but are not published statistics like
            // those a real calendar carries.
            long v = (date.toEpochDay() * 31 + i * 17) % 50;
            String last = fixed ? String.format(Locale.ROOT, "%.1f", v / 10.0) : "なし";
            String estimate = fixed ? String.format(Locale.ROOT, "%.1f", (v + 1) / 10.0) : "なし";
            boolean announced = fixed ? !date.atTime(Market.parseTime(ind[3])).isAfter(market.now())
                    : date.isBefore(market.now().toLocalDate());
            String result = !announced ? "未発表" : fixed ? String.format(Locale.ROOT, "%.1f", (v + i % 3) / 10.0) : "なし";
            rows.add(new JSONObject().put("announceDate", Market.date(date)).put("announceTime", ind[3])
                    .put("giCurrencyCode", ind[0]).put("importance", ind[1])
                    .put("importanceName", IMPORTANCE_NAMES[Integer.parseInt(ind[1])]).put("indicatorName", ind[2])
                    .put("estimateValue", estimate).put("lastValue", last).put("resultValue", result));
        }
        rows.sort(Comparator.comparing((JSONObject o) -> o.optString("announceTime")));
        JSONArray list = new JSONArray();
        for (JSONObject o : rows) list.put(o);
        return ok().put("economicCalendarDtos", list);
    }

    // ------------------------------------------------------------------ rate alerts

    private JSONObject alertList(Account a, boolean push) {
        JSONArray list = new JSONArray();
        for (Account.Alert al : a.alerts) {
            if (al.push != push) continue;
            Market.Pair p = market.pairs.get(al.symbol);
            JSONObject o = new JSONObject().put("settingId", al.id).put("symbolCode", Integer.toString(al.symbol))
                    .put("triggerCondition", Integer.toString(al.condition))
                    .put("settingPrice", al.price == null ? "" : p.price(al.price))
                    .put("expireDate", al.expire == null ? "0" : Long.toString(Math.max(0, ChronoUnit.DAYS.between(market.tradeDate, al.expire))))
                    .put("registDateTime", Market.dateTime(al.registered));
            if (!push) o.put("mailAddress", al.mail);
            list.put(o);
        }
        return ok().put("specifiedRateSettingDtos", list);
    }

    private JSONObject alertAdd(Account a, JSONObject req, boolean push) {
        JSONObject d = req.getJSONObject("specifiedRateSettingDto");
        Market.Pair p = market.pairs.get(Integer.valueOf(d.optString("symbolCode", "0").isEmpty() ? "0" : d.optString("symbolCode")));
        if (p == null) throw new Rejected("WCDA_ALERT_0001", "通貨ペアが不正です。");
        int condition;
        try {
            condition = Integer.parseInt(d.optString("triggerCondition"));
        } catch (NumberFormatException e) {
            condition = 0;
        }
        if (condition < 1 || condition > 6) throw new Rejected("WCDA_ALERT_0002", "通知条件が不正です。");
        Long price = null;
        if (condition <= 2) {
            try {
                BigDecimal b = new BigDecimal(d.optString("settingPrice"));
                if (b.signum() <= 0 || b.stripTrailingZeros().scale() > p.digits) throw new NumberFormatException();
                price = b.movePointRight(p.digits).longValueExact();
            } catch (NumberFormatException | ArithmeticException e) {
                throw Account.badPrice("指値値段");
            }
        }
        LocalDate expire = Market.parseDate(d.optString("expireDate"));
        if (expire != null && expire.isBefore(market.tradeDate)) throw new Rejected("WCDA_ALERT_0003", "有効期限が不正です。");
        int count = 0;
        for (Account.Alert al : a.alerts) if (al.push == push) count++;
        if (count >= 20) throw new Rejected("WCDA_ALERT_0004", "登録件数が上限に達しています。");
        Account.Alert al = new Account.Alert();
        al.id = market.nextId("A");
        al.symbol = p.code;
        al.condition = condition;
        al.price = price;
        al.expire = expire;
        al.registered = market.now();
        al.push = push;
        al.mail = d.optString("mailAddress", a.mailSetting.optString("mailAddress"));
        a.alerts.add(al);
        return ok().put("settingId", al.id);
    }

    private JSONObject alertCancel(Account a, JSONObject req, boolean push) {
        String id = req.getJSONObject("specifiedRateSettingDto").optString("settingId");
        for (Account.Alert al : a.alerts) {
            if (al.id.equals(id) && al.push == push) {
                a.alerts.remove(al);
                return ok();
            }
        }
        throw new Rejected("WCDA_ALERT_0005", "対象の設定が存在しません。");
    }

    private JSONObject rangeList(Account a) {
        JSONArray list = new JSONArray();
        for (Account.RangeAlert r : a.rangeAlerts) {
            list.put(new JSONObject().put("settingId", r.id).put("symbolCode", Integer.toString(r.symbol))
                    .put("specifiedTimeUnit", r.unit).put("rateRange", r.range).put("effectiveFlag", r.effective)
                    .put("registDateTime", Market.dateTime(r.registered)).put("deliveryDateTime", Market.dateTime(r.delivered)));
        }
        return ok().put("specifiedRateRangeSettingDtos", list);
    }

    private JSONObject rangeUpdate(Account a, JSONObject req) {
        JSONObject d = req.getJSONObject("specifiedRateRangeSettingDto");
        String id = d.optString("settingId");
        Account.RangeAlert r = null;
        if (id.isEmpty()) {
            if (a.rangeAlerts.size() >= 10) throw new Rejected("WCDA_ALERT_0004", "登録件数が上限に達しています。");
            Market.Pair p = market.pairs.get(Integer.valueOf(d.optString("symbolCode", "0").isEmpty() ? "0" : d.optString("symbolCode")));
            if (p == null) throw new Rejected("WCDA_ALERT_0001", "通貨ペアが不正です。");
            if (d.optString("specifiedTimeUnit").isEmpty() || d.optString("rateRange").isEmpty()) {
                throw new Rejected("WCDA_ALERT_0002", "通知条件が不正です。");
            }
            r = new Account.RangeAlert();
            r.id = market.nextId("R");
            r.symbol = p.code;
            r.registered = market.now();
            r.effective = "1";
            a.rangeAlerts.add(r);
        } else {
            for (Account.RangeAlert x : a.rangeAlerts) if (x.id.equals(id)) r = x;
            if (r == null) throw new Rejected("WCDA_ALERT_0005", "対象の設定が存在しません。");
        }
        if (!d.optString("specifiedTimeUnit").isEmpty()) r.unit = d.optString("specifiedTimeUnit");
        if (!d.optString("rateRange").isEmpty()) r.range = d.optString("rateRange");
        if (!d.optString("effectiveFlag").isEmpty()) r.effective = d.optString("effectiveFlag");
        return ok().put("settingId", r.id);
    }

    private JSONObject rangeCancel(Account a, JSONObject req) {
        String id = req.getJSONObject("specifiedRateRangeSettingDto").optString("settingId");
        if (!a.rangeAlerts.removeIf(r -> r.id.equals(id))) throw new Rejected("WCDA_ALERT_0005", "対象の設定が存在しません。");
        return ok();
    }

    // ------------------------------------------------------------------ account settings

    private JSONObject autoSettlementUpdate(Account a, JSONObject req) {
        JSONObject d = req.getJSONObject("autoSettlementSettingSearchDto");
        String upper = d.optString("upperBaseAmount"), lower = d.optString("lowerBaseAmount");
        try {
            if (!upper.isEmpty() && !lower.isEmpty() && new BigDecimal(upper).compareTo(new BigDecimal(lower)) <= 0) {
                throw new Rejected("WCDA_AUTO_0001", "上限金額には下限金額より大きい金額を指定してください。");
            }
        } catch (NumberFormatException e) {
            throw new Rejected("WCDA_AUTO_0002", "金額が不正です。");
        }
        for (String k : names(a.autoSettlement)) {
            if (d.has(k)) a.autoSettlement.put(k, d.optString(k));
        }
        // The repeat interval is a number: none (sent as "" while the time setting is off) is 0.
        if (a.autoSettlement.optString("timeOrderRepeatInterval").isEmpty()) a.autoSettlement.put("timeOrderRepeatInterval", "0");
        JSONObject m = new JSONObject().put("kind", "EVE").put("type", "11").put("status", a.autoSettlement.optString("autoSettlementFlg"));
        String[][] keys = {{"target", "upperBaseAmount"}, {"targetSub", "lowerBaseAmount"}, {"targetSub2", "autoSettlementCriterion"},
                {"targetSub3", "orderDeleteFlg"}, {"targetSub4", "timeAutoSettlementFlg"}, {"targetSub6", "timeOrderDeleteFlg"},
                {"targetSub7", "includeLockPositionFlg"}, {"targetSub8", "timeOrderRepeatInterval"}, {"targetSub9", "timeOrderRepeatEndDate"}};
        for (String[] k : keys) m.put(k[0], new JSONArray().put(a.autoSettlement.optString(k[1])));
        String date = a.autoSettlement.optString("specifiedSettlementDate");
        String time = a.autoSettlement.optString("specifiedSettlementTime");
        m.put("targetSub5", new JSONArray().put(date.isEmpty() || time.isEmpty() ? "" : date + "." + time));
        send(a, m);
        return ok();
    }

    private static String[] names(JSONObject o) {
        JSONArray n = o.names();
        String[] r = new String[n == null ? 0 : n.length()];
        for (int i = 0; i < r.length; i++) r[i] = n.optString(i);
        return r;
    }

    private JSONObject mailUpdate(Account a, JSONObject req) {
        JSONObject d = req.getJSONObject("mailSettingDto");
        for (String k : names(a.mailSetting)) {
            if (d.has(k)) a.mailSetting.put(k, d.optString(k));
        }
        return ok();
    }

    private JSONObject passwordChange(Account a, JSONObject req) {
        JSONObject d = req.getJSONObject("passwordChangeDto");
        if (!a.password.equals(d.optString("loginPasswordOld"))) {
            throw new Rejected("WCDA_PASSWORD_0001", "現在のパスワードが正しくありません。");
        }
        String next = d.optString("loginPasswordNew1");
        if (next.length() < 6 || next.equals(a.password)) {
            throw new Rejected("WCDA_PASSWORD_0002", "新しいパスワードが不正です。");
        }
        a.password = next;
        a.loginPasswordStatus = PASSWORD_REGISTERED;
        return ok();
    }

    private JSONObject securePassword(Account a, JSONObject req) {
        String next = req.getJSONObject("passwordChangeDto").optString("securePasswordNew1");
        if (next.length() < 4) throw new Rejected("WCDA_PASSWORD_0003", "セキュアパスワードが不正です。");
        a.securePassword = next;
        return ok();
    }

    /** The PIN a request carries: none registered → WSGT_AUTH_0020, locked → WSGT_AUTH_0030, wrong → W (3 in a row lock it). */
    private static void checkSecurePassword(Account a, String pin) {
        if (a.securePassword == null) throw new Rejected("WSGT_AUTH_0020", "暗証番号のご登録が必要です。");
        if (a.securePasswordLocked) throw new Rejected("WSGT_AUTH_0030", "暗証番号がロックされています。");
        if (!a.securePassword.equals(pin)) {
            if (++a.securePasswordFailures >= 3) a.securePasswordLocked = true;
            throw new Rejected("WCDA_PASSWORD_0004", "暗証番号が正しくありません。");
        }
        a.securePasswordFailures = 0;
    }

    private JSONObject updateSecurePassword(Account a, JSONObject req) {
        JSONObject d = req.getJSONObject("passwordChangeDto");
        checkSecurePassword(a, d.optString("securePasswordOld"));
        String next = d.optString("securePasswordNew1");
        if (next.length() != 4) throw new Rejected("WCDA_PASSWORD_0003", "セキュアパスワードが不正です。");
        a.securePassword = next;
        return ok();
    }

    private JSONObject mfa(Account a, JSONObject req) {
        checkSecurePassword(a, req.optString("securePassword"));
        JSONObject d = req.getJSONObject("mfaSettingDto");
        boolean on = "1".equals(d.optString("useMfaFlag"));
        if (Integer.toString(LOG_WITHDRAW).equals(d.optString("passwordType"))) a.useWithdrawalMfa = on;
        else a.useTradeMfa = on;
        return ok();
    }

    private JSONObject agree(Account a, JSONObject req) {
        if (a.agreementDocumentId == null || !a.agreementDocumentId.equals(req.optString("consentDocumentId"))) {
            throw new Rejected("WCDA_AGREEMENT_0001", "同意が必要な書面がありません。");
        }
        a.agreementDocumentId = null;
        return ok();
    }

    // ------------------------------------------------------------------ reports and one-time pages

    private JSONObject reportDays(Account a, JSONObject req) {
        int[] n = Market.numbers(req.optString("reportDate"));
        if (n.length < 2) throw new Rejected("WCDA_COMMON_0001", "対象月が不正です。");
        YearMonth month = YearMonth.of(n[0], n[1]);
        java.util.TreeSet<LocalDate> days = new java.util.TreeSet<>();
        for (Account.Execution e : a.executions) {
            if (YearMonth.from(e.time).equals(month)) days.add(Market.tradeDateAt(e.time));
        }
        for (Account.CashFlow f : a.cashFlows) {
            if (YearMonth.from(f.accepted).equals(month)) days.add(Market.tradeDateAt(f.accepted));
        }
        JSONArray list = new JSONArray();
        for (LocalDate d : days) list.put(Market.date(d));
        return ok().put("reportDays", list);
    }

    private JSONObject oneTime(String kind, Account a, String... args) {
        String t = token();
        oneTimes.put(t, new OneTime(kind, a, args));
        return ok().put("oneTimeURL", getBaseUrl() + "/onetime/" + t);
    }

    private void serveOneTime(HttpExchange ex, String token) throws IOException {
        OneTime o;
        byte[] body;
        String type;
        synchronized (lock) {
            o = token.equals("agreement") ? new OneTime("agreement", null) : oneTimes.remove(token);
            if (o == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (o.kind.equals("trade") || o.kind.equals("pl") || o.kind.equals("bs")) {
                body = Pdf.render(report(o));
                type = "application/pdf";
            } else {
                // Every one-time page except the three reports is a placeholder HTML page. It
                // shows only the kind and the account, where a real deposit, upload or settings
                // page would have its own content.
                body = ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + o.kind + "</title></head><body><h1>"
                        + o.kind + "</h1><p>" + (o.account == null ? "" : o.account.loginId + " " + o.account.customerName)
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=UTF-8";
            }
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /** Lines of a report, from the account's executions and cash flows. */
    private List<String> report(OneTime o) {
        Account a = o.account;
        LocalDateTime from, to;
        String title;
        if (o.kind.equals("trade")) {
            LocalDate d = Market.parseDate(o.args[0]);
            from = d.atStartOfDay();
            to = d.atTime(23, 59, 59);
            title = "Trade report " + Market.date(d);
        } else if (o.kind.equals("pl")) {
            from = Market.parseDateTime(o.args[0], false);
            to = Market.parseDateTime(o.args[1], true);
            title = "Profit and loss report " + Market.date(from.toLocalDate()) + " - " + Market.date(to.toLocalDate());
        } else {
            int[] n = Market.numbers(o.args[0]);
            YearMonth m = YearMonth.of(n[0], n[1]);
            from = m.atDay(1).atStartOfDay();
            to = m.atEndOfMonth().atTime(23, 59, 59);
            title = "Monthly statement " + m;
        }
        List<String> lines = new ArrayList<>();
        lines.add(title);
        lines.add("Account " + a.loginId + "   Cash " + a.cash + " JPY");
        lines.add("");
        for (Account.Execution e : a.executions) {
            if (!within(e.time, from, to)) continue;
            Market.Pair p = market.pairs.get(e.symbol);
            lines.add(Market.dateTime(e.time) + "  " + e.id + "  " + p.text + "  " + (e.side == BUY ? "BUY" : "SELL") + "  "
                    + (e.settleType == SETTLE_OPEN ? "OPEN " : "CLOSE") + "  " + e.qty + " lot  " + p.price(e.rate)
                    + (e.settleType == SETTLE_CLOSE ? "  P/L " + (e.profit + e.swap) + " JPY" : ""));
        }
        BigDecimal[] pips = new BigDecimal[1];
        long[] s = sums(a, from, to, "", "", "", pips);
        lines.add("");
        lines.add("Realized P/L " + s[0] + "  Swap " + s[1] + "  Deposits " + s[4] + "  Withdrawals " + s[5] + " JPY");
        return lines;
    }

    // ------------------------------------------------------------------ keys

    private String token() {
        byte[] b = new byte[16];
        secure.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The push login key the app derives: lowercase hex SHA-256 of the UTF-8 bytes. */
    static String hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The push-notification signature, made like the push login key. */
    static String sign(String text) {
        return hash(text);
    }
}
