/*
 * Server reply shaped like GenericResult, carrying an extra double value.
 */
package dst.net.jsonObj;

public class GenericResultDouble {
    public int Result;
    public String Description;
    public double Value;
    public boolean SerialIdOk;
}
