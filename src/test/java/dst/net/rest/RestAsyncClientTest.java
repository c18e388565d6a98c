/*
 * Robolectric tests that call RestAsyncClient's webGet and webInvoke against the mock server from
 * AppTest and check both what the server received and what the callback got. Each test sets a
 * reply for one method name, starts the call, waits until the callback has written to the shared
 * results list, then inspects the recorded request. Turning each callback into a string lets a
 * single equals check cover the result text, the object passed back and the number of calls.
 */
package dst.net.rest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.gson.JsonParser;

import dst.net.droid.AppTest;
import dst.net.droid.Parameters;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RestAsyncClientTest extends AppTest {

    private Activity act;
    /**
     * Filled by the callback, one entry per call and in order; JUnit makes a new test instance per
     * test method, so each test starts with it empty.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * Writes "ok <result> <objectReturn>" or "failure", so the tag given to webGet or webInvoke
     * shows up as the last word of an ok entry.
     */
    private final RestAsyncClient.CallbackResult callback = new RestAsyncClient.CallbackResult() {
        @Override
        public void CallbackOk(String result, Object objectReturn) {
            results.add("ok " + result + " " + objectReturn);
        }

        @Override
        public void CallbackFailure() {
            results.add("failure");
        }
    };

    @Before
    public void startActivity() {
        // The client is handed this Activity, and the error test needs it to host the AlertDialog.
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * LinkedHashMap keeps a before b, which the exact query string checked in the GET test depends
     * on; the value "x y" checks how a space is encoded.
     */
    private static Map<String, String> params() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("a", "1");
        p.put("b", "x y");
        return p;
    }

    @Test
    public void getSendsQueryAndHandsBackText() {
        replies.put("GetX", "[1,2]");
        new RestAsyncClient(Parameters.WcfUrl).webGet("GetX", params(), callback, act, "tag");
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("ok [1,2] tag"), results);
        RecordedRequest r = requests("GetX").get(0);
        assertEquals("GET", r.getMethod());
        // The space in "x y" arrives form-encoded as +, and the parameters come in the map's
        // insertion order.
        assertEquals("/dstwcf/GetX?a=1&b=x+y", r.getPath());
    }

    @Test
    public void postSendsJsonBodyAndHandsBackText() {
        replies.put("SetX", "true");
        new RestAsyncClient(Parameters.WcfUrl).webInvoke("SetX", params(), callback, act, "tag");
        waitFor(() -> !results.isEmpty());
        assertEquals(List.of("ok true tag"), results);
        RecordedRequest r = requests("SetX").get(0);
        assertEquals("POST", r.getMethod());
        assertTrue(r.getHeader("Content-Type").startsWith("application/json"));
        // Comparing parsed JSON trees makes the check independent of key order and whitespace in
        // the body.
        assertEquals(JsonParser.parseString("{\"a\":\"1\",\"b\":\"x y\"}"), JsonParser.parseString(r.getBody().readUtf8()));
    }

    @Test
    public void serverErrorShowsDialogThenCallsFailure() {
        // Every request now gets a 500 with body "boom", whatever the path, instead of the reply
        // set for it.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500).setBody("boom");
            }
        });
        // Uses the overload without a tag.
        new RestAsyncClient(Parameters.WcfUrl).webInvoke("SetX", params(), callback, act);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error in JSON. Contact your dealer", shadowOf(dialog).getMessage().toString());
        // The failure callback must not run while the dialog is still open.
        assertTrue(results.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets whatever the click posted to the main thread run before the
        // check, which is when CallbackFailure is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failure"), results);
    }
}
