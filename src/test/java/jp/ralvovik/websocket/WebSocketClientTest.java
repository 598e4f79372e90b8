/*
 * Tests WebSocketClient against a Java-WebSocket server on loopback. open() connects by hand: it
 * fills the connection's socket and streams, sends the upgrade request, reads the reply and starts
 * the writer on sendQueue. From then on, send, receive and closing run through the client itself.
 * Each echo follows a ping, so receive must get past control frames to return the text.
 */
package jp.ralvovik.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebSocketClientTest {

    /** Answers each text with a ping and "echo:" + text; "close" makes it close with status 4001. */
    static final class EchoServer extends WebSocketServer {
        /**
         * Released by onStart; startServer waits on it so that no test connects before the server
         * listens.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Released in onClose after it stores the code and reason, which the tests read only after
         * awaiting this latch.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        volatile int closeCode;
        volatile String closeReason;

        EchoServer() {
            // Port 0 lets the system pick a free port; open() builds its URL from getPort.
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (message.equals("close")) {
                conn.close(4001, "rejected");
                return;
            }
            conn.sendPing();
            conn.send("echo:" + message);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closeCode = code;
            closeReason = reason;
            closed.countDown();
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private EchoServer server;

    @Before
    public void startServer() throws Exception {
        server = new EchoServer();
        server.start();
        assertTrue(server.started.await(5, TimeUnit.SECONDS));
    }

    @After
    public void stopServer() throws Exception {
        // Gives close handshakes that are still running up to 1000 ms before the connections are
        // dropped.
        server.stop(1000);
    }

    /** Connects and performs the opening handshake the way PushClient does, then starts the writer. */
    private WebSocketClient open() throws Exception {
        WebSocketClient ws = new WebSocketClient("ws://127.0.0.1:" + server.getPort() + "/push-server-ws/wsock", (byte) 0);
        WebSocketConnection connection = ws.connection;
        Matcher m = WebSocketConnection.URL_PATTERN.matcher(connection.url);
        assertTrue(m.find());
        connection.socket = new Socket();
        connection.socket.connect(new InetSocketAddress(m.group(2), Integer.parseInt(m.group(3))), 3000);
        // A read blocked for more than 5000 ms throws, so a missing reply or frame fails the test
        // instead of hanging it.
        connection.socket.setSoTimeout(5000);
        connection.input = connection.socket.getInputStream();
        connection.output = connection.socket.getOutputStream();
        // acceptKeyFor derives the expected accept value from this fixed key, and that value is
        // handed to readHandshakeResponse.
        String key = "dGhlIHNhbXBsZSBub25jZQ==";
        // Never closed: closing it would close the socket's output stream, and with it the socket.
        Writer writer = new OutputStreamWriter(connection.output);
        writer.write("GET " + m.group(4) + " HTTP/1.1\r\n");
        writer.write("Host: " + m.group(2) + "\r\n");
        writer.write("Upgrade: websocket\r\n");
        writer.write("Connection: Upgrade\r\n");
        writer.write("Sec-WebSocket-Key: " + key + "\r\n");
        writer.write("Sec-WebSocket-Version: 13\r\n\r\n");
        // Without flush the request may stay buffered in the writer, and the handshake read then
        // times out.
        writer.flush();
        WebSocketConnection.readHandshakeResponse(connection.input, WebSocketConnection.acceptKeyFor(key));
        ws.readyState = WebSocketClient.ReadyState.OPEN;
        ws.writer = new WebSocketWriter(connection.output, ws.sendQueue);
        // Written before start(), so the new thread sees it as true.
        ws.writer.running = true;
        ws.writer.thread = new Thread(ws.writer);
        ws.writer.thread.start();
        return ws;
    }

    @Test(timeout = 20000)
    public void exchangesTextAcrossPingsAndClosesWithStatus() throws Exception {
        WebSocketClient ws = open();

        ws.send("hello");
        assertEquals("echo:hello", ws.receive());

        // Longer than 65535 bytes: both sides use the 64-bit length form.
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 70000; i++) {
            big.append((char) ('a' + i % 26));
        }
        ws.send(big.toString());
        assertEquals("echo:" + big, ws.receive());

        ws.closeWithStatus((short) 1000, "done");
        assertTrue(server.closed.await(5, TimeUnit.SECONDS));
        assertEquals(1000, server.closeCode);
        assertEquals("done", server.closeReason);
        assertEquals(WebSocketClient.ReadyState.CLOSED, ws.readyState);
    }

    @Test(timeout = 20000)
    public void serverCloseWithErrorStatusIsReportedAsErrorFrame() throws Exception {
        WebSocketClient ws = open();

        ws.send("close");
        try {
            ws.receive();
            fail("expected the close to be reported");
        } catch (WebSocketClient.ErrorFrameException e) {
            assertEquals(4001, e.code);
            assertEquals("rejected", e.getMessage());
        } finally {
            // Runs even when an assertion above fails, so the client is always closed.
            ws.close();
        }
        // The client answered the close, so the server saw a clean closing handshake.
        assertTrue(server.closed.await(5, TimeUnit.SECONDS));
        assertEquals(4001, server.closeCode);
    }
}
