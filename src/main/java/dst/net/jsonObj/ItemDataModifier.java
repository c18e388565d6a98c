/*
 * Modifier choice in a list, with its selected state and with/without flag.
 */
package dst.net.jsonObj;

/**
 * Modifier -1 is the free-text slot.
 */
public class ItemDataModifier {
    public int Modifier;
    public String Description;
    public boolean Selected;
    public boolean UseWithWithout;
}
