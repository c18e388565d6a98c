/*
 * Drives the screens that open a sale end to end against a mock server, checking what each screen
 * shows and which query parameters reach the server. Each test queues replies by request path in
 * replies, or computes them per request in answers. It then builds the screen under test from the
 * intent its caller would send, and either follows the started intent into the next screen or
 * hands a result back with receiveResult. RESULT_CANCELED keeps the choosing screen open, while
 * RESULT_FIRST_USER unwinds it toward the main screen. Helpers at the end read labels, drawables
 * and query parameters from views and recorded requests.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choose tables, rooms or customers and open a sale (with sub-orders) on one. */
public class OpenSaleJobsTest extends AppTest {

    /**
     * Two order lines, so a register served from it lists two rows; serveRegister also installs it
     * as the default GetFreezeOrder reply.
     */
    private static final String LINES = "[{\"IdLine\":1,\"Article\":2,\"Description\":\"Water\",\"Quantity\":2,\"Price\":2.0,\"CourseNumber\":1},"
            + "{\"IdLine\":2,\"Article\":1,\"Description\":\"Coffee\",\"Quantity\":1,\"Price\":1.5,\"CourseNumber\":2}]";
    /**
     * Four customers, all on establishment 1 and tariff 5; dora is written in lower case, so the
     * C-D letter button and the search must still find her.
     */
    private static final String CUSTOMERS = "[" + customer(1, "Alice", "A111", "X1") + "," + customer(2, "Bob", "B222", "Y2") + ","
            + customer(3, "Carol", "C333", "Z3") + "," + customer(4, "dora", "D444", "W4") + "]";
    /**
     * Two existing sub-orders numbered 0 and 1 with manual tariffs 1 and 2; picking Luigi must
     * therefore send suborder 1 and tariff 2.
     */
    private static final String SUB_ORDERS = "[{\"SubOrderNumber\":0,\"ManualTariff\":1,\"Description\":\"Mario\",\"SerialIdOk\":true},"
            + "{\"SubOrderNumber\":1,\"ManualTariff\":2,\"Description\":\"Luigi\",\"SerialIdOk\":true}]";

    /**
     * Both choice screens keep the same contract for the tables button: request code 0 and caller
     * 0, and only RESULT_FIRST_USER is passed on upward.
     */
    @Test
    public void choiceScreensOpenTheTablesAndPassOnOnlyTheReturnToMain() {
        serveStartUp();
        startApp();
        for (Class<? extends Activity> type : List.of(SelectTableRoomAct.class, SelectTableCustomerAct.class)) {
            Activity choice = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
            choice.findViewById(R.id.btnTables).performClick();
            IntentForResult tables = nextStarted(choice);
            assertEquals(SelectTableNumberAct.class.getName(), tables.intent.getComponent().getClassName());
            assertEquals(0, tables.requestCode);
            assertEquals(0, tables.intent.getIntExtra("caller", -1));

            // A cancelled tables screen leaves the choice open for another pick, while
            // RESULT_FIRST_USER finishes it with that same code so the unwinding carries on to the
            // caller.
            shadowOf(choice).receiveResult(tables.intent, Activity.RESULT_CANCELED, null);
            assertFalse("backing out of the tables keeps the choice", choice.isFinishing());
            shadowOf(choice).receiveResult(tables.intent, Activity.RESULT_FIRST_USER, null);
            assertTrue(choice.isFinishing());
            assertEquals(Activity.RESULT_FIRST_USER, shadowOf(choice).getResultCode());
        }
    }

    /**
     * openTables types 12 and accepts it, so the number goes out as number; GetFreezeOrder asks
     * with orderType 0, the code used for tables, against 1 for customers and 5 for rooms below.
     */
    @Test
    public void typedTableOpensItsRegisterAndLeavingItUnsentFreesTheTable() {
        SelectTableNumberAct tables = openTables(12, LINES);
        ShowRegisterAct register = next(tables, ShowRegisterAct.class);
        assertEquals("Table 12", label(register));
        assertEquals(2, ((ListView) register.findViewById(R.id.regLines)).getAdapter().getCount());
        assertEquals("12", q(requests("SelectTableToSale").get(0), "number"));
        RecordedRequest order = requests("GetFreezeOrder").get(0);
        assertEquals("0", q(order, "orderType"));
        assertEquals("12", q(order, "tableNumber"));

        // The FreeTableLock reply is queued before cancelling, because the release is only sent
        // once the tables screen receives the register's RESULT_CANCELED.
        replies.put("FreeTableLock", "{\"SerialIdOk\":true}");
        register.findViewById(R.id.regbtnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
        shadowOf(tables).receiveResult(register.getIntent(), Activity.RESULT_CANCELED, null);
        // The release is awaited by polling rather than assumed done when receiveResult returns;
        // exactly one request must arrive.
        waitFor(() -> requests("FreeTableLock").size() == 1);
        assertFalse(tables.isFinishing());
    }

    @Test
    public void floorGridShowsEachTablesStateAndOpensTheTappedTable() {
        serveStartUp();
        startApp();
        // Two floors, Hall with Result 7 and Terrace with Result 8; the floor grid shows their
        // descriptions.
        replies.put("GetFloorList", "[{\"Result\":7,\"Description\":\"Hall\"},{\"Result\":8,\"Description\":\"Terrace\"}]");
        // The reply depends on the floor query: floor 7 gives table 12 free, 14 occupied in two
        // sub-order entries and 15 with a ticket (Value 0, 1, 2), and any other floor gives only
        // table 30.
        answers.put("GetTableList", r -> "7".equals(q(r, "floor"))
                ? "[{\"Result\":12,\"Value\":0},{\"Result\":14,\"Value\":1,\"SubOrder\":1},{\"Result\":14,\"Value\":1,\"SubOrder\":2},"
                + "{\"Result\":15,\"Value\":2}]"
                : "[{\"Result\":30,\"Value\":0}]");
        SelectTableNumberAct tables = tablesScreen();
        // Showing tab 1 writes tablemode 1 to the default preferences; tablesScreen resets it to 0
        // so the next test starts on the number tab.
        GridView grid = showTab(tables, 1, 3);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(tables).getInt("tablemode", -1));
        GridView floors = tables.findViewById(R.id.listViewFloors);
        assertEquals(List.of("Hall", "Terrace"), labels(floors));
        // Table 14 comes twice but gets one button; the expected label 14/2 is SubOrder 1 shown
        // plus one.
        assertEquals("one button a table, the sub-order shown 1-based", List.of("12", "14/2", "15"), labels(grid));
        // The Value picks the picture: 0 tablefree, 1 tableoc, 2 tableticket.
        assertEquals(R.drawable.tablefree, image(grid.getChildAt(0)));
        assertEquals(R.drawable.tableoc, image(grid.getChildAt(1)));
        assertEquals(R.drawable.tableticket, image(grid.getChildAt(2)));

        // Tapping Terrace fetches again with floor 8, and the grid is polled until it holds only
        // table 30.
        floors.getChildAt(1).performClick();
        waitFor(() -> labels(grid).equals(List.of("30")));
        assertEquals("8", q(last("GetTableList"), "floor"));

        // NewSale true in this reply becomes the newsale extra on the register intent, which is
        // started with request code 1.
        replies.put("SelectTableToSale", "{\"Number\":30,\"Tariff\":1,\"NewSale\":true,\"SerialIdOk\":true}");
        serveRegister();
        tap(grid.getChildAt(0));
        IntentForResult sale = nextStarted(tables);
        assertEquals(1, sale.requestCode);
        assertTrue(sale.intent.getBooleanExtra("newsale", false));
        assertEquals("Table 30", label(build(ShowRegisterAct.class, sale.intent)));
        assertEquals("30", q(requests("SelectTableToSale").get(0), "number"));
    }

    @Test
    public void openTableWithSubOrdersOpensTheChosenSubOrder() {
        serveStartUp();
        startApp();
        // Table 14 comes once without and once with a sub-order, yet the open tab shows a single
        // 14 beside 20.
        replies.put("GetOpenTableList", "[{\"Result\":14,\"Value\":1},{\"Result\":14,\"Value\":1,\"SubOrder\":1},{\"Result\":20,\"Value\":2}]");
        // HasSubOrder makes the tap ask which sub-order to open instead of opening the register,
        // with request code 2 and transfermode false.
        replies.put("SelectTableToSale", "{\"Number\":14,\"Tariff\":1,\"HasSubOrder\":true,\"SerialIdOk\":true}");
        replies.put("SelectSubOrderSale", SUB_ORDERS);
        SelectTableNumberAct tables = tablesScreen();
        GridView open = showTab(tables, 2, 2);
        assertEquals(List.of("14", "20"), labels(open));

        tap(open.getChildAt(0));
        IntentForResult ask = nextStarted(tables);
        assertEquals(2, ask.requestCode);
        assertFalse(ask.intent.getBooleanExtra("transfermode", true));
        RequestSubOrderAct subOrders = build(RequestSubOrderAct.class, ask.intent);
        RadioGroup group = subOrders.findViewById(R.id.SubOrdRadGrp);
        assertEquals(List.of("Mario", "Luigi"), labels(group));
        // The first radio button starts checked, so OK without a pick would return sub-order 0.
        assertTrue("the first is ready to take", ((RadioButton) group.getChildAt(0)).isChecked());
        ((RadioButton) group.getChildAt(1)).performClick();
        // OK finishes with RESULT_OK; its result intent is handed back to the tables screen by
        // hand, since the shadow does not deliver results itself.
        subOrders.findViewById(R.id.subrdOK).performClick();
        waitFor(subOrders::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(subOrders).getResultCode());

        // Luigi has index 1, so the request carries suborder 1, the label reads 14/2 and
        // GetFreezeOrder uses Luigi's ManualTariff 2 instead of the table's tariff 1; an existing
        // sub-order opens with newsale false.
        replies.put("SelectTableAndSubToSale", "{\"Number\":14,\"SerialIdOk\":true}");
        serveRegister();
        shadowOf(tables).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(subOrders).getResultIntent());
        IntentForResult sale = nextStarted(tables);
        assertFalse(sale.intent.getBooleanExtra("newsale", true));
        assertEquals("Table 14/2", label(build(ShowRegisterAct.class, sale.intent)));
        RecordedRequest chosen = requests("SelectTableAndSubToSale").get(0);
        assertEquals("14", q(chosen, "number"));
        assertEquals("1", q(chosen, "suborder"));
        assertEquals("2", q(requests("GetFreezeOrder").get(0), "tariff"));
    }

    @Test
    public void newSubOrderAsksPermission70AndOpensTheNextSubOrder() {
        serveStartUp();
        // Employee 3 lacks permission 70, and the entry demands password 7070, so creating a
        // sub-order must pass through the password screen.
        replies.put("GetEmployees", "[{\"Number\":3,\"Image\":\"\",\"EmployeeNotPermissions\":[{\"Permission\":70,"
                + "\"NeedPassword\":true,\"Password\":\"7070\",\"Type\":1,\"RightGroup\":0}]}]");
        startApp();
        // The permission check is made for the current employee, so it is pointed at 3, the only
        // employee served.
        AndroidOperations.CurrentEmployee = 3;
        replies.put("GetOpenTableList", "[{\"Result\":14,\"Value\":1}]");
        replies.put("SelectTableToSale", "{\"Number\":14,\"Tariff\":3,\"HasSubOrder\":true,\"SerialIdOk\":true}");
        replies.put("SelectSubOrderSale", SUB_ORDERS);
        SelectTableNumberAct tables = tablesScreen();
        tap(showTab(tables, 2, 1).getChildAt(0));
        Intent ask = nextStarted(tables).intent;
        RequestSubOrderAct subOrders = build(RequestSubOrderAct.class, ask);

        // subrdNew starts the password screen with request code 1011 and the expected password as
        // an extra; a cancelled answer leaves the sub-order list open.
        subOrders.findViewById(R.id.subrdNew).performClick();
        IntentForResult pwd = nextStarted(subOrders);
        assertEquals(1011, pwd.requestCode);
        assertEquals("7070", pwd.intent.getStringExtra("password"));
        shadowOf(subOrders).receiveResult(pwd.intent, Activity.RESULT_CANCELED, null);
        assertFalse("refused: the choice stays", subOrders.isFinishing());

        subOrders.findViewById(R.id.subrdNew).performClick();
        pwd = nextStarted(subOrders);
        // Typing 7070 and accepting yields a RESULT_OK intent, which is passed back by hand so the
        // list can finish with RESULT_OK.
        RequestAccessPasswordAct password = build(RequestAccessPasswordAct.class, pwd.intent);
        ((TextView) password.findViewById(R.id.pwdTxtPwd)).setText("7070");
        password.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        shadowOf(subOrders).receiveResult(pwd.intent, Activity.RESULT_OK, shadowOf(password).getResultIntent());
        waitFor(subOrders::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(subOrders).getResultCode());

        // With sub-orders 0 and 1 taken, the new one is 2. So suborder 2 is sent, the label reads
        // 14/3 and the sale is new, with the table's own tariff 3.
        replies.put("SelectTableAndSubToSale", "{\"Number\":14,\"SerialIdOk\":true}");
        serveRegister();
        shadowOf(tables).receiveResult(ask, Activity.RESULT_OK, shadowOf(subOrders).getResultIntent());
        IntentForResult sale = nextStarted(tables);
        assertTrue(sale.intent.getBooleanExtra("newsale", false));
        assertEquals("Table 14/3", label(build(ShowRegisterAct.class, sale.intent)));
        assertEquals("2", q(requests("SelectTableAndSubToSale").get(0), "suborder"));
        assertEquals("the table's own tariff", "3", q(requests("GetFreezeOrder").get(0), "tariff"));
    }

    @Test
    public void roomChosenOnItsFloorOpensANewRoomSaleAndLeavingItFreesTheRoom() {
        serveStartUp();
        // String.replace swaps every opening brace, so RequestTableMember true lands in each
        // object of the configuration reply; with it a new sale asks for the diners.
        replies.put("ReadConfiguration", replies.get("ReadConfiguration").replace("{", "{\"RequestTableMember\":true,"));
        startApp();
        // Hotel floors have no description, so their buttons show the Result numbers 1 and 2.
        replies.put("GetFloorHotelList", "[{\"Result\":1},{\"Result\":2}]");
        // Floor 1 gives room 501 free and 502 occupied, and any other floor gives 601 free. The
        // Description is what the button shows, and the Result is what goes to the server.
        answers.put("GetRoomList", r -> "1".equals(q(r, "floor"))
                ? "[{\"Result\":501,\"Description\":\"101\",\"Occupied\":0},{\"Result\":502,\"Description\":\"102\",\"Occupied\":1}]"
                : "[{\"Result\":601,\"Description\":\"201\",\"Occupied\":0}]");
        SelectTableRoomAct choice = Robolectric.buildActivity(SelectTableRoomAct.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectTableRoomAct.class)).setup().get();
        choice.findViewById(R.id.btnRooms).performClick();
        IntentForResult roomsIntent = nextStarted(choice);
        assertEquals(0, roomsIntent.requestCode);
        ShowSelectRoomAct rooms = build(ShowSelectRoomAct.class, roomsIntent.intent);
        GridView floors = rooms.findViewById(R.id.listViewFloorsRoom);
        GridView grid = rooms.findViewById(R.id.gridViewRooms);
        // Rooms load after the screen is built, so the test waits for both buttons before reading
        // them.
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals(List.of("1", "2"), labels(floors));
        assertEquals(List.of("101", "102"), labels(grid));
        assertEquals(R.drawable.roomfree, image(grid.getChildAt(0)));
        assertEquals(R.drawable.roomoccupied, image(grid.getChildAt(1)));

        // Tapping the second floor fetches with floor 2, and the grid is polled until only the
        // room labelled 201 remains.
        floors.getChildAt(1).performClick();
        waitFor(() -> labels(grid).equals(List.of("201")));
        assertEquals("2", q(last("GetRoomList"), "floor"));
        replies.put("SelectRoomToSale", "{\"Number\":201,\"Tariff\":2,\"NewSale\":true,\"SerialIdOk\":true}");
        serveRegister();
        tap(grid.getChildAt(0));
        IntentForResult sale = nextStarted(rooms);
        assertEquals(1, sale.requestCode);
        // The room's register is started with request code 1 and screenHotel 1.
        assertEquals(1, sale.intent.getIntExtra("screenHotel", 0));
        ShowRegisterAct register = build(ShowRegisterAct.class, sale.intent);
        assertEquals("Room 201", label(register));
        // A new sale with RequestTableMember set makes the register start AskTableMembersAct at
        // once.
        assertEquals("a new sale asks the diners", AskTableMembersAct.class.getName(),
                nextStarted(register).intent.getComponent().getClassName());
        // Requests carry the room's Result 601, not its label 201, and use orderType 5 in both
        // calls.
        assertEquals("601", q(requests("SelectRoomToSale").get(0), "number"));
        assertEquals("5", q(requests("SelectRoomToSale").get(0), "orderType"));
        assertEquals("601", q(requests("GetFreezeOrder").get(0), "tableNumber"));
        assertEquals("5", q(requests("GetFreezeOrder").get(0), "orderType"));
        assertEquals("the room's own tariff", "2", q(requests("GetFreezeOrder").get(0), "tariff"));

        // Cancelling the room's register frees it through FreeTableLock, as for a table, and the
        // room screen stays open.
        replies.put("FreeTableLock", "{\"SerialIdOk\":true}");
        shadowOf(rooms).receiveResult(sale.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> requests("FreeTableLock").size() == 1);
        assertFalse(rooms.isFinishing());

        // Reopened while its sale goes on, on another tariff: the diners are not asked again.
        replies.put("SelectRoomToSale", "{\"Number\":201,\"Tariff\":3,\"NewSale\":false,\"SerialIdOk\":true}");
        // The second GetFreezeOrder request, index 1, must use tariff 3 from this reply, and
        // nothing further may be started.
        tap(grid.getChildAt(0));
        ShowRegisterAct reopened = build(ShowRegisterAct.class, nextStarted(rooms).intent);
        assertEquals("3", q(requests("GetFreezeOrder").get(1), "tariff"));
        assertNull(shadowOf(reopened).getNextStartedActivity());
    }

    @Test
    public void customerPickedByLetterOpensACustomerSaleAndLeavingItFreesTheCustomer() {
        serveStartUp();
        startApp();
        replies.put("GetUsualCustomersList", CUSTOMERS);
        SelectTableCustomerAct choice = Robolectric.buildActivity(SelectTableCustomerAct.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectTableCustomerAct.class)).setup().get();
        // The customers button starts SelectCustomerAct with request code 0 and caller 0.
        choice.findViewById(R.id.btnCustomers).performClick();
        IntentForResult customersIntent = nextStarted(choice);
        assertEquals(0, customersIntent.requestCode);
        assertEquals(0, customersIntent.intent.getIntExtra("caller", -1));
        SelectCustomerAct customers = build(SelectCustomerAct.class, customersIntent.intent);
        ListView list = customers.findViewById(R.id.lstCustomers);
        // The list arrives after creation, so the test waits for all four rows.
        waitFor(() -> list.getChildCount() == 4);

        // The C-D button keeps Carol and dora; dora's lower-case initial must still count.
        customers.findViewById(R.id.btnCD).performClick();
        waitFor(() -> labels(list).equals(List.of("Carol", "dora")));
        // A-Z brings all four back; across the first load and both letter buttons the list is
        // requested exactly twice.
        customers.findViewById(R.id.btnAZ).performClick();
        waitFor(() -> list.getChildCount() == 4);
        assertEquals(2, requests("GetUsualCustomersList").size());
        // The second row is Bob, number 2, who is picked before accepting.
        list.getChildAt(1).performClick();
        replies.put("SelectCustomerToSale", "{\"Number\":2,\"NewSale\":true,\"SerialIdOk\":true}");
        serveRegister();
        customers.findViewById(R.id.btnAccept).performClick();
        IntentForResult sale = nextStarted(customers);
        assertEquals(1, sale.requestCode);
        assertTrue(sale.intent.getBooleanExtra("newsale", false));
        assertEquals("Bob", label(build(ShowRegisterAct.class, sale.intent)));
        // Number 2, establishment 1 and tariff 5 all come from the customer record; GetFreezeOrder
        // uses orderType 1 and the customer number.
        assertEquals("2", q(requests("SelectCustomerToSale").get(0), "number"));
        assertEquals("1", q(requests("SelectCustomerToSale").get(0), "establishment"));
        RecordedRequest order = requests("GetFreezeOrder").get(0);
        assertEquals("1", q(order, "orderType"));
        assertEquals("2", q(order, "customer"));
        assertEquals("the customer's tariff", "5", q(order, "tariff"));

        // Cancelling the customer's register frees the customer through FreeTableLock, and the
        // list stays open.
        replies.put("FreeTableLock", "{\"SerialIdOk\":true}");
        shadowOf(customers).receiveResult(sale.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> requests("FreeTableLock").size() == 1);
        assertFalse(customers.isFinishing());
    }

    @Test
    public void customerFoundByNameFiscalOrIdNumberOpensACustomerSale() {
        serveStartUp();
        startApp();
        replies.put("GetUsualCustomersList", CUSTOMERS);
        // Built directly with caller 0, the extra the choice screen sends.
        SelectCustomerAct customers = build(SelectCustomerAct.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectCustomerAct.class).putExtra("caller", 0));
        // Find opens FindCustomerAct with request code 1.
        customers.findViewById(R.id.btnFind).performClick();
        IntentForResult findIntent = nextStarted(customers);
        assertEquals(1, findIntent.requestCode);
        FindCustomerAct find = build(FindCustomerAct.class, findIntent.intent);
        TextView search = find.findViewById(R.id.textFindCustomer);
        ListView list = find.findViewById(R.id.lstCustomers);
        // The text is set again on every poll so the filter reruns once the list has arrived; set
        // only once, it could filter an empty list and never change.
        waitFor(() -> {
            search.setText("aro");
            return list.getAdapter().getCount() == 1;
        });
        // aro matches the middle of Carol's name.
        waitFor(() -> labels(list).equals(List.of("Carol")));
        // b22 matches Bob's fiscal number B222, ignoring case.
        search.setText("b22");
        waitFor(() -> labels(list).equals(List.of("Bob")));
        // w4 matches dora's ID number W4, so the search covers name, fiscal number and ID number.
        search.setText("w4");
        waitFor(() -> labels(list).equals(List.of("dora")));

        replies.put("SelectCustomerToSale", "{\"Number\":4,\"SerialIdOk\":true}");
        serveRegister();
        // Accepting with dora as the only row opens her sale, number 4, with request code 1.
        find.findViewById(R.id.btnAccept).performClick();
        IntentForResult sale = nextStarted(find);
        assertEquals(1, sale.requestCode);
        assertEquals("dora", label(build(ShowRegisterAct.class, sale.intent)));
        assertEquals("4", q(requests("SelectCustomerToSale").get(0), "number"));
        // RESULT_OK from the register closes the search screen too.
        shadowOf(find).receiveResult(sale.intent, Activity.RESULT_OK, null);
        assertTrue("the search closes when the sale is done", find.isFinishing());
    }

    @Test
    public void emptyOrNonNumericTableNumberIsRefusedWithoutAskingTheServer() {
        serveStartUp();
        startApp();
        SelectTableNumberAct tables = tablesScreen();
        TextView number = tables.findViewById(R.id.textTableNumber);
        // Both an empty field and 4x show SelectTableNumberInvalid. Neither reaches the server,
        // and the screen stays open.
        for (String typed : new String[] {"", "4x"}) {
            number.setText(typed);
            tables.findViewById(R.id.buttonAcceptTable).performClick();
            assertEquals(tables.getString(R.string.SelectTableNumberInvalid), dialogMessage());
        }
        assertTrue(requests("SelectTableToSale").isEmpty());
        assertFalse(tables.isFinishing());
    }

    @Test
    public void refusedTableRoomOrCustomerShowsTheServersTextAndABadSerialGoesBackToMain() {
        serveStartUp();
        startApp();
        SelectTableNumberAct tables = tablesScreen();
        TextView number = tables.findViewById(R.id.textTableNumber);
        // Number 0 with a Description means a refusal: the text is shown, the number field is
        // cleared and no register starts.
        replies.put("SelectTableToSale", "{\"Number\":0,\"Description\":\"Table 12 is being served\",\"SerialIdOk\":true}");
        number.setText("12");
        tables.findViewById(R.id.buttonAcceptTable).performClick();
        waitFor(() -> "Table 12 is being served".equals(dialogMessage()) && number.getText().length() == 0);
        assertNull(shadowOf(tables).getNextStartedActivity());

        // SerialIdOk false finishes the tables screen with RESULT_FIRST_USER and leaves
        // Parameters.SerialOk false.
        replies.put("SelectTableToSale", "{\"SerialIdOk\":false}");
        number.setText("12");
        tables.findViewById(R.id.buttonAcceptTable).performClick();
        waitFor(tables::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(tables).getResultCode());
        assertFalse(Parameters.SerialOk);

        // The room screen is built with directPayment false and zero totals; its only room is
        // refused, and the server's text is shown with nothing started.
        replies.put("GetFloorHotelList", "[{\"Result\":1}]");
        replies.put("GetRoomList", "[{\"Result\":501,\"Description\":\"101\",\"Occupied\":1}]");
        replies.put("SelectRoomToSale", "{\"Number\":0,\"Description\":\"Room 101 is closed\",\"SerialIdOk\":true}");
        ShowSelectRoomAct rooms = build(ShowSelectRoomAct.class, new Intent(RuntimeEnvironment.getApplication(), ShowSelectRoomAct.class)
                .putExtra("directPayment", false).putExtra("orderTotal", 0).putExtra("change", 0).putExtra("screen", 0));
        GridView grid = rooms.findViewById(R.id.gridViewRooms);
        waitFor(() -> grid.getChildCount() == 1);
        tap(grid.getChildAt(0));
        waitFor(() -> "Room 101 is closed".equals(dialogMessage()));
        assertNull(shadowOf(rooms).getNextStartedActivity());

        // Accept is tapped without choosing a row once the list is in; SerialIdOk false in the
        // sale reply unwinds the screen with RESULT_FIRST_USER.
        replies.put("GetUsualCustomersList", CUSTOMERS);
        replies.put("SelectCustomerToSale", "{\"Number\":1,\"SerialIdOk\":false}");
        SelectCustomerAct customers = build(SelectCustomerAct.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectCustomerAct.class).putExtra("caller", 0));
        ListView list = customers.findViewById(R.id.lstCustomers);
        waitFor(() -> list.getChildCount() == 4);
        customers.findViewById(R.id.btnAccept).performClick();
        waitFor(customers::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(customers).getResultCode());
    }

    @Test
    public void sentRegisterReopensOnANewSubOrderOnceAndReturnToMainUnwinds() {
        SelectTableNumberAct tables = openTables(12, LINES);
        ShowRegisterAct register = next(tables, ShowRegisterAct.class);
        replies.put("SelectTableAndSubToSale", "{\"Number\":12,\"SerialIdOk\":true}");
        // With CreateNewSubOrderNumber at 1, RESULT_OK from the sent register reopens table 12 on
        // sub-order 1, shown as 12/2, as a new sale.
        AndroidOperations.CreateNewSubOrderNumber = 1;
        shadowOf(tables).receiveResult(register.getIntent(), Activity.RESULT_OK, null);
        IntentForResult sale = nextStarted(tables);
        assertTrue(sale.intent.getBooleanExtra("newsale", false));
        assertEquals("Table 12/2", label(build(ShowRegisterAct.class, sale.intent)));
        assertEquals("1", q(requests("SelectTableAndSubToSale").get(0), "suborder"));

        // A second RESULT_OK starts nothing and sends no second request, so the value is used
        // once; the looper is idled first so any posted work has run.
        shadowOf(tables).receiveResult(sale.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("used once", shadowOf(tables).getNextStartedActivity());
        assertEquals(1, requests("SelectTableAndSubToSale").size());
        assertFalse(tables.isFinishing());

        // RESULT_FIRST_USER from the register finishes the tables screen with the same code.
        shadowOf(tables).receiveResult(sale.intent, Activity.RESULT_FIRST_USER, null);
        assertTrue(tables.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(tables).getResultCode());
    }

    @Test
    public void subOrderListFallsBackToOneAndABadSerialGoesBackToMain() {
        serveStartUp();
        startApp();
        // transfermode false is the extra the tables screen sends when opening a sale.
        Intent ask = new Intent(RuntimeEnvironment.getApplication(), RequestSubOrderAct.class).putExtra("transfermode", false);
        // An empty body and an empty array both fall back to a single Cuenta 1 button. Accepting
        // it returns sub-order 0.
        for (String reply : new String[] {"", "[]"}) {
            replies.put("SelectSubOrderSale", reply);
            RequestSubOrderAct subOrders = build(RequestSubOrderAct.class, ask);
            assertEquals(List.of("Cuenta 1"), labels(subOrders.findViewById(R.id.SubOrdRadGrp)));
            subOrders.findViewById(R.id.subrdOK).performClick();
            waitFor(subOrders::isFinishing);
            assertEquals(0, shadowOf(subOrders).getResultIntent().getIntExtra("resultSubOrder", -1));
        }

        // One entry with SerialIdOk false, Luigi's, is enough to finish the whole list at once
        // with RESULT_FIRST_USER.
        replies.put("SelectSubOrderSale", SUB_ORDERS.replace("\"Luigi\",\"SerialIdOk\":true", "\"Luigi\",\"SerialIdOk\":false"));
        RequestSubOrderAct refused = build(RequestSubOrderAct.class, ask);
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(refused).getResultCode());
    }

    @Test
    public void customerButtonsBeforeTheListArrivesDoNothing() {
        serveStartUp();
        startApp();
        // The latch holds the list reply for up to ten seconds, so the buttons are pressed while
        // no customers are loaded.
        CountDownLatch listed = new CountDownLatch(1);
        answers.put("GetUsualCustomersList", r -> {
            try {
                listed.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            return CUSTOMERS;
        });
        SelectCustomerAct customers = build(SelectCustomerAct.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectCustomerAct.class).putExtra("caller", 0));
        // A letter filter and Accept before the data arrives: Accept shows SelectCustomerInvalid
        // instead of opening a sale.
        customers.findViewById(R.id.btnAB).performClick();
        customers.findViewById(R.id.btnAccept).performClick();
        assertEquals(customers.getString(R.string.SelectCustomerInvalid), dialogMessage());
        // Once released, the list fills but no SelectCustomerToSale request was ever sent.
        listed.countDown();
        ListView list = customers.findViewById(R.id.lstCustomers);
        waitFor(() -> list.getChildCount() == 4);
        assertTrue(requests("SelectCustomerToSale").isEmpty());
    }

    @Test
    public void emptyOpenTablesReplyGoesBackToMain() {
        serveStartUp();
        startApp();
        // An empty open-tables reply makes the screen finish by itself with RESULT_FIRST_USER.
        replies.put("GetOpenTableList", "");
        SelectOpenTablesAct open = build(SelectOpenTablesAct.class, new Intent(RuntimeEnvironment.getApplication(), SelectOpenTablesAct.class));
        waitFor(open::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(open).getResultCode());
    }

    /**
     * Builds one customer object on establishment 1 and tariff 5, not in use and with a valid
     * serial.
     */
    private static String customer(int number, String name, String fiscal, String id) {
        return "{\"Number\":" + number + ",\"Establishment\":1,\"Tariff\":5,\"Description\":\"" + name
                + "\",\"FiscalNumber\":\"" + fiscal + "\",\"IDNumber\":\"" + id + "\",\"InUse\":false,\"SerialIdOk\":true}";
    }

    /** The register's answers for an order with two lines. */
    private void serveRegister() {
        // putIfAbsent keeps any reply a test queued earlier, such as its own GetFreezeOrder lines.
        replies.putIfAbsent("GetFreezeOrder", LINES);
        replies.putIfAbsent("GetFreezeOrderState", "{\"TableName\":\"\",\"TableMembers\":2}");
        replies.putIfAbsent("GetQuantityAll", "[]");
    }

    /** SelectTableNumberAct as the log-in starts it, on the number tab. */
    private static SelectTableNumberAct tablesScreen() {
        // commit writes synchronously, so tablemode 0 is stored before the screen reads it during
        // creation, whatever an earlier test left.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("tablemode", 0).commit();
        return build(SelectTableNumberAct.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectTableNumberAct.class).putExtra("caller", 0));
    }

    /** The waiter taps tab 1 (floor grid) or 2 (open tables); returns its grid once it shows count tables. */
    private static GridView showTab(SelectTableNumberAct tables, int tab, int count) {
        ((TabHost) tables.findViewById(R.id.hosttablenumber)).setCurrentTab(tab);
        // Tab 1 holds the floor grid; any other tab number is taken as the open-tables grid.
        GridView grid = tables.findViewById(tab == 1 ? R.id.gridViewTables : R.id.GridOpenTables);
        // The tables load after the tab switch, so this waits for the expected count of buttons.
        waitFor(() -> grid.getChildCount() == count);
        return grid;
    }

    /** Taps a table or room button and lets its press animation run out. */
    private static void tap(View button) {
        button.performClick();
        // Advances the paused main looper clock by one second so delayed work posted by the tap
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so lists requested at
        // creation are already on their way.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String label(ShowRegisterAct register) {
        // regtxtTable holds the register's heading: a table, room or customer label.
        return ((TextView) register.findViewById(R.id.regtxtTable)).getText().toString();
    }

    private static List<String> labels(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        // Every child must be a TextView, as radio buttons and grid buttons are; any other view
        // throws ClassCastException.
        for (int i = 0; i < group.getChildCount(); i++)
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    /** The drawable resource a table or room button's picture was scaled from. */
    private static int image(View button) {
        // The button's bitmap was scaled from a bitmap decoded from a resource, so two shadow hops
        // reach the resource id; a background that is not a BitmapDrawable throws.
        return shadowOf(shadowOf(((BitmapDrawable) button.getBackground()).getBitmap()).getCreatedFromBitmap()).getCreatedFromResId();
    }

    private RecordedRequest last(String path) {
        List<RecordedRequest> list = requests(path);
        // Throws IndexOutOfBoundsException when the path was never requested.
        return list.get(list.size() - 1);
    }

    private static String q(RecordedRequest request, String name) {
        // Returns null when the parameter is absent, and the first value when it repeats.
        return request.getRequestUrl().queryParameter(name);
    }
}
