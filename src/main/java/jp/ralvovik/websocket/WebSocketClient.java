/*
 * Builds and parses WebSocket frames over an already open connection. send() and every control
 * reply build a masked frame and offer it to sendQueue, which the writer drains on its own thread.
 * receive() reads frames from connection.input on the caller's thread and joins fragments until a
 * final one. readyState is shared between these threads: queuing a close frame moves it to
 * CLOSING, and close() sets it to CLOSED after stopping the writer and closing the connection.
 */
package jp.ralvovik.websocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A WebSocket client (RFC 6455) for text messages. The owner connects the socket, performs the
 * opening handshake and starts the writer; after that send() queues frames for the writer thread
 * and receive() reads on the caller's thread.
 */
public final class WebSocketClient {

    public enum ReadyState { CONNECTING, OPEN, CLOSING, CLOSED, FAILED }

    /**
     * The server closed the connection normally (no status, or status 1000).
     */
    public static class CloseFrameException extends IOException {
        public final String reason;

        public CloseFrameException(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    /**
     * The server closed the connection with an error status, or broke the protocol. The message is
     * the reason.
     */
    public static class ErrorFrameException extends IOException {
        public final int code;

        public ErrorFrameException(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;
    /**
     * No real frame can be empty, since even an empty payload gets a 2-byte header and a 4-byte
     * mask, so an empty array cannot be mistaken for a frame.
     */
    private static final byte[] STOP_MARK = new byte[0];

    /**
     * Volatile because it is read and written from the reader thread and from close().
     */
    public volatile ReadyState readyState = ReadyState.CLOSED;
    public final WebSocketConnection connection;
    public WebSocketWriter writer;
    /**
     * Unbounded, so offer never drops a frame.
     */
    public final BlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();
    // Extension bits (RSV1-3) set on every frame sent.
    private final byte flags;
    private final SecureRandom random = new SecureRandom();

    public WebSocketClient(String url, byte flags) {
        this.connection = new WebSocketConnection(url);
        // Masking with 0x70 keeps only the RSV bits, so a caller's value cannot alter FIN or the
        // opcode; for example 0xC1 becomes 0x40.
        this.flags = (byte) (flags & 0x70);
    }

    public void send(String text) {
        sendQueue.offer(frame(OP_TEXT, text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Blocks until the next complete message. Pings are answered with pongs on the way. A close
     * frame is answered, then reported as CloseFrameException or ErrorFrameException.
     */
    public String receive() throws IOException {
        // DataInputStream adds no buffering, so wrapping the stream anew on each call loses no
        // bytes between calls.
        DataInputStream in = new DataInputStream(connection.input);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        boolean inMessage = false;
        while (true) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            boolean fin = (b0 & 0x80) != 0;
            int opcode = b0 & 0x0F;
            // Server frames must never be masked.
            if ((b1 & 0x80) != 0) {
                throw protocolError("masked frame from server");
            }
            // Values 0 to 125 are the length itself; 126 means a 16-bit length follows and 127 a
            // 64-bit one, so 0x7E followed by 0x01 0x00 gives 256.
            long length = b1 & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            // readLong goes negative when the top bit is set, and anything above Integer.MAX_VALUE
            // cannot fit in one array.
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw protocolError("frame too large");
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);

            switch (opcode) {
                case OP_PING:
                    // The pong echoes the ping's payload and is sent by the writer thread.
                    sendQueue.offer(frame(OP_PONG, payload));
                    break;
                case OP_PONG:
                    break;
                case OP_CLOSE:
                    // onCloseFrame always throws, so this break is never reached.
                    onCloseFrame(payload);
                    break;
                case OP_TEXT:
                case OP_BINARY:
                    // Text and binary frames collect the same way, and the result is always
                    // decoded as UTF-8.
                    if (inMessage) {
                        throw protocolError("new message inside a fragmented message");
                    }
                    inMessage = true;
                    message.write(payload);
                    break;
                case OP_CONTINUATION:
                    if (!inMessage) {
                        throw protocolError("continuation without a message");
                    }
                    message.write(payload);
                    break;
                default:
                    throw protocolError("unknown opcode " + opcode);
            }
            // Control frames may arrive between fragments without ending the message: TEXT "ab"
            // without FIN, then PING, then CONTINUATION "c" with FIN, returns "abc".
            if (inMessage && fin && opcode != OP_PING && opcode != OP_PONG) {
                return new String(message.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }

    private void onCloseFrame(byte[] payload) throws IOException {
        int code = 0;
        String reason = "";
        if (payload.length >= 2) {
            // Big-endian status; a 1-byte body counts as no status, giving code 0.
            code = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
            reason = new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8);
        }
        // The close is echoed only while OPEN, with the code and no reason, so a close already
        // sent from here is not repeated.
        if (readyState == ReadyState.OPEN) {
            readyState = ReadyState.CLOSING;
            sendQueue.offer(frame(OP_CLOSE, closePayload(code, null)));
        }
        if (code == 0 || code == 1000) {
            throw new CloseFrameException(reason);
        }
        throw new ErrorFrameException(code, reason);
    }

    /**
     * Returns instead of throwing so that call sites can read "throw protocolError(...)"; while
     * OPEN it also queues a close with status 1002.
     */
    private ErrorFrameException protocolError(String reason) {
        if (readyState == ReadyState.OPEN) {
            readyState = ReadyState.CLOSING;
            sendQueue.offer(frame(OP_CLOSE, closePayload(1002, null)));
        }
        return new ErrorFrameException(1002, reason);
    }

    /**
     * Lets the writer finish the frames already queued, then closes the socket. Safe to call more
     * than once and from any thread; a receive() blocked on the socket fails at once.
     */
    public void close() {
        WebSocketWriter w;
        // The lock covers only the state check and the writer lookup; the join runs outside it.
        synchronized (this) {
            if (readyState == ReadyState.CLOSED && connection.socket == null) {
                return;
            }
            readyState = ReadyState.CLOSING;
            w = writer;
        }
        // A writer thread calling close on itself skips the join, which would only wait out the
        // timeout.
        if (w != null && w.thread != null && w.thread != Thread.currentThread()) {
            // Queued behind pending frames, so those are offered to the writer first.
            sendQueue.offer(STOP_MARK);
            try {
                // The writer gets at most one second; after that it is flagged and interrupted
                // whether or not it has finished.
                w.thread.join(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            w.running = false;
            w.thread.interrupt();
        }
        // Closing the connection is what makes a receive() blocked on the socket fail.
        connection.close();
        readyState = ReadyState.CLOSED;
    }

    /**
     * Sends a close frame, with no body when code is 0, and closes.
     */
    public void closeWithStatus(short code, String reason) {
        if (readyState == ReadyState.OPEN) {
            // Masking with 0xFFFF undoes the sign extension of the short, so (short) 0xFFFF
            // becomes 65535 instead of -1.
            sendQueue.offer(frame(OP_CLOSE, closePayload(code & 0xFFFF, reason)));
        }
        close();
    }

    private static byte[] closePayload(int code, String reason) {
        // Code 0 means an empty body, and any reason is dropped.
        if (code == 0) {
            return new byte[0];
        }
        byte[] text = (reason == null) ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[2 + text.length];
        // Big-endian, so 1000 is stored as 0x03 0xE8, followed by the reason in UTF-8.
        payload[0] = (byte) (code >> 8);
        payload[1] = (byte) code;
        System.arraycopy(text, 0, payload, 2, text.length);
        return payload;
    }

    /**
     * One final frame; client frames are always masked.
     */
    private byte[] frame(int opcode, byte[] payload) {
        int length = payload.length;
        // A 300-byte payload needs the 4-byte header: byte 1 is 0xFE, bytes 2 and 3 are 0x01 0x2C,
        // and the frame totals 4 + 4 + 300 = 308 bytes.
        int headerLength = (length < 126) ? 2 : (length <= 0xFFFF) ? 4 : 10;
        byte[] frame = new byte[headerLength + 4 + length];
        // FIN is always set, so every message goes out as one frame.
        frame[0] = (byte) (0x80 | flags | opcode);
        if (length < 126) {
            frame[1] = (byte) (0x80 | length);
        } else if (length <= 0xFFFF) {
            frame[1] = (byte) (0x80 | 126);
            frame[2] = (byte) (length >> 8);
            frame[3] = (byte) length;
        } else {
            frame[1] = (byte) (0x80 | 127);
            for (int i = 0; i < 8; i++) {
                // Length as 64-bit big-endian; the top four bytes are always zero because the
                // length is an int.
                frame[2 + i] = (byte) ((long) length >> (56 - 8 * i));
            }
        }
        byte[] mask = new byte[4];
        // Each frame draws a fresh random mask.
        random.nextBytes(mask);
        System.arraycopy(mask, 0, frame, headerLength, 4);
        for (int i = 0; i < length; i++) {
            // i & 3 cycles through the four mask bytes.
            frame[headerLength + 4 + i] = (byte) (payload[i] ^ mask[i & 3]);
        }
        return frame;
    }
}
