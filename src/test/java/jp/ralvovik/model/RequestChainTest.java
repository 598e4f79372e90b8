/*
 * Exercises Generator.OutputHolder and WebClient.postAsync. A value pushed before any stage is
 * attached must still reach stages added later, and a reply that is HTML, or JSON without a
 * result, must reach the consumer as a WebClient.WebError. The HTTP test runs a local com.sun
 * HttpServer and hands postAsync a queue as its executor, so the settling task runs on the test
 * thread, where its outcome can be checked.
 */
package jp.ralvovik.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The chain every request's answer travels through: values that come before their stage is
 * attached, and answers that the server gets wrong.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestChainTest {

    @Test
    public void aValueThatComesBeforeItsStageIsDeliveredWhenTheStageIsAttached() {
        Object[] got = new Object[2];
        Generator.OutputHolder done = new Generator.OutputHolder();
        done.pushValue(null);
        // The callback runs as soon as it is attached, since got[0] is checked with no waiting.
        done.head.thenApply(value -> got[0] = "completed");
        assertEquals("completed", got[0]);

        Generator.OutputHolder chained = new Generator.OutputHolder();
        chained.pushValue(1);
        // Each stage receives the previous stage's result, so 1 becomes 2.
        chained.head.thenApply(value -> (Integer) value + 1).thenApply(value -> got[1] = value);
        assertEquals(2, got[1]);
    }

    @Test
    public void anAnswerThatIsNotJsonOrHasNoResultSettlesAsAnError() throws Exception {
        // Port 0 asks the OS for a free port. The handler answers 200 with HTML on /html and with
        // an empty JSON object everywhere else.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/html") ? "<html></html>" : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            for (String path : new String[]{"/html", "/noResult"}) {
                URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
                BlockingQueue<Runnable> settled = new LinkedBlockingQueue<>();
                Object[] got = new Object[1];
                // settled::add queues the settling task instead of running it, so the consumer is
                // set after postAsync returns and before the task runs.
                WebClient.postAsync(new WebClient.WebRequest(path, url), settled::add, 0).consumer = value -> got[0] = value;
                // Waits up to 10 s for the reply to be processed; null means nothing was queued in
                // time.
                Runnable task = settled.poll(10, TimeUnit.SECONDS);
                assertNotNull(path + " is settled", task);
                task.run();
                assertTrue(path, got[0] instanceof WebClient.WebError);
            }
        } finally {
            // Stops the server even when an assertion fails, which frees the port.
            server.stop(0);
        }
    }
}
