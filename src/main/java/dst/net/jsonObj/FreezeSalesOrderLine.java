/*
 * One line of an order as exchanged with the server, with its modifiers and options held as
 * arrays. The second constructor starts a line from a catalogue node. GetTotalLine derives the
 * amount from Price, the option prices and Quantity. clone gives a copy whose modifier and option
 * objects can be changed without touching the source. Modifiers and Options start as empty arrays,
 * and every method here also allows them to be null.
 */
package dst.net.jsonObj;

import dst.net.droid.AndroidOperations;

/**
 * Order line. PromoHeader is -1 unless the line belongs to a promotion.
 */
public class FreezeSalesOrderLine {
    public int IdLine;
    public int Article;
    public String Description;
    public double Quantity;
    public double Price;
    public int CourseNumber;
    public int Menu;
    public boolean MenuPart;
    public boolean Invited;
    public boolean Printed;
    public boolean PrintedInKitchen;
    public int PromoHeader = -1;
    public int Piece;
    public double PieceDiscount;
    public int Weight;
    public double WeightPrice;
    public double Litre;
    public int NumMaxOptions;
    public boolean DefaultProductPerCustomer;
    public String TextFreeModifier;
    public FreezeSalesOrderLineModifier[] Modifiers = new FreezeSalesOrderLineModifier[0];
    public FreezeSalesOrderLineOption[] Options = new FreezeSalesOrderLineOption[0];

    public FreezeSalesOrderLine() {
    }

    /**
     * Only number, price, course, piece discount and the per-customer flag come from the node.
     * Description, weight, litre, options and the other fields keep their defaults, with
     * PromoHeader at -1.
     */
    public FreezeSalesOrderLine(int idLine, ItemDataNode item, double quantity) {
        IdLine = idLine;
        Article = item.Number;
        Quantity = quantity;
        Price = item.Price;
        CourseNumber = item.CourseNumber;
        PieceDiscount = item.PieceDiscount;
        DefaultProductPerCustomer = item.DefaultProductPerCustomer;
    }

    /**
     * Price of the line with its options; an invited line counts 0.
     */
    public double GetTotalLine() {
        if (Invited)
            return 0;
        double price = Price;
        if (Options != null) {
            for (FreezeSalesOrderLineOption op : Options) {
                price += op.Price;
            }
        }
        // Option prices are per unit of the line. Example: Price 2.0 with options at 0.5 and 0.3
        // and Quantity 3 gives (2.0 + 0.5 + 0.3) * 3 = 8.4.
        return price * Quantity;
    }

    /**
     * Only the options become free; the line's own Price is kept.
     */
    public void SetZeroPriceOptions() {
        if (Options != null) {
            for (FreezeSalesOrderLineOption op : Options) {
                op.Price = 0;
            }
        }
    }

    /**
     * The modifiers and options are copied too. An option's tariff array is shared with the source.
     */
    @Override
    public FreezeSalesOrderLine clone() {
        // The copy of the line's own fields comes from AndroidOperations.cloneObject. Both arrays
        // are then rebuilt with copied entries, so the copy shares no modifier or option objects
        // with the source.
        FreezeSalesOrderLine r = (FreezeSalesOrderLine) AndroidOperations.cloneObject(this);
        if (Modifiers != null) {
            r.Modifiers = new FreezeSalesOrderLineModifier[Modifiers.length];
            for (int i = 0; i < Modifiers.length; i++) {
                r.Modifiers[i] = (FreezeSalesOrderLineModifier) AndroidOperations.cloneObject(Modifiers[i]);
            }
        }
        if (Options != null) {
            r.Options = new FreezeSalesOrderLineOption[Options.length];
            for (int i = 0; i < Options.length; i++) {
                r.Options[i] = (FreezeSalesOrderLineOption) AndroidOperations.cloneObject(Options[i]);
                // cloneObject leaves array fields null.
                if (r.Options[i] != null)
                    r.Options[i].tariff = Options[i].tariff;
            }
        }
        return r;
    }
}
