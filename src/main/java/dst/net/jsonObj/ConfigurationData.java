/*
 * Holds the configuration values as public fields with no behaviour of its own, so other code
 * reads and sets them directly. Currency settings, the many boolean mode switches and the three
 * lists of predefined text strings are all kept here together.
 */
package dst.net.jsonObj;

import java.util.ArrayList;

public class ConfigurationData {
    public int Result;

    public String Description;

    public String CurrentCashMethod;

    public String CurrencySymbol;
    public int CurrencyDecimals;

    public boolean VatIncluded;

    public boolean RequestTableName;
    public boolean RequestTableMember;

    public boolean DontPrintTicketUntilPreTicket;

    public boolean AskTableMembersOnTransfer;
    public boolean AccesMode;
    public boolean DinnerMode;
    public boolean DinnerPassActive;

    public boolean AskDeleteOrderLineReason;
    public boolean AskInviteReason;
    public boolean QtyArticleMode;
    public boolean AskCancelTicketReason;
    public boolean NoFreeTextModifier;
    public boolean NoLineOnNewArtMod;

    public boolean SerialIdOk;

    public boolean ShowLimitInfo;

    public int MenuConfig;

    public boolean ShowLargeModifAndOptions;

    /**
     * These lists are plain public references, so they may be null until something assigns them.
     */
    public ArrayList<String> InvitePredefinedTexts;
    public ArrayList<String> CancelPredefinedTexts;
    public ArrayList<String> DiscountPredefinedTexts;
}
