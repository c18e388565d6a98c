/*
 * Server reply with an int value, a sub-order number and an occupied count.
 */
package dst.net.jsonObj;

public class GenericResultInt {
    public int Result;
    public String Description;
    public int Value;
    public int SubOrder;
    public int Occupied;
    public boolean SerialIdOk;
}
