/*
 * Drives PaytefStuff through a whole card sale against a local MockWebServer that answers like the
 * pinpad. The dispatcher records each request's path and JSON body in order, then answers by path.
 * Its poll counter makes the first poll report "inProgress" and every later poll a finished,
 * approved sale. The test calls Connect, Start and Poll twice in that order, checks the parsed
 * replies, and then checks the recorded paths and bodies against what PaytefStuff sent.
 */
package dst.net.droid;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaytefStuffTest {

    /**
     * Started before each test and shut down after it, so every test gets a fresh server with
     * empty logs.
     */
    private final MockWebServer pinpad = new MockWebServer();
    /**
     * Request paths in arrival order; the test compares the whole list, so any extra or missing
     * call fails it.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * Parsed request bodies, kept index-aligned with paths so bodies.get(i) belongs to
     * paths.get(i).
     */
    private final List<JsonObject> bodies = new ArrayList<>();
    /**
     * Number of polls answered so far; the reply to the first poll depends on it being 0.
     */
    private int polls;

    @Before
    public void startPinpad() throws IOException {
        pinpad.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                paths.add(request.getPath());
                // Every request must carry a JSON object body, the status and poll calls included,
                // or parsing fails inside the dispatcher.
                bodies.add(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject());
                switch (request.getPath()) {
                    case "/pinpad/status":
                        return new MockResponse().setBody("{\"result\":{\"success\":true}}");
                    case "/transaction/start":
                        return new MockResponse().setBody("{\"info\":{\"started\":true}}");
                    case "/transaction/poll":
                        // The post-increment compares the old value, so only the first poll (polls
                        // 0 → 1) gets "inProgress" and the second and later polls get the finished
                        // result with operation 7 and both receipts.
                        return new MockResponse().setBody(polls++ == 0
                                ? "{\"info\":{\"transactionStatus\":\"inProgress\"}}"
                                : "{\"info\":{\"transactionStatus\":\"finished\"},\"result\":{\"approved\":true,"
                                + "\"paytefOperationNumber\":7,\"receipts\":{\"clientReceipt\":\"SALE 0.29\","
                                + "\"merchantReceipt\":\"SALE 0.29 M\"}}}");
                    default:
                        // Any path PaytefStuff is not expected to call gets a 404.
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        // PaytefStuff is built with no arguments, so the test relies on it reaching this fixed
        // loopback address and port on its own.
        pinpad.start(InetAddress.getByName("127.0.0.1"), 8887);
    }

    @After
    public void stopPinpad() throws IOException {
        pinpad.shutdown();
    }

    @Test
    public void connectStartAndPollUntilApproved() throws IOException {
        PaytefStuff paytef = new PaytefStuff();
        assertTrue(paytef.Connect().result.success);
        assertTrue(paytef.Start(0.29).info.started);

        PaytefStuff.TransactPollResponse poll = paytef.Poll();
        assertEquals("inProgress", poll.info.transactionStatus);
        assertNull(poll.result);
        poll = paytef.Poll();
        assertTrue(poll.result.approved);
        assertEquals(7, poll.result.paytefOperationNumber);
        assertEquals("SALE 0.29", poll.result.receipts.clientReceipt);
        assertEquals("SALE 0.29 M", poll.result.receipts.merchantReceipt);

        // Two polls are expected because the first one came back "inProgress".
        assertEquals(List.of("/pinpad/status", "/transaction/start", "/transaction/poll", "/transaction/poll"), paths);
        assertEquals("*", bodies.get(0).get("pinpad").getAsString());
        JsonObject start = bodies.get(1);
        assertEquals(29, start.get("requestedAmount").getAsInt()); // 0.29 * 100 is 28.999..., rounded
        assertEquals("sale", start.get("opType").getAsString());
        assertEquals("*", start.get("pinpad").getAsString());
        assertEquals("polling", start.getAsJsonObject("executeOptions").get("method").getAsString());
        assertFalse(start.get("requireConfirmation").getAsBoolean());
        assertEquals("*", bodies.get(2).get("pinpad").getAsString());
    }
}
