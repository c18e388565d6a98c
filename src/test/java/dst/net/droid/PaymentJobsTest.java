/*
 * Drives the table payment flow end to end under Robolectric. A table is opened on the register
 * against canned server replies, and clicks then walk through the payment choice, payment, room
 * and ticket screens. Each test then checks the requests the app posted, the text written to the
 * internal printer file and the result each screen finished with. The intent that starts each
 * screen is captured before the screen is built from it, so returnTo can later hand each child's
 * result back to its parent, innermost first.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Take payment, print a packing slip, apply the official tip. */
public class PaymentJobsTest extends AppTest {

    /** Two printed lines, 2 x Water 2.00 and 1 x Coffee 1.50: 5.50. */
    private static final String LINES = "[{\"IdLine\":1,\"Article\":2,\"Description\":\"Water\",\"Quantity\":2,\"Price\":2.0,\"CourseNumber\":1,\"Printed\":true},"
            + "{\"IdLine\":2,\"Article\":1,\"Description\":\"Coffee\",\"Quantity\":1,\"Price\":1.5,\"CourseNumber\":2,\"Printed\":true}]";

    /**
     * Runs before every test, after the shared start-up replies, so each flow finds an available
     * table, a 5.50 total and two payment methods: CASH at list index 0 and ROOM at index 1, which
     * charges to a room.
     */
    @Before
    public void servePayment() {
        serveStartUp();
        replies.put("CheckAvailability", "\"\"");
        replies.put("GetOrderTotal", "{\"Value\":5.5,\"SerialIdOk\":true}");
        replies.put("ClearPays", "{\"SerialIdOk\":true}");
        replies.put("GetPaymentMethods", "[{\"Code\":\"CASH\",\"ChargeToRoom\":false},{\"Code\":\"ROOM\",\"ChargeToRoom\":true}]");
        replies.put("AddOrderPay", "{\"SerialIdOk\":true}");
        // The Description of this reply is the text that ends up in printer.txt when the ticket is
        // printed, as the first test asserts.
        replies.put("ProcessPayment", "{\"Result\":1,\"SerialIdOk\":true,\"Description\":\"TABLE 5\\nTOTAL 5.50\\n\"}");
        replies.put("MakePackingslip", "{\"SerialIdOk\":true,\"Description\":\"PRE-TICKET 5.50\\n\"}");
        replies.put("MakeSend", "{\"Value\":0,\"SerialIdOk\":true}");
        // These are static fields, so they are set here on every run rather than left at whatever
        // an earlier test wrote.
        AndroidOperations.CurrentEmployee = 1;
        AndroidOperations.LineNumberRoom = 0;
    }

    /**
     * Pays 5.50 as 3 in cash, then a blank amount, which pays the remaining 2.50, and prints the
     * ticket on the internal printer.
     */
    @Test
    public void payInTwoAmountsPrintsTheTicketAndClosesTheRegister() throws IOException {
        pref("internalprinter", true);
        ShowRegisterAct register = openTable(5, LINES);
        register.findViewById(R.id.regbtnPay).performClick();
        // Kept before next() builds the screen, so returnTo can match the payment choice's result
        // to this start request at the end.
        Intent toSelect = shadowOf(register).peekNextStartedActivity();
        SelectPaymentAct select = next(register, SelectPaymentAct.class);
        select.findViewById(R.id.spaybtnAccept).performClick();
        // Accept fetches the order total from the server before starting the payment screen, so
        // the intent only appears once that reply is handled.
        waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
        Intent toPay = shadowOf(select).peekNextStartedActivity();
        // 5.5 is the Value of the GetOrderTotal reply, which matches LINES: 2 x 2.00 + 1 x 1.50.
        assertEquals(5.5, toPay.getDoubleExtra("orderTotal", 0), 0);
        ShowPayment pay = showPayment(select);
        ListView methods = pay.findViewById(R.id.payMethodlistView);
        assertEquals("CASH", methods.getAdapter().getItem(0));
        addPay(pay, "3", 0);
        // A blank amount pays the rest: 5.50 - 3.00 = 2.50. The pays field then reads 5.50 and the
        // change field 0.00, as the next two asserts check.
        addPay(pay, "", 0);
        assertEquals("5.50", text(pay, R.id.paytxtPAYS1));
        assertEquals("0.00", text(pay, R.id.paytxtCHANGE1));
        pay.findViewById(R.id.payBtnAccept).performClick();
        Intent toTicket = shadowOf(pay).peekNextStartedActivity();
        ShowSelectTicketAct ticket = next(pay, ShowSelectTicketAct.class);
        ticket.findViewById(R.id.sptbtnTicket).performClick();
        waitFor(ticket::isFinishing);

        // Pays already stored for the order are cleared once when the payment screen opens, before
        // the first AddOrderPay.
        assertEquals(1, requests("ClearPays").size());
        assertEquals("3.0", url(requests("AddOrderPay").get(0)).queryParameter("amount"));
        HttpUrl second = url(requests("AddOrderPay").get(1));
        assertEquals("CASH 2.5 EUR", second.queryParameter("method") + " " + second.queryParameter("amount") + " " + second.queryParameter("currency"));
        HttpUrl processed = url(requests("ProcessPayment").get(0));
        // The internal printer preference set at the start is what this test ties to a printTicket
        // value of 1000.
        assertEquals("1000", processed.queryParameter("printTicket"));
        assertEquals("false", processed.queryParameter("directPay"));
        assertEquals("EUR", processed.queryParameter("currencyCode"));
        assertEquals("TABLE 5\nTOTAL 5.50\n", printed(ticket));
        // Results are delivered innermost first: ticket to payment, payment to payment choice,
        // payment choice to register. Only then does the register finish with RESULT_OK.
        returnTo(pay, toTicket, ticket);
        returnTo(select, toPay, pay);
        returnTo(register, toSelect, select);
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
    }

    /**
     * The packing slip goes straight from the payment choice screen, with no payment screen in
     * between.
     */
    @Test
    public void packingSlipPrintsOnTheInternalPrinterAndClosesTheRegister() throws Exception {
        pref("internalprinter", true);
        ShowRegisterAct register = openTable(5, LINES);
        register.findViewById(R.id.regbtnPay).performClick();
        Intent toSelect = shadowOf(register).peekNextStartedActivity();
        SelectPaymentAct select = next(register, SelectPaymentAct.class);
        select.findViewById(R.id.spaybtnPackingSlip).performClick();
        waitFor(select::isFinishing);

        // The slip request carries its options in a JSON body rather than the query, hence
        // posted() instead of url().
        assertEquals("1000 false", posted("MakePackingslip", 0, "printTo") + " " + posted("MakePackingslip", 0, "applyOfficialTip"));
        assertEquals("PRE-TICKET 5.50\n", printed(select));
        // No order total is fetched on this path, which shows the slip skips the payment steps
        // entirely.
        assertTrue(requests("GetOrderTotal").isEmpty());
        returnTo(register, toSelect, select);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
    }

    /**
     * The tip checkbox appears only when the showofficialtip preference is on. The Go button needs
     * showgobutton.
     */
    @Test
    public void officialTipIsSentWithSendAndPackingSlip() throws JSONException {
        pref("showofficialtip", true);
        pref("showgobutton", true);
        ShowRegisterAct register = openTable(5, LINES);
        CheckBox tip = register.findViewById(R.id.checkBox);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertFalse(tip.isChecked());
        tip.performClick();
        assertTrue(tip.isChecked());
        register.findViewById(R.id.regbtnGo).performClick();
        // Go posts MakeSend in the background, so the test waits for the request to be recorded
        // before reading its body.
        waitFor(() -> requests("MakeSend").size() == 1);
        assertEquals("true", posted("MakeSend", 0, "applyOfficialTip"));
        register.findViewById(R.id.regbtnPay).performClick();
        SelectPaymentAct select = next(register, SelectPaymentAct.class);
        select.findViewById(R.id.spaybtnPackingSlip2).performClick();
        waitFor(select::isFinishing);

        // Compare the first slip test: the second slip button without the internal printer
        // preference posts printTo 2, and the checked tip carries over as true.
        assertEquals("2 true", posted("MakePackingslip", 0, "printTo") + " " + posted("MakePackingslip", 0, "applyOfficialTip"));
    }

    /**
     * Accept with nothing paid, and then with 2 of 5.50 paid, must both show the not-enough
     * message and start no further screen.
     */
    @Test
    public void tooLittlePaidKeepsThePaymentOpen() {
        ShowRegisterAct register = openTable(5, LINES);
        ShowPayment pay = showPayment(pressPay(register));
        pay.findViewById(R.id.payBtnAccept).performClick();
        assertEquals(pay.getString(R.string.ShowPaymentNoEnought), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Runs three seconds of posted main-thread work so the dismissal has settled before the
        // next pay is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        addPay(pay, "2", 0);
        // With too little paid, the change field shows what is still owed: 5.50 - 2.00 = 3.50.
        assertEquals("3.50", text(pay, R.id.paytxtCHANGE1));
        pay.findViewById(R.id.payBtnAccept).performClick();

        assertEquals(pay.getString(R.string.ShowPaymentNoEnought), dialogMessage());
        assertNull(shadowOf(pay).peekNextStartedActivity());
        assertFalse(pay.isFinishing());
    }

    /**
     * With usepaymethods off, Pay skips the payment choice and payment screens and opens the
     * ticket screen marked as a direct payment.
     */
    @Test
    public void withoutPaymentMethodsPayGoesStraightToTheTicketScreen() throws JSONException {
        pref("usepaymethods", false);
        ShowRegisterAct register = openTable(5, LINES);
        register.findViewById(R.id.regbtnPay).performClick();
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        Intent toTicket = shadowOf(register).peekNextStartedActivity();
        assertEquals(ShowSelectTicketAct.class.getName(), toTicket.getComponent().getClassName());
        assertTrue(toTicket.getBooleanExtra("directPayment", false));
        assertEquals(5.5, toTicket.getDoubleExtra("orderTotal", 0), 0);
        ShowSelectTicketAct slip = next(register, ShowSelectTicketAct.class);
        assertEquals(View.VISIBLE, slip.findViewById(R.id.sptbtnPackingSlip2).getVisibility());
        slip.findViewById(R.id.sptbtnPackingSlip2).performClick();
        waitFor(slip::isFinishing);
        // The second slip button posts printTo 2 here too, matching the choice screen's second
        // slip button in the tip test.
        assertEquals("2", posted("MakePackingslip", 0, "printTo"));

        // The first ticket screen finished after printing the slip, so a fresh one is built from
        // the same start intent to take the no-ticket path.
        ShowSelectTicketAct ticket = Robolectric.buildActivity(ShowSelectTicketAct.class, toTicket).setup().get();
        ticket.findViewById(R.id.sptbnNoTicket).performClick();
        waitFor(ticket::isFinishing);
        HttpUrl processed = url(requests("ProcessPayment").get(0));
        // A direct payment with no ticket sends printTicket 0, directPay true and zero change.
        assertEquals("0 true 0.0", processed.queryParameter("printTicket") + " " + processed.queryParameter("directPay")
                + " " + processed.queryParameter("change"));
        assertEquals(Activity.RESULT_OK, shadowOf(ticket).getResultCode());
        // Direct payment never opens the payment screen, so stored pays are never cleared.
        assertTrue(requests("ClearPays").isEmpty());
    }

    /**
     * Three refusals happen in order on the same Pay button: first the server reports the table
     * busy, then an unprinted line is blocked by the pre-ticket flag, then the zero-priced Fish
     * line asks for confirmation.
     */
    @Test
    public void payIsHeldByTheServerUnprintedLinesAndUnweighedLines() {
        ShowRegisterAct register = openTable(5, "[{\"IdLine\":1,\"Article\":2,\"Description\":\"Water\",\"Quantity\":1,\"Price\":2.0,\"CourseNumber\":1,\"Printed\":false},"
                + "{\"IdLine\":2,\"Article\":1,\"Description\":\"Fish\",\"Quantity\":1,\"Price\":0,\"WeightPrice\":20.0,\"CourseNumber\":2,\"Printed\":true}]");
        View payButton = register.findViewById(R.id.regbtnPay);
        // A non-empty availability reply is shown to the user as the refusal message.
        replies.put("CheckAvailability", "\"Table 5 is busy\"");
        payButton.performClick();
        assertEquals("Table 5 is busy", dialogMessage());

        replies.put("CheckAvailability", "\"\"");
        Parameters.ECDontPrintTicketUntilPreTicket = true;
        payButton.performClick();
        // The flag is static and is read during the click, so it is turned off straight away to
        // keep it from affecting the following clicks and later tests.
        Parameters.ECDontPrintTicketUntilPreTicket = false;
        assertEquals(register.getString(R.string.EditMenuTitleError), dialogMessage());
        assertNull(shadowOf(register).peekNextStartedActivity());

        payButton.performClick();
        // The Fish line has Price 0 with a WeightPrice, which is what raises the weight question.
        // Declining starts nothing, and accepting opens the payment choice.
        assertEquals(register.getString(R.string.AskPayWeight0), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(register).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        payButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        next(register, SelectPaymentAct.class);
    }

    /**
     * Two refusals on Accept: employee 3 lacks permission 43, which needs no password, so access
     * is denied outright. Table 6 reports lends, which blocks the sale.
     */
    @Test
    public void payIsRefusedWithoutPermissionOrWithLends() {
        replies.put("GetEmployees", "[{\"Number\":3,\"Image\":\"\",\"EmployeeNotPermissions\":[{\"Permission\":43,\"NeedPassword\":false,"
                + "\"Password\":\"\",\"Type\":1,\"RightGroup\":0}]}]");
        ShowRegisterAct register = openTable(5, LINES);
        // Switched only after the table is open, so the permission check is the one Accept makes,
        // not the one made on opening the register.
        AndroidOperations.CurrentEmployee = 3;
        SelectPaymentAct select = pressPay(register);
        select.findViewById(R.id.spaybtnAccept).performClick();
        assertEquals(select.getString(R.string.AccessDenied), dialogMessage());

        AndroidOperations.CurrentEmployee = 1;
        replies.put("GetFreezeOrderState", "{\"TableName\":\"\",\"TableMembers\":2,\"HasLends\":true}");
        SelectPaymentAct lent = pressPay(openTable(6, LINES));
        lent.findViewById(R.id.spaybtnAccept).performClick();
        assertEquals(lent.getString(R.string.ShowRegisterCantSaleLends), dialogMessage());
        // Neither refusal fetched the total, so both checks run before the payment step begins.
        assertTrue(requests("GetOrderTotal").isEmpty());
        assertNull(shadowOf(select).peekNextStartedActivity());
        assertNull(shadowOf(lent).peekNextStartedActivity());
    }

    /**
     * Paying with the ROOM method opens room selection for the floor the hotel list returned. The
     * picked room's Result, 7, then travels to ProcessPayment as its lineNumber.
     */
    @Test
    public void chargeToRoomPicksTheRoomBeforeTheTicket() {
        replies.put("GetFloorHotelList", "[{\"Result\":1,\"SerialIdOk\":true}]");
        replies.put("GetRoomList", "[{\"Result\":7,\"Description\":\"101\",\"Occupied\":1,\"SerialIdOk\":true}]");
        ShowRegisterAct register = openTable(5, LINES);
        ShowPayment pay = showPayment(pressPay(register));
        // Index 1 is the ROOM method. The blank amount pays the full 5.50 to it.
        addPay(pay, "", 1);
        pay.findViewById(R.id.payBtnAccept).performClick();
        Intent toRoom = shadowOf(pay).peekNextStartedActivity();
        assertEquals(1, toRoom.getIntExtra("screenHotel", 0));
        ShowSelectRoomAct room = next(pay, ShowSelectRoomAct.class);
        GridView rooms = room.findViewById(R.id.gridViewRooms);
        // Rooms load in the background, so the test waits for the single room both in the adapter
        // and as a laid-out child before clicking it.
        waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() == 1);
        assertEquals("1", url(requests("GetRoomList").get(0)).queryParameter("floor"));
        waitFor(() -> rooms.getChildCount() == 1);
        rooms.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent toTicket = shadowOf(room).peekNextStartedActivity();
        ShowSelectTicketAct ticket = next(room, ShowSelectTicketAct.class);
        // After a room charge the ticket screen hides the packing slip button.
        assertEquals(View.INVISIBLE, ticket.findViewById(R.id.sptbtnPackingSlip).getVisibility());
        ticket.findViewById(R.id.sptbtnTicket2).performClick();
        waitFor(ticket::isFinishing);

        HttpUrl processed = url(requests("ProcessPayment").get(0));
        assertEquals("2 7 false", processed.queryParameter("printTicket") + " " + processed.queryParameter("lineNumber")
                + " " + processed.queryParameter("directPay"));
        assertEquals("true", url(requests("AddOrderPay").get(0)).queryParameter("chargeToRoom"));
        // The room is applied through ProcessPayment's lineNumber, and no separate room-sale
        // request is made.
        assertTrue(requests("SelectRoomToSale").isEmpty());
        returnTo(room, toTicket, ticket);
        returnTo(pay, toRoom, room);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
    }

    /**
     * Worked through with the USD rate of 1.1 shown in the request. The total 5.50 shows as $ 5.00
     * (5.5 / 1.1). Paying 4 USD counts as 4.40, leaving 1.10 owed, which the third picker shows as
     * $ 1.00. Paying 1 USD more then covers it.
     */
    @Test
    public void currencyPickersShowTheTotalPayInAndShowTheChange() {
        ShowRegisterAct register = openTable(5, LINES);
        ShowPayment pay = showPayment(pressPay(register));
        pickCurrency(pay, R.id.regtxtCur1, 1);
        assertEquals("$ 5.00", text(pay, R.id.paytxtTotal));
        pickCurrency(pay, R.id.regtxtCur2, 1);
        addPay(pay, "4", 0);
        HttpUrl added = url(requests("AddOrderPay").get(0));
        assertEquals("USD $ 1.1", added.queryParameter("currency") + " " + added.queryParameter("currencyDescription")
                + " " + added.queryParameter("currencyRate"));
        assertEquals("4.40 1.10", text(pay, R.id.paytxtPAYS1) + " " + text(pay, R.id.paytxtCHANGE1));
        pickCurrency(pay, R.id.regtxtCur3, 1);
        assertEquals("$ 1.00", text(pay, R.id.paytxtCHANGE1));
        addPay(pay, "1", 0);
        pay.findViewById(R.id.payBtnAccept).performClick();

        // The currency last picked is passed on to the ticket screen.
        assertEquals("USD", next(pay, ShowSelectTicketAct.class).getIntent().getStringExtra("currencyCode"));
    }

    /**
     * A blank amount in USD pays the rest converted: 5.50 / 1.1 = 5.0 USD. Removing the pays
     * clears them on the server again and resets the picker to EUR, so the next pay is in EUR.
     */
    @Test
    public void blankAmountPaysTheRestInThePickedCurrencyAndRemoveGoesBackToTheFirst() {
        ShowPayment pay = showPayment(pressPay(openTable(5, LINES)));
        pickCurrency(pay, R.id.regtxtCur2, 1);
        addPay(pay, "", 0);
        HttpUrl added = url(requests("AddOrderPay").get(0));
        assertEquals("5.0 USD", added.queryParameter("amount") + " " + added.queryParameter("currency"));
        assertEquals("5.50 0.00", text(pay, R.id.paytxtPAYS1) + " " + text(pay, R.id.paytxtCHANGE1));

        pay.findViewById(R.id.payBtnRemove).performClick();
        // Two ClearPays calls are expected: one on opening the payment screen and one from Remove.
        waitFor(() -> requests("ClearPays").size() == 2);
        assertEquals("EUR", text(pay, R.id.regtxtCur2));
        addPay(pay, "2", 0);
        assertEquals("EUR", url(requests("AddOrderPay").get(1)).queryParameter("currency"));
    }

    /**
     * A slip reply with SerialIdOk false makes the slip screen finish with RESULT_FIRST_USER. A
     * ProcessPayment Result of 0 clears Parameters.SerialOk, and the register passes
     * RESULT_FIRST_USER up and finishes.
     */
    @Test
    public void serverRefusalsUnwindToTheMainScreen() {
        replies.put("MakePackingslip", "{\"SerialIdOk\":false}");
        replies.put("ProcessPayment", "{\"Result\":0,\"SerialIdOk\":true}");
        pref("usepaymethods", false);
        ShowRegisterAct register = openTable(5, LINES);
        register.findViewById(R.id.regbtnPay).performClick();
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        Intent toTicket = shadowOf(register).peekNextStartedActivity();
        ShowSelectTicketAct slip = next(register, ShowSelectTicketAct.class);
        slip.findViewById(R.id.sptbtnPackingSlip).performClick();
        waitFor(slip::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(slip).getResultCode());

        // Set true first, so the assertFalse below shows that this payment cleared it.
        Parameters.SerialOk = true;
        ShowSelectTicketAct ticket = Robolectric.buildActivity(ShowSelectTicketAct.class, toTicket).setup().get();
        ticket.findViewById(R.id.sptbtnTicket).performClick();
        waitFor(ticket::isFinishing);
        assertFalse(Parameters.SerialOk);
        returnTo(register, toTicket, ticket);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(register).getResultCode());
        assertTrue(register.isFinishing());
    }

    /**
     * Employee 3 must enter password 77 to tick the tip. Cancel leaves the box unticked and sends
     * false. The right password ticks it and sends true on the next Go.
     */
    @Test
    public void officialTipNeedsItsPermission() throws JSONException {
        pref("showofficialtip", true);
        pref("showgobutton", true);
        replies.put("GetEmployees", "[{\"Number\":3,\"Image\":\"\",\"EmployeeNotPermissions\":[{\"Permission\":79,\"NeedPassword\":true,"
                + "\"Password\":\"77\",\"Type\":1,\"RightGroup\":0}]}]");
        ShowRegisterAct register = openTable(5, LINES);
        AndroidOperations.CurrentEmployee = 3;
        CheckBox tip = register.findViewById(R.id.checkBox);
        tip.performClick();
        // Ticking the box does not tick it at once. It starts the password screen with the
        // expected password as an extra.
        Intent toPassword = shadowOf(register).peekNextStartedActivity();
        assertEquals("77", toPassword.getStringExtra("password"));
        RequestAccessPasswordAct password = next(register, RequestAccessPasswordAct.class);
        password.findViewById(R.id.pwdbtnCancel).performClick();
        returnTo(register, toPassword, password);
        assertFalse(tip.isChecked());
        register.findViewById(R.id.regbtnGo).performClick();
        waitFor(() -> requests("MakeSend").size() == 1);
        assertEquals("false", posted("MakeSend", 0, "applyOfficialTip"));

        tip.performClick();
        toPassword = shadowOf(register).peekNextStartedActivity();
        password = next(register, RequestAccessPasswordAct.class);
        ((TextView) password.findViewById(R.id.pwdTxtPwd)).setText("77");
        password.findViewById(R.id.pwdbtnAcceptPwd).performClick();
        returnTo(register, toPassword, password);
        assertTrue(tip.isChecked());
        register.findViewById(R.id.regbtnGo).performClick();
        waitFor(() -> requests("MakeSend").size() == 2);
        assertEquals("true", posted("MakeSend", 1, "applyOfficialTip"));
    }

    /**
     * commit() writes synchronously, so the preference is in place before the screen that reads it
     * is created.
     */
    private static void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    /**
     * Clicks Pay on an open register and returns the payment choice screen it starts.
     */
    private static SelectPaymentAct pressPay(ShowRegisterAct register) {
        register.findViewById(R.id.regbtnPay).performClick();
        return next(register, SelectPaymentAct.class);
    }

    /** Accepts on the payment choice and opens the payment screen it starts, once its methods are listed. */
    private static ShowPayment showPayment(SelectPaymentAct select) {
        // Skips the click when Accept was already pressed and its start is pending, so the helper
        // also works after a test has clicked Accept itself.
        if (shadowOf(select).peekNextStartedActivity() == null) {
            select.findViewById(R.id.spaybtnAccept).performClick();
            waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
        }
        ShowPayment pay = next(select, ShowPayment.class);
        ListView methods = pay.findViewById(R.id.payMethodlistView);
        // Payment methods arrive from the server after the screen opens. Waiting for the adapter
        // keeps addPay from clicking an empty list.
        waitFor(() -> methods.getAdapter() != null);
        return pay;
    }

    /** Types an amount and taps a payment method, then waits until the pay is listed. */
    private void addPay(ShowPayment pay, String amount, int method) {
        ViewGroup rows = pay.findViewById(R.id.payTablePays);
        // The row count before the click lets the wait end only once exactly one new pay row has
        // appeared.
        int before = rows.getChildCount();
        ((EditText) pay.findViewById(R.id.payaskTxtPay)).setText(amount);
        ((ListView) pay.findViewById(R.id.payMethodlistView)).performItemClick(null, method, method);
        waitFor(() -> rows.getChildCount() == before + 1);
    }

    private static void pickCurrency(Activity act, int button, int position) {
        act.findViewById(button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's first child is the list of currencies. Position 1 is the row the tests
        // expect to be USD.
        ViewGroup list = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        list.getChildAt(position).performClick();
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** A field of the JSON body posted to a path. */
    private String posted(String path, int index, String key) throws JSONException {
        // The body buffer is cloned before reading so it is not consumed, and the same request can
        // be read again by a later call. getString throws JSONException when the key is absent.
        return new JSONObject(requests(path).get(index).getBody().clone().readUtf8()).getString(key);
    }

    private static HttpUrl url(RecordedRequest request) {
        return request.getRequestUrl();
    }

    private static String printed(Activity act) throws IOException {
        // The internal printer writes the printed text to printer.txt in the app's files
        // directory, which is read back whole as UTF-8.
        return new String(Files.readAllBytes(new File(act.getFilesDir(), "printer.txt").toPath()), StandardCharsets.UTF_8);
    }

    /** Hands the result the child finished with to the parent that started it with {@code started}. */
    private static void returnTo(Activity parent, Intent started, Activity child) {
        // The child must already be finishing, so the result code and intent read next are the
        // ones it actually set.
        assertTrue("child still open", child.isFinishing());
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
