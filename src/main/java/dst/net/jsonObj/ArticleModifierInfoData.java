/*
 * Plain record of a modifier: its number, two descriptions and a with/without flag.
 */
package dst.net.jsonObj;

public class ArticleModifierInfoData {
    public int Number;
    public String Description1;
    public String Description2;
    public boolean UseWithWithout;
}
