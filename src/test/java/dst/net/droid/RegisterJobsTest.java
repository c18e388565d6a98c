/*
 * Each test scripts the server first, using serve plus the replies and answers maps for fixed or
 * request-dependent bodies. It then opens the register through openTable or register and works it
 * like a waiter, with tap, quick actions and menu items. Each screen the register launches is
 * caught with prompt, filled in with type and handed back with answer. Last come the checks on the
 * shown rows and total and on the query parameters of the recorded requests. State is shared
 * through lastId, which numbers the lines AddFreezeArticle returns, through asked, which prompt
 * sets and answer reads, and through static Parameters and AndroidOperations fields that tests set
 * directly.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dst.net.jsonObj.FreezeSalesOrderLine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The register (ShowRegisterAct): opening it, adding articles with the prompts their flags call
 * for, diners and the table name.
 */
public class RegisterJobsTest extends AppTest {

    /**
     * The serve helper answers each AddFreezeArticle with ++lastId, so the first added line is 41,
     * the next 42, and so on.
     */
    private int lastId = 40;
    /** The Intent of the prompt the register started last. */
    private Intent asked;

    /**
     * These static fields outlive a test, so a choice pending from an earlier test would leak into
     * the next one.
     */
    @Before
    public void noPendingChoices() {
        Parameters.OptionsArticle = null;
        Parameters.ModifiersArticle = null;
    }

    @Test
    public void openingATableShowsHeaderLinesAndTotalAndBrowsesTheCatalogue() {
        serve();
        replies.put("GetFreezeOrderState", "{\"TableName\":\"Terrace\",\"TableMembers\":2}");
        // Coffee 2 × 1.50 = 3.00 and Water 1 × 2.00 = 2.00, so the register's own total is 5.00.
        ShowRegisterAct reg = openTable(5, "[" + line(7, 1, "Coffee", 2, 1.5, "") + "," + line(8, 2, "Water", 1, 2.0, "") + "]");
        settle();

        assertEquals("Table 5", text(reg, R.id.regtxtTable));
        assertEquals("/ Terrace", text(reg, R.id.regtxtTableName));
        assertEquals("2.00 Coffee 3.00", row(reg, 0));
        assertEquals("1.00 Water 2.00", row(reg, 1));
        assertEquals(Parameters.CurrentCurrencySymbol + " 5.00", text(reg, R.id.regtxtTotal));
        assertEquals("5", param("GetFreezeOrder", 0, "tableNumber"));
        assertEquals("0", param("GetFreezeOrder", 0, "orderType"));
        assertEquals("1", param("GetFreezeOrder", 0, "tariff"));
        assertEquals(1, requests("GetFreezeOrderState").size());
        assertEquals(1, requests("GetQuantityAll").size());

        assertEquals(View.VISIBLE, reg.findViewById(R.id.regframeLines).getVisibility());
        reg.findViewById(R.id.regbtnArticles).performClick();
        assertEquals(View.VISIBLE, reg.findViewById(R.id.regframeArticles).getVisibility());
        // The root grid holds folder 10 (Drinks) and Coffee (1); opening folder 10 shows Water (2)
        // and Juice (3).
        assertEquals(Arrays.asList(10L, 1L), tiles(reg));
        tap(reg, 10);
        waitFor(() -> tiles(reg).equals(Arrays.asList(2L, 3L)));
        reg.findViewById(R.id.regbtnPrev).performClick();
        assertEquals(Arrays.asList(10L, 1L), tiles(reg));
        tap(reg, 10);
        waitFor(() -> tiles(reg).equals(Arrays.asList(2L, 3L)));
        reg.findViewById(R.id.regbtnHome).performClick();
        assertEquals(Arrays.asList(10L, 1L), tiles(reg));
        reg.findViewById(R.id.regbtnLines).performClick();
        assertEquals(View.VISIBLE, reg.findViewById(R.id.regframeLines).getVisibility());
    }

    @Test
    public void roomAndCustomerSalesShowTheirHeaderAndAskForTheirOrder() {
        serve();
        // With VatIncluded false the register shows the server's GetOrderTotal (2.75) rather than
        // 2 × 1.50 = 3.00.
        config("\"VatIncluded\":false");
        replies.put("GetFreezeOrder", "[" + line(7, 1, "Coffee", 2, 1.5, "") + "]");
        replies.put("GetFreezeOrderState", "{\"TableName\":\"\",\"TableMembers\":0}");
        replies.put("GetQuantityAll", "[]");
        replies.put("GetOrderTotal", "{\"Value\":2.75,\"SerialIdOk\":true}");
        startApp();

        // As ShowSelectRoomAct leaves it for room 101 (line 7), on its second sub-order.
        AndroidOperations.CurrentTable = 101;
        // For a room, LineNumberRoom (7), not the room number, goes out as tableNumber, and
        // sub-order 1 is shown as "/2".
        AndroidOperations.LineNumberRoom = 7;
        AndroidOperations.CurrentTableSubOrder = 1;
        AndroidOperations.CurrentCustomer = 0;
        ShowRegisterAct room = register(false, 1);
        assertEquals("Room 101/2", text(room, R.id.regtxtTable));
        assertEquals("5", param("GetFreezeOrder", 0, "orderType"));
        assertEquals("7", param("GetFreezeOrder", 0, "tableNumber"));
        assertEquals("1", param("GetFreezeOrder", 0, "suborderNumber"));
        // Prices without VAT: the total is the server's.
        waitFor(() -> (Parameters.CurrentCurrencySymbol + " 2.75").equals(text(room, R.id.regtxtTotal)));

        // As SelectCustomerAct leaves it for customer 12 on tariff 2.
        AndroidOperations.CurrentTable = 0;
        AndroidOperations.CurrentTableSubOrder = 0;
        AndroidOperations.CurrentCustomer = 12;
        AndroidOperations.CurrentCustomerName = "Acme";
        AndroidOperations.CurrentCustomerTariff = 2;
        // screenHotel 0 with CurrentTable 0 and a customer set gives a customer sale, sent as
        // orderType 1 with the customer's tariff.
        ShowRegisterAct customer = register(false, 0);
        assertEquals("Acme", text(customer, R.id.regtxtTable));
        assertEquals("1", param("GetFreezeOrder", 1, "orderType"));
        assertEquals("12", param("GetFreezeOrder", 1, "customer"));
        assertEquals("2", param("GetFreezeOrder", 1, "tariff"));
    }

    @Test
    public void lineTotalsAddOptionsPerUnitAndLeaveInvitedLinesOut() {
        serve();
        String cheese = ",\"Options\":[{\"Article\":11,\"Description\":\"Cheese\",\"Price\":0.25}]";
        String two = ",\"Options\":[{\"Article\":11,\"Description\":\"Cheese\",\"Price\":0.3},"
                + "{\"Article\":12,\"Description\":\"Bacon\",\"Price\":0.2}]";
        // Options are added per unit: Coffee 2 × (1.50 + 0.25) = 3.50 and Juice 3 × (2.50 + 0.30 +
        // 0.20) = 9.00. The invited Water shows the invite text and adds nothing, so the total is
        // 12.50.
        ShowRegisterAct reg = openTable(5, "[" + line(7, 1, "Coffee", 2, 1.5, cheese) + ","
                + line(8, 2, "Water", 1, 2.0, ",\"Invited\":true") + "," + line(9, 3, "Juice", 3, 2.5, two) + "]");
        settle();

        assertEquals("2.00 Coffee Che 3.50", row(reg, 0));
        assertEquals("1.00 Water " + reg.getString(R.string.ShowRegisterInviteLine), row(reg, 1));
        assertEquals("3.00 Juice Che Bac 9.00", row(reg, 2));
        assertEquals(Parameters.CurrentCurrencySymbol + " 12.50", text(reg, R.id.regtxtTotal));
    }

    @Test
    public void tappingArticlesAndShortcutsAddsOrMergesLinesWithTheMultiplier() throws InterruptedException {
        serve();
        // QtyArticleMode makes the amount label open the quantity prompt as a multiplier for the
        // next article.
        config("\"QtyArticleMode\":true");
        // A table on tariff 2, where each article costs 0.50 more than on tariff 1.
        answers.put("SelectTableToSale", r -> "{\"Number\":5,\"Tariff\":2,\"SubOrder\":0,\"SerialIdOk\":true}");
        replies.put("GetShortCuts", "[{\"Position\":0,\"Description1\":\"Still\",\"Description2\":\"water\",\"Article\":"
                + item(2, "Water", 2.0, "") + "}]");
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 1);
        waitFor(() -> lines(reg).getCount() == 1);
        assertEquals("1.00 Coffee 2.00", row(reg, 0));
        tap(reg, 1);
        waitFor(() -> requests("DoChangeQuantity").size() == 1);
        assertEquals("2.00 Coffee 4.00", row(reg, 0));
        assertEquals(1, requests("AddFreezeArticle").size());
        assertEquals("41", param("DoChangeQuantity", 0, "lineid"));
        assertEquals("2.0", param("DoChangeQuantity", 0, "newquantity"));

        reg.findViewById(R.id.regtxtAmountArticle).performClick();
        AskQuantityAct quantity = prompt(reg, AskQuantityAct.class, 0);
        // isArticle false marks the prompt as asking for the multiplier, not a line's quantity.
        assertFalse(asked.getBooleanExtra("isArticle", true));
        type(quantity, R.id.askTxtQty, "3");
        quantity.findViewById(R.id.askbtnAcceptQty).performClick();
        answer(reg, quantity);
        assertEquals("3.0x", text(reg, R.id.regtxtAmountArticle));
        tap(reg, 10);
        waitFor(() -> tiles(reg).equals(Arrays.asList(2L, 3L)));
        // The multiplier 3 applies to Juice only: 3 × (2.50 + 0.50) = 9.00, and the label falls
        // back to "1x" afterwards.
        tap(reg, 3);
        waitFor(() -> lines(reg).getCount() == 2);
        assertEquals("3.00 Juice 9.00", row(reg, 1));
        assertEquals("1x", text(reg, R.id.regtxtAmountArticle));

        Button shortcut = reg.findViewById(R.id.regbtnBut1);
        assertEquals("Still water", shortcut.getText().toString());
        shortcut.performClick();
        waitFor(() -> lines(reg).getCount() == 3);
        assertEquals("1.00 Water 2.50", row(reg, 2));
        // 4.00 + 9.00 + 2.50 = 15.50.
        assertEquals(Parameters.CurrentCurrencySymbol + " 15.50", totalAfterAPause(reg));

        assertEquals(Arrays.asList("1", "3", "2"), params("AddFreezeArticle", "article"));
        assertEquals(Arrays.asList("1.0", "3.0", "1.0"), params("AddFreezeArticle", "quantity"));
        // The unit prices sent are the tariff-2 ones, 1.50 + 0.50, 2.50 + 0.50 and 2.00 + 0.50,
        // whatever the quantity.
        assertEquals(Arrays.asList("2.0", "3.0", "2.5"), params("AddFreezeArticle", "price"));
    }

    @Test
    public void aSoldOutArticleIsRefusedAndARefusedSerialClosesTheRegister() {
        serve();
        // Five sold of a limit of five leaves Coffee with nothing left to sell.
        replies.put("GetQuantityAll", "[{\"Article\":1,\"Quantity\":5,\"SalesCount\":5}]");
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 1);
        assertEquals(reg.getString(R.string.LimitInfo), dialogMessage());
        settle();
        assertTrue(requests("AddFreezeArticle").isEmpty());
        assertEquals(0, lines(reg).getCount());

        // From here the server refuses the serial on every add, which makes the register close
        // with RESULT_FIRST_USER instead of showing the line.
        answers.put("AddFreezeArticle", r -> "{\"Result\":0,\"SerialIdOk\":false}");
        tap(reg, 10);
        waitFor(() -> tiles(reg).equals(Arrays.asList(2L, 3L)));
        tap(reg, 2);
        waitFor(reg::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(reg).getResultCode());
        assertEquals(0, lines(reg).getCount());
    }

    @Test
    public void anAskPriceArticleTakesTheTypedPrice() {
        // Both articles cost 0, so any price they get comes from the prompt.
        serve(item(20, "Cake", 0, "\"AskPrice\":true"), item(21, "Fish", 0, "\"AskPrice\":true,\"PricePerKg\":true"));
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 20);
        AskPriceAct price = prompt(reg, AskPriceAct.class, 6);
        // Non-numeric input shows the invalid-price dialog and keeps the prompt open, so the price
        // can be retyped.
        type(price, R.id.askPriceTxtAmount, "abc");
        price.findViewById(R.id.askPriceBtnAccept).performClick();
        assertEquals(price.getString(R.string.AskPriceInvalid), dialogMessage());
        assertFalse(price.isFinishing());
        type(price, R.id.askPriceTxtAmount, "4.5");
        price.findViewById(R.id.askPriceBtnAccept).performClick();
        answer(reg, price);
        waitFor(() -> lines(reg).getCount() == 1);
        assertEquals("1.00 Cake 4.50", row(reg, 0));

        // The typed price per kilogram prices the weight asked next: 20.00 for 500 g.
        tap(reg, 21);
        price = prompt(reg, AskPriceAct.class, 6);
        type(price, R.id.askPriceTxtAmount, "20");
        price.findViewById(R.id.askPriceBtnAccept).performClick();
        answer(reg, price);
        AskKilogramSelectAct kg = prompt(reg, AskKilogramSelectAct.class, 14);
        // 20.00 per kg × 0.5 kg = 10.00, which goes out as the price together with weight 500.
        type(kg, R.id.askKGTxtAmount, "500");
        kg.findViewById(R.id.askKGBtnAccept).performClick();
        answer(reg, kg);
        waitFor(() -> lines(reg).getCount() == 2);
        assertEquals("1.00 Fish 500 g 10.00", row(reg, 1));

        assertEquals(Arrays.asList("4.5", "10.0"), params("AddFreezeArticle", "price"));
        // Cake is not weighed, so its weight goes out as "0".
        assertEquals(Arrays.asList("0", "500"), params("AddFreezeArticle", "weight"));
    }

    @Test
    public void aPieceArticleTakesThePiecePriceAndTextAndASinglePieceIsTakenAtOnce() {
        // Beer has two pieces and Wine only one, to cover both the choice grid and the automatic
        // pick.
        serve(item(30, "Beer", 2.0, "\"HasPieces\":true"), item(31, "Wine", 3.0, "\"HasPieces\":true"));
        answers.put("GetArticlePieces", r -> "30".equals(r.getRequestUrl().queryParameter("article"))
                ? "[" + piece(301, "Beer", "Small", "", 2.0) + "," + piece(302, "Beer", "Large", "", 3.5) + "]"
                : "[" + piece(311, "Wine", "Glass", "Glass", 4.0) + "]");
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 30);
        AskPiecesAct pieces = prompt(reg, AskPiecesAct.class, 12);
        // idLine -1 tells the pieces screen that the piece is for a new line, not for changing an
        // existing one.
        assertEquals(-1, asked.getIntExtra("idLine", 0));
        AdapterView<?> grid = pieces.findViewById(R.id.askPiecesGridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        tile(grid, 302).performClick();
        answer(reg, pieces);
        waitFor(() -> lines(reg).getCount() == 1);
        // The chosen piece's price (3.50) replaces the article's 2.00 on the line.
        assertEquals("1.00 Beer Large/ Beer 3.50", row(reg, 0));

        tap(reg, 31);
        AskPiecesAct single = prompt(reg, AskPiecesAct.class, 12);
        // With a single piece the screen finishes by itself, without a tap.
        waitFor(single::isFinishing);
        answer(reg, single);
        waitFor(() -> lines(reg).getCount() == 2);
        // The piece's own ticket text ("Glass") leads the description here; Beer's pieces have
        // none.
        assertEquals("1.00 Glass/ Wine 4.00", row(reg, 1));

        assertEquals(Arrays.asList("302", "311"), params("AddFreezeArticle", "piece"));
        assertEquals(Arrays.asList("3.5", "4.0"), params("AddFreezeArticle", "price"));
        assertEquals("30", param("GetArticlePieces", 0, "article"));
    }

    @Test
    public void weighedAndMeasuredArticlesArePricedByKilogramAndLitre() {
        serve(item(40, "Ham", 12.0, "\"PricePerKg\":true"), item(41, "Milk", 4.0, "\"PricePerLt\":true"));
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 40);
        AskKilogramSelectAct kg = prompt(reg, AskKilogramSelectAct.class, 14);
        // Ham: 12.00 per kg × 0.25 kg = 3.00.
        type(kg, R.id.askKGTxtAmount, "250");
        kg.findViewById(R.id.askKGBtnAccept).performClick();
        answer(reg, kg);
        waitFor(() -> lines(reg).getCount() == 1);
        assertEquals("1.00 Ham 250 g 3.00", row(reg, 0));

        tap(reg, 41);
        AskLitreSelectAct litre = prompt(reg, AskLitreSelectAct.class, 22);
        // The comma decimal "0,5" is accepted: Milk 4.00 per litre × 0.5 l = 2.00.
        type(litre, R.id.askLTTxtAmount, "0,5");
        litre.findViewById(R.id.askLTBtnAccept).performClick();
        answer(reg, litre);
        waitFor(() -> lines(reg).getCount() == 2);
        assertEquals("1.00 Milk 0.5 l 2.00", row(reg, 1));

        assertEquals(Arrays.asList("3.0", "2.0"), params("AddFreezeArticle", "price"));
        assertEquals(Arrays.asList("250", "0"), params("AddFreezeArticle", "weight"));
        // Each line fills only its own measure: grams in weight, litres in litre, the other zero.
        assertEquals(Arrays.asList("0.0", "0.5"), params("AddFreezeArticle", "litre"));
    }

    @Test
    public void aNewWeighedArticleAfterAWeightEditKeepsTheEditedLine() {
        serve(item(40, "Ham", 12.0, "\"PricePerKg\":true"));
        replies.put("DoChangeWeight", "{\"SerialIdOk\":true}");
        // The existing Ham line (id 7) holds 250 g at 3.00.
        ShowRegisterAct reg = openTable(5, "[" + line(7, 40, "Ham", 1, 3.0, ",\"Weight\":250") + "]");
        settle();

        cell(reg, 0, R.id.textRegAmount).performClick();
        // Tapping a row's amount on a weighed line opens the weight prompt with request code 21,
        // which edits that line; a new article uses 14.
        AskKilogramSelectAct edit = prompt(reg, AskKilogramSelectAct.class, 21);
        type(edit, R.id.askKGTxtAmount, "500");
        edit.findViewById(R.id.askKGBtnAccept).performClick();
        answer(reg, edit);
        waitFor(() -> requests("DoChangeWeight").size() == 1);
        // 12.00 per kg × 0.5 kg = 6.00 after the edit.
        assertEquals("1.00 Ham 500 g 6.00", row(reg, 0));

        reg.findViewById(R.id.regbtnArticles).performClick();
        tap(reg, 40);
        AskKilogramSelectAct kg = prompt(reg, AskKilogramSelectAct.class, 14);
        type(kg, R.id.askKGTxtAmount, "100");
        kg.findViewById(R.id.askKGBtnAccept).performClick();
        answer(reg, kg);
        waitFor(() -> lines(reg).getCount() == 2);
        settle();
        // The later new weighed article must not replace the edited line, so no DeleteLine goes
        // out and both rows remain: 500 g at 6.00 and 100 g at 1.20.
        assertTrue(requests("DeleteLine").isEmpty());
        assertEquals("1.00 Ham 500 g 6.00", row(reg, 0));
        assertEquals("1.00 Ham 100 g 1.20", row(reg, 1));
    }

    @Test
    public void optionsAreChosenOnTheMultiOrSingleScreenAndPricedIntoTheLine() throws InterruptedException {
        serve(item(50, "Pasta", 6.0, "\"HasOptionsAutoShow\":true,\"ChildOptions\":[1]"),
                item(51, "Tea", 1.0, "\"HasOptionsAutoShow\":true,\"ChildOptions\":[2]"));
        // List 1 allows 1 to 2 options with one of them free; list 2 allows one option.
        replies.put("GetOptionLists", "[{\"Number\":1,\"NumMaxOptions\":2,\"NumMinOptions\":1,\"NumFreeOptions\":1,"
                + "\"Articles\":[" + option(11, "Cheese", 0.5) + "," + option(12, "Bacon", 0.8) + "]},"
                + "{\"Number\":2,\"NumMaxOptions\":1,\"Articles\":[" + option(13, "Lemon", 0.2) + "]}]");
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 50);
        MultiOptionalAct multi = prompt(reg, MultiOptionalAct.class, 8);
        assertEquals(2, asked.getIntExtra("numMaxOptions", 0));
        multi.findViewById(R.id.multiOptBtnOk).performClick();
        // OK with nothing chosen shows the minimum-options message built from the list's
        // NumMinOptions.
        assertEquals(multi.getString(R.string.NumMinOptions) + " 1 " + multi.getString(R.string.Ingredients), dialogMessage());
        AdapterView<?> grid = multi.findViewById(R.id.multiOptGridView);
        tile(grid, 11).performClick();
        tile(grid, 12).performClick();
        // The first option of the list is free.
        assertEquals("6.80", text(multi, R.id.multiOptTxtTotalPrice));
        multi.findViewById(R.id.multiOptBtnOk).performClick();
        answer(reg, multi);
        waitFor(() -> lines(reg).getCount() == 1);
        // With Cheese free, 6.00 + 0.80 = 6.80, and the options show abbreviated to three letters.
        assertEquals("1.00 Pasta Che Bac 6.80", row(reg, 0));

        tap(reg, 51);
        SingleOptionalAct single = prompt(reg, SingleOptionalAct.class, 8);
        tile(single.findViewById(R.id.singleOptGridView), 13).performClick();
        answer(reg, single);
        waitFor(() -> lines(reg).getCount() == 2);
        // Single-option lists finish on the first tap: Tea 1.00 + Lemon 0.20 = 1.20.
        assertEquals("1.00 Tea Lem 1.20", row(reg, 1));

        assertEquals(Arrays.asList("11,12", "13"), params("AddFreezeArticle", "options"));
        // 6.80 + 1.20 = 8.00.
        assertEquals(Parameters.CurrentCurrencySymbol + " 8.00", totalAfterAPause(reg));
    }

    @Test
    public void removingAFreeOptionFreesTheNextAndAnOptionWithoutColourShowsNoTile() {
        serve(item(50, "Pasta", 6.0, "\"HasOptionsAutoShow\":true,\"ChildOptions\":[1]"));
        // Egg's BackColor is emptied by removing "#FFFFFF" from its JSON.
        replies.put("GetOptionLists", "[{\"Number\":1,\"NumMaxOptions\":2,\"NumFreeOptions\":1,\"Articles\":[" + option(11, "Cheese", 0.5)
                + "," + option(12, "Bacon", 0.8) + "," + option(14, "Egg", 0.3).replace("#FFFFFF", "") + "]}]");
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 50);
        MultiOptionalAct multi = prompt(reg, MultiOptionalAct.class, 8);
        AdapterView<?> grid = multi.findViewById(R.id.multiOptGridView);
        tile(grid, 14); // drawn without a face
        tile(grid, 11).performClick();
        tile(grid, 12).performClick();
        ListView chosen = multi.findViewById(R.id.multiOptList);
        shadowOf(chosen).populateItems();
        // Row 0 of the chosen list is Cheese, the free one; deleting it moves the free slot to
        // Bacon, so the line is 6.00 + 0 = 6.00.
        shadowOf(chosen).performItemClick(0);
        multi.findViewById(R.id.multiOptBtnDelete).performClick();
        multi.findViewById(R.id.multiOptBtnOk).performClick();
        answer(reg, multi);
        waitFor(() -> lines(reg).getCount() == 1);
        assertEquals("1.00 Pasta Bac 6.00", row(reg, 0));
    }

    @Test
    public void modifiersWithWithoutAndFreeTextGoWithTheNewLine() {
        serve(item(60, "Steak", 9.0, "\"HasModifiersAutoShow\":true,\"ChildModifiers\":[1]"));
        replies.put("GetModifierLists", "[{\"Number\":1,\"Articles\":[{\"Number\":5,\"Description1\":\"Onion\",\"Description2\":\"\","
                + "\"UseWithWithout\":true},{\"Number\":6,\"Description1\":\"Salt\",\"Description2\":\"\"}]}]");
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 60);
        ModifiersSelectAct mods = prompt(reg, ModifiersSelectAct.class, 7);
        // idLine -1 marks modifiers for a line not yet created.
        assertEquals(-1, asked.getIntExtra("idLine", 0));
        mods.findViewById(R.id.radioButtonWithout).performClick();
        AdapterView<?> grid = mods.findViewById(R.id.modifiersGridView);
        TextView onion = (TextView) tile(grid, 5);
        // Taken off and put back on, it is kept once, with its prefix.
        for (int i = 0; i < 3; i++) onion.performClick();
        assertEquals(mods.getString(R.string.Without) + " Onion ", onion.getText().toString());
        // Salt has no UseWithWithout, so it is added without a prefix.
        tile(grid, 6).performClick();
        // Tile -1 is taken with the typed free text; its id goes out as -1 in the modifiers list.
        tile(grid, -1).performClick();
        type(mods, R.id.modifierFreeText, "Rare");
        mods.findViewById(R.id.modifiersAccept).performClick();
        answer(reg, mods);
        waitFor(() -> lines(reg).getCount() == 1);

        assertEquals("1.00 Steak No Sal Rar 9.00", row(reg, 0));
        // The modifier carries the line id the server gave the new line (41).
        assertEquals(41, AndroidOperations.OrderData.SaleLines.get(0).Modifiers[0].IdLine);
        assertEquals("5,6,-1", param("AddFreezeArticle", 0, "modifiers"));
        assertEquals("Rare", param("AddFreezeArticle", 0, "freetext"));
    }

    @Test
    public void aRecreatedModifiersScreenDrawsItsOwnTiles() {
        serve(item(60, "Steak", 9.0, "\"HasModifiersAutoShow\":true,\"ChildModifiers\":[1]"));
        replies.put("GetModifierLists", "[{\"Number\":1,\"Articles\":[{\"Number\":6,\"Description1\":\"Salt\",\"Description2\":\"\"}]}]");
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 60);
        // recreate() rebuilds the screen as on a configuration change; the tiles must then belong
        // to the new instance, not the destroyed one.
        ModifiersSelectAct mods = Robolectric.buildActivity(ModifiersSelectAct.class, nextStarted(reg).intent).setup().recreate().get();
        AdapterView<?> grid = mods.findViewById(R.id.modifiersGridView);
        assertSame(mods, tile(grid, 6).getContext());
        // Cancel closes the prompt so the test leaves no screen waiting.
        mods.findViewById(R.id.modifiersCancel).performClick();
    }

    @Test
    public void offlineTheModifiersKeepTheirLinesIdAndThePromotionTakesItsTariffPrice() {
        serve(item(60, "Steak", 9.0, "\"HasModifiersAutoShow\":true,\"ChildModifiers\":[1],\"ChildOptions\":[],"
                + "\"HasPromotions\":true,\"Promotions\":[" + promo(91, 1, "Fries", 0.5) + "]"));
        replies.put("GetModifierLists", "[{\"Number\":1,\"Articles\":[{\"Number\":5,\"Description1\":\"Onion\",\"Description2\":\"\"}]}]");
        // A table on tariff 2, where each article costs 0.50 more than on tariff 1.
        answers.put("SelectTableToSale", r -> "{\"Number\":5,\"Tariff\":2,\"SubOrder\":0,\"SerialIdOk\":true}");
        ShowRegisterAct reg = openTable(5, "[" + line(7, 1, "Coffee", 1, 2.0, "") + "]");
        // Set after the table is open, so only the new sale works offline, without
        // AddFreezeArticle.
        Parameters.ModeOffline = true;

        tap(reg, 60);
        ModifiersSelectAct mods = prompt(reg, ModifiersSelectAct.class, 7);
        tile(mods.findViewById(R.id.modifiersGridView), 5).performClick();
        mods.findViewById(R.id.modifiersAccept).performClick();
        answer(reg, mods);
        PromotionSelectAct promotion = prompt(reg, PromotionSelectAct.class, 13);
        tile(promotion.findViewById(R.id.gridviewAdPromoArticles), 91).performClick();
        answer(reg, promotion);
        // Restored right after the prompts so the static flag does not stay on for later tests.
        Parameters.ModeOffline = false;

        waitFor(() -> lines(reg).getCount() == 3);
        FreezeSalesOrderLine steak = (FreezeSalesOrderLine) lines(reg).getItem(1);
        assertEquals(8, steak.IdLine);
        assertEquals(8, steak.Modifiers[0].IdLine);
        // The promotion takes its tariff-2 price: 0.50 + 0.50 = 1.00.
        assertEquals("1.00 Fries 1.00", row(reg, 2));
        assertTrue(requests("AddFreezeArticle").isEmpty());
    }

    @Test
    public void theChosenCourseGoesWithTheNewLine() {
        serve(item(70, "Soup", 3.0, "\"AskDinnerPass\":true"), item(71, "Flan", 2.0, "\"AskDinnerPass\":true"));
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 70);
        SelectDinnerPassAct course = prompt(reg, SelectDinnerPassAct.class, 4);
        // isNew marks the course choice as belonging to the line about to be added.
        assertTrue(asked.getBooleanExtra("isNew", false));
        course.findViewById(R.id.btnSelectDin2).performClick();
        answer(reg, course);
        waitFor(() -> lines(reg).getCount() == 1);
        tap(reg, 71);
        course = prompt(reg, SelectDinnerPassAct.class, 4);
        course.findViewById(R.id.btnSelectDin3).performClick();
        answer(reg, course);
        waitFor(() -> lines(reg).getCount() == 2);

        assertEquals("Main", shown(cell(reg, 0, R.id.regTxtDiner)));
        assertEquals("Dessert", shown(cell(reg, 1, R.id.regTxtDiner)));
        // The chosen course button's number (2 or 3) goes out as forcedinnermode.
        assertEquals(Arrays.asList("2", "3"), params("AddFreezeArticle", "forcedinnermode"));
    }

    @Test
    public void theTypedTicketTextReplacesTheArticlesUnlessBlank() {
        serve(item(80, "Burger", 8.0, "\"AskText\":true"), item(81, "Wrap", 6.0, "\"AskText\":true"));
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 80);
        AskTextAct text = prompt(reg, AskTextAct.class, 20);
        type(text, R.id.askTextTxtText, "No onions");
        text.findViewById(R.id.askTextBtnAccept).performClick();
        answer(reg, text);
        waitFor(() -> lines(reg).getCount() == 1);
        tap(reg, 81);
        text = prompt(reg, AskTextAct.class, 20);
        // Blank text keeps the article's own description; only non-blank text replaces it.
        type(text, R.id.askTextTxtText, "  ");
        text.findViewById(R.id.askTextBtnAccept).performClick();
        answer(reg, text);
        waitFor(() -> lines(reg).getCount() == 2);

        assertEquals("1.00 No onions 8.00", row(reg, 0));
        assertEquals("1.00 Wrap 6.00", row(reg, 1));
        // newText is sent in both cases, the article name when the typed text was blank.
        assertEquals(Arrays.asList("No onions", "Wrap"), params("AddFreezeArticle", "newText"));
    }

    @Test
    public void aChosenPromotionIsAddedAsALinkedLineAlsoAfterAPrompt() {
        serve(item(90, "Latte", 2.0, "\"HasPromotions\":true"), item(93, "Crepe", 4.0, "\"HasPromotions\":true,\"AskText\":true"));
        answers.put("GetPromoArticles", r -> "[" + promo(91, 1, "Cookie", 0.5) + "," + promo(92, 2, "Muffin", 0.8) + "]");
        answers.put("GetArticleInfo", r -> "91".equals(r.getRequestUrl().queryParameter("article"))
                ? item(91, "Cookie", 0.5, "") : item(92, "Muffin", 0.8, ""));
        ShowRegisterAct reg = openTable(5, "[]");

        tap(reg, 90);
        PromotionSelectAct promotion = prompt(reg, PromotionSelectAct.class, 13);
        // The article's line is added before the promotion screen opens.
        assertEquals("1.00 Latte 2.00", row(reg, 0));
        assertEquals(90, asked.getIntExtra("article", 0));
        AdapterView<?> grid = promotion.findViewById(R.id.gridviewAdPromoArticles);
        waitFor(() -> grid.getAdapter() != null);
        // The grid first shows promotion 1's articles only; the second entry of the promotion
        // strip switches it to promotion 2.
        assertEquals(Arrays.asList(91L), ids(grid));
        ((LinearLayout) promotion.findViewById(R.id.adSaleLinearPromo)).getChildAt(1).performClick();
        assertEquals(Arrays.asList(92L), ids(grid));
        tile(grid, 92).performClick();
        answer(reg, promotion);
        waitFor(() -> lines(reg).getCount() == 2);
        assertEquals("1.00 Muffin 0.80", row(reg, 1));
        // PromoHeader links the promotion line to the line that offered it: Latte got 41, Muffin
        // 42.
        assertEquals(41, ((FreezeSalesOrderLine) lines(reg).getItem(1)).PromoHeader);

        tap(reg, 93);
        AskTextAct text = prompt(reg, AskTextAct.class, 20);
        type(text, R.id.askTextTxtText, "Nutella");
        text.findViewById(R.id.askTextBtnAccept).performClick();
        answer(reg, text);
        promotion = prompt(reg, PromotionSelectAct.class, 13);
        AdapterView<?> grid2 = promotion.findViewById(R.id.gridviewAdPromoArticles);
        waitFor(() -> grid2.getAdapter() != null);
        tile(grid2, 91).performClick();
        answer(reg, promotion);
        waitFor(() -> lines(reg).getCount() == 4);
        assertEquals("1.00 Nutella 4.00", row(reg, 2));
        assertEquals("1.00 Cookie 0.50", row(reg, 3));
        assertEquals(43, ((FreezeSalesOrderLine) lines(reg).getItem(3)).PromoHeader);

        // Each promotion article is looked up with the offering article as articleSource.
        assertEquals(Arrays.asList("92", "91"), params("GetArticleInfo", "article"));
        assertEquals(Arrays.asList("90", "93"), params("GetArticleInfo", "articleSource"));
        assertEquals(Arrays.asList("90", "92", "93", "91"), params("AddFreezeArticle", "article"));
        assertEquals(Arrays.asList("false", "true", "false", "true"), params("AddFreezeArticle", "fromPromotion"));
    }

    @Test
    public void theDinersOfANewSaleAddTheDefaultArticlesThenTheNameIsAsked() {
        serve();
        config("\"RequestTableMember\":true,\"RequestTableName\":true");
        // NewSale true together with RequestTableMember makes the register ask for the diners at
        // once.
        answers.put("SelectTableToSale", r -> "{\"Number\":6,\"Tariff\":1,\"SubOrder\":0,\"NewSale\":true,\"SerialIdOk\":true}");
        replies.put("SetTableMembers", "[" + item(95, "Bread", 1.0, "\"DefaultProductPerCustomer\":true") + ","
                + item(96, "Olives", 0.5, "") + "]");
        ShowRegisterAct reg = openTable(6, "[]");

        AskTableMembersAct members = prompt(reg, AskTableMembersAct.class, 2);
        assertTrue(asked.getBooleanExtra("newsale", false));
        type(members, R.id.textTableMembers, "3");
        members.findViewById(R.id.buttonAcceptTableMembers).performClick();
        answer(reg, members);
        waitFor(() -> lines(reg).getCount() == 2);

        // Articles returned by SetTableMembers are added with the diner count as quantity: Bread 3
        // × 1.00 = 3.00 and Olives 3 × 0.50 = 1.50.
        assertEquals("3.00 Bread 3.00", row(reg, 0));
        assertEquals("3.00 Olives 1.50", row(reg, 1));
        assertEquals("3", param("SetTableMembers", 0, "tablemembers"));
        assertEquals("true", param("SetTableMembers", 0, "newsale"));
        assertEquals(Arrays.asList("3.0", "3.0"), params("AddFreezeArticle", "quantity"));
        // The table name prompt comes only after the diners, since RequestTableName is on too.
        prompt(reg, AskTableNameAct.class, 16);

        // Five diners in the same visit: the bread added per diner follows.
        assertTrue(shadowOf(reg).clickMenuItem(R.id.regOpt6DinersNums));
        members = prompt(reg, AskTableMembersAct.class, 2);
        type(members, R.id.textTableMembers, "5");
        members.findViewById(R.id.buttonAcceptTableMembers).performClick();
        answer(reg, members);
        waitFor(() -> requests("DoChangeQuantity").size() == 1);
        assertEquals("41", param("DoChangeQuantity", 0, "lineid"));
        assertEquals("5.0", param("DoChangeQuantity", 0, "newquantity"));
        waitFor(() -> "5.00 Bread 5.00".equals(row(reg, 0)));
    }

    @Test
    public void changingDinersSetsTheDefaultLinesAndCancellingOnANewSaleCloses() {
        serve();
        replies.put("SetTableMembers", "[]");
        ShowRegisterAct reg = openTable(5, "[" + line(7, 95, "Bread", 2, 1.0, ",\"DefaultProductPerCustomer\":true") + ","
                + line(8, 1, "Coffee", 1, 1.5, "") + "]");

        assertTrue(shadowOf(reg).clickMenuItem(R.id.regOpt6DinersNums));
        AskTableMembersAct members = prompt(reg, AskTableMembersAct.class, 2);
        assertFalse(asked.getBooleanExtra("newsale", true));
        type(members, R.id.textTableMembers, "4");
        members.findViewById(R.id.buttonAcceptTableMembers).performClick();
        answer(reg, members);
        waitFor(() -> requests("DoChangeQuantity").size() == 1);
        assertEquals("false", param("SetTableMembers", 0, "newsale"));
        // Only the DefaultProductPerCustomer line (7) follows the diner count; Coffee keeps its
        // quantity.
        assertEquals("7", param("DoChangeQuantity", 0, "lineid"));
        assertEquals("4.0", param("DoChangeQuantity", 0, "newquantity"));
        waitFor(() -> "4.00 Bread 4.00".equals(row(reg, 0)));
        assertEquals("1.00 Coffee 1.50", row(reg, 1));
        assertEquals(4, AndroidOperations.OrderData.TableMembers);

        // A new sale, opened as SelectTableNumberAct opens it, where the diners are asked first.
        Parameters.TCRequestTableMember = true;
        ShowRegisterAct fresh = register(true, 0);
        members = prompt(fresh, AskTableMembersAct.class, 2);
        members.findViewById(R.id.buttonBackTableMembers).performClick();
        answer(fresh, members);
        // Backing out of the diners prompt on a new sale closes the register as cancelled.
        assertTrue(fresh.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fresh).getResultCode());
        // The cancel sends no SetTableMembers; the single request is the one from the first half.
        assertEquals(1, requests("SetTableMembers").size());
    }

    @Test
    public void fewerDinersAreKeptAlsoWhenAPrintedDefaultLineAsksPermission() {
        serve();
        replies.put("SetTableMembers", "[]");
        // Bread is already printed and counts three diners.
        ShowRegisterAct reg = openTable(5, "[" + line(7, 95, "Bread", 3, 1.0, ",\"DefaultProductPerCustomer\":true,\"Printed\":true") + "]");

        assertTrue(shadowOf(reg).clickMenuItem(R.id.regOpt6DinersNums));
        AskTableMembersAct members = prompt(reg, AskTableMembersAct.class, 2);
        type(members, R.id.textTableMembers, "1");
        members.findViewById(R.id.buttonAcceptTableMembers).performClick();
        answer(reg, members);
        waitFor(() -> requests("DoChangeQuantity").size() == 1);
        // Even on a printed line the lower count is applied: 1 × 1.00 = 1.00.
        assertEquals("1.00 Bread 1.00", row(reg, 0));
        assertEquals(1, AndroidOperations.OrderData.TableMembers);
    }

    @Test
    public void theTableNameFromTheOptionsIsSentAndShownAndAnEmptyOneChangesNothing() {
        serve();
        replies.put("SetTableName", "{\"Result\":1,\"SerialIdOk\":true}");
        ShowRegisterAct reg = openTable(5, "[" + line(7, 1, "Coffee", 1, 1.5, "") + "]");
        assertEquals("", text(reg, R.id.regtxtTableName));

        quickAction(reg, R.string.ShowRegisterTableName);
        AskTableNameAct name = prompt(reg, AskTableNameAct.class, 16);
        type(name, R.id.textTableName, "terrace bar");
        name.findViewById(R.id.buttonAcceptTableName).performClick();
        answer(reg, name);
        // The typed name is sent and shown with each word capitalised.
        assertEquals("/ Terrace Bar", text(reg, R.id.regtxtTableName));
        assertEquals("Terrace Bar", param("SetTableName", 0, "tablename"));

        quickAction(reg, R.string.ShowRegisterTableName);
        name = prompt(reg, AskTableNameAct.class, 16);
        type(name, R.id.textTableName, "");
        name.findViewById(R.id.buttonAcceptTableName).performClick();
        answer(reg, name);
        assertEquals("/ Terrace Bar", text(reg, R.id.regtxtTableName));
        // An empty name sends nothing, and the shown name stays as it was.
        assertEquals(1, requests("SetTableName").size());
    }

    // ---- the test's own server replies ----

    /** Start-up with the test catalogue; AddFreezeArticle answers line ids 41, 42… */
    private void serve(String... articles) {
        // serveStartUp and catalogue must come before openTable, which reads them on start-up.
        serveStartUp();
        catalogue(articles);
        answers.put("AddFreezeArticle", r -> "{\"Result\":" + (++lastId) + ",\"SerialIdOk\":true}");
        // A fixed reply, so merged quantities always succeed.
        replies.put("DoChangeQuantity", "{\"Result\":0,\"SerialIdOk\":true}");
    }

    /** Adds members to the configuration the start-up reads. */
    private void config(String members) {
        // Assumes the start-up configuration is a non-empty JSON object; dropping its closing
        // brace and adding a comma keeps it valid, e.g. {"A":1} becomes
        // {"A":1,"VatIncluded":false}.
        String configuration = replies.get("ReadConfiguration");
        replies.put("ReadConfiguration", configuration.substring(0, configuration.length() - 1) + "," + members + "}");
    }

    /** Serves the root folder: folder 10 Drinks (Water, Juice), Coffee and the given articles. */
    private void catalogue(String... articles) {
        String root = "[{\"Number\":10,\"IsFolder\":true,\"Description1\":\"Drinks\",\"Description2\":\"\",\"Description3\":\"\","
                + "\"Description4\":\"\",\"BackColor\":\"#FFFFFF\",\"TextColor\":\"#000000\"}," + item(1, "Coffee", 1.5, "")
                + (articles.length > 0 ? "," + String.join(",", articles) : "") + "]";
        String drinks = "[" + item(2, "Water", 2.0, "") + "," + item(3, "Juice", 2.5, "") + "]";
        // Folder -1 is the root and 10 is Drinks; any other folder is empty.
        answers.put("GetArticleFolder", r -> {
            String folder = r.getRequestUrl().queryParameter("folder");
            return "-1".equals(folder) ? root : "10".equals(folder) ? drinks : "[]";
        });
    }

    /** A catalogue article on course 1, priced on tariff 1 and 0.50 more on tariff 2, with the JSON members in extra. */
    private static String item(int number, String name, double price, String extra) {
        // ChildOptions and ChildModifiers default to [] only when extra lacks them, so the JSON
        // never has the same key twice.
        return "{\"Number\":" + number + ",\"Description1\":\"" + name + "\",\"Description2\":\"\",\"Description3\":\"\","
                + "\"Description4\":\"\",\"TicketText\":\"" + name + "\",\"BackColor\":\"#336699\",\"TextColor\":\"#FFFFFF\","
                + "\"CourseNumber\":1,\"Price\":" + price + ",\"Tar\":[{\"Number\":1,\"Price\":" + price + "},{\"Number\":2,\"Price\":" + (price + 0.5) + "}]"
                + (extra.contains("ChildOptions") ? "" : ",\"ChildOptions\":[]")
                + (extra.contains("ChildModifiers") ? "" : ",\"ChildModifiers\":[]") + (extra.isEmpty() ? "" : "," + extra) + "}";
    }

    private static String piece(int number, String name, String size, String ticket, double price) {
        // Description3 holds the piece's ticket text, Description2 its size, and tariff 1 its
        // price.
        return "{\"Number\":" + number + ",\"Description1\":\"" + name + "\",\"Description2\":\"" + size + "\",\"Description3\":\"" + ticket
                + "\",\"Tar\":[{\"Number\":1,\"Price\":" + price + "}]}";
    }

    /** An option of a list; its Tariffs are indexed by tariff number. */
    private static String option(int number, String name, double price) {
        // Both tariff entries carry the same price, so the option costs the same at whichever of
        // the two indexes it is read.
        return "{\"Number\":" + number + ",\"Description1\":\"" + name + "\",\"Description2\":\"\",\"Description3\":\"\","
                + "\"Description4\":\"\",\"TicketText\":\"" + name + "\",\"BackColor\":\"#FFFFFF\",\"TextColor\":\"#000000\","
                + "\"Tariffs\":[{\"Number\":0,\"Price\":" + price + "},{\"Number\":1,\"Price\":" + price + "}]}";
    }

    private static String promo(int number, int promotion, String name, double price) {
        // An item whose PromotionNumber places it in a promotion group of the promotion screen.
        return item(number, name, price, "\"PromotionNumber\":" + promotion);
    }

    private String param(String path, int index, String name) {
        // Throws IndexOutOfBoundsException when fewer than index + 1 requests reached that path.
        return requests(path).get(index).getRequestUrl().queryParameter(name);
    }

    private List<String> params(String path, String name) {
        List<String> values = new ArrayList<>();
        // Values come in request order, so the lists in the asserts follow the order the register
        // sent them.
        for (int i = 0; i < requests(path).size(); i++) values.add(param(path, i, name));
        return values;
    }

    // ---- what the screens show and how the waiter works them ----

    /** Opens the register with the extras its callers give it (ShowSelectRoomAct adds screenHotel 1). */
    private static ShowRegisterAct register(boolean newSale, int screenHotel) {
        // The extras match what the calling screens pass: newsale for a fresh table, screenHotel 1
        // for a room.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowRegisterAct.class)
                .putExtra("newsale", newSale).putExtra("screenHotel", screenHotel);
        return Robolectric.buildActivity(ShowRegisterAct.class, intent).setup().get();
    }

    /** Waits for the caller to start a prompt of this type and builds it, checking its request code. */
    private <T extends Activity> T prompt(Activity caller, Class<T> type, int requestCode) {
        // Robolectric lists started screens newest first; the one that opened the register stays below.
        waitFor(() -> {
            // Peek, do not pop, so waiting never consumes the start of another screen.
            ShadowActivity.IntentForResult last = shadowOf(caller).peekNextStartedActivityForResult();
            return last != null && type.getName().equals(last.intent.getComponent().getClassName());
        });
        // Popped only once it is the expected type; asked keeps its intent for answer.
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        asked = next.intent;
        // setup() drives the prompt to resumed, as if shown.
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    /** Hands the finished prompt's result back to the caller. */
    private void answer(Activity caller, Activity prompt) {
        // The prompt must have called finish, or no result is ready to hand back.
        assertTrue("prompt still open", prompt.isFinishing());
        // The original intent is passed back so the register matches it to its request code.
        shadowOf(caller).receiveResult(asked, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
    }

    /** Taps an entry of the register's options (QuickAction) popup. */
    private static void quickAction(ShowRegisterAct reg, int title) {
        reg.findViewById(R.id.regtxtOptions).performClick();
        // The popup's content holds the option buttons inside its first child; they are matched by
        // text, so the string resource must be exactly the shown label.
        ViewGroup track = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView()).getChildAt(0);
        for (int i = 0; i < track.getChildCount(); i++) {
            if (reg.getString(title).equals(((Button) track.getChildAt(i)).getText().toString())) {
                track.getChildAt(i).performClick();
                return;
            }
        }
        fail("no option " + reg.getString(title));
    }

    /** Lets the screens' delays (click locks, refreshes) run out. */
    private static void settle() {
        // Three seconds of main-looper time, enough for the delayed tasks in these tests to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The total once the waiter pauses: it is refreshed only 250 ms (wall clock) after the last article. */
    private static String totalAfterAPause(ShowRegisterAct reg) throws InterruptedException {
        // Real time, not looper time, must pass the 250 ms mark, so the thread sleeps before the
        // looper runs.
        Thread.sleep(300);
        settle();
        return text(reg, R.id.regtxtTotal);
    }

    private static void type(Activity act, int id, String text) {
        ((TextView) act.findViewById(id)).setText(text);
    }

    private static String text(Activity act, int id) {
        return shown(act.findViewById(id));
    }

    /** All texts shown in a view, in order and joined by spaces. */
    private static String shown(View view) {
        // A TextView returns its text even when empty; only children of a group are skipped when
        // empty.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = shown(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) texts.add(t);
            }
        }
        // A view that is neither gives "".
        return String.join(" ", texts);
    }

    private static ListAdapter lines(ShowRegisterAct reg) {
        return ((ListView) reg.findViewById(R.id.regLines)).getAdapter();
    }

    /** A view of row i of the register's lines. */
    private static View cell(ShowRegisterAct reg, int i, int id) {
        ListView list = reg.findViewById(R.id.regLines);
        // A fresh view built from the adapter, so it exists even for rows the list has not drawn.
        return list.getAdapter().getView(i, null, list).findViewById(id);
    }

    /** What row i of the register shows: quantity, description (with its extra rows) and line price. */
    private static String row(ShowRegisterAct reg, int i) {
        ListView list = reg.findViewById(R.id.regLines);
        View v = list.getAdapter().getView(i, null, list);
        // Each part goes through shown, so extra rows such as options or weight join the
        // description with spaces.
        return shown(v.findViewById(R.id.textRegAmount)) + " " + shown(v.findViewById(R.id.reglinDescription))
                + " " + shown(v.findViewById(R.id.regTxtPriceLine));
    }

    private static List<Long> ids(AdapterView<?> grid) {
        List<Long> ids = new ArrayList<>();
        // Item ids of the grid's adapter, which here are the article or folder numbers.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.add(grid.getAdapter().getItemId(i));
        return ids;
    }

    /** The numbers of the register grid's tiles. */
    private static List<Long> tiles(ShowRegisterAct reg) {
        return ids(reg.findViewById(R.id.gridviewArticles));
    }

    /** The tile of item {@code number} in a grid, once the grid's click locks have run out. */
    private static View tile(AdapterView<?> grid, long number) {
        // Settled first so the tap lands after the grid's click lock.
        settle();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == number) {
                // Uses the drawn child when on screen, else a fresh adapter view; performClick
                // works on either.
                View child = grid.getChildAt(i - grid.getFirstVisiblePosition());
                return child != null ? child : grid.getAdapter().getView(i, null, grid);
            }
        }
        // Fails the test when no tile has that number.
        throw new AssertionError("no tile " + number);
    }

    /** Taps the tile of article (or folder) {@code number} in the register's grid. */
    private static void tap(ShowRegisterAct reg, int number) {
        tile(reg.findViewById(R.id.gridviewArticles), number).performClick();
    }
}
