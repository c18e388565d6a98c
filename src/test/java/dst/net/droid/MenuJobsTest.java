/*
 * Tests the register's menu flow. Tapping a menu article asks for a quantity and opens a menu
 * screen: MenuActionAct, or MenuActionHelperAct when MenuConfig is 1. The register turns that
 * screen's result into a menu header line followed by its course lines and sends them with
 * UpdateLinesMemory. openMenuTable scripts the catalogue, the modifier and option lists and the
 * menu's courses, and makes the server echo back the lines it receives, so the register shows
 * exactly what it sent. Each activity's result is fed to its caller with receiveResult, and the
 * posted JSON is read back into FreezeSalesOrderLine to check its menu, course, quantity, modifier
 * and option fields.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.ItemDataNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Composing a menu in the register and editing it from the line's context menu. */
public class MenuJobsTest extends AppTest {

    /** The request that opened the menu screen last in {@link #editLunch}. */
    private IntentForResult menuRequest;

    /**
     * The steak is course 2 at price 3.0 and points at option list 1 and modifier list 1. Those
     * links are what let its option and modifier screens open.
     */
    private static final String STEAK = node(31, "Steak", 3.0, 2, ",\"ChildOptions\":[1],\"ChildModifiers\":[1]");
    /**
     * The salad is course 1, free, and points at modifier list 1 only.
     */
    private static final String SALAD = node(22, "Salad", 0, 1, ",\"ChildModifiers\":[1]");

    /**
     * Table 4's register with the given lines. The catalogue has menu article 5 "Lunch" at the root
     * and the steak and salad in folder 20; the menu's courses are soup and salad (starter), steak
     * (main) and cake (dessert); the steak takes modifiers 7 "No salt", 8 "Extra sauce" and option
     * 61 "Rare".
     */
    private ShowRegisterAct openMenuTable(String config, String lines) {
        serveStartUp();
        // The given fields are prepended by replacing the first brace of the configuration JSON.
        // config must therefore be empty or end with a comma: "MenuConfig":1, gives
        // {"MenuConfig":1,...}.
        replies.put("ReadConfiguration", replies.get("ReadConfiguration").replace("{", "{" + config));
        // Folder -1 is the root with Coffee, the Lunch menu and folder 20. Folder 20 holds the
        // steak and the salad, and any other folder is empty.
        answers.put("GetArticleFolder", r -> "-1".equals(r.getRequestUrl().queryParameter("folder"))
                ? "[" + node(1, "Coffee", 1.5, 1, "") + "," + node(5, "Lunch", 12.0, 1, ",\"Menu\":true") + ","
                + node(20, "Food", 0, 0, ",\"IsFolder\":true") + "]"
                : "20".equals(r.getRequestUrl().queryParameter("folder")) ? "[" + STEAK + "," + SALAD + "]" : "[]");
        // Modifier list 1 offers 7 "No salt" and 8 "Extra sauce", with none mandatory and no
        // automatic display.
        replies.put("GetModifierLists", "[{\"Number\":1,\"NumMandatoryModifiers\":0,\"AutoShowModifiers\":false,\"Articles\":["
                + "{\"Number\":7,\"Description1\":\"No salt\",\"Description2\":\"\",\"UseWithWithout\":false},"
                + "{\"Number\":8,\"Description1\":\"Extra sauce\",\"Description2\":\"\",\"UseWithWithout\":false}]}]");
        // Option list 1 allows up to two choices of "Rare", priced 0 at tariff 0 and 0.5 at tariff
        // 1.
        replies.put("GetOptionLists", "[{\"Number\":1,\"NumMaxOptions\":2,\"NumMinOptions\":0,\"NumFreeOptions\":0,"
                + "\"AutoShowOptionals\":false,\"OptionalDescType\":0,\"Articles\":[{\"Number\":61,\"Description1\":\"Rare\","
                + "\"Description2\":\"\",\"Description3\":\"\",\"Description4\":\"\",\"TicketText\":\"Rare\",\"BackColor\":\"#FFFFFF\","
                + "\"TextColor\":\"#000000\",\"Tariffs\":[{\"Number\":0,\"Price\":0},{\"Number\":1,\"Price\":0.5}]}]}]");
        // The menu's courses come from each article's CourseNumber: Soup and Salad are 1, Steak is
        // 2 and Cake is 3.
        replies.put("GetMenuArticles", "[" + node(21, "Soup", 0, 1, "") + "," + SALAD + ","
                + STEAK + "," + node(41, "Cake", 0, 3, "") + "]");
        // The server keeps the lines it is sent and answers them back.
        answers.put("UpdateLinesMemory", MenuJobsTest::sent);
        return openTable(4, lines);
    }

    /** Coffee, then a Lunch for two (line 2, menu 1) holding a soup and a steak without salt. */
    private static final String LUNCH_ORDER = "[" + line(1, 1, "Coffee", 1, 1, 0, false, "") + ","
            + line(2, 5, "Lunch", 2, 1, 1, false, "") + "," + line(3, 21, "Soup", 2, 1, 1, true, "") + ","
            + line(4, 31, "Steak", 2, 2, 1, true, ",\"Modifiers\":[{\"IdLine\":4,\"Modifier\":7,\"Description\":\"No salt\"}]") + "]";

    @Test
    public void menuIsComposedCourseByCourseAndSentUnderItsLine() {
        ShowRegisterAct reg = openMenuTable("", "[" + line(1, 1, "Coffee", 1, 1, 0, false, "") + "]");
        // A menu article first asks how many menus to add, with request code 1100.
        tap(reg.findViewById(R.id.gridviewArticles), "Lunch");
        IntentForResult ask = nextStarted(reg);
        assertEquals(1100, ask.requestCode);
        answerQuantity(reg, ask, "2");

        IntentForResult open = nextStarted(reg);
        // The menu screen opens with request code 9, which the register uses to recognise its
        // result.
        assertEquals(9, open.requestCode);
        MenuActionAct menu = Robolectric.buildActivity(MenuActionAct.class, open.intent).setup().get();
        GridView grid = menu.findViewById(R.id.gridviewMenuArticles);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals("5", requests("GetMenuArticles").get(0).getRequestUrl().queryParameter("menuarticle"));
        // The header shows the quantity and the menu name, padded with trailing spaces.
        assertEquals("2.0 Lunch   ", text(menu, R.id.regtxtMenuArticle));
        // The grid starts on the first course, so only the course-1 articles show.
        assertEquals(List.of("Soup", "Salad"), tiles(grid));
        tap(grid, "Soup");
        tap(grid, "Salad");
        ((LinearLayout) menu.findViewById(R.id.menuLinearDiners)).getChildAt(1).performClick();
        assertEquals(List.of("Steak"), tiles(grid));
        tap(grid, "Steak");
        assertEquals(List.of("Soup", "Salad", "Steak"), descriptions(menu.findViewById(R.id.menuLines)));
        menu.findViewById(R.id.regbtnMenuOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());

        shadowOf(reg).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        ListView lines = reg.findViewById(R.id.regLines);
        // There are 5 lines: the existing coffee, the Lunch header and its three course lines.
        waitFor(() -> lines.getAdapter().getCount() == 5 && !requests("UpdateLinesMemory").isEmpty());
        assertEquals(List.of("Coffee", "Lunch", "Soup", "Salad", "Steak"), descriptions(lines));
        FreezeSalesOrderLine[] posted = new Gson().fromJson(sent(requests("UpdateLinesMemory").get(0)), FreezeSalesOrderLine[].class);
        // The header keeps the quantity 2 answered above.
        assertEquals(2.0, posted[1].Quantity, 0);
        // Index 1 is the header, with Menu 1 and MenuPart false. Indexes 2 to 4 are its parts,
        // with MenuPart true. The coffee at 0 belongs to no menu.
        for (int i = 1; i < 5; i++) {
            assertEquals(1, posted[i].Menu);
            assertEquals(i > 1, posted[i].MenuPart);
        }
        assertEquals(0, posted[0].Menu);
    }

    @Test
    public void menuLineIsEditedFromItsContextMenuInTheHelperScreen() {
        // MenuConfig 1 makes the register open the helper screen for menu editing.
        ShowRegisterAct reg = openMenuTable("\"MenuConfig\":1,", LUNCH_ORDER);
        MenuActionHelperAct menu = editLunch(reg, MenuActionHelperAct.class);
        ListView menuLines = menu.findViewById(R.id.menuLinesH);
        assertEquals(List.of("Soup", "Steak"), descriptions(menuLines));

        // The soup goes, a salad comes, and the steak moves to the dessert course.
        menuLines.getAdapter().getView(0, null, menuLines).findViewById(R.id.reglinDescription).performClick();
        menu.findViewById(R.id.menuActDeleteH).performClick();
        assertEquals(menu.getString(R.string.ShowRegisterAskRemoveLine), dialogMessage());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Steak"), descriptions(menuLines));
        // Clicking the course label of a line opens the course chooser with request code 5. Its
        // third button gives the steak course 3.
        menuLines.getAdapter().getView(0, null, menuLines).findViewById(R.id.regTxtDiner).performClick();
        IntentForResult course = nextStarted(menu);
        assertEquals(5, course.requestCode);
        SelectDinnerPassAct pass = Robolectric.buildActivity(SelectDinnerPassAct.class, course.intent).setup().get();
        pass.findViewById(R.id.btnSelectDin3).performClick();
        shadowOf(menu).receiveResult(course.intent, shadowOf(pass).getResultCode(), shadowOf(pass).getResultIntent());
        // Reopening the articles grid shows the first course's name, not the course just given to
        // the steak.
        menu.findViewById(R.id.regbtnMenuArticlesH).performClick();
        assertEquals("Starter", text(menu, R.id.menuHelperCurrentDiner));
        // As in a fresh process, where no modifiers were ever chosen.
        Parameters.ModifiersArticle = null;
        tap(menu.findViewById(R.id.gridviewMenuArticlesH), "Salad");
        assertEquals(List.of("Steak", "Salad"), descriptions(menuLines));
        // The salad just added takes modifiers too.
        menu.findViewById(R.id.menuActModH).performClick();
        IntentForResult mods = nextStarted(menu);
        assertEquals(3, mods.requestCode);
        // Cancelling the modifiers screen leaves the salad in place.
        shadowOf(menu).receiveResult(mods.intent, Activity.RESULT_CANCELED, null);
        menu.findViewById(R.id.regbtnMenuOkH).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());

        // menuRequest is the intent editLunch opened the helper with, and the register matches the
        // result to it.
        shadowOf(reg).receiveResult(menuRequest.intent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        ListView lines = reg.findViewById(R.id.regLines);
        waitFor(() -> !requests("UpdateLinesMemory").isEmpty() && descriptions(lines).contains("Salad"));
        // The steak keeps its place and the salad is appended, while the soup is gone.
        assertEquals(List.of("Coffee", "Lunch", "Steak", "Salad"), descriptions(lines));
        // The register's course label follows the CourseNumber the helper set, here 3.
        assertEquals("Dessert", ((TextView) lines.getAdapter().getView(2, null, lines).findViewById(R.id.regTxtDiner)).getText().toString());
        FreezeSalesOrderLine[] posted = new Gson().fromJson(sent(requests("UpdateLinesMemory").get(0)), FreezeSalesOrderLine[].class);
        // Four lines are sent: coffee, the header, the moved steak with its modifier, and the new
        // salad as a part of menu 1.
        assertEquals(4, posted.length);
        assertEquals(3, posted[2].CourseNumber);
        assertEquals("No salt", posted[2].Modifiers[0].Description);
        assertEquals(1, posted[3].Menu);
        assertTrue(posted[3].MenuPart);
    }

    @Test
    public void menuEditNeedsAMenuLineAndLineActionsNeedASelectedLine() {
        ShowRegisterAct reg = openMenuTable("", LUNCH_ORDER);
        // Row 0 is the coffee, whose Menu is 0, so the menu action shows an error and starts
        // nothing.
        chooseMenu(reg, 0);
        assertEquals(reg.getString(R.string.EditMenuTitleError), dialogMessage());
        assertNull(shadowOf(reg).getNextStartedActivity());

        MenuActionAct menu = editLunch(reg, MenuActionAct.class);
        assertEquals(List.of("Soup", "Steak"), descriptions(menu.findViewById(R.id.menuLines)));
        // With no line selected, a line action shows a toast instead of opening a screen.
        menu.findViewById(R.id.menuActMod).performClick();
        assertEquals(menu.getString(R.string.SelectLine), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void aCourseTakesNoMoreThanTheMenuQuantityPerCourseOfItsType() {
        ShowRegisterAct reg = openMenuTable("", LUNCH_ORDER);
        MenuActionAct menu = editLunch(reg, MenuActionAct.class);
        ListView menuLines = menu.findViewById(R.id.menuLines);
        menu.findViewById(R.id.regbtnMenuArticles).performClick();
        // Course 1 already holds a soup of quantity 2, which equals the menu quantity. A salad
        // would go past it, so it is refused with a toast and the lines stay as they were.
        tap(menu.findViewById(R.id.gridviewMenuArticles), "Salad");
        assertEquals(menu.getString(R.string.CannotAddDinnerType), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Soup", "Steak"), descriptions(menuLines));

        // The steak's main course takes two for a Lunch for two, not three.
        ShadowToast.reset();
        menuLines.getAdapter().getView(1, null, menuLines).findViewById(R.id.reglinDescription).performClick();
        // Asking 3 for the steak goes past the menu quantity of 2 and is refused. Asking 1 is
        // accepted, so the quantities shown are 2 for the soup and 1 for the steak.
        menu.findViewById(R.id.menuActQty).performClick();
        answerQuantity(menu, nextStarted(menu), "3");
        assertEquals(menu.getString(R.string.CannotAddDinnerType), ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.menuActQty).performClick();
        answerQuantity(menu, nextStarted(menu), "1");
        assertEquals(List.of(Parameters.QuantityFormat.format(2), Parameters.QuantityFormat.format(1)), quantities(menuLines));
    }

    @Test
    public void helperLineEditsStartFromTheLineBeingEdited() {
        ShowRegisterAct reg = openMenuTable("\"MenuConfig\":1,", LUNCH_ORDER);
        MenuActionHelperAct menu = editLunch(reg, MenuActionHelperAct.class);
        ListView menuLines = menu.findViewById(R.id.menuLinesH);
        // Row 1 is the steak, whose stored modifier is 7 "No salt".
        menuLines.getAdapter().getView(1, null, menuLines).findViewById(R.id.reglinDescription).performClick();

        // Modifiers left over from a line edited before must not show as chosen on this one.
        MenuOperations.CurrentModifiers = new FreezeSalesOrderLineModifier[] {new FreezeSalesOrderLineModifier()};
        MenuOperations.CurrentModifiers[0].Modifier = 8;
        // With SelectedModifiers cleared, the toggles shown checked must come from the steak line
        // itself. Only "No salt" is expected, not the 8 left in CurrentModifiers.
        ModifiersSelectAct.SelectedModifiers = null;
        menu.findViewById(R.id.menuActModH).performClick();
        IntentForResult mods = nextStarted(menu);
        assertEquals(3, mods.requestCode);
        ModifiersSelectAct modifiers = Robolectric.buildActivity(ModifiersSelectAct.class, mods.intent).setup().get();
        GridView toggles = modifiers.findViewById(R.id.modifiersGridView);
        List<String> chosen = new ArrayList<>();
        // The checked toggles are collected by their text, since each grid item is a ToggleButton.
        for (int i = 0; i < toggles.getAdapter().getCount(); i++) {
            ToggleButton toggle = (ToggleButton) toggles.getAdapter().getView(i, null, toggles);
            if (toggle.isChecked()) chosen.add(toggle.getText().toString());
        }
        assertEquals(List.of("No salt"), chosen);
        modifiers.findViewById(R.id.modifiersCancel).performClick();
        shadowOf(menu).receiveResult(mods.intent, Activity.RESULT_CANCELED, null);

        // The options screen starts from the steak's own price.
        menu.findViewById(R.id.menuActOptH).performClick();
        IntentForResult opts = nextStarted(menu);
        // The options screen opens with request code 4.
        assertEquals(4, opts.requestCode);
        MultiOptionalAct options = Robolectric.buildActivity(MultiOptionalAct.class, opts.intent).setup().get();
        // The expected text uses the same MoneyFormatNoSymbol as the screen, so it does not depend
        // on the locale.
        assertEquals(Parameters.MoneyFormatNoSymbol.format(3.0), text(options, R.id.multiOptTxtTotalPrice));
    }

    @Test
    public void optionsLeftByBackGoWithNoLaterLineNorDoesAnArticleWhoseModifiersAreCancelled() {
        // The same flow runs once with the plain screen (config 0) and once with the helper
        // (config 1).
        for (int config = 0; config < 2; config++) {
            // The steak line already carries the option "Rare" at 0.5.
            ShowRegisterAct reg = openMenuTable("\"MenuConfig\":" + config + ",", "[" + line(1, 1, "Coffee", 1, 1, 0, false, "") + ","
                    + line(2, 5, "Lunch", 2, 1, 1, false, "") + "," + line(4, 31, "Steak", 2, 2, 1, true,
                    ",\"Options\":[{\"IdLine\":4,\"Article\":61,\"Description\":\"Rare\",\"Price\":0.5}]") + "]");
            // This reply makes the salad show its modifiers automatically when added, which only
            // the helper branch below uses.
            replies.put("GetMenuArticles", "[" + node(21, "Soup", 0, 1, "") + "," + node(22, "Salad", 0, 1, ",\"HasModifiersAutoShow\":true") + "," + STEAK + "]");
            // The helper's view ids differ only by a trailing H, so the ids are looked up by name.
            String h = config == 0 ? "" : "H";
            Class<? extends Activity> type = config == 0 ? MenuActionAct.class : MenuActionHelperAct.class;
            Activity menu = editLunch(reg, type);
            ListView menuLines = menu.findViewById(id("menuLines" + h));
            // Row 0 is the steak, and its options screen is opened and left with back.
            menuLines.getAdapter().getView(0, null, menuLines).findViewById(R.id.reglinDescription).performClick();
            menu.findViewById(id("menuActOpt" + h)).performClick();
            IntentForResult opts = nextStarted(menu);
            MultiOptionalAct options = Robolectric.buildActivity(MultiOptionalAct.class, opts.intent).setup().get();
            options.onBackPressed();
            // Whatever result code back left is passed on unchanged, with no data intent.
            shadowOf(menu).receiveResult(opts.intent, shadowOf(options).getResultCode(), null);
            // The extra second lets any posted work from the result run before the next tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            menu.findViewById(id("regbtnMenuArticles" + h)).performClick();
            GridView grid = menu.findViewById(id("gridviewMenuArticles" + h));
            tap(grid, "Soup");
            if (config == 1) {
                // In the helper, the salad's modifiers screen is cancelled: no salad.
                tap(grid, "Salad");
                IntentForResult mods = nextStarted(menu);
                // In the helper, the salad's automatic modifiers screen opens with request code 8.
                assertEquals(8, mods.requestCode);
                shadowOf(menu).receiveResult(mods.intent, Activity.RESULT_CANCELED, null);
            }
            assertEquals(List.of("Steak", "Soup"), descriptions(menuLines));
            // The soup at index 1 must not inherit the option left by back, while the steak at
            // index 0 keeps its single "Rare".
            assertEquals(0, AndroidOperations.LinesInMenu.get(1).Options.length);
            assertEquals(1, AndroidOperations.LinesInMenu.get(0).Options.length);
        }
    }

    @Test
    public void inQuantityModeTheRegisterAndMenuMultipliersGoStraightToTheLines() {
        for (int config = 0; config < 2; config++) {
            // In quantity mode the register table starts empty.
            ShowRegisterAct reg = openMenuTable("\"QtyArticleMode\":true,\"MenuConfig\":" + config + ",", "[]");
            // Tapping the amount field sets a multiplier of 2 for the next article.
            reg.findViewById(R.id.regtxtAmountArticle).performClick();
            answerQuantity(reg, nextStarted(reg), "2");
            tap(reg.findViewById(R.id.gridviewArticles), "Lunch");
            IntentForResult open = nextStarted(reg);
            assertEquals(9, open.requestCode);
            // The register's multiplier is handed to the menu screen as its quantity.
            assertEquals(2.0, open.intent.getDoubleExtra("quantity", 0), 0);
            Class<? extends Activity> type = config == 0 ? MenuActionAct.class : MenuActionHelperAct.class;
            assertEquals(type.getName(), open.intent.getComponent().getClassName());
            Activity menu = Robolectric.buildActivity(type, open.intent).setup().get();
            String h = config == 0 ? "" : "H";
            TextView amount = menu.findViewById(id("regtxtMenuAmountArticle" + h));
            amount.performClick();
            IntentForResult ask = nextStarted(menu);
            // The menu screen's own multiplier starts at 1.0 and is shown as "2x" once answered.
            assertEquals(1.0, ask.intent.getDoubleExtra("quantity", 0), 0);
            answerQuantity(menu, ask, "2");
            assertEquals("2x", amount.getText().toString());
            tap(menu.findViewById(id("gridviewMenuArticles" + h)), "Soup");
            // The soup is added with the menu multiplier, 2, as its quantity.
            assertEquals(List.of(Parameters.QuantityFormat.format(2)), quantities(menu.findViewById(id("menuLines" + h))));
        }
    }

    @Test
    public void aMenuLeftWithoutLinesOrWithoutItsCoursesAddsNothing() {
        ShowRegisterAct reg = openMenuTable("\"QtyArticleMode\":true,", "[]");
        // Without a GetMenuArticles reply, the menu screen cannot load its courses and finishes
        // cancelled.
        replies.remove("GetMenuArticles");
        tap(reg.findViewById(R.id.gridviewArticles), "Lunch");
        IntentForResult open = nextStarted(reg);
        MenuActionAct failed = Robolectric.buildActivity(MenuActionAct.class, open.intent).setup().get();
        waitFor(failed::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());

        replies.put("GetMenuArticles", "[" + node(21, "Soup", 0, 1, "") + "]");
        // The same intent opens a new screen each time, now with only the soup on offer.
        MenuActionAct changed = Robolectric.buildActivity(MenuActionAct.class, open.intent).setup().get();
        tap(changed.findViewById(R.id.gridviewMenuArticles), "Soup");
        changed.findViewById(R.id.regbtnMenuCancel).performClick();
        assertEquals(changed.getString(R.string.MenuActionAskSave), dialogMessage());
        // After a change, cancelling asks whether to save. The negative button discards the
        // change, so the result is still cancelled.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(changed).getResultCode());

        MenuActionAct empty = Robolectric.buildActivity(MenuActionAct.class, open.intent).setup().get();
        waitFor(() -> ((GridView) empty.findViewById(R.id.gridviewMenuArticles)).getAdapter() != null);
        // OK on a menu with no lines also gives a cancelled result.
        empty.findViewById(R.id.regbtnMenuOk).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        shadowOf(reg).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled menu screen adds no line to the register and sends no UpdateLinesMemory.
        assertEquals(0, reg.<ListView>findViewById(R.id.regLines).getAdapter().getCount());
        assertTrue(requests("UpdateLinesMemory").isEmpty());
    }

    @Test
    public void aNewMenuForTwoTakesTheUnitsOfBothDefaultLines() {
        // Both bread lines are marked DefaultProductPerCustomer and loaded at price 1.0.
        String bread = ",\"DefaultProductPerCustomer\":true";
        ShowRegisterAct reg = openMenuTable("\"QtyArticleMode\":true,", "[" + line(1, 95, "Bread", 1, 1, 0, false, bread) + ","
                + line(2, 95, "Bread", 1, 1, 0, false, bread) + "]");
        reg.findViewById(R.id.regtxtAmountArticle).performClick();
        // A multiplier of 2 makes this a menu for two.
        answerQuantity(reg, nextStarted(reg), "2");
        tap(reg.findViewById(R.id.gridviewArticles), "Lunch");
        IntentForResult open = nextStarted(reg);
        MenuActionAct menu = Robolectric.buildActivity(MenuActionAct.class, open.intent).setup().get();
        tap(menu.findViewById(R.id.gridviewMenuArticles), "Soup");
        menu.findViewById(R.id.regbtnMenuOk).performClick();
        shadowOf(reg).receiveResult(open.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        waitFor(() -> !requests("UpdateLinesMemory").isEmpty());
        List<Double> breads = new ArrayList<>();
        for (FreezeSalesOrderLine line : new Gson().fromJson(sent(requests("UpdateLinesMemory").get(0)), FreezeSalesOrderLine[].class))
            if (line.Article == 95) breads.add(line.Price);
        // Both bread lines come back at price 0.0 in what is sent, once the menu for two is added.
        assertEquals(List.of(0.0, 0.0), breads);
    }

    /** Long-presses the register's line at row and picks "Menu" from its context menu. */
    private static void chooseMenu(ShowRegisterAct reg, int row) {
        // Robolectric shows no real context menu, so after the long press the choice is delivered
        // directly as a RoboMenuItem that carries only the MenuMenu title.
        ListView lines = reg.findViewById(R.id.regLines);
        lines.getAdapter().getView(row, null, lines).findViewById(R.id.reglinDescription).performLongClick();
        reg.onContextItemSelected(new RoboMenuItem().setTitle(reg.getString(R.string.MenuMenu)));
    }

    /** Opens the Lunch line's menu from its context menu and waits until it shows its lines. */
    private <T extends Activity> T editLunch(ShowRegisterAct reg, Class<T> type) {
        chooseMenu(reg, 1);
        // The intent is kept in menuRequest so a test can later return the menu screen's result to
        // the register.
        IntentForResult open = menuRequest = nextStarted(reg);
        assertEquals(type.getName(), open.intent.getComponent().getClassName());
        assertEquals(9, open.requestCode);
        // Row 1 of LUNCH_ORDER is the Lunch line: idline 2, quantity 2.
        assertEquals(2, open.intent.getIntExtra("idline", 0));
        assertEquals(2.0, open.intent.getDoubleExtra("quantity", 0), 0);
        T menu = Robolectric.buildActivity(type, open.intent).setup().get();
        // The articles button becomes enabled once the menu screen has loaded its lines, so the
        // helper waits for that.
        int articles = id(type == MenuActionAct.class ? "regbtnMenuArticles" : "regbtnMenuArticlesH");
        waitFor(() -> menu.findViewById(articles).isEnabled());
        return menu;
    }

    private static int id(String name) {
        // The id is looked up by name so one test body can use the plain or the H ids.
        // getIdentifier returns 0 for an unknown name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "dst.net.droid");
    }

    private static List<String> quantities(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textRegAmount)).getText().toString());
        return shown;
    }

    /** Enters a quantity on the AskQuantityAct the caller started and hands its answer back. */
    private static void answerQuantity(Activity caller, IntentForResult ask, String quantity) {
        AskQuantityAct qty = Robolectric.buildActivity(AskQuantityAct.class, ask.intent).setup().get();
        ((TextView) qty.findViewById(R.id.askTxtQty)).setText(quantity);
        qty.findViewById(R.id.askbtnAcceptQty).performClick();
        // Whatever the quantity screen answered, code and data, is passed to the caller unchanged.
        shadowOf(caller).receiveResult(ask.intent, shadowOf(qty).getResultCode(), shadowOf(qty).getResultIntent());
    }

    private static void answerDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs what the button click posted on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(GridView grid, String name) {
        // The tap waits until the adapter exists and lists the name, then clicks the tile at that
        // name's index.
        waitFor(() -> grid.getAdapter() != null && tiles(grid).contains(name));
        grid.getAdapter().getView(tiles(grid).indexOf(name), null, grid).performClick();
    }

    private static List<String> tiles(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((ItemDataNode) grid.getAdapter().getItem(i)).Description1);
        return names;
    }

    private static List<String> descriptions(ListView list) {
        List<String> names = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((TextView) ((LinearLayout) adapter.getView(i, null, list).findViewById(R.id.reglinDescription)).getChildAt(0)).getText().toString());
        return names;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The lines an UpdateLinesMemory request carried. */
    private static String sent(RecordedRequest request) {
        // The body is cloned because reading a buffer consumes it, and the same request is read
        // more than once. The "lines" field holds the lines as a JSON string.
        return JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject().get("lines").getAsString();
    }

    /**
     * Builds a catalogue node with the shared LOOK fields, one tariff (number 1) at the node's
     * price and a course number. The extra text is appended last, so it can add flags or repeat
     * keys such as ChildOptions.
     */
    private static String node(int number, String name, double price, int course, String extra) {
        return "{\"Number\":" + number + ",\"Description1\":\"" + name + "\"" + LOOK + ",\"TicketText\":\"" + name + "\","
                + "\"Price\":" + price + ",\"Tar\":[{\"Number\":1,\"Price\":" + price + "}],\"CourseNumber\":" + course
                + ",\"ChildOptions\":[],\"ChildModifiers\":[]" + extra + "}";
    }

    /**
     * Builds a register line priced 1.0 with PromoHeader -1 and empty modifiers and options. The
     * extra text is appended after these, so it can add or repeat keys.
     */
    private static String line(int id, int article, String name, double quantity, int course, int menu, boolean part, String extra) {
        return "{\"IdLine\":" + id + ",\"Article\":" + article + ",\"Description\":\"" + name + "\",\"Quantity\":" + quantity
                + ",\"Price\":1.0,\"CourseNumber\":" + course + ",\"Menu\":" + menu + ",\"MenuPart\":" + part
                + ",\"PromoHeader\":-1,\"Modifiers\":[],\"Options\":[]" + extra + "}";
    }
}
