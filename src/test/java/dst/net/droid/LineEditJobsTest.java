/*
 * Drives the register screen through Robolectric to edit the lines of an open table order, then
 * checks both the requests the mock server received and what the screen shows afterwards. Each
 * test opens table 4 with a JSON list of lines through open. It then taps a row or picks a
 * context-menu entry, fills in the child screen the register starts, and hands that screen's
 * result back with accept, idling the main looper so posted work runs. The replies map decides
 * what each server path answers: editReplies fills it, and a test may change it before open. Read
 * back what was sent with requests and param. The row helpers lay the list out again on every
 * call, so they read the current adapter state.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the order's lines in the register. */
public class LineEditJobsTest extends AppTest {

    /**
     * The reply every edit path gets: Result 1 with SerialIdOk true, which the tests treat as an
     * accepted edit.
     */
    private static final String OK = "{\"Result\":1,\"SerialIdOk\":true}";

    @Before
    public void editReplies() {
        for (String path : new String[]{"DoChangeQuantity", "DeleteLine", "ChangePrice", "DoChangeWeight",
                "DoChangeLitre", "DoChangeCourse", "UpdateModifiers", "UpdateOptionals", "InviteLine"})
            replies.put(path, OK);
    }

    // ---- jobs ----

    @Test
    public void changeQuantityOfALine() {
        // The line helper takes the line id, the article number, the description, the quantity and
        // the unit price. The shown price is quantity times unit price, so Water 2 × 2.0 shows
        // 4.00 and Juice 3 × 2.5 shows 7.50.
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 2, 2.0, ""), line(8, 3, "Juice", 3, 2.5, ""));

        row(reg, 1).findViewById(R.id.textRegAmount).performClick();
        AskQuantityAct ask = next(reg, AskQuantityAct.class, 0);
        // The quantity screen receives the line's current quantity, 3 for the Juice.
        assertEquals(3.0, ask.getIntent().getDoubleExtra("quantity", 0), 0);
        type(ask, R.id.askTxtQty, "5");
        accept(reg, ask, R.id.askbtnAcceptQty);

        // The request is polled until it arrives rather than read once after the result is handed
        // back.
        waitFor(() -> requests("DoChangeQuantity").size() == 1);
        assertEquals("8", param("DoChangeQuantity", 0, "lineid"));
        // newquantity is sent as the text of a double, so the typed 5 arrives as "5.0".
        assertEquals("5.0", param("DoChangeQuantity", 0, "newquantity"));
        assertEquals("5.00", qty(reg, 1));
        // 5 × 2.5 = 12.50, and the Water row stays at 2 × 2.0. The total is therefore 4.00 + 12.50
        // = 16.50.
        assertEquals("12.50", price(reg, 1));
        assertEquals("2.00", qty(reg, 0));
        waitFor(() -> "$ 16.50".equals(total(reg)));
    }

    @Test
    public void removeSomeUnitsThenAWholeLine() {
        // The setting must be written before open, because the remove button tapped below belongs
        // to the line toolbar it shows.
        toolbar();
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 1, 2.0, ""), line(8, 3, "Juice", 3, 2.5, ""));

        // Tapping the description selects the row, and the toolbar button then acts on the
        // selected line.
        row(reg, 1).findViewById(R.id.reglinDescription).performClick();
        reg.findViewById(R.id.regBtnRemove).performClick();
        // With Juice at 3 units, the register asks how many to remove and suggests 1. The delete
        // extra marks the screen as a removal.
        AskQuantityAct ask = next(reg, AskQuantityAct.class, 0);
        assertTrue(ask.getIntent().getBooleanExtra("delete", false));
        assertEquals("1", text(ask, R.id.askTxtQty));
        type(ask, R.id.askTxtQty, "2");
        accept(reg, ask, R.id.askbtnAcceptQty);
        // Removing 2 of the 3 Juice leaves 1 × 2.5 = 2.50, so the total falls from 2.00 + 7.50 =
        // 9.50 to 4.50. The removal goes out as DeleteLine with amountToDelete, never as a
        // quantity change.
        confirm(reg, R.string.ShowRegisterAskModifyLine);
        waitFor(() -> "$ 4.50".equals(total(reg)));
        assertEquals("8", param("DeleteLine", 0, "lineNumber"));
        assertEquals("2.0", param("DeleteLine", 0, "amountToDelete"));
        // This configuration asks for no reason, so reason is sent empty.
        assertEquals("", param("DeleteLine", 0, "reason"));
        assertEquals("1.00", qty(reg, 1));

        row(reg, 0).findViewById(R.id.reglinDescription).performClick();
        // The Water line holds a single unit, so no quantity screen opens. The confirmation comes
        // straight up, and the whole line (amount 1.0) is deleted, leaving only the Juice at 2.50.
        reg.findViewById(R.id.regBtnRemove).performClick();
        confirm(reg, R.string.ShowRegisterAskModifyLine);
        waitFor(() -> "$ 2.50".equals(total(reg)));
        assertEquals("7", param("DeleteLine", 1, "lineNumber"));
        assertEquals("1.0", param("DeleteLine", 1, "amountToDelete"));
        assertEquals(1, lines(reg).getAdapter().getCount());
        assertEquals("Juice", description(reg, 0));
        assertTrue(requests("DoChangeQuantity").isEmpty());
    }

    @Test
    public void changePriceOfALine() {
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 2, 2.0, ""), line(8, 3, "Juice", 3, 2.5, ""));

        // Tapping the price cell opens the price screen for that line.
        row(reg, 1).findViewById(R.id.regTxtPriceLine).performClick();
        AskPriceAct ask = next(reg, AskPriceAct.class, 6);
        type(ask, R.id.askPriceTxtAmount, "3");
        // A new unit price of 3 makes the Juice 3 × 3 = 9.00 and the total 4.00 + 9.00 = 13.00;
        // the Water keeps 4.00.
        accept(reg, ask, R.id.askPriceBtnAccept);

        waitFor(() -> requests("ChangePrice").size() == 1);
        assertEquals("8", param("ChangePrice", 0, "lineid"));
        assertEquals("3.0", param("ChangePrice", 0, "newprice"));
        assertEquals("9.00", price(reg, 1));
        assertEquals("4.00", price(reg, 0));
        waitFor(() -> "$ 13.00".equals(total(reg)));
    }

    @Test
    public void changeWeightAndLitresOfLines() {
        // Each article's JSON is patched by inserting a flag right after its opening brace: Ham is
        // sold per kilogram at 20.0 and Wine per litre at 8.0. This must happen before open, so
        // that the register loads these entries.
        catalogue(article(4, "Ham", 20.0).replaceFirst("\\{", "{\"PricePerKg\":true,"),
                article(5, "Wine", 8.0).replaceFirst("\\{", "{\"PricePerLt\":true,"));
        // Weight is in grams: 500 g of Ham at 20.0 per kg is 10.0, and 0.5 l of Wine at 8.0 per
        // litre is 4.0.
        ShowRegisterAct reg = open(1, line(11, 4, "Ham", 1, 10.0, ",\"Weight\":500"),
                line(12, 5, "Wine", 1, 4.0, ",\"Litre\":0.5"));

        // On a per-kilogram line the quantity tap opens the kilogram screen instead of the
        // quantity screen. The same tap on the Wine row opens the litre screen.
        row(reg, 0).findViewById(R.id.textRegAmount).performClick();
        AskKilogramSelectAct kg = next(reg, AskKilogramSelectAct.class, 21);
        type(kg, R.id.askKGTxtAmount, "250");
        accept(reg, kg, R.id.askKGBtnAccept);
        waitFor(() -> requests("DoChangeWeight").size() == 1);
        assertEquals("11", param("DoChangeWeight", 0, "lineid"));
        assertEquals("250", param("DoChangeWeight", 0, "newweight"));

        row(reg, 1).findViewById(R.id.textRegAmount).performClick();
        AskLitreSelectAct lt = next(reg, AskLitreSelectAct.class, 23);
        // The litre field accepts a comma as the decimal separator, and the request carries "1.5".
        type(lt, R.id.askLTTxtAmount, "1,5");
        accept(reg, lt, R.id.askLTBtnAccept);
        waitFor(() -> requests("DoChangeLitre").size() == 1);
        assertEquals("12", param("DoChangeLitre", 0, "lineid"));
        assertEquals("1.5", param("DoChangeLitre", 0, "newlitre"));

        // 250 g × 20.0 = 5.00 and 1.5 l × 8.0 = 12.00, so the total is 17.00. The new amounts
        // appear as the first tag in extra row 1 under each description.
        waitFor(() -> "$ 17.00".equals(total(reg)));
        assertEquals("5.00", price(reg, 0));
        assertEquals("12.00", price(reg, 1));
        assertEquals("250 " + reg.getString(R.string.WeightGrs), tag(reg, 0, 1, 0));
        assertEquals("1.5 " + reg.getString(R.string.LitreLts), tag(reg, 1, 1, 0));
    }

    @Test
    public void changeCourseOfALine() {
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 2, 2.0, ""), line(8, 3, "Juice", 3, 2.5, ""));

        // Tapping the course cell opens the course picker with isNew false, because an existing
        // line is being edited.
        row(reg, 1).findViewById(R.id.regTxtDiner).performClick();
        SelectDinnerPassAct course = next(reg, SelectDinnerPassAct.class, 4);
        assertFalse(course.getIntent().getBooleanExtra("isNew", true));
        // The second course button sends newcourse 2. The Juice row's course text then reads Main,
        // while the Water row still reads Starter.
        accept(reg, course, R.id.btnSelectDin2);

        waitFor(() -> requests("DoChangeCourse").size() == 1);
        assertEquals("8", param("DoChangeCourse", 0, "lineid"));
        assertEquals("2", param("DoChangeCourse", 0, "newcourse"));
        waitFor(() -> "Main".equals(text(row(reg, 1), R.id.regTxtDiner)));
        assertEquals("Starter", text(row(reg, 0), R.id.regTxtDiner));
    }

    @Test
    public void editModifiersOfALine() {
        // Start-up replies are served here first, so open skips its own serveStartUp call and the
        // modifier list added next is kept.
        serveStartUp();
        replies.put("GetModifierLists", "[{\"Number\":5,\"Articles\":[{\"Number\":51,\"Description1\":\"No\","
                + "\"Description2\":\"ice\"},{\"Number\":52,\"Description1\":\"Extra\",\"Description2\":\"lemon\"}]}]");
        // ChildModifiers links the Tea article to modifier list 5.
        catalogue(article(6, "Tea", 1.8).replace("\"ChildModifiers\":[]", "\"ChildModifiers\":[5]"));
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 2, 2.0, ""), line(9, 6, "Tea", 1, 1.8, ""));

        contextMenu(reg, 1, R.string.MenuModifiers);
        // The modifier screen receives the edited line's id, 9, as idLine.
        ModifiersSelectAct mods = next(reg, ModifiersSelectAct.class, 7);
        assertEquals(9, mods.getIntent().getIntExtra("idLine", 0));
        ViewGroup grid = mods.findViewById(R.id.modifiersGridView);
        // Grid children 1 and 2 map to modifiers 51 and 52, as the request's "51,52" shows.
        grid.getChildAt(1).performClick();
        grid.getChildAt(2).performClick();
        accept(reg, mods, R.id.modifiersAccept);

        waitFor(() -> requests("UpdateModifiers").size() == 1);
        assertEquals("9", param("UpdateModifiers", 0, "lineid"));
        assertEquals("6", param("UpdateModifiers", 0, "articleNumber"));
        assertEquals("51,52", param("UpdateModifiers", 0, "modifiers"));
        // After the update, the Tea description holds two children: its text and one row of
        // modifier tags. Tags show the first three letters of longer names, so Extra becomes Ext.
        // The Water row keeps only its text.
        waitFor(() -> ((ViewGroup) row(reg, 1).findViewById(R.id.reglinDescription)).getChildCount() == 2);
        assertEquals("No", tag(reg, 1, 1, 0));
        assertEquals("Ext", tag(reg, 1, 1, 1));
        assertEquals(1, ((ViewGroup) row(reg, 0).findViewById(R.id.reglinDescription)).getChildCount());
    }

    @Test
    public void editOptionsOfALine() {
        toolbar();
        serveStartUp();
        // Option list 6 allows up to three choices, and each option costs the same on tariffs 0
        // and 1.
        replies.put("GetOptionLists", "[{\"Number\":6,\"NumMaxOptions\":3,\"OptionalDescType\":0,\"Articles\":["
                + option(61, "Ice", 0.2) + "," + option(62, "Lemon", 0.3) + "]}]");
        catalogue(article(7, "Cola", 2.5).replace("\"ChildOptions\":[]", "\"ChildOptions\":[6]"));
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 2, 2.0, ""), line(10, 7, "Cola", 3, 2.5, ""));

        row(reg, 1).findViewById(R.id.reglinDescription).performClick();
        reg.findViewById(R.id.regBtnOptionals).performClick();
        MultiOptionalAct opts = next(reg, MultiOptionalAct.class, 8);
        ViewGroup grid = opts.findViewById(R.id.multiOptGridView);
        // The looper clock is moved 500 ms between the two taps, and both options, 61 and 62, end
        // up selected.
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        grid.getChildAt(1).performClick();
        accept(reg, opts, R.id.multiOptBtnOk);

        waitFor(() -> requests("UpdateOptionals").size() == 1);
        assertEquals("10", param("UpdateOptionals", 0, "lineid"));
        assertEquals("7", param("UpdateOptionals", 0, "article"));
        // The options add 0.2 + 0.3 = 0.5 to the unit price, so the Cola becomes 3 × 3.0 = 9.00
        // and the total 4.00 + 9.00 = 13.00.
        assertEquals("61,62", param("UpdateOptionals", 0, "options"));
        waitFor(() -> "9.00".equals(price(reg, 1)));
        assertEquals("Ice", tag(reg, 1, 1, 0));
        assertEquals("Lem", tag(reg, 1, 1, 1));
        waitFor(() -> "$ 13.00".equals(total(reg)));
    }

    @Test
    public void inviteAndUninviteALine() {
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 2, 2.0, ""), line(8, 3, "Juice", 3, 2.5, ""));

        // The first invite replaces the Juice price with the invite text and drops the line from
        // the total, leaving the Water's 4.00. state is sent as "true".
        contextMenu(reg, 1, R.string.ShowRegisterInvite);
        waitFor(() -> reg.getString(R.string.ShowRegisterInviteLine).equals(price(reg, 1)));
        assertEquals("8", param("InviteLine", 0, "lineNumber"));
        assertEquals("true", param("InviteLine", 0, "state"));
        assertEquals("4.00", price(reg, 0));
        waitFor(() -> "$ 4.00".equals(total(reg)));

        // The same menu entry toggles. The second pick sends state "false", the price returns to 3
        // × 2.5 = 7.50, and the total returns to 11.50.
        contextMenu(reg, 1, R.string.ShowRegisterInvite);
        waitFor(() -> "7.50".equals(price(reg, 1)));
        assertEquals("false", param("InviteLine", 1, "state"));
        waitFor(() -> "$ 11.50".equals(total(reg)));
    }

    // ---- a harmless mistake ----

    @Test
    public void aQuantityThatIsNoNumberIsRefused() {
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 2, 2.0, ""));

        contextMenu(reg, 0, R.string.MenuQuantity);
        AskQuantityAct ask = next(reg, AskQuantityAct.class, 0);
        type(ask, R.id.askTxtQty, "two");
        // The button is clicked directly rather than through accept, because accept would fail on
        // a screen that stays open.
        ask.findViewById(R.id.askbtnAcceptQty).performClick();

        assertEquals(ask.getString(R.string.AskQuantityInvalid), dialogMessage());
        assertFalse(ask.isFinishing());
        // The refusal clears the field. The line keeps 2.00 and no request is sent.
        assertEquals("", text(ask, R.id.askTxtQty));
        assertEquals("2.00", qty(reg, 0));
        assertTrue(requests("DoChangeQuantity").isEmpty());
    }

    // ---- rules, branches and error paths ----

    @Test
    public void loweringAQuantityDeletesTheDifferenceOnlyWhenConfirmed() {
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 2, 2.0, ""), line(8, 3, "Juice", 5, 2.5, ""));

        // Entering 3 for a Juice of 5 asks for confirmation, then deletes the difference of 2
        // units through DeleteLine. The total becomes 4.00 + 3 × 2.5 = 11.50.
        lowerQuantity(reg, 1, "3");
        confirm(reg, R.string.ShowRegisterAskModifyLine);
        waitFor(() -> requests("DeleteLine").size() == 1);
        assertEquals("8", param("DeleteLine", 0, "lineNumber"));
        assertEquals("2.0", param("DeleteLine", 0, "amountToDelete"));
        waitFor(() -> "$ 11.50".equals(total(reg)));

        // Answering no on the confirmation keeps the Water at 2 and sends neither DeleteLine nor
        // DoChangeQuantity.
        lowerQuantity(reg, 0, "1");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.00", qty(reg, 0));
        assertEquals(1, requests("DeleteLine").size());
        assertTrue(requests("DoChangeQuantity").isEmpty());
    }

    @Test
    public void promotionAndMenuLinesKeepTheirQuantityLimits() {
        // GetNumIdsMenu answers with two ids, so the Lunch menu may not go below 2 units.
        replies.put("GetNumIdsMenu", "[1,2]");
        // The starting total is 2.00 + 2 × 1.5 + 0 + 2 × 12.0 + 0 = 29.00. PromoHeader 20 ties the
        // Juice to the Coffee line whose id is 20, and the menu part belongs to Lunch through Menu
        // 1.
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 1, 2.0, ""),
                line(20, 1, "Coffee", 2, 1.5, ""),
                line(21, 3, "Juice", 2, 0.0, ",\"PromoHeader\":20"),
                line(30, 9, "Lunch", 2, 12.0, ",\"Menu\":1"),
                line(31, 1, "Coffee", 2, 0.0, ",\"Menu\":1,\"MenuPart\":true"));

        // A promotion line may not grow past its header, found by its IdLine.
        row(reg, 2).findViewById(R.id.textRegAmount).performClick();
        // Asking for 3 Juice exceeds the header's 2 Coffee, so CantChangePromo is shown and the
        // quantity stays at 2.00.
        AskQuantityAct ask = next(reg, AskQuantityAct.class, 0);
        type(ask, R.id.askTxtQty, "3");
        accept(reg, ask, R.id.askbtnAcceptQty);
        assertEquals(reg.getString(R.string.CantChangePromo), dialogMessage());
        assertEquals("2.00", qty(reg, 2));
        dismissDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the refusal leaves taps locked for 2 s

        // Lowering the header clips its promotion line.
        lowerQuantity(reg, 1, "1");
        confirm(reg, R.string.ShowRegisterAskModifyLine);
        waitFor(() -> "$ 27.50".equals(total(reg)));
        assertEquals("20", param("DeleteLine", 0, "lineNumber"));
        assertEquals("1.00", qty(reg, 2));

        // A menu may not drop below the parts already chosen for its courses.
        lowerQuantity(reg, 3, "1");
        // The menu check asks the server about the menu's article number 9, then refuses with a
        // toast. No confirmation, deletion or quantity change follows.
        assertEquals(reg.getString(R.string.CantChgMenuAmount), ShadowToast.getTextOfLatestToast());
        assertEquals("9", param("GetNumIdsMenu", 0, "menuArticle"));
        assertEquals("2.00", qty(reg, 3));
        assertEquals(1, requests("DeleteLine").size());
        assertTrue(requests("DoChangeQuantity").isEmpty());

        // Once its header is removed, the promotion line takes any quantity.
        contextMenu(reg, 1, R.string.MenuDelete);
        // The Coffee now holds one unit, so the delete goes straight to confirmation and the Juice
        // moves up to row 1.
        confirm(reg, R.string.ShowRegisterAskModifyLine);
        waitFor(() -> "Juice".equals(description(reg, 1)));
        row(reg, 1).findViewById(R.id.textRegAmount).performClick();
        AskQuantityAct more = next(reg, AskQuantityAct.class, 0);
        type(more, R.id.askTxtQty, "3");
        // Without a header the promotion limit no longer applies, and 3 is sent as a plain
        // quantity change.
        accept(reg, more, R.id.askbtnAcceptQty);
        waitFor(() -> requests("DoChangeQuantity").size() == 1);
        assertEquals("3.00", qty(reg, 1));
    }

    @Test
    public void removingALineSentToTheKitchenAsksPermissionsAndReason() {
        serveStartUp();
        // ReadConfiguration is patched the same way as the catalogue, switching on
        // AskDeleteOrderLineReason.
        replies.put("ReadConfiguration", replies.get("ReadConfiguration").replaceFirst("\\{", "{\"AskDeleteOrderLineReason\":true,"));
        toolbar();
        // Employee 2 opens the table. The Water line is flagged as printed and sent to the
        // kitchen.
        ShowRegisterAct reg = open(2, line(7, 2, "Water", 1, 2.0, ",\"PrintedInKitchen\":true,\"Printed\":true"),
                line(8, 3, "Juice", 1, 2.5, ""));

        row(reg, 0).findViewById(R.id.reglinDescription).performClick();
        reg.findViewById(R.id.regBtnRemove).performClick();
        // The removal asks for a password first. The screen is handed the expected one, 1234, as
        // an extra, and the same value is typed back.
        RequestAccessPasswordAct pwd = next(reg, RequestAccessPasswordAct.class, 1011);
        assertEquals("1234", pwd.getIntent().getStringExtra("password"));
        type(pwd, R.id.pwdTxtPwd, "1234");
        accept(reg, pwd, R.id.pwdbtnAcceptPwd);
        confirm(reg, R.string.ShowRegisterAskModifyLine);

        // After the confirmation the reason screen opens with type 1; the invite reason in a later
        // test uses type 2.
        PredefinedTextsAct reason = next(reg, PredefinedTextsAct.class, 18);
        assertEquals(1, reason.getIntent().getIntExtra("type", 0));
        ListView texts = reason.findViewById(R.id.predefLstTexts);
        shadowOf(texts).populateItems();
        // Item 1 of the predefined texts fills the text field, and that text is sent as the
        // DeleteLine reason. The total falls to the Juice's 2.50.
        shadowOf(texts).performItemClick(1);
        assertEquals("Customer left", text(reason, R.id.predefTxtText));
        accept(reg, reason, R.id.predefBtnAccept);

        waitFor(() -> "$ 2.50".equals(total(reg)));
        assertEquals("7", param("DeleteLine", 0, "lineNumber"));
        assertEquals("Customer left", param("DeleteLine", 0, "reason"));
    }

    @Test
    public void aCancelledPromotionOrAnEmptyReasonLeavesTheRegisterAsTheServerHoldsIt() {
        serveStartUp();
        // Both reasons are switched on. The password rule for permission 45 is set only for
        // employee 3, who opens this table.
        replies.put("ReadConfiguration", replies.get("ReadConfiguration").replaceFirst("\\{",
                "{\"AskInviteReason\":true,\"AskDeleteOrderLineReason\":true,"));
        // Employee 3 needs password 1234 to invite (permission 45).
        replies.put("GetEmployees", "[{\"Number\":3,\"Image\":\"\",\"EmployeeNotPermissions\":[{\"Permission\":45,"
                + "\"NeedPassword\":true,\"Password\":\"1234\",\"Type\":1,\"RightGroup\":0}]}]");
        // Burger has promotions and course 1, its promotion list offers Fries, and
        // AddFreezeArticle answers with result 9.
        catalogue(article(90, "Burger", 8.0).replaceFirst("\\{", "{\"HasPromotions\":true,\"CourseNumber\":1,"));
        replies.put("GetPromoArticles", "[" + article(91, "Fries", 1.0).replaceFirst("\\{", "{\"PromotionNumber\":1,") + "]");
        replies.put("AddFreezeArticle", "{\"Result\":9,\"SerialIdOk\":true}");
        ShowRegisterAct reg = open(3, line(7, 2, "Water", 2, 2.0, ",\"PrintedInKitchen\":true"), line(8, 3, "Juice", 1, 2.5, ""));

        // The Burger is added and its promotion screen cancelled: the total counts the Burger.
        GridView grid = reg.findViewById(R.id.gridviewArticles);
        // Once loaded, the grid shows three articles, and the Burger appended by catalogue sits at
        // position 2. The 3-second idles let timed work on the looper run before and after the
        // tap.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        grid.getAdapter().getView(2, null, grid).performClick();
        // Cancelling the promotion screen keeps the Burger, so the total is 2 × 2.0 + 2.5 + 8.0 =
        // 14.50.
        accept(reg, next(reg, PromotionSelectAct.class, 13), R.id.regbtnAdSaleCancel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("$ 14.50", total(reg));

        // Lowering a line sent to the kitchen, with the reason left empty and then cancelled, deletes nothing.
        for (int button : new int[]{R.id.predefBtnAccept, R.id.predefBtnCancel}) {
            // Accepting with an empty reason shows ReasonForContinue, and cancelling shows no
            // dialog. Either way the Water keeps its 2 units and DeleteLine is never sent.
            lowerQuantity(reg, 0, "1");
            confirm(reg, R.string.ShowRegisterAskModifyLine);
            accept(reg, next(reg, PredefinedTextsAct.class, 18), button);
            assertEquals(button == R.id.predefBtnAccept ? reg.getString(R.string.ReasonForContinue) : null, dialogMessage());
            assertEquals("2.00", qty(reg, 0));
        }
        assertTrue(requests("DeleteLine").isEmpty());

        // An invitation with the reason left empty is refused, and the register can invite again.
        for (String given : new String[]{"", "Birthday"}) {
            // Each invite asks for the password, then opens the reason screen with type 2. The
            // empty pass is refused with ReasonForContinue before any InviteLine is sent, and the
            // second pass sends Birthday.
            contextMenu(reg, 1, R.string.ShowRegisterInvite);
            RequestAccessPasswordAct pwd = next(reg, RequestAccessPasswordAct.class, 1011);
            type(pwd, R.id.pwdTxtPwd, "1234");
            accept(reg, pwd, R.id.pwdbtnAcceptPwd);
            PredefinedTextsAct reason = next(reg, PredefinedTextsAct.class, 19);
            assertEquals(2, reason.getIntent().getIntExtra("type", 0));
            type(reason, R.id.predefTxtText, given);
            accept(reg, reason, R.id.predefBtnAccept);
            if (given.isEmpty()) {
                assertEquals(reg.getString(R.string.ReasonForContinue), dialogMessage());
                assertTrue(requests("InviteLine").isEmpty());
            }
        }
        waitFor(() -> requests("InviteLine").size() == 1);
        assertEquals("Birthday", param("InviteLine", 0, "reason"));
    }

    @Test
    public void refusedPermissionsStopPriceInviteAndRemoval() {
        serveStartUp();
        // Employee 3 is denied permissions 45, 46, 47 and 49, with no password that lets the
        // action through.
        replies.put("GetEmployees", "[{\"Number\":3,\"Image\":\"\",\"EmployeeNotPermissions\":["
                + denied(45) + "," + denied(46) + "," + denied(47) + "," + denied(49) + "]}]");
        ShowRegisterAct reg = open(3, line(7, 2, "Water", 1, 2.0, ",\"PrintedInKitchen\":true"), line(8, 3, "Juice", 3, 2.5, ",\"Printed\":true"));
        String refused = reg.getString(R.string.AccessDenied);

        // Each refused action shows AccessDenied and starts no screen. The price tap also locks
        // taps for 2 s, hence the idle before the next action.
        row(reg, 0).findViewById(R.id.regTxtPriceLine).performClick();
        assertEquals(refused, dialogMessage());
        dismissDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the price tap locks taps for 2 s
        contextMenu(reg, 0, R.string.ShowRegisterInvite);
        assertEquals(refused, dialogMessage());
        dismissDialog();
        contextMenu(reg, 0, R.string.MenuDelete);
        assertEquals(refused, dialogMessage());

        assertNull(shadowOf(reg).getNextStartedActivity());
        assertEquals("2.00", price(reg, 0));
        assertTrue(requests("InviteLine").isEmpty());

        // Removing all three units of a printed line is refused as removing one would be.
        dismissDialog();
        // Deleting the printed Juice still opens the quantity screen. Accepting 3 ends in
        // AccessDenied, the screen stays open, and nothing is deleted.
        contextMenu(reg, 1, R.string.MenuDelete);
        AskQuantityAct ask = next(reg, AskQuantityAct.class, 0);
        type(ask, R.id.askTxtQty, "3");
        ask.findViewById(R.id.askbtnAcceptQty).performClick();
        assertEquals(refused, dialogMessage());
        assertFalse(ask.isFinishing());
        assertTrue(requests("DeleteLine").isEmpty());
    }

    @Test
    public void scaleMenuAndOptionlessLinesRefuseTheirEdits() {
        // PriceFromBalance on Ham makes its quantity tap show a toast instead of opening the
        // kilogram screen.
        catalogue(article(4, "Ham", 20.0).replaceFirst("\\{", "{\"PricePerKg\":true,\"PriceFromBalance\":true,"));
        ShowRegisterAct reg = open(1, line(11, 4, "Ham", 1, 10.0, ",\"Weight\":500"),
                line(30, 9, "Lunch", 1, 12.0, ",\"Menu\":1"),
                line(31, 1, "Coffee", 1, 0.0, ",\"Menu\":1,\"MenuPart\":true"));

        row(reg, 0).findViewById(R.id.textRegAmount).performClick();
        assertEquals(reg.getString(R.string.PriceFromBalance), ShadowToast.getTextOfLatestToast());
        // The menu part refuses its quantity with a toast. Modifiers on the menu line and options
        // on Ham, which has no option list, are refused with dialogs.
        row(reg, 2).findViewById(R.id.textRegAmount).performClick();
        assertEquals(reg.getString(R.string.CannotEditMenuPart), ShadowToast.getTextOfLatestToast());
        contextMenu(reg, 1, R.string.MenuModifiers);
        assertEquals(reg.getString(R.string.EditModifiersMenu), dialogMessage());
        dismissDialog();
        contextMenu(reg, 0, R.string.MenuOptions);
        assertEquals(reg.getString(R.string.OptionsNoArticle), dialogMessage());

        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void offlineAWeightEditReplacesTheLineUnderANewId() {
        catalogue(article(4, "Ham", 20.0).replaceFirst("\\{", "{\"PricePerKg\":true,"));
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 1, 2.0, ""), line(11, 4, "Ham", 2, 10.0, ",\"Weight\":500"));
        // ModeOffline is static state read by the code under test. The finally block resets it, so
        // later tests run online even if an assertion here fails.
        Parameters.ModeOffline = true;
        try {
            row(reg, 1).findViewById(R.id.textRegAmount).performClick();
            AskKilogramSelectAct kg = next(reg, AskKilogramSelectAct.class, 21);
            type(kg, R.id.askKGTxtAmount, "250");
            accept(reg, kg, R.id.askKGBtnAccept);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Parameters.ModeOffline = false;
        }

        // Offline, the line keeps its place and its shown quantity and price, but its IdLine
        // becomes 12 instead of 11. The total is 2.00 + 10.00 = 12.00, and no edit request reaches
        // the server.
        assertEquals(2, lines(reg).getAdapter().getCount());
        assertEquals(12, AndroidOperations.OrderData.SaleLines.get(1).IdLine);
        assertEquals("2.00", qty(reg, 1));
        assertEquals("10.00", price(reg, 1));
        waitFor(() -> "$ 12.00".equals(total(reg)));
        assertTrue(requests("DoChangeWeight").isEmpty());
        assertTrue(requests("DeleteLine").isEmpty());
    }

    @Test
    public void aLostServerDuringAnEditEndsTheRegisterWithResult1() {
        // With no reply registered for DoChangeCourse, the course edit fails, and the register
        // finishes with result code 1 instead of applying it.
        replies.remove("DoChangeCourse");
        ShowRegisterAct reg = open(1, line(7, 2, "Water", 2, 2.0, ""));

        row(reg, 0).findViewById(R.id.regTxtDiner).performClick();
        accept(reg, next(reg, SelectDinnerPassAct.class, 4), R.id.btnSelectDin3);

        waitFor(reg::isFinishing);
        assertEquals(1, shadowOf(reg).getResultCode());
    }

    // ---- helpers ----

    /** Logs employee {@code employee} in (the state SelectEmployeeAct leaves) and opens table 4 with these lines. */
    private ShowRegisterAct open(int employee, String... lines) {
        // Start-up replies are served only when StartApplication has no reply yet, so replies
        // patched earlier by serveStartUp or catalogue survive.
        if (!replies.containsKey("StartApplication")) serveStartUp();
        // CurrentEmployee is static, so it has to be set before the register starts and reads it.
        AndroidOperations.CurrentEmployee = employee;
        // The lines are joined into one JSON array for table 4.
        return openTable(4, "[" + String.join(",", lines) + "]");
    }

    private static String option(int number, String name, double price) {
        // Builds the JSON for an option article: the name serves as both the first description and
        // the ticket text, and the price is the same on tariffs 0 and 1.
        return "{\"Number\":" + number + ",\"Description1\":\"" + name + "\",\"Description2\":\"\",\"Description3\":\"\","
                + "\"Description4\":\"\",\"TicketText\":\"" + name + "\",\"BackColor\":\"#FFFFFF\",\"TextColor\":\"#000000\","
                + "\"Tariffs\":[{\"Number\":0,\"Price\":" + price + "},{\"Number\":1,\"Price\":" + price + "}]}";
    }

    private static String denied(int permission) {
        // A refused permission with NeedPassword false, so no password prompt can lift it.
        return "{\"Permission\":" + permission + ",\"NeedPassword\":false,\"Password\":\"\",\"Type\":1,\"RightGroup\":0}";
    }

    /** Adds articles to the catalogue's root folder. */
    private void catalogue(String... articles) {
        // Start-up replies are ensured first, so there is a GetArticleFolder answer to wrap.
        if (!replies.containsKey("StartApplication")) serveStartUp();
        Function<RecordedRequest, String> folders = answers.get("GetArticleFolder");
        // The existing answer is wrapped rather than replaced. For the root folder -1 only, its
        // closing bracket is cut off and the articles are appended, so that reply must be a JSON
        // array ending in "]". A second call chains another wrapper on top.
        answers.put("GetArticleFolder", r -> {
            String reply = folders.apply(r);
            return "-1".equals(r.getRequestUrl().queryParameter("folder"))
                    ? reply.substring(0, reply.length() - 1) + "," + String.join(",", articles) + "]" : reply;
        });
    }

    /** Shows the line toolbar, as the device setting does. */
    private static void toolbar() {
        // commit writes synchronously, so the setting is in place when the register starts; call
        // this before open.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showlinetoolbar", true).commit();
    }

    private static ListView lines(ShowRegisterAct reg) {
        return reg.findViewById(R.id.regLines);
    }

    private static View row(ShowRegisterAct reg, int position) {
        ListView lines = lines(reg);
        // populateItems makes the ListView create its item views. getChildAt then indexes visible
        // children, which matches the adapter position while every row fits on screen.
        shadowOf(lines).populateItems();
        return lines.getChildAt(position);
    }

    private static String qty(ShowRegisterAct reg, int position) {
        return text(row(reg, position), R.id.textRegAmount);
    }

    private static String price(ShowRegisterAct reg, int position) {
        return text(row(reg, position), R.id.regTxtPriceLine);
    }

    private static String description(ShowRegisterAct reg, int position) {
        // Child 0 of the description group is the description text, and any later children are
        // rows of tags.
        return String.valueOf(((TextView) ((ViewGroup) row(reg, position).findViewById(R.id.reglinDescription)).getChildAt(0)).getText());
    }

    /** The text of tag {@code index} in the extra row {@code extra} under a line's description (weight, litres, modifiers, options). */
    private static String tag(ShowRegisterAct reg, int position, int extra, int index) {
        ViewGroup rows = row(reg, position).findViewById(R.id.reglinDescription);
        // extra selects one tag row under the description, and index selects a tag within it.
        return String.valueOf(((TextView) ((ViewGroup) rows.getChildAt(extra)).getChildAt(index)).getText());
    }

    private static String total(ShowRegisterAct reg) {
        return text(reg, R.id.regtxtTotal);
    }

    private static String text(Activity act, int id) {
        return String.valueOf(((TextView) act.findViewById(id)).getText());
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /**
     * setText writes the field directly, without keyboard input.
     */
    private static void type(Activity act, int id, String value) {
        ((TextView) act.findViewById(id)).setText(value);
    }

    private String param(String path, int index, String name) {
        List<RecordedRequest> list = requests(path);
        // Fails with the path name when fewer than index + 1 requests have arrived. A parameter
        // missing from the URL comes back as null.
        assertTrue(path + " not received", list.size() > index);
        return list.get(index).getRequestUrl().queryParameter(name);
    }

    /** Taps {@code button} on the child screen, which closes it, and hands its result back to {@code from}. */
    private static void accept(Activity from, Activity child, int button) {
        // The click must have finished the child screen; otherwise there is no result to pass
        // back.
        child.findViewById(button).performClick();
        assertTrue("screen still open", child.isFinishing());
        // The child's own start intent, result code and result intent are delivered to the parent
        // as an activity result. The idle then runs whatever the parent posts while handling it.
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enters a lower quantity on a line, which the register then asks to confirm. */
    private static void lowerQuantity(ShowRegisterAct reg, int position, String quantity) {
        row(reg, position).findViewById(R.id.textRegAmount).performClick();
        // Any quantity may be passed; the caller picks one below the line's current amount so that
        // the confirmation appears.
        AskQuantityAct ask = next(reg, AskQuantityAct.class, 0);
        type(ask, R.id.askTxtQty, quantity);
        accept(reg, ask, R.id.askbtnAcceptQty);
    }

    private static void confirm(Activity act, int message) {
        assertEquals(act.getString(message), dialogMessage());
        // The positive button is clicked, and the idle runs the work the handler posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void dismissDialog() {
        // The dialog is closed without choosing a button, and the idle lets the register finish
        // handling it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a line and picks {@code title} from its context menu. */
    private static void contextMenu(ShowRegisterAct reg, int position, int title) {
        // A long press on the description opens the context menu as an AlertDialog list. Entries
        // are matched by their shown text.
        row(reg, position).findViewById(R.id.reglinDescription).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (reg.getString(title).equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry's text equals the wanted title, for example when the register
        // hides an entry for this line.
        throw new AssertionError("no menu entry " + reg.getString(title));
    }
}
