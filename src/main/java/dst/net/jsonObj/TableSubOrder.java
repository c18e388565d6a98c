/*
 * Sub-order of a table with its number, manual tariff and description.
 */
package dst.net.jsonObj;

public class TableSubOrder {
    public int SubOrderNumber;
    public int ManualTariff;
    public String Description;
    public boolean SerialIdOk;
}
