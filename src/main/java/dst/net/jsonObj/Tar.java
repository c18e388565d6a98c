/*
 * A price for one tariff number. clone copies both primitive fields, so the copy is fully
 * independent of the source.
 */
package dst.net.jsonObj;

/**
 * Price of an article for one tariff number.
 */
public class Tar {
    public int Number;
    public double Price;

    @Override
    public Tar clone() {
        Tar r = new Tar();
        r.Number = Number;
        r.Price = Price;
        return r;
    }
}
