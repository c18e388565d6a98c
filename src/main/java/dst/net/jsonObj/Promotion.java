/*
 * Promotion record holding its number and its price, nothing more.
 */
package dst.net.jsonObj;

public class Promotion {
    public int Number;
    public double Price;
}
