package dst.net.droid;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a POS server of the test's own (mockwebserver) at the configured address,
 * answering each path from a reply table and recording what it received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MockWebServer server;
    /** Replies by path without the /dstwcf/ prefix or trailing slash, e.g. "GetFreezeOrder". */
    protected final Map<String, String> replies = new HashMap<>();
    protected final List<RecordedRequest> received = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (received) {
                    received.add(request);
                }
                String reply = replies.get(name(request));
                return reply == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(reply);
            }
        });
        server.start();
        setServerAddress("127.0.0.1", server.getPort());
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /** Points the app's settings and its current URL at host:port. */
    protected static void setServerAddress(String host, int port) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ip", host).putString("ipsec", host).putString("port", String.valueOf(port)).commit();
        Parameters.WCFIp = host;
        Parameters.WCFPort = String.valueOf(port);
        Parameters.WcfUrl = "http://" + host + ":" + port + "/dstwcf/";
    }

    /** A port on this machine where nothing listens. */
    protected static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    protected static String name(RecordedRequest request) {
        String path = request.getPath();
        path = path.substring("/dstwcf/".length());
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The requests received for a path, in order. */
    protected List<RecordedRequest> requests(String path) {
        List<RecordedRequest> list = new ArrayList<>();
        synchronized (received) {
            for (RecordedRequest r : received)
                if (name(r).equals(path)) list.add(r);
        }
        return list;
    }

    /** Runs the main looper until the condition holds (background threads post to it), or fails. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
