/*
 * Modifier record of an order line, linked by IdLine, with with/without flags and a group id.
 */
package dst.net.jsonObj;

/**
 * Modifier of an order line. Modifier -1 is free text, held in Description.
 */
public class FreezeSalesOrderLineModifier {
    public int IdLine;
    public int Modifier;
    public String Description;
    public boolean UseWithWithout;
    public boolean IsWith;
    public int GroupId;
}
