/*
 * Holds one sellable entry (an article or folder) with its prices, flags, child options and
 * modifiers, and the weekly time ranges in which it is restricted. Nested Pieces, Promotions and
 * MenuLines are further nodes of the same type, so the data forms a tree. GetPriceTariff chooses a
 * price from the Tar entries using the current table tariff held in AndroidOperations.
 * CanSellOnTime combines the per-day enable flags and HHMM ranges through CheckInTime. clone
 * copies the tree so that the copy's nested arrays can be changed without touching the source,
 * except for the tariff arrays of pieces.
 */
package dst.net.jsonObj;

import dst.net.droid.AndroidOperations;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ItemDataNode {

    public int Parent;
    public int Number;
    public int Piece;
    public int PromotionNumber;

    public int PiecePreSelected;

    public boolean IsShortCut;
    public boolean IsFolder;
    public int Weight;

    public String Description1;
    public String Description2;
    public String Description3;
    public String Description4;
    public double Price;

    public String BackColor;
    public String TextColor;

    public boolean AskPrice;
    public boolean Hidden;
    public boolean Forbidden;
    public boolean AskText;
    public boolean PriceFromBalance;
    public boolean PricePerKg;
    public boolean PricePerLt;

    public boolean HasPromotions;
    public boolean Menu;

    public int NumMandatoryModifiers;
    public int NumMaxOptions;

    public boolean HasPieces;

    public String DescriptionPieceMenu;
    public boolean PriceChanged;
    public boolean DefaultProductPerCustomer;
    public boolean DontShowOptionalsOnPiece;
    public double PieceDiscount;
    public boolean MenuType;
    public String TicketText;
    public double Litre;
    public double SoldAmount;
    public int SalesCount;
    public int CourseNumber;
    public boolean HasOptionsAutoShow;
    public boolean HasModifiersAutoShow;

    /**
     * Option group numbers; MultiOptionalInfoData.FillMultiOptionalInfoData matches each one
     * against OptionInfoData.Number in Parameters.OptionLists.
     */
    public int[] ChildOptions;
    public boolean AskDinnerPass;
    public boolean ForceDinnerPass;

    public ItemDataNode[] Pieces;

    public ItemDataNode[] Promotions;

    public ItemDataNode[] MenuLines;

    /**
     * Each day has two ranges, encoded as HHMM shorts (2230 means 22:30), with -1 meaning the
     * range is undefined; they only take effect when the matching flag below, such as We1Enabled,
     * is set.
     */
    public short WeStartHour1;
    public short WeEndHour1;
    public short WeStartHour2;
    public short WeEndHour2;

    public short TuStartHour1;
    public short TuEndHour1;
    public short TuStartHour2;
    public short TuEndHour2;

    public short MoStartHour1;
    public short MoEndHour1;
    public short MoStartHour2;
    public short MoEndHour2;

    public short SuStartHour1;
    public short SuEndHour1;
    public short SuStartHour2;
    public short SuEndHour2;

    public short SaStartHour1;
    public short SaEndHour1;
    public short SaStartHour2;
    public short SaEndHour2;

    public short ThStartHour1;
    public short ThEndHour1;
    public short ThStartHour2;
    public short ThEndHour2;

    public short FrStartHour1;
    public short FrEndHour1;
    public short FrStartHour2;
    public short FrEndHour2;

    public boolean Fr1Enabled;
    public boolean Fr2Enabled;
    public boolean We1Enabled;
    public boolean We2Enabled;
    public boolean Tu1Enabled;
    public boolean Tu2Enabled;
    public boolean Mo1Enabled;
    public boolean Mo2Enabled;
    public boolean Sa1Enabled;
    public boolean Sa2Enabled;
    public boolean Su1Enabled;
    public boolean Su2Enabled;
    public boolean Th1Enabled;
    public boolean Th2Enabled;

    /**
     * Per-tariff prices read by GetPriceTariff; the field shares its name with its type, so inside
     * this class the name Tar can stand for either.
     */
    public Tar[] Tar;
    public int OptionalDescType;
    public int[] ChildModifiers; // modif number

    /**
     * Returns the price of the first Tar entry whose Number equals the current table tariff; if
     * none matches, or the match has price 0.0, it falls back to the first entry with a different
     * Number. Example: entries {1, 2.5} and {2, 3.0} give 3.0 for current tariff 2 and 2.5 for
     * tariff 3. A null or empty array gives 0.0.
     */
    public double GetPriceTariff() {
        double finalPrice = 0.0;
        if (Tar != null) {
            for (Tar t : Tar) {
                if (t.Number == AndroidOperations.CurrentTableTariff) {
                    finalPrice = t.Price;
                    break;
                }
            }
            // Zero is treated as "not found", so a matching tariff priced at 0.0 is replaced by
            // another tariff's price.
            if (finalPrice == 0.0) {
                for (Tar t : Tar) {
                    if (t.Number != AndroidOperations.CurrentTableTariff) {
                        finalPrice = t.Price;
                        break;
                    }
                }
            }
        }
        return finalPrice;
    }

    public void SetKG(int kg) {
        Weight = kg;
    }

    public void SetLT(double lt) {
        Litre = lt;
    }

    // Returns false while the current time lies in one of the enabled ranges of today
    // or in a range of the previous day that runs past midnight.
    public boolean CanSellOnTime() {
        Calendar instance = Calendar.getInstance();
        int dayOfWeek = instance.get(Calendar.DAY_OF_WEEK);
        // For each weekday, slot N is tested against today's slot N range and against the previous
        // day's slot N range shifted back a day, which can only match the tail of an overnight
        // range. The previous day's range is consulted only when today's slot is enabled, and both
        // enabled slots must be clear for the result to be true.
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                return
                        (!Mo1Enabled || (!CheckInTime(instance, MoStartHour1, MoEndHour1, false) && !CheckInTime(instance, SuStartHour1, SuEndHour1, true)))
                                &&
                                (!Mo2Enabled || (!CheckInTime(instance, MoStartHour2, MoEndHour2, false) && !CheckInTime(instance, SuStartHour2, SuEndHour2, true)));
            case Calendar.TUESDAY:
                return
                        (!Tu1Enabled || (!CheckInTime(instance, TuStartHour1, TuEndHour1, false) && !CheckInTime(instance, MoStartHour1, MoEndHour1, true)))
                                &&
                                (!Tu2Enabled || (!CheckInTime(instance, TuStartHour2, TuEndHour2, false) && !CheckInTime(instance, MoStartHour2, MoEndHour2, true)));
            case Calendar.WEDNESDAY:
                return
                        (!We1Enabled || (!CheckInTime(instance, WeStartHour1, WeEndHour1, false) && !CheckInTime(instance, TuStartHour1, TuEndHour1, true)))
                                &&
                                (!We2Enabled || (!CheckInTime(instance, WeStartHour2, WeEndHour2, false) && !CheckInTime(instance, TuStartHour2, TuEndHour2, true)));
            case Calendar.THURSDAY:
                return
                        (!Th1Enabled || (!CheckInTime(instance, ThStartHour1, ThEndHour1, false) && !CheckInTime(instance, WeStartHour1, WeEndHour1, true)))
                                &&
                                (!Th2Enabled || (!CheckInTime(instance, ThStartHour2, ThEndHour2, false) && !CheckInTime(instance, WeStartHour2, WeEndHour2, true)));
            case Calendar.FRIDAY:
                return
                        (!Fr1Enabled || (!CheckInTime(instance, FrStartHour1, FrEndHour1, false) && !CheckInTime(instance, ThStartHour1, ThEndHour1, true)))
                                &&
                                (!Fr2Enabled || (!CheckInTime(instance, FrStartHour2, FrEndHour2, false) && !CheckInTime(instance, ThStartHour2, ThEndHour2, true)));
            case Calendar.SATURDAY:
                return
                        (!Sa1Enabled || (!CheckInTime(instance, SaStartHour1, SaEndHour1, false) && !CheckInTime(instance, FrStartHour1, FrEndHour1, true)))
                                &&
                                (!Sa2Enabled || (!CheckInTime(instance, SaStartHour2, SaEndHour2, false) && !CheckInTime(instance, FrStartHour2, FrEndHour2, true)));
            case Calendar.SUNDAY:
                return
                        (!Su1Enabled || (!CheckInTime(instance, SuStartHour1, SuEndHour1, false) && !CheckInTime(instance, SaStartHour1, SaEndHour1, true)))
                                &&
                                (!Su2Enabled || (!CheckInTime(instance, SuStartHour2, SuEndHour2, false) && !CheckInTime(instance, SaStartHour2, SaEndHour2, true)));
            // Any value outside the seven weekday constants allows the sale.
            default:
                return true;
        }
    }

    /**
     * Returns true when the time in c lies in [start, end), both encoded as HHMM. An end below the
     * start means the range runs past midnight. The range never matches when start equals end.
     */
    public boolean CheckInTime(Calendar c, short start, short end, boolean checkDayBefore) {
        if (!(start == -1 || end == -1)) { // -1 means no time defined
            // The current time is packed as HHMM here and then unpacked to minutes since midnight
            // on the next lines.
            short now = (short) (c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE));
            int startHour = (start / 100);
            int startMinutes = start % 100;
            int endHour = (end / 100);
            int endMinutes = end % 100;
            int nowInMinutes = now / 100 * 60 + now % 100;
            int startInMinutes;
            int endInMinutes;
            if (checkDayBefore) {
                // Shifting both ends back 1440 minutes places the previous day's range before
                // today's midnight. Example: 2200 to 0200 becomes -120 to -1320, which after the
                // wrap below is -120 to 120, so 01:00 (60) matches. A daytime range such as 0900
                // to 1700 becomes -900 to -420 and can never match, since the current time is
                // never negative.
                startInMinutes = (startHour * 60 + startMinutes - 1440);
                endInMinutes = (endHour * 60 + endMinutes - 1440);
            } else {
                startInMinutes = (startHour * 60 + startMinutes);
                endInMinutes = (endHour * 60 + endMinutes);
            }
            if (nowInMinutes >= startInMinutes) {
                // A wrapped range, such as 2200 to 0200 (1320 to 120), is extended to end at 1560,
                // so 23:00 (1380) lies inside it.
                if (endInMinutes < startInMinutes)
                    endInMinutes += 1440; // next day, add 24 hours
                if (nowInMinutes < endInMinutes)
                    return true;
            }
        }
        return false;
    }

    @Override
    public ItemDataNode clone() {
        // The copy made by AndroidOperations.cloneObject is then given freshly cloned nested
        // arrays below, so that edits to the copy's children do not reach this node's arrays. A
        // null element inside any of these arrays raises NullPointerException when clone is called
        // on it.
        ItemDataNode r = (ItemDataNode) AndroidOperations.cloneObject(this);
        if (Pieces != null) {
            List<ItemDataNode> tmp = new ArrayList<ItemDataNode>(Pieces.length);
            for (ItemDataNode p : Pieces) {
                tmp.add(p.clone());
            }
            r.Pieces = tmp.toArray(new ItemDataNode[tmp.size()]);
            // Each cloned piece has its own Tar array replaced with the source piece's array, so
            // pieces in the copy share tariff arrays with the original, and a price change there
            // shows on both.
            for (int i1 = 0; i1 < Pieces.length; i1++) {
                r.Pieces[i1].Tar = Pieces[i1].Tar;
            }
        }
        if (Promotions != null) {
            List<ItemDataNode> tmp = new ArrayList<ItemDataNode>(Promotions.length);
            for (ItemDataNode p : Promotions) {
                tmp.add(p.clone());
            }
            r.Promotions = tmp.toArray(new ItemDataNode[tmp.size()]);
        }

        if (MenuLines != null) {
            List<ItemDataNode> tmp = new ArrayList<ItemDataNode>(MenuLines.length);
            for (ItemDataNode p : MenuLines) {
                tmp.add(p.clone());
            }
            r.MenuLines = tmp.toArray(new ItemDataNode[tmp.size()]);
        }

        if (Tar != null) {
            List<Tar> tmp = new ArrayList<Tar>(Tar.length);
            for (Tar p : Tar) {
                tmp.add(p.clone());
            }
            r.Tar = tmp.toArray(new Tar[tmp.size()]);
        }

        if (ChildOptions != null) {
            r.ChildOptions = ChildOptions.clone();
        }

        if (ChildModifiers != null) {
            r.ChildModifiers = ChildModifiers.clone();
        }

        return r;
    }
}
