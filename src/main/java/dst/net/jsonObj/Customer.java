/*
 * Holds one customer record as public fields with no behaviour.
 */
package dst.net.jsonObj;

public class Customer {

    public int Number;
    public int Establishment;
    public int Tariff;
    public String IDNumber;
    public String FiscalNumber;
    public String Description;
    public boolean InUse;
    public boolean NewSale;

    public boolean SerialIdOk;

}
