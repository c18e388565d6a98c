/*
 * Holds one modifier group: its number, its mandatory count and its articles.
 */
package dst.net.jsonObj;

public class ModifierInfoData {

    public int Number;
    public byte NumMandatoryModifiers;
    public boolean AutoShowModifiers;
    public ArticleModifierInfoData[] Articles;
}
