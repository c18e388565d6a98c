/*
 * Checks whether a quantity change inside a menu keeps the average amount per matching course
 * within a budget. The checks read the shared static lists
 * AndroidOperations.CurrentMenuAvailableDiners and LinesInMenu, and Parameters.ECDinnerType, which
 * is indexed by course number minus 1, so course numbers are 1-based.
 */
package dst.net.droid;

import android.widget.ListView;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MenuOperations {

    public static FreezeSalesOrderLineModifier[] CurrentModifiers;

    /**
     * Averages over every available course whose type matches the article's course. For example,
     * with two matching courses whose lines total 3 and a budget of 2, adding 1 gives (3+1)/2 = 2,
     * which is allowed, while adding 2 gives 2.5, which is refused. With no matching course the
     * add is always allowed.
     */
    public static boolean CanAddArticle(ItemDataNode article, double quantityDbl, double amountBudgetDiner) {
        double quantity = 0;
        int dinnerType = Parameters.ECDinnerType[article.CourseNumber - 1];
        boolean isTrueMenu = true;
        int numDiner = 0;
        for (int i = 0; i < AndroidOperations.CurrentMenuAvailableDiners.size(); i++) {
            int num = AndroidOperations.CurrentMenuAvailableDiners.get(i);
            if (Parameters.ECDinnerType[num - 1] == dinnerType) {
                for (int f = 0; f < AndroidOperations.LinesInMenu.size(); f++) {
                    FreezeSalesOrderLine line = AndroidOperations.LinesInMenu.get(f);
                    if (line.CourseNumber == num)
                        quantity = quantity + line.Quantity;
                }
                numDiner++;
            }
        }
        if (numDiner > 0) {
            quantity = (quantity + quantityDbl) / numDiner;
            if (quantity > amountBudgetDiner)
                isTrueMenu = false;
        }
        return isTrueMenu;
    }

    /**
     * Same average as CanAddArticle, but only the change counts: a line of 2 raised to 3 adds 1,
     * and lowering the quantity adds a negative amount.
     */
    public static boolean CanChangeAmountInsideMenu(FreezeSalesOrderLine line, double amount, double amountBudgetDiner) {
        double quantity = 0;
        int dinnerType = Parameters.ECDinnerType[line.CourseNumber - 1];
        boolean isTrueMenu = true;
        int numDiner = 0;
        for (int i = 0; i < AndroidOperations.CurrentMenuAvailableDiners.size(); i++) {
            int num = AndroidOperations.CurrentMenuAvailableDiners.get(i);
            if (Parameters.ECDinnerType[num - 1] == dinnerType) {
                for (int f = 0; f < AndroidOperations.LinesInMenu.size(); f++) {
                    FreezeSalesOrderLine line2 = AndroidOperations.LinesInMenu.get(f);
                    if (line2.CourseNumber == num)
                        quantity = quantity + line2.Quantity;
                }
                numDiner++;
            }
        }

        amount = amount - line.Quantity;
        if (numDiner > 0) {
            quantity = (quantity + amount) / numDiner;
            if (quantity > amountBudgetDiner)
                isTrueMenu = false;
        }
        return isTrueMenu;
    }

    /**
     * Applies only to a menu's own header line, not to its parts, and only when its quantity goes
     * down. The new amount must not fall below the average plates per course for each of the
     * course types 0, 1 and 2.
     */
    public static boolean CanChangeAmountArticleFatherOfMenu(FreezeSalesOrderLine line,
                                                             double amount, ListView list) throws IOException {
        double quantityDbl = 0, quantity1Dbl = 0, quantity2Dbl = 0;
        if (line.Menu > 0 && !line.MenuPart) {
            if (amount < line.Quantity) {
                List<Integer> numsID = GetNumIds(line.Article);
                boolean buffetMenu = true;
                quantityDbl = GetSumPlate(0, numsID, line, list);
                quantity1Dbl = GetSumPlate(1, numsID, line, list);
                quantity2Dbl = GetSumPlate(2, numsID, line, list);
                // For example, if type 0 has two courses with parts totalling 6, the average is 3,
                // so reducing the menu to 2 is refused.
                if (amount < quantityDbl || amount < quantity1Dbl || amount < quantity2Dbl)
                    buffetMenu = false;

                return buffetMenu;
            }
        }
        return true;
    }

    /**
     * Reads the lines shown in the list, which must be FreezeSalesOrderLine items, and counts only
     * menu parts of the same menu. It divides by the number of matching courses, and returns 0
     * when none match.
     */
    private static double GetSumPlate(int ec, List<Integer> numsID, FreezeSalesOrderLine line, ListView list) {
        int dinerPlate = 0;
        double quantityDbl = 0;
        for (int i = 0; i < numsID.size(); i++) {
            int num = numsID.get(i);
            if (Parameters.ECDinnerType[num - 1] == ec) {
                for (int f = 0; f < list.getCount(); f++) {
                    FreezeSalesOrderLine orderLine = (FreezeSalesOrderLine) list.getItemAtPosition(f);
                    if (orderLine.CourseNumber == num && orderLine.Menu == line.Menu)
                        if (orderLine.MenuPart)
                            quantityDbl = quantityDbl + orderLine.Quantity;
                }
                dinerPlate++;
            }
        }
        if (dinerPlate == 0)
            return 0;
        else
            return quantityDbl / dinerPlate;
    }

    /**
     * Offline, the distinct course numbers come from the article's menu lines in the local
     * catalogue, in first-seen order; online they come from the server.
     */
    private static List<Integer> GetNumIds(int article) throws IOException {
        List<Integer> nums = null;

        if (Parameters.ModeOffline) {
            ItemDataNode arti = Parameters.ItemNormal.GetArticle(article);
            ItemDataNode[] articles = arti.MenuLines;
            nums = new ArrayList<>();
            for (ItemDataNode menuLine : articles) {
                if (!nums.contains(menuLine.CourseNumber))
                    nums.add(menuLine.CourseNumber);
            }
        } else {
            WcfOperations wcf = new WcfOperations();
            nums = wcf.GetNumIdsMenu(article);
        }
        return nums;

    }
}
