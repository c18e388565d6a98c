/*
 * Reply to a table transfer: result, text and flags describing the destination.
 */
package dst.net.jsonObj;

public class TableTransfer {
    public int Result;
    public String Description;
    public boolean DestHasLines;
    public boolean CheckPermission;
    public boolean HasSubOrder;
    public boolean DiffTariff;
}
