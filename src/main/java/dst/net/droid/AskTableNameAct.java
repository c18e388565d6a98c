/*
 * Asks for a table name and returns the typed text under "tablename" with RESULT_OK. The back
 * button and system back both return RESULT_CANCELED without data. The field is prefilled and
 * fully selected when AndroidOperations.TableName is not empty. One _pressed flag keeps the two
 * buttons from both acting. AndroidOperations.showInputMethod is called in onCreate, and
 * showSoftInput runs again 200 ms after each resume.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

public class AskTableNameAct extends Activity {

	private boolean _pressed;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asktablename);

		// Outside vertical mode, the screen follows the sensor in every orientation.
		if(!Parameters.VerticalMode){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
		
		_pressed = false;

		final Button buttonBack = findViewById(R.id.buttonBackTableName);

		final Button buttonAccept = findViewById(R.id.buttonAcceptTableName);
		final TextView textName = findViewById(R.id.textTableName);
		if(!AndroidOperations.TableName.equals("")){
			textName.setText(AndroidOperations.TableName);
			textName.setSelectAllOnFocus(true);
		}

		AndroidOperations _andOP = new AndroidOperations(this);
		_andOP.performClickOnDone(textName, buttonAccept);
	
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_pressed)return;
				_pressed = true;
				AndroidOperations.hideInputMethod(AskTableNameAct.this, v);
				CancelTableName();
			}
		});		

		buttonAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_pressed)return;
				_pressed = true;
				AndroidOperations.hideInputMethod(AskTableNameAct.this, v);
				GetTableName();
			}
		});

		AndroidOperations.showInputMethod(this, textName);

		textName.requestFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		final TextView txtkeyboard = findViewById(R.id.textTableName);
		txtkeyboard.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(txtkeyboard, 0);
			}
		}, 200);
	}
	
	private void CancelTableName(){
		setResult(RESULT_CANCELED);
		finish();
	}	

	@Override
	public void onBackPressed(){
		CancelTableName();		
	}
	

	private void GetTableName() {
		TextView name = findViewById(R.id.textTableName);
		try {
			// The text is returned unchanged: there is no trimming, and an empty name is accepted.
			String tableNameTmp = name.getText().toString();
			Bundle b = new Bundle();
			b.putString("tablename", tableNameTmp);
			Intent i = new Intent();
			i.putExtras(b);
			setResult(RESULT_OK, i);
			finish();
		} catch (Exception ex) {
			AndroidOperations _andOP = new AndroidOperations(this);
			_andOP.ShowMessage(getString(R.string.AskTableNameTitle), getString(R.string.AskTableNameError));
		}
		// Clears the guard again, which matters only on the catch path, where the activity stays
		// open.
		_pressed = false;
	}	
}
