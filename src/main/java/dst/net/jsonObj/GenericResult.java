/*
 * General server reply: a result number, a text and two flags.
 */
package dst.net.jsonObj;

public class GenericResult {
    public int Result;
    public String Description;
    public boolean SerialIdOk;
    public boolean HotelOk;
}
