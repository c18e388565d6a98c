/*
 * Option record of an order line, with its own price and tariff prices.
 */
package dst.net.jsonObj;

public class FreezeSalesOrderLineOption {
    public int IdLine;
    public int Number;
    public int Article;
    public String Description;
    public double Price;
    public Tar[] tariff;
}
