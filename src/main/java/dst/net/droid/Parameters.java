/*
 * Holds process-wide settings and cached lists as public static fields, read and written directly
 * with no accessors or synchronisation. Some have defaults here, such as four article columns,
 * font size 12, port 8081 and a 5000 timeout; the rest start at Java defaults (false, 0 or null)
 * until assigned.
 */
package dst.net.droid;

import dst.net.jsonObj.ArticleShortCut;
import dst.net.jsonObj.Currencies;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.ModifierInfoData;
import dst.net.jsonObj.OptionInfoData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Parameters {

    public static int TableMode;
    public static boolean UsePaymentMethods = true;
    /**
     * OptionsAdapter divides the screen width by this in single-choice mode, so it must not be
     * zero.
     */
    public static int ArticleColumns = 4;
    public static int Floor;
    public static int CurrentCurrencyDecimals;
    public static boolean DontAllowPays;
    public static DecimalFormat MoneyFormat;
    /**
     * OptionsAdapter formats option prices with it; it starts null, so it has to be set before any
     * option tile is drawn.
     */
    public static DecimalFormat MoneyFormatNoSymbol;
    public static DecimalFormat QuantityFormat;
    public static  String CurrentCurrencySymbol;
    public static  String CurrentCashMethod;
    public static Item ItemMenu, ItemNormal;
    public static ArrayList<Currencies> CurrencyList;
    public static boolean TableCustomerSel;
    public static ArrayList<FreezeSalesOrderLineModifier> ModifiersArticle;
    public static ArrayList<FreezeSalesOrderLineOption> OptionsArticle;
    public static boolean PanicMode, ModeOffline, InternalPrinter;
    public static boolean SerialOk;
    public static boolean ExtendedLog = false;
    public static boolean TCAccessMode = true;
    public static String Password = "";
    public static boolean TCRequestTableName;
    /**
     * Multiplied by screen density to give caption and price text size in pixels, e.g. 12 at
     * density 2 gives 24 px.
     */
    public static int SizeFont = 12;
    public static boolean TCNoLineOnNewArtMod;
    public static boolean TCRequestTableMember;
    public static boolean TCAskTableMembersOnTransfer;
    public static boolean HideKitchenMessage=false;
    public static boolean HideMenuGoCourses=false;
    public static String FileImagePath, FileImagePathRender;
    public static boolean ShowOfficialTip, ShowGoButton=false, ShowTableNames=false;
    public static int TCMenuConfig;
    public static boolean ShowLineToolBar;
    public static String WCFIp = "";
    public static String WCFIpSec = "";
    public static boolean VerticalMode = true;
    public static String WCFPort = "8081";
    public static String WcfUrl = "";
    public static int WcfTimeOut = 5000;
    public static boolean ECShowLimitInfo, ECShowLargeModifAndOptions, ECDontPrintTicketUntilPreTicket, ECDinnerMode, ECAskCancelTicketReason, ECAskDeleteOrderLineReason, ECAskInviteReason, ECNoFreeTextModifier;
    public static boolean ECDinnerPassActive;
    /**
     * Both arrays hold eight slots whose elements start as null.
     */
    public static String[] ECDinnerPassNames = new String[8];
    public static Integer[] ECDinnerType = new Integer[8];
    public static int KeyboardWait = 200;
    public static ArrayList<String> InvitePredefinedTexts, CancelPredefinedTexts;
    public static List<ModifierInfoData> ModifierLists;
    public static List<OptionInfoData> OptionLists;
    public static List<ArticleShortCut> ShortCutsList;
    public static boolean VatIncluded;
    public static boolean QtyArticleMode = false;
}
