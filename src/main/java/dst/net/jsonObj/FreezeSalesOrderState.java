/*
 * Order-level state: table name and members, plus lend, prepay and tip flags.
 */
package dst.net.jsonObj;

public class FreezeSalesOrderState {
    public boolean HasLends;
    public boolean HasPrepays;
    public String TableName;
    public int TableMembers;
    public boolean ApplyOfficialTip;
}
