/*
 * Drives the register screen and the screens it opens, under Robolectric, against canned server
 * replies, and checks what reaches the server. These paths include sending, courses, kitchen
 * messages, fax, sub-orders, transfers, cancelling, leaving and recovering pre-orders. Each test
 * opens table 5 with the lines in LINES and puts replies by operation name before the tap that
 * triggers each call. It then taps views and chains screens: option opens a popup entry, next
 * takes the started screen, and back hands a finished screen's result to its caller. Assertions
 * read the recorded requests' query parameters or bodies, the shared static AndroidOperations
 * state, and each screen's finishing flag and result code.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Base64;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the register: send and Go, next course, kitchen message, fax, new sub-order,
 * transfer, cancelling the sale, leaving it unsent and recovering a pre-order.
 */
public class SendJobsTest extends AppTest {

    /** Three coffees in course 1 and a water in course 2. */
    private static final String LINES = "[" + line(1, 1, "Coffee", 3, 1.5, 1) + "," + line(2, 2, "Water", 1, 2.0, 2) + "]";
    /**
     * A send reply with Value 0; refusedSendLogsOut uses -1 to force a logout result, and the
     * sub-order test uses 1, which then comes back as the sub-order to reopen.
     */
    private static final String SENT = "{\"SerialIdOk\":true,\"Value\":0}";

    /**
     * Runs before every test, so each one starts from the start-up replies and the same employee.
     */
    @Before
    public void server() {
        serveStartUp();
        // The availability check answers with a JSON string;
        // availabilityWarningStopsSendCoursesMessageTransferAndSubOrder replaces it with a text
        // that is shown and blocks the action.
        replies.put("CheckAvailability", "\"\"");
        // The employee is static and shared between tests, so it is reset here; the cancel tests
        // switch to 2 and the permissions test to 3 after the table is open.
        AndroidOperations.CurrentEmployee = 1;
    }

    @Test
    public void goSendsAndStaysThenSendClosesTheRegister() {
        // The preference is written before openTable, so the register is opened with the Go button
        // setting already on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("showgobutton", true).commit();
        ShowRegisterAct reg = openTable(5, LINES);
        // Replies are put after the table is open but before the tap that makes the call.
        replies.put("MakeSend", SENT);

        reg.findViewById(R.id.regbtnGo).performClick();
        // The send runs in the background, so the test waits on the second line (Water, index 1)
        // being marked as printed before checking the first.
        waitFor(() -> AndroidOperations.OrderData.SaleLines.get(1).PrintedInKitchen);
        assertTrue(AndroidOperations.OrderData.SaleLines.get(0).PrintedInKitchen);
        // Go sends but keeps the register open, and its body says emptySaleAfter false; Send below
        // says true and finishes with RESULT_OK.
        assertFalse(reg.isFinishing());
        assertTrue(body(requests("MakeSend").get(0)).contains("\"emptySaleAfter\":\"false\""));

        reg.findViewById(R.id.regbtnSend).performClick();
        waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        String send = body(requests("MakeSend").get(1));
        assertTrue(send.contains("\"emptySaleAfter\":\"true\""));
        assertTrue(send.contains("\"createSubOrder\":\"false\""));
        // Go and Send together leave one availability request recorded.
        assertEquals(1, requests("CheckAvailability").size());
    }

    @Test
    public void nextCourseSendsThenReleasesTheCourse() {
        ShowRegisterAct reg = openTable(5, LINES);
        replies.put("MakeSend", SENT);
        replies.put("SetCurrentDiner", "true");
        option(reg, R.string.MenuGoCourses);
        // LINES uses courses 1 and 2, so the button for course 2 is shown and the one for course 3
        // stays invisible.
        GoCoursesAct courses = next(reg, GoCoursesAct.class, 11);
        assertEquals(View.VISIBLE, courses.findViewById(R.id.btngcDin2).getVisibility());
        assertEquals(View.INVISIBLE, courses.findViewById(R.id.btngcDin3).getVisibility());

        // Tapping course 2 sends the order, then sets the current diner with nextcourse=2 and
        // cancelmode=false.
        courses.findViewById(R.id.btngcDin2).performClick();
        waitFor(courses::isFinishing);
        // Only once the courses screen's result is handed back does the register finish with
        // RESULT_OK.
        back(reg, courses);
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertTrue(body(requests("MakeSend").get(0)).contains("\"emptySaleAfter\":\"true\""));
        RecordedRequest diner = requests("SetCurrentDiner").get(0);
        assertEquals("2", diner.getRequestUrl().queryParameter("nextcourse"));
        assertEquals("false", diner.getRequestUrl().queryParameter("cancelmode"));
    }

    @Test
    public void kitchenMessageGoesToTheTickedPrintersThenSends() {
        ShowRegisterAct reg = openTable(5, LINES);
        // IsLite false lets the message screen open; liteEditionShowsTheLiteNotice shows the true
        // case.
        replies.put("IsLite", "false");
        replies.put("GetKitchenPredefined", "[\"Hurry up\",\"No salt\"]");
        // The third printer has an empty description; its checkbox stays invisible and its name
        // never joins the printers parameter.
        replies.put("GetPrinters", "[{\"Value\":1,\"Description\":\"Kitchen\"},{\"Value\":2,\"Description\":\"Bar\"},{\"Value\":3,\"Description\":\"\"}]");
        replies.put("PrintKitchenMessage", "true");
        replies.put("MakeSend", SENT);
        option(reg, R.string.KitchenMessageMenu);
        // The message screen starts only after the replies arrive, so the test waits for it before
        // taking it.
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        KitchenMessageAct msg = next(reg, KitchenMessageAct.class, 11);
        CheckBox bar = msg.findViewById(R.id.chkKm2);
        // Checkbox labels are filled from GetPrinters later, so the test waits for the second
        // label to read Bar.
        waitFor(() -> "Bar".equals(bar.getText().toString()));
        assertEquals(View.INVISIBLE, msg.findViewById(R.id.chkKm3).getVisibility());

        // Opens the predefined list and picks index 1, No salt, then ticks every shown printer;
        // the request below carries "Kitchen,Bar", without the blank third.
        msg.findViewById(R.id.btkmPred).performClick();
        shadowOf((ListView) msg.findViewById(R.id.lstKmPred)).performItemClick(1);
        msg.findViewById(R.id.btKmAll).performClick();
        msg.findViewById(R.id.btKmAccept).performClick();
        waitFor(msg::isFinishing);
        back(reg, msg);
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        RecordedRequest print = requests("PrintKitchenMessage").get(0);
        assertEquals("No salt", print.getRequestUrl().queryParameter("message"));
        assertEquals("Kitchen,Bar", print.getRequestUrl().queryParameter("printers"));
        // The message is followed by one send of the order.
        assertEquals(1, requests("MakeSend").size());
    }

    @Test
    public void faxSendsTheDrawingAsPngAndLeavesTheOrderAlone() {
        ShowRegisterAct reg = openTable(5, LINES);
        // The blank third fax printer again leaves chkKm3 invisible.
        replies.put("GetFaxPrinters", "[\"Kitchen\",\"Bar\",\"\"]");
        replies.put("PrintFaxMessage", "true");
        // The waiter opened a line's price and thought better of it.
        row(reg, R.id.regLines, 0).findViewById(R.id.regTxtPriceLine).performClick();
        // The price screen is cancelled and its result handed back before the fax, so the register
        // is in its plain state when the option is chosen.
        AskPriceAct price = next(reg, AskPriceAct.class, 6);
        price.findViewById(R.id.askPriceBtnCancel).performClick();
        back(reg, price);

        option(reg, R.string.MenuFax);
        FaxPrinterAct fax = next(reg, FaxPrinterAct.class, 24);
        CheckBox kitchen = fax.findViewById(R.id.chkKm1);
        waitFor(() -> "Kitchen".equals(kitchen.getText().toString()));
        assertEquals(View.INVISIBLE, fax.findViewById(R.id.chkKm3).getVisibility());
        // The first child of the paint layout takes the touches; one down, move and up stroke runs
        // from (10,10) to (60,80).
        View paper = ((ViewGroup) fax.findViewById(R.id.FaxPaintLayout)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 80, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 80, 0));
        kitchen.setChecked(true);
        fax.findViewById(R.id.btFaxAccept).performClick();
        waitFor(fax::isFinishing);
        back(reg, fax);

        // The fax neither finishes the register nor touches the order, which keeps its 2 lines.
        assertFalse(reg.isFinishing());
        assertEquals(2, AndroidOperations.OrderData.SaleLines.size());
        RecordedRequest sent = requests("PrintFaxMessage").get(0);
        assertEquals("Kitchen", sent.getRequestUrl().queryParameter("printers"));
        // The message parameter is Base64; a PNG file starts with a signature whose bytes 1 to 3
        // are the letters PNG.
        byte[] png = Base64.getDecoder().decode(sent.getRequestUrl().queryParameter("message"));
        assertEquals("PNG", new String(png, 1, 3));
    }

    @Test
    public void newSubOrderIsSentThenOpenedFromTheTableScreen() {
        // The register is started from the table screen, so its result can later go back there.
        SelectTableNumberAct tables = openTables(5, LINES);
        ShowRegisterAct reg = next(tables, ShowRegisterAct.class);
        // Value 1 in the send reply reappears as suborder=1 when the table screen reopens the
        // table.
        replies.put("MakeSend", "{\"SerialIdOk\":true,\"Value\":1}");
        replies.put("SelectTableAndSubToSale", "{\"Number\":5,\"Tariff\":1,\"SubOrder\":1,\"SerialIdOk\":true}");
        replies.put("GetFreezeOrder", "[]");
        option(reg, R.string.MenuSubOrder);
        // The sub-order option first asks for confirmation; only yes sends, with createSubOrder
        // and emptySaleAfter both true.
        assertEquals(reg.getString(R.string.ShowRegisterAskCreateSubOrder), dialogMessage());
        yes();
        waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        String send = body(requests("MakeSend").get(0));
        assertTrue(send.contains("\"createSubOrder\":\"true\""));
        assertTrue(send.contains("\"emptySaleAfter\":\"true\""));

        back(tables, reg);
        // Given the register's result, the table screen opens table 5 again in the background and
        // then starts a new register.
        waitFor(() -> shadowOf(tables).peekNextStartedActivity() != null);
        RecordedRequest open = requests("SelectTableAndSubToSale").get(0);
        assertEquals("5", open.getRequestUrl().queryParameter("number"));
        assertEquals("1", open.getRequestUrl().queryParameter("suborder"));
        ShowRegisterAct sub = next(tables, ShowRegisterAct.class, 1);
        // The reply's SubOrder 1 is shown as the second account, so the title reads 5/2.
        assertEquals(sub.getString(R.string.ShowRegisterTable) + " 5/2", ((TextView) sub.findViewById(R.id.regtxtTable)).getText().toString());
        // Index 1 is the second GetFreezeOrder request, the one made for the reopened sub-order,
        // and it carries suborderNumber 1.
        assertEquals("1", requests("GetFreezeOrder").get(1).getRequestUrl().queryParameter("suborderNumber"));
    }

    @Test
    public void unitsChosenByQuantityMoveToAnotherTable() {
        ShowRegisterAct reg = openTable(5, LINES);
        replies.put("MakeTransfer", "{\"Result\":1}");
        TableTransferAct transfer = openTransfer(reg);
        transfer.findViewById(R.id.btnSelectArticle).performClick();
        // Tapping the amount of row 0, Coffee with 3 units, asks how many units to take.
        row(transfer, R.id.listArticlesTable, 0).findViewById(R.id.textRegAmount).performClick();
        AskQuantityAct qty = next(transfer, AskQuantityAct.class, 0);
        ((TextView) qty.findViewById(R.id.askTxtQty)).setText("2");
        qty.findViewById(R.id.askbtnAcceptQty).performClick();
        back(transfer, qty);

        transfer.findViewById(R.id.btnSendTransfer).performClick();
        SelectTableNumberAct dest = next(transfer, SelectTableNumberAct.class, 3);
        // The table screen is started with caller 1 for a transfer.
        assertEquals(1, dest.getIntent().getIntExtra("caller", 0));
        ((TextView) dest.findViewById(R.id.textTableNumber)).setText("7");
        dest.findViewById(R.id.buttonAcceptTable).performClick();
        // MakeTransfer answers Result 1, and the destination screen finishes on its own.
        waitFor(dest::isFinishing);
        RecordedRequest move = requests("MakeTransfer").get(0);
        assertEquals("7", move.getRequestUrl().queryParameter("destTable"));
        String lines = move.getRequestUrl().queryParameter("lines");
        // The lines sent hold Coffee with Quantity 2.0 and no Water.
        assertTrue(lines, lines.contains("\"Description\":\"Coffee\",\"Quantity\":2.0") && !lines.contains("Water"));
        // Each result is handed one screen back, so transfer and then register finish, the
        // register with RESULT_OK.
        back(transfer, dest);
        assertTrue(transfer.isFinishing());
        back(reg, transfer);
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
    }

    @Test
    public void cancelSaleAsksPasswordConfirmationAndReason() {
        // String.replace puts the flag after every opening brace of the configuration reply, the
        // top-level object included; this is done before the table is opened.
        replies.put("ReadConfiguration", replies.get("ReadConfiguration").replace("{", "{\"AskCancelTicketReason\":true,"));
        ShowRegisterAct reg = openTable(5, LINES);
        AndroidOperations.CurrentEmployee = 2;
        // Step 1 answering 0 leads on to the reason screen; step 2 answering 1 ends the sale.
        replies.put("CancelSaleStep1", "{\"Result\":0}");
        replies.put("CancelSaleStep2", "{\"Result\":1}");
        askCancelSale(reg);
        PredefinedTextsAct reason = next(reg, PredefinedTextsAct.class, 17);
        // The reason screen is started with type 1.
        assertEquals(1, reason.getIntent().getIntExtra("type", 0));
        // Item 1 of the predefined list is the reason sent, Customer left.
        shadowOf((ListView) reason.findViewById(R.id.predefLstTexts)).performItemClick(1);
        reason.findViewById(R.id.predefBtnAccept).performClick();
        back(reg, reason);

        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertEquals("Customer left", requests("CancelSaleStep2").get(0).getRequestUrl().queryParameter("reason"));
    }

    @Test
    public void anEmptyCancelReasonIsRefused() {
        replies.put("ReadConfiguration", replies.get("ReadConfiguration").replace("{", "{\"AskCancelTicketReason\":true,"));
        ShowRegisterAct reg = openTable(5, LINES);
        AndroidOperations.CurrentEmployee = 2;
        replies.put("CancelSaleStep1", "{\"Result\":0}");
        askCancelSale(reg);
        PredefinedTextsAct reason = next(reg, PredefinedTextsAct.class, 17);
        // Accepting with no reason picked shows ReasonForContinue; step 2 is never called and the
        // register stays.
        reason.findViewById(R.id.predefBtnAccept).performClick();
        back(reg, reason);

        assertEquals(reg.getString(R.string.ReasonForContinue), dialogMessage());
        assertFalse(reg.isFinishing());
        assertTrue(requests("CancelSaleStep2").isEmpty());
    }

    @Test
    public void leavingAChangedOrderAsksFirstThenFreesTheTable() {
        SelectTableNumberAct tables = openTables(5, LINES);
        ShowRegisterAct reg = next(tables, ShowRegisterAct.class);
        replies.put("AddFreezeArticle", "{\"Result\":3,\"SerialIdOk\":true}");
        replies.put("FreeTableLock", "{\"SerialIdOk\":true}");
        reg.findViewById(R.id.regbtnArticles).performClick();
        GridView grid = reg.findViewById(R.id.gridviewArticles);
        // The grid fills later; child 1 is Coffee, as the inline note says.
        waitFor(() -> grid.getChildCount() > 1);
        grid.getChildAt(1).performClick(); // Coffee
        // Adding the coffee to the two lines of LINES makes 3, so the order now differs from what
        // was opened.
        waitFor(() -> AndroidOperations.OrderData.SaleLines.size() == 3);

        // Back with unsent changes asks first; the negative button keeps the register open.
        reg.onBackPressed();
        assertEquals(reg.getString(R.string.ShowRegisterAskCancelChanges), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(reg.isFinishing());

        // Cancel followed by yes finishes with RESULT_CANCELED, and the register itself frees no
        // table lock.
        reg.findViewById(R.id.regbtnCancel).performClick();
        yes();
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reg).getResultCode());
        assertTrue(requests("FreeTableLock").isEmpty());
        // The lock is freed only after the table screen receives the cancelled result, and once.
        back(tables, reg);
        waitFor(() -> requests("FreeTableLock").size() == 1);
    }

    @Test
    public void recoveredPreOrderIsAddedAndTheLinesReload() {
        ShowRegisterAct reg = openTable(5, LINES);
        // The first pre-order is type 0, table 12, amount 6.5; the second is type 1, table 3.
        replies.put("GetCurrentPreorders", "[{\"OrderType\":0,\"TableId2\":12,\"OrderDate\":\"10:30\",\"Amount\":6.5},"
                + "{\"OrderType\":1,\"TableId2\":3,\"OrderDate\":\"11:00\",\"Amount\":4.0}]");
        // Juice 1 x 2.5 plus Water 2 x 2.0 gives the 6.5 of the first pre-order.
        replies.put("GetPreFreezeOrder", "[" + line(1, 3, "Juice", 1, 2.5, 1) + "," + line(2, 2, "Water", 2, 2.0, 1) + "]");
        replies.put("AddPreOrderToLines", "true");
        // After the pre-order is added, the lines reload: Coffee 3 x 1.5 + Water 2.0 + Juice 2.5 =
        // 9.0, the total checked at the end.
        replies.put("GetLinesInMemory", "[" + line(1, 1, "Coffee", 3, 1.5, 1) + "," + line(2, 2, "Water", 1, 2.0, 2) + ","
                + line(3, 3, "Juice", 1, 2.5, 1) + "]");
        option(reg, R.string.ShowRegisterRecoverSale);
        RecoverSaleAct recover = next(reg, RecoverSaleAct.class, 15);
        ListView orders = recover.findViewById(R.id.lstroList);
        assertEquals(2, orders.getAdapter().getCount());
        // Picking row 0 and accepting opens the preview of table 12, whose lines come from
        // GetPreFreezeOrder.
        shadowOf(orders).performItemClick(0);
        recover.findViewById(R.id.btroAccept).performClick();

        RecoverSalePreviewAct preview = next(recover, RecoverSalePreviewAct.class, 0);
        assertEquals(Parameters.MoneyFormat.format(6.5), ((TextView) preview.findViewById(R.id.roTxtTotalAmount)).getText().toString());
        assertEquals(2, ((ListView) preview.findViewById(R.id.lstroPrvList)).getAdapter().getCount());
        assertEquals("12", requests("GetPreFreezeOrder").get(0).getRequestUrl().queryParameter("tableNumber"));
        // Accepting the preview adds the pre-order with tableNumber 12 and orderType 0, and the
        // recover screen finishes.
        preview.findViewById(R.id.btroPrvAccept).performClick();
        back(recover, preview);
        assertTrue(recover.isFinishing());
        RecordedRequest add = requests("AddPreOrderToLines").get(0);
        assertEquals("12", add.getRequestUrl().queryParameter("tableNumber"));
        assertEquals("0", add.getRequestUrl().queryParameter("orderType"));

        back(reg, recover);
        // The register stays open and shows the 3 reloaded lines, Juice last.
        assertFalse(reg.isFinishing());
        assertEquals(3, AndroidOperations.OrderData.SaleLines.size());
        assertEquals("Juice", AndroidOperations.OrderData.SaleLines.get(2).Description);
        TextView total = reg.findViewById(R.id.regtxtTotal);
        // The total label is filled later and ends with 9.0 formatted without the money symbol.
        waitFor(() -> total.getText().toString().endsWith(Parameters.MoneyFormatNoSymbol.format(9.0)));
    }

    @Test
    public void aLostServerWhileTheRecoveredLinesReloadEndsTheRegisterWithResult1() {
        ShowRegisterAct reg = openTable(5, LINES);
        replies.put("GetCurrentPreorders", "[{\"OrderType\":0,\"TableId2\":12,\"OrderDate\":\"10:30\",\"Amount\":2.5}]");
        replies.put("GetPreFreezeOrder", "[" + line(1, 3, "Juice", 1, 2.5, 1) + "]");
        // Unlike the test above, no GetLinesInMemory reply is put here; after the pre-order is
        // added, the register finishes with result code 1.
        replies.put("AddPreOrderToLines", "true");
        option(reg, R.string.ShowRegisterRecoverSale);
        RecoverSaleAct recover = next(reg, RecoverSaleAct.class, 15);
        shadowOf((ListView) recover.findViewById(R.id.lstroList)).performItemClick(0);
        recover.findViewById(R.id.btroAccept).performClick();
        RecoverSalePreviewAct preview = next(recover, RecoverSalePreviewAct.class, 0);
        preview.findViewById(R.id.btroPrvAccept).performClick();
        back(recover, preview);

        back(reg, recover);
        assertTrue(reg.isFinishing());
        assertEquals(1, shadowOf(reg).getResultCode());
    }

    @Test
    public void availabilityWarningStopsSendCoursesMessageTransferAndSubOrder() {
        ShowRegisterAct reg = openTable(5, LINES);
        // A non-empty text from the availability check is shown as the dialog message.
        replies.put("CheckAvailability", "\"Kitchen closed\"");
        reg.findViewById(R.id.regbtnSend).performClick();
        assertEquals("Kitchen closed", dialogMessage());
        // Each option is tried after dismissing the previous dialog, so dialogMessage reads the
        // new one.
        for (int title : new int[]{R.string.MenuGoCourses, R.string.KitchenMessageMenu, R.string.MenuChangeSale}) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            option(reg, title);
            assertEquals("Kitchen closed", dialogMessage());
        }
        // The sub-order option asks its confirmation first; the warning comes only after yes.
        option(reg, R.string.MenuSubOrder);
        yes();
        assertEquals("Kitchen closed", dialogMessage());

        waitFor(() -> true);
        // No screen was started, nothing was sent and the lite check never ran, so the kitchen
        // message stopped before it.
        assertNull(shadowOf(reg).peekNextStartedActivity());
        assertTrue(requests("MakeSend").isEmpty());
        assertTrue(requests("IsLite").isEmpty());
        assertFalse(reg.isFinishing());
    }

    @Test
    public void liteEditionShowsTheLiteNotice() {
        ShowRegisterAct reg = openTable(5, LINES);
        // With IsLite true the kitchen message option shows LicenseDescription and starts no
        // screen.
        replies.put("IsLite", "true");
        option(reg, R.string.KitchenMessageMenu);
        waitFor(() -> reg.getString(R.string.LicenseDescription).equals(dialogMessage()));
        assertNull(shadowOf(reg).peekNextStartedActivity());
    }

    @Test
    public void cancelCourseBoxStepsBackToThePreviousCourse() {
        ShowRegisterAct reg = openTable(5, LINES);
        replies.put("MakeSend", SENT);
        replies.put("SetCurrentDiner", "true");
        option(reg, R.string.MenuGoCourses);
        GoCoursesAct courses = next(reg, GoCoursesAct.class, 11);
        ((CheckBox) courses.findViewById(R.id.gcChkCancelCourse)).setChecked(true);
        courses.findViewById(R.id.btngcDin2).performClick();
        waitFor(courses::isFinishing);

        assertEquals(1, AndroidOperations.CurrentTableDiner);
        assertEquals("true", requests("SetCurrentDiner").get(0).getRequestUrl().queryParameter("cancelmode"));
        assertEquals(Activity.RESULT_OK, shadowOf(courses).getResultCode());
    }

    @Test
    public void refusedSendLogsOut() {
        ShowRegisterAct reg = openTable(5, LINES);
        // A send reply with Value -1 finishes the register with RESULT_FIRST_USER.
        replies.put("MakeSend", "{\"SerialIdOk\":true,\"Value\":-1}");
        reg.findViewById(R.id.regbtnSend).performClick();
        waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(reg).getResultCode());
    }

    @Test
    public void refusedPermissionsStopSubOrderTransferAndCancel() {
        // Employee 3's reply lists three permissions it lacks, none needing a password.
        replies.put("GetEmployees", "[{\"Number\":3,\"Image\":\"\",\"EmployeeNotPermissions\":["
                + "{\"Permission\":70,\"NeedPassword\":false},{\"Permission\":48,\"NeedPassword\":false},{\"Permission\":44,\"NeedPassword\":false}]}]");
        ShowRegisterAct reg = openTable(5, LINES);
        AndroidOperations.CurrentEmployee = 3;
        // Each of the three options shows AccessDenied; the dialog is dismissed so the next check
        // reads a fresh one.
        for (int title : new int[]{R.string.MenuSubOrder, R.string.MenuChangeSale, R.string.ShowRegisterAskCancelMenu}) {
            option(reg, title);
            assertEquals(reg.getString(R.string.AccessDenied), dialogMessage());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // No screen started and no cancel request reached the server.
        assertNull(shadowOf(reg).peekNextStartedActivity());
        assertTrue(requests("CancelSaleStep1").isEmpty());
    }

    @Test
    public void transferStepsAskConfirmationPasswordSubOrderAndTariff() {
        ShowRegisterAct reg = openTable(5, LINES);
        // MakeTransfer reports lines at the destination, so accepting table 7 first asks
        // AskTableChangeDestLines.
        replies.put("MakeTransfer", "{\"Result\":0,\"DestHasLines\":true}");
        // The recorded count includes the call being answered: the first step 2 asks for the
        // password 4321 and every later one reports a sub-order.
        answers.put("MakeTransferStep2", r -> requests("MakeTransferStep2").size() == 1
                ? "{\"Result\":0,\"CheckPermission\":true,\"Description\":\"4321\"}" : "{\"Result\":0,\"HasSubOrder\":true}");
        // Two accounts: sub-order 0 with tariff 1 and sub-order 1 with tariff 2.
        replies.put("SelectSubOrderSale", "[{\"SubOrderNumber\":0,\"ManualTariff\":1,\"Description\":\"Cuenta 1\",\"SerialIdOk\":true},"
                + "{\"SubOrderNumber\":1,\"ManualTariff\":2,\"Description\":\"Cuenta 2\",\"SerialIdOk\":true}]");
        // Step 3 reports a different tariff, which asks AskTableChangeTariff; step 4 answering 1
        // ends the transfer.
        replies.put("MakeTransferStep3", "{\"Result\":0,\"DiffTariff\":true}");
        replies.put("MakeTransferStep4", "{\"Result\":1}");
        TableTransferAct transfer = openTransfer(reg);
        transfer.findViewById(R.id.btnSendTransfer).performClick();
        SelectTableNumberAct dest = next(transfer, SelectTableNumberAct.class, 3);
        ((TextView) dest.findViewById(R.id.textTableNumber)).setText("7");
        dest.findViewById(R.id.buttonAcceptTable).performClick();
        waitFor(() -> dest.getString(R.string.AskTableChangeDestLines).equals(dialogMessage()));
        yes();

        // The first step 2 opens the password screen with the expected password passed in.
        RequestAccessPasswordAct pwd = next(dest, RequestAccessPasswordAct.class, 3);
        assertEquals("4321", pwd.getIntent().getStringExtra("password"));
        ((TextView) pwd.findViewById(R.id.pwdTxtPwd)).setText("4321");
        pwd.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        // After the password is accepted, the destination-lines question is asked again, and yes
        // makes the second step 2.
        back(dest, pwd);
        assertEquals(dest.getString(R.string.AskTableChangeDestLines), dialogMessage());
        yes();

        RequestSubOrderAct subs = next(dest, RequestSubOrderAct.class, 2);
        assertTrue(subs.getIntent().getBooleanExtra("transfermode", false));
        ((RadioButton) ((RadioGroup) subs.findViewById(R.id.SubOrdRadGrp)).getChildAt(1)).setChecked(true);
        subs.findViewById(R.id.subrdOK).performClick();
        waitFor(subs::isFinishing);
        back(dest, subs);
        assertEquals(dest.getString(R.string.AskTableChangeTariff), dialogMessage());
        yes();

        // Yes to the tariff question runs step 4 for table 7, sub-order 1, and the destination
        // screen finishes with RESULT_OK.
        assertTrue(dest.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dest).getResultCode());
        assertEquals(2, requests("MakeTransferStep2").size());
        RecordedRequest step3 = requests("MakeTransferStep3").get(0);
        assertEquals("1", step3.getRequestUrl().queryParameter("suborder"));
        assertEquals("2", step3.getRequestUrl().queryParameter("tariff"));
        RecordedRequest step4 = requests("MakeTransferStep4").get(0);
        assertEquals("7", step4.getRequestUrl().queryParameter("destTable"));
        assertEquals("1", step4.getRequestUrl().queryParameter("suborder"));
    }

    @Test
    public void wholeSaleMovesToACustomer() {
        ShowRegisterAct reg = openTable(5, LINES);
        replies.put("GetUsualCustomersList", "[{\"Number\":40,\"Establishment\":1,\"Tariff\":1,\"Description\":\"Acme\",\"FiscalNumber\":\"\",\"IDNumber\":\"\"}]");
        replies.put("SelectCustomerToSale", "{\"Number\":40,\"Establishment\":1,\"SerialIdOk\":true}");
        replies.put("MakeTransfer", "{\"Result\":1}");
        TableTransferAct transfer = openTransfer(reg);
        // The customer button opens the customer list with caller 1.
        transfer.findViewById(R.id.btnSendTransferCustomer).performClick();
        SelectCustomerAct customers = next(transfer, SelectCustomerAct.class, 1);
        assertEquals(1, customers.getIntent().getIntExtra("caller", 0));
        ListView list = customers.findViewById(R.id.lstCustomers);
        // The adapter is set once the customer reply arrives; accepting then takes customer 40,
        // the only one listed.
        waitFor(() -> list.getAdapter() != null);
        customers.findViewById(R.id.btnAccept).performClick();
        waitFor(customers::isFinishing);

        // The whole sale moves with customer 40 and establishment 1; MakeTransfer answering 1
        // finishes the transfer screen with RESULT_OK.
        RecordedRequest move = requests("MakeTransfer").get(0);
        assertEquals("40", move.getRequestUrl().queryParameter("customer"));
        assertEquals("1", move.getRequestUrl().queryParameter("customerEstablishment"));
        back(transfer, customers);
        assertTrue(transfer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());
    }

    @Test
    public void selectedLinesMoveToANewSubOrder() {
        ShowRegisterAct reg = openTable(5, LINES);
        // Only sub-order 0 exists, so the new one made below is number 1.
        replies.put("SelectSubOrderSale", "[{\"SubOrderNumber\":0,\"ManualTariff\":1,\"Description\":\"Cuenta 1\",\"SerialIdOk\":true}]");
        replies.put("MakeTransferStep3", "{\"Result\":1}");
        TableTransferAct transfer = openTransfer(reg);
        transfer.findViewById(R.id.btnSelectArticle).performClick();
        // Tapping the description of row 1 selects the Water line.
        row(transfer, R.id.listArticlesTable, 1).findViewById(R.id.reglinDescription).performClick();
        transfer.findViewById(R.id.btnSendTransferSubOrder).performClick();
        RequestSubOrderAct subs = next(transfer, RequestSubOrderAct.class, 2);
        // The new-account button sends step 3 for the same table 5, with suborder 1 and
        // isNewSubOrder 1.
        subs.findViewById(R.id.subrdNew).performClick();
        waitFor(subs::isFinishing);
        back(transfer, subs);

        RecordedRequest step3 = requests("MakeTransferStep3").get(0);
        assertEquals("5", step3.getRequestUrl().queryParameter("destTable"));
        assertEquals("1", step3.getRequestUrl().queryParameter("suborder"));
        assertEquals("1", step3.getRequestUrl().queryParameter("isNewSubOrder"));
        assertTrue(step3.getRequestUrl().queryParameter("lines").contains("Water"));
        assertTrue(transfer.isFinishing());
        back(reg, transfer);
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
    }

    @Test
    public void refusedMoveToAnotherSubOrderIsShownAndTheScreenStays() {
        ShowRegisterAct reg = openTable(5, LINES);
        // Two accounts exist, so picking the second radio moves the lines to existing sub-order 1.
        replies.put("SelectSubOrderSale", "[{\"SubOrderNumber\":0,\"ManualTariff\":1,\"Description\":\"Cuenta 1\",\"SerialIdOk\":true},"
                + "{\"SubOrderNumber\":1,\"ManualTariff\":1,\"Description\":\"Cuenta 2\",\"SerialIdOk\":true}]");
        // A step 3 answer of -1 shows its Description and leaves the transfer screen open.
        replies.put("MakeTransferStep3", "{\"Result\":-1,\"Description\":\"Sub-order 2 is being paid\"}");
        TableTransferAct transfer = openTransfer(reg);
        transfer.findViewById(R.id.btnSelectArticle).performClick();
        row(transfer, R.id.listArticlesTable, 1).findViewById(R.id.reglinDescription).performClick();
        transfer.findViewById(R.id.btnSendTransferSubOrder).performClick();
        RequestSubOrderAct subs = next(transfer, RequestSubOrderAct.class, 2);
        ((RadioButton) ((RadioGroup) subs.findViewById(R.id.SubOrdRadGrp)).getChildAt(1)).setChecked(true);
        subs.findViewById(R.id.subrdOK).performClick();
        waitFor(subs::isFinishing);
        back(transfer, subs);

        // An existing sub-order is sent with isNewSubOrder 0.
        assertEquals("0", requests("MakeTransferStep3").get(0).getRequestUrl().queryParameter("isNewSubOrder"));
        assertEquals("Sub-order 2 is being paid", dialogMessage());
        assertFalse(transfer.isFinishing());
    }

    @Test
    public void halfAKiloMovesWholeToAnotherTable() {
        // The replace hits only the final "[]}" of the Options array, adding Weight 500 to a 0.5
        // line.
        ShowRegisterAct reg = openTable(5, "[" + line(3, 4, "Fish", 0.5, 20.0, 1).replace("[]}", "[],\"Weight\":500}") + "]");
        replies.put("MakeTransfer", "{\"Result\":1}");
        TableTransferAct transfer = openTransfer(reg);
        transfer.findViewById(R.id.btnSelectArticle).performClick();
        // Tapping the weighed line takes all of it without asking a quantity, so the list is left
        // empty.
        row(transfer, R.id.listArticlesTable, 0).findViewById(R.id.reglinDescription).performClick();
        assertEquals(0, ((ListView) transfer.findViewById(R.id.listArticlesTable)).getAdapter().getCount());
        transfer.findViewById(R.id.btnSendTransfer).performClick();
        SelectTableNumberAct dest = next(transfer, SelectTableNumberAct.class, 3);
        ((TextView) dest.findViewById(R.id.textTableNumber)).setText("7");
        dest.findViewById(R.id.buttonAcceptTable).performClick();
        waitFor(dest::isFinishing);
        String lines = requests("MakeTransfer").get(0).getRequestUrl().queryParameter("lines");
        // The whole 0.5 is sent, not a unit count.
        assertTrue(lines, lines.contains("\"Quantity\":0.5"));
    }

    @Test
    public void transferToAnEmptyOrNonNumericTableIsRefused() {
        ShowRegisterAct reg = openTable(5, LINES);
        TableTransferAct transfer = openTransfer(reg);
        transfer.findViewById(R.id.btnSendTransfer).performClick();
        SelectTableNumberAct dest = next(transfer, SelectTableNumberAct.class, 3);
        // An empty entry and one that is not a number are both refused with
        // SelectTableNumberInvalid, no MakeTransfer is sent and the screen stays.
        for (String typed : new String[] {"", "7x"}) {
            ((TextView) dest.findViewById(R.id.textTableNumber)).setText(typed);
            dest.findViewById(R.id.buttonAcceptTable).performClick();
            assertEquals(dest.getString(R.string.SelectTableNumberInvalid), dialogMessage());
        }
        assertTrue(requests("MakeTransfer").isEmpty());
        assertFalse(dest.isFinishing());
    }

    @Test
    public void destinationWithLinesStillAsksTheTransferPassword() {
        ShowRegisterAct reg = openTable(5, LINES);
        // One reply carries both flags; the password screen opens at once, with no
        // destination-lines question.
        replies.put("MakeTransfer", "{\"Result\":0,\"DestHasLines\":true,\"CheckPermission\":true,\"Description\":\"4321\"}");
        replies.put("GetUsualCustomersList", "[{\"Number\":40,\"Establishment\":1,\"Tariff\":1,\"Description\":\"Acme\"}]");
        replies.put("SelectCustomerToSale", "{\"Number\":40,\"Establishment\":1,\"SerialIdOk\":true}");
        TableTransferAct transfer = openTransfer(reg);
        transfer.findViewById(R.id.btnSendTransfer).performClick();
        SelectTableNumberAct dest = next(transfer, SelectTableNumberAct.class, 3);
        ((TextView) dest.findViewById(R.id.textTableNumber)).setText("7");
        dest.findViewById(R.id.buttonAcceptTable).performClick();
        assertEquals("4321", next(dest, RequestAccessPasswordAct.class, 3).getIntent().getStringExtra("password"));

        // The customer path to the same reply also asks for the password, and step 2 is never
        // reached.
        transfer.findViewById(R.id.btnSendTransferCustomer).performClick();
        SelectCustomerAct customers = next(transfer, SelectCustomerAct.class, 1);
        ListView list = customers.findViewById(R.id.lstCustomers);
        waitFor(() -> list.getAdapter() != null);
        customers.findViewById(R.id.btnAccept).performClick();
        assertEquals("4321", next(customers, RequestAccessPasswordAct.class, 3).getIntent().getStringExtra("password"));
        assertTrue(requests("MakeTransferStep2").isEmpty());
    }

    /** A line of the order as the server sends it. */
    private static String line(int id, int article, String name, double qty, double price, int course) {
        // Builds one order line as JSON with no promotion header (-1) and empty modifiers and
        // options; the double quantity prints as, for example, 3.0.
        return "{\"IdLine\":" + id + ",\"Article\":" + article + ",\"Description\":\"" + name + "\",\"Quantity\":" + qty
                + ",\"Price\":" + price + ",\"CourseNumber\":" + course + ",\"PromoHeader\":-1,\"Modifiers\":[],\"Options\":[]}";
    }

    private static String body(RecordedRequest r) {
        // Reads from a clone of the okio buffer, so the recorded body stays unread for later calls
        // on the same request.
        return r.getBody().clone().readUtf8();
    }


    /** Taps the register's Options button, then the popup entry with this title. */
    private static void option(ShowRegisterAct reg, int title) {
        // Options opens a popup whose content's first child holds one button per entry.
        reg.findViewById(R.id.regtxtOptions).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup track = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        for (int i = 0; i < track.getChildCount(); i++) {
            Button item = (Button) track.getChildAt(i);
            // Entries are matched on their text against the resource title.
            if (item.getText().toString().equals(reg.getString(title))) {
                item.performClick();
                return;
            }
        }
        // A title that is not in the popup fails the test instead of doing nothing.
        fail("no option " + reg.getString(title));
    }

    private static TableTransferAct openTransfer(ShowRegisterAct reg) {
        option(reg, R.string.MenuChangeSale);
        // The transfer screen is started from the change-sale option.
        return next(reg, TableTransferAct.class, 3);
    }

    /** Cancel sale as employee 2: password 1234, then the server's step 1 and the confirmation. */
    private static void askCancelSale(ShowRegisterAct reg) {
        option(reg, R.string.ShowRegisterAskCancelMenu);
        // The cancel option asks for a password first; 1234 is typed, the result handed back, and
        // the cancel question is then answered yes.
        RequestAccessPasswordAct pwd = next(reg, RequestAccessPasswordAct.class, 1011);
        ((TextView) pwd.findViewById(R.id.pwdTxtPwd)).setText("1234");
        pwd.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        back(reg, pwd);
        assertEquals(reg.getString(R.string.ShowRegisterAskCancel), dialogMessage());
        yes();
    }

    /** The row shown at this position of a list on the screen. */
    private static View row(Activity act, int list, int position) {
        // ListView children are only the laid-out rows, so the test waits until one exists at this
        // position before taking it.
        ListView lv = act.findViewById(list);
        waitFor(() -> lv.getChildCount() > position);
        return lv.getChildAt(position);
    }

    private static void yes() {
        // Answers the latest dialog positively, then waits so work started by the answer can run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void back(Activity to, Activity finished) {
        // Only finished screens may hand back a result; the finished screen's own starting intent
        // tells the caller which request this result answers.
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        waitFor(() -> true);
    }
}
