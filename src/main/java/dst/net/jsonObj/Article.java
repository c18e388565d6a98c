/*
 * Server record linking an article number to its picture text.
 */
package dst.net.jsonObj;

/**
 * Image is Base64 text.
 */
public class Article {
    public int Number;
    public String Image;
}
