/*
 * Pre-order summary: table, order type, date text and amount.
 */
package dst.net.jsonObj;

public class PreOrderInfo {
    public int TableId2;
    public int OrderType;
    public String OrderDate;
    public double Amount;
}
