/*
 * Holds one WebSocket's URL and, once the owner has connected, its socket and streams, and checks
 * the server's side of the opening handshake. acceptKeyFor derives the value the server must echo
 * from the client's key. readHandshakeResponse compares the server's header against that value
 * while reading the response straight off the socket stream, one line at a time through readLine,
 * so the stream is left at the first frame byte. close clears the socket field before closing it,
 * so a second call does nothing.
 */
package jp.ralvovik.websocket;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The transport of one WebSocket: the URL, the socket and its streams. The owner opens the socket
 * and writes the opening request; this class checks the server's answer.
 */
public final class WebSocketConnection {

    /**
     * Group 1 is the scheme (ws or wss), group 2 the host, group 3 the port or null, and group 4
     * the path, which may be empty.
     */
    public static final Pattern URL_PATTERN = Pattern.compile("^(wss?)://([^/:]+)(?::(\\d+))?(.*)$");

    /**
     * Fixed GUID that the WebSocket protocol appends to the client's key before hashing; the
     * server does the same, so both sides must use exactly this text.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    public final String url;
    public Socket socket;
    public InputStream input;
    public OutputStream output;

    public WebSocketConnection(String url) {
        this.url = url;
    }

    /**
     * The Sec-WebSocket-Accept value a server must answer for the given Sec-WebSocket-Key.
     */
    public static String acceptKeyFor(String key) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The hash is over the US-ASCII bytes of key then GUID. NO_WRAP keeps the Base64
            // result free of line breaks, which the exact string comparison needs.
            byte[] digest = sha1.digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the response head up to the blank line, byte by byte so that no frame data after it is
     * consumed. Anything but status 101 with the expected accept value fails the handshake.
     */
    public static void readHandshakeResponse(InputStream in, String expectedAccept) throws IOException {
        String statusLine = readLine(in);
        // A limit of 3 keeps a reason phrase with spaces in one piece: "HTTP/1.1 101 Switching
        // Protocols" splits into "HTTP/1.1", "101" and "Switching Protocols".
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("101")) {
            throw new IOException("websocket: handshake failed : " + statusLine);
        }
        String accept = null;
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            // Header names are case-insensitive, so they are lower-cased with a fixed locale. If
            // the header appears twice, the last value wins.
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            if (name.equals("sec-websocket-accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        if (accept == null || !accept.equals(expectedAccept)) {
            throw new IOException("websocket: invalid Sec-WebSocket-Accept : " + accept);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reading single bytes stops right after the LF, so frame bytes that follow stay in the
        // stream. CR bytes are dropped wherever they appear, not only before the LF.
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException("websocket: connection closed during handshake");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public void close() {
        // Taking the field and nulling it first means that a repeated call closes nothing. Errors
        // while closing are ignored.
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
