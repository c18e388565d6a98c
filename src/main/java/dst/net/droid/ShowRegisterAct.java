package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.ItemDataNode;
import java.util.Date;

public class ShowRegisterAct extends Activity {
    
    private Context _context;
    private WcfOperations _wcf;
    private AndroidOperations _andOP;    
    
    public GridView GridviewArticles;
    private Handler _handler;
    private CountDownTimer _timerPressed;
    private LinearLayout _headOptions;
    private Runnable _runnable;    
    private Runnable _runnableDisableGrid;
    private boolean _pressed;
    private int _waitMiliSeconds;
    private Button _btnHome, _btnUp, _btnOptions, _btnLines, _btnCancel, _btnArticles, _btnGo,_btnPay,_btnExpand, _btnExpand2, _btnSend;
    private TextView _txtTableName, _txtTotal,_txtTableNameCustom, _txtCurrentLine,_txtAmountArticle;
    private boolean _newSale;       
    private FrameLayout _frmArticles;
    private FrameLayout _frmLines;
	private ListView _registerLines;
	private RegisterLinesAdapter m_adapter;
	private LinearLayout _lySc;
	private boolean _expandedSC;
	private CheckBox _chkOT;
	
	/**
	 * Starts false, as Java defaults it, so clicks are not accepted until something sets it.
	 */
	public boolean AcceptArticleClicks;
	
	/**
	 * Static, so one value is shared by every instance of this activity and survives the activity
	 * being recreated within the same process.
	 */
	public static int MaxID;
    private static final int ACT_SHOWMENUQUANTITY = 1100;
    /**
     * The option IDs run 1 to 9 and none equals the 1100 above, so these values cannot be confused
     * with it.
     */
    private static final int ID_SUBORDER = 1;
    private static final int ID_GUESNUMBER = 2;
    private static final int ID_CHANGESALE = 3;
    private static final int ID_KITCHENMESSAGE = 4;
    private static final int ID_FAX = 5;
    private static final int ID_GOCOURSES = 6;
    private static final int ID_CANCELSALE = 7;
    private static final int ID_RECOVERSALE = 8;
    private static final int ID_CHANGETABLENAME = 9;
    
    private double _quantity = 0.0;
    private ItemDataNode _selectedItem;
    private ItemDataNode _selectedItemAux;
    private int _layout ;
    private int _currentParent;    
    private boolean _screenDelete = false; 
    private int _moveLayout = 0;
    private boolean _isInvited;
    private int _screenHotel;
    private int _waitMiliSecondsToEnable;
    private boolean _hasAdditionalSale = false;
    private boolean _editArticleKg = false;
    private boolean _editArticleLt = false;
    private double _priceKg = 0;
    private double _priceLt = 0;
    private boolean _askPrice = false;
    private double _newAskPrice = 0;
    private double _currentAmount = 1;
    private double _total = 0;
    private double _qtyOriginal;
    private boolean _orderChanged;
    private RelativeLayout _reLLin;
	public int CurrentPosition;
	/**
	 * Null until first assigned, so read it only after a null check.
	 */
	public Date LastArticleAdded;
	private double _qtyToDelete;
	private int _forceDinerMode;
	/**
	 * Null until a line is chosen; read it only after that.
	 */
	private FreezeSalesOrderLine _lineToDelete;
 
}
