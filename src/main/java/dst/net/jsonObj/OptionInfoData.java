/*
 * Describes one option group: its limits, stored as bytes, its display flags and its articles.
 */
package dst.net.jsonObj;

public class OptionInfoData {

    public int Number;
    public byte NumMaxOptions;
    public byte NumMinOptions;
    public byte NumFreeOptions;
    public boolean AutoShowOptionals;
    public ArticleOptionInfoData[] Articles;
    public int OptionalDescType;
}
