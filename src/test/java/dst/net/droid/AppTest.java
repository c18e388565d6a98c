/*
 * Shared setup for Robolectric tests that drive the real screens against a local MockWebServer.
 * Before each test, a dispatcher records every request and answers it by its short name, trying
 * answers (computed) before replies (fixed), with 404 when neither has an entry. The device id and
 * the app's server settings are set so that the app's calls reach that server. Helpers serve a
 * standard start-up, start the launcher, open a table up to the register, and step from a screen
 * to the one it started. Background work is awaited by idling the main looper in waitFor until a
 * condition holds.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a POS server of the test's own (mockwebserver) at the configured address,
 * answering each path from a reply table and recording what it received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A new server is created for each test and gets a free port when started.
     */
    protected MockWebServer server;
    /** Replies by path without the /dstwcf/ prefix or trailing slash, e.g. "GetFreezeOrder". */
    protected final Map<String, String> replies = new HashMap<>();
    /** Replies worked out from the request, tried before {@link #replies}. */
    protected final Map<String, Function<RecordedRequest, String>> answers = new HashMap<>();
    /**
     * The list is written from the server's thread and read from the test's thread, so every
     * access locks on the list itself.
     */
    protected final List<RecordedRequest> received = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request is recorded before the reply is chosen, so calls answered with 404
                // can still be checked through requests().
                synchronized (received) {
                    received.add(request);
                }
                // Both maps are read at request time, so a test may fill them after the server has
                // started.
                Function<RecordedRequest, String> answer = answers.get(name(request));
                String reply = answer != null ? answer.apply(request) : replies.get(name(request));
                // A missing reply becomes a 404 instead of an empty body, so a call the test did
                // not prepare shows up as a failed request.
                return reply == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(reply);
            }
        });
        server.start();
        // A device has an ANDROID_ID, which the app sends as deviceid; Robolectric's is unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
        // The port is only known after start(), so the address is set last.
        setServerAddress("127.0.0.1", server.getPort());
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /** Points the app's settings and its current URL at host:port. */
    protected static void setServerAddress(String host, int port) {
        // ip and ipsec both point at the host, so either address the app uses reaches the test
        // server. commit writes synchronously, so the values are in place before the next step.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ip", host).putString("ipsec", host).putString("port", String.valueOf(port)).commit();
        Parameters.WCFIp = host;
        Parameters.WCFPort = String.valueOf(port);
        // The static fields are set besides the preferences, so code that reads Parameters
        // directly also uses this address.
        Parameters.WcfUrl = "http://" + host + ":" + port + "/dstwcf/";
    }

    /**
     * The licensed start-up a POS server answers: configuration, three courses, two employees (the
     * second needs password 1234 to cancel a sale, permission 44), a folder tree with three articles
     * and two currencies.
     */
    protected void serveStartUp() {
        replies.put("StartApplication", "1");
        replies.put("CheckPassword", "true");
        replies.put("ReadConfiguration", "{\"AccesMode\":true,\"CurrencySymbol\":\"$\",\"CurrencyDecimals\":2,"
                + "\"CurrentCashMethod\":\"CASH\",\"VatIncluded\":true,\"DinnerPassActive\":true,"
                + "\"CancelPredefinedTexts\":[\"Wrong order\",\"Customer left\"],\"InvitePredefinedTexts\":[\"Regular\"]}");
        replies.put("ReadDinnerPassNames", "[\"Starter\",\"Main\",\"Dessert\",\"\",\"\",\"\",\"\",\"\"]");
        replies.put("ReadDinnerPassPlates", "[0,1,2,0,0,0,0,0]");
        replies.put("CheckToLoadImages", "false");
        replies.put("GetEmployees", "[{\"Number\":1,\"Image\":\"\",\"EmployeeNotPermissions\":[]},"
                + "{\"Number\":2,\"Image\":\"\",\"EmployeeNotPermissions\":[{\"Permission\":44,\"NeedPassword\":true,"
                + "\"Password\":\"1234\",\"Type\":1,\"RightGroup\":0}]}]");
        replies.put("GetShortCuts", "[]");
        replies.put("GetModifierLists", "[]");
        replies.put("GetOptionLists", "[]");
        // Folder -1 is the root and holds folder 10 and Coffee. Folder 10 holds Water and Juice.
        // Any other folder is empty.
        answers.put("GetArticleFolder", r -> "-1".equals(r.getRequestUrl().queryParameter("folder"))
                ? "[{\"Number\":10,\"IsFolder\":true,\"Description1\":\"Drinks\"" + LOOK + "},"
                + article(1, "Coffee", 1.5) + "]"
                : "10".equals(r.getRequestUrl().queryParameter("folder"))
                ? "[" + article(2, "Water", 2.0) + "," + article(3, "Juice", 2.5) + "]" : "[]");
        replies.put("GetCurrencyList", "[{\"Code\":\"EUR\",\"Description\":\"Euro\",\"AbbrSymbol\":\"E\",\"Rate\":1.0,\"Decimals\":2},"
                + "{\"Code\":\"USD\",\"Description\":\"Dollar\",\"AbbrSymbol\":\"$\",\"Rate\":1.1,\"Decimals\":2}]");
    }

    /** The rest of a node's face as the server sends it: descriptions 2 to 4 and its colours. */
    protected static final String LOOK = ",\"Description2\":\"\",\"Description3\":\"\",\"Description4\":\"\","
            + "\"BackColor\":\"#FFFFFF\",\"TextColor\":\"#000000\"";

    /** An article node of the catalogue, priced on tariff 1. */
    protected static String article(int number, String name, double price) {
        // Example: article(1, "Coffee", 1.5) gives number 1, Description1 Coffee, the LOOK fields,
        // Price 1.5, one tariff entry at 1.5, and empty option and modifier lists.
        return "{\"Number\":" + number + ",\"Description1\":\"" + name + "\"" + LOOK + ",\"Price\":" + price
                + ",\"Tar\":[{\"Number\":1,\"Price\":" + price + "}],\"ChildOptions\":[],\"ChildModifiers\":[]}";
    }

    /** Starts the app's launcher screen against the test's server and waits until it is connected. */
    protected MainActivity startApp() {
        // The static image map is cleared so images loaded by an earlier test in the same process
        // do not carry over.
        Employee.EmployeeImageMap = null;
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button start = act.findViewById(R.id.btnStart);
        // The start button being visible and enabled is taken as the sign that the start-up calls
        // have finished.
        waitFor(() -> start.getVisibility() == View.VISIBLE && start.isEnabled());
        return act;
    }

    /** Builds and starts the screen that {@code from} started last, with the Intent it was given. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity also removes the intent from Robolectric's queue, so each call
        // moves one screen on.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the whole start sequence up to a resumed and visible screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Logs in (as SelectEmployeeAct leads on) and opens table {@code number} on the number tab, as
     * the waiter does: the register comes up with the given lines (a JSON list) on tariff 1.
     */
    protected ShowRegisterAct openTable(int number, String lines) {
        return next(openTables(number, lines), ShowRegisterAct.class);
    }

    /** The table screen of {@link #openTable}, once it has started the register. */
    protected SelectTableNumberAct openTables(int number, String lines) {
        // The standard start-up is served only when the test has not set its own StartApplication
        // reply. The putIfAbsent calls below likewise keep any lines or state the test prepared.
        if (!replies.containsKey("StartApplication")) serveStartUp();
        startApp();
        replies.put("SelectTableToSale", "{\"Number\":" + number + ",\"Tariff\":1,\"SubOrder\":0,\"SerialIdOk\":true}");
        replies.putIfAbsent("GetFreezeOrder", lines);
        replies.putIfAbsent("GetFreezeOrderState", "{\"TableName\":\"\",\"TableMembers\":2}");
        replies.putIfAbsent("GetQuantityAll", "[]");
        // Table mode, order type and customer are reset, so values left by an earlier test in the
        // preferences or static fields do not change this run.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("tablemode", 0).commit();
        AndroidOperations.OrderType = 0;
        AndroidOperations.CurrentCustomer = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTableNumberAct.class).putExtra("caller", 0);
        SelectTableNumberAct tables = Robolectric.buildActivity(SelectTableNumberAct.class, intent).setup().get();
        ((TextView) tables.findViewById(R.id.textTableNumber)).setText(String.valueOf(number));
        // The accept tap leads to server calls. waitFor idles the looper until the table screen
        // has started its next screen.
        tables.findViewById(R.id.buttonAcceptTable).performClick();
        // peek, not get, leaves the intent in the queue for the next() call in openTable.
        waitFor(() -> shadowOf(tables).peekNextStartedActivity() != null);
        return tables;
    }

    /** The message of the dialog shown last, or null when none shows. */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that is no longer showing counts as none, so the message of an earlier, closed
        // dialog is not returned.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for the next screen started for a result and takes it off both of Robolectric's lists. */
    protected static IntentForResult nextStarted(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // Dropping the plain entry first keeps a later next(from, type) from seeing this screen
        // again.
        shadowOf(from).getNextStartedActivity();
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** Builds the screen {@code from} started next, checking its type and request code. */
    protected static <T extends Activity> T next(Activity from, Class<T> type, int requestCode) {
        IntentForResult started = nextStarted(from);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** A line as GetFreezeOrder sends it, in course 1; {@code more} adds fields. */
    protected static String line(int id, int article, String description, double quantity, double price, String more) {
        // Example: line(1, 2, "Water", 2.0, 2.0, "") gives IdLine 1, article 2, quantity 2.0,
        // price 2.0, course 1, PromoHeader -1 and empty modifiers and options. A non-empty more
        // must start with a comma.
        return "{\"IdLine\":" + id + ",\"Article\":" + article + ",\"Description\":\"" + description + "\",\"Quantity\":"
                + quantity + ",\"Price\":" + price + ",\"CourseNumber\":1,\"PromoHeader\":-1,\"Modifiers\":[],\"Options\":[]"
                + more + "}";
    }

    /** A port on this machine where nothing listens. */
    protected static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, and the socket closes on return, so nothing
        // listens there afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Every path is expected to start with /dstwcf/, as WcfUrl does. Example:
     * "/dstwcf/GetFreezeOrder/?x=1" loses the prefix, then the query, then one trailing slash, and
     * becomes "GetFreezeOrder".
     */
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
        // The matches are copied under the lock, so the caller can iterate while the server is
        // still recording.
        synchronized (received) {
            for (RecordedRequest r : received)
                if (name(r).equals(path)) list.add(r);
        }
        return list;
    }

    /** Runs the main looper until the condition holds (background threads post to it), or fails. */
    protected static void waitFor(BooleanSupplier condition) {
        // The wait gives up after 15 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs every task already posted to the main looper, including tasks that
            // background threads posted since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                // The short sleep gives background threads time to finish their work between
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
