/*
 * Table reply: number, name, tariff, sub-order state, current diner and new-sale flag.
 */
package dst.net.jsonObj;

public class Table {
    public int Number;
    public String Description;
    public int Tariff;
    public int SubOrder;
    public boolean HasSubOrder;
    public int CurrentTableDiner;
    public boolean NewSale;
    public boolean SerialIdOk;
}
