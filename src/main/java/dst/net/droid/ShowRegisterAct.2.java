package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import dst.net.jsonObj.Currencies;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.ItemDataNode;
import dst.net.tools.ActionItem;
import dst.net.tools.QuickAction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class ShowRegisterAct extends Activity {

    private LinearLayout _headOptions;
    public static int MaxID = 0;
    private int _currentParent;
    private boolean _newSale;
    public GridView GridviewArticles;
    private Button _btnArticles;
    private Button _btnLines;
    private Button _btnHome;
    private Button _btnUp;
    /**
     * When true, action buttons are locked. Cleared by _timerPressed or by early-exit branches.
     */
    private boolean _pressed;
    private Button _btnCancel;
    private Button _btnPay;
    private Button _btnSend;
    private TextView _txtCurrentLine;
    private TextView _txtTableNameCustom;
    /**
     * The quantity multiplier for the next article, shown as "1x".
     */
    private double _currentAmount = 1;
    private TextView _txtAmountArticle;
    private Context _context;
    private ListView _registerLines;
    private WcfOperations _wcf;
    private RegisterLinesAdapter m_adapter;
    private double _total = 0;
    private int _screenHotel;
    private FrameLayout _frmArticles;
    private FrameLayout _frmLines;
    private TextView _txtTableName;
    private TextView _txtTotal;
    private Button _btnOptions;
    private Button _btnGo;
    private Button _btnExpand;
    private Button _btnExpand2;
    private boolean _expandedSC;
    private LinearLayout _lySc;
    private boolean _orderChanged;
    private RelativeLayout _reLLin;
    private ItemDataNode _selectedItem;
    public Date LastArticleAdded;
    private int _waitMiliSeconds;
    private int _waitMiliSecondsToEnable;
    private Handler _handler;
    private Runnable _runnable;
    private Runnable _runnableDisableGrid;
    public boolean AcceptArticleClicks;
    private AndroidOperations _andOP;
    private int _forceDinerMode;
    private CheckBox _chkOT;
    private CountDownTimer _timerPressed;
    private int _layout;

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // permitAll lifts every StrictMode check for the UI thread, including Android's
        // network-on-main-thread rejection. CheckAvailability and GetQuantityAll below are called
        // synchronously on this thread.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);

        _pressed = false;

        _waitMiliSeconds = 300;
        _waitMiliSecondsToEnable = 400;
        _wcf = new WcfOperations();
        _selectedItem = null;
        LastArticleAdded = new Date();
        _handler = new Handler();
        AcceptArticleClicks = true;
        _context = this;
        // -1 means no diner pass is forced.
        _forceDinerMode = -1;
        // This is a 2000 ms lock window. Handlers that set _pressed and start this timer stay
        // blocked until onFinish clears the flag, unless a branch clears it earlier.
        _timerPressed = new CountDownTimer(2000, 500) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                _pressed = false;
            }
        };

        ActionItem CommensalNo = new ActionItem(2, getString(R.string.MenuDinerNum), getResources().getDrawable(R.drawable.menu_guess));
        ActionItem SubOrder = new ActionItem(1, getString(R.string.MenuSubOrder), getResources().getDrawable(R.drawable.menu_suborder));
        ActionItem ChangeSale = new ActionItem(3, getString(R.string.MenuChangeSale), getResources().getDrawable(R.drawable.menu_changesale));
        ActionItem KitchenMessage = new ActionItem(4, getString(R.string.KitchenMessageMenu), getResources().getDrawable(R.drawable.menu_kitchen));
        ActionItem FaxTicket = new ActionItem(5, getString(R.string.MenuFax), getResources().getDrawable(R.drawable.menu_fax));
        ActionItem GoCourses = new ActionItem(6, getString(R.string.MenuGoCourses), getResources().getDrawable(R.drawable.menu_gocourse));
        ActionItem CancelSale = new ActionItem(7, getString(R.string.ShowRegisterAskCancelMenu), getResources().getDrawable(R.drawable.menu_cancelsale));
        ActionItem RecoverSale = new ActionItem(8, getString(R.string.ShowRegisterRecoverSale), getResources().getDrawable(R.drawable.menu_gocourse));
        ActionItem ChangeTableName = new ActionItem(9, getString(R.string.ShowRegisterTableName), getResources().getDrawable(R.drawable.menu_tablename));

        //create QuickAction
        final QuickAction OptionsMenu = new QuickAction(this, 1);

        OptionsMenu.addActionItem(CommensalNo);
        OptionsMenu.addActionItem(SubOrder);
        OptionsMenu.addActionItem(ChangeSale);

        if (!Parameters.HideKitchenMessage) OptionsMenu.addActionItem(KitchenMessage);

        if (Parameters.ECDinnerPassActive && !Parameters.HideMenuGoCourses)
            OptionsMenu.addActionItem(GoCourses);
        OptionsMenu.addActionItem(RecoverSale);
        OptionsMenu.addActionItem(CancelSale);
        OptionsMenu.addActionItem(FaxTicket);
        OptionsMenu.addActionItem(ChangeTableName);

        //set listener for action item clicked
        OptionsMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Dispatch goes by actionId, not by position. The conditionally added kitchen and
                // courses items therefore do not shift the other actions.
                if (actionId == 2) {
                    // OrderType 1 is a customer order. Diner count, sub-order, sale recovery and
                    // table name do not apply to it, and the lock is released before returning.
                    if (AndroidOperations.OrderType == 1) { // Customer
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.NotApplicable));
                        _pressed = false;
                        return;
                    }
                    AskTableMembers(false);
                } else if (actionId == 1) {
                    if (AndroidOperations.OrderType == 1) { // Customer
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.NotApplicable));
                        _pressed = false;
                        return;
                    }
                    AskCreateSubOrder();
                } else if (actionId == 3) {
                    AskDoChangeTableSale();
                } else if (actionId == 4) {
                    AskKitchenMessage();
                } else if (actionId == 5) {
                    AskFaxPrinter();
                } else if (actionId == 6) {
                    AskGoCourses();
                } else if (actionId == 7) { // Cancel menu option
                    removeSale_Step1();
                    _andOP = new AndroidOperations(ShowRegisterAct.this);
                } else if (actionId == 8) { // Recover sale
                    if (AndroidOperations.OrderType == 1) { // Customer
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.NotApplicable));
                        _pressed = false;
                        return;
                    }
                    AskSaleNumber();
                } else if (actionId == 9) { // Change table name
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

        _runnable = new Runnable() {
            @Override
            public void run() {
                long ms = new Date().getTime() - LastArticleAdded.getTime();
                // With _waitMiliSeconds at 300 the threshold is 250 ms. A post arriving sooner
                // after the last article counts as rapid tapping and skips the total refresh.
                if (ms > _waitMiliSeconds - 50) {
                    // Enough time has passed since the last article, so it's NOT fast scrolling but deliberate item select
                    if (AcceptArticleClicks) {
                        // The timestamp is reset only when the refresh actually runs, so the next
                        // 250 ms window is measured from here.
                        LastArticleAdded = new Date();
                        GetOrderTotal();
                    }
                }
            }
        };
        // This re-opens the article grid to clicks after it was blocked.
        _runnableDisableGrid = new Runnable() {
            @Override
            public void run() {

                AcceptArticleClicks = true;
            }
        };
        setContentView(R.layout.showregister);

        // The activity must be started with extras; getExtras returns null otherwise.
        Bundle extras = getIntent().getExtras();
        this._newSale = extras.getBoolean("newsale", false);
        this._screenHotel = extras.getInt("screenHotel", 0);

        this._btnArticles = (Button) findViewById(R.id.regbtnArticles);
        this._btnLines = (Button) findViewById(R.id.regbtnLines);
        this._btnOptions = (Button) findViewById(R.id.regtxtOptions);
        this._frmLines = (FrameLayout) findViewById(R.id.regframeLines);
        this._frmArticles = (FrameLayout) findViewById(R.id.regframeArticles);
        this._txtTableName = (TextView) findViewById(R.id.regtxtTable);
        this._txtTotal = (TextView) findViewById(R.id.regtxtTotal);
        this._txtCurrentLine = (TextView) findViewById(R.id.regtxtCurrentLine);
        this._btnCancel = (Button) findViewById(R.id.regbtnCancel);
        this._btnSend = (Button) findViewById(R.id.regbtnSend);
        this._btnGo = (Button) findViewById(R.id.regbtnGo);
        this._btnPay = (Button) findViewById(R.id.regbtnPay);
        this._btnUp = (Button) findViewById(R.id.regbtnPrev);
        this._btnHome = (Button) findViewById(R.id.regbtnHome);
        this._btnExpand = (Button) findViewById(R.id.regbtnSC);
        this._btnExpand2 = (Button) findViewById(R.id.regbtnSC2);
        this._txtTableNameCustom = (TextView) findViewById(R.id.regtxtTableName);
        this._txtAmountArticle = (TextView) findViewById(R.id.regtxtAmountArticle);
        _chkOT = (CheckBox) findViewById(R.id.checkBox);

        if (!Parameters.QtyArticleMode) {
            _txtAmountArticle.setVisibility(View.GONE);
        }

        if (!Parameters.ShowOfficialTip)
        {
            _chkOT.setVisibility(View.GONE);
        }

        final LinearLayout ll = (LinearLayout) findViewById(R.id.reglinToolBarLine);
        final Button btnMod = (Button) findViewById(R.id.regBtnMod);
        final Button btnOptionals = (Button) findViewById(R.id.regBtnOptionals);
        final Button btnRemove = (Button) findViewById(R.id.regBtnRemove);
        HorizontalScrollView ScrollDinMode = (HorizontalScrollView) findViewById(R.id.regScrollDinerMode);

        // ShowGoButton shows either Go with the first expand button, or the second expand button
        // alone. Exactly one expand button is visible.
        if (Parameters.ShowGoButton) {
            _btnExpand2.setVisibility(View.GONE);
            _btnGo.setVisibility(View.VISIBLE);
            _btnExpand.setVisibility(View.VISIBLE);
        } else {
            _btnExpand2.setVisibility(View.VISIBLE);
            _btnGo.setVisibility(View.GONE);
            _btnExpand.setVisibility(View.GONE);
        }

        // The diner-pass bar is shown only in ECDinnerMode. Hiding it keeps _forceDinerMode at -1.
        if (!Parameters.ECDinnerMode && ScrollDinMode != null) {
            ScrollDinMode.setVisibility(View.GONE);
            _forceDinerMode = -1;
        } else {
            ScrollDinMode.setVisibility(View.VISIBLE);
            final Button btnForceDiner1 = (Button) findViewById(R.id.regBtnDin1);
            final Button btnForceDiner2 = (Button) findViewById(R.id.regBtnDin2);
            final Button btnForceDiner3 = (Button) findViewById(R.id.regBtnDin3);
            final Button btnForceDiner4 = (Button) findViewById(R.id.regBtnDin4);
            final Button btnForceDiner5 = (Button) findViewById(R.id.regBtnDin5);
            final Button btnForceDiner6 = (Button) findViewById(R.id.regBtnDin6);
            final Button btnForceDiner7 = (Button) findViewById(R.id.regBtnDin7);
            final Button btnForceDiner8 = (Button) findViewById(R.id.regBtnDin8);

            // Set texts
            btnForceDiner1.setText(Parameters.ECDinnerPassNames[0]);
            btnForceDiner2.setText(Parameters.ECDinnerPassNames[1]);
            btnForceDiner3.setText(Parameters.ECDinnerPassNames[2]);
            btnForceDiner4.setText(Parameters.ECDinnerPassNames[3]);
            btnForceDiner5.setText(Parameters.ECDinnerPassNames[4]);
            btnForceDiner6.setText(Parameters.ECDinnerPassNames[5]);
            btnForceDiner7.setText(Parameters.ECDinnerPassNames[6]);
            btnForceDiner8.setText(Parameters.ECDinnerPassNames[7]);

            // The lowest-index pass with a non-blank name becomes the default selection. If all
            // eight are blank, _forceDinerMode stays -1.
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

            // This is the same view as btnForceDiner1. The other listeners use this alias to reset
            // the first button.
            final Button dinerBtn1 = btnForceDiner1;
            final Drawable pressed = getResources().getDrawable(R.drawable.btn_orange);
            final Drawable notPressed = getResources().getDrawable(R.drawable.btn_black);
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

                    // _forceDinerMode holds the 1-based index of the pressed pass button; -1 means
                    // no pass is forced.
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
            // performClick runs that button's listener, so the bar opens with that pass
            // highlighted and _forceDinerMode set to its 1-based number.
            if (firstVisibleDiner != null) firstVisibleDiner.performClick();
        }
        btnOptionals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the lock window from another action is open.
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
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal works only while the lines frame is visible, and it locks further taps
                // for the timer window.
                if (_pressed) return;
                if (_frmLines.getVisibility() == View.VISIBLE) {
                    _pressed = true;
                    _timerPressed.start();
                    AskRemoveLine();
                }
            }
        });
        if (!Parameters.ShowLineToolBar) {
            ll.setVisibility(View.GONE);
        }

        this._lySc = (LinearLayout) findViewById(R.id.regLinSC);
        this._reLLin = (RelativeLayout) findViewById(R.id.relativeLines);

        this._headOptions = (LinearLayout) findViewById(R.id.headOptions);
        this._andOP = new AndroidOperations(this.getApplicationContext());

        // Toggle the shortcut panel
        _btnExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the call, so ExpandCollapseSC sees the new state.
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

        this._registerLines = (ListView) findViewById(R.id.regLines);

        // Create the grid.
        this.GridviewArticles = (GridView) findViewById(R.id.gridviewArticles);

        GridviewArticles.setNumColumns(Parameters.ArticleColumns);
        GridviewArticles.setHorizontalScrollBarEnabled(true);

        // OrderType is 5 for a room when screenHotel is 1. It is 1 for a customer when there is no
        // table and a customer id above 0, and 0 for a table otherwise. The options menu reads it
        // later.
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
            // Sub-orders are stored 0-based but shown 1-based, so CurrentTableSubOrder 1 appends
            // "/2".
            _txtTableName.setText(_txtTableName.getText() + "/" + (AndroidOperations.CurrentTableSubOrder + 1));
        }

        // This is a placeholder until GetOrderTotal below sets the real amount.
        this._txtTotal.setText("0,00");

        PrepareSalesOrder();

        // The custom name is shown only when it differs from the default "Table N" label. For
        // table 5, "Table 5" shows nothing and "Terrace" shows "/ Terrace".
        if (!AndroidOperations.TableName.equals(getString(R.string.ShowRegisterTable) + " " + AndroidOperations.CurrentTable)) {
            if (AndroidOperations.TableName.length() > 0) {
                this._txtTableNameCustom.setText("/ " + AndroidOperations.TableName);
            } else {
                this._txtTableNameCustom.setText("");
            }
        } else {
            this._txtTableNameCustom.setText("");
        }

        _layout = R.layout.registeritem;

        // Diner-pass mode uses its own row layout for order lines.
        if (Parameters.ECDinnerPassActive) _layout = R.layout.registeritemdiner;

        m_adapter = new RegisterLinesAdapter(this, _layout, AndroidOperations.OrderData.SaleLines);

        LoadOrderGrid();

        this._orderChanged = false; // Detect changes if true.

        this._btnArticles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShowArticles();
            }

        });

        this._btnLines.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset amount and show lines
                _currentAmount = 1;
                _txtAmountArticle.setText("1x");
                ShowLines();
            }

        });

        this._btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AskCancelSale();
            }
        });

        final QuickAction quickAction = OptionsMenu;
        this._btnOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickAction.show(v);
                quickAction.setAnimStyle(4);
            }
        });

        this._txtAmountArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent SetQuantityForm = new Intent(ShowRegisterAct.this, AskQuantityAct.class);
                // isArticle false asks for the general quantity. The result returns with request
                // code 0.
                SetQuantityForm.putExtra("quantity", _currentAmount);
                SetQuantityForm.putExtra("isArticle", false);
                startActivityForResult(SetQuantityForm, 0);
            }
        });

        this._btnPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The availability check runs before the _pressed gate, so it repeats on every
                // tap. A non-empty reply aborts the payment, while an IOException is only logged
                // and the flow continues.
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

                // With this parameter set, payment needs every line to be Printed. One unprinted
                // line releases the lock and aborts, and an empty order passes.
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
                // The lock timer starts only once every check has passed.
                _timerPressed.start();
                AskMakePayment();
            }

        });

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

                // The shortcut panel state is saved before the order is sent.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShowRegisterAct.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("expandmode", AndroidOperations.CurrentExpanMode);
                editor.apply();

                    OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                        @Override
                        public void CallbackOk(String result, Object sender) {
                            // Result 1 is returned for a null reply, a rejected serial or a
                            // failure. -1, the value of Activity.RESULT_OK, is returned only after
                            // a successful send.
                            if (result == null) {
                                setResult(1);
                                finish();
                                return;
                            }

                            Gson gson = new Gson();
                            GenericResultInt gres = gson.fromJson(result, GenericResultInt.class);

                            // A false SerialIdOk or a Value of -1 both clear the global SerialOk
                            // flag before closing.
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
                            AndroidOperations.AppendLog("ShowRegisterAct:Constructor - DISCONNECT");
                            setResult(1);
                            finish();
                        }
                    };

                    WcfOperations wcf = new WcfOperations();
                    // Send closes this screen on success. Go, below, uses the same call with the
                    // second flag false and stays open.
                    wcf.wcf_MakeSend(false, true, AndroidOperations.OrderData.ApplyOfficialTip, callback, ShowRegisterAct.this);
            }

        });

        this._btnGo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ShowRegisterAct.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("expandmode", AndroidOperations.CurrentExpanMode);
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

                        if (!gres.SerialIdOk || gres.Value == -1) {
                            Parameters.SerialOk = false;
                            setResult(1);
                            finish();
                            return;
                        }
                        // Mark all lines as printedInKitchen.
                        for (FreezeSalesOrderLine line : AndroidOperations.OrderData.SaleLines) {
                            line.PrintedInKitchen = true;
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("ShowRegisterAct:Constructor - DISCONNECT");
                        setResult(1);
                        finish();
                        return;
                    }
                };

                WcfOperations wcf = new WcfOperations();
                wcf.wcf_MakeSend(false, false, AndroidOperations.OrderData.ApplyOfficialTip, callback, ShowRegisterAct.this);
            }

        });

        _btnUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // do nothing if we are at the top level.
                if (_currentParent != -1) {
                    GridviewArticles.removeAllViewsInLayout();
                    try {
                        // GetParent moves one level up. Home, below, jumps straight to -1.
                        _currentParent = Parameters.ItemNormal.GetParent(_currentParent);
                        GridviewArticles.setAdapter(new ImageAdapter(_currentParent, ShowRegisterAct.this));
                    } catch (UnsupportedEncodingException e) {
                        AndroidOperations.AppendLog("BtnUP1:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        });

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

        this._chkOT.setChecked(AndroidOperations.OrderData.ApplyOfficialTip);

        this._chkOT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidOperations.PermissionResult permissionCallback = new AndroidOperations.PermissionResult() {
                    @Override
                    public void Ok() {

                    }
                    @Override
                    public void NotOk() {
                        _chkOT.setChecked(!_chkOT.isChecked());
                    }
                };
                // NotOk reverts the checkbox to its state before the click. ApplyOfficialTip is
                // copied from the checkbox right after this call.
                AndroidOperations.CheckPermission(ShowRegisterAct.this, permissionCallback, 79);

                    AndroidOperations.OrderData.ApplyOfficialTip = _chkOT.isChecked();
            }
        });

        this._txtTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The conversion toast appears only when more than one currency is configured.
                // Otherwise the tap does nothing.
                if (Parameters.CurrencyList.size() > 1) {
                    String message = " ";
                    for (Currencies c : Parameters.CurrencyList) {
                        // Each currency line shows the total divided by that currency's Rate, for
                        // example a total of 10 at Rate 2 shows 5.
                        String symbol_amt = Parameters.MoneyFormatNoSymbol.format(_total / c.Rate.doubleValue());
                        // The dots string is 17 characters long. Amounts up to 8 characters get 17
                        // - 2*length dots, longer ones get 17 - length: "12,50" gives 7 dots,
                        // "1.234,50" gives 1, "12.345,00" gives 8.
                        String spaces = symbol_amt.length()*2 <= 17 ? (".................").substring(symbol_amt.length()*2) : (".................").substring(symbol_amt.length());

                        String line = c.Description + " (" + c.AbbrSymbol + ")" + spaces + symbol_amt;
                        message += line + "\n\r";
                    }

                    // Each entry ends with the two characters "\n\r", so this strips only the last
                    // pair. The message also keeps its leading space.
                    message = message.substring(0, message.length() - 2);
                    Spannable spanMessage = new SpannableString(message);

                    spanMessage.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, message.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    Toast.makeText(_context, spanMessage, Toast.LENGTH_LONG).show();
                }
            }
        });

        try {
            // The grid opens at the root level of the article tree.
            GridviewArticles.setAdapter(new ImageAdapter(-1, this));
            _currentParent = -1;
        } catch (UnsupportedEncodingException e) {
            AndroidOperations.AppendLog("BtnUP2:" + e.getMessage());

            Log.i("Error", e.getMessage());
            e.printStackTrace();
        }

        LoadBottomShortCuts();

        GetOrderTotal();

        // Stock quantities are fetched only when online.
        if (!Parameters.ModeOffline) {
            try {
                this._wcf.GetQuantityAll();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This holds the negation of CurrentExpanMode. The delayed ExpandCollapseSC call below
        // starts from this value.
        this._expandedSC = !AndroidOperations.CurrentExpanMode;

        // MaxID is static and shared across instances. It is reset here and then set to the
        // highest IdLine of the loaded lines, staying 0 for an empty order.
        MaxID = 0;

        // An order that already has lines opens on the lines view, and an empty order opens on the
        // article grid.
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

        // Only one expand button is visible, depending on ShowGoButton. The post runs after
        // onCreate returns, with a 30 ms delay; if both buttons are gone, no call is made.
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

        // This clears any item selection carried over from a previous screen.
        AndroidOperations.itemsSelected = null;

    }
}
