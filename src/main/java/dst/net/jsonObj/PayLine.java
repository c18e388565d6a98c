/*
 * Holds one payment line: method, amount, currency details and whether it is charged to a room.
 */
package dst.net.jsonObj;

public class PayLine {
    public String PayMethod;

    public double PayAmount;

    public String PayCurrency;
    public String PayCurrencyDescription;

    public double PayCurrencyRate;

    public int PayDecimals;

    public boolean PayChargeToRoom;

}
