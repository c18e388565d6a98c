/*
 * Plain record of an article option: its number, four descriptions, ticket text, colour strings
 * and per-tariff prices for showing and pricing the option.
 */
package dst.net.jsonObj;

public class ArticleOptionInfoData {
    public int Number;
    public String Description1;
    public String Description2;
    public String Description3;
    public String Description4;
    public String TicketText;
    public String BackColor;
    public String TextColor;
    /**
     * Indexed by tariff number.
     */
    public Tar[] Tariffs;
}
