/*
 * Shared helpers and global session state for the order-taking screens: static fields keep the
 * current employee, customer, table and order across activities, while instance methods use a
 * Context for dialogs and dp-to-pixel conversion. Payment starts in MakeActionPaymentStep1, which
 * stops when lends or prepays exist, syncs lines with the service first in offline mode, then
 * hands off to MakeActionPaymentStep2, which fetches the order total and opens either the payment
 * screen or the ticket selection screen. CompareLines and its two helpers decide whether two order
 * lines are the same sale. Also covers permission checks, keyboard control, two alternating weekly
 * log files and a reflection-based deep copy.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.Gson;

import dst.net.jsonObj.EmployeePermission;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.GenericResultDouble;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.ModifierInfoData;
import dst.net.jsonObj.OptionInfoData;
import dst.net.jsonObj.Promotion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidOperations {

	// Global objects
	private Context _context;
	/**
	 * Taken from the constructor's context and never refreshed, so it keeps the original context's
	 * display metrics even after MakeActionPaymentStep1 replaces _context.
	 */
	private Resources _resources;
	/**
	 * Shared order in progress; StartMenuTransaction scans its SaleLines.
	 */
	public static SaleData OrderData = new SaleData();
	public static int CurrentEmployee;
	public static String CurrentEmployeeName;
	public static boolean CurrentExpandMode = true;
	public static String DeviceID;
	public static int CurrentCustomer;
	public static int CurrentCustomerEstablishment;
	public static int CurrentCustomerTariff;
	public static int CurrentTableTariff;
	public static String CurrentCustomerName;
	public static int CurrentTable;
	public static int CreateNewSubOrderNumber = -1;
	/**
	 * While either flag is true, MakeActionPaymentStep1 shows a message and starts no payment.
	 */
	public static boolean HasLends = false;
	public static boolean HasPrepays = false;
	public static int CurrentTableSubOrder;
	public static int CurrentTableDiner = 1;
	public static int LineNumberRoom;
	public static String TableName = "";
	public static int desTableMembers = 0;
	/**
	 * Rebuilt from scratch by each StartMenuTransaction call and holds clones, so edits to it do
	 * not touch OrderData.
	 */
	public static ArrayList<FreezeSalesOrderLine> LinesInMenu;
	public static ArrayList<FreezeSalesOrderLine> itemsSelected;
	public static boolean CacheCleared;
	public static int OrderType = 0;
	public static List<Integer> CurrentMenuAvailableDiners;
	public static List<Promotion> CurrentArticlePromos;
	/**
	 * Holds the callback of the latest CheckPermission call; each call overwrites it.
	 */
	public static PermissionResult PermissionResultCallBack;
	public static int versionPatch = 34;
	
	// Log Stuff
	private static final String TAG = MainActivity.class.getName();
	
	// Constructor
	public AndroidOperations(Context c){
		_context=c;
		_resources = _context.getResources();
	}
	
	/**
	 * Uses _context, which is the constructor's context unless MakeActionPaymentStep1 has since
	 * replaced it with its activity.
	 */
	public void ShowMessage(String title,String msg) {
		ShowMessage(_context, title, msg);
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside taps; the only button closes it with no
	 * further action.
	 */
	public void ShowMessage(Context con,String title,String msg) {
		new AlertDialog.Builder(con).setTitle(title)
		.setIcon(R.drawable.ic_dialog_icon)
		.setMessage(msg)
		.setCancelable(false)
		.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
			}}).show();
	}
	
	public void performClickOnDone(TextView pEditText, final View pButton){
		// Any editor action, not only Done, triggers the button; returning true consumes the key
		// so the default action does not also run.
		pEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
				pButton.requestFocus();
				pButton.performClick();
				return true;
			}
		});
	}
	
	/**
	 * Two lines match only when Invited, Article, CourseNumber and Price are equal and both their
	 * modifiers and options match; a null on either side never matches.
	 */
	public boolean CompareLines(FreezeSalesOrderLine l1, FreezeSalesOrderLine l2){
		
		boolean res = false;
		
		if (l1 == null)
			return false;
		if (l2 == null)
			return false;
		
		// Check Main Vars
		if (l1.Invited != l2.Invited)
			return false;
		if (l1.Article != l2.Article)
			return false;
		if (l1.CourseNumber != l2.CourseNumber)
			return false;
		if (l1.Price != l2.Price)
			return false;
		
		// Check Modifiers
		if (!CompareModifiers(l1.Modifiers, l2.Modifiers))
			return false;
			
		// Check Options
		if (!CompareOptions(l1.Options, l2.Options))
			return false;
				
		res = true;
		
		return res;
	}
	
	/**
	 * Both null counts as a match, one null as a mismatch; with equal lengths, each modifier of l1
	 * must find the same Modifier number somewhere in l2, in any order, and one entry of l2 may
	 * satisfy several entries of l1.
	 */
	private boolean CompareModifiers(FreezeSalesOrderLineModifier[] l1, FreezeSalesOrderLineModifier[] l2){
		
		boolean found = false;
		
		if(l1==null && l2==null) return true;
		if(l1==null) return false;
		if(l2==null) return false;
		
		if(l1.length!=l2.length) return false;
		
		for(FreezeSalesOrderLineModifier m1: l1){
			
			found = false;
			
			for(FreezeSalesOrderLineModifier m2: l2){
				
				if(m1.Modifier==m2.Modifier){
					found=true;
					break;
				}
			}
			
			if(!found) return false;
		}

		return true;
	}
	
	/**
	 * Order-independent pairing on Article and Price where each entry of o2 can be used once,
	 * tracked by index in idx. Example: o1 {A@2, A@2} against o2 {A@2, B@2} fails, since the
	 * second A finds only index 0, already taken.
	 */
	private boolean CompareOptions(FreezeSalesOrderLineOption[] o1, FreezeSalesOrderLineOption[] o2){
		
		Map<Integer, Integer> idx = new HashMap<Integer, Integer>();
		boolean found = false;
		
		if(o1==null && o2==null) return true;
		if(o1==null)  return false;
		if(o2==null)  return false;
		if(o1.length!=o2.length)  return false;
		
		for(FreezeSalesOrderLineOption opt1: o1){
			
			found = false;
			
			for(int i = 0; i < o2.length; i++){
				
				if(opt1.Article==o2[i].Article && opt1.Price==o2[i].Price && idx.get(i)==null){
					
					idx.put(i, i);
					found=true;
					break;
				}
			}
			
			if(!found)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Converts dp to pixels with the current display density and truncates; at density 2.0, 10
	 * gives 20.
	 */
	public int GetRealPixel(int value){
		
		int res = 0;
		Resources r = _resources;
		res = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, r.getDisplayMetrics());
		return res;
	}
	
	public interface ResultInterface{
		public void ResultOk();
	}
	
	public void MakeActionPaymentStep1(final Activity act, final AndroidOperations.ResultInterface resultFunc, final int screenHotel){
		
		// Replaces the stored context so the messages below and later ShowMessage calls use this
		// activity.
		_context = act;
		
		if (HasLends) {
			ShowMessage(act.getString(R.string.SelectPayment), act.getString(R.string.ShowRegisterCantSaleLends));
			return;
		}
		
		if (HasPrepays) {
			ShowMessage(act.getString(R.string.SelectPayment), act.getString(R.string.ShowRegisterCantSalePrepay));
			return;
		}
		
		// In offline mode, the lines must be synchronized with the service first
		if(Parameters.ModeOffline){
			
			// On failure the activity is closed with RESULT_FIRST_USER instead of continuing to
			// payment.
			OkHttpStuff.CallbackResult linesSyncedCallback = new OkHttpStuff.CallbackResult() {
			
				@Override
				public void CallbackOk(String response, Object param) {
					MakeActionPaymentStep2(act, resultFunc, screenHotel);
				}
			
				@Override
				public void CallbackFailure() {
					AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
					act.setResult(Activity.RESULT_FIRST_USER);
			        act.finish();
				}
			};
			WcfOperations wcfOP = new WcfOperations();
			wcfOP.UpdateLinesMemory(linesSyncedCallback,act,true);

		}else{
			MakeActionPaymentStep2(act, resultFunc, screenHotel);
		}
			
	}
	
	/**
	 * Asks the service for the order total and opens the next screen with it; every failure path
	 * closes act with RESULT_FIRST_USER so its caller can react.
	 */
	private void MakeActionPaymentStep2(final Activity act, final AndroidOperations.ResultInterface resultFunc, final int screenHotel){
		
		final OkHttpStuff.CallbackResult orderTotalCallback = new OkHttpStuff.CallbackResult() {
		
			@Override
			public void CallbackOk(String response, Object param) {
				
				// An empty response is treated like a lost connection.
				if(response==null || response.equals("")){
					act.setResult(Activity.RESULT_FIRST_USER);
			        act.finish();
			        return;
				}
				
				Gson gson = new Gson();
				GenericResultDouble rest = gson.fromJson(response, GenericResultDouble.class);
				
				// A rejected serial also clears the global Parameters.SerialOk flag before
				// closing.
				if(!rest.SerialIdOk){
					Parameters.SerialOk = false;
					act.setResult(Activity.RESULT_FIRST_USER);
			        act.finish();
			        return;
				}
				
				// Start the payment with the order total
				double orderTotal = rest.Value;
				
				// Request code 1 is the payment screen and 5 the ticket screen, letting act tell
				// the two results apart.
				if(Parameters.UsePaymentMethods){
					Intent intent = new Intent(act, ShowPayment.class);
	  		      	intent.putExtra("orderTotal", orderTotal);
	  		      	intent.putExtra("screenHotel", screenHotel);
	  		      	act.startActivityForResult(intent,1); 
				}else{
					
					/**********************************************************
					 * instead of starting paymentAct we start ShowTickets    *
					 **********************************************************/
					
					Intent intent = new Intent(act, ShowSelectTicketAct.class);
	  		      	intent.putExtra("directPayment", true);
	  		      	intent.putExtra("orderTotal", orderTotal);
	  		      	act.startActivityForResult(intent,5);
				}
				
				// Called right after the next screen is launched, not when payment finishes.
				if(resultFunc!=null)
					resultFunc.ResultOk();
				}
			
				@Override
				public void CallbackFailure() {
					AndroidOperations.AppendLog("AndroidOperations - (MakeActionPaymentStep2) DISCONNECT");
					act.setResult(Activity.RESULT_FIRST_USER);
					act.finish();
				}
			};
			
			// The request is started on the UI thread through the MainActivity instance, which
			// must already exist.
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WcfOperations wcfOP = new WcfOperations();
					wcfOP.GetOrderTotal(orderTotalCallback, act);
				}
			});
	}
	
	public static void showInputMethod(Activity act, final TextView tv){
		
		// Forces the soft keyboard to toggle for the whole window.
		InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	public interface PermissionResult{
		public void Ok();
		public void NotOk();
	}
	
	/**
	 * No permission record means access is granted at once; a record needing a password launches
	 * the password screen with request code 1011; any other record is denied with a message and
	 * NotOk.
	 */
	public static void CheckPermission(final Activity act, final PermissionResult result, int permission ){
		PermissionResultCallBack = result;
		EmployeePermission ep = Employee.GetPermission(permission);
		if (ep!=null){
			if(ep.NeedPassword){
				Intent i = new Intent(act, RequestAccessPasswordAct.class);
				i.putExtra("password", ep.Password);
				i.putExtra("type", ep.Type);
				i.putExtra("rightGroup", ep.RightGroup);
				act.startActivityForResult(i,1011);  
			}else{
				AndroidOperations ao = new AndroidOperations(act);
				ao.ShowMessage(act.getString(R.string.Permissions),act.getString(R.string.AccessDenied));
				result.NotOk();
			}
		}else{
			result.Ok();
		}
	}

	public static void hideInputMethod(Activity act, View view) {
		
		// A null view is ignored, since its window token is needed to hide the keyboard.
		if(view!=null){
			
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	// Log Stuff: two log files, alternating by week of year
	public static void AppendLog(String inText) {
		try {
			File logFile;
			int weekIndex;

			Calendar gc = GregorianCalendar.getInstance();
			// Week parity picks the file: week 37 gives index 1, week 38 gives 0.
			weekIndex = gc.get(java.util.Calendar.WEEK_OF_YEAR) % 2;

			logFile = new File(MainActivity.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/dstdroidlog_" + weekIndex + ".txt"); 

			// A new file gets the timestamped line as its first entry.
			if (!logFile.exists())
			{
				// File doesn't exists. Create it
				try
				{
					logFile.createNewFile();
					// Create a buffered writer
					BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
					// Append the message with date
					buf.append(new Date().toLocaleString()).append(" - ").append(inText);
					buf.newLine();
					buf.close();
				}
				catch (IOException e) {
				}
			}
			else
			{
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(logFile.lastModified());
				// Only week parities are compared: a file last modified in a week of the other
				// parity belongs to the previous cycle and is emptied before writing.
				if (weekIndex == c.get(Calendar.WEEK_OF_YEAR) % 2) {
					// File exists, add lines
					// Create a buffered writer which allows append
					BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
					// Append the message with date
					buf.append(new Date().toLocaleString()).append(" - ").append(inText);
					buf.newLine();
					buf.close();
				}
				else{
					// Create empty file
					logFile.delete();
					logFile.createNewFile();

					// File is from an older week, create new one and append first record
					// Create a buffered writer
					BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
					// Append the message with date
					buf.append(new Date().toLocaleString()).append(" - ").append(inText);
					buf.newLine();
					buf.close();
				}
			}
		}
		catch (Exception e) 
		{
		}
	}

	/**
	 * Both files are always attempted, because each upload runs before the && combines the
	 * results; true only if both succeed.
	 */
	public static boolean UploadLog() {

		boolean result = false;
		// Upload log
		boolean log0 = false,log1=false;
		log0 = UploadFileLog(0);
		log1 = UploadFileLog(1);
		result = log0 && log1;
		return result;
	}

	/**
	 * Returns false when the file is missing or cannot be read; otherwise passes its text on and
	 * returns true.
	 */
	public static boolean UploadFileLog(int weekIndex) {
		// Read the log file and pass its last part on
		String pathname = "";
		File logFile;
		String log = "";
		boolean result = false;

		pathname = MainActivity.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/dstdroidlog_" + weekIndex + ".txt";

		try {
			logFile = new File(pathname); 
			FileInputStream fin = new FileInputStream(logFile);
			BufferedReader bufReader = null;
			InputStreamReader inReader = new InputStreamReader(fin);
			bufReader = new BufferedReader(inReader);
			StringBuilder builder = new StringBuilder();
			String linea = bufReader.readLine();
			while (linea!=null) {
				builder.append(linea);
				builder.append("\n");
				linea = bufReader.readLine();
			}

			// Above 10000 characters only the tail is kept, starting 10000 characters from the end
			// and stopping before the final character.
			if (builder.length() > 10000)
				log = builder.substring(builder.length() - 10000, builder.length() - 1);
			else
				log = builder.toString();

			bufReader.close();
			fin.close();
			httpPasteBinPostData(log.toString());
			result = true;
		}

		catch (Exception e) {
			// Error reading the log file
			result = false;
		}
		return result;
	}

	/**
	 * Uppercases the first character after each run of whitespace and leaves the rest untouched;
	 * "hello  world" becomes "Hello  World", and null or empty input comes back unchanged.
	 */
	public static String AsUpperCaseFirstChar(String inputString) { 

		if (inputString == null || inputString.length() == 0) { 
			return inputString; 
		} 
		char[] chars = inputString.toCharArray(); 

		int numChars = inputString.length();
		boolean convert = true;

		for (int ix = 0; ix < numChars; ix++) { 

			if (Character.isWhitespace(chars[ix])) { 
				convert = true;
			} else { 
				if (convert) { 
					chars[ix] = Character.toUpperCase(chars[ix]); 
					convert = false;
				} 
			} 
		}

		return new String(chars); 
	}

	// Does nothing: log posting is disabled
	public static void httpPasteBinPostData(final String content) {
	}
	
	/**
	 * For each sale line whose IdLine equals menuID, clones every MenuPart line of the same Menu
	 * into LinesInMenu; with no match the list stays empty.
	 */
	public static void StartMenuTransaction (int menuID) {
		
		LinesInMenu = new ArrayList<FreezeSalesOrderLine>();
		FreezeSalesOrderLine currentLine;
		FreezeSalesOrderLine menuLine;
		
		for (int i = 0; i < OrderData.SaleLines.size(); i++) {
			menuLine = OrderData.SaleLines.get(i);
			if (menuLine.IdLine == menuID) {
				// Start menu transaction
				for (int li = 0 ; li < OrderData.SaleLines.size(); li++) {
					currentLine = OrderData.SaleLines.get(li);
					if (currentLine.MenuPart && (currentLine.Menu == menuLine.Menu)) {
						LinesInMenu.add(currentLine.clone());
					}
				}
			}	
		}
	}
	
	/**
	 * Builds a new instance through the no-argument constructor and copies fields declared on the
	 * object's own class; primitives, String, Boolean and direct Number subclasses are copied by
	 * value or reference, a field pointing to the object itself points to the clone, and other
	 * objects are cloned recursively. Null and final fields stay at their defaults, and any
	 * exception yields null.
	 */
	public static Object cloneObject(Object obj){
	    try{
	        Object clone = obj.getClass().newInstance();
	        for (Field field : obj.getClass().getDeclaredFields()) {
	        	field.setAccessible(true);
	            if(field.get(obj) == null || Modifier.isFinal(field.getModifiers())){
	                continue;
	            }
	            if( field.getType().isPrimitive() 
	            	|| 	field.getType() == String.class 
	            	||	field.getType().getSuperclass() == Number.class 
	            	|| 	field.getType() == Boolean.class ){
	                field.set(clone, field.get(obj));
	            }else{ // not primitive, not string and not a boolean        
	                Object childObj = field.get(obj);
	                if( childObj == obj ){
	                    field.set(clone, clone);
	                }else{
	                    field.set(clone, cloneObject(field.get(obj)));                
	                }
	            }
	        }
	        return clone;
	    }catch(Exception e){
	        return null;
	    }
	}
	
	/**
	 * For each item, merges the settings of every option and modifier list it refers to: auto-show
	 * flags are set if any list sets them, and the numeric limits take the largest value found.
	 */
	public static void getOptModInfo(List<ItemDataNode> items) {
		
		for (ItemDataNode item : items) {
			
			for (int opt : item.ChildOptions) {
				
				for(OptionInfoData option: Parameters.OptionLists) {
					
						if(option.Number == opt) {
							
							if(option.AutoShowOptionals) item.HasOptionsAutoShow = true; 
							if(item.NumMaxOptions < option.NumMaxOptions) item.NumMaxOptions = option.NumMaxOptions; 
							if(item.OptionalDescType < option.OptionalDescType) item.OptionalDescType = option.OptionalDescType; 
							
						}
					
				}
			
			}
			
			for (int mod : item.ChildModifiers) {
				
				for(ModifierInfoData modifier: Parameters.ModifierLists) {
					
					if(modifier.Number == mod) {
						if(modifier.AutoShowModifiers) item.HasModifiersAutoShow = true; 
						if(item.NumMandatoryModifiers < modifier.NumMandatoryModifiers) item.NumMandatoryModifiers = modifier.NumMandatoryModifiers; 
					}
				}
			}
			
		}
	}
	
	/**
	 * Sums NumMaxOptions of the first matching option list for each child option, unlike
	 * getOptModInfo, which keeps the maximum; children with limits 2 and 3 give 5, and unknown
	 * numbers add nothing.
	 */
	public static int GetNumMaxOptions(ItemDataNode item) {
		
		int numMaxOptions = 0;
		
		for (int i = 0; i < item.ChildOptions.length; i++) {
			
			for (OptionInfoData option : Parameters.OptionLists) {
				
				if (option.Number == item.ChildOptions[i]) {
					numMaxOptions = numMaxOptions + option.NumMaxOptions;
					break;
				}
			}
		}
		
		return numMaxOptions;
	}
	
}
