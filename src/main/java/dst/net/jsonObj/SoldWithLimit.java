/*
 * Mutable data holder pairing an int Article with a double Amount, both public fields.
 */
package dst.net.jsonObj;

public class SoldWithLimit
{
    public int Article;
    public double Amount;
}
