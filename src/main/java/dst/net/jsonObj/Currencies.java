/*
 * Currency record. Rate is a boxed Double, so it can be null, unlike Decimals.
 */
package dst.net.jsonObj;

public class Currencies {
    public String Code;
    public String Description;
    public String AbbrSymbol;
    public Double Rate;
    public int Decimals;
}
