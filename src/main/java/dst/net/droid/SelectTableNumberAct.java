/*
 * Screen for choosing a table in one of three tabs: typing its number, picking a floor and then a
 * table in a grid, or picking from the list of open tables. Depending on the "caller" extra, it
 * then either opens that table for sale or moves the selected order lines to it. The chosen tab is
 * kept in Parameters.TableMode and the "tablemode" preference, and PrepareData wires the views of
 * whichever tab is entered. The updateTimer handler reloads the visible grid each time launchTask
 * posts to it. With caller 0 the number goes to SelectTableToSale and then to ShowRegisterAct,
 * sometimes through a suborder screen. With caller 1 it becomes _tableNumberDest and
 * MakeTransfer_Step1 starts a chain that CheckTransferResult steers until the server answers
 * Result 1; RESULT_FIRST_USER from a child screen or a lost connection closes this screen with
 * that same code.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.Table;
import dst.net.jsonObj.TableTransfer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Results returned to the opener: RESULT_OK when a transfer ends with Result 1, RESULT_CANCELED on
 * back, cancel or some load failures, and RESULT_FIRST_USER when the connection drops, the serial
 * check fails or a child screen asked to close.
 */
public class SelectTableNumberAct extends Activity {

	// Input
	private TextView _tableText;
	
	// Floors and tables
	private TabHost tabs;
	/**
	 * Grid of floors; its click listener is set in PrepareData(1) and reloads the tables of the
	 * tapped floor.
	 */
	private GridView lstFloors;

	/**
	 * Raw floor list from the last GetFloorList reply; the adapter gets a copy in a new ArrayList.
	 */
	private List<GenericResult> _lstFloors;
	/**
	 * Raw reply of the last table load, shared by LoadTables and LoadOpenTables; the adapters only
	 * get the copy with repeated neighbours removed.
	 */
	private List<GenericResultInt> _lstTables;
	
	/**
	 * Adapter of the floor grid; it stays null until the first floor list arrives, and the timer
	 * handler checks that before reloading floor tables.
	 */
	private FloorListAdapter _floorAdapter;
	/**
	 * Adapter of the floor tab's table grid, rebuilt on each LoadTables reply.
	 */
	private TableListAdapter _tableAdapter;
	/**
	 * Adapter of the open-tables grid, rebuilt on each LoadOpenTables reply and built with the
	 * flag set to true, unlike the floor one.
	 */
	private TableListAdapter _tableAdapterOpenTable;

	// Commands
	private GridView grdTables;
	
    // Variables
	private int _caller;
	/**
	 * Guard against starting two table selections at once: GoToTable and GoToTableFloor return
	 * early while it is true. It is cleared on an invalid number, a server refusal, a connection
	 * failure and at the end of onActivityResult and MakeTransfer_Step1.
	 */
	private boolean _pressed;
	/**
	 * Helper used for message boxes and keyboard handling; several methods replace it with a new
	 * instance before showing a message.
	 */
	private AndroidOperations _andOP;
	/**
	 * True while a table list request is running; the timer handler skips a floor-table reload
	 * while it is set, and both callbacks clear it.
	 */
	private boolean _loadingTables;
	/**
	 * Makes the tab listener ignore its first call, which comes while the tabs are being added
	 * during setup.
	 */
	private boolean firstTime;

	// Transfer
	private int _tableNumberDest;
	/**
	 * Destination suborder and its tariff, filled from the suborder screen (request 2) and sent by
	 * MakeTransfer_Step3 and, for the suborder only, MakeTransfer_Step4.
	 */
	private int _tableSubOrderNumberDest;
	/**
	 * Stays 0 until a suborder is chosen; with no suborder step, MakeTransfer_Step4 sends suborder
	 * 0.
	 */
	private int _tableSubOrderDestTariff;
	/**
	 * Order lines to move when caller is 1, taken from AndroidOperations.itemsSelected; null or
	 * empty lists are sent as an empty "lines" value.
	 */
	private ArrayList<FreezeSalesOrderLine> _items;

	// Timer
	private Handler updateTimer;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The "caller" extra picks the mode: 0 (also the default) opens a table for sale, 1
        // transfers lines to another table.
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
		_caller = extras.getInt("caller", 0);

		// A destination of -1 means none chosen yet; MakeTransfer_Step1 refuses any value below 0.
		if (_caller == 1)
		{
			// Get data
			_items = AndroidOperations.itemsSelected;
			_tableNumberDest = -1;
			_tableSubOrderNumberDest = 0;
			_tableSubOrderDestTariff = 0;
		}

        // The layout must be set before the TabHost and the tab views are looked up below.
        setContentView(R.layout.selecttablenumberhost);
        
        // Set before the listener and the tabs are added, so that the switch to tab 0 made while
        // adding the first tab is skipped.
        this.firstTime = true;
        
        tabs = findViewById(R.id.hosttablenumber);
        tabs.setup();
        // On each real tab change it stores the new mode, hides the keyboard when leaving the
        // number tab, saves the mode to preferences and wires the new tab by PrepareData.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        	public void onTabChanged(String tab) 
        	{
        		// Only the first call ever takes this branch; later calls always run the full
        		// body.
        		if (SelectTableNumberAct.this.firstTime == true)
        		{
        			// Skip first tab activation
        			SelectTableNumberAct.this.firstTime = false;
        			
        			// Return
        			return;	
        		}

        	    // Save mode
        	    if (tabs.getCurrentTab() == 0) {
        	    	// Mode values equal the tab indexes 0 to 2, so the saved mode can be given
        	    	// back to setCurrentTab when the screen is next opened.
        	    	Parameters.TableMode = 0;
        	    } else if (tabs.getCurrentTab() == 1) {
        	    	// The number field only exists once tab 0 has been prepared, hence the null
        	    	// check.
        	    	if (_tableText != null) 
					AndroidOperations.hideInputMethod(SelectTableNumberAct.this, _tableText);
        	    	
        	    	Parameters.TableMode = 1;
        	    } else if (tabs.getCurrentTab() == 2) {
        	    	if (_tableText != null)
					AndroidOperations.hideInputMethod(SelectTableNumberAct.this, _tableText);
        	    	
        	    	Parameters.TableMode = 2;
        	    }

        	    // Saving here makes the next opening of this screen start on the same tab.
        	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SelectTableNumberAct.this);
        		SharedPreferences.Editor ed = prefs.edit();
        		ed.putInt("tablemode", Parameters.TableMode);
        		ed.apply();
        	    
        	    // Show position
        	    Log.i("***Selected Tab", "Im currently in tab with index::" + tabs.getCurrentTab());
        	    
        	    // Prepare data
        	    PrepareData(tabs.getCurrentTab());
        	}
        });

		// Created before setCurrentTab below, because that call can reach PrepareData through the
		// listener, and PrepareData uses _andOP.
		_andOP = new AndroidOperations(this);
		
		// Setup table tab
        TabHost.TabSpec spec1 = tabs.newTabSpec("tag1");
        // The three tabs are added in the order number, floor, open tables, which fixes their
        // indexes 0, 1 and 2 used throughout.
        Resources res1 = getResources();
        spec1.setContent(R.id.tabTableNumberContent);
        spec1.setIndicator(getString(R.string.TabTableNumber),res1.getDrawable(R.drawable.ic_tab_numbers));
        // Adding the first tab makes it current, which fires the listener once; firstTime absorbs
        // that call.
        tabs.addTab(spec1);
        
        // Setup floor tab
        TabHost.TabSpec spec2 = tabs.newTabSpec("tag2");
        // Floor tab, index 1; its content is wired by PrepareData(1) when it becomes current.
        spec2.setContent(R.id.tabTableButtonContent);
        spec2.setIndicator(getString(R.string.TabTableFloor),res1.getDrawable(R.drawable.ic_tab_tables));
        tabs.addTab(spec2);

        // Setup open tables tab
        TabHost.TabSpec spec3 = tabs.newTabSpec("tag3");
        // Open tables tab, index 2; its content is wired by PrepareData(2).
        spec3.setContent(R.id.tabOpenTables);
        spec3.setIndicator(getString(R.string.SelectOpenTables),res1.getDrawable(R.drawable.ic_tab_opentables));
        tabs.addTab(spec3);
		
        // Read last parameters
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SelectTableNumberAct.this);
		// For mode 1 or 2, the setCurrentTab below changes the tab and the listener prepares it.
		// For mode 0 the tab is already current, so no change fires, and PrepareData(0) is called
		// directly.
		Parameters.TableMode = prefs.getInt("tablemode", 0);
		// The saved "floor" value holds whatever LoadTables last stored, which is an adapter
		// position.
		Parameters.Floor = prefs.getInt("floor", 0);

		// Switch to selected tab
        tabs.setCurrentTab(Parameters.TableMode);
		
        // Prepare data of last selected tab if FIRST load
        if (Parameters.TableMode == 0) PrepareData(0);
	
		// Reset press
		_pressed = false;
		
		// Autotimer
        updateTimer = new Handler() {
			// Runs on the main thread, the thread that created the handler; tab 0 has no grid, so
			// a message there does nothing.
			@Override
			public void handleMessage(Message msg) {
				// Needs a floor adapter because LoadTables reads the selected floor from it, and
				// it skips the reload while another load is still running.
				if (tabs.getCurrentTab() == 1 && _floorAdapter != null && !_loadingTables)
				{
					LoadTables(false);
				}
				else if (tabs.getCurrentTab() == 2) 
				{
					// The open-tables reload does not check _loadingTables, and false means a
					// failure leaves the screen open.
					LoadOpenTables(false);
				}
			}
        };
	}

	/**
	 * Closing goes through the same keyboard hiding as the cancel buttons, so the soft keyboard
	 * does not stay up over the opener.
	 */
	@Override
	public void onBackPressed() {
		if (_tableText != null) AndroidOperations.hideInputMethod(this, _tableText);

		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Wires the views of tab pos (0 number, 1 floors, 2 open tables) and starts its data load. It
	 * is called each time a tab is entered, and setOnClickListener replaces the previous listeners
	 * rather than adding to them.
	 */
	private void PrepareData(int pos)
	{
		// Number tab: Back cancels, Accept (or keyboard Done) starts the selection for the typed
		// number.
		if (pos == 0)
		{
			// Commands
			Button btnBack = findViewById(R.id.buttonBackTable);
			Button btnAccept = findViewById(R.id.buttonAcceptTable);
			// Only set here, so code outside tab 0 must allow _tableText to be null when the
			// number tab was never prepared.
			_tableText = findViewById(R.id.textTableNumber);

			// Views may be missing from the layout, so each button is checked before it is wired.
			if (btnBack != null) btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hide keyboard
					if (_tableText != null) AndroidOperations.hideInputMethod(SelectTableNumberAct.this, _tableText);

					// Return
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			if (btnAccept != null) btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Caller 0 goes through GoToTable for the _pressed guard and validation;
					// caller 1 starts a transfer to the typed number, refused as GoToTableNumber
					// refuses it when it is not a number.
					if (_caller == 0) {
						GoToTable(v);
					} else if (_caller == 1) {
						try {
							Integer.parseInt(_tableText.getText().toString());
						} catch (NumberFormatException e) {
							_andOP.ShowMessage(getString(R.string.SelectTableNumber), getString(R.string.SelectTableNumberInvalid));
							return;
						}
						// Offline mode must send the pending order to the server before a transfer
						// can be asked for.
						if (Parameters.ModeOffline)
						{
							OkHttpStuff.CallbackResult sendCallback = new OkHttpStuff.CallbackResult() {
								@Override
								public void CallbackOk(String response, Object param) {
									// Read again inside the callback, after the send has
									// completed.
									_tableNumberDest = Integer.parseInt(_tableText.getText().toString());

									if (Parameters.TCRequestTableMember && Parameters.TCAskTableMembersOnTransfer)
									{
										Intent myIntent = new Intent(SelectTableNumberAct.this, AskTableMembersAct.class);
										myIntent.putExtra("newsale", false);
										// Request 4 comes back through onActivityResult, which
										// clamps the member count and calls MakeTransfer_Step1
										// with it.
										startActivityForResult(myIntent, 4);
									} else
									{
										// The send callback may arrive off the main thread, so the
										// transfer step, which shows messages, is posted to it.
										runOnUiThread(() -> MakeTransfer_Step1(0));
									}
								}
								@Override
								public void CallbackFailure() {
									// A failed send closes the screen with RESULT_FIRST_USER, the
									// same code used for every lost connection.
									AndroidOperations.AppendLog("SelectTableNumberAct: btnAcceptClick - DISCONNECT");
									setResult(RESULT_FIRST_USER);
									finish();
								}
							};

							// Send the order first, then continue with the transfer
							(new WcfOperations()).wcf_MakeSend(false, false, AndroidOperations.OrderData.ApplyOfficialTip, sendCallback, SelectTableNumberAct.this);
						} else {
							// Online there is nothing to send first, so the transfer starts at
							// once.
							_tableNumberDest = Integer.parseInt(_tableText.getText().toString());

							if (Parameters.TCRequestTableMember && Parameters.TCAskTableMembersOnTransfer)
							{
								Intent myIntent = new Intent(SelectTableNumberAct.this, AskTableMembersAct.class);
								myIntent.putExtra("newsale", false);
								startActivityForResult(myIntent, 4);
							} else
							{
								MakeTransfer_Step1(0);
							}
						}
					}
				}
			});

			// The keyboard is asked for 200 ms later through the field's message queue rather than
			// immediately.
			_tableText.postDelayed(new Runnable() {
				public void run() {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(_tableText, 0);
				}
			}, 200);
			
			// Accept on keyboard Done
			_andOP.performClickOnDone(_tableText, btnAccept);
		} else if (pos == 1)
		{
			// Commands
			Button btnFloorTableListCancel = findViewById(R.id.floorTableListCancel);
						
			// Commands
			grdTables = findViewById(R.id.gridViewTables);
			// Cancel on the floor tab returns RESULT_CANCELED, like Back.
			if (btnFloorTableListCancel != null) btnFloorTableListCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_tableText != null) AndroidOperations.hideInputMethod(SelectTableNumberAct.this, _tableText);
					setResult(RESULT_CANCELED);
					finish();
				}
			});

			// Load Floors
			lstFloors = findViewById(R.id.listViewFloors);
			// A tap selects the floor and loads its tables with exit true, so a failed load closes
			// the screen.
			lstFloors.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					_floorAdapter.setSelectedPosition(position);
					LoadTables(true);
				}
			});
			
			// The floor list load ends by posting to the timer, which then loads the first floor's
			// tables.
			LoadFloors();
		} else if (pos == 2)
		{
			// Commands
			Button btnOpenTCancel = findViewById(R.id.ButtonCancel);
			// grdTables is shared by the floor and open-tables tabs and ends up pointing at the
			// grid of the tab prepared last.
			grdTables = findViewById(R.id.GridOpenTables);
			// Cancel on the open-tables tab returns RESULT_CANCELED, like Back.
			if (btnOpenTCancel != null) btnOpenTCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_tableText != null) AndroidOperations.hideInputMethod(SelectTableNumberAct.this, _tableText);
					setResult(RESULT_CANCELED);
					finish();
				}
			});

			// Load Tables
			LoadOpenTables(false);
		}
	}

	/**
	 * Each call triggers one reload of the visible tab's grid through handleMessage on the main
	 * thread.
	 */
	private void launchTask() {
		updateTimer.sendEmptyMessage(0);
	}
	
	/**
	 * Entry point for the typed number; the keyboard is hidden before the request so it does not
	 * cover the next screen.
	 */
	private void GoToTable(View v)
	{
		// Check pressed
		if (_pressed) return;		
		// Set before any request; it stays true on success until onActivityResult clears it.
		_pressed = true;

		// Hide keyboard
		if (v != null) AndroidOperations.hideInputMethod(this, v);
		
		// Get current dialog command
		GoToTableNumber(_tableText.getText().toString(), false, 0);
	}
	
	/**
	 * Tap on a table tile: the number is turned into text so it goes through the same checks as a
	 * typed number. The suborder values are not used further by GoToTableNumber.
	 */
	public void GoToTableFloor(int table, int tableSubOrderNumber, boolean newSubOrder) {
		// Last protection
		if (_pressed) return;
		
		// Set pressed
		_pressed = true;

		// Go to table
		GoToTableNumber(String.valueOf(table), newSubOrder, tableSubOrderNumber);
	}

	/**
	 * Fetches the floors, fills the floor grid and then posts to the timer, which loads the tables
	 * of the selected floor.
	 */
	private void LoadFloors()
	{
		// Prepare callback
		OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() 
		{
			@Override
			public void CallbackOk(String response, Object param) 
			{				
				// Build json
				Type collectionType = new TypeToken<List<GenericResult>>() {}.getType();
			    // Gson parses the reply as a JSON array of GenericResult objects.
			    _lstFloors = (new Gson()).fromJson(response, collectionType);
				// The adapter gets its own ArrayList copy of the parsed floors.
				ArrayList<GenericResult> items = new ArrayList<GenericResult>();
				for (int i=0;i<_lstFloors.size();i++)
				{
					items.add(_lstFloors.get(i));
				}

				// Get adapter
				_floorAdapter = new FloorListAdapter(SelectTableNumberAct.this, items);

				// Views may only be changed on the main thread, so the grid update is posted
				// there.
				runOnUiThread(() -> 
				{
					// Show adapter
					lstFloors.setAdapter(_floorAdapter);
					// Whenever the list has floors, the selection then ends on position 0, and
					// Parameters.Floor holds that floor's ID from getSelectedID before the first
					// table load is posted.
					_floorAdapter.setSelectedPosition(Parameters.Floor);
					lstFloors.setSelection(Parameters.Floor);
					lstFloors.buildDrawingCache();

					// Load Tables
					if (_floorAdapter.getCount() > 0)
					{
						_floorAdapter.setSelectedPosition(0);
						Parameters.Floor = _floorAdapter.getSelectedID();
						// The handler sees tab 1 with a floor adapter and calls LoadTables(false),
						// so a failure in this first load leaves the screen open.
						launchTask();
					}
				});
			}

			@Override
			public void CallbackFailure() {
				// Without floors nothing else on this tab can work, so a failure closes the
				// screen.
				AndroidOperations.AppendLog("SelectTableNumberAct - (GetFloorList) DISCONNECT");
				setResult(RESULT_CANCELED);
				finish();
			}
		};
		(new WcfOperations()).GetFloorList(callback, this);
	}

	/**
	 * Loads the tables of the floor selected in _floorAdapter; exit true makes a failure close the
	 * screen with RESULT_FIRST_USER.
	 */
	public void LoadTables(final boolean exit)
	{
		// Set before the request so the timer handler will not start a second load while this one
		// runs.
		_loadingTables = true;

		// Get current floor
		Parameters.Floor = _floorAdapter.getPosition();

		// Save floor
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SelectTableNumberAct.this);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("floor", Parameters.Floor);
		ed.apply();

		// Prepare callback
		OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() 
		{
			@Override
			public void CallbackOk(String response, Object param) 
			{				
				// Build json
				Type collectionType = new TypeToken<List<GenericResultInt>>() {}.getType();
			    // Gson parses the reply as a JSON array of GenericResultInt objects, replacing the
			    // previous list.
			    _lstTables = (new Gson()).fromJson(response, collectionType);
			    ArrayList<GenericResultInt> newlist = new ArrayList<GenericResultInt>();
		        // Only neighbouring entries with the same Result collapse to one tile; for example
		        // Results 5, 5, 7, 5 give tiles 5, 7, 5.
		        int currentTable = -1;
				for (int i=0;i<_lstTables.size();i++)
				{
					if (_lstTables.get(i).Result != currentTable)
						newlist.add(_lstTables.get(i));
					
			        currentTable = _lstTables.get(i).Result;
				}

				// Get adapter
				_tableAdapter = new TableListAdapter(SelectTableNumberAct.this, newlist, false);

				runOnUiThread(() -> 
				{
					// Show adapter
					grdTables.setAdapter(_tableAdapter);
					grdTables.buildDrawingCache();

					// Cleared on the main thread only after the adapter is shown, so a timer
					// message that arrives in between cannot start another load.
					_loadingTables = false;
				});
			}

			@Override
			public void CallbackFailure() {
				AndroidOperations.AppendLog("SelectTableNumberAct - (LoadTables) DISCONNECT");

				_loadingTables = false;
				// Background reloads pass false and stay on the screen after a failure; only a
				// user-started load closes it.
				if (exit)
				{
					setResult(RESULT_FIRST_USER);
					finish();	
				}
			}
		};
		(new WcfOperations()).GetTableList(_floorAdapter.getSelectedID(), callback, this, exit);
	}	
	
	/**
	 * Checks that the text is an integer and then either opens the table for sale (caller 0) or
	 * starts a transfer to it (caller 1). Replies arrive in callbacks, and the next screens report
	 * back through onActivityResult.
	 */
	private void GoToTableNumber(final String table, boolean newSubOrder, int subOrder)
	{
		// Check correctness of parameter
		boolean invalidnumber = false;
		// The check fails for text such as "12a", an empty string or "2147483648", which is
		// outside the int range.
		try {
			Integer.parseInt(table);	
		} catch (Exception e) {
			invalidnumber = true;
			_andOP.ShowMessage(getString(R.string.SelectTableNumber), getString(R.string.SelectTableNumberInvalid));
			// The keyboard is brought back only in typed mode, where the user retypes the number.
			if (Parameters.TableMode == 0 && _tableText != null) AndroidOperations.showInputMethod(this, _tableText);
			// Cleared so the user can try again; otherwise every later press would be ignored.
			_pressed = false;
		}

		// Check table number correctness
		if (invalidnumber) return;
		
		if (table.length() > 0)
		{
			// Manage request
			OkHttpStuff helper =  new OkHttpStuff(Parameters.WcfUrl);
			// GET parameters for the request below.
			Map<String, String> url_params = new HashMap<>();

			// Caller 0 asks the server to open the table for this device.
			if (_caller == 0) 
			{
				// Prepare GET parameters
				url_params.put("deviceid", AndroidOperations.DeviceID);
				url_params.put("number", table);

				// Send request
				helper.asyncGet("SelectTableToSale/", url_params, new OkHttpStuff.CallbackResult() 
				{
					@Override
					public void CallbackOk(String response, Object param) 
					{
						// Declared outside the branches so the lambda below can capture it.
						Table tSale;
						// No reply body is treated as a lost session, and the screen closes back
						// to the opener.
						if (response == null) {
							setResult(RESULT_FIRST_USER);
							finish();
						}
						else {
							// The reply is parsed as a single Table object.
							tSale = (new Gson()).fromJson(response, Table.class);

							// Manage serialID
							if (!tSale.SerialIdOk)
							{
								// ALERT
								Parameters.SerialOk = false;
								
								// Return
								setResult(RESULT_FIRST_USER);
								// Parameters.SerialOk is set to false just above, so the opener
								// can see that the device failed the serial check.
								finish();
							}
							else
							{
								// A Number above 0 means the server accepted the table; otherwise
								// Description holds the reason shown to the user.
								if (tSale.Number > 0) 
								{
									// Correct table selected
									AndroidOperations.CurrentTable = tSale.Number;
									
									// Tables with suborders first ask which one to use, through
									// request 2 with transfermode false. Its result leads to
									// CanSaleTableAndSubOrder.
									if (tSale.HasSubOrder)
									{
										// Has SubOrder for asking
										AndroidOperations.CurrentTableTariff = tSale.Tariff;

										Intent myIntent = new Intent(SelectTableNumberAct.this, RequestSubOrderAct.class);
										myIntent.putExtra("transfermode",false);
										// The reply of RequestSubOrderAct is handled in
										// onActivityResult under request 2.
										startActivityForResult(myIntent, 2);
									}
									else
									{	
										// Set data
										AndroidOperations.CurrentTableTariff = tSale.Tariff;
										// These shared values are set before ShowRegisterAct
										// starts.
										AndroidOperations.CurrentTableSubOrder = tSale.SubOrder;
										AndroidOperations.CurrentTableDiner = tSale.CurrentTableDiner;

										// No SubOrder
										Intent myIntent = new Intent(SelectTableNumberAct.this, ShowRegisterAct.class);
										myIntent.putExtra("newsale", tSale.NewSale);
										// Request 1: on return, onActivityResult either opens a
										// new suborder, refreshes the screen, or releases the
										// table lock when the register was cancelled.
										startActivityForResult(myIntent, 1);
									}
								}
								else
								{
									// Select table error
									runOnUiThread(() -> 
									{
										// Messages are posted to the main thread because this
										// callback may run elsewhere.
										_andOP.ShowMessage(getString(R.string.SelectTableNumber), tSale.Description);
										if (Parameters.TableMode == 0 && _tableText != null) AndroidOperations.showInputMethod(SelectTableNumberAct.this, _tableText);
										// On this refusal path _pressed is cleared here; on
										// success it stays set until onActivityResult.
										_pressed = false;
									});
								}
								
								// Clear
								if (_tableText != null) runOnUiThread(() -> _tableText.setText(""));
							}
						}
					}

					@Override
					public void CallbackFailure() {
						// A lost connection cancels the screen with RESULT_CANCELED, unlike the
						// transfer paths, which use RESULT_FIRST_USER.
						AndroidOperations.AppendLog("SelectTableNumberAct - (GoToTableNumber) DISCONNECT");
						
						// Cleared before finishing, as on the other failure paths.
						_pressed = false;
						setResult(RESULT_CANCELED);
						finish();
					}
				}, this);
			} else if (_caller == 1)
			{
				// Caller 1 follows the same sequence as the Accept button: in offline mode the
				// order is sent first, then the table members may be asked for, then step 1 runs.
				if (Parameters.ModeOffline)
				{
					OkHttpStuff.CallbackResult sendCallback = new OkHttpStuff.CallbackResult() {
						@Override
						public void CallbackOk(String response, Object param) {
							// The table text was already checked above, so this parse cannot fail.
							_tableNumberDest = Integer.parseInt(table);

							if (Parameters.TCRequestTableMember && Parameters.TCAskTableMembersOnTransfer)
							{
								Intent myIntent = new Intent(SelectTableNumberAct.this, AskTableMembersAct.class);
								myIntent.putExtra("newsale", false);
								startActivityForResult(myIntent, 4);
							} else
							{
								// Posted to the main thread because MakeTransfer_Step1 shows
								// dialogs.
								runOnUiThread(() -> MakeTransfer_Step1(0));
							}
						}
						@Override
						public void CallbackFailure() {
							AndroidOperations.AppendLog("SelectTableNumberAct: btnAcceptClick - DISCONNECT");
							setResult(RESULT_FIRST_USER);
							finish();
						}
					};

					// Send the order first, then continue with the transfer
					(new WcfOperations()).wcf_MakeSend(false, false, AndroidOperations.OrderData.ApplyOfficialTip, sendCallback, SelectTableNumberAct.this);
				} else
				{
					// Online mode needs no prior send, so the destination is stored and the
					// transfer starts at once.
					_tableNumberDest = Integer.parseInt(table);

					if (Parameters.TCRequestTableMember && Parameters.TCAskTableMembersOnTransfer)
					{
						Intent myIntent = new Intent(SelectTableNumberAct.this, AskTableMembersAct.class);
						myIntent.putExtra("newsale", false);
						startActivityForResult(myIntent, 4);
					} else
					{
						MakeTransfer_Step1(0);
					}
				}
			}
		}
		else
		{
			// Same message, keyboard and guard reset as for a non-numeric entry.
			_andOP.ShowMessage(getString(R.string.SelectTableNumber), getString(R.string.SelectTableNumberInvalid));
			if (Parameters.TableMode == 0 && _tableText != null) AndroidOperations.showInputMethod(this, _tableText);
			_pressed = false;
		}
	}
	
	/**
	 * Asks the server for the table plus a specific suborder, used after one is chosen (request 2)
	 * or created from the register (request 1). On success it opens ShowRegisterAct, passing
	 * isNewSale through.
	 */
	private void CanSaleTableAndSubOrder(int number, int subOrder, final boolean isNewSale) 
	{
		OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() 
		{
			@Override
			public void CallbackOk(String response, Object param) 
			{
				// A null parse result, which Gson gives for an empty reply, is treated like a
				// failed serial check.
				Table tSale = (new Gson()).fromJson(response, Table.class);
				if (tSale == null || !tSale.SerialIdOk)
				{
					// Return
					setResult(RESULT_FIRST_USER);
					finish();
				}
				else
				{
					if (tSale.Number > 0) 
					{
						// Posts a grid refresh before leaving; in tab 0 the handler ignores it.
						launchTask();
						
						// Go to show register
						Intent myIntent = new Intent(SelectTableNumberAct.this, ShowRegisterAct.class);
						myIntent.putExtra("newsale", isNewSale);
						startActivityForResult(myIntent, 1);
					} else
					{
						// Select error
						runOnUiThread(() -> _andOP.ShowMessage(getString(R.string.SelectTableNumber), tSale.Description));
					}
				}
			}

			@Override
			public void CallbackFailure() {
				// A lost connection closes the screen with RESULT_FIRST_USER.
				AndroidOperations.AppendLog("SelectTableNumberAct - (CanSaleTableAndSubOrder) DISCONNECT");
				
				setResult(RESULT_FIRST_USER);
				finish();
			}
		};
		
		OkHttpStuff helper = new OkHttpStuff(Parameters.WcfUrl);
		Map<String, String> url_params = new HashMap<>();
		
		// Same parameters as SelectTableToSale plus the suborder number.
		url_params.put("deviceid", AndroidOperations.DeviceID);
		url_params.put("number", String.valueOf(number));
		url_params.put("suborder", String.valueOf(subOrder));
		
		helper.asyncGet("SelectTableAndSubToSale/", url_params, callback, this);
	}

	/**
	 * Loads all open tables, not tied to a floor (GetOpenTableList gets 0); exit true makes a
	 * failure close the screen.
	 */
	public void LoadOpenTables(final boolean exit)
	{
		// Set before the request so the flag is true until the callback ends.
		_loadingTables = true;

		// Save floor
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SelectTableNumberAct.this);
		// The current Parameters.Floor value is saved as the "floor" preference here too, though
		// this list does not use it.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("floor", Parameters.Floor);
		ed.apply();

		// Prepare callback
		OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() 
		{
			@Override
			public void CallbackOk(String response, Object param) 
			{
				// Build json
				Type collectionType = new TypeToken<List<GenericResultInt>>() {}.getType();
			    // Gson parses the reply as a JSON array of GenericResultInt objects.
			    _lstTables = (new Gson()).fromJson(response, collectionType);
				// An empty reply is a failed load.
				if (_lstTables == null)
				{
					// Runs the failure path, so the flag is cleared and the screen closes only
					// when exit is true.
					CallbackFailure();
					return;
				}
		        // Same removal of repeated neighbouring Results as in LoadTables, e.g. 3, 3, 8
		        // gives tiles 3, 8.
		        ArrayList<GenericResultInt> newlist = new ArrayList<GenericResultInt>(); 
		        int currentTable = -1;
				for (int i=0;i<_lstTables.size();i++)
				{
					// Check single table
					if (_lstTables.get(i).Result != currentTable)
						newlist.add(_lstTables.get(i));
					
					// Save current table
					currentTable = _lstTables.get(i).Result;
				}
				
				// Get adapter
				_tableAdapterOpenTable = new TableListAdapter(SelectTableNumberAct.this, newlist, true);

				// The open-tables grid is looked up again, since the shared grdTables may still
				// point at the floor tab's grid.
				runOnUiThread(() -> 
				{
					// Grid of open tables
					grdTables = findViewById(R.id.GridOpenTables);

					// Show adapter
					grdTables.setAdapter(_tableAdapterOpenTable);
					grdTables.buildDrawingCache();
					
					// Cleared only after the adapter is set, as in LoadTables.
					_loadingTables = false;
				});
			}

			@Override
			public void CallbackFailure() {
				AndroidOperations.AppendLog("SelectOpenTablesAct - (LoadOpenTables) DISCONNECT");
				
				_loadingTables = false;
				// Background reloads pass false and stay on the screen after a failure.
				if (exit)
				{
					setResult(RESULT_FIRST_USER);
					finish();	
				}
			}
		};
		(new WcfOperations()).GetOpenTableList(0, callback, this, exit);
	}
	
	/**
	 * Handles the child screens: 1 register, 2 suborder choice, 3 access password, 4 table
	 * members. Any RESULT_FIRST_USER closes this screen with the same code first. Every path that
	 * does not return early ends by clearing _pressed and the typed number.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) 
	{
		// Close command
		if (resultCode == RESULT_FIRST_USER)
		{
			// The log line names this activity instance through toString.
			AndroidOperations.AppendLog("BackToMain FROM:" + toString());
			setResult(RESULT_FIRST_USER);
			finish();

			// Return
			return;
		}

		// Request 1: the register screen closed.
		if (requestCode == 1)
		{
			// ShowRegister return
			if (resultCode == RESULT_OK)
			{
				// A value above 0 is a suborder the register asked to create; it is reset to -1 so
				// the next return does not create it again.
				if (AndroidOperations.CreateNewSubOrderNumber > 0) {
					// Create new table with suborder
					AndroidOperations.CurrentTableSubOrder = AndroidOperations.CreateNewSubOrderNumber;
					
					// Reset counter for next use
					AndroidOperations.CreateNewSubOrderNumber = -1;
					
					// New request to server
					CanSaleTableAndSubOrder(AndroidOperations.CurrentTable, AndroidOperations.CurrentTableSubOrder, true);
				} 
				else {
					// In tab 0 the keyboard comes back for the next number; in the other tabs the
					// grid is refreshed instead.
					if (tabs.getCurrentTab() != 1 && tabs.getCurrentTab() != 2 || resultCode == RESULT_FIRST_USER) {
						// Show table widget
						if (_tableText != null) AndroidOperations.showInputMethod(this, _tableText);		
					} else
					{
						launchTask();
					}
				}
				
			}
			else if (resultCode == RESULT_CANCELED)
			{
				// Release table lock
				OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
					// Runs after FreeTableLock, which releases the table the cancelled register
					// held, has been answered.
					@Override
					public void CallbackOk(String response, Object param) {
						// Get result
						GenericResult result = (new Gson()).fromJson(response, GenericResult.class);

						// Manage serialID
						if (!result.SerialIdOk)
						{
							// Return
							setResult(RESULT_FIRST_USER);
							// Failed serial check: the screen closes with RESULT_FIRST_USER, as
							// the other session failures do.
							finish();
						}
						else
						{
							// Show table number
							if (tabs.getCurrentTab() != 1 && tabs.getCurrentTab() != 2) {
								// Show table widget
								if (_tableText != null) AndroidOperations.showInputMethod(SelectTableNumberAct.this, _tableText);		
							} else
							{
								// Refreshes the grid so the released table shows its current
								// state.
								launchTask();
							}
						}
					}

					@Override
					public void CallbackFailure() {
						// A lost connection here also closes the screen with RESULT_FIRST_USER.
						AndroidOperations.AppendLog("SelectTableNumberAct - (onActivityResult Canceled) DISCONNECT");
						
						setResult(RESULT_FIRST_USER);
						finish();
					}
				};

				(new WcfOperations()).FreeTableLock(callback, this);
			} else if (resultCode == RESULT_FIRST_USER) {
				// Restart
				setResult(RESULT_FIRST_USER);
				finish();

				// Return
				return;
			}
		}
		else if (requestCode == 2)
		{
			// Request 2: the suborder screen closed, for a sale or a transfer.
			if (_tableText != null) AndroidOperations.hideInputMethod(this, _tableText);
			
			// Extras are read only on RESULT_OK; a cancelled choice only reaches the common reset
			// at the end.
			if (resultCode == RESULT_OK) {
				// Get data
	    		Bundle extras = data.getExtras();
	    		int newsubOrder = extras.getInt("newsuborder", 0);
	    		int resultSubOrder = extras.getInt("resultSubOrder", 0);
	    		int resultTariff = extras.getInt("resultTariff", 0);
				// A "newsuborder" of 1 means a new suborder with number "nextsuborder" (default
				// 1); otherwise the chosen "resultSubOrder" and its tariff are used. For example,
				// picking suborder 3 at tariff 2 gives destination 3/2, while a new suborder 4
				// keeps the current table's tariff. Caller 0 then opens the sale and caller 1 runs
				// MakeTransfer_Step3.
				int NextsubOrder = extras.getInt("nextsuborder", 1);
				
				// Set Table suborder
				if (newsubOrder == 0)
				{
		    		// The chosen suborder is also kept as the transfer destination, for the caller
		    		// 1 path.
		    		AndroidOperations.CurrentTableSubOrder = resultSubOrder;
		    		_tableSubOrderNumberDest = resultSubOrder;
		    		_tableSubOrderDestTariff = resultTariff;
				}
				else
				{
		    		// A new suborder takes the next number from the suborder screen.
		    		AndroidOperations.CurrentTableSubOrder = NextsubOrder;
		    		_tableSubOrderNumberDest = NextsubOrder;
		    		// A new suborder keeps the tariff of the current table.
		    		_tableSubOrderDestTariff = AndroidOperations.CurrentTableTariff;
				}
				
				// Check for caller and final action
				if (_caller == 0)
				{
					// Set tariff of next order
					AndroidOperations.CurrentTableTariff = (short)resultTariff;

					// New request to server
					CanSaleTableAndSubOrder(AndroidOperations.CurrentTable, AndroidOperations.CurrentTableSubOrder, (newsubOrder == 1));
				} else if (_caller == 1)
				{
					// Launch step 3 command
					MakeTransfer_Step3();
				}
			}
		}

		// Access password
		if (requestCode == 3)
		{
			// Request 3: the password screen returned; only an "action" of 1, the mode
			// CheckTransferResult asks for, continues with the question on destination lines.
			if (resultCode == RESULT_OK) 
			{
				Bundle extras = data.getExtras();
				int actionOk = extras.getInt("action", 0);

				// Continues with the yes/no question, and only Yes runs MakeTransfer_Step2.
				if (actionOk == 1) CheckDestHasLinesAndContinueStep2();
			}
		}

		// Ask table members
		if (requestCode == 4)
		{
			// Request 4: the table members screen returned.
			if (resultCode == RESULT_OK)
			{
				Bundle extras = data.getExtras();
				// The member count defaults to 1 when missing and is clamped at 0, so -2 becomes
				// 0.
				int members = extras.getInt("tablemembers", 1);
				if (members < 0) members = 0;

				// Save members for transfer
				AndroidOperations.desTableMembers = members;

				// Launch transfer
				MakeTransfer_Step1(members);
			}
		}
		
		// Reached after each request code except the early returns, so the next selection can
		// start.
		_pressed = false;
		if (_tableText != null) _tableText.setText("");
	}

	/**
	 * Checks the destination and sends the first transfer request with the selected lines. The
	 * reply goes through CheckTransferResult on the main thread, and a Result of -1 only shows its
	 * Description. Any path through this method leaves _pressed cleared.
	 */
	private void MakeTransfer_Step1(int destTableMembers)
	{
		try
		{
    		// A fresh helper bound to this screen is used for the messages below.
    		_andOP = new AndroidOperations(this);
    		
    		// Validate destination table
    		if (_tableNumberDest < 0)
    		{
    			// Destination still -1: nothing valid was chosen.
    			if (_tableText != null) _tableText.setText("");
    			_andOP.ShowMessage(getString(R.string.AskTableChange), getString(R.string.AskTableChangeDestInvalid));
    		} else if (_tableNumberDest == AndroidOperations.CurrentTable)
    		{
    			// Moving lines to the table they are already on is refused.
    			if (_tableText != null) _tableText.setText("");
    			_andOP.ShowMessage(getString(R.string.AskTableChange), getString(R.string.AskTableChangeDestEqual));
    		} 
    		else
    		{
    			// Launch request to server
    			OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {  				
    				@Override
    				public void CallbackOk(String response, Object param) 
    				{
    					// No reply body means the session was lost, and the screen closes with
    					// RESULT_FIRST_USER.
    					if (response==null)
    					{
    						AndroidOperations.AppendLog("Restarting from MakeTransfer Step1");
    						setResult(RESULT_FIRST_USER);
    						finish();
    					} else {
	    					try
	    				    {
	    						// Retrieve JSON object
	    						final TableTransfer transfer = (new Gson()).fromJson(response, TableTransfer.class);
    
		    					// Resource
		    					runOnUiThread(() -> 
		    					{
		    						// -1 is a refusal with its reason in Description; any other
		    						// Result goes through the flag checks.
		    						if (transfer.Result == -1) {
		    							_andOP = new AndroidOperations(SelectTableNumberAct.this);
		    							_andOP.ShowMessage(getString(R.string.AskTableChange), transfer.Description);
		    						}
		    						else {
		    							// Check result
		    							CheckTransferResult(transfer);
		    						}
		    					});
	    				    }
	    					catch (Exception ex)
	    					{
	    						// A parse error or other exception in handling the reply closes
	    						// the screen with RESULT_FIRST_USER.
	    						AndroidOperations.AppendLog("MakeTransfer Step1:" + ex.getMessage());
	    						setResult(RESULT_FIRST_USER);
	    						finish();		 						
	    					}
    					}
    				}
    				    				
    				@Override
    				public void CallbackFailure() {
    					// A lost connection closes the screen with RESULT_FIRST_USER, like the
    					// other transfer steps.
    					AndroidOperations.AppendLog("SelectTableNumberAct - (MakeTransfer_Step1) DISCONNECT");
    					
    					setResult(RESULT_FIRST_USER);
    					finish();
    				}
    			};
				(new WcfOperations()).MakeTransfer(_tableNumberDest, destTableMembers, AndroidOperations.itemsSelected, 0, 0, callback, this);
    		}
		} catch (Exception f)
		{
			// Any exception while preparing the request drops the destination and asks for a new
			// one.
			_pressed = false;
			_tableNumberDest = -1;
			_andOP.ShowMessage(getString(R.string.AskTableChangeDest), getString(R.string.AskTableChangeDestInvalid));
			if (_tableText != null) _tableText.setText("");
		}
		
		// Reset pressed
		_pressed = false;
	}

	/**
	 * Result 1 means allowed and -1 means refused; any other value asks for a password, whose
	 * value is sent in Description, through request 3. In that case it returns 0, for example for
	 * Result 2, and the caller waits for onActivityResult.
	 */
	public int CheckPermission(TableTransfer transfer, int transferMode)
	{
		// Check result
		if ((transfer.Result != 1) && (transfer.Result != -1))
		{
			// Launch command
			Intent myIntent = new Intent(SelectTableNumberAct.this, RequestAccessPasswordAct.class);
			// The expected password travels in the reply's Description and is handed on to
			// RequestAccessPasswordAct.
			myIntent.putExtra("password", transfer.Description);
			// transferMode is passed as "action", and onActivityResult continues only when 1 comes
			// back.
			myIntent.putExtra("action", transferMode);
			startActivityForResult(myIntent, 3);
			
			// Return
			return 0;
		}
		else
		{
			// Return
			return transfer.Result;
		}
	}
	
	/**
	 * Asks whether to add the lines to a table that already has some; only Yes runs
	 * MakeTransfer_Step2, while No leaves the screen open with nothing sent.
	 */
	private void CheckDestHasLinesAndContinueStep2() 
	{
		DialogInterface.OnClickListener diaClickTransfer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					// Launch step 2 of transfer
					MakeTransfer_Step2();
				}
			}
		};
	    // Not cancelable, so the user must answer Yes or No.
	    AlertDialog.Builder builder = new AlertDialog.Builder(SelectTableNumberAct.this);
	    builder.setIcon(R.drawable.ic_dialog_icon);
	    builder.setCancelable(false);
	    builder.setMessage(getString(R.string.AskTableChangeDestLines)).setPositiveButton(getString(R.string.Yes), diaClickTransfer).setNegativeButton(getString(R.string.No), diaClickTransfer).show();
	}

	/**
	 * Each transfer step's response is fed back here, so the server's flags decide the next step.
	 * The order of checks is: existing lines on the destination, permission, suborder choice,
	 * tariff difference, and finally Result 1 to finish. A permission asked for comes before the
	 * question on the destination's lines.
	 */
	private void CheckTransferResult(final TableTransfer transfer)
	{
		// Check first step result
		if (transfer.DestHasLines && !transfer.CheckPermission) 
		{
			// Same question as CheckDestHasLinesAndContinueStep2, built inline without the icon.
			DialogInterface.OnClickListener diaClickTransfer = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						// Launch step 2 of transfer
						MakeTransfer_Step2();
					}
				}
			};
			// Not cancelable, so only Yes or No closes it.
			new AlertDialog.Builder(SelectTableNumberAct.this).setMessage(R.string.AskTableChangeDestLines).setPositiveButton(R.string.Yes, diaClickTransfer).setNegativeButton(R.string.No, diaClickTransfer).setCancelable(false).show();
		} else if (transfer.CheckPermission) 
		{
			// Check permission so
			int permission = CheckPermission(transfer, 1);
			// A return of 0 matches neither branch and waits for the password screen.
			if (permission == -1)
			{
				// Permission denied
				_andOP = new AndroidOperations(getApplicationContext());
				// This message box uses the application context rather than this activity.
				_andOP.ShowMessage(getString(R.string.AskTableChange), getString(R.string.AccessDenied));
			} else if (permission == 1)
			{
				// Permission Granted
				if (transfer.DestHasLines) CheckDestHasLinesAndContinueStep2();
				else MakeTransfer_Step2();
			}
		} else if (transfer.HasSubOrder)
		{
			// transfermode true marks the suborder choice as part of a transfer, and the reply
			// leads to MakeTransfer_Step3.
			Intent myIntent = new Intent(SelectTableNumberAct.this, RequestSubOrderAct.class);
			myIntent.putExtra("transfermode",true);
			startActivityForResult(myIntent, 2);
		} else if (transfer.DiffTariff) 
		{
			// Ask for change tariff
			DialogInterface.OnClickListener diaClickTariff = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Check answer
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						// Launch step 4 of transfer
						MakeTransfer_Step4();						
					}
				}
			};
			// Yes sends step 4; No leaves the transfer at this point with the screen open.
			new AlertDialog.Builder(SelectTableNumberAct.this).setMessage(R.string.AskTableChangeTariff).setPositiveButton(R.string.Yes, diaClickTariff).setNegativeButton(R.string.No, diaClickTariff).setCancelable(false).show();
		} else if (transfer.Result == 1)
		{
			// Only reached when no flag asks for a further step; any other reply without flags
			// does nothing.
			setResult(RESULT_OK);
			finish();		    		
		}
	}
			
	/**
	 * Confirms the transfer onto a table that already has lines. It waits for the reply in this
	 * call and passes the reply to CheckTransferResult for the next step.
	 */
	private void MakeTransfer_Step2()
	{
		// Manage request
		OkHttpStuff helper =  new OkHttpStuff(Parameters.WcfUrl);
		Map<String, String> url_params = new HashMap<>();
		
		// Prepare parameters
		url_params.put("deviceid", AndroidOperations.DeviceID);
		// Same destination and member count as step 1.
		url_params.put("destTable", String.valueOf(_tableNumberDest));
		url_params.put("desTableMembers", String.valueOf(AndroidOperations.desTableMembers));
		// The lines go as a JSON array of FreezeSalesOrderLine, or an empty string when there are
		// none.
		Gson gson = new Gson();
		if (_items != null && !_items.isEmpty())
			url_params.put("lines", gson.toJson(_items));
		else
			url_params.put("lines", "");

		try
		{
			// Launch request
    		String response = helper.syncGet("MakeTransferStep2/", url_params);

    		// Check response
    		if (response == null || response.equals("")) {
				// An empty or missing reply means the session was lost, and the screen closes with
				// RESULT_FIRST_USER.
				AndroidOperations.AppendLog("Restarting from MakeTransfer Step2");
				setResult(RESULT_FIRST_USER);
				finish();
			}

			// Retrieve JSON object
			TableTransfer transfer = (new Gson()).fromJson(response, TableTransfer.class);

			// The refusal message is shown, and the reply still goes through CheckTransferResult,
			// which acts only on its flags or a Result of 1.
			if (transfer.Result == -1) 
			{
				_andOP = new AndroidOperations(SelectTableNumberAct.this);
				_andOP.ShowMessage(getString(R.string.AskTableChange), transfer.Description);
			}
			
			// Check result
			CheckTransferResult(transfer);
		}
		catch (Exception ex)
		{
			// An exception here also closes the screen with RESULT_FIRST_USER.
			AndroidOperations.AppendLog("MakeTransfer Step2:" + ex.getMessage());
			setResult(RESULT_FIRST_USER);
			finish();			
		}
	}

	/**
	 * Sends the transfer with the suborder and tariff chosen in request 2, then hands the reply to
	 * CheckTransferResult.
	 */
	private void MakeTransfer_Step3()
	{
		// Manage request
		OkHttpStuff helper =  new OkHttpStuff(Parameters.WcfUrl);
		Map<String, String> url_params = new HashMap<>();
		
		// Prepare parameters
		url_params.put("deviceid", AndroidOperations.DeviceID);
		url_params.put("destTable", String.valueOf(_tableNumberDest));
		url_params.put("suborder", String.valueOf(_tableSubOrderNumberDest));	
		// The tariff is the chosen suborder's tariff, or the current table's tariff for a new
		// suborder.
		url_params.put("tariff", String.valueOf(_tableSubOrderDestTariff));
		url_params.put("desTableMembers", String.valueOf(AndroidOperations.desTableMembers));
		Gson gson = new Gson();
		if (_items != null && !_items.isEmpty()) 
			url_params.put("lines", gson.toJson(_items));
		else
			url_params.put("lines", "");

		try
		{
			// Launch request
    		String response = helper.syncGet("MakeTransferStep3/", url_params);
			
			// Retrieve JSON object
			TableTransfer transfer = (new Gson()).fromJson(response, TableTransfer.class);

			// As in step 2: the message is shown, then the reply still goes through the flag
			// checks.
			if (transfer.Result == -1) 
			{
				_andOP = new AndroidOperations(SelectTableNumberAct.this);
				_andOP.ShowMessage(getString(R.string.AskTableChange), transfer.Description);
			}
			
			// Check result
			CheckTransferResult(transfer);
		}
		catch (Exception ex)
		{
			// An exception here also closes the screen with RESULT_FIRST_USER.
			AndroidOperations.AppendLog("MakeTransfer Step3:" + ex.getMessage());
			setResult(RESULT_FIRST_USER);
			finish();			
		}
	}

	/**
	 * Variant of step 3 that takes every value as a parameter and also sends isNewSubOrder. It
	 * needs no started screen: TableTransferAct handles the answer it returns (null on a failure).
	 */
	public static TableTransfer MakeTransfer_Step3_SubOrder(String deviceID, String destTable, String subOrder, String tariff, ArrayList<FreezeSalesOrderLine> items, String isNewSubOrder)
	{
		// Manage request
		OkHttpStuff helper =  new OkHttpStuff(Parameters.WcfUrl);
		Map<String, String> url_params = new HashMap<>();

		// Prepare parameters
		url_params.put("deviceid", deviceID);
		// String.valueOf on a String keeps the text and gives "null" for a null argument.
		url_params.put("destTable", String.valueOf(destTable));
		url_params.put("suborder", String.valueOf(subOrder));
		url_params.put("tariff", String.valueOf(tariff));
		// The member count is read from the shared AndroidOperations value, not from a parameter.
		url_params.put("desTableMembers", String.valueOf(AndroidOperations.desTableMembers));
		Gson gson = new Gson();
		if (items != null && !items.isEmpty())
			url_params.put("lines", gson.toJson(items));
		else
			url_params.put("lines", "");
		// Added only in this variant, so the server can tell whether the suborder is new.
		url_params.put("isNewSubOrder", String.valueOf(isNewSubOrder));

		// Gson returns null for a null reply, so callers get null then as well.
		try
		{
			// Launch request
			String response = helper.syncGet("MakeTransferStep3/", url_params);

			// Retrieve JSON object
			return (new Gson()).fromJson(response, TableTransfer.class);
		}
		catch (Exception ex)
		{
			AndroidOperations.AppendLog("MakeTransfer Step3:" + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Runs after the user agrees to the tariff change. It sends the destination table, suborder
	 * and lines, but no tariff or member count, and hands the reply to CheckTransferResult.
	 */
	private void MakeTransfer_Step4()
	{
		// Manage request
		OkHttpStuff helper =  new OkHttpStuff(Parameters.WcfUrl);
		Map<String, String> url_params = new HashMap<>();
		
		// Prepare parameters
		url_params.put("deviceid", AndroidOperations.DeviceID);
		url_params.put("destTable", String.valueOf(_tableNumberDest));		// Dest table
		url_params.put("suborder", String.valueOf(_tableSubOrderNumberDest));	// Dest suborder
		Gson gson = new Gson();
		if (_items != null && !_items.isEmpty())
			url_params.put("lines", gson.toJson(_items));
		else
			url_params.put("lines", "");

		try
		{
			// Launch request
    		String response = helper.syncGet("MakeTransferStep4/", url_params);
    		
			// Retrieve JSON object
			TableTransfer transfer = (new Gson()).fromJson(response, TableTransfer.class);
			// As in the other steps, the refusal is shown and the reply still goes through the
			// flag checks.
			if (transfer.Result == -1) 
			{
				_andOP = new AndroidOperations(SelectTableNumberAct.this);
				_andOP.ShowMessage(getString(R.string.AskTableChange), transfer.Description);
			}
			
			// Check result
			CheckTransferResult(transfer);
		}
		catch (Exception ex)
		{
			// An exception here also closes the screen with RESULT_FIRST_USER.
			AndroidOperations.AppendLog("MakeTransfer Step4:" + ex.getMessage());
			setResult(RESULT_FIRST_USER);
			finish();			
		}
	}
}
