/*
 * Drains the shared queue on its own thread, writing and flushing each frame in queue order, so
 * one frame is fully sent before the next is taken. The loop ends on the empty stop mark, on an
 * interrupt or on a write error, and then clears running. running must be set to true before the
 * thread starts, or the loop never runs.
 */
package jp.ralvovik.websocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;

/**
 * Writes the queued frames to the socket on its own thread, so senders never block on the
 * network. An empty frame in the queue is the stop mark: the frames queued before it are written
 * first.
 */
public final class WebSocketWriter implements Runnable {

    public volatile boolean running;
    public Thread thread;
    private final OutputStream output;
    private final BlockingQueue<byte[]> queue;

    public WebSocketWriter(OutputStream out, BlockingQueue<byte[]> queue) {
        this.output = out;
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            while (running) {
                byte[] frame = queue.take();
                if (frame.length == 0) {
                    break;
                }
                output.write(frame);
                output.flush();
            }
        } catch (InterruptedException | IOException e) {
            // the socket is gone or the client is closing; nothing more can be sent
        }
        running = false;
    }
}
