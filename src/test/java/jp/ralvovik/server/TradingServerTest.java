package jp.ralvovik.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jp.ralvovik.server.Json.JSONArray;
import jp.ralvovik.server.Json.JSONObject;

/** Drives the stand-in server the way the app does, over plain HTTP and a WebSocket. */
public class TradingServerTest {
    private static final String S = "/condor-server-ws/services/";
    private final HttpClient client = HttpClient.newHttpClient();
    private TradingServer server;
    private String session;
    private final BlockingQueue<JSONObject> pushed = new LinkedBlockingQueue<>();
    private WebSocket socket;

    @Before
    public void setUp() throws Exception {
        server = new TradingServer(0, 7).start(0);
        server.addDemoAccount("U0001", "secret1");
    }

    @After
    public void tearDown() {
        if (socket != null) socket.abort();
        server.stop();
    }

    private HttpResponse<String> send(String path, JSONObject body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.getBaseUrl() + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        for (int i = 0; i < headers.length; i += 2) b.header(headers[i], headers[i + 1]);
        HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        return r;
    }

    private JSONObject post(String service, JSONObject body) throws Exception {
        if (session != null && !body.has("sessionId")) body.put("sessionId", session);
        return new JSONObject(send(S + service, body).body());
    }

    private JSONObject login(String password) throws Exception {
        return post("loginService/login", new JSONObject().put("loginInfoDto", new JSONObject().put("userId", "U0001")
                .put("password", password)).put("companyId", "4").put("channel", "9").put("apiKey", TradingServer.API_KEY));
    }

    private void loginAndPush() throws Exception {
        session = login("secret1").getJSONObject("userInfoDto").getString("sessionId");
        HttpResponse<String> c = send("/push-server-ws/control/connect", new JSONObject().put("companyId", "4")
                .put("channel", "9").put("apiKey", TradingServer.API_KEY));
        JSONObject r = new JSONObject(c.body());
        String cookie = c.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        String ps = r.getString("sessionId");
        String key = TradingServer.hash("4:" + TradingServer.API_KEY + ":" + r.getString("authSeed") + ":" + ps);
        JSONObject denied = new JSONObject(send("/push-server-ws/control/login", new JSONObject().put("sessionId", ps)
                .put("userId", "U0001"), "Authorization", "wrong", "Cookie", cookie).body());
        assertTrue(denied.getString("result").startsWith("E"));
        assertEquals("OK", new JSONObject(send("/push-server-ws/control/login", new JSONObject().put("sessionId", ps)
                .put("userId", "U0001"), "Authorization", key, "Cookie", cookie).body()).getString("result"));
        assertEquals("OK", new JSONObject(send("/push-server-ws/control/filtering", new JSONObject().put("sessionId", ps)
                .put("symbolCodes", new JSONArray().put("2001")), "Authorization", key, "Cookie", cookie).body()).getString("result"));
        socket = client.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + server.getPort() + "/push-server-ws/wsock"),
                new WebSocket.Listener() {
                    final StringBuilder part = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        part.append(data);
                        if (last) {
                            pushed.add(new JSONObject(part.toString()));
                            part.setLength(0);
                        }
                        ws.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        socket.sendText(new JSONObject().put("kind", "ARQ").put("authKey", key).put("sessionId", ps).toString(), true);
        assertEquals("OK", next("ARS").getString("result"));
    }

    private JSONObject next(String kind) throws InterruptedException {
        while (true) {
            JSONObject m = pushed.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + kind + " push", m);
            if (m.getString("kind").equals(kind)) return m;
        }
    }

    /** The next ORD entry of the given order id and status. */
    private JSONObject nextLeg(String orderId, int status) throws InterruptedException {
        while (true) {
            JSONArray ord = next("ORD").getJSONArray("ord");
            for (int i = 0; i < ord.length(); i++) {
                JSONObject o = ord.getJSONObject(i);
                if (o.getString("id").equals(orderId) && o.getString("os").equals(Integer.toString(status))) return o;
            }
        }
    }

    private static JSONObject leg(int subId, int type, int side, String price, String trigger) {
        return new JSONObject().put("orderSubId", Integer.toString(subId)).put("symbolCode", "2001").put("orderQty", "1")
                .put("orderType", Integer.toString(type)).put("side", Integer.toString(side)).put("openClose", "")
                .put("straddle", Integer.toString(Codes.ARI)).put("orderExpireType", Integer.toString(Codes.GTC))
                .put("price", price).put("triggerPrice", trigger).put("adjPrice", "");
    }

    private static String plus(String price, String delta) {
        return new BigDecimal(price).add(new BigDecimal(delta)).toPlainString();
    }

    @Test
    public void loginIsRefusedWithAWrongPasswordAndAnUnknownSessionLogsOut() throws Exception {
        JSONObject wrong = login("nope");
        assertTrue(wrong.getString("result").startsWith("W"));
        assertTrue(wrong.getString("message").length() > 0);
        session = login("secret1").getJSONObject("userInfoDto").getString("sessionId");
        assertEquals("OK", post("accountReferenceService/getAccountInfo", new JSONObject()).getString("result"));
        post("loginService/logout", new JSONObject());
        assertEquals("WCDA_COMMON_0003", post("accountReferenceService/getAccountInfo", new JSONObject()).getString("result"));
    }

    @Test
    public void ticksArePushedWithRisingSequence() throws Exception {
        loginAndPush();
        JSONObject init = post("nowPriceService/getInitPriceListAndSettings", new JSONObject().put("symbolCode", new JSONArray().put("2001")))
                .getJSONArray("priceAndQuotationDtos").getJSONObject(0);
        server.tick();
        String[] f = next("MKT").getString("r").split(",");
        assertEquals(5, f.length);
        assertEquals("2001", f[0]);
        assertTrue(Long.parseLong(f[4]) > Long.parseLong(init.getString("seq")));
        assertEquals(server.getAsk(2001), f[2]);
        assertEquals(server.getBid(2001), f[3]);
    }

    @Test
    public void marketOrderFillsAndItsCloseBooksTheProfit() throws Exception {
        loginAndPush();
        String ask = server.getAsk(2001);
        String id = post("normalOrderService/executeNormalOrder", new JSONObject().put("inputOrderDto",
                leg(Codes.NORMAL, Codes.NARI, Codes.BUY, "", ""))).getJSONArray("orderIds").getString(0);
        JSONObject filled = nextLeg(id, Codes.FIN);
        assertEquals(ask, filled.getString("ep"));
        String position = filled.getString("pid");
        JSONObject pos = post("positionSearchService/getPositionInfomationByCondition", new JSONObject())
                .getJSONArray("positiontSearchDtos").getJSONObject(0);
        assertEquals(position, pos.getString("positionId"));
        assertEquals("1", pos.getString("exitPossibleQty"));

        server.setRate(2001, plus(ask, "0.500"));
        JSONObject exit = new JSONObject().put("positionId", position).put("inputOrderDtoOfFirst", new JSONObject()
                .put("orderSubId", Integer.toString(Codes.NORMAL)).put("orderQty", "1").put("orderType", Integer.toString(Codes.NARI)));
        String closeId = post("positionExitOrderService/executePositionExitOrder", new JSONObject().put("cancelOtherOrder", "0")
                .put("exitOrderDtos", new JSONArray().put(exit))).getJSONArray("orderIds").getString(0);
        nextLeg(closeId, Codes.FIN);
        assertEquals(0, post("positionSearchService/getPositionInfomationByCondition", new JSONObject())
                .getJSONArray("positiontSearchDtos").length());
        JSONObject account = post("accountReferenceService/getAccountInfo", new JSONObject()).getJSONObject("accountMarginInfoDto");
        assertEquals("1005000", account.getString("cashAmount"));
        JSONObject table = new JSONObject().put("pageRowSize", "20").put("pageIndex", "1");
        JSONArray deals = post("contractSearchService/getContractInfomationByCondition", new JSONObject().put("contractSearchConditionDto",
                new JSONObject().put("execDateTimeFrom", "2000.01.01.00.00.00").put("execDateTimeTo", "2100.01.01.00.00.00")
                        .put("tableResultConditionDto", table))).getJSONArray("contractSearchDtos");
        assertEquals(2, deals.length());
        assertEquals("5000", deals.getJSONObject(0).getString("settleProfitLoss"));
        assertEquals("50.0", deals.getJSONObject(0).getString("pipProfitLoss"));
    }

    @Test
    public void ifdExitWaitsForItsEntryAndFillsWhenTheRateCrosses() throws Exception {
        loginAndPush();
        String entry = plus(server.getAsk(2001), "-0.100");
        JSONObject exit = new JSONObject().put("orderSubId", Integer.toString(Codes.IFD2)).put("orderType", Integer.toString(Codes.SASI))
                .put("side", Integer.toString(Codes.SELL)).put("openClose", "2").put("pipSpread", "20")
                .put("orderExpireType", Integer.toString(Codes.GTC));
        String id = post("compositOrderService/executeCompositOrder", new JSONObject()
                .put("inputOrderDtoOfFirst", leg(Codes.IFD1, Codes.SASI, Codes.BUY, entry, ""))
                .put("inputOrderDtoOfSecond", exit)).getJSONArray("orderIds").getString(0);
        JSONArray working = post("orderSearchService/getOrderInfomationByCondition", new JSONObject()
                .put("orderSearchConditionDto", new JSONObject().put("orderStatus", "1"))).getJSONArray("orderSearchDtos");
        assertEquals(2, working.length());

        server.setRate(2001, plus(entry, "-0.010"));
        JSONObject active = nextLeg(id, Codes.ACTIVE_CHANGED);
        assertEquals(plus(entry, "0.200"), active.getString("p"));
        assertTrue(active.getString("pid").length() > 0);

        server.setRate(2001, plus(entry, "0.250"));
        assertEquals(plus(entry, "0.200"), nextLeg(id, Codes.FIN).getString("ep"));
        assertEquals(0, post("positionSearchService/getPositionInfomationByCondition", new JSONObject())
                .getJSONArray("positiontSearchDtos").length());
    }

    @Test
    public void businessRejectionsComeBackAsWarningCodes() throws Exception {
        session = login("secret1").getJSONObject("userInfoDto").getString("sessionId");
        JSONObject big = leg(Codes.NORMAL, Codes.NARI, Codes.BUY, "", "").put("orderQty", "100");
        JSONObject margin = post("normalOrderService/executeNormalOrder", new JSONObject().put("inputOrderDto", big));
        assertEquals("WCDA_ORDER_0101", margin.getString("result"));
        JSONObject above = leg(Codes.NORMAL, Codes.SASI, Codes.BUY, plus(server.getAsk(2001), "0.100"), "");
        assertEquals("WCDA_ORDER_0301", post("normalOrderService/executeNormalOrder", new JSONObject().put("inputOrderDto", above))
                .getString("result"));
        assertEquals("WCDA_ORDER_0201", post("orderDeleteService/executeOrderDelete", new JSONObject()
                .put("orderIds", new JSONArray().put("O999999"))).getString("result"));
    }

    @Test
    public void chartHistoryComesNewestFirstFromTheRatePath() throws Exception {
        JSONArray bars = post("chartService/getChartData", new JSONObject().put("companyId", "4").put("channel", "9")
                .put("locale", "1").put("symbolCode", "2001").put("chartType", "2").put("priceType", "BID").put("count", "30"))
                .getJSONArray("chartDataDtos");
        assertEquals(30, bars.length());
        assertEquals(server.getBid(2001), bars.getJSONObject(0).getString("close"));
        for (int i = 1; i < bars.length(); i++) {
            JSONObject b = bars.getJSONObject(i);
            assertTrue(b.getString("time").compareTo(bars.getJSONObject(i - 1).getString("time")) < 0);
            assertTrue(new BigDecimal(b.getString("high")).compareTo(new BigDecimal(b.getString("low"))) >= 0);
        }
    }
}
