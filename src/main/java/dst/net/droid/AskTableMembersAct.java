/*
 * Asks how many people sit at the table and returns the number under "tablemembers", echoing the
 * caller's newsale flag. The field is prefilled from AndroidOperations.OrderData.TableMembers when
 * that is above zero. The accept listener checks the range itself and, for 50 or more, asks for
 * confirmation first. GetTableMembers then re-reads the field and finishes with RESULT_OK. The
 * back button and system back both end in CancelTableMembers, which returns RESULT_CANCELED with a
 * count of 1.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

public class AskTableMembersAct extends Activity {

	private boolean _pressed;
	private boolean _newsale;
	private int _currentTableMembers;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asktablemembers);
		
		_currentTableMembers = 0;
		
		_pressed = false;

		final Button buttonBack = findViewById(R.id.buttonBackTableMembers);

		final Button buttonAccept = findViewById(R.id.buttonAcceptTableMembers);
		final TextView textMembers = findViewById(R.id.textTableMembers);
		if(AndroidOperations.OrderData.TableMembers > 0){
			_currentTableMembers = AndroidOperations.OrderData.TableMembers;
			textMembers.setText(String.valueOf(_currentTableMembers));
			textMembers.setSelectAllOnFocus(true);
		}

		AndroidOperations _andOP = new AndroidOperations(this);
		_andOP.performClickOnDone(textMembers, buttonAccept);

		final Bundle b = getIntent().getExtras();
		_newsale  = b.getBoolean("newsale" , false);
	
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_pressed)return;
				_pressed = true;
				AndroidOperations.hideInputMethod(AskTableMembersAct.this, v);
				CancelTableMembers();
			}
		});		

		buttonAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_pressed)return;
				AndroidOperations.hideInputMethod(AskTableMembersAct.this, v);
				try{
					int membersTmp = Integer.parseInt(textMembers.getText().toString());
					// Values from 0 to 49 are accepted directly, while 50 or more needs a Yes in
					// the dialog. Negative numbers match neither branch and are ignored, and the
					// empty catch swallows text that does not parse. _pressed is set only on
					// accepting, so rejected input leaves the buttons live.
					if(membersTmp >= 0 && membersTmp < 50){
						_pressed = true;
						GetTableMembers();
					}
					else if(membersTmp >= 50){
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									_pressed = true;
									GetTableMembers();
									break;
	
								// No clears the field and leaves _pressed unset, so a new value
								// can be entered.
								case DialogInterface.BUTTON_NEGATIVE:
									textMembers.setText("");
									break;
								}
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(AskTableMembersAct.this);
						builder.setIcon(R.drawable.ic_dialog_icon).setCancelable(false)
						.setMessage(getString(R.string.AskTableMembersHigh))
						.setPositiveButton(getString(R.string.Yes), dialogClickListener)
						.setNegativeButton(getString(R.string.No), dialogClickListener)
						.show();
						
						
					}
				}catch(Exception ex){
					
				}
			}
		});

		textMembers.requestFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		final TextView txtkeyboard = findViewById(R.id.textTableMembers);
		// The keyboard is shown 200 ms after resuming, a fixed delay rather than
		// Parameters.KeyboardWait.
		txtkeyboard.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(txtkeyboard, 0);
			}
		}, 200);
	}
	
	private void CancelTableMembers(){
		Bundle b = new Bundle();
		// A cancel still reports 1 member plus the newsale flag, so the caller gets a count on
		// both paths.
		b.putInt("tablemembers"	, 1);
		b.putBoolean("newsale"	, _newsale);
		Intent i = new Intent();
		i.putExtras(b);
		setResult(RESULT_CANCELED,i);
		finish();
	}	

	@Override
	public void onBackPressed() { CancelTableMembers();
	}	
	
	private void GetTableMembers(){
		TextView membersText;

		membersText = findViewById(R.id.textTableMembers);
		try{
			// The value is parsed again from the field instead of reusing the one checked in the
			// listener; a failure empties the field and shows the error message.
			int membersTmp = Integer.parseInt(membersText.getText().toString());
			Bundle b = new Bundle();
			b.putInt("tablemembers"	, membersTmp);
			b.putBoolean("newsale"	, _newsale);
			Intent i = new Intent();
			i.putExtras(b);
			setResult(RESULT_OK,i);
			finish();
		}
		catch(Exception ex){
			membersText.setText("");
			AndroidOperations _andOP = new AndroidOperations(this);
			_andOP.ShowMessage(getString(R.string.AskTableMembers),getString(R.string.AskTableMembersError));
		}
		_pressed = false;
	}	
}
