/*
 * Runs the register screen for one table, room or customer order: creation loads the order lines
 * from the server synchronously, and the screen then shows them in a list beside a grid of article
 * tiles and a panel of shortcut buttons. Tapping an article goes through EventDataClick, which
 * either opens a follow-up screen (price, pieces, kg, litre, menu, options, modifiers, course,
 * text) and resumes in onActivityResult by request code, or calls MakeAddLine directly.
 * MakeAddLine either adds the amount to the last line or builds a new one, numbered by the server
 * when online or from the static MaxID when offline. The pending article is carried in
 * _selectedItem between screens, while the _pressed and AcceptArticleClicks flags block repeated
 * taps until a step completes. A lost connection, an empty reply or a failed serial check ends the
 * screen with RESULT_FIRST_USER (1), which onActivityResult also passes up unchanged from any
 * child screen.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.ArticleShortCut;
import dst.net.jsonObj.Currencies;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.FreezeSalesOrderState;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultDouble;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.Tar;
import dst.net.tools.ActionItem;
import dst.net.tools.QuickAction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One activity instance owns the line list, the article grid and every follow-up dialog; its state
 * lives in the fields below and in the static AndroidOperations.OrderData and Parameters values,
 * which the child screens read and fill.
 */
public class ShowRegisterAct extends Activity {
    
    /**
     * Holds this activity once onCreate runs; the currency toast and LoadImageAsync use it as
     * their context.
     */
    private Context _context;
    /**
     * Shared WcfOperations used for availability checks and most line calls; the send, go, invite
     * and sub-order paths create their own instances instead.
     */
    private WcfOperations _wcf;
    /**
     * Built from the application context in onCreate; the cancel-sale, options-menu and error
     * paths replace it with one built on this activity before showing messages.
     */
    private AndroidOperations _andOP;    
    
    /**
     * Grid of article tiles; its adapter is an ImageAdapter for _currentParent, replaced whenever
     * a folder is opened or Up or Home is pressed.
     */
    public GridView GridviewArticles;
    /**
     * Main-thread handler that posts _runnable after each line change and _runnableEnableGrid
     * after each blocked click.
     */
    private Handler _handler;
    /**
     * Two-second countdown whose onFinish clears _pressed, so a flow that never resets the flag
     * cannot lock the buttons for longer than that.
     */
    private CountDownTimer _timerPressed;
    private LinearLayout _headOptions;
    /**
     * Posted _waitMiliSeconds after every line change; it refreshes the total only when no newer
     * article arrived in the meantime, so rapid taps cause one server request instead of one per
     * tap.
     */
    private Runnable _runnable;    
    /**
     * Reopens article clicks; ActivateGridDelayed schedules it _waitMiliSecondsToEnable after a
     * click that opened another screen.
     */
    private Runnable _runnableEnableGrid;
    /**
     * Re-entry guard: actions return at once while it is true, set it before starting work, and
     * clear it when their dialog or server reply finishes.
     */
    private boolean _pressed;
    /**
     * Debounce delay for _runnable, set to 300 ms in onCreate.
     */
    private int _waitMiliSeconds;
    private Button _btnHome, _btnUp, _btnOptions, _btnLines, _btnCancel, _btnArticles, _btnGo,_btnPay,_btnExpand, _btnExpand2, _btnSend;
    private TextView _txtTableName, _txtTotal,_txtTableNameCustom, _txtCurrentLine,_txtAmountArticle;
    /**
     * Read from the "newsale" extra; when true, PrepareSalesOrder asks for the diner count or
     * table name right after loading.
     */
    private boolean _newSale;       
    private FrameLayout _frmArticles;
    private FrameLayout _frmLines;
	private ListView _registerLines;
	/**
	 * Adapter over AndroidOperations.OrderData.SaleLines; its selected position is the current
	 * line that every edit, delete, price, course and invite action works on.
	 */
	private RegisterLinesAdapter m_adapter;
	private LinearLayout _lySc;
	/**
	 * Panel state that the expand buttons invert before each call to ExpandCollapseSC, which
	 * collapses when it is true and expands when it is false.
	 */
	private boolean _expandedSC;
	private CheckBox _chkOT;
	
	/**
	 * Starts false, as Java defaults it, so clicks are not accepted until something sets it.
	 */
	//Variables for Accept and deny interruption.
	public boolean AcceptArticleClicks;
	
	/**
	 * Static, so one value is shared by every instance of this activity and survives the activity
	 * being recreated within the same process.
	 * Highest line id used so far. Offline kg/litre edits increment it to give a re-created line a
	 * fresh IdLine.
	 */
	public static int MaxID;
    /**
     * Request code for the quantity screen opened before a menu; its result opens the menu screen
     * with the chosen amount.
     */
    private static final int ACT_SHOWMENUQUANTITY = 1100;
    /**
     * Action ids for the QuickAction options menu; onItemClick dispatches on them.
     */
    private static final int ID_SUBORDER = 1;
    private static final int ID_GUESTNUMBER = 2;
    private static final int ID_CHANGESALE = 3;
    private static final int ID_KITCHENMESSAGE = 4;
    private static final int ID_FAX = 5;
    private static final int ID_GOCOURSES = 6;
    private static final int ID_CANCELSALE = 7;
    private static final int ID_RECOVERSALE = 8;
    private static final int ID_CHANGETABLENAME = 9;
    
    /**
     * Quantity of the line when the quantity screen was opened, used by request 0 to compute a
     * partial delete and to restore the line when a limit is hit.
     */
    private double _quantity = 0.0;
    /**
     * Article awaiting follow-up screens, usually a clone with its Tar array copied across; it is
     * null when nothing is pending, and request handlers check that before acting.
     */
    private ItemDataNode _selectedItem;
    /**
     * The grid node passed to the most recent EventDataClick; after an online new line, its
     * SoldAmount and Forbidden flag are updated so the tile reflects the sales limit.
     */
    private ItemDataNode _selectedItemAux;
    /** The article whose promotions are offered (request 13); the callers clear _selectedItem meanwhile. */
    private ItemDataNode _promotionSource;
    /**
     * List row layout; the diner variant is used when ECDinnerPassActive is on.
     */
    private int _layout ;
    /**
     * Folder number shown in the grid, -1 for the top level; Up and Home do nothing at -1.
     */
    private int _currentParent;    
    /**
     * True when the quantity screen was opened to remove part of a line rather than set its
     * quantity; request 0 then reads the typed value as the amount to delete.
     */
    private boolean _screenDelete = false; 
    /**
     * Height of the shortcut panel, measured on the first ExpandCollapseSC call and reused
     * afterwards as the slide distance and top margin.
     */
    private int _moveLayout = 0;
    /**
     * Invite state saved while the reason screen (request 19) is open.
     */
    private boolean _isInvited;
    /**
     * 1 when the screen opened for a hotel room, which sets OrderType 5 and labels the header as a
     * room.
     */
    private int _screenHotel;
    private int _waitMiliSecondsToEnable;
    /**
     * Set when a promotion that is a menu is chosen; the next menu header added from request 9
     * then points its PromoHeader at the last line and takes a zero price.
     */
    private boolean _hasAdditionalSale = false;
    //Esta variable es para saber cuando hay menu en colocacion.
    private boolean _editArticleKg = false;
    private boolean _editArticleLt = false;
    /**
     * Weighed price computed in request 14 (and _priceLt in request 22); MakeAddLine uses it in
     * place of the article price and clears both when done.
     */
    private double _priceKg = 0;
    private double _priceLt = 0;
    /**
     * A price typed in the price screen is kept here, with _newAskPrice, so the pieces result
     * (request 12) can write it into the tariff chosen there.
     */
    private boolean _askPrice = false;
    private double _newAskPrice = 0;
    /**
     * Multiplier for the next article tapped; every new line resets it to 1 and the "1x" label
     * with it.
     */
    private double _currentAmount = 1;
    /**
     * Last total shown, kept so the currency toast can convert it without another request.
     */
    private double _total = 0;
    /**
     * Original quantity saved, with _qtyToDelete and _lineToDelete, while the delete-reason screen
     * (request 18) is open.
     */
    private double _qtyOriginal;
    /**
     * Marks that the order was edited; AskCancelSale then asks for confirmation before leaving.
     */
    private boolean _orderChanged;
    private RelativeLayout _reLLin;
	/**
	 * List position that ShowLines scrolls to.
	 */
	public int CurrentPosition;
	/**
	 * Time of the last article added, read by _runnable to skip stale total refreshes.
	 */
	public Date LastArticleAdded;
	private double _qtyToDelete;
	/**
	 * Course forced on new lines by the diner buttons: -1 when none, 1 to 8 for the button
	 * pressed.
	 */
	private int _forceDinerMode;
	/**
	 * Line waiting on a reason screen, for deletion (request 18) or invitation (request 19).
	 */
	private FreezeSalesOrderLine _lineToDelete;

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // permitAll lets network calls run on the main thread; PrepareSalesOrder and the other
        // syncGet calls in this activity block the UI thread while they wait.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);

        _pressed = false;

        // Debounce and re-enable delays in milliseconds, read by _runnable and
        // ActivateGridDelayed.
        _waitMiliSeconds = 300;
        _waitMiliSecondsToEnable = 400;
        _wcf = new WcfOperations();
        _selectedItem = null;
        LastArticleAdded = new Date();
        _handler = new Handler();
        // Clicks are open from the start; blocking steps close them and _runnableEnableGrid
        // reopens them.
        AcceptArticleClicks = true;
        _context = this;
        // No course is forced until a diner button is pressed; the diner setup further down may
        // press the first visible one.
        _forceDinerMode = -1;
        // Ticks are ignored; only onFinish matters, releasing _pressed two seconds after start().
        _timerPressed = new CountDownTimer(2000, 500) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                _pressed = false;
            }
        };

        // One ActionItem per entry of the options menu, each bound to its ID_ constant, which
        // onItemClick later matches.
        ActionItem CommensalNo = new ActionItem(ID_GUESTNUMBER, getString(R.string.MenuDinerNum), getResources().getDrawable(R.drawable.menu_guess));
        ActionItem SubOrder = new ActionItem(ID_SUBORDER, getString(R.string.MenuSubOrder), getResources().getDrawable(R.drawable.menu_suborder));
        ActionItem ChangeSale = new ActionItem(ID_CHANGESALE, getString(R.string.MenuChangeSale), getResources().getDrawable(R.drawable.menu_changesale));
        ActionItem KitchenMessage = new ActionItem(ID_KITCHENMESSAGE, getString(R.string.KitchenMessageMenu), getResources().getDrawable(R.drawable.menu_kitchen));
        ActionItem FaxTicket = new ActionItem(ID_FAX, getString(R.string.MenuFax), getResources().getDrawable(R.drawable.menu_fax));
        ActionItem GoCourses = new ActionItem(ID_GOCOURSES, getString(R.string.MenuGoCourses), getResources().getDrawable(R.drawable.menu_gocourse));
        ActionItem CancelSale = new ActionItem(ID_CANCELSALE, getString(R.string.ShowRegisterAskCancelMenu), getResources().getDrawable(R.drawable.menu_cancelsale));
        ActionItem RecoverSale = new ActionItem(ID_RECOVERSALE, getString(R.string.ShowRegisterRecoverSale), getResources().getDrawable(R.drawable.menu_gocourse));
        ActionItem ChangeTableName = new ActionItem(ID_CHANGETABLENAME, getString(R.string.ShowRegisterTableName), getResources().getDrawable(R.drawable.menu_tablename));

        //create QuickAction
        final QuickAction OptionsMenu = new QuickAction(this, 1);

        // Diner number, sub-order and change sale are always present; the rest depend on
        // Parameters flags.
        OptionsMenu.addActionItem(CommensalNo);
        OptionsMenu.addActionItem(SubOrder);
        OptionsMenu.addActionItem(ChangeSale);

        // Kitchen message is hidden by HideKitchenMessage, and go-courses shows only with
        // ECDinnerPassActive and without HideMenuGoCourses.
        if (!Parameters.HideKitchenMessage) OptionsMenu.addActionItem(KitchenMessage);

        if (Parameters.ECDinnerPassActive && !Parameters.HideMenuGoCourses)
            OptionsMenu.addActionItem(GoCourses);
        OptionsMenu.addActionItem(RecoverSale);
        OptionsMenu.addActionItem(CancelSale);
        OptionsMenu.addActionItem(FaxTicket);
        OptionsMenu.addActionItem(ChangeTableName);

        //set listener for action item clicked
        OptionsMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            // Dispatches by action id; for customer orders (OrderType 1) the diner number,
            // sub-order, recover sale and table-name actions only show a not-applicable warning
            // and release _pressed.
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == ID_GUESTNUMBER) {
                    if (AndroidOperations.OrderType == 1) { // Customer
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.NotApplicable));
                        _pressed = false;
                        return;
                    }
                    AskTableMembers(false);
                } else if (actionId == ID_SUBORDER) {
                    if (AndroidOperations.OrderType == 1) { // Customer
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.NotApplicable));
                        _pressed = false;
                        return;
                    }
                    AskCreateSubOrder();
                } else if (actionId == ID_CHANGESALE) {
                    AskDoChangeTableSale();
                } else if (actionId == ID_KITCHENMESSAGE) {
                    AskKitchenMessage();
                } else if (actionId == ID_FAX) {
                    AskFaxPrinter();
                } else if (actionId == ID_GOCOURSES) {
                    AskGoCourses();
                } else if (actionId == ID_CANCELSALE) { // Cancel menu option
                    // Cancel goes through the permission check in removeSale_Step1; _andOP is
                    // rebuilt on this activity so later dialogs attach to it.
                    removeSale_Step1();
                    _andOP = new AndroidOperations(ShowRegisterAct.this);
                } else if (actionId == ID_RECOVERSALE) { // Recover sale
                    if (AndroidOperations.OrderType == 1) { // Customer
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.NotApplicable));
                        _pressed = false;
                        return;
                    }
                    AskSaleNumber();
                } else if (actionId == ID_CHANGETABLENAME) { // Change table name
                    if (AndroidOperations.OrderType == 1) { // Customer
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.NotApplicable));
                        _pressed = false;
                        return;
                    }
                    AskTableName();
                }

            }

        });

        //set listener for on dismiss event
        OptionsMenu.setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });

        // Fires once per line change, posted _waitMiliSeconds later by MakeAddLine.
        _runnable = new Runnable() {
            @Override
            public void run() {
                // Example: an article added at t=0 posts a run for t=300; a second at t=200 resets
                // LastArticleAdded and posts t=500. The first run sees 100 ms, below the 250 ms
                // threshold, and skips; the second sees 300 ms and fetches the total once.
                long ms = new Date().getTime() - LastArticleAdded.getTime();
                if (ms > _waitMiliSeconds - 50) {
                    // Enough time has passed since the last article, so it's NOT fast scrolling but deliberate item select
                    if (AcceptArticleClicks) {
                        LastArticleAdded = new Date();
                        GetOrderTotal();
                    }
                }
            }
        };
        // Scheduled by ActivateGridDelayed so article clicks resume after a short pause.
        _runnableEnableGrid = new Runnable() {
            @Override
            public void run() {

                AcceptArticleClicks = true;
            }
        };
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.showregister);

        // The caller must supply extras; "newsale" defaults to false and "screenHotel" to 0.
        Bundle extras = getIntent().getExtras();
        this._newSale = extras.getBoolean("newsale", false);
        this._screenHotel = extras.getInt("screenHotel", 0);

        this._btnArticles = findViewById(R.id.regbtnArticles);
        this._btnLines = findViewById(R.id.regbtnLines);
        this._btnOptions = findViewById(R.id.regtxtOptions);
        this._frmLines = findViewById(R.id.regframeLines);
        this._frmArticles = findViewById(R.id.regframeArticles);
        this._txtTableName = findViewById(R.id.regtxtTable);
        this._txtTotal = findViewById(R.id.regtxtTotal);
        this._txtCurrentLine = findViewById(R.id.regtxtCurrentLine);
        this._btnCancel = findViewById(R.id.regbtnCancel);
        this._btnSend = findViewById(R.id.regbtnSend);
        this._btnGo = findViewById(R.id.regbtnGo);
        this._btnPay = findViewById(R.id.regbtnPay);
        this._btnUp = findViewById(R.id.regbtnPrev);
        this._btnHome = findViewById(R.id.regbtnHome);
        this._btnExpand = findViewById(R.id.regbtnSC);
        this._btnExpand2 = findViewById(R.id.regbtnSC2);
        this._txtTableNameCustom = findViewById(R.id.regtxtTableName);
        this._txtAmountArticle = findViewById(R.id.regtxtAmountArticle);
        _chkOT = findViewById(R.id.checkBox);

        // The amount label is only used in QtyArticleMode; otherwise menu quantities come from the
        // quantity screen.
        if (!Parameters.QtyArticleMode) {
            _txtAmountArticle.setVisibility(View.GONE);
        }

        // The checkbox appears only when ShowOfficialTip is set; its state is loaded further down
        // from the order.
        if (!Parameters.ShowOfficialTip)
        {
            _chkOT.setVisibility(View.GONE);
        }

        // Line toolbar with modifier, optional and remove buttons; hidden below when
        // ShowLineToolBar is off.
        final LinearLayout ll = findViewById(R.id.reglinToolBarLine);
        final Button btnMod = findViewById(R.id.regBtnMod);
        final Button btnOptionals = findViewById(R.id.regBtnOptionals);
        final Button btnRemove = findViewById(R.id.regBtnRemove);
        HorizontalScrollView ScrollDinMode = findViewById(R.id.regScrollDinerMode);

        // ShowGoButton picks the layout: Go plus the first expand button, or the second expand
        // button alone; ExpandCollapseSC updates the text of both.
        if (Parameters.ShowGoButton) {
            _btnExpand2.setVisibility(View.GONE);
            _btnGo.setVisibility(View.VISIBLE);
            _btnExpand.setVisibility(View.VISIBLE);
        } else {
            _btnExpand2.setVisibility(View.VISIBLE);
            _btnGo.setVisibility(View.GONE);
            _btnExpand.setVisibility(View.GONE);
        }

        // Without ECDinnerMode the course bar is hidden and no course is forced; otherwise the
        // eight buttons are set up from ECDinnerPassNames.
        if (!Parameters.ECDinnerMode && ScrollDinMode != null) {
            ScrollDinMode.setVisibility(View.GONE);
            _forceDinerMode = -1;
        } else {
            ScrollDinMode.setVisibility(View.VISIBLE);
            // ECDinnerPassNames must hold at least eight entries, one per button.
            final Button btnForceDiner1 = findViewById(R.id.regBtnDin1);
            final Button btnForceDiner2 = findViewById(R.id.regBtnDin2);
            final Button btnForceDiner3 = findViewById(R.id.regBtnDin3);
            final Button btnForceDiner4 = findViewById(R.id.regBtnDin4);
            final Button btnForceDiner5 = findViewById(R.id.regBtnDin5);
            final Button btnForceDiner6 = findViewById(R.id.regBtnDin6);
            final Button btnForceDiner7 = findViewById(R.id.regBtnDin7);
            final Button btnForceDiner8 = findViewById(R.id.regBtnDin8);

            // Set texts
            btnForceDiner1.setText(Parameters.ECDinnerPassNames[0]);
            // Each button shows its course name; blank names hide the button below.
            btnForceDiner2.setText(Parameters.ECDinnerPassNames[1]);
            btnForceDiner3.setText(Parameters.ECDinnerPassNames[2]);
            btnForceDiner4.setText(Parameters.ECDinnerPassNames[3]);
            btnForceDiner5.setText(Parameters.ECDinnerPassNames[4]);
            btnForceDiner6.setText(Parameters.ECDinnerPassNames[5]);
            btnForceDiner7.setText(Parameters.ECDinnerPassNames[6]);
            btnForceDiner8.setText(Parameters.ECDinnerPassNames[7]);

            // Tracks the first button with a non-blank name, pressed at the end so a course is
            // selected from the start; e.g. names "", "Starter", "Main"... select button 2 and
            // course 2.
            Button firstVisibleDiner = null;
            if (Parameters.ECDinnerPassNames[0].trim().length() == 0) {
                btnForceDiner1.setVisibility(View.GONE);
            }
            else firstVisibleDiner = btnForceDiner1;
            if (Parameters.ECDinnerPassNames[1].trim().length() == 0) {
                btnForceDiner2.setVisibility(View.GONE);
            } else {
                if (firstVisibleDiner == null) firstVisibleDiner = btnForceDiner2;
            }
            if (Parameters.ECDinnerPassNames[2].trim().length() == 0) {
                btnForceDiner3.setVisibility(View.GONE);
            } else {
                if (firstVisibleDiner == null) firstVisibleDiner = btnForceDiner3;
            }
            if (Parameters.ECDinnerPassNames[3].trim().length() == 0) {
                btnForceDiner4.setVisibility(View.GONE);
            } else {
                if (firstVisibleDiner == null) firstVisibleDiner = btnForceDiner4;
            }
            if (Parameters.ECDinnerPassNames[4].trim().length() == 0) {
                btnForceDiner5.setVisibility(View.GONE);
            } else {
                if (firstVisibleDiner == null) firstVisibleDiner = btnForceDiner5;
            }
            if (Parameters.ECDinnerPassNames[5].trim().length() == 0) {
                btnForceDiner6.setVisibility(View.GONE);
            } else {
                if (firstVisibleDiner == null) firstVisibleDiner = btnForceDiner6;
            }
            if (Parameters.ECDinnerPassNames[6].trim().length() == 0) {
                btnForceDiner7.setVisibility(View.GONE);
            } else {
                if (firstVisibleDiner == null) firstVisibleDiner = btnForceDiner7;
            }
            if (Parameters.ECDinnerPassNames[7].trim().length() == 0) {
                btnForceDiner8.setVisibility(View.GONE);
            } else {
                if (firstVisibleDiner == null) firstVisibleDiner = btnForceDiner8;
            }

            // Alias for the first button, used by the other listeners to reset its background.
            final Button dinerBtn1 = btnForceDiner1;
            final Drawable pressed = getResources().getDrawable(R.drawable.btn_orange);
            final Drawable notPressed = getResources().getDrawable(R.drawable.btn_black);
            // Each listener paints its button orange, the others black, and stores its 1-based
            // index in _forceDinerMode, which MakeAddLine writes into CourseNumber of new lines.
            btnForceDiner1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set pressed
                    btnForceDiner1.setBackgroundDrawable(pressed);
                    btnForceDiner2.setBackgroundDrawable(notPressed);
                    btnForceDiner3.setBackgroundDrawable(notPressed);
                    btnForceDiner4.setBackgroundDrawable(notPressed);
                    btnForceDiner5.setBackgroundDrawable(notPressed);
                    btnForceDiner6.setBackgroundDrawable(notPressed);
                    btnForceDiner7.setBackgroundDrawable(notPressed);
                    btnForceDiner8.setBackgroundDrawable(notPressed);

                    _forceDinerMode = 1;
                }
            });
            btnForceDiner2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set pressed
                    _forceDinerMode = 2;
                    dinerBtn1.setBackgroundDrawable(notPressed);
                    btnForceDiner2.setBackgroundDrawable(pressed);
                    btnForceDiner3.setBackgroundDrawable(notPressed);
                    btnForceDiner4.setBackgroundDrawable(notPressed);
                    btnForceDiner5.setBackgroundDrawable(notPressed);
                    btnForceDiner6.setBackgroundDrawable(notPressed);
                    btnForceDiner7.setBackgroundDrawable(notPressed);
                    btnForceDiner8.setBackgroundDrawable(notPressed);
                }
            });

            btnForceDiner3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set pressed
                    _forceDinerMode = 3;
                    dinerBtn1.setBackgroundDrawable(notPressed);
                    btnForceDiner2.setBackgroundDrawable(notPressed);
                    btnForceDiner3.setBackgroundDrawable(pressed);
                    btnForceDiner4.setBackgroundDrawable(notPressed);
                    btnForceDiner5.setBackgroundDrawable(notPressed);
                    btnForceDiner6.setBackgroundDrawable(notPressed);
                    btnForceDiner7.setBackgroundDrawable(notPressed);
                    btnForceDiner8.setBackgroundDrawable(notPressed);
                }
            });
            btnForceDiner4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set pressed
                    _forceDinerMode = 4;
                    dinerBtn1.setBackgroundDrawable(notPressed);
                    btnForceDiner2.setBackgroundDrawable(notPressed);
                    btnForceDiner3.setBackgroundDrawable(notPressed);
                    btnForceDiner4.setBackgroundDrawable(pressed);
                    btnForceDiner5.setBackgroundDrawable(notPressed);
                    btnForceDiner6.setBackgroundDrawable(notPressed);
                    btnForceDiner7.setBackgroundDrawable(notPressed);
                    btnForceDiner8.setBackgroundDrawable(notPressed);
                }
            });
            btnForceDiner5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set pressed
                    _forceDinerMode = 5;
                    dinerBtn1.setBackgroundDrawable(notPressed);
                    btnForceDiner2.setBackgroundDrawable(notPressed);
                    btnForceDiner3.setBackgroundDrawable(notPressed);
                    btnForceDiner4.setBackgroundDrawable(notPressed);
                    btnForceDiner5.setBackgroundDrawable(pressed);
                    btnForceDiner6.setBackgroundDrawable(notPressed);
                    btnForceDiner7.setBackgroundDrawable(notPressed);
                    btnForceDiner8.setBackgroundDrawable(notPressed);
                }
            });
            btnForceDiner6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set pressed
                    _forceDinerMode = 6;
                    dinerBtn1.setBackgroundDrawable(notPressed);
                    btnForceDiner2.setBackgroundDrawable(notPressed);
                    btnForceDiner3.setBackgroundDrawable(notPressed);
                    btnForceDiner4.setBackgroundDrawable(notPressed);
                    btnForceDiner5.setBackgroundDrawable(notPressed);
                    btnForceDiner6.setBackgroundDrawable(pressed);
                    btnForceDiner7.setBackgroundDrawable(notPressed);
                    btnForceDiner8.setBackgroundDrawable(notPressed);
                }
            });
            btnForceDiner7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set pressed
                    _forceDinerMode = 7;
                    dinerBtn1.setBackgroundDrawable(notPressed);
                    btnForceDiner2.setBackgroundDrawable(notPressed);
                    btnForceDiner3.setBackgroundDrawable(notPressed);
                    btnForceDiner4.setBackgroundDrawable(notPressed);
                    btnForceDiner5.setBackgroundDrawable(notPressed);
                    btnForceDiner6.setBackgroundDrawable(notPressed);
                    btnForceDiner7.setBackgroundDrawable(pressed);
                    btnForceDiner8.setBackgroundDrawable(notPressed);
                }
            });
            btnForceDiner8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set pressed
                    _forceDinerMode = 8;
                    dinerBtn1.setBackgroundDrawable(notPressed);
                    btnForceDiner2.setBackgroundDrawable(notPressed);
                    btnForceDiner3.setBackgroundDrawable(notPressed);
                    btnForceDiner4.setBackgroundDrawable(notPressed);
                    btnForceDiner5.setBackgroundDrawable(notPressed);
                    btnForceDiner6.setBackgroundDrawable(notPressed);
                    btnForceDiner7.setBackgroundDrawable(notPressed);
                    btnForceDiner8.setBackgroundDrawable(pressed);
                }
            });
            // Runs the first visible button's listener, so _forceDinerMode starts at that course
            // rather than -1.
            if (firstVisibleDiner != null) firstVisibleDiner.performClick();
        }
        // Options and modifiers act on the selected line and are ignored while another action
        // holds _pressed.
        btnOptionals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_pressed) return;
                AskOptions();
            }
        });
        btnMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_pressed) return;
                AskModifiers();
            }
        });
        // Remove works only while the lines list is shown; it takes _pressed and starts the timer
        // before AskRemoveLine, which releases the flag on its own paths.
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_pressed) return;
                if (_frmLines.getVisibility() == View.VISIBLE) {
                    _pressed = true;
                    _timerPressed.start();
                    AskRemoveLine();
                }
            }
        });
        // With ShowLineToolBar off, these actions are reached only through the long-press context
        // menu.
        if (!Parameters.ShowLineToolBar) {
            ll.setVisibility(View.GONE);
        }

        this._lySc = findViewById(R.id.regLinSC);
        this._reLLin = findViewById(R.id.relativeLines);

        this._headOptions = findViewById(R.id.headOptions);
        // _andOP must exist before the QuickAction listeners or PrepareSalesOrder show any
        // message.
        this._andOP = new AndroidOperations(this.getApplicationContext());

        // Toggle the shortcut panel
        _btnExpand.setOnClickListener(new View.OnClickListener() {
            // Both expand buttons flip _expandedSC and animate over 350 ms.
            @Override
            public void onClick(View v) {
                _expandedSC = !_expandedSC;
                ExpandCollapseSC(350);
            }
        });

        // Toggle the shortcut panel
        _btnExpand2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _expandedSC = !_expandedSC;
                ExpandCollapseSC(350);
            }
        });

        // The list is bound to m_adapter later in LoadOrderGrid.
        this._registerLines = findViewById(R.id.regLines);

        // Create the grid.
        this.GridviewArticles = findViewById(R.id.gridviewArticles);

        // Column count comes from Parameters.ArticleColumns.
        GridviewArticles.setNumColumns(Parameters.ArticleColumns);
        GridviewArticles.setHorizontalScrollBarEnabled(true);

        // Sets OrderType before PrepareSalesOrder reads it: 5 for rooms, 1 for a customer order
        // (table 0 with a customer above 0), otherwise 0 for a table.
        if (this._screenHotel != 1) {
            if (AndroidOperations.CurrentTable == 0 && AndroidOperations.CurrentCustomer > 0) {
                this._txtTableName.setText(AndroidOperations.CurrentCustomerName);
                AndroidOperations.OrderType = 1; // Customer
            } else {
                this._txtTableName.setText(getString(R.string.ShowRegisterTable) + " " + AndroidOperations.CurrentTable);
                AndroidOperations.OrderType = 0;
            }
        } else {
            this._txtTableName.setText(getString(R.string.ShowRegisterRoom) + " " + AndroidOperations.CurrentTable);
            AndroidOperations.OrderType = 5; // Room
        }

        // Show the sub-order number of the table
        if (AndroidOperations.CurrentTableSubOrder > 0) {
            // Sub-orders are counted from 0 but shown from 1: CurrentTableSubOrder 1 on table 7
            // appends "/2" to the table label.
            _txtTableName.setText(_txtTableName.getText() + "/" + (AndroidOperations.CurrentTableSubOrder + 1));
        }

        // Placeholder until GetOrderTotal fills in the real amount.
        this._txtTotal.setText("0,00");

        // Replaces OrderData.SaleLines with a new list and fills it, so it must run before the
        // adapter below wraps that list; on failure it finishes the activity with result 1.
        PrepareSalesOrder();

        // A custom name is shown only if it differs from the default label, e.g. TableName
        // "Terrace" on table 4 shows "/ Terrace", while "Table 4" itself shows nothing.
        if (!AndroidOperations.TableName.equals(getString(R.string.ShowRegisterTable) + " " + AndroidOperations.CurrentTable)) {
            if (AndroidOperations.TableName.length() > 0) {
                this._txtTableNameCustom.setText("/ " + AndroidOperations.TableName);
            } else {
                this._txtTableNameCustom.setText("");
            }
        } else {
            this._txtTableNameCustom.setText("");
        }

        // The row layout is chosen before the adapter is built.
        _layout = R.layout.registeritem;

        if (Parameters.ECDinnerPassActive) _layout = R.layout.registeritemdiner;

        // The adapter wraps the very list PrepareSalesOrder filled, so adapter edits also change
        // OrderData.SaleLines.
        m_adapter = new RegisterLinesAdapter(this, _layout, AndroidOperations.OrderData.SaleLines);

        // Binds the adapter and installs the click and long-press handlers.
        LoadOrderGrid();

        // Loading the order is not a user edit, so the flag starts false and AskCancelSale leaves
        // without asking until a change is made.
        this._orderChanged = false; // Detect changes if true.

        // Articles and lines swap visibility of the two frames; each button is disabled while its
        // frame is shown.
        this._btnArticles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShowArticles();
            }

        });

        // Leaving the grid cancels any pending multiplier.
        this._btnLines.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset amount and show lines
                _currentAmount = 1;
                _txtAmountArticle.setText("1x");
                ShowLines();
            }

        });

        // Leaves through AskCancelSale, which asks only when the order was changed.
        this._btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AskCancelSale();
            }
        });

        // Captured in a final local so the click listener can show the menu anchored to the tapped
        // button.
        final QuickAction quickAction = OptionsMenu;
        this._btnOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickAction.show(v);
                quickAction.setAnimStyle(4);
            }
        });

        // Opens the quantity screen with isArticle false, so request 0 stores the reply as the
        // multiplier for the next article.
        this._txtAmountArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent SetQuantityForm = new Intent(ShowRegisterAct.this, AskQuantityAct.class);
                SetQuantityForm.putExtra("quantity", _currentAmount);
                SetQuantityForm.putExtra("isArticle", false);
                startActivityForResult(SetQuantityForm, 0);
            }
        });

        // Pay checks service availability (5 s) when online, and any message from it blocks
        // payment; an IOException from the check is printed and payment goes on.
        this._btnPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Parameters.ModeOffline) {
                    try {
                        String resp = _wcf.CheckAvailability(5000);
                        if (resp != null && resp.length() > 0) {
                            _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning) + ":", resp);
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The guard comes after the availability check, so an unavailable service does not
                // take _pressed.
                if (_pressed) return;
                _pressed = true;

                // With ECDontPrintTicketUntilPreTicket, one unprinted line blocks payment and
                // releases _pressed at once.
                if (Parameters.ECDontPrintTicketUntilPreTicket) {
                    for (int i = 0; i < AndroidOperations.OrderData.SaleLines.size(); i++) {
                        // If any line is NOT printed, no pay allowed. This is necessary in case ECDontPrintTicketUntilPreTicket is checked.
                        if (!AndroidOperations.OrderData.SaleLines.get(i).Printed) {
                            _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.EditMenuTitleError));
                            _pressed = false;
                            return;
                        }
                    }
                }
                // The timer releases _pressed if the payment flow never does.
                _timerPressed.start();
                AskMakePayment();
            }

        });

        // Send closes the order on the server through wcf_MakeSend and leaves the screen; the
        // reply decides the result code.
        this._btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Parameters.ModeOffline) {
                    try {
                        String resp = _wcf.CheckAvailability(5000);
                        if (resp != null && resp.length() > 0) {
                            _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning) + ":", resp);
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (_pressed) return;
                _pressed = true;

                // Saves the panel state under "expandmode" before leaving.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShowRegisterAct.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("expandmode", AndroidOperations.CurrentExpandMode);
                editor.apply();

                    OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String result, Object sender) {
                            // A null reply or a failed serial (SerialIdOk false or Value -1) ends
                            // with result 1; success ends with -1, which is RESULT_OK.
                            if (result == null) {
                                setResult(1);
                                finish();
                                return;
                            }

                            Gson gson = new Gson();
                            GenericResultInt gres = gson.fromJson(result, GenericResultInt.class);

                            if (!gres.SerialIdOk || gres.Value == -1) {
                                Parameters.SerialOk = false;
                                setResult(1);
                                finish();
                                return;
                            }
                            setResult (-1);
                            finish();
                        }

                        @Override
                        public void CallbackFailure() {
                            // Connection failure returns RESULT_FIRST_USER, the same code child
                            // screens use to reach the main screen.
                            AndroidOperations.AppendLog("ShowRegisterAct:Constructor - DISCONNECT");
                            setResult(Activity.RESULT_FIRST_USER);
                            finish();
                        }
                    };

                    WcfOperations wcf = new WcfOperations();
                    // The order's official-tip flag travels with the send.
                    wcf.wcf_MakeSend(false, true, AndroidOperations.OrderData.ApplyOfficialTip, callback, ShowRegisterAct.this);
            }

        });

        // Go sends the order like Send but with the second flag false, and on success stays on the
        // screen.
        this._btnGo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves the panel state as Send does.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShowRegisterAct.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("expandmode", AndroidOperations.CurrentExpandMode);
                editor.apply();

                OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String result, Object sender) {
                        if (result == null) {
                            setResult(1);
                            finish();
                            return;
                        }

                        Gson gson = new Gson();
                        GenericResultInt gres = gson.fromJson(result, GenericResultInt.class);

                        // Same reply checks as Send: null or a failed serial leaves with result 1.
                        if (!gres.SerialIdOk || gres.Value == -1) {
                            Parameters.SerialOk = false;
                            setResult(1);
                            finish();
                            return;
                        }
                        // Mark all lines as printedInKitchen.
                        for (FreezeSalesOrderLine line : AndroidOperations.OrderData.SaleLines) {
                            // After a successful go, every line counts as printed in kitchen,
                            // which later deletes and price changes require permission for.
                            line.PrintedInKitchen = true;
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("ShowRegisterAct:Constructor - DISCONNECT");
                        setResult(Activity.RESULT_FIRST_USER);
                        finish();
                        return;
                    }
                };

                WcfOperations wcf = new WcfOperations();
                wcf.wcf_MakeSend(false, false, AndroidOperations.OrderData.ApplyOfficialTip, callback, ShowRegisterAct.this);
            }

        });

        // Up moves to the parent folder of _currentParent and rebuilds the grid for it.
        _btnUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // do nothing if we are at the top level.
                if (_currentParent != -1) {
                    GridviewArticles.removeAllViewsInLayout();
                    try {
                        _currentParent = Parameters.ItemNormal.GetParent(_currentParent);
                        GridviewArticles.setAdapter(new ImageAdapter(_currentParent, ShowRegisterAct.this));
                    } catch (UnsupportedEncodingException e) {
                        AndroidOperations.AppendLog("BtnUP1:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        });

        // Home jumps straight to the top level (-1) and rebuilds the grid.
        _btnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // do nothing if we are at the top level.
                if (_currentParent != -1) {
                    GridviewArticles.removeAllViewsInLayout();
                    try {
                        _currentParent = -1;
                        GridviewArticles.setAdapter(new ImageAdapter(_currentParent, ShowRegisterAct.this));
                    } catch (UnsupportedEncodingException e) {
                        AndroidOperations.AppendLog("BtnHome:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        });

        // The checkbox starts from the flag PrepareSalesOrder loaded from the order state.
        this._chkOT.setChecked(AndroidOperations.OrderData.ApplyOfficialTip);

        this._chkOT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the checkbox; the permission result decides
                // whether the order follows it or the box is flipped back.
                AndroidOperations.PermissionResult permissionCallback = new AndroidOperations.PermissionResult() {
                    @Override
                    public void Ok() {
                        AndroidOperations.OrderData.ApplyOfficialTip = _chkOT.isChecked();
                    }
                    @Override
                    public void NotOk() {
                        _chkOT.setChecked(!_chkOT.isChecked());
                    }
                };
                // NotOk reverts the checkbox to its state before the click. ApplyOfficialTip is
                // copied from the checkbox only once the permission is granted.
                AndroidOperations.CheckPermission(ShowRegisterAct.this, permissionCallback, TypePermissions.PER_OFFICIAL_TIP);
            }
        });

        // With more than one currency, tapping the total shows it converted into each, one
        // currency per line.
        this._txtTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Parameters.CurrencyList.size() > 1) {
                    String message = " ";
                    for (Currencies c : Parameters.CurrencyList) {
                        // Divides the last total by each rate: _total 20 with rate 2 shows 10.
                        String symbol_amt = Parameters.MoneyFormatNoSymbol.format(_total / c.Rate.doubleValue());
                        // Dot padding shrinks as the amount grows: a 5-character amount takes
                        // 17-10 = 7 dots, and a 9-character one, since 18 exceeds 17, takes 17-9 =
                        // 8.
                        String spaces = symbol_amt.length()*2 <= 17 ? (".................").substring(symbol_amt.length()*2) : (".................").substring(symbol_amt.length());

                        String line = c.Description + " (" + c.AbbrSymbol + ")" + spaces + symbol_amt;
                        message += line + "\n\r";
                    }

                    // Removes the final "\n\r" pair, two characters, added after the last
                    // currency.
                    message = message.substring(0, message.length() - 2);
                    Spannable spanMessage = new SpannableString(message);

                    // ALIGN_OPPOSITE right-aligns the lines in the toast.
                    spanMessage.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, message.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    Toast.makeText(_context, spanMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The grid starts at the top level; _currentParent is set only once the adapter was built.
        try {
            GridviewArticles.setAdapter(new ImageAdapter(-1, this));
            _currentParent = -1;
        } catch (UnsupportedEncodingException e) {
            AndroidOperations.AppendLog("BtnUP2:" + e.getMessage());

            Log.i("Error", e.getMessage());
            e.printStackTrace();
        }

        // Shortcut rows are built after the panel views exist and before the panel is first
        // measured.
        LoadBottomShortCuts();

        // First total for the loaded lines, from the server or computed locally.
        GetOrderTotal();

        // Only online; an IOException is printed and ignored.
        if (!Parameters.ModeOffline) {
            try {
                this._wcf.GetQuantityAll();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This holds the negation of CurrentExpandMode. The delayed ExpandCollapseSC call below
        // starts from this value.
        this._expandedSC = !AndroidOperations.CurrentExpandMode;

        MaxID = 0;

        // An order with lines opens on the list; an empty one opens on the grid.
        if (AndroidOperations.OrderData.SaleLines.size() > 0) {
            this.ShowLines();
            for (int i = 0; i < this.m_adapter.getCount(); i++) {
                if (this.m_adapter.getItem(i).IdLine > MaxID) {
                    MaxID = this.m_adapter.getItem(i).IdLine;
                }
            }
        } else {
            this.ShowArticles();
        }

        // Posted 30 ms later so it runs after layout, when _lySc.getHeight() in ExpandCollapseSC
        // can return the measured height.
        if (this._btnExpand.getVisibility() != View.GONE) {
            this._btnExpand.postDelayed(new Runnable() {
                public void run() {
                    ExpandCollapseSC(30);
                }
            }, 30);
        } else {
            if (this._btnExpand2.getVisibility() != View.GONE) {
                this._btnExpand2.postDelayed(new Runnable() {
                    public void run() {
                        ExpandCollapseSC(30);
                    }
                }, 30);
            }
        }

        // Clears the shared selection left by an earlier screen.
        AndroidOperations.itemsSelected = null;

    }

	/**
	 * Every entry shares the view id, so onContextItemSelected tells them apart by title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.clear();
		menu.setHeaderTitle(getString(R.string.Options)); 
		menu.add(0, v.getId(), 0, getString(R.string.MenuPrice));		
		menu.add(0, v.getId(), 0, getString(R.string.MenuQuantity));
		menu.add(0, v.getId(), 0, getString(R.string.MenuOptions));
		menu.add(0, v.getId(), 0, getString(R.string.MenuModifiers));
		menu.add(0, v.getId(), 0, getString(R.string.ShowRegisterInvite));
		menu.add(0, v.getId(), 0, getString(R.string.MenuMenu));
		menu.add(0, v.getId(), 0, getString(R.string.MenuDelete));
		menu.add(0, v.getId(), 0, getString(R.string.Back));
	}

	/**
	 * Matches each entry by its localised title; Back matches none and just closes; all paths
	 * report the item as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().equals(getString(R.string.MenuPrice))){
			AskArticlePrice();
		}else if (item.getTitle().equals(getString(R.string.MenuQuantity))){
			// Quantity needs a selected line; it opens the quantity screen with _screenDelete off,
			// so the typed value is the new quantity.
			if (_registerLines.getItemAtPosition(m_adapter.getPosition()) !=null){
				_screenDelete = false;
				EditAmount((FreezeSalesOrderLine)_registerLines.getItemAtPosition(m_adapter.getPosition()));
			}
			else Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
		}			
		else if (item.getTitle().equals(getString(R.string.MenuOptions))){
			AskOptions();
		}
		else if (item.getTitle().equals(getString(R.string.MenuModifiers))){
			AskModifiers();
		}
		else if (item.getTitle().equals(getString(R.string.MenuMenu))){
			AskMenu();
		}
		else if (item.getTitle().equals(getString(R.string.MenuDelete))){
			AskRemoveLine();
		}
		else if (item.getTitle().equals(getString(R.string.ShowRegisterInvite))){
			MakeInvite();
		}

		return true;
	}

	/**
	 * Slides the lines area up or down by the panel height, then sets its top margin to match
	 * where the animation ended, since the translation itself does not move the view's layout;
	 * CurrentExpandMode records the result for Send and Go to save.
	 */
	private void ExpandCollapseSC(int timeMiliSeconds)	{		
		// The header is disabled while the panel moves; only the expand branch re-enables it.
		_headOptions.setEnabled(false);  
		// The height is read only once it is non-zero and then kept, because a collapsed panel may
		// later report a different height.
		if (_moveLayout <=0 ) _moveLayout = _lySc.getHeight();
		if (_expandedSC){
			AndroidOperations.CurrentExpandMode = false;
			_btnExpand.setText(getString(R.string.Expand));			
			_btnExpand2.setText(getString(R.string.Expand));
			// Collapsing slides up by the panel height, e.g. 180 px; the end listener then sets
			// the top margin to 0.
			TranslateAnimation ta = new TranslateAnimation(0, 0, 0, _moveLayout*-1);
			ta.setFillEnabled(true);
			ta.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)_reLLin.getLayoutParams();
	                layoutParams.setMargins(0, 0, 0,0);
	                _reLLin.setLayoutParams(layoutParams); 					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}				
				
			});
			ta.setDuration(timeMiliSeconds);
			_reLLin.startAnimation(ta);	
		}
		else  {
			// Expanding always animates over 350 ms regardless of the argument, and ends with the
			// top margin at the panel height.
			AndroidOperations.CurrentExpandMode = true;
			_btnExpand.setText(getString(R.string.Collapse));
			_btnExpand2.setText(getString(R.string.Collapse));
			TranslateAnimation ta = new TranslateAnimation(0, 0, 0, _moveLayout);
			ta.setDuration(350);
			ta.setFillEnabled(true);  
			ta.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)_reLLin.getLayoutParams();
	                layoutParams.setMargins(0, _moveLayout, 0,0);
	                _reLLin.setLayoutParams(layoutParams); 					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}				
				
			});
			_reLLin.startAnimation(ta);
			_headOptions.setEnabled(true);
		}
	 }

	/**
	 * Checks availability when online, then opens the go-courses screen as request 11, whose OK
	 * result finishes this screen.
	 */
	private void AskGoCourses(){
		if (!Parameters.ModeOffline){
			int timeoutReply=5000;
			try {
				String availError=_wcf.CheckAvailability(timeoutReply);
				if (availError!=null&&availError.length()>0){
					_andOP.ShowMessage(ShowRegisterAct.this,  getString(R.string.Warning) +":", availError);
					return;
				}			
			} catch (IOException e) { e.printStackTrace();}
		}
		Intent intent = new Intent(this,GoCoursesAct.class);    			
        startActivityForResult(intent, 11);	
	}

	/**
	 * Builds the 20 shortcut buttons from Parameters.ShortCutsList: each entry enables the button
	 * at its Position and forwards clicks to EventDataClick; a missing list leaves the panel as
	 * laid out.
	 */
	private void LoadBottomShortCuts(){
		List<ArticleShortCut> shortCuts= Parameters.ShortCutsList;
		if (shortCuts==null) return;		
		int line1=0;
		int line2=0;
		int line3=0;
		int line4=0;
		// All 20 buttons start disabled, so positions without a shortcut stay inert.
		for(int i=0;i<20;i++)GetButton(i).setEnabled(false);
		for (final ArticleShortCut shortCut:shortCuts){			
			// Position must be 0 to 19; GetButton returns null for anything else.
			final Button button= GetButton(shortCut.Position);
			button.setEnabled(true);
			String description = shortCut.Description1 + " " + shortCut.Description2;
			button.setText(description);			
			button.setOnClickListener(new View.OnClickListener(){				
				@Override
				public void onClick(View v) {
					// Clicks are ignored while the grid is blocked; a folder also switches the
					// screen to the article grid before EventDataClick opens it there.
					if (!AcceptArticleClicks)return;
					if (shortCut.Article.IsFolder){						
						if (_btnArticles.isEnabled())ShowArticles();
					}
					 Animation animation = AnimationUtils.loadAnimation(ShowRegisterAct.this, R.anim.scaledown_alpha);
					 animation.setDuration(200);
					 button.startAnimation(animation);
					// Shortcuts use the current multiplier, focus the new line, and need no
					// completion callback.
					EventDataClick(shortCut.Article,null,true,0,null);
				}
				
			});		
			// Folders look different from articles: black text on the folder background.
			if (shortCut.Article.IsFolder){
				button.setTextColor(Color.BLACK);
				button.setBackgroundResource(R.drawable.folder);
			}
			
			// Five buttons per row: positions 0-4 fill row 1, 5-9 row 2, 10-14 row 3 and 15-19 row
			// 4.
			if (shortCut.Position < 5) line1=1;
			else if (shortCut.Position < 10) line2=1;
			else if (shortCut.Position < 15) line3=1;
			else if (shortCut.Position < 20) line4=1;
		}
		// Rows without any shortcut are removed, e.g. shortcuts at 2 and 12 keep rows 1 and 3 and
		// drop rows 2 and 4, so the panel height shrinks accordingly.
		if (line1==0) {
			LinearLayout ly1=findViewById(R.id.shortLine1);
			 ly1.setVisibility(View.INVISIBLE);
			 _lySc.removeView(ly1);
		}
		if (line2==0) {
			LinearLayout ly1=findViewById(R.id.shortLine2);
			 ly1.setVisibility(View.INVISIBLE);
			 _lySc.removeView(ly1);
		}
		if (line3==0) {
			LinearLayout ly1=findViewById(R.id.shortLine3);
			 ly1.setVisibility(View.INVISIBLE);
			 _lySc.removeView(ly1);
		}
		if (line4==0) {
			LinearLayout ly1=findViewById(R.id.shortLine4);
			 ly1.setVisibility(View.INVISIBLE);
			 _lySc.removeView(ly1);
		}
		_lySc.requestLayout();
		
		// With no shortcuts at all there is nothing to expand, so both toggle buttons are hidden.
		if (shortCuts.size()==0){
			_btnExpand.setVisibility(View.GONE);
			_btnExpand2.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps a shortcut position 0 to 19 to its button view; other values return null.
	 */
	private Button GetButton(int pos){
		switch (pos){
		 case 0:  return findViewById(R.id.regbtnBut1);
		 case 1:  return findViewById(R.id.regbtnBut2);
		 case 2:  return findViewById(R.id.regbtnBut3);
		 case 3:  return findViewById(R.id.regbtnBut4);
		 case 4:  return findViewById(R.id.regbtnBut5);
		 case 5:  return findViewById(R.id.regbtnBut6);
		 case 6:  return findViewById(R.id.regbtnBut7);
		 case 7:  return findViewById(R.id.regbtnBut8);
		 case 8:  return findViewById(R.id.regbtnBut9);
		 case 9:  return findViewById(R.id.regbtnBut10);
		 case 10: return findViewById(R.id.regbtnBut11);
		 case 11: return findViewById(R.id.regbtnBut12);
		 case 12: return findViewById(R.id.regbtnBut13);
		 case 13: return findViewById(R.id.regbtnBut14);
		 case 14: return findViewById(R.id.regbtnBut15);
		 case 15: return findViewById(R.id.regbtnBut16);
		 case 16: return findViewById(R.id.regbtnBut17);
		 case 17: return findViewById(R.id.regbtnBut18);
		 case 18: return findViewById(R.id.regbtnBut19);
		 case 19: return findViewById(R.id.regbtnBut20);
		}
		return null;
	}

	/**
	 * Long-pressing a tile shows a fixed message only.
	 */
	public void EventLongDataClick(final ItemDataNode item, final ImageView view){
		_andOP.ShowMessage(ShowRegisterAct.this,  "LONGCLICK", "FICHA ARTICULO");
	}

	/**
	 * Completion callback for EventDataClick; it gets back the orderLine index passed in, which
	 * request 2 uses to add default articles one after another.
	 */
	interface EventDataClickResult {
		   void ResultOk(int orderLine);
	}

	/**
	 * Uses the current multiplier as the amount.
	 */
	public void EventDataClick(final ItemDataNode item, final ImageView view,boolean focusLine,final int orderLine, EventDataClickResult resultFunc){
		EventDataClick(item,view,_currentAmount,focusLine, orderLine, resultFunc);
	}

	/**
	 * Sends a tapped article down the first matching path: folder, asked price, pieces, kg, litre,
	 * menu, auto options, auto modifiers, course, text, or else a direct add. Every path except
	 * the direct add calls resultFunc right after opening its screen, before that screen returns.
	 */
	public void EventDataClick(final ItemDataNode item, final ImageView view, double amount,boolean focusLine,final int orderLine, final EventDataClickResult resultFunc){
		
		// Blocked while a previous click is still being processed.
		if (!AcceptArticleClicks)return;
		// Remembered so MakeAddLine can update this node's sold amount after an online add.
		_selectedItemAux=item;
		_askPrice = false;
		// Lines take the table's tariff, as the tiles show it; typed, piece, kg and litre prices
		// replace it later.
		item.Price = item.GetPriceTariff();
		
		// Opening a folder loads its tiles asynchronously and records it as the parent for Up.
		if (item.IsFolder) {
			_currentParent=item.Number;
			new LoadImageAsync(_context,GridviewArticles,item.Number).execute(new Void[]{null});	
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.AskPrice) {
			// Blocks further clicks and schedules _runnableEnableGrid after
			// _waitMiliSecondsToEnable, so a double tap cannot launch the price screen twice.
			AcceptArticleClicks=false;
			ActivateGridDelayed();
			AskArticlePrice(item);
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.HasPieces) {
			// Pieces, modifiers, course and text block clicks and reopen them after the delay, as
			// asked price does.
			AcceptArticleClicks=false;
			ActivateGridDelayed();
			AskArticlePieces(item);
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.PricePerKg) {
			// Kg and litre articles do not block clicks; their screens return through requests 14
			// and 22.
			AskArticleKG(item);
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.PricePerLt) {
			AskArticleLT(item);
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.Menu) {
			// A menu clones the article, keeping its Tar array, and blocks clicks until request 9
			// or ACT_SHOWMENUQUANTITY ends.
			AcceptArticleClicks=false;
			_selectedItem = item.clone();
			_selectedItem.Tar = item.Tar;
			// Outside QtyArticleMode the menu quantity is asked first; in that mode the current
			// multiplier is used directly.
			if (!Parameters.QtyArticleMode){
				Intent intent = new Intent(this,AskQuantityAct.class);
		        intent.putExtra("quantity", _currentAmount); 
		        intent.putExtra("isArticle",false);
		        startActivityForResult(intent, ACT_SHOWMENUQUANTITY);   		
			}
			else ShowMenu(-1,item,_currentAmount);
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.HasOptionsAutoShow && (item.ChildOptions!=null && item.ChildOptions.length > 0)) {
			// Options open automatically only when the article has child options.
			AcceptArticleClicks=false;
			AskArticleOptionals(item);
			if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.HasModifiersAutoShow) {
			AcceptArticleClicks=false;
			ActivateGridDelayed();
			AskArticleModifiers(item);
			if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.AskDinnerPass) {
			// The course screen returns to request 4, which adds _selectedItem with the chosen
			// course; here it is the tapped node itself, not a clone.
			AcceptArticleClicks=false;
			ActivateGridDelayed();
			_selectedItem = new ItemDataNode();
			_selectedItem= item;
			DoChangeCourse(true);
			if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.AskText) {
			AcceptArticleClicks=false;
			ActivateGridDelayed();
			AskArticleText(item);
			if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		// Plain articles are added at once; the promotion screen follows if the article has
		// promotions.
		MakeAddLine(item, amount, -1, focusLine, false,new AndroidOperations.ResultInterface()
		{			
			@Override
			public void ResultOk() {
				if (item.HasPromotions){
					AcceptArticleClicks=false;
					AskArticlePromotion(item);
				}
				if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			}
		});
	}

	/**
	 * Reopens article clicks after _waitMiliSecondsToEnable; callers set AcceptArticleClicks false
	 * first.
	 */
	public void ActivateGridDelayed(){			
		_handler.postDelayed(_runnableEnableGrid, _waitMiliSecondsToEnable);
	}

	/**
	 * Opens the kg screen for a new article; request 14 computes the weighed price from the
	 * result.
	 */
	private void AskArticleKG(ItemDataNode item){
		Intent intent = new Intent(this,AskKilogramSelectAct.class);
		_editArticleKg = false;
		_selectedItem = item.clone(); 
		 _selectedItem.Tar = item.Tar;
        startActivityForResult(intent, 14);   
	}

	/**
	 * Opens the litre screen for a new article; request 22 handles the result.
	 */
	private void AskArticleLT(ItemDataNode item){
		Intent intent = new Intent(this,AskLitreSelectAct.class);
		_editArticleLt = false;
		_selectedItem =item.clone();
		 _selectedItem.Tar = item.Tar;
        startActivityForResult(intent, 22);  
	}

	/**
	 * Opens the menu screen as request 9; TCMenuConfig 0 selects the first menu activity, anything
	 * else the helper one. orderLineId -1 marks a new menu, an IdLine marks an edit.
	 */
	private void ShowMenu(int orderLineId,ItemDataNode item,double quantity){	
		String articleN = item.Description1 + " " +item.Description2 + " " +item.Description3 +" "+item.Description4;   
		Intent intent;
		if (Parameters.TCMenuConfig == 0)intent = new Intent(this,MenuActionAct.class);
		else intent = new Intent(this,MenuActionHelperAct.class);  
		intent.putExtra("article", item.Number);   
		intent.putExtra("articleName", articleN);  		        
		intent.putExtra("menuType", item.MenuType);
		intent.putExtra("idline", orderLineId);
		intent.putExtra("quantity", quantity);			        
		startActivityForResult(intent, 9);  		
	}

	/**
	 * Opens the modifiers screen for a new article; idLine -1 tells request 7 to add a line rather
	 * than update one.
	 */
	private void AskArticleModifiers(ItemDataNode item){		
		Intent intent = new Intent(this,ModifiersSelectAct.class);
		_selectedItem = item.clone();
		_selectedItem.Tar = item.Tar;
        intent.putExtra("idLine",-1); 
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("articlename",_selectedItem.Description1 + " " +_selectedItem.Description2 + " " +_selectedItem.Description3 +" "+_selectedItem.Description4);
        intent.putExtra("mandatoryModifiers",item.NumMandatoryModifiers);
        startActivityForResult(intent, 7);
	}

	/**
	 * Stores the article as _promotionSource because the callers clear _selectedItem before
	 * request 13 returns.
	 */
	private void AskArticlePromotion(ItemDataNode item){		
		Intent intent = new Intent(this,PromotionSelectAct.class);
		_selectedItem = item.clone();
		_selectedItem.Tar = item.Tar;
		_promotionSource = _selectedItem;
        intent.putExtra("idLine",-1); 
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("articlename",_selectedItem.Description1 + " " +_selectedItem.Description2 + " " +_selectedItem.Description3 +" "+_selectedItem.Description4);
        startActivityForResult(intent, 13);
	}

	/**
	 * A maximum of exactly 1 selects the single-choice screen; any other value the multi-choice
	 * one. idLine -1 marks a new article for request 8.
	 */
	private void AskArticleOptionals(ItemDataNode article){
		int numMaxOpt = AndroidOperations.GetNumMaxOptions(article);
		Intent intent;
		if(numMaxOpt!=1) intent = new Intent(this,MultiOptionalAct.class);
		else intent = new Intent(this,SingleOptionalAct.class);
		_selectedItem = article.clone(); 
		_selectedItem.Tar = article.Tar;
        intent.putExtra("idLine",-1); 
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("price",_selectedItem.Price);
        intent.putExtra("piece",article.Piece);
        intent.putExtra("articleDescription",_selectedItem.TicketText);        
        intent.putExtra("numMaxOptions",numMaxOpt);    
        intent.putExtra("frommenu",false);
        startActivityForResult(intent, 8);
	}

	/**
	 * Opens the pieces screen as request 12; the price is sent only for asked-price articles,
	 * otherwise -1.
	 */
	private void AskArticlePieces(ItemDataNode article){
		Intent intent = new Intent(this,AskPiecesAct.class); 
		_selectedItem = article.clone(); 
		_selectedItem.Tar = article.Tar;
		intent.putExtra("idLine",-1);  
        intent.putExtra("article", _selectedItem.Number);
        if (article.AskPrice) intent.putExtra("price",article.GetPriceTariff());
        else intent.putExtra("price",-1);
        intent.putExtra("tickettext", article.TicketText);
        intent.putExtra("frommenu",false);
        intent.putExtra("articleDescription",_selectedItem.Description1 + " " +_selectedItem.Description2 + " " +_selectedItem.Description3 +" "+_selectedItem.Description4); 
        startActivityForResult(intent, 12);
	}

    /**
     * Adds an article to the order: builds a line, merges it into the last line when they match,
     * otherwise appends it. Online non-menu lines get their IdLine from the server; menus and
     * offline lines are numbered from MaxID. resultFunc runs after the list is updated, and only
     * on the paths that updated it.
     */
    private void MakeAddLine(final dst.net.jsonObj.ItemDataNode idItem, final double amount, final int promoHeader, final boolean focusLine, final boolean askPrintTicket, final AndroidOperations.ResultInterface resultFunc) {
    	// Marks the order as edited and stamps the add time, which _runnable compares against.
    	_orderChanged = true;
    	LastArticleAdded = new Date();

    	// New line
    	FreezeSalesOrderLine line = new FreezeSalesOrderLine (0, idItem, amount);
        // A forced course replaces the article's course unless the article sets ForceDinnerPass;
        // with no forced course the line keeps what the constructor gave it.
        if (_forceDinerMode > -1) {
        	if (idItem.ForceDinnerPass == false) { 
        		line.CourseNumber = _forceDinerMode;
        	} else {
        		line.CourseNumber = idItem.CourseNumber;
        	}
        }
        
        line.NumMaxOptions = idItem.NumMaxOptions;
        line.Description = idItem.TicketText;
        line.Piece = idItem.Piece;
        line.Weight = idItem.Weight;
        line.Litre = idItem.Litre;
        line.PromoHeader = promoHeader;
		// A computed kg price replaces the article price, and a per-kg article without one is
		// added at price 0; the litre check after it wins if both are set.
		if (_priceKg != 0) {
			line.Price = _priceKg;
		} 
		else if (idItem.PricePerKg == true) { // Introducción manual del peso
			line.Price = 0;
		}
		if (_priceLt != 0) {
			line.Price = _priceLt;
		} 
		else if (idItem.PricePerLt == true) { // Introducción manual del Lt
			line.Price = 0;
		}
    	
    	// Look for the last line
    	FreezeSalesOrderLine lastLine = (FreezeSalesOrderLine)_registerLines.getItemAtPosition(AndroidOperations.OrderData.SaleLines.size() - 1);

    	// Buscar los modificadores existentes
    	String article = ""; // Description of the modifier with code -1
    	// Text of the first entry with Modifier -1, sent to AddFreezeLine with the new line.
    	if (Parameters.ModifiersArticle != null) {
    		for (int i=0; i<Parameters.ModifiersArticle.size(); i++) {
    			if (Parameters.ModifiersArticle.get(i).Modifier == -1) {
    				article = Parameters.ModifiersArticle.get(i).Description;
    				break;
    			}
    		}
    	}

        // Modifiers
        ArrayList<FreezeSalesOrderLineModifier> modifiers = UpdateModifiers(MaxID);
        // Modifiers are tagged with the current MaxID here; the server reply or the offline
        // numbering replaces that id later.
        line.Modifiers = new FreezeSalesOrderLineModifier[modifiers.size()];
		int cont = 0;
		for (FreezeSalesOrderLineModifier mod: modifiers) {
			line.Modifiers[cont] = mod;
			cont++;
		}

		// Options
		if (Parameters.OptionsArticle != null) {
			// The option objects from Parameters.OptionsArticle are placed in the line as they are
			// and renumbered 0, 1, 2...; an article whose price was changed gets them at price 0.
			line.Options = new FreezeSalesOrderLineOption[Parameters.OptionsArticle.size()];
			cont = 0;
			for (FreezeSalesOrderLineOption option: Parameters.OptionsArticle) {
				if (idItem.PriceChanged == true) {
					option.Price = 0;
				}
				option.IdLine = MaxID;
				option.Number = cont;
				line.Options[cont] = option;
				cont++;
			}
		}

		// Articles with child modifiers or options always get their own line, unless
		// TCNoLineOnNewArtMod is set.
		boolean addNewLine = false;
		// Merging needs every condition below: no forced new line, CompareLines agreeing with the
		// last line, no promotions, no weight or litre, and the same piece and kitchen-printed
		// state.
		if (((idItem.ChildModifiers != null && idItem.ChildModifiers.length > 0) || (idItem.ChildOptions != null && idItem.ChildOptions.length > 0)) && Parameters.TCNoLineOnNewArtMod == false) {
			addNewLine = true;
		}
		// Diferente de promo
		if (addNewLine == false && 
			_andOP.CompareLines(line, lastLine) &&
			idItem.HasPromotions == false &&
			idItem.Weight == 0 && idItem.Litre == 0 &&
			line.Piece == lastLine.Piece
			&& line.PrintedInKitchen == lastLine.PrintedInKitchen) { // Already exists with the same data
			// Ask for the current register and add ONLY when we are in connected mode
			if (Parameters.ModeOffline == false) {
				// Online merges respect the sales limit; SalesCount 0 means none. With SalesCount
				// 10, SoldAmount 9 and amount 2, normal mode merges (9 < 10), but QtyArticleMode
				// does not (11 > 10), and the limit check in the branch below then shows the
				// message.
				if (idItem.SalesCount == 0 ||
						(Parameters.QtyArticleMode == false && idItem.SoldAmount < idItem.SalesCount) ||
				    	(Parameters.QtyArticleMode == true && idItem.SoldAmount + amount <= idItem.SalesCount)) {	
					// The merged line is the last line itself, so the adapter already holds the
					// new quantity.
					lastLine.Quantity = lastLine.Quantity + amount;
					line = lastLine;
				}
			} else { // Se añade o se suma cantidad
				lastLine.Quantity = lastLine.Quantity + amount;
				line = lastLine;
			}
			// Merging never adds a list row.
			addNewLine = false;
		} else {
			addNewLine = true;
		}

		// A new row resets the multiplier to 1.
		if (addNewLine == true) {
			_currentAmount = 1;
			_txtAmountArticle.setText("1x");

			// Online non-menu articles are sent to the server first; menus, and every article
			// offline, take the local branch further down.
			if (Parameters.ModeOffline == false && idItem.Menu == false) {
				// Pieces count by their discount factor: 2 pieces at 0.5 count as 1 unit against
				// the sales limit.
				double amountSales = line.Quantity;
				if (idItem.PieceDiscount > 0) {
					amountSales = amountSales * idItem.PieceDiscount;
				}
				// Only when the sales limit of the article is not reached
				if (!(idItem.SalesCount > 0 &&
				   (idItem.SoldAmount >= idItem.SalesCount ||
				   (Parameters.QtyArticleMode == true && idItem.SoldAmount + amountSales > idItem.SalesCount)))) {
					// Test del serial
					final FreezeSalesOrderLine finalLine = line;
					// Server reply handler: checks the reply and serial, then updates the list and
					// the tile on the UI thread.
					OkHttpStuff.CallbackResult callBack = new OkHttpStuff.CallbackResult() {
						@Override
						public void CallbackOk(String result, Object Extra) {
							// A null reply or a failed serial ends the screen with result 1.
							if (result == null)
							{
								setResult(Activity.RESULT_FIRST_USER);
								finish();
								return;
							}
							Gson gson = new Gson();
							GenericResult genericResult = gson.fromJson(result, GenericResult.class);
							if (genericResult.SerialIdOk == false) {
								Parameters.SerialOk = false;
								setResult(Activity.RESULT_FIRST_USER);
								finish();
								return;
							}
							// The server assigns the line id, which its modifiers and options
							// take too. MaxID moves one past it so the next line's modifiers and
							// options are tagged with the following id.
							finalLine.IdLine = genericResult.Result;
							for (FreezeSalesOrderLineModifier mod: finalLine.Modifiers) {
								mod.IdLine = finalLine.IdLine;
							}
							for (FreezeSalesOrderLineOption option: finalLine.Options) {
								option.IdLine = finalLine.IdLine;
							}
							MaxID = genericResult.Result+1;
							_priceKg = 0;
							_priceLt = 0;
							// After a promotion menu, the added line is free.
							if (_hasAdditionalSale == true) {
								finalLine.Price = 0;
							}
							
							// List and grid updates must run on the UI thread, as this callback
							// may not.
							runOnUiThread(new Runnable() {
								@Override
							    public void run() {
									// The new row becomes the selected line, which later actions
									// and request 9 read.
									m_adapter.add(finalLine);
									m_adapter.setSelectedPosition(m_adapter.getSize() - 1);
									m_adapter.notifyDataSetChanged();
									// Focus also scrolls to the last row once the list has
									// processed the change.
									if (focusLine)
									{
										m_adapter.setSelectedPosition(m_adapter.getSize() - 1);

										_registerLines.post(new Runnable(){
											   public void run() {
								                   _registerLines.setSelection(_registerLines.getCount() - 1);
											   }
										 });
									}
									
									// SetCurrentLine shortens the "quantity description" text to
									// 23 characters when it is longer than 24.
									SetCurrentLine(Parameters.QuantityFormat.format(finalLine.Quantity) + " " + finalLine.Description);
									// Update the sold amount of the article
									if (idItem.SalesCount > 0) {
										// Only limited articles are counted: SalesCount 5,
										// SoldAmount 4 and amount 1 give 5, and Forbidden turns
										// on, so the tile is redrawn as unavailable.
										double amountSales = amount;
										if (idItem.PieceDiscount > 0) {
											amountSales = amountSales * idItem.PieceDiscount;
										}
										// The count goes onto _selectedItemAux, the node passed to
										// the latest EventDataClick.
										_selectedItemAux.SoldAmount = _selectedItemAux.SoldAmount + amountSales;
										_selectedItemAux.Forbidden = (_selectedItemAux.SalesCount > 0 && _selectedItemAux.SoldAmount >= _selectedItemAux.SalesCount);
										((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
									}

									// The shared option and modifier lists are emptied for the
									// next article; the line keeps its own arrays.
									if (Parameters.OptionsArticle != null) {
										Parameters.OptionsArticle.clear();
									}
									if (Parameters.ModifiersArticle != null) {
										Parameters.ModifiersArticle.clear();
									}
									// Schedules the debounced total refresh.
									_handler.postDelayed(_runnable, _waitMiliSeconds);
									resultFunc.ResultOk();
								}
							});
						}
						@Override
						public void CallbackFailure() {
							// A lost connection here ends with RESULT_CANCELED, not result 1.
							AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					};
					// Call to add the line
					double price = idItem.Price;
					// The server gets the computed kg or litre price when one exists, kg first,
					// otherwise the article price.
					if (_priceKg != 0)
						price = _priceKg;
					else if (_priceLt != 0)
						price = _priceLt;
					
					_wcf.AddFreezeLine(idItem.Number, amount, price, 
						idItem.Piece, line.CourseNumber, article, askPrintTicket, idItem.Weight, idItem.Litre, idItem.TicketText, callBack, this);
				} else {
					// Over the limit the line is not added, _pressed is released and resultFunc
					// does not run; in normal mode the tile is also marked forbidden.
					_andOP.ShowMessage(this, ShowRegisterAct.this.getString(R.string.Warning), ShowRegisterAct.this.getString(dst.net.droid.R.string.LimitInfo));
					_pressed = false;
					// Nos podemos encontrar en el caso que hemos agregado una línea antes de que sea mostrado el artista un no poder ser agregado
					// por lo tanto debemos deshabilitarlo igualmente 
					if (Parameters.QtyArticleMode == false && idItem.SalesCount > 0) {
						idItem.Forbidden = true;
					}						
				}
			} 
			else 
			{
				// Offline ids are pre-incremented, so each local line gets MaxID + 1, and its
				// modifiers and options, tagged before, take the same id.
				MaxID++;
				line.IdLine = MaxID;
				for (FreezeSalesOrderLineModifier mod: line.Modifiers) {
					mod.IdLine = MaxID;
				}
				for (FreezeSalesOrderLineOption option: line.Options) {
					option.IdLine = MaxID;
				}
		        
				// Offline rows are added and selected at once, with no server round trip.
				m_adapter.add(line);
				m_adapter.setSelectedPosition(m_adapter.getSize() - 1);		
				m_adapter.notifyDataSetChanged();
				if (focusLine)
				{
					_registerLines.post(new Runnable(){
						   public void run() {
			                   _registerLines.setSelection(_registerLines.getCount() - 1);
						   }
					 });
				}

				// Offline totals come from the debounced refresh, as online.
				SetCurrentLine(Parameters.QuantityFormat.format(line.Quantity) + " " + line.Description);
				if (Parameters.OptionsArticle != null) {
					Parameters.OptionsArticle.clear();
				}
				if (Parameters.ModifiersArticle != null) {
					Parameters.ModifiersArticle.clear();
				}
		
				_handler.postDelayed(_runnable, _waitMiliSeconds);
	
				resultFunc.ResultOk();
			}
		} else {
			// The merged quantity must reach the server online; offline the adapter is only
			// refreshed.
			if (Parameters.ModeOffline == false) {
				final FreezeSalesOrderLine finalLine = line;
				// Reply handler for the merged quantity: same checks as for a new line, then UI
				// updates.
				OkHttpStuff.CallbackResult callBack = new OkHttpStuff.CallbackResult() {
					@Override
					public void CallbackOk(String result, Object Extra) {
						if (result == null)
						{
							setResult(Activity.RESULT_FIRST_USER);
							finish();
							return;
						}
						Gson gson = new Gson();
						GenericResult genericResult = gson.fromJson(result, GenericResult.class);
						if (genericResult.SerialIdOk == false) {
							Parameters.SerialOk = false;
							setResult(Activity.RESULT_FIRST_USER);
							finish();
							return;
						}

					    runOnUiThread(new Runnable() {    
					        @Override
					        public void run() {
								m_adapter.notifyDataSetChanged();
								if (focusLine)
								{
									m_adapter.setSelectedPosition(m_adapter.getSize() - 1);
									
									_registerLines.post(new Runnable(){
										@Override
										public void run() {
											_registerLines.setSelection(_registerLines.getCount() - 1);
										}
									 });
								}
								
								SetCurrentLine(Parameters.QuantityFormat.format(finalLine.Quantity) + " " + finalLine.Description);
								// Update the sold amount of the article
								if (idItem.SalesCount > 0) {
									// Merges add the raw amount without the piece factor, then set
									// Forbidden once SoldAmount reaches SalesCount.
									idItem.SoldAmount = idItem.SoldAmount + amount;
									idItem.Forbidden = (idItem.SoldAmount >= idItem.SalesCount);
									((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
								}
								if (Parameters.OptionsArticle != null) {
									Parameters.OptionsArticle.clear();
								}
								if (Parameters.ModifiersArticle != null) {
									Parameters.ModifiersArticle.clear();
								}
								_handler.postDelayed(_runnable, _waitMiliSeconds);
								resultFunc.ResultOk();
					        }
					    });
					}
					@Override
					public void CallbackFailure() {
						AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
						setResult(Activity.RESULT_FIRST_USER);
						finish();
					}
				};
				
				// Only when the sales limit of the article is not reached
				if (!(idItem.SalesCount > 0 &&
						(idItem.SoldAmount >= idItem.SalesCount ||
				    	(Parameters.QtyArticleMode == true && idItem.SoldAmount + amount > idItem.SalesCount)))) {			
					// Sends the merged line's full new quantity for its existing IdLine.
					_wcf.ChangeQuantity(line.IdLine, line.Quantity, callBack, this);
				} else {
					_andOP.ShowMessage(this, ShowRegisterAct.this.getString(R.string.Warning), ShowRegisterAct.this.getString(dst.net.droid.R.string.LimitInfo));
					_pressed = false;
					// Nos podemos encontrar en el caso que hemos agregado una línea antes de que sea mostrado el artista un no poder ser agregado
					// por lo tanto debemos deshabilitarlo igualmente 
					if (Parameters.QtyArticleMode == false && idItem.SalesCount > 0) {
						idItem.Forbidden = true;
					}						
				}
			} else {
				// Offline merges just redraw and refresh.
				m_adapter.notifyDataSetChanged();
				if (focusLine)
				{
					m_adapter.setSelectedPosition(m_adapter.getSize() - 1);
					
					_registerLines.post(new Runnable(){
						public void run() {
							_registerLines.setSelection(_registerLines.getCount() - 1);
						}
					 });
				}

				SetCurrentLine(Parameters.QuantityFormat.format(line.Quantity) + " " + line.Description);
				if (Parameters.OptionsArticle != null) {
					Parameters.OptionsArticle.clear();
				}
				if (Parameters.ModifiersArticle != null) {
					Parameters.ModifiersArticle.clear();
				}

				_handler.postDelayed(_runnable, _waitMiliSeconds);

				resultFunc.ResultOk();
			}
		}
		// Clears the weighed prices on every path so the next article does not inherit them; the
		// online callback clears them again when the reply arrives.
		_priceKg = 0;
		_priceLt = 0;
    }

    /**
     * Builds fresh modifier objects from Parameters.ModifiersArticle, each tagged with idLine; a
     * null list gives an empty result.
     */
    private ArrayList<FreezeSalesOrderLineModifier> UpdateModifiers(int idLine) {
    	ArrayList<FreezeSalesOrderLineModifier> rmod = new ArrayList<FreezeSalesOrderLineModifier>();
        if (Parameters.ModifiersArticle != null) {
			for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {
        		FreezeSalesOrderLineModifier mod = new FreezeSalesOrderLineModifier();
        		mod.IdLine = idLine;
        		mod.Modifier = Parameters.ModifiersArticle.get(i).Modifier;
        		mod.Description = Parameters.ModifiersArticle.get(i).Description;
        		mod.UseWithWithout = Parameters.ModifiersArticle.get(i).UseWithWithout;
        		mod.IsWith = Parameters.ModifiersArticle.get(i).IsWith;
        		rmod.add(mod);
        	}
		}
        return rmod;
    }

    /**
     * Builds fresh option objects from Parameters.OptionsArticle, numbered by index and tagged
     * with idLine; callers need that list to be non-null.
     */
    private ArrayList<FreezeSalesOrderLineOption> UpdateOptions(int idLine) {
    	ArrayList<FreezeSalesOrderLineOption> rop = new ArrayList<FreezeSalesOrderLineOption>();
        for (int i = 0; i < Parameters.OptionsArticle.size(); i++) {
        	FreezeSalesOrderLineOption op = new FreezeSalesOrderLineOption();
        	op.IdLine = idLine;
        	op.Number = i;
        	op.Article = Parameters.OptionsArticle.get(i).Article;
        	op.Description = Parameters.OptionsArticle.get(i).Description;
        	op.Price = Parameters.OptionsArticle.get(i).Price;
        	op.tariff = Parameters.OptionsArticle.get(i).tariff;
        	rop.add(op);
    	}
        return rop;
    }

    /**
     * Pays only when the order has lines; lines with weight 0 need a yes first, and answering no
     * leaves _pressed to the timer.
     */
    private void AskMakePayment() {
		if (AndroidOperations.OrderData.SaleLines.size() > 0) {
			// Puede ser que debamos pedir cuenta con peso 0 porque hay lineas
			if (AndroidOperations.OrderData.HasWeight0Lines()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ShowRegisterAct.this);
				builder.setIcon(R.drawable.ic_dialog_icon);
				builder.setTitle(R.string.Warning);
				builder.setMessage(R.string.AskPayWeight0);
				builder.setCancelable(false); 
				builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {  
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	MakePayment();
				    }  
				});  	
				builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {  
				    public void onClick(DialogInterface dialog, int whichButton) {
				    }              
				}); 
				builder.show();
			} else {
				MakePayment();
			}
		}
	}

    /**
     * Either opens the payment method screen (request 5, whose OK finishes the register) or runs
     * the payment step directly and releases _pressed when it reports back.
     */
    private void MakePayment() {
		if (Parameters.UsePaymentMethods == true) {
			Intent i = new Intent(this, SelectPaymentAct.class);
			i.putExtra("screenHotel", _screenHotel);
			startActivityForResult(i, 5);
        } else {
        	AndroidOperations.ResultInterface resultFunc = new AndroidOperations.ResultInterface() {
                @Override
                public void ResultOk() {
                	_pressed = false;
                }
            };
        	_andOP.MakeActionPaymentStep1(this, resultFunc, _screenHotel);
        }
	}

    /**
     * Binds the adapter and selects the first line when there is one.
     */
    private void LoadOrderGrid() {
    	_registerLines.setAdapter(m_adapter);
		_registerLines.buildDrawingCache();
		if (m_adapter.getSize() > 0) {
			m_adapter.setSelectedPosition(0);		
			_registerLines.setSelection(0);
		}
        // A tap only moves the selection; actions read it later through m_adapter.getPosition().
        _registerLines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// The adapter's selected position, not the list's, is the current line.
        		m_adapter.setSelectedPosition(position);		
        	}
        });
        // Integramos el menu contextual en la tabla
		_registerLines.setOnLongClickListener(new View.OnLongClickListener() {
		   	@Override
		   	public boolean onLongClick(View view) {
		   		OpenContextMenu(view);
		   		return true;
		   	}
		});

    }

    /**
     * Public wrapper so the long-press handler can open the context menu.
     */
    public void OpenContextMenu(View v) {
    	openContextMenu(v);
    }

    // LLamada al SaleOrder
	private void PrepareSalesOrder() {

		// Loads the order synchronously on the UI thread: the lines from GetFreezeOrder, then the
		// flags and names from GetFreezeOrderState. An empty reply or any exception finishes with
		// result 1.
		AndroidOperations.OrderData.SaleLines = new ArrayList<FreezeSalesOrderLine>();
		AndroidOperations.HasLends = false;
		AndroidOperations.HasPrepays = false;
				
		// Lend and prepay flags were reset above so a failed load leaves them false.
		OkHttpStuff okhttp = new OkHttpStuff(Parameters.WcfUrl);
		Map<String,String> params = new HashMap<String, String>();
		params.put("deviceid", AndroidOperations.DeviceID);
		params.put("orderType", String.valueOf(AndroidOperations.OrderType));
		// Rooms send LineNumberRoom as the table number; tables and customers send CurrentTable.
		if (AndroidOperations.OrderType != 5) {
			params.put("tableNumber", String.valueOf(AndroidOperations.CurrentTable));
		} else {
			params.put("tableNumber", String.valueOf(AndroidOperations.LineNumberRoom));
		}
		params.put("suborderNumber", String.valueOf(AndroidOperations.CurrentTableSubOrder));
		params.put("customer", String.valueOf(AndroidOperations.CurrentCustomer));
		params.put("customerEstablishment", String.valueOf(AndroidOperations.CurrentCustomerEstablishment));
		// Customer orders are priced with the customer's tariff, all others with the table's.
		if (AndroidOperations.OrderType == 1) {
			params.put("tariff", String.valueOf(AndroidOperations.CurrentCustomerTariff));
		} else {
			params.put("tariff", String.valueOf(AndroidOperations.CurrentTableTariff));
		}
		try {
			String result = okhttp.syncGet("GetFreezeOrder/",params);
			// An empty reply means the server could not serve the order.
			if (result == null || result.equals("")) {
				AndroidOperations.AppendLog("Restarting from PrepareSalesOrder_1");
				setResult(Activity.RESULT_FIRST_USER);
				finish();
				return;
			}

			// Desearilizar lineas de la orden
			Type listType = new TypeToken<List<FreezeSalesOrderLine>>(){}.getType();
			Gson gson = new Gson();
			// The reply is a JSON array of lines, each copied into the new SaleLines list.
			List<FreezeSalesOrderLine> lines = gson.fromJson(result, listType);
			for (FreezeSalesOrderLine line : lines) {
				AndroidOperations.OrderData.SaleLines.add(line);
			}

			// Estado de la orden
			params = new HashMap<String, String>();
			params.put("deviceid", AndroidOperations.DeviceID);
			// The state request identifies the order by device id only.
			result = okhttp.syncGet("GetFreezeOrderState/",params);
			if (result == null || result.equals("")) {
				AndroidOperations.AppendLog("Restarting from PrepareSalesOrder_2");
				setResult(Activity.RESULT_FIRST_USER);
				finish();
				return;
			}
			// Table name, diner count and official tip from the server override the local values.
			FreezeSalesOrderState orderState = gson.fromJson(result, FreezeSalesOrderState.class);
			AndroidOperations.HasLends = orderState.HasLends;
			AndroidOperations.HasPrepays = orderState.HasPrepays;
			AndroidOperations.TableName = orderState.TableName;
			AndroidOperations.OrderData.TableMembers = orderState.TableMembers;
			AndroidOperations.OrderData.ApplyOfficialTip = orderState.ApplyOfficialTip;

		} catch (final Exception ex) {
			AndroidOperations.AppendLog("PrepareSalesOrder:" + ex.getMessage());
			setResult(Activity.RESULT_FIRST_USER);
			finish();
			return;
		}

		// A new sale first asks for diners (not for customer orders); otherwise, if configured, it
		// asks for the table name; request 2 may still ask for the name afterwards.
		if (_newSale && Parameters.TCRequestTableMember && AndroidOperations.OrderType != 1) {
			AskTableMembers(true);
		} else if (_newSale && Parameters.TCRequestTableName) {
			AskTableName();
		}

	}

	/**
	 * Opens the diner count screen as request 2; newSale true adds default articles there, false
	 * adjusts existing default lines.
	 */
	public void AskTableMembers(boolean newSale) {
	    Intent i = new Intent(this, AskTableMembersAct.class);
		i.putExtra("newsale", newSale);
		startActivityForResult(i, 2);
	}

	/**
	 * Opens the table name screen as request 16.
	 */
	public void AskTableName() {
		Intent i = new Intent(this, AskTableNameAct.class);
		startActivityForResult(i, 16);
	}

    /**
     * Inflates the options menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Rebuilds _andOP on this activity, then dispatches the menu entries; Back only closes the
     * menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        _andOP = new AndroidOperations(this);
        switch (item.getItemId()){
            case R.id.regOpt1CancelSale:{
                removeSale_Step1();
                return true;
            }
            case R.id.regOpt5ChangeSale:{
                AskDoChangeTableSale();
                return true;
            }
            case R.id.regOpt6DinersNums:{
                AskTableMembers(false);
                return true;
            }
            case R.id.regOpt8SubOrder:{
               AskCreateSubOrder();
                return true;
            }
            case R.id.regOpt9Fax:{
                AskFaxPrinter();
                return true;
            }
            case R.id.regOpt10KitchenMessage:{
                AskKitchenMessage();
                return true;
            }
            case R.id.regOpt11Back:{
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only a menu header (Menu > 0 and not MenuPart) can be edited; ShowMenu receives its IdLine
     * so request 9 treats the result as an edit.
     */
    private void AskMenu(){
        if(_registerLines.getItemAtPosition(m_adapter.getPosition()) == null){
            return;
        }
        FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
        if ((line.Menu > 0) && !line.MenuPart) {
            ItemDataNode itemNode = Parameters.ItemNormal.GetArticle(line.Article);
            ShowMenu(line.IdLine, itemNode, line.Quantity);
        } else {
            _andOP.ShowMessage(this, getString(R.string.EditMenuTitle), getString(R.string.EditMenuTitleError));
        }
    }

    /**
     * Request 24 is not handled in onActivityResult, so only a result of 1 from the fax screen has
     * an effect.
     */
    private void AskFaxPrinter(){
        Intent i = new Intent(ShowRegisterAct.this, FaxPrinterAct.class);
        // Request code 24 is the fax's own; 12 is the pieces dialog's.
        startActivityForResult(i, 24);
    }

    /**
     * Opens the recover-sale screen; request 15 reloads the lines when it returns OK.
     */
    private void AskSaleNumber(){
        Intent i = new Intent(ShowRegisterAct.this, RecoverSaleAct.class);
        startActivityForResult(i, 15);
    }

    /**
     * When online, a reported availability problem stops it; the IsLite reply then decides whether
     * the message screen opens.
     */
    private void AskKitchenMessage(){
        if(!Parameters.ModeOffline){
            try{
                String res = _wcf.CheckAvailability(5000);
                if(res != null && res.length() > 0){
                    _andOP.ShowMessage(this, getString(R.string.Warning) + ":",res);
                    return;
                }
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }

        // The reply is a boolean: false opens the message screen as request 11, true shows the
        // license notice on the UI thread.
        OkHttpStuff.CallbackResult cr = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String r, Object data) {
                boolean lic = new Gson().fromJson(r, boolean.class);
                if(!lic){
                    Intent i = new Intent(ShowRegisterAct.this, KitchenMessageAct.class);
                    startActivityForResult(i, 11);
                } else {
                    runOnUiThread(() -> _andOP.ShowMessage(ShowRegisterAct.this,
                            getString(R.string.LicenseTitle), getString(R.string.LicenseDescription)));
                }
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                ShowRegisterAct.this.setResult(1);
                ShowRegisterAct.this.finish();
            }
        };
        // The reply arrives in cr, not in the return value.
        _wcf.IsLite(cr, ShowRegisterAct.this);
    }

    /**
     * Opens modifiers for the selected line. A menu header is refused, a menu part is looked up in
     * its menu's articles (rebuilt from the header's MenuLines offline, fetched online), and a
     * plain line in the normal catalog.
     */
    private void AskModifiers() {
        // An out-of-range or empty selection only shows a toast.
        if ((m_adapter.getPosition() >= m_adapter.getCount()) || (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null)) {
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        } else {
            if(_registerLines.getItemAtPosition(m_adapter.getPosition()) == null){
                return;
            }
            final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
            if ((line.Menu > 0) && !line.MenuPart) {
                _andOP.ShowMessage(this, getString(R.string.EditModifiers), getString(R.string.EditModifiersMenu));
            } else if (line.Menu > 0) {
                // Find the header line of the menu this part belongs to
                FreezeSalesOrderLine menuHeader = null;
                // The header is the first line with the same Menu number that is not a MenuPart;
                // StartMenuTransaction receives its IdLine.
                for (int i = 0; i < _registerLines.getCount(); i++) {
                    FreezeSalesOrderLine menuLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(i);
                    if (menuLine.Menu == line.Menu && !menuLine.MenuPart) {
                        AndroidOperations.StartMenuTransaction(menuLine.IdLine);
                        menuHeader = menuLine;
                        break;
                    }
                }
                if (menuHeader != null) {
                    if (Parameters.ModeOffline) {
                        try {
                            // Offline, the menu catalog is built from the header article's
                            // MenuLines.
                            Parameters.ItemMenu = new Item(Arrays.asList(Parameters.ItemNormal.GetArticle(menuHeader.Article).MenuLines));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ItemDataNode nodeItem = Parameters.ItemMenu.GetArticle(line.Article);
                        AskModifiers_Step2(nodeItem, line, true);
                    } else {
                        OkHttpStuff.CallbackResult cr = new OkHttpStuff.CallbackResult() {
                            @Override
                            public void CallbackOk(String response, Object data) {
                                Type t = new TypeToken<List<ItemDataNode>>() {
                                }.getType();
                                // Online, the menu's articles come from the server and
                                // AndroidOperations.getOptModInfo receives them before
                                // Parameters.ItemMenu is rebuilt.
                                final List<ItemDataNode> list = new Gson().fromJson(response, t);
                                AndroidOperations.getOptModInfo(list);
                                try {
                                    Parameters.ItemMenu = new Item(list);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The screen must be opened from the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ItemDataNode nodeItem = Parameters.ItemMenu.GetArticle(line.Article);
                                        AskModifiers_Step2(nodeItem, line, true);
                                    }
                                });
                            }

                            @Override
                            public void CallbackFailure() {
                                AndroidOperations.AppendLog("ShowRegisterAct: AskModifiers - DISCONNECT");
                            }
                        };
                        _wcf.GetMenuArticles(menuHeader.Article, cr, this);
                    }
                }
            } else {
                // Plain lines use the normal catalog directly, with fromMenu false.
                AskModifiers_Step2(Parameters.ItemNormal.GetArticle(line.Article), line, false);
            }
        }
    }

    /**
     * Opens the modifiers screen for an existing line; request 7 later applies the result to the
     * line at the adapter position.
     */
    private void AskModifiers_Step2(ItemDataNode node, FreezeSalesOrderLine line, boolean fromMenu) {
        Intent intent = new Intent(this, ModifiersSelectAct.class);
        // A minimal node with the article number is enough for request 7, which only needs
        // _selectedItem non-null and its Number.
        _selectedItem = new ItemDataNode();
        _selectedItem.Number = line.Article;
        intent.putExtra("idLine", line.IdLine);
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("articlename", line.Description);
        intent.putExtra("fromMenu", fromMenu);
        if(node != null){
            intent.putExtra("mandatoryModifiers", node.NumMandatoryModifiers);
        }
        // The line's current modifiers are sent as two parallel lists, numbers and descriptions.
        ArrayList<Integer> numbers = new ArrayList<>();
        ArrayList<String> desc = new ArrayList<>();
        for(FreezeSalesOrderLineModifier mod : line.Modifiers){
            numbers.add(mod.Modifier);
            desc.add(mod.Description);
        }
        intent.putExtra("lineModifiersNumber", numbers);
        intent.putExtra("lineModifiersDesc", desc);
        // A new empty shared list replaces the old one; request 7 builds the line's modifiers from
        // what it holds when the screen returns.
        Parameters.ModifiersArticle = new ArrayList<>();
        startActivityForResult(intent, 7);
    }

    /**
     * Same routing as AskModifiers, for optionals: header refused, menu part looked up through its
     * menu, plain line through the normal catalog.
     */
    private void AskOptions() {
        if ((m_adapter.getPosition() >= m_adapter.getCount()) || (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null)) {
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        } else {
            if(_registerLines.getItemAtPosition(m_adapter.getPosition()) == null){
                return;
            }

            final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
            if ((line.Menu > 0) && !line.MenuPart) {
                _andOP.ShowMessage(this, getString(R.string.EditOptionals), getString(R.string.EditOptionalsMenu));
            } else if (line.Menu > 0) {
                // Find the header line of the menu this part belongs to
                FreezeSalesOrderLine menuHeader = null;
                for (int i = 0; i < _registerLines.getCount(); i++) {
                    FreezeSalesOrderLine menuLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(i);
                    if (menuLine.Menu == line.Menu && !menuLine.MenuPart) {
                        AndroidOperations.StartMenuTransaction(menuLine.IdLine);
                        menuHeader = menuLine;
                        break;
                    }
                }

                if (menuHeader != null) {
                    if (Parameters.ModeOffline) {
                        try {
                            Parameters.ItemMenu = new Item(Arrays.asList(Parameters.ItemNormal.GetArticle(menuHeader.Article).MenuLines));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ItemDataNode nodeItem = Parameters.ItemMenu.GetArticle(line.Article);
                        AskOptions_Step2(nodeItem, line, true);
                    } else {
                        OkHttpStuff.CallbackResult cr = new OkHttpStuff.CallbackResult() {
                            @Override
                            public void CallbackOk(String response, Object data) {
                                Type t = new TypeToken<List<ItemDataNode>>() {
                                }.getType();
                                final List<ItemDataNode> list = new Gson().fromJson(response, t);
                                AndroidOperations.getOptModInfo(list);
                                try {
                                    Parameters.ItemMenu = new Item(list);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                ItemDataNode nodeItem = Parameters.ItemMenu.GetArticle(line.Article);
                                // The lookup runs in the callback; only opening the screen is
                                // moved to the UI thread.
                                ShowRegisterAct.this.runOnUiThread(()-> AskOptions_Step2(nodeItem, line, true));
                            }

                            @Override
                            public void CallbackFailure() {
                                AndroidOperations.AppendLog("ShowRegisterAct: AskOptions - DISCONNECT");
                            }
                        };
                        _wcf.GetMenuArticles(menuHeader.Article, cr, this);
                    }
                }
            } else {
                AskOptions_Step2(Parameters.ItemNormal.GetArticle(line.Article), line, false);
            }
        }
    }

    /**
     * Opens the optionals screen for an existing line, but only when its article has child
     * options; otherwise a message says it has none.
     */
    private void AskOptions_Step2(ItemDataNode node, FreezeSalesOrderLine line, boolean fromMenu) {
        if ((node != null) && (node.ChildOptions != null) && (node.ChildOptions.length != 0)) {
            Intent intent;
            int maxOpts = AndroidOperations.GetNumMaxOptions(node);
            // A maximum of exactly 1 uses the single-choice screen, any other value the
            // multi-choice one.
            if (maxOpts != 1) {
                intent = new Intent(this, MultiOptionalAct.class);
            } else {
                intent = new Intent(this, SingleOptionalAct.class);
            }
            this._selectedItem = new ItemDataNode();
            _selectedItem.Number = line.Article;
            _selectedItem.Price = line.Price;
            _selectedItem.Piece = line.Piece;
            this._selectedItem.NumMaxOptions = maxOpts;
            intent.putExtra("idLine", line.IdLine);
            intent.putExtra("article", _selectedItem.Number);
            intent.putExtra("price", _selectedItem.Price);

            // Strip the options suffix from the description when the line has options
            int indLast = line.Description.lastIndexOf("/ ");
            // Removes the appended options text: "Burger / Cheese" with options becomes "Burger "
            // before the last "/ ".
            String tmpArtDesc = line.Description;
            if(indLast > -1){
                if(line.Options.length > 0){
                    tmpArtDesc = line.Description.substring(0, indLast);
                }
            }
            intent.putExtra("articleDescription", tmpArtDesc);
            intent.putExtra("numMaxOptions", maxOpts);
            intent.putExtra("frommenu", fromMenu);
            intent.putExtra("piece", line.Piece);
            // The shared list is seeded with the line's current options so the screen starts from
            // them.
            if(Parameters.OptionsArticle == null) {
                Parameters.OptionsArticle = new ArrayList<>();
            }
            Parameters.OptionsArticle.clear();
            Parameters.OptionsArticle.addAll(Arrays.asList(line.Options));
            startActivityForResult(intent, 8);
        } else {
            _andOP.ShowMessage(this, getString(R.string.Options), getString(R.string.OptionsNoArticle));
        }
    }

    /**
     * Cancelling a sale needs PER_CANCEL_SALES; refusal does nothing.
     */
    private void removeSale_Step1(){
        AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                RemoveSaleActionStep1();
                _andOP = new AndroidOperations(ShowRegisterAct.this);
            }

            @Override
            public void NotOk() {

            }
        }, TypePermissions.PER_CANCEL_SALES);
    }

    /**
     * First server step of cancelling: Result 0 asks for confirmation, 1 leaves with RESULT_OK,
     * any other value does nothing. Empty replies and exceptions end with result 1.
     */
    private void RemoveSaleActionStep1(){
        OkHttpStuff http = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("deviceid", AndroidOperations.DeviceID);
        String r;
        try{
            r = http.syncGet("CancelSaleStep1/",
                    parameters);
            if(r == null || r.equals("")){
                AndroidOperations.AppendLog("Restarting from RemoveSale Step1");
                ShowRegisterAct.this.setResult(RESULT_FIRST_USER);
                ShowRegisterAct.this.finish();
                return;
            }
            GenericResult result = new Gson().fromJson(r, GenericResult.class);
            if(result.Result == 0){
                RemoveSaleAsk();
            }else if(result.Result == 1){
                ShowRegisterAct.this.setResult(RESULT_OK);
                ShowRegisterAct.this.finish();
            }
        }catch(Exception e){
            AndroidOperations.AppendLog("RemoveSale Step1:" + e.getMessage());
            ShowRegisterAct.this.setResult(RESULT_FIRST_USER);
            ShowRegisterAct.this.finish();
        }
    }

    /**
     * With ECAskCancelTicketReason a reason is picked first (request 17); otherwise step 3 runs
     * with an empty reason.
     */
    private void RemoveSaleActionStep2(){
        if(Parameters.ECAskCancelTicketReason){
            Intent intent = new Intent(ShowRegisterAct.this, PredefinedTextsAct.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, 17);
        }else{
            RemoveSaleActionStep3("");
        }
    }

    /**
     * Second server step; Result 1 leaves with RESULT_OK, other values keep the screen open.
     */
    private void RemoveSaleActionStep3(String reason){
        OkHttpStuff http = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("deviceid", AndroidOperations.DeviceID);
        parameters.put("reason", reason);
        String r;
        try{
            r = http.syncGet("CancelSaleStep2/",
                    parameters);
            if(r == null || r.equals("")){
                AndroidOperations.AppendLog("Restart from RemoveSaleStep2");
                ShowRegisterAct.this.setResult(RESULT_FIRST_USER);
                ShowRegisterAct.this.finish();
                return;
            }
            GenericResult result = new Gson().fromJson(r, GenericResult.class);
            if(result.Result == 1){
                ShowRegisterAct.this.setResult(RESULT_OK);
                finish();
            }
        }catch(Exception e){
            AndroidOperations.AppendLog("RemoveSaleStep2:" + e.getMessage());
            ShowRegisterAct.this.setResult(RESULT_FIRST_USER);
            ShowRegisterAct.this.finish();
        }
    }

    /**
     * Yes continues to the reason or the final step; No does nothing.
     */
    private void RemoveSaleAsk(){
        DialogInterface.OnClickListener ACDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        RemoveSaleActionStep2();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_dialog_icon);
        builder.setMessage(R.string.ShowRegisterAskCancel).
                setPositiveButton(R.string.Yes, ACDialogClickListener).setNegativeButton(R.string.No, ACDialogClickListener).
                setCancelable(false).
                show();
    }

    /**
     * Table transfer needs PER_TABLE_TRANSFER.
     */
    private void AskDoChangeTableSale() {
        AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                DoChangeTableSale_Action();
            }

            @Override
            public void NotOk() {

            }
        }, TypePermissions.PER_TABLE_TRANSFER);
    }

    /**
     * An empty order cannot be transferred; otherwise the transfer screen opens as request 3 after
     * the availability check.
     */
    private void DoChangeTableSale_Action(){
        if (AndroidOperations.OrderData.SaleLines.size() > 0) {
            if (!Parameters.ModeOffline) {
                try {
                    String res = _wcf.CheckAvailability(5000);
                    if (res != null && res.length() > 0) {
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning) + ":", res);
                        return;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Intent i = new Intent(ShowRegisterAct.this, TableTransferAct.class);
            startActivityForResult(i, 3);
        } else {
            _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.EmptyLines));
        }
    }

    /**
     * Removes the selected line, subject to permissions. Menu parts cannot be removed alone. A
     * kitchen-printed line needs PER_DELETE_LINE, plus PER_CANCEL_SALES when it is the only such
     * line, plus PER_DELETE_LINE_AFTERTICKET when its ticket was printed.
     */
    private void AskRemoveLine(){
        // The selection must be inside the list and hold a line.
        if ((m_adapter.getPosition() < m_adapter.getCount()) && (_registerLines.getItemAtPosition(m_adapter.getPosition()) != null)) {
            final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
            if(line.MenuPart){
                Toast.makeText(this, R.string.CannotEditMenuPart, Toast.LENGTH_LONG).show();
                this._pressed = false;
                return;
            }
            // Captured before any edit so the confirmation dialog can restore it.
            final double qtyOriginal = line.Quantity;

            _screenDelete = false;
            // Lines not yet sent to the kitchen skip every permission check.
            if(line.PrintedInKitchen){
                AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
                    @Override
                    public void Ok() {
                        // The count leaves out menu parts; a count of 1 means this line is the
                        // last kitchen-printed one, and cancel-sale rights are needed to remove
                        // it.
                        if(m_adapter.getCountNoMenuPartsAndPrintedInKitchen() == 1){
                            AndroidOperations.PermissionResult fnc = new AndroidOperations.PermissionResult() {
                                @Override
                                public void Ok() {
                                    if(line.Printed){
                                        AndroidOperations.PermissionResult fnc = new AndroidOperations.PermissionResult() {
                                            @Override
                                            public void Ok() {
                                                // A single unit goes straight to confirmation;
                                                // larger quantities open the quantity screen in
                                                // delete mode to choose how many.
                                                if(line.Quantity == 1){
                                                    RemoveLineAction(line.Quantity, qtyOriginal);
                                                }else if(line.Quantity > 1) {
                                                    _pressed = false;
                                                    _screenDelete = true;
                                                    EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
                                                }
                                            }

                                            @Override
                                            public void NotOk() {

                                            }
                                        };
                                        AndroidOperations.CheckPermission(ShowRegisterAct.this, fnc, TypePermissions.PER_DELETE_LINE_AFTERTICKET);
                                    }else{
                                        if(line.Quantity == 1){
                                            RemoveLineAction(line.Quantity, qtyOriginal);
                                        }else if(line.Quantity > 1) {
                                            _pressed = false;
                                            _screenDelete = true;
                                            EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
                                        }
                                    }
                                }

                                @Override
                                public void NotOk() {

                                }
                            };
                            AndroidOperations.CheckPermission(ShowRegisterAct.this, fnc, TypePermissions.PER_CANCEL_SALES);
                        }else{
                            if(line.Printed){
                                AndroidOperations.PermissionResult fnc = new AndroidOperations.PermissionResult() {
                                    @Override
                                    public void Ok() {
                                        if(line.Quantity == 1){
                                            RemoveLineAction(line.Quantity, qtyOriginal);
                                        }else if(line.Quantity > 1) {
                                            _pressed = false;
                                            _screenDelete = true;
                                            EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
                                        }
                                    }

                                    @Override
                                    public void NotOk() {

                                    }
                                };
                                AndroidOperations.CheckPermission(ShowRegisterAct.this, fnc, TypePermissions.PER_DELETE_LINE_AFTERTICKET);
                            }else{
                                if(line.Quantity == 1){
                                    RemoveLineAction(line.Quantity, qtyOriginal);
                                }else if(line.Quantity > 1) {
                                    _pressed = false;
                                    _screenDelete = true;
                                    EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
                                }
                            }
                        }
                    }

                    @Override
                    public void NotOk() {

                    }
                }, TypePermissions.PER_DELETE_LINE);
            }else{
                // Without kitchen printing, any quantity other than 1 opens the quantity screen in
                // delete mode.
                if(line.Quantity == 1){
                    RemoveLineAction(line.Quantity, qtyOriginal);
                }else{
                    _pressed = false;
                    _screenDelete = true;
                    EditAmount((FreezeSalesOrderLine)_registerLines.getItemAtPosition(m_adapter.getPosition()));
                }
            }
        } else {
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Asks for confirmation: yes deletes qtyToDelete of the selected line through
	 * RemoveLineActionStep2, no puts qtyOriginal back.
	 */
	private void RemoveLineAction(final double qtyToDelete, final double qtyOriginal) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Remove Line
						FreezeSalesOrderLine line1;
						// The deletion itself reads the selected line again inside step 2.
						line1 = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
						RemoveLineActionStep2(qtyToDelete, qtyOriginal);
						_screenDelete = false; // Reset this value
						break;

					// No releases _pressed and restores the selected line to its quantity before
					// the edit.
					case DialogInterface.BUTTON_NEGATIVE:
						_pressed = false;
						FreezeSalesOrderLine line;
						line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
						line.Quantity = qtyOriginal; // Put back the amount
						SetCurrentLine( Parameters.QuantityFormat.format(line.Quantity) + " " + line.Description);
						// In delete mode a menu line takes _quantity, the amount saved when the
						// quantity screen opened, and online that value is sent to the server too.
						if (_screenDelete) { // Check delete from list override
							FreezeSalesOrderLine line2;
							line2 = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
							if (line2.Menu > 0){
								line2.Quantity = _quantity;
								m_adapter.notifyDataSetChanged();
							}
							_screenDelete = false; // Reset this value
							// Send the kept quantity to the server
							if (!Parameters.ModeOffline) {
								final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
									@Override
									public void CallbackFailure() {
										AndroidOperations.AppendLog("ShowRegisterAct:ChangeQuantity - DISCONNECT");
										setResult(Activity.RESULT_FIRST_USER); finish();
									}

									@Override
									public void CallbackOk(String responseFromServer, Object data) {
									}
								};
								// Sends the kept quantity; a connection failure ends the screen
								// with result 1.
								_wcf.ChangeQuantity(line2.IdLine, _quantity, callback, ShowRegisterAct.this);
							}
						}
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_dialog_icon);
		builder.setMessage(R.string.ShowRegisterAskModifyLine).setPositiveButton(R.string.Yes, dialogClickListener)
				.setNegativeButton(R.string.No, dialogClickListener).setCancelable(false).show();
	}

	/**
	 * Offline, the quantities are applied locally; online, the deletion goes to the server, after
	 * a reason screen when the line was sent to the kitchen and ECAskDeleteOrderLineReason is set.
	 */
	private void RemoveLineActionStep2(final double qtyToDelete, final double qtyOriginal) {
		if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) {
			_pressed = false;
		} else {
			FreezeSalesOrderLine lineToDelete = (FreezeSalesOrderLine) _registerLines
					.getItemAtPosition(m_adapter.getPosition());
			if (Parameters.ModeOffline) {
				double amt = 0;
				// What remains is original minus deleted: 3 minus 1 leaves 2 on the line, and 3
				// minus 3 removes it.
				if (lineToDelete.Quantity != 0) {
					amt = qtyOriginal - qtyToDelete;
				}
				if (amt == 0) {
					// Removing a menu header removes its whole menu through RemoveMenu.
					if (lineToDelete.Menu>0){
						m_adapter.RemoveMenu(lineToDelete.Menu);
					}else{
						m_adapter.remove(lineToDelete);
					}
				} else {
					lineToDelete.Quantity = amt;
				}
				m_adapter.notifyDataSetChanged();
				if (qtyOriginal - qtyToDelete == 0) {
					SetCurrentLine("");
				}
				GetOrderTotal();
				_pressed = false;
			} else {
				// State is saved in fields because request 18 completes the deletion.
				if (Parameters.ECAskDeleteOrderLineReason && lineToDelete.PrintedInKitchen){
					_lineToDelete = lineToDelete;
					_qtyToDelete = qtyToDelete;
					_qtyOriginal = qtyOriginal;
					Intent textSelect = new Intent(this, PredefinedTextsAct.class);
					textSelect.putExtra("type", 1); // group of texts 1
					startActivityForResult(textSelect, 18);
				}else {
					// No reason needed; the deletion is sent with an empty one.
					RemoveLineActionStep3(lineToDelete, "", qtyToDelete, qtyOriginal);
				}
			}
		}
	}

	/**
	 * Deletes amountToDelete of a line on the server, then updates the list, total and stock count
	 * on the UI thread; qtyOriginal decides whether the row disappears.
	 */
	private void RemoveLineActionStep3(FreezeSalesOrderLine objectToDelete, String reason, double amountToDelete, double qtyOriginal){
		final FreezeSalesOrderLine lineToDelete = objectToDelete;
		final double qtyToDelete = amountToDelete;
		final double qtyTotal = qtyOriginal;
		
		final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
			@Override
			public void CallbackFailure() {
				AndroidOperations.AppendLog("ShowRegisterAct:DeleteLine - DISCONNECT");
				setResult(Activity.RESULT_FIRST_USER); finish();
			}

			@Override
			public void CallbackOk(String responseFromServer, Object data) {
				// Empty reply ends with result 1.
				if ((responseFromServer == null) || responseFromServer.equals("")) {
					AndroidOperations.AppendLog("Restarting from RemoveLineActionStep2");
					setResult(1); finish();
					return;
				}
				GenericResult gr = new Gson().fromJson(responseFromServer, GenericResult.class);
				if (!gr.SerialIdOk) {
					setResult(1); finish();
				}

				runOnUiThread(()-> {
					// Same rule as offline: the row goes only when nothing remains.
					double amt = 0;
					if (lineToDelete.Quantity != 0) {
						amt = qtyTotal - qtyToDelete;
					}
					if (amt == 0) {
						if (lineToDelete.Menu > 0) {
							m_adapter.RemoveMenu(lineToDelete.Menu);
						} else {
							m_adapter.remove(lineToDelete);
						}

						SetCurrentLine("");
					}

					m_adapter.notifyDataSetChanged();
					GetOrderTotal();

					// If stock taking is active, then update amount
					ItemDataNode id = Parameters.ItemNormal.GetArticle(lineToDelete.Article);

					// Stock is returned only for lines not yet in the kitchen: deleting 2 pieces
					// with discount 0.5 returns 1 to SoldAmount, and Forbidden is recomputed.
					if (id != null && id.SalesCount > 0 && !lineToDelete.PrintedInKitchen) {
						double soldQty = qtyToDelete;
						if (lineToDelete.PieceDiscount > 0)
							soldQty = soldQty * lineToDelete.PieceDiscount;
						id.SoldAmount -= soldQty;
						id.Forbidden = id.SoldAmount >= id.SalesCount;
						((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
					}
					_pressed = false;
				});
			}
		};
		
		// The line's IdLine, the reason and the deleted amount go to DeleteLine.
		_wcf.DeleteLine(lineToDelete.IdLine, reason, qtyToDelete, callback, ShowRegisterAct.this);
	}

	/**
	 * Toggles the invitation of the selected line; inviting needs PER_INVITE_LINE, removing an
	 * invitation does not.
	 */
	private void MakeInvite() {
		if (_pressed) { // Avoid double (or triple) click
			return;
		}
		_pressed = true;
		final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
		if (!line.Invited) {
			AndroidOperations.PermissionResult pres = new AndroidOperations.PermissionResult() {
				@Override
				public void Ok() {
					MakeInvite_Action();
				}

				@Override
				public void NotOk() {
				}
			};
			AndroidOperations.CheckPermission(ShowRegisterAct.this, pres, TypePermissions.PER_INVITE_LINE);
		} else {
			MakeInvite_Action();
		}
		// The flag is cleared before returning; MakeInvite_Action sets it again while it works.
		_pressed = false;
	}

	/**
	 * Flips Invited on the selected line. Offline it changes locally; online it goes to the
	 * server, after a reason screen (request 19) when inviting and ECAskInviteReason is set.
	 */
	private void MakeInvite_Action() {
		_pressed = true;
		if (_registerLines.getItemAtPosition(m_adapter.getPosition()) != null) {
			FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines
					.getItemAtPosition(m_adapter.getPosition());
			boolean invited = !line.Invited;
			if (Parameters.ModeOffline) {
				// A menu header changes the invitation of its whole menu through ChangeInvitation.
				if (line.Menu>0 && !line.MenuPart){
					m_adapter.ChangeInvitation(line.Menu, invited);
				}else{
					line.Invited = invited;
				}
				m_adapter.notifyDataSetChanged();
				_pressed = false;
				GetOrderTotal();
				return;
			}else {
				if (Parameters.ECAskInviteReason && invited) {
					_lineToDelete = line;
					_isInvited = invited;
					Intent textSelect = new Intent(this, PredefinedTextsAct.class);
					textSelect.putExtra("type", 2); // group of texts 2
					startActivityForResult(textSelect, 19);
				}else {
					MakeInvite_Action2(line, invited, "");
				}
			}
		}
	}

	/**
	 * Sends the invitation change; on reply, the line (or its menu) is updated and the total
	 * refreshed on the UI thread.
	 */
	private void MakeInvite_Action2(final FreezeSalesOrderLine line, final boolean isInvited, final String reason) {
		final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
			@Override
			public void CallbackFailure() {
				AndroidOperations.AppendLog("ShowRegisterAct:AskCreateSubOrder - DISCONNECT");
				setResult(Activity.RESULT_FIRST_USER); finish();
			}
			
			@Override
			public void CallbackOk(String responseFromServer, Object data) {
				if ((responseFromServer == null) || responseFromServer.equals("")) {
					AndroidOperations.AppendLog("Restarting from MakeInvite_Action");
					setResult(1); finish();
					return;
				}
				GenericResult gr = new Gson().fromJson(responseFromServer, GenericResult.class);
				if (!gr.SerialIdOk) {
					setResult(1); finish();
				}
				if (line.Menu>0 && !line.MenuPart){
					m_adapter.ChangeInvitation(line.Menu, isInvited);
				}else{
					line.Invited = isInvited;
				}
				
				ShowRegisterAct.this.runOnUiThread(() -> {
					m_adapter.notifyDataSetChanged();
					_pressed = false;
					GetOrderTotal();
				});
			}
		};
		// A fresh WcfOperations sends IdLine, state and reason.
		new WcfOperations().LineInvite(line.IdLine, isInvited, callback, ShowRegisterAct.this, reason);
	}

	/**
	 * Sub-orders need lines, PER_CREATE_SUBORDER and a yes in the confirmation dialog.
	 */
	private void AskCreateSubOrder() {
		if (AndroidOperations.OrderData.SaleLines.size() > 0) {
			AndroidOperations.PermissionResult pres = new AndroidOperations.PermissionResult() {
				@Override
				public void Ok() {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									// Create Sub Order
									AskCreateSubOrder_Action();
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(ShowRegisterAct.this);
					builder.setIcon(R.drawable.ic_dialog_icon);
					builder.setMessage(R.string.ShowRegisterAskCreateSubOrder).setPositiveButton(R.string.Yes, dialogClickListener)
							.setNegativeButton(R.string.No, dialogClickListener).setCancelable(false).show();
				}

				@Override
				public void NotOk() {
				}
			};
			AndroidOperations.CheckPermission(ShowRegisterAct.this, pres, TypePermissions.PER_CREATE_SUBORDER);
		}
	}

	/**
	 * Sends the order with the first wcf_MakeSend flag true; a valid reply stores the new
	 * sub-order number and leaves with RESULT_OK.
	 */
	private void AskCreateSubOrder_Action() {
		// Check availability of the service
		if (!Parameters.ModeOffline) {
			try {
				String err = _wcf.CheckAvailability(5000);
				if ((err != null) && (err.length() > 0)) {
					_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning) + ":", err);
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
			@Override
			public void CallbackFailure() {
				AndroidOperations.AppendLog("ShowRegisterAct:AskCreateSubOrder - DISCONNECT");
				setResult(Activity.RESULT_FIRST_USER); finish();
			}

			@Override
			public void CallbackOk(String responseFromServer, Object data) {
				if ((responseFromServer == null) || responseFromServer.equals("")) {
					setResult(1); finish(); return;
				}
				
				// SerialIdOk false or Value -1 marks the serial as bad and leaves with result 1.
				GenericResultInt gr = new Gson().fromJson(responseFromServer, GenericResultInt.class);
				if (!gr.SerialIdOk || (gr.Value == -1)) {
					Parameters.SerialOk = false;
					setResult(1); finish(); return;
				} else {
					AndroidOperations.CreateNewSubOrderNumber = gr.Value;
					setResult(Activity.RESULT_OK); finish();
				}
			}
		};
		new WcfOperations().wcf_MakeSend(true, true, AndroidOperations.OrderData.ApplyOfficialTip, callback, this);	
	}

	private void GetOrderTotal() {
		// The server computes the total when online and VAT is not included; otherwise it is
		// summed locally.
		if (!Parameters.ModeOffline && !Parameters.VatIncluded) {
			// Call to the server to retrieve the total amount
			OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
				@Override
				public void CallbackFailure() {
					AndroidOperations.AppendLog("ShowRegisterAct - (GetOrderTotal) DISCONNECT");
					setResult(Activity.RESULT_FIRST_USER); finish();
				}

				@Override
				public void CallbackOk(String responseFromServer, Object data) {
					if ((responseFromServer == null) || responseFromServer.equals("")) {
						setResult(1); finish();
						return;
					}
					GenericResultDouble gr = new Gson().fromJson(responseFromServer, GenericResultDouble.class);
					if (!gr.SerialIdOk) {
						Parameters.SerialOk = false;
						setResult(1); finish();
					} else {
						final double total = gr.Value;
						_total = total;
						runOnUiThread(()-> _txtTotal.setText(Parameters.CurrentCurrencySymbol + " "
								+ Parameters.MoneyFormatNoSymbol.format(total)));
					}
				}
			};

			// The request is started through MainActivity's UI thread, and the reply updates
			// _total and the label.
			MainActivity.getInstance().runOnUiThread(()-> {
				new WcfOperations().GetOrderTotal(callback, ShowRegisterAct.this);
			});
		}else{
			// Local sum over lines that are not invited: price times quantity plus quantity times
			// each option price.
			double t = 0;
			for (int i = 0; i < m_adapter.getCount(); i++) {
				FreezeSalesOrderLine l = m_adapter.getItem(i);
				if (!l.Invited) {
					// Example: 2 at 3.00 with a 0.50 option gives 6.00 + 1.00 = 7.00.
					t += (l.Price * l.Quantity);
					if (l.Options != null) {
						for (FreezeSalesOrderLineOption o : l.Options) {
							t += (l.Quantity * o.Price);
						}
					}
				}
			}
			_total = t;
			final double finalTotal = t;
			runOnUiThread(()-> _txtTotal.setText(Parameters.CurrentCurrencySymbol + " "
					+ Parameters.MoneyFormatNoSymbol.format(finalTotal)));
		}
	}

	/**
	 * Opens the right screen to change a line's amount: kg (request 21), litre (23) or quantity
	 * (0); menu parts and kg prices from a balance are refused.
	 */
	public void EditAmount(FreezeSalesOrderLine objectToEdit) {
		if (_pressed) { // Avoid double (or triple) click
			return;
		}
		_editArticleKg = false;
		_editArticleLt = false;
		_pressed = true;
		// The timer releases _pressed if the opened screen never returns.
		_timerPressed.start();

		final FreezeSalesOrderLine lineToChange = objectToEdit;
		if (lineToChange != null) {

			ItemDataNode id = Parameters.ItemNormal.GetArticle(lineToChange.Article);
			if (lineToChange.MenuPart) {
				Toast.makeText(this, R.string.CannotEditMenuPart, Toast.LENGTH_LONG).show();
				_pressed = false;
				return;
			}
			// Per-kg articles edit the weight, unless the price comes from a balance.
			if (id != null && id.PricePerKg) {
				if (id.PriceFromBalance) {
					Toast.makeText(this, R.string.PriceFromBalance, Toast.LENGTH_LONG).show();
					_pressed = false;
					return;
				} else { // Launch activity to choose the kilograms
					Intent askKg = new Intent(this, AskKilogramSelectAct.class);
					_selectedItem = id.clone();
					_editArticleKg = true;
					startActivityForResult(askKg, 21);
				}
			} else if (id != null && id.PricePerLt) {
				// Per-litre articles edit the litres.
				Intent askLt = new Intent(this, AskLitreSelectAct.class);
				_selectedItem = id.clone();
				_editArticleLt = true;
				startActivityForResult(askLt, 23);
			} else {
				Intent askQty = new Intent(this, AskQuantityAct.class);
				askQty.putExtra("quantity", lineToChange.Quantity);
				askQty.putExtra("printed", lineToChange.Printed);
				askQty.putExtra("printedInKitchen", lineToChange.PrintedInKitchen);
				// The delete flag tells the quantity screen whether it is choosing an amount to
				// remove.
				askQty.putExtra("delete", _screenDelete);
				// Saved for request 0, which computes partial deletes and restores quantities from
				// it.
				_quantity = lineToChange.Quantity;
				startActivityForResult(askQty, 0);
			}
		}else {
			_andOP = new AndroidOperations(this);
			_andOP.ShowMessage(
					getString(R.string.Error), 
					getString(R.string.ShowRegisterChangeQtyError));
		}
	}

	/**
	 * Opens the course screen for the selected line; any exception shows the generic error.
	 */
	public void ChangeCourse() {
		try {
			if (_pressed) {
				return;
			}
			_pressed = true;
			_timerPressed.start();
			if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) {
				_andOP = new AndroidOperations(this);
				_andOP.ShowMessage(
					getString(R.string.Error), 
					getString(R.string.ShowRegisterChangeQtyError));
			} else {
				DoChangeCourse(false);
			}
		} catch (Exception e) {
			_andOP = new AndroidOperations(this);
			_andOP.ShowMessage(
			getString(R.string.Error),
			getString(R.string.ShowRegisterChangeQtyError));
		}
	}

	/**
	 * Opens the course screen as request 4; isNew true adds _selectedItem with the chosen course,
	 * false changes the selected line's course.
	 */
	private void DoChangeCourse(boolean isNew) {
		Intent selectOrder = new Intent(this, SelectDinnerPassAct.class);
		selectOrder.putExtra("isNew", isNew);
		startActivityForResult(selectOrder, 4);
	}

	/**
	 * Texts over 24 characters are cut to their first 23; a 24-character text is shown whole.
	 */
	public void SetCurrentLine(String text) {
		if (text != null && text.length() > 24) {
			text = text.substring(0, 23);
		}
		_txtCurrentLine.setText(text);
	}

	/**
	 * Leaves the screen, asking first when the order was changed; No releases _pressed.
	 */
	private void AskCancelSale() {
		if (_pressed) { // Avoid double (or triple) click
			return;
		}
		_pressed = true;
		if (_orderChanged) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							ShowRegisterAct.this.yesCancelSale();
							break;

						default:
							_pressed = false;
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_dialog_icon);
			builder.setMessage(R.string.ShowRegisterAskCancelChanges).setPositiveButton(R.string.Yes, dialogClickListener)
					.setNegativeButton(R.string.No, dialogClickListener).setCancelable(false).show();
		} else {
			yesCancelSale();
		}
	}

	/**
	 * Shows the grid, disabling its own button; the expand buttons are toggled off and back on
	 * around the swap.
	 */
	private void ShowArticles() {
		_btnArticles.setEnabled(false);
		_btnLines.setEnabled(true);
		_btnExpand.setEnabled(false);
		_btnExpand2.setEnabled(false);
		_frmLines.setVisibility(View.GONE);
		_frmArticles.setVisibility(View.VISIBLE);
		_btnExpand.setEnabled(true);
		_btnExpand2.setEnabled(true);
	}

	/**
	 * Shows the lines and scrolls to CurrentPosition.
	 */
	private void ShowLines() {
		_btnExpand.setEnabled(false);
		_btnExpand2.setEnabled(false);
		_btnArticles.setEnabled(true);
		_btnLines.setEnabled(false);
		_frmArticles.setVisibility(View.GONE);
		_frmLines.setVisibility(View.VISIBLE);
		_btnExpand.setEnabled(true);
		_btnExpand2.setEnabled(true);
		_registerLines.setSelection(CurrentPosition);
	}

	/**
	 * Leaves with RESULT_CANCELED.
	 */
	private void yesCancelSale() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Back goes through the same confirmation as the cancel button.
	 */
	@Override
	public void onBackPressed() {
		AskCancelSale();
	}

	/**
	 * Opens the price screen as request 6 for a cloned article.
	 */
	private void AskArticlePrice(ItemDataNode item) {
		Intent askPrice = new Intent(this, AskPriceAct.class);
		_selectedItem = item.clone();
		_selectedItem.Tar = item.Tar;
		startActivityForResult(askPrice, 6);
	}

	/**
	 * Opens the text screen as request 20 for a cloned article.
	 */
	private void AskArticleText(ItemDataNode item){
		Intent askText = new Intent(this, AskTextAct.class);
		_selectedItem = item.clone();
		_selectedItem.Tar = item.Tar;
		startActivityForResult(askText, 20);
	}

	/**
	 * Changes the price of the selected line: PER_CHANGE_PRICE, plus PER_CHANGE_PRICE_AFTERKITCHEN
	 * when the line went to the kitchen.
	 */
	public void AskArticlePrice() {
		if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) {
			return;
		}
		final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

		if (_pressed) {
			return;
		}
		_pressed = true;
		_timerPressed.start();

		AndroidOperations.PermissionResult presultArt = new AndroidOperations.PermissionResult() {
			@Override
			public void Ok() {
				if (line.PrintedInKitchen) {
					AndroidOperations.PermissionResult pres2 = new AndroidOperations.PermissionResult() {
						@Override
						public void Ok() {
							ItemDataNode item = new ItemDataNode();
							// Number -1 tells request 6 to change the selected line instead of
							// adding an article.
							item.Number = -1;
							AskArticlePrice(item);
						}

						@Override
						public void NotOk() {
						}
					};
					AndroidOperations.CheckPermission(ShowRegisterAct.this, pres2, TypePermissions.PER_CHANGE_PRICE_AFTERKITCHEN);
				} else {
					ItemDataNode item = new ItemDataNode();
					item.Number = -1;
					AskArticlePrice(item);
				}
			}

			@Override
			public void NotOk() {
			}
		};
		AndroidOperations.CheckPermission(this, presultArt, TypePermissions.PER_CHANGE_PRICE);
	}

	/**
	 * Resumes the flow of each child screen by request code. A result of 1 from any of them always
	 * ends this screen with 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result 1 means log off: go back to the main screen.
		if (resultCode == Activity.RESULT_FIRST_USER)
		{
			AndroidOperations.AppendLog("BackToMain FROM:" + toString());
			this.setResult(Activity.RESULT_FIRST_USER);
			finish();
			return;
		}
		// Request 0: quantity screen, either for a line or for the article multiplier.
		if (requestCode == 0)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The new quantity arrives as an integer extra, default 1.
				double changedAmount = data.getIntExtra("newQty", 1);
				boolean isDelete = data.getBooleanExtra("delete", false);
				// isArticle true applies the value to the selected line; false makes it the
				// multiplier for the next article.
				boolean isAnArticle = data.getBooleanExtra("isArticle", false);
				double qtyToDelete;

				if (isAnArticle)
				{
					_orderChanged = true;
					// In delete mode the typed value is the amount to remove: _quantity 5 and
					// input 2 leave 3; input 6 is rejected.
					if (_screenDelete && _quantity > 1)
					{
						if (changedAmount > _quantity)
						{
							_andOP = new AndroidOperations(ShowRegisterAct.this);
							_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.AmountTitle), getString(R.string.BiggerAmountDelete));
							return;
						}
						qtyToDelete = changedAmount;
						changedAmount = _quantity - qtyToDelete; //Resto de lo que me queda.
					} else qtyToDelete = changedAmount;
					// The selected line is the one EditAmount opened the screen for.
					int posi = m_adapter.getPosition();
					FreezeSalesOrderLine firstLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
					double qtyOriginal = firstLine.Quantity;
					// Lowering the quantity of a menu header is checked by MenuOperations first; a
					// refusal cancels the change.
					if (qtyToDelete < qtyOriginal)
					{
						try
						{
							//Si es el padre de un menu,no me deja cambiarle la cantidad a uno de los items del menu.
							if (!MenuOperations.CanChangeAmountArticleFatherOfMenu(firstLine, changedAmount, _registerLines))
							{
								_screenDelete = false;
								_pressed = false;
								Toast.makeText(ShowRegisterAct.this, R.string.CantChgMenuAmount, Toast.LENGTH_LONG).show();
								return;
							}
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					// A line with PromoHeader > -1 belongs to a promotion. Its amount may not
					// exceed that of the header line, whose IdLine is PromoHeader, while that
					// line is in the order.
					if (firstLine.PromoHeader > -1)
					{
						//Debo ver si me alcanza con la cantidad del articulo promocionado.
						FreezeSalesOrderLine firstpromoLine = null;
						for (int i = 0; i < _registerLines.getCount(); i++)
							if (((FreezeSalesOrderLine) _registerLines.getItemAtPosition(i)).IdLine == firstLine.PromoHeader)
								firstpromoLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(i);
						// A promotion line cannot exceed its header: header 2 and input 3 are
						// refused.
						if (firstpromoLine != null && firstpromoLine.Quantity < changedAmount)
						{
							_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.PromotionTitle), getString(R.string.CantChangePromo));
							return;
						} else firstLine.Quantity = changedAmount;

					} else
					{
						// Changing a header caps every following promotion line that points to it:
						// header lowered to 2 brings a promotion line of 3 down to 2.
						int next = posi; //Obtengo la línea original, y debo ver los has Promotion.
						for (int i = next; i < _registerLines.getCount(); i++)
						{
							FreezeSalesOrderLine secondLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(i);

							if (secondLine.PromoHeader == firstLine.IdLine)
							{
								if (changedAmount < secondLine.Quantity)
									secondLine.Quantity = changedAmount;
							}
						}
						firstLine.Quantity = changedAmount;
						// A quantity of 0 asks to delete the line.
						if (firstLine.Quantity == 0)
						{
							RemoveLineAction(qtyToDelete, qtyOriginal);
						}
					}

					// Partial deletes in delete mode go to confirmation with the amount chosen.
					if (firstLine.Quantity > 0 && qtyToDelete < qtyOriginal && qtyToDelete > 0 && isDelete)
					{
						//Remove one of the amounts.
						RemoveLineAction(qtyToDelete, qtyOriginal);
					} else
					{
						// A plain lowering also goes through confirmation, for the difference: 5
						// lowered to 3 asks to delete 2 of 5.
						if (!isDelete && qtyOriginal > firstLine.Quantity)
						{
							RemoveLineAction(qtyOriginal - firstLine.Quantity, qtyOriginal);
						} else
						{
							// Increases, or unchanged quantities, are applied directly: offline by
							// redrawing, online by sending the new quantity.
							if (Parameters.ModeOffline)
							{
								m_adapter.notifyDataSetChanged();
								GetOrderTotal();
								_pressed = false;
							} else
							{
								// Stock is compared in pieces: with PieceDiscount, quantities are
								// multiplied by it first.
								double firstqtyToDelete = qtyToDelete;
								FreezeSalesOrderLine firstline2 = firstLine;
								double originalPieces = qtyOriginal;
								double deletedPieces = qtyToDelete;
								if ((firstLine.PieceDiscount > 0))
								{
									originalPieces = firstline2.PieceDiscount * qtyOriginal;
									deletedPieces = firstline2.PieceDiscount * qtyToDelete;
								}

								OkHttpStuff.CallbackResult callbackQuantity = new OkHttpStuff.CallbackResult()
								{
									@Override
									public void CallbackOk(String response, Object param)
									{
										ShowRegisterAct.this.runOnUiThread(() ->
										{
											ShowRegisterAct.this.m_adapter.notifyDataSetChanged();
											GetOrderTotal();
											ItemDataNode article = Parameters.ItemNormal.GetArticle(firstline2.Article);
											if (article != null)
											{
												if (article.SalesCount > 0)
												{
													// Here the second value is the new quantity, so this
													// is minus the increase and SoldAmount grows: 2
													// raised to 5 adds 3.
													double substr = qtyOriginal - firstqtyToDelete;
													if (firstline2.PieceDiscount > 0)
														substr = substr * firstline2.PieceDiscount;
													article.SoldAmount = article.SoldAmount - substr;
													article.Forbidden = article.SoldAmount >= article.SalesCount;
													((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
												}
											}
											_pressed = false;
										});
									}

									@Override
									public void CallbackFailure()
									{
										AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
										setResult(Activity.RESULT_FIRST_USER);
										finish();
									}
								};

								// Only limited articles are checked before sending.
								ItemDataNode article = Parameters.ItemNormal.GetArticle(firstLine.Article);
								//Only this has limits.
								if (article != null && article.SalesCount > 0)
								{
									// Example: 2 raised to 5 gives -3; SoldAmount 8 plus 3 exceeds
									// a limit of 10, so the change is refused and the line
									// restored to _quantity.
									double substr = originalPieces - deletedPieces;
									if ((article.SoldAmount - substr) > article.SalesCount)
									{
										_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.LimitInfo));
										_pressed = false;
										firstLine.Quantity = _quantity;
									} else
									{
										_wcf.ChangeQuantity(firstLine.IdLine, changedAmount, callbackQuantity, this);
									}
								} else
								{
									_wcf.ChangeQuantity(firstLine.IdLine, changedAmount, callbackQuantity, this);
								}
							}
						}
					}

					SetCurrentLine(Parameters.QuantityFormat.format(firstLine.Quantity) + " " + firstLine.Description);
				}
				else
				{
					// Appending a double gives labels such as "3.0x".
					_currentAmount = changedAmount;
					_txtAmountArticle.setText(_currentAmount + "x");
				}
			}
			else
			{
				// A cancelled screen clears delete mode and _pressed.
				_screenDelete = false;
				_pressed = false;
			}
			return;
		}

		if (requestCode == 2)
		{
			// Request 2: diner count; a new sale adds the default articles, an existing one
			// adjusts its default lines.
			Bundle b = data.getExtras();
			boolean isNew = b.getBoolean("newsale", false);
			if (resultCode == Activity.RESULT_OK)
			{
				_orderChanged = true;

				int tableMember = b.getInt("tablemembers", 1);
				// Negative counts become 0.
				if (tableMember < 0) tableMember = 0;
				boolean makeBasicProduct = true;

				OkHttpStuff ohs = new OkHttpStuff(Parameters.WcfUrl);
				Map<String, String> params = new HashMap<String, String>();
				params.put("deviceid", AndroidOperations.DeviceID);
				params.put("tablemembers", String.valueOf(tableMember));
				params.put("newsale", String.valueOf(isNew));
				// Clicks stay blocked while default articles are added.
				AcceptArticleClicks = false;
				ActivateGridDelayed();

				// obtengo el detalle del articulo default y de los anuladores.
				try
				{
					// The server stores the diner count and replies with the default articles.
					String response = ohs.syncGet("SetTableMembers/", params);
					if (response == null || response.equals(""))
					{
						AndroidOperations.AppendLog("Restarting from OnactRes. ActTableM:");
						this.setResult(Activity.RESULT_FIRST_USER);
						finish();
					}
					Type type = new TypeToken<List<ItemDataNode>>()
					{
					}.getType();
					List<ItemDataNode> defaultArticles = new Gson().fromJson(response, type);
					// No default list ends here with clicks still blocked until the delayed
					// re-enable.
					if (defaultArticles == null || tableMember < 0) {
						_pressed = false;

						return;
					} else
					{
						AcceptArticleClicks = true;
						//We have to log if we have a default per table and request their price, except if its a new sale now we are waiting for the current process.
						if (!isNew)
						{
							// Each line marked DefaultProductPerCustomer is set to the diner
							// count.
							for (int i = 0; i < m_adapter.getCount(); i++)
							{
								FreezeSalesOrderLine currentLine = m_adapter.getItem(i);
								if (currentLine.DefaultProductPerCustomer)
								{
									//Set or change the ammount value.
									if (tableMember < currentLine.Quantity)
									{
										// Lowering a kitchen-printed default line needs
										// PER_DELETE_LINE, and PER_DELETE_LINE_AFTERTICKET too if
										// its ticket was printed.
										if (currentLine.PrintedInKitchen)
										{  //Bajo la cantidad del producto imprimido
											final int lockedMembers = tableMember;

											AndroidOperations.CheckPermission(ShowRegisterAct.this, new AndroidOperations.PermissionResult()
											{
												@Override
												public void Ok()
												{
													if (currentLine.Printed)
													{
														AndroidOperations.CheckPermission(ShowRegisterAct.this, new
														AndroidOperations.PermissionResult()
														{
															@Override
															public void Ok()
															{
																AndroidOperations.OrderData.TableMembers = lockedMembers;

																DoChangeAmount(currentLine, lockedMembers);
															}

															@Override
															public void NotOk()
															{
															}
														}, TypePermissions.PER_DELETE_LINE_AFTERTICKET);
													} else
													{
														AndroidOperations.OrderData.TableMembers = lockedMembers;

														DoChangeAmount(currentLine, lockedMembers);
													}
												}

												@Override
												public void NotOk()
												{
												}
											}, TypePermissions.PER_DELETE_LINE);
										} else
										{
											if (currentLine.Printed)
											{
												final int lockedMembers = tableMember;
												AndroidOperations.CheckPermission(ShowRegisterAct.this, new AndroidOperations.PermissionResult()
												{
													@Override
													public void Ok()
													{
														AndroidOperations.OrderData.TableMembers = lockedMembers;

														DoChangeAmount(currentLine, lockedMembers);
													}

													@Override
													public void NotOk()
													{
													}
												}, TypePermissions.PER_DELETE_LINE_AFTERTICKET);
											} else
											{
												AndroidOperations.OrderData.TableMembers = tableMember;

												DoChangeAmount(currentLine, tableMember);
											}
										}
									} else
									{
										AndroidOperations.OrderData.TableMembers = tableMember;

										DoChangeAmount(currentLine, tableMember);
									}
									// Any default line found means the count was applied through
									// it.
									makeBasicProduct = false;
								}
							}
							// Without default lines only the count is stored.
							if (makeBasicProduct)
							{
								AndroidOperations.OrderData.TableMembers = tableMember;

								return;
							}
						} else
						{
							// For a new sale, default articles are added one by one with quantity
							// equal to the diner count.
							AndroidOperations.OrderData.TableMembers = tableMember;
							if (defaultArticles.size() > 0)
							{
								final int lockedMembers = tableMember;
								final List<ItemDataNode> items = defaultArticles;
								EventDataClickResult call = new EventDataClickResult()
								{
									@Override
									public void ResultOk(int index)
									{
										// Chains through the list: with 2 articles, adding item 0
										// calls ResultOk(0), which adds item 1; ResultOk(1) sees 2
										// >= 2 and moves on to the table name.
										if (index + 1 >= items.size())
										{
											if (Parameters.TCRequestTableName)
												AskTableName();
											_pressed = false;
										} else
										{
											ItemDataNode article = items.get(index + 1);
											article.Price = article.GetPriceTariff();
											EventDataClick(article, null, lockedMembers, true, index + 1, this);
										}
									}
								};

								// Each default article gets its tariff price before being added.
								ItemDataNode article = items.get(0);
								article.Price = article.GetPriceTariff();
								EventDataClick(article, null, tableMember, true, 0, call);
								// Re-applies the panel state after the additions.
								if (_btnExpand.getVisibility() != View.GONE)
								{
									_btnExpand.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											ExpandCollapseSC(30);
										}
									}, 30L);
								} else if (_btnExpand2.getVisibility() != View.GONE)
									_btnExpand2.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											ExpandCollapseSC(30);
										}
									}, 30L);
							} else
							{
								if (Parameters.TCRequestTableName)
									AskTableName();
								_pressed = false;
							}
						}
					}
				} catch (Exception e)
				{
					AndroidOperations.AppendLog("OnactRes. ActTableM:" + e.getMessage());
					setResult(Activity.RESULT_FIRST_USER);
					finish();
				}
			} else if (resultCode == Activity.RESULT_CANCELED && isNew)
			{
				// Cancelling the diner screen on a new sale abandons the whole sale.
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else _pressed = false;
			return;
		}

		// Request 3: an OK table transfer ends the register with OK.
		if (requestCode == 3)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			_pressed = false;
			return;
		}

		if (requestCode == 4)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Request 4: the course screen returns the course and whether a new article is
				// waiting.
				int courseNumber = data.getIntExtra("newCourse", 1);
				boolean askDP = data.getBooleanExtra("isNew", false);

				// A new article takes the course, is added, and may then ask for text or
				// promotions.
				if (askDP)
				{
					_selectedItem.CourseNumber = courseNumber; // update course
					AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
					{
						@Override
						public void ResultOk()
						{
							if (Parameters.OptionsArticle != null) Parameters.OptionsArticle.clear();
							if (_selectedItem.AskText)
							{
								AcceptArticleClicks = false;
								AskArticleText(_selectedItem);
							} else
							{
								if (_selectedItem.HasPromotions)
								{
									AcceptArticleClicks = false;
									AskArticlePromotion(_selectedItem);
								}
							}
							m_adapter.notifyDataSetChanged();
							_selectedItem = null;
							Parameters.OptionsArticle = null;
							Parameters.ModifiersArticle = null;
							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
						}
					};
					MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
				} else
				{
					// An existing line gets the new course locally and, online, on the server.
					_orderChanged = true;
					int posi = m_adapter.getPosition();
					FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
					currentLine.CourseNumber = courseNumber;
					if (Parameters.ModeOffline)
					{
						m_adapter.notifyDataSetChanged();
						AcceptArticleClicks = false;
						ActivateGridDelayed();
					} else
					{
						OkHttpStuff.CallbackResult resultCourse = new OkHttpStuff.CallbackResult()
						{
							@Override
							public void CallbackOk(String response, Object param)
							{
								ShowRegisterAct.this.runOnUiThread(() ->
								{
									m_adapter.notifyDataSetChanged();
									AcceptArticleClicks = false;
									ActivateGridDelayed();
								});
							}

							@Override
							public void CallbackFailure()
							{
								setResult(Activity.RESULT_FIRST_USER);
								finish();
							}
						};
						_wcf.wcf_DoChangeCourse(currentLine.IdLine, courseNumber, resultCourse, this);
					}
				}
			}
			_pressed = false;
			return;
		}

		// Request 5: an OK payment ends the register with OK.
		if (requestCode == 5)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			_pressed = false;
			return;
		}

		if (requestCode == 6)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Request 6: price screen; an article number above -1 means a new article, -1
				// means the selected line.
				if (_selectedItem != null)
				{
					_orderChanged = true;
					double newPrice = data.getDoubleExtra("newPrice", 0.0);
					//Si lo modifico desde el Item Menu, lo agrego, sino lo paso de una.
					if (_selectedItem.Number > -1)
					{
						// The typed price replaces the price of the Tar entry for the table's
						// tariff, or a new entry is added when there is none.
						if (_selectedItem.Tar.length > 0)
						{
							boolean found = false;
							for (Tar current : _selectedItem.Tar)
							{
								if (current.Number == AndroidOperations.CurrentTableTariff)
								{
									current.Price = newPrice;
									found = true;
									break;
								}
							}
							if (!found)
							{
								// The array is copied into a list to add the entry.
								List<Tar> newList = new ArrayList<Tar>(Arrays.asList(_selectedItem.Tar));
								Tar tar = new Tar();
								tar.Number = AndroidOperations.CurrentTableTariff;
								tar.Price = newPrice;
								newList.add(tar);
								_selectedItem.Tar = newList.toArray(new Tar[newList.size()]);
							}
						}else
						{
							// An empty Tar array becomes a one-entry array holding the new price.
							List<Tar> newList = new ArrayList<>();
							Tar tar = new Tar();
							tar.Number = AndroidOperations.CurrentTableTariff;
							tar.Price = newPrice;
							newList.add(tar);
							Tar[] array = new Tar[newList.size()];
							array[newList.size()-1] = newList.get(newList.size()-1);
							_selectedItem.Tar = array;
						}

						// Kept for request 12, which writes the price into the tariff the pieces
						// screen returns.
						_askPrice = true;
						_newAskPrice = newPrice;
						_selectedItem.Price = newPrice; //Para que ya muestre el cambi.o

						// After the price, the article continues through the same order as
						// EventDataClick: pieces, options, kg, litre, modifiers, course, text, and
						// finally a direct add.
						if (_selectedItem.HasPieces)
						{
							AskArticlePieces(_selectedItem);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null && _selectedItem.ChildOptions.length > 0)
						{
							AskArticleOptionals(_selectedItem);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.PricePerKg)
						{
							AskArticleKG(_selectedItem);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.PricePerLt)
						{
							AskArticleLT(_selectedItem);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.HasModifiersAutoShow)
						{
							AskArticleModifiers(_selectedItem);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.AskDinnerPass)
						{
							DoChangeCourse(true);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.AskText)
						{
							AcceptArticleClicks = false;
							AskArticleText(_selectedItem);
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else
						{
							AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
							{
								@Override
								public void ResultOk()
								{
									//If the article has promotion I present them
									if (_selectedItem.HasPromotions)
									{
										AcceptArticleClicks = false;
										AskArticlePromotion(_selectedItem);
									}
									//Here I calculate the total again
									GetOrderTotal();
									_selectedItem = null;
									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								}
							};

							MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
						}
					} else
					{
						//Si lo modifico desde una línea.
						int posi = m_adapter.getPosition();
						// The price applies to the selected line; piece is reset and option prices
						// zeroed.
						FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
						currentLine.Price = newPrice;
						currentLine.Piece = 0; //Reinicio para que luego no pase por acá.
						currentLine.SetZeroPriceOptions();
						m_adapter.notifyDataSetChanged();
						OkHttpStuff.CallbackResult resultPrice = new OkHttpStuff.CallbackResult()
						{
							@Override
							public void CallbackOk(String response, Object param)
							{
								GetOrderTotal();
								AcceptArticleClicks = false;
								ActivateGridDelayed();
								_pressed = false;
							}

							@Override
							public void CallbackFailure()
							{
								AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
								setResult(Activity.RESULT_FIRST_USER);
								finish();
							}
						};
						// Offline, the callback runs directly with an empty reply.
						if (Parameters.ModeOffline)
							resultPrice.CallbackOk("", null);
						else _wcf.ChangePrice(currentLine.IdLine, newPrice, resultPrice, this);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				_pressed = false;
			}
			return;
		}

		if (requestCode == 7)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					int posi = m_adapter.getPosition();
					// Request 7: modifiers; idLine -1 means a new article, any other value an
					// existing line.
					int idLine = data.getIntExtra("idLine", -1);
					// New articles continue to course or text, or are added directly.
					if (idLine == -1)
					{
						if (_selectedItem.AskDinnerPass)
						{
							DoChangeCourse(true);
							_pressed = false;
						} else if (_selectedItem.AskText)
						{
							AcceptArticleClicks = false;
							AskArticleText(_selectedItem);
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else
						{
							AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
							{
								@Override
								public void ResultOk()
								{
									if (Parameters.OptionsArticle != null) Parameters.OptionsArticle.clear();
									if (Parameters.ModifiersArticle != null) Parameters.ModifiersArticle.clear();
									if (_selectedItem.HasPromotions)
									{
										AcceptArticleClicks = false;
										AskArticlePromotion(_selectedItem);
									}
									m_adapter.notifyDataSetChanged();
									_selectedItem = null;
									Parameters.OptionsArticle = null;
									Parameters.ModifiersArticle = null;
									GetOrderTotal();
									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								}
							};
							MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
						}
					} else
					{
						// Offline the line at the adapter position gets modifiers rebuilt from the
						// shared list.
						if (Parameters.ModeOffline)
						{
							FreezeSalesOrderLine salesOrderLine = AndroidOperations.OrderData.SaleLines.get(posi);

							ArrayList<FreezeSalesOrderLineModifier> modifiersList = UpdateModifiers(idLine);
							salesOrderLine.Modifiers = new FreezeSalesOrderLineModifier[modifiersList.size()];
							int counter = 0;
							for (FreezeSalesOrderLineModifier listItem : modifiersList)
							{
								salesOrderLine.Modifiers[counter] = listItem;
								counter++;
							}

							m_adapter.notifyDataSetChanged();
							_selectedItem = null;
							Parameters.OptionsArticle = null;
							Parameters.ModifiersArticle = null;
							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						}
						OkHttpStuff.CallbackResult resultMod = new OkHttpStuff.CallbackResult()
						{
							@Override
							public void CallbackOk(String mailUser, Object foriginal)
							{
								// The modifiers are updated locally only after the server confirms
								// the serial.
								GenericResult gsonResult = new Gson().fromJson(mailUser, GenericResult.class);
								if (!gsonResult.SerialIdOk)
								{
									Parameters.SerialOk = false;
									setResult(1);
									finish();
									return;
								}

								FreezeSalesOrderLine salesOrderLine = AndroidOperations.OrderData.SaleLines.get(posi);

								ArrayList<FreezeSalesOrderLineModifier> modifiersList = UpdateModifiers(idLine);
								salesOrderLine.Modifiers = new FreezeSalesOrderLineModifier[modifiersList.size()];
								int counter = 0;
								for (FreezeSalesOrderLineModifier listItem : modifiersList)
								{
									salesOrderLine.Modifiers[counter] = listItem;
									counter++;
								}
								ShowRegisterAct.this.runOnUiThread(() ->
								{
									m_adapter.notifyDataSetChanged();
									_selectedItem = null;
									Parameters.OptionsArticle = null;
									Parameters.ModifiersArticle = null;
									GetOrderTotal();
									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								});
							}

							@Override
							public void CallbackFailure()
							{
								AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
								setResult(Activity.RESULT_FIRST_USER);
								finish();
							}
						};

						// The line id and article number go to the server.
						_wcf.UpdateModifiers(idLine, _selectedItem.Number, resultMod, this);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				Parameters.OptionsArticle = null;
				Parameters.ModifiersArticle = null;
				_pressed = false;
			}
			return;
		}

		if (requestCode == 8)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					//Obtain the position
					int posi = m_adapter.getPosition();

					// Request 8: optionals; idLine -1 means a new article, otherwise an existing
					// line.
					int idLine = data.getIntExtra("idLine", -1);
					String newDescription = data.getStringExtra("newDescription");

					if (idLine == -1)
					{
						// The description returned, including the chosen options, becomes the new
						// article's ticket text.
						_selectedItem.TicketText = newDescription;

						if (_selectedItem.HasModifiersAutoShow)
						{
							AskArticleModifiers(_selectedItem);
							_pressed = false;
							return;
						} else if (_selectedItem.AskDinnerPass)
						{
							DoChangeCourse(true);
							_pressed = false;
							return;
						} else if (_selectedItem.AskText)
						{
							AcceptArticleClicks = false;
							AskArticleText(_selectedItem);
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else
						{
							AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
							{
								@Override
								public void ResultOk()
								{
									if (_selectedItem.HasPromotions)
									{
										AcceptArticleClicks = false;
										AskArticlePromotion(_selectedItem);
									}
									_selectedItem = null;
									GetOrderTotal();
									if (Parameters.OptionsArticle != null) Parameters.OptionsArticle.clear();
									if (Parameters.ModifiersArticle != null) Parameters.ModifiersArticle.clear();

									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								}
							};
							MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
						}
					} else
					{
						//Update Optionals
						if (Parameters.ModeOffline)
						{
							// Offline the line gets the new description and options rebuilt from
							// the shared list.
							FreezeSalesOrderLine salesOrderLine = AndroidOperations.OrderData.SaleLines.get(posi);
							ArrayList<FreezeSalesOrderLineOption> optionsList = UpdateOptions(idLine);
							salesOrderLine.Description = newDescription;
							salesOrderLine.Options = new FreezeSalesOrderLineOption[optionsList.size()];
							int counter = 0;
							for (FreezeSalesOrderLineOption listItem : optionsList)
							{
								salesOrderLine.Options[counter] = listItem;
								counter++;
							}
							m_adapter.notifyDataSetChanged();
							_selectedItem = null;
							GetOrderTotal();
							Parameters.OptionsArticle = null;
							Parameters.ModifiersArticle = null;
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						}

						OkHttpStuff.CallbackResult resultTextArt = new OkHttpStuff.CallbackResult()
						{
							@Override
							public void CallbackOk(String mailUser, Object foriginal)
							{
								GenericResult gsonResult = new Gson().fromJson(mailUser, GenericResult.class);

								if (!gsonResult.SerialIdOk)
								{
									Parameters.SerialOk = false;
									setResult(1);
									finish();
									return;
								}

								FreezeSalesOrderLine salesOrderLine = AndroidOperations.OrderData.SaleLines.get(posi);
								ArrayList<FreezeSalesOrderLineOption> optionsList = UpdateOptions(idLine);
								salesOrderLine.Description = newDescription;
								salesOrderLine.Options = new FreezeSalesOrderLineOption[optionsList.size()];
								int counter = 0;
								for(FreezeSalesOrderLineOption listItem : optionsList)
								{
									salesOrderLine.Options[counter] = listItem;
									counter++;
								}
								ShowRegisterAct.this.runOnUiThread(()-> {
									m_adapter.notifyDataSetChanged();
									_selectedItem = null;
									GetOrderTotal();
									Parameters.OptionsArticle = null;
									Parameters.ModifiersArticle = null;
									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								});
							}

							@Override
							public void CallbackFailure()
							{
								AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
								setResult(Activity.RESULT_FIRST_USER);
								finish();
							}
						};

						// Sends the chosen options, with article and piece, for the line.
						_wcf.UpdateOptionals(idLine, _selectedItem.Number, _selectedItem.Piece, Parameters.OptionsArticle, resultTextArt, this);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				Parameters.OptionsArticle = null;
				_pressed = false;
			}
			return;
		}

		if (requestCode == 12)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					//Obtengo el precio
					double newPrice = data.getDoubleExtra("newPrice", 0.0);
					// Request 12: pieces; returns price, piece, discount, description and whether
					// to skip options.
					int newPiece = data.getIntExtra("piece", -1);
					double discount = data.getDoubleExtra("pieceDiscount", 0);
					boolean dontShowOpt = data.getBooleanExtra("dontshowoptionals", false);
					String newDescription = data.getStringExtra("newDescription");

					//Si lo modifico desde el Item Menu, lo agrego, sino lo paso de una.
					if (_selectedItem.Number > -1)
					{
						// The tariff array comes from the pieces screen's static field.
						_selectedItem.Tar = AskPiecesAct.tariff; //array choosed on dialog.
						// A price typed earlier in request 6 is written into the entry for the
						// table's tariff once, then forgotten.
						if (_askPrice)
						{
							//Verify if I have a price for the tariff and change its price.
							for (Tar current : _selectedItem.Tar)
							{
								if (current.Number == AndroidOperations.CurrentTableTariff)
								{
									current.Price = _newAskPrice;
									//Avoid to enter again.
									_askPrice = false;
									_newAskPrice = 0;
									break;
								}
							}
						}
						_selectedItem.Price = newPrice;
						_selectedItem.Piece = newPiece;
						_selectedItem.PieceDiscount = discount;
						_selectedItem.TicketText = newDescription;
						//Hay que llenar los hijos del objeto.
						ItemDataNode tempItem = Parameters.ItemNormal.GetArticle(_selectedItem.Number);
						// Child options and modifiers are copied from the catalog node.
						_selectedItem.ChildOptions = tempItem.ChildOptions;
						_selectedItem.ChildModifiers = tempItem.ChildModifiers;

						// After pieces: menu, options (unless skipped), modifiers, course, or a
						// direct add.
						if (_selectedItem.Menu)
						{
							if (!Parameters.QtyArticleMode)
							{
								Intent intent = new Intent(ShowRegisterAct.this, AskQuantityAct.class);
								intent.putExtra("quantity", _currentAmount);
								intent.putExtra("isArticle", false);
								startActivityForResult(intent, ACT_SHOWMENUQUANTITY);
							} else ShowMenu(-1, _selectedItem, _currentAmount);

							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null && _selectedItem.ChildOptions.length > 0 && !dontShowOpt)
						{
							AskArticleOptionals(_selectedItem);
							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.HasModifiersAutoShow)
						{
							AskArticleModifiers(_selectedItem);
							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.AskDinnerPass)
						{
							DoChangeCourse(true);
							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else
						{
							AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
							{
								@Override
								public void ResultOk()
								{
									if (_selectedItem.HasPromotions)
									{
										AcceptArticleClicks = false;
										AskArticlePromotion(_selectedItem);
									}
									_selectedItem = null;
									GetOrderTotal();
									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								}
							};
							// Added with the current multiplier.
							MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
						}
					} else
					{
						_pressed = false;
					}
				} else _pressed = false;
			} else
			{
				_pressed = false;
			}
			return;
		}

		if (requestCode == 9)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				_orderChanged = true;
				// Request 9: menu screen. With menu lines returned, the header is added or edited
				// and its parts inserted under it.
				if (AndroidOperations.LinesInMenu != null)
				{
					//Si viene -1, es por ADD, sino es por edit.
					int idLine = data.getIntExtra("idline", -1);
					// Runs after the header is in the list: MakeAddLine selects the new line, so
					// the selected position is the header.
					AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
					{
						@Override
						public void ResultOk()
						{
							//Agrego todos los items del menu, debo agregar la línea padre.
							FreezeSalesOrderLine fatherLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
							// Parts are inserted right after the header.
							int posi = m_adapter.getPosition() + 1;
							int idM;
							// An existing menu keeps its number and loses its old parts; a new one
							// takes the highest number plus 1, e.g. menus 1 and 3 give 4.
							if (fatherLine.Menu > 0)
							{
								idM = fatherLine.Menu;
								//Borro los hijos anteriores.
								for (int i = 0; i < m_adapter.getCount(); i++)
								{
									FreezeSalesOrderLine currentItem = m_adapter.getItem(i);
									if (currentItem.Menu == fatherLine.Menu)
									{
										if (currentItem.IdLine != fatherLine.IdLine)
										{
											m_adapter.remove(currentItem);
											// Removing shifts the next line into this index, so it
											// is checked again.
											i--;
										}
									}
								}
							} else
							{
								int highestMenu = 0;
								for (int i = 0; i < m_adapter.getCount(); i++)
								{
									FreezeSalesOrderLine currentItem = m_adapter.getItem(i);
									if (currentItem.Menu > highestMenu)
										highestMenu = currentItem.Menu;
								}
								highestMenu++;
								idM = highestMenu;
							}

							fatherLine.Menu = idM;

							// Each part gets the menu number.
							for (int i = 0; i < AndroidOperations.LinesInMenu.size(); i++)
							{
								FreezeSalesOrderLine item = AndroidOperations.LinesInMenu.get(i);
								item.Menu = idM;
								m_adapter.insert(item, posi++);
							}

							if (idLine == -1)
							{ //Si no es una edicion.
								// A new menu turns priced default products into free lines, up to
								// the header quantity.
								RemoveDefaultProduct(fatherLine.Quantity);
							}
							if (Parameters.ModeOffline)
							{
								m_adapter.notifyDataSetChanged();

								_selectedItem = Parameters.ItemNormal.GetArticle(fatherLine.Article);
								if (_selectedItem.HasPromotions)
								{
									AcceptArticleClicks = false;
									AskArticlePromotion(_selectedItem);
								}
								AcceptArticleClicks = false;
								ActivateGridDelayed();
								_selectedItem = null;
								GetOrderTotal();
							} else
							{
								OkHttpStuff.CallbackResult resultLineMemory = new OkHttpStuff.CallbackResult()
								{
									@Override
									public void CallbackOk(String response, Object param)
									{
										Type type = new TypeToken<List<FreezeSalesOrderLine>>()
										{
										}.getType();
										// Online, the list is replaced with the server's lines.
										List<FreezeSalesOrderLine> list = new Gson().fromJson(response, type);
										runOnUiThread(()-> {
											m_adapter.clear();
											AndroidOperations.OrderData.SaleLines.clear();
											for (FreezeSalesOrderLine line : list)
											{
												// A reloaded menu header ends the additional-sale
												// state.
												if (!line.MenuPart && line.Menu != 0)
												{
													if (_hasAdditionalSale)
														_hasAdditionalSale = false;
												}
												m_adapter.add(line);
											}
											m_adapter.notifyDataSetChanged();
											AcceptArticleClicks = false;
											//Para ver si tengo promociones en el seleccionado
											if (_selectedItem != null && _selectedItem.HasPromotions)
												AskArticlePromotion(_selectedItem);
											ActivateGridDelayed();
											_selectedItem = null;
											GetOrderTotal();
										});
									}

									@Override
									public void CallbackFailure()
									{
										AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
										setResult(Activity.RESULT_FIRST_USER);
										finish();
									}
								};
								_wcf.UpdateLinesMemory(resultLineMemory, ShowRegisterAct.this, true);
							}
						}
					};

					// A new menu adds its header first; after a promotion menu the header points
					// to the last line's IdLine.
					if (idLine == -1)
					{
						//Si no estoy en modo edicion tengo una venta adicional de un Menu.
						if (_hasAdditionalSale)
						{
							int posi = AndroidOperations.OrderData.SaleLines.size() - 1;
							FreezeSalesOrderLine lastLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
							MakeAddLine(_selectedItem, _currentAmount, lastLine.IdLine, true, false, resultAction);
						} else
							MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
					} else
						resultAction.ResultOk();
				} else
				{
					m_adapter.notifyDataSetChanged();
					if (_selectedItem.HasPromotions)
					{
						AcceptArticleClicks = false;
						AskArticlePromotion(_selectedItem);
					}
					AcceptArticleClicks = false;
					ActivateGridDelayed();
					_selectedItem = null;
					GetOrderTotal();
				}
			} else
			{
				AcceptArticleClicks = false;
				ActivateGridDelayed();
				_selectedItem = null;
			}
			_pressed = false;
			return;
		}

		// Request 10: an OK result ends the register with OK.
		if (requestCode == 10)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				setResult(Activity.RESULT_OK);
				finish();
			} else _pressed = false;
			return;
		}

		// Request 11: go courses or kitchen message; OK ends the register with OK.
		if (requestCode == 11)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				setResult(Activity.RESULT_OK);
				finish();
			} else _pressed = false;
			return;
		}

		// Result of the promotion chosen for the selected article.
		if (requestCode == 13)
		{
			// Request 13: promotion screen.
			AcceptArticleClicks = false;
			ActivateGridDelayed();
			if (resultCode == Activity.RESULT_OK)
			{
				double newPrice = data.getDoubleExtra("newPrice", 0.0);
				int promoArticle = data.getIntExtra("article", -1);
				boolean isMenu = data.getBooleanExtra("menu", false);
				// The article that offered promotions is restored from _promotionSource.
				_selectedItem = _promotionSource;
				int selectedNumber = _selectedItem.Number;
				AndroidOperations.ResultInterface resultPromo = new AndroidOperations.ResultInterface()
				{
					@Override
					public void ResultOk()
					{
						_selectedItem = null;
						GetOrderTotal();
						AcceptArticleClicks = false;
						ActivateGridDelayed();
						_pressed = false;
					}
				};
				// Offline, the matching promotion gets the price for the table's tariff and is
				// added as a promotion line after the last line, with askPrintTicket true.
				if (Parameters.ModeOffline)
				{
					for (ItemDataNode promotion : _selectedItem.Promotions)
					{
						if (promotion.Number == promoArticle)
						{
							for (Tar current : promotion.Tar)
							{
								if (current.Number == AndroidOperations.CurrentTableTariff)
								{
									current.Price = newPrice;
									break;
								}
							}
							promotion.Price = newPrice;
							FreezeSalesOrderLine lastLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(AndroidOperations.OrderData.SaleLines.size() - 1);
							MakeAddLine(promotion, _currentAmount, lastLine.IdLine, true, true, resultPromo);
						}
					}
				} else if (isMenu)
				{
					// A menu promotion opens the menu screen and marks an additional sale for
					// request 9.
					_selectedItem = Parameters.ItemNormal.GetArticle(promoArticle);
					if (!Parameters.QtyArticleMode)
					{
						Intent intent = new Intent(ShowRegisterAct.this, AskQuantityAct.class);
						intent.putExtra("quantity", _currentAmount);
						intent.putExtra("isArticle", false);
						startActivityForResult(intent, ACT_SHOWMENUQUANTITY);
					} else ShowMenu(-1, _selectedItem, _currentAmount);
					_hasAdditionalSale = true;
				} else
				{
					OkHttpStuff.CallbackResult resultArticle = new OkHttpStuff.CallbackResult()
					{
						@Override
						public void CallbackOk(String response, Object param)
						{
							// Online, the promotion article is fetched and added after the last
							// line.
							ItemDataNode article = new Gson().fromJson(response, ItemDataNode.class);
							runOnUiThread(() -> {
								FreezeSalesOrderLine lastLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(AndroidOperations.OrderData.SaleLines.size() - 1);
								MakeAddLine(article, _currentAmount, lastLine.IdLine, true, true, resultPromo);
							});
						}

						@Override
						public void CallbackFailure()
						{
							AndroidOperations.AppendLog("AskArticlePromotion - DISCONNECT");
							setResult(Activity.RESULT_FIRST_USER);
							finish();
						}
					};
					_wcf.GetArticleInfo(promoArticle, selectedNumber, resultArticle, this);
				}
			} else
			{
				_pressed = false;
				GetOrderTotal();
			}
			return;
		}

		if (requestCode == 15)
		{
			if (resultCode != Activity.RESULT_OK)
			{
				_pressed = false;
				return;
			}
			//Traigo los productos nuevamente.
			List<FreezeSalesOrderLine> list = null;
			// Request 15: recovered sale; lines are reloaded synchronously.
			try
			{
				list = _wcf.GetLinesInMemory();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// No list (a lost server or an empty reply) ends the screen with result 1.
			if (list == null)
			{
				setResult(Activity.RESULT_FIRST_USER);
				finish();
				return;
			}

			// The adapter and order list are emptied before the recovered lines are added.
			m_adapter.clear();
			AndroidOperations.OrderData.SaleLines.clear();
			for (FreezeSalesOrderLine line : list)
			{
				m_adapter.add(line);
			}

			GetOrderTotal();
			_pressed = false;
			return;
		}

		if (requestCode == 16)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Request 16: table name; an empty name changes nothing.
				Bundle bundle = data.getExtras();
				_orderChanged = true;
				String newString = bundle.getString("tablename");
				AcceptArticleClicks = false;
				ActivateGridDelayed();
				if (newString.length() > 0)
				{
					OkHttpStuff ohs = new OkHttpStuff(Parameters.WcfUrl);
					Map<String, String> params = new HashMap<String, String>();
					params.put("deviceid", AndroidOperations.DeviceID);
					// The name is sent with its first letter in upper case.
					params.put("tablename", AndroidOperations.AsUpperCaseFirstChar(newString));

					try
					{
						String response = ohs.syncGet("SetTableName/", params);
						if (response == null || response.equals(""))
						{
							AndroidOperations.AppendLog("Restarting from OnactRes. ActTableM");
							setResult(Activity.RESULT_FIRST_USER);
							finish();
						}
						Type type = new TypeToken<GenericResult>()
						{
						}.getType();
						GenericResult gsonResult = new Gson().fromJson(response, type);

						if (gsonResult == null)
						{
							AndroidOperations.AppendLog("OnactRes. ActTableM:Error Null");
							setResult(Activity.RESULT_FIRST_USER);
							finish();
						} else
						{
							AcceptArticleClicks = true;
							// The stored name keeps the typed case; only the label uses the
							// upper-case form.
							AndroidOperations.TableName = newString;
							if (!AndroidOperations.TableName.equals(getString(R.string.ShowRegisterTable) + " " + AndroidOperations.CurrentTable))
							{
								if (AndroidOperations.TableName.length() > 0)
								{
									_txtTableNameCustom.setText("/ " + AndroidOperations.AsUpperCaseFirstChar(AndroidOperations.TableName));
								} else
									_txtTableNameCustom.setText("");
							} else
								_txtTableNameCustom.setText("");
						}
					} catch (Exception e)
					{
						AndroidOperations.AppendLog("OnactRes. ActTableM:" + e.getMessage());
						setResult(Activity.RESULT_FIRST_USER);
						finish();
					}
				} else
				{
					AcceptArticleClicks = true;
				}
			}
			_pressed = false;
			return;
		}

		if (requestCode == 17)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Request 17: cancel reason; an empty reason only shows a warning.
				String newString = data.getStringExtra("message");
				if (newString.length() > 0) RemoveSaleActionStep3(newString);
				else _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
			}
			return;
		}

		if (requestCode == 18)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Request 18: delete reason; a non-empty reason completes the deletion.
				String newString = data.getStringExtra("message");
				if (newString.length() > 0)
				{
					RemoveLineActionStep3(_lineToDelete, newString, _qtyToDelete, _qtyOriginal);
					return;
				}
				_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
			}
			// Nothing is deleted: the line gets its quantity back, as when the change is not confirmed.
			_pressed = false;
			_lineToDelete.Quantity = _qtyOriginal;
			SetCurrentLine(Parameters.QuantityFormat.format(_lineToDelete.Quantity) + " " + _lineToDelete.Description);
			m_adapter.notifyDataSetChanged();
			return;
		}

		if (requestCode == 19)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Request 19: invite reason; a non-empty reason completes the invitation.
				String newString = data.getStringExtra("message");
				if (newString.length() > 0)
				{
					MakeInvite_Action2(_lineToDelete, _isInvited, newString);
					return;
				}
				_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
			}
			// Nothing is invited: the register is released.
			_pressed = false;
			return;
		}

		if (requestCode == 20)
		{
			if (resultCode == RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					// Request 20: text; a new article takes it as ticket text, an existing line as
					// description.
					String newText = data.getStringExtra("newText");

					if (_selectedItem.Number > -1)
					{
						// Blank text keeps the article's ticket text.
						if (newText.trim().length() > 0)
							_selectedItem.TicketText = newText;
						AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
						{
							@Override
							public void ResultOk()
							{
								if (_selectedItem.HasPromotions)
								{
									AcceptArticleClicks = false;
									AskArticlePromotion(_selectedItem);
								}
								m_adapter.notifyDataSetChanged();
								_selectedItem = null;
								AcceptArticleClicks = false;
								ActivateGridDelayed();
								_pressed = false;
								Parameters.OptionsArticle = null;
								Parameters.ModifiersArticle = null;
								GetOrderTotal();
							}
						};
						MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
					} else
					{
						// The text replaces the description of the selected line.
						int posi = m_adapter.getPosition();
						// The text applies to the selected line.
						FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
						currentLine.Description = newText;
						m_adapter.notifyDataSetChanged();
						OkHttpStuff.CallbackResult resultText = new OkHttpStuff.CallbackResult()
						{
							@Override
							public void CallbackOk(String response, Object param)
							{
								AcceptArticleClicks = false;
								ActivateGridDelayed();
								_pressed = false;
							}

							@Override
							public void CallbackFailure()
							{
								AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
								setResult(Activity.RESULT_FIRST_USER);
								finish();
							}
						};
						if (Parameters.ModeOffline)
							resultText.CallbackOk("", null);
						else _wcf.ChangeText(currentLine.IdLine, newText, resultText, this);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				_pressed = false;
			}
			return;
		}

		if (requestCode == 14)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					// Request 14: weight for a new article; newKG is in thousandths.
					int kg = data.getIntExtra("newKG", 0);
					_selectedItem.SetKG(kg);
					// Example: 250 at a tariff price of 12.00 gives 3.00, which MakeAddLine uses
					// as the line price.
					_priceKg = (kg * _selectedItem.GetPriceTariff()) / 1000;
					//wcf ask if I have options or anything, only if I end we calculate.
					if (_selectedItem.HasPieces)
					{
						AskArticlePieces(_selectedItem);
						// Further prompts keep _selectedItem for their own results.
						ReturnAskKgLt(true);
					} else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null && _selectedItem.ChildOptions.length > 0)
					{
						AskArticleOptionals(_selectedItem);
						ReturnAskKgLt(true);
					} else if (_selectedItem.HasModifiersAutoShow)
					{
						AskArticleModifiers(_selectedItem);
						ReturnAskKgLt(true);
					} else if (_selectedItem.AskDinnerPass)
					{
						DoChangeCourse(true);
						ReturnAskKgLt(true);
					} else if (_selectedItem.AskText)
					{
						AcceptArticleClicks = false;
						AskArticleText(_selectedItem);
						ActivateGridDelayed();
						_pressed = false;
						return;
					} else
					{
						AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
						{
							@Override
							public void ResultOk()
							{
								if (_selectedItem.HasPromotions)
								{
									AcceptArticleClicks = false;
									AskArticlePromotion(_selectedItem);
								}
								_selectedItem = null;
								ReturnAskKgLt(false);
							}
						};

						// Editing a weighed article removes the old line before adding.
						if (_selectedItem.PricePerKg && _editArticleKg)
						{
							RemoveArticleWithKgLt();
						}
						MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				_pressed = false;
			}
			return;
		}

		if (requestCode == 21)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				_orderChanged = true;
				// Request 21: new weight for the selected line.
				int kg = data.getIntExtra("newKG", 0);
				int posi = m_adapter.getPosition();
				FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
				currentLine.Weight = kg;
				// Example: weight 500 at 8.00 gives a line price of 4.00.
				currentLine.Price = _selectedItem.GetPriceTariff() * currentLine.Weight / 1000;

				if (Parameters.ModeOffline)
				{
					// Offline, the line is removed with its whole quantity, then re-inserted at
					// the same position with a fresh MaxID and PrintedInKitchen cleared.
					int pos = m_adapter.getPosition();
					RemoveLineActionStep2(currentLine.Quantity, currentLine.Quantity);
					MaxID++;
					currentLine.IdLine = MaxID;
					currentLine.PrintedInKitchen = false;
					m_adapter.insert(currentLine, pos);
					m_adapter.notifyDataSetChanged();
					ReturnAskKgLt(false);
				} else
				{
					OkHttpStuff.CallbackResult resultKG = new OkHttpStuff.CallbackResult()
					{
						@Override
						public void CallbackOk(String response, Object param)
						{
							ReturnAskKgLt(false);
							ShowRegisterAct.this.runOnUiThread(()-> {
								m_adapter.notifyDataSetChanged();
							});
						}

						@Override
						public void CallbackFailure()
						{
							AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
							setResult(Activity.RESULT_FIRST_USER);
							finish();
						}
					};
					_wcf.ChangeWeight(currentLine.IdLine, kg, resultKG, this);
				}
			}
			return;
		}

		if (requestCode == 22)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					// Request 22: litres for a new article.
					double lt = data.getDoubleExtra("newLT", 0.0);
					_selectedItem.SetLT(lt);
					// Example: 0.5 at 4.00 gives 2.00.
					_priceLt = lt * _selectedItem.GetPriceTariff();
					//wcf ask if I have options or anything, only if I end we calculate.
					if (_selectedItem.HasPieces)
					{
						AskArticlePieces(_selectedItem);
						ReturnAskKgLt(true);
					} else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null && _selectedItem.ChildOptions.length > 0)
					{
						AskArticleOptionals(_selectedItem);
						ReturnAskKgLt(true);
					} else if (_selectedItem.HasModifiersAutoShow)
					{
						AskArticleModifiers(_selectedItem);
						ReturnAskKgLt(true);
					} else if (_selectedItem.AskDinnerPass)
					{
						DoChangeCourse(true);
						ReturnAskKgLt(true);
					} else if (_selectedItem.AskText)
					{
						AcceptArticleClicks = false;
						AskArticleText(_selectedItem);
						ActivateGridDelayed();
						_pressed = false;
						return;
					} else
					{
						AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
						{
							@Override
							public void ResultOk()
							{
								if (_selectedItem.HasPromotions)
								{
									AcceptArticleClicks = false;
									AskArticlePromotion(_selectedItem);
								}
								_selectedItem = null;
								ReturnAskKgLt(false);
							}
						};
						// Editing a litre article removes the old line before adding.
						if (_selectedItem.PricePerLt && _editArticleLt)
						{
							RemoveArticleWithKgLt();
						}

						MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				_pressed = false;
			}
			return;
		}

		if (requestCode == 23)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				_orderChanged = true;
				double lt = data.getDoubleExtra("newLT", 0.0);
				int posi = m_adapter.getPosition();
				FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
				currentLine.Litre = lt;
				// Request 23: new litres for the selected line; price is tariff times litres.
				currentLine.Price = _selectedItem.GetPriceTariff() * currentLine.Litre;

				if (Parameters.ModeOffline)
				{
					// Offline the line is removed, renumbered and re-inserted.
					int pos = m_adapter.getPosition();
					RemoveLineActionStep2(currentLine.Quantity, currentLine.Quantity);
					MaxID++;
					currentLine.IdLine = MaxID;
					currentLine.PrintedInKitchen = false;
					m_adapter.insert(currentLine, pos);
					m_adapter.notifyDataSetChanged();
					ReturnAskKgLt(false);
				} else
				{
					OkHttpStuff.CallbackResult resultLT = new OkHttpStuff.CallbackResult()
					{
						@Override
						public void CallbackOk(String response, Object param)
						{
							ReturnAskKgLt(false);
							ShowRegisterAct.this.runOnUiThread(()-> {
								m_adapter.notifyDataSetChanged();
							});
						}

						@Override
						public void CallbackFailure()
						{
							AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
							setResult(Activity.RESULT_FIRST_USER);
							finish();
						}
					};
					_wcf.ChangeLitre(currentLine.IdLine, lt, resultLT, this);
				}
			}

			return;
		}

		if (requestCode == 1011)
		{
			// The permission screen's result goes to the callback AndroidOperations stored.
			if (resultCode == Activity.RESULT_OK) AndroidOperations.PermissionResultCallBack.Ok();
			else AndroidOperations.PermissionResultCallBack.NotOk();
			return;
		}

		if (requestCode == ACT_SHOWMENUQUANTITY)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The menu quantity becomes the multiplier and opens the menu screen.
				int newQty = data.getIntExtra("newQty", 1);
				_currentAmount = newQty;
				ShowMenu(-1, _selectedItem, newQty);
			} else AcceptArticleClicks = true;
			return;
		}
	}

    private void DoChangeAmount(final FreezeSalesOrderLine selectedRow, final double quantity) {
        // Sets the quantity locally first; online, the server receives the same value.
        selectedRow.Quantity = quantity;
        if (!Parameters.ModeOffline) {
            OkHttpStuff.CallbackResult changeCallback = new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String result, Object objMoreData) {
                    runOnUiThread(() -> {
                        m_adapter.notifyDataSetChanged();
                        GetOrderTotal();
                        _pressed = false;
                    });
                }

                @Override
                public void CallbackFailure() {
                    AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                }
            };
            _wcf.ChangeQuantity(selectedRow.IdLine, quantity, changeCallback, this);
        } else {
            m_adapter.notifyDataSetChanged();
            GetOrderTotal();
            _pressed = false;
        }
    }

    private void RemoveDefaultProduct(double quantity) {
        double QtyToRemove;
        int i;
        // Nothing to do for a zero or negative quantity.
        if (quantity <= 0)
            return;
        /** Remove Default Product with price > 0 **/
        for (i = 0; i < m_adapter.getCount(); i++) {
            // Walks the list converting priced default products into free lines.
            FreezeSalesOrderLine LineToDelete = m_adapter.getItem(i);
            if (quantity <= 0)
                break;
            // Only default products with a positive price are converted.
            if (!LineToDelete.DefaultProductPerCustomer
                    || LineToDelete.Price <= 0)
                continue;
            if (quantity >= LineToDelete.Quantity) {
                QtyToRemove = LineToDelete.Quantity;
                quantity -= LineToDelete.Quantity;
                LineToDelete.Quantity = 0;
            } else {
                LineToDelete.Quantity -= quantity;
                QtyToRemove = quantity;
                quantity = 0;
            }
            // The free copy is numbered with ++MaxID and added at the end; its zero price excludes
            // it later.
            FreezeSalesOrderLine NewLine = LineToDelete.clone();
            NewLine.Quantity = QtyToRemove;
            NewLine.Price = 0;
            NewLine.IdLine = ++MaxID;
            m_adapter.add(NewLine);
            // A line brought to 0 is removed.
            if (LineToDelete.Quantity <= 0) {
                m_adapter.remove(LineToDelete);
                // The next line moves into this index, so it is looked at again.
                i--;
                // The selection moves back by one.
                if (m_adapter.getCount() > 0)
                    m_adapter.setSelectedPosition(m_adapter.getPosition() - 1);
            }
        }
    }

    private void RemoveArticleWithKgLt() {
        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null)
            return;
        // The selected line is deleted on the server, with no reason and a 0.0 amount.
        final FreezeSalesOrderLine lineToDelete = (FreezeSalesOrderLine) _registerLines
                .getItemAtPosition(m_adapter.getPosition());
        OkHttpStuff.CallbackResult deleteCallback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object objMoreData) {
                if (result == null || result.equals("")) {
                    AndroidOperations
                            .AppendLog("Restarting from RemoveLineActionStep2");
                    setResult(1);
                    finish();
                    return;
                }
                GenericResult genResult = new Gson().fromJson(result,
                        GenericResult.class);
                if (!genResult.SerialIdOk) {
                    setResult(1);
                    finish();
                }
                runOnUiThread(() -> {
                    if (lineToDelete.Menu > 0)
                        m_adapter.RemoveMenu(lineToDelete.Menu);
                    else
                        m_adapter.remove(lineToDelete);
                    m_adapter.notifyDataSetChanged();
                    GetOrderTotal();
                    _pressed = false;
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct:DeleteLine - DISCONNECT");
                setResult(Activity.RESULT_FIRST_USER);
                finish();
            }
        };
        // Sends IdLine with the empty reason.
        _wcf.DeleteLine(lineToDelete.IdLine, "", 0.0, deleteCallback, this);
    }

    /**
     * Ends a kg or litre step: refreshes the total, blocks clicks for the delay and releases
     * _pressed.
     */
    private void ReturnAskKgLt(boolean keepSelectedItem) {
        // The pending item is kept only while a further prompt still needs it.
        if (!keepSelectedItem) {
            _selectedItem = null;
        }
        GetOrderTotal();
        AcceptArticleClicks = false;
        ActivateGridDelayed();
        _pressed = false;
    }

}
