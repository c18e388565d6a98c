/*
 * Drives the app's start-up and log-in screens under Robolectric against the scripted server that
 * AppTest provides. Each test fills `replies` with the JSON a service should answer, builds an
 * activity and clicks its views. Robolectric only records the intents an activity starts, so each
 * test passes the result back to the caller by hand with receiveResult. Recorded requests are then
 * checked by service name and query parameter. The tests also set static state on Parameters and
 * AndroidOperations directly. The permission tests collect CheckPermission's verdicts through the
 * `record` callback, in the order they arrive.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Configuration, exit, both log-in screens and the permission check. */
public class LoginJobsTest extends AppTest {

    /** Employee 2 needs password 1234 and the server's role check (group 5) to cancel a sale, and may not invite. */
    private static final String ROLE_EMPLOYEES = "[{\"Number\":1,\"Image\":\"\",\"EmployeeNotPermissions\":[]},"
            + "{\"Number\":2,\"Image\":\"\",\"EmployeeNotPermissions\":["
            + "{\"Permission\":44,\"NeedPassword\":true,\"Password\":\"1234\",\"Type\":3,\"RightGroup\":5},"
            + "{\"Permission\":45,\"NeedPassword\":false,\"Password\":\"\",\"Type\":1,\"RightGroup\":0}]}]";

    /** What a permission check answered its caller, in order. */
    private final List<String> answers = new ArrayList<>();
    /**
     * The callback appends instead of asserting, so a test can check both that a verdict came and
     * its order: two checks followed by a refusal give ["ok", "not ok"].
     */
    private final AndroidOperations.PermissionResult record = new AndroidOperations.PermissionResult() {
        public void Ok() { answers.add("ok"); }
        public void NotOk() { answers.add("not ok"); }
    };

    /**
     * This is a SelectEmployee reply for employee 2. Tests make variants by string replacement,
     * for example HotelOk true to reach the rooms screen, so the exact text "HotelOk":false must
     * stay in it.
     */
    private static final String ANNA = "{\"Result\":2,\"Description\":\"Anna\",\"SerialIdOk\":true,\"HotelOk\":false}";

    @Test
    public void configurationIsSavedAndReadBackOnTheReload() throws Exception {
        serveStartUp();
        // Nothing listens on this port, so the first start-up fails and the main screen shows no
        // connection. The configuration screen later enters the mock server's real port.
        setServerAddress("127.0.0.1", freePort());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = main.findViewById(R.id.textViewMainState);
        // Waiting for the no-connection text makes sure the failed start-up has finished before
        // Config is clicked.
        waitFor(() -> main.getString(R.string.MainActivityNoConnect).equals(state.getText().toString()));

        main.findViewById(R.id.btnConfig).performClick();
        // Config first asks for the access password. The request code and action extra checked
        // here are what the main screen relies on to recognise that answer.
        IntentForResult ask = nextStarted(main);
        assertEquals(2, ask.requestCode);
        assertEquals(999, ask.intent.getIntExtra("action", 0));
        RequestAccessPasswordAct pwd = Robolectric.buildActivity(RequestAccessPasswordAct.class, ask.intent).setup().get();
        TextView pwdText = pwd.findViewById(R.id.pwdTxtPwd);
        pwdText.setText("1234");
        pwd.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        // A refused password shows a dialog but leaves the screen open, so the user can retry in
        // the same activity with the second text.
        assertEquals(pwd.getString(R.string.WrongPassword), dialogMessage());
        assertFalse(pwd.isFinishing());
        pwdText.setText("masterkey");
        pwd.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());

        // The main screen opens Configuration only on the password screen's OK result, so
        // nextStarted finds nothing until this result is passed back.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(pwd).getResultIntent());
        IntentForResult conf = nextStarted(main);
        assertEquals(Configuration.class.getName(), conf.intent.getComponent().getClassName());
        assertEquals(1, conf.requestCode);
        Configuration config = Robolectric.buildActivity(Configuration.class, conf.intent).setup().get();
        // The IP field is filled from the address stored by setServerAddress, which shows that
        // Configuration reads the saved settings.
        assertEquals("127.0.0.1", ((TextView) config.findViewById(R.id.confTextIP)).getText().toString());
        ((TextView) config.findViewById(R.id.confTextPort)).setText(String.valueOf(server.getPort()));
        ((TextView) config.findViewById(R.id.confTextFontSize)).setText("20");
        ((TextView) config.findViewById(R.id.confTextColumns)).setText("6");
        ((TextView) config.findViewById(R.id.confTextTimeOut)).setText("9");
        // The checkbox is toggled once, and the reload below must read ShowGoButton back as true.
        config.findViewById(R.id.confCheckShowGoButton).performClick();
        config.findViewById(R.id.confAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());

        // Zeroing these statics first means the values asserted after the reload can only come
        // from reading the saved configuration again.
        Parameters.SizeFont = 0;
        Parameters.ArticleColumns = 0;
        Parameters.WcfTimeOut = 0;
        Parameters.ShowGoButton = false;
        // Configuration's OK result makes the main screen reload, and this time it reaches the
        // mock server on its real port.
        shadowOf(main).receiveResult(conf.intent, Activity.RESULT_OK, null);
        Button start = main.findViewById(R.id.btnStart);
        waitFor(start::isEnabled);
        assertEquals(main.getString(R.string.MainActivityConnect), state.getText().toString());
        assertEquals(1, requests("StartApplication").size());
        assertEquals(20, Parameters.SizeFont);
        assertEquals(6, Parameters.ArticleColumns);
        // The time-out is entered in seconds and kept in milliseconds: 9 × 1000 = 9000.
        assertEquals(9000, Parameters.WcfTimeOut);
        assertTrue(Parameters.ShowGoButton);
    }

    @Test
    public void disconnectOrBackTwiceCallsExitApplication() {
        // ExitApplication is not served: a reply would make the app call System.exit.
        serveStartUp();
        MainActivity main = startApp();
        main.findViewById(R.id.btnDisconnect).performClick();
        waitFor(main::isFinishing);
        assertEquals(1, requests("ExitApplication").size());
        // The exit request names the device through its deviceid query parameter.
        assertEquals("test-device", requests("ExitApplication").get(0).getRequestUrl().queryParameter("deviceid"));

        MainActivity again = startApp();
        // The first back press only shows the exit toast and keeps the screen. The second one
        // sends ExitApplication and finishes the screen.
        again.onBackPressed();
        assertEquals(again.getString(R.string.MainActivityExit), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        again.onBackPressed();
        // The expected count is 2 because recorded requests accumulate over the whole test,
        // including the one from the first screen.
        waitFor(() -> requests("ExitApplication").size() == 2);
        assertTrue(again.isFinishing());
    }

    @Test
    public void typedCodeLogsInAndOpensTheTables() {
        serveStartUp();
        // A session Result of 1 lets Start open the log-in screen. The next test shows that 0
        // gives a dialog instead.
        replies.put("GetCurrentSession", "{\"Result\":1}");
        replies.put("SelectEmployee", ANNA);
        MainActivity main = startApp();
        main.findViewById(R.id.btnStart).performClick();
        Intent login = waitForScreen(main, SelectEmployeeAct.class);
        // A start from the button is a manual log-in, so the screen gets autologin false and waits
        // for a code.
        assertFalse(login.getBooleanExtra("autologin", true));

        SelectEmployeeAct act = Robolectric.buildActivity(SelectEmployeeAct.class, login).setup().get();
        type(act, "4711");
        assertEquals(0, waitForScreen(act, SelectTableNumberAct.class).getIntExtra("caller", -1));
        assertEquals("4711", requests("SelectEmployee").get(0).getRequestUrl().queryParameter("number"));
        // The stored employee comes from Result in the reply, not from the typed code: 4711 is
        // typed and 2 is kept.
        assertEquals(2, AndroidOperations.CurrentEmployee);
        assertEquals("Anna", AndroidOperations.CurrentEmployeeName);
    }

    @Test
    public void typedCodeAnswersLeadToRoomsCustomersOrTheServersMessage() {
        replies.put("GetCurrentSession", "{\"Result\":0}");
        serveStartUp();
        MainActivity main = startApp();
        main.findViewById(R.id.btnStart).performClick();
        // With session Result 0, only the session dialog appears and no log-in screen is started.
        waitFor(() -> main.getString(R.string.MainActivitySession).equals(dialogMessage()));
        assertNull("no open session: no log-in screen", shadowOf(main).getNextStartedActivity());
        // With its reply removed the session check fails. The expected outcome is a second
        // StartApplication, that is a reload, and no started screen.
        replies.remove("GetCurrentSession");
        main.findViewById(R.id.btnStart).performClick();
        waitFor(() -> requests("StartApplication").size() == 2 && main.findViewById(R.id.btnStart).isEnabled());
        assertNull("a failed session check reloads instead", shadowOf(main).getNextStartedActivity());

        replies.put("SelectEmployee", "{\"Result\":0,\"Description\":\"Unknown employee\",\"SerialIdOk\":true}");
        SelectEmployeeAct act = loginScreen(SelectEmployeeAct.class);
        type(act, "99");
        // A Result of 0 shows the server's own Description and keeps the log-in screen open for
        // another code.
        waitFor(() -> "Unknown employee".equals(dialogMessage()));
        assertNull(shadowOf(act).getNextStartedActivity());

        replies.put("SelectEmployee", ANNA.replace("\"HotelOk\":false", "\"HotelOk\":true"));
        type(act, "4711");
        // With HotelOk true the log-in goes to the rooms screen instead of the tables screen.
        Intent rooms = waitForScreen(act, SelectTableRoomAct.class);

        replies.put("SelectEmployee", ANNA);
        // Cancelling the rooms screen returns the log-in screen to input, which type() detects by
        // the code field being cleared.
        shadowOf(act).receiveResult(rooms, Activity.RESULT_CANCELED, null);
        // TableCustomerSel is static, so the finally block must reset it. Otherwise later tests
        // would open the customers screen where they expect the tables screen.
        Parameters.TableCustomerSel = true;
        try {
            type(act, "4711");
            Intent customers = waitForScreen(act, SelectTableCustomerAct.class);
            shadowOf(act).receiveResult(customers, Activity.RESULT_CANCELED, null);
        } finally {
            Parameters.TableCustomerSel = false;
        }

        // When SerialIdOk is false, the log-in screen finishes with RESULT_FIRST_USER instead of
        // opening any screen.
        replies.put("SelectEmployee", "{\"Result\":2,\"SerialIdOk\":false}");
        type(act, "4711");
        waitFor(act::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(act).getResultCode());
    }

    @Test
    public void lostConnectionReloadsAndLogsInAgainWithTheStoredCode() {
        serveStartUp();
        replies.put("GetCurrentSession", "{\"Result\":1}");
        replies.put("SelectEmployee", ANNA);
        MainActivity main = startApp();
        main.findViewById(R.id.btnStart).performClick();
        Intent login = waitForScreen(main, SelectEmployeeAct.class);
        SelectEmployeeAct act = Robolectric.buildActivity(SelectEmployeeAct.class, login).setup().get();
        type(act, "4711");
        Intent tables = waitForScreen(act, SelectTableNumberAct.class);

        // RESULT_FIRST_USER from the tables screen passes up unchanged. The log-in screen finishes
        // with it, and the main screen answers by reloading and starting log-in again with
        // autologin.
        shadowOf(act).receiveResult(tables, Activity.RESULT_FIRST_USER, null);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(act).getResultCode());
        shadowOf(main).receiveResult(login, Activity.RESULT_FIRST_USER, null);
        waitFor(() -> requests("StartApplication").size() == 2);
        Intent relogin = nextStarted(main).intent;
        assertTrue(relogin.getBooleanExtra("autologin", false));

        // With autologin the new log-in screen sends SelectEmployee by itself, reusing the code
        // 4711 kept from the first log-in.
        Robolectric.buildActivity(SelectEmployeeAct.class, relogin).setup();
        waitFor(() -> requests("SelectEmployee").size() == 2);
        assertEquals("4711", requests("SelectEmployee").get(1).getRequestUrl().queryParameter("number"));
    }

    @Test
    public void employeeGridShowsPhotosAndLogsInThePickedEmployee() {
        serveStartUp();
        // Setting AccesMode to false makes Start open the photo grid in place of the typed-code
        // screen.
        replies.put("ReadConfiguration", replies.get("ReadConfiguration").replace("\"AccesMode\":true", "\"AccesMode\":false"));
        // Only employee 1 has an image. Grid entries are matched to photos by their Result number,
        // so Bob (1) gets one and Anna (2) gets none.
        replies.put("GetEmployees", "[{\"Number\":1,\"Image\":\"" + photo() + "\",\"EmployeeNotPermissions\":[]},"
                + "{\"Number\":2,\"Image\":\"\",\"EmployeeNotPermissions\":[]}]");
        replies.put("GetCurrentSession", "{\"Result\":1}");
        replies.put("GetEmployeeList", "[{\"Result\":1,\"Description\":\"Bob\"},{\"Result\":2,\"Description\":\"Anna\"}]");
        replies.put("SelectEmployeeFromList", ANNA);
        replies.put("SelectTypeHasp", "{\"HotelOk\":false}");
        MainActivity main = startApp();
        main.findViewById(R.id.btnStart).performClick();
        Intent login = waitForScreen(main, SelectEmployeeListAct.class);
        SelectEmployeeListAct act = Robolectric.buildActivity(SelectEmployeeListAct.class, login).setup().get();
        GridView grid = act.findViewById(R.id.employeeGrid);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());
        TextView bob = (TextView) grid.getAdapter().getView(0, null, grid);
        TextView anna = (TextView) grid.getAdapter().getView(1, null, grid);
        assertEquals("Bob", bob.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, where the photo is shown above the
        // name.
        assertNotNull("Bob's photo", bob.getCompoundDrawables()[1]);
        assertEquals("Anna", anna.getText().toString());
        assertNull("Anna has no photo", anna.getCompoundDrawables()[1]);

        grid.performItemClick(anna, 1, 2);
        act.findViewById(R.id.buttonAcceptEmployeeList).performClick();
        assertEquals(0, waitForScreen(act, SelectTableNumberAct.class).getIntExtra("caller", -1));
        // The number sent is the picked entry's Result, 2, not its grid position, 1.
        assertEquals("2", requests("SelectEmployeeFromList").get(0).getRequestUrl().queryParameter("number"));
        // After a good log-in from the grid, SelectTypeHasp is asked once to choose between the
        // rooms screen and the tables screen.
        assertEquals(1, requests("SelectTypeHasp").size());
        assertEquals(2, AndroidOperations.CurrentEmployee);
    }

    @Test
    public void employeeGridRefusesNoPickOrAnUnknownEmployeeAndOpensRoomsForAHotel() {
        serveStartUp();
        replies.put("GetEmployeeList", "[{\"Result\":2,\"Description\":\"Anna\"}]");
        replies.put("SelectEmployeeFromList", "{\"Result\":0,\"Description\":\"Not on shift\",\"SerialIdOk\":true}");
        replies.put("SelectTypeHasp", "{\"HotelOk\":true}");
        SelectEmployeeListAct act = loginScreen(SelectEmployeeListAct.class);
        GridView grid = act.findViewById(R.id.employeeGrid);
        waitFor(() -> grid.getAdapter() != null);
        Button accept = act.findViewById(R.id.buttonAcceptEmployeeList);
        // Accepting before any pick sends nothing, which the request count of 1 below confirms.
        accept.performClick();

        grid.performItemClick(null, 0, 2);
        accept.performClick();
        waitFor(() -> "Not on shift".equals(dialogMessage()));
        // Only the accept after the pick reached the server, and a refused employee leads to
        // neither a new screen nor a SelectTypeHasp request.
        assertEquals("nothing picked, nothing sent", 1, requests("SelectEmployeeFromList").size());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(requests("SelectTypeHasp").isEmpty());

        // The pick stays selected, so accepting again with a good reply logs in. SelectTypeHasp's
        // HotelOk true then opens the rooms screen.
        replies.put("SelectEmployeeFromList", ANNA);
        accept.performClick();
        waitForScreen(act, SelectTableRoomAct.class);
    }

    @Test
    public void permissionCheckAsksThePasswordAndTheServerForARoleCheck() {
        serveStartUp();
        replies.put("GetEmployees", ROLE_EMPLOYEES);
        replies.put("CheckRolePassword", "true");
        MainActivity main = startApp();
        // The employee is set after start-up has loaded the employees and their permission lists.
        // Employee 2's entry for cancelling a sale needs a password.
        AndroidOperations.CurrentEmployee = 2;

        AndroidOperations.CheckPermission(main, record, TypePermissions.PER_CANCEL_SALES);
        IntentForResult ask = nextStarted(main);
        assertEquals(1011, ask.requestCode);
        // The password screen receives the entry's Type, 3, from ROLE_EMPLOYEES.
        assertEquals(3, ask.intent.getIntExtra("type", 0));
        RequestAccessPasswordAct pwd = Robolectric.buildActivity(RequestAccessPasswordAct.class, ask.intent).setup().get();
        ((TextView) pwd.findViewById(R.id.pwdTxtPwd)).setText("1234");
        pwd.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).getResultCode());
        RecordedRequest check = requests("CheckRolePassword").get(0);
        // The role check sends the typed password together with the entry's RightGroup, 5. The
        // password screen closes with OK only because the server answered true.
        assertEquals("1234", check.getRequestUrl().queryParameter("password"));
        assertEquals("5", check.getRequestUrl().queryParameter("rightGroup"));
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(pwd).getResultIntent());
        // The verdict reaches the callback only after the password screen's result is passed back
        // to the main screen.
        assertEquals(List.of("ok"), answers);
    }

    @Test
    public void permissionRulesNoEntryAllowsNoPasswordRefusesAndTheServerOrCancelCanRefuse() {
        serveStartUp();
        replies.put("GetEmployees", ROLE_EMPLOYEES);
        replies.put("CheckRolePassword", "false");
        MainActivity main = startApp();

        // Employee 1 has no entry for this permission, so the check answers ok at once. Employee
        // 2's invite entry has NeedPassword false, so it is refused outright with the AccessDenied
        // dialog.
        AndroidOperations.CurrentEmployee = 1;
        AndroidOperations.CheckPermission(main, record, TypePermissions.PER_CANCEL_SALES);
        AndroidOperations.CurrentEmployee = 2;
        AndroidOperations.CheckPermission(main, record, TypePermissions.PER_INVITE_LINE);
        assertEquals(List.of("ok", "not ok"), answers);
        assertEquals(main.getString(R.string.AccessDenied), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The role check is asked again, but this time the server answers false. The password
        // screen stays open, and cancelling it gives the third verdict, not ok.
        AndroidOperations.CheckPermission(main, record, TypePermissions.PER_CANCEL_SALES);
        IntentForResult ask = nextStarted(main);
        RequestAccessPasswordAct pwd = Robolectric.buildActivity(RequestAccessPasswordAct.class, ask.intent).setup().get();
        ((TextView) pwd.findViewById(R.id.pwdTxtPwd)).setText("1234");
        pwd.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        assertEquals(1, requests("CheckRolePassword").size());
        assertFalse("the server refused the role", pwd.isFinishing());
        pwd.findViewById(R.id.pwdbtnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pwd).getResultCode());
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("ok", "not ok", "not ok"), answers);
    }

    /** The log-in screen as MainActivity's Start starts it. */
    private static <T extends Activity> T loginScreen(Class<T> type) {
        // This skips the main screen and its session check. With autologin false, the screen waits
        // for input exactly as after Start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("autologin", false);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void type(SelectEmployeeAct act, String code) {
        // The request count is taken first so the wait is for this code's own request even when
        // earlier ones exist. The second wait covers both outcomes: a cleared field, or a finished
        // screen.
        int before = requests("SelectEmployee").size();
        ((TextView) act.findViewById(R.id.textEmployee)).setText(code);
        act.findViewById(R.id.buttonAcceptEmployee).performClick();
        waitFor(() -> requests("SelectEmployee").size() > before);
        waitFor(() -> ((TextView) act.findViewById(R.id.textEmployee)).getText().length() == 0 || act.isFinishing());
    }

    /** The screen {@code from} starts next, which must be {@code type} with request code 0. */
    private static Intent waitForScreen(Activity from, Class<?> type) {
        // Every log-in step here starts its next screen with request code 0. A different class or
        // code fails the assertion and names the screen that was opened.
        IntentForResult next = nextStarted(from);
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        assertEquals(0, next.requestCode);
        return next.intent;
    }

    /** A small PNG as the server sends an employee's photo (Base64). */
    private static String photo() {
        // An 8×8 bitmap is compressed to PNG and encoded with java.util.Base64, giving the app a
        // real image to decode into Bob's drawable.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
