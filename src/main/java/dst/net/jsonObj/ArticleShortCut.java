/*
 * Shortcut record holding two label texts and the catalogue node it refers to.
 */
package dst.net.jsonObj;

/**
 * Shortcut button; Position is the button slot.
 */
public class ArticleShortCut {
    public int Position;
    public String Description1;
    public String Description2;
    public ItemDataNode Article;
}
