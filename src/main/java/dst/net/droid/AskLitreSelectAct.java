/*
 * Asks the user for a litre amount and returns it to the calling activity as the double extra
 * "newLT" with RESULT_OK, or as RESULT_CANCELED with no data. Both buttons share the _pressed
 * flag, so only the first tap acts. AcceptLT clears the flag again when the input is rejected, so
 * the user can retry. The amount field and the accept button are handed to performClickOnDone, and
 * onResume shows the soft keyboard on the field after Parameters.KeyboardWait milliseconds.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

public class AskLitreSelectAct extends Activity {

	private double _selectedLT;
	private AndroidOperations _andOP;
	/**
	 * Guards against double taps: whichever button acts first sets it, and the end of AcceptLT
	 * clears it so a rejected entry can be retried.
	 */
	private boolean _pressed;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asklitre);

		_pressed = false;
		_selectedLT = 0;
		
		final TextView txtAmount = findViewById(R.id.askLTTxtAmount);
		final Button btnAccept = findViewById(R.id.askLTBtnAccept);
		final Button btnCancel = findViewById(R.id.askLTBtnCancel);
		
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_pressed)return;
				_pressed = true;
				AndroidOperations.hideInputMethod(AskLitreSelectAct.this, btnAccept);
				AcceptLT();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_pressed)return;
				_pressed = true;
				AndroidOperations.hideInputMethod(AskLitreSelectAct.this, btnAccept);
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		_andOP = new AndroidOperations(this);
		_andOP.performClickOnDone(txtAmount, btnAccept);

		txtAmount.requestFocus();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		//Show soft keyboard
		final TextView txtAmount = findViewById(R.id.askLTTxtAmount);
		txtAmount.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(txtAmount, 0);
			}
		}, Parameters.KeyboardWait);
	}
	
	private void AcceptLT(){
		TextView txtAmount = findViewById(R.id.askLTTxtAmount);

		try{
			// A comma is turned into a dot before parsing, so "1,5" gives 1.5; text that still
			// fails to parse, including an empty field, drops to the catch block.
			_selectedLT = Double.parseDouble(txtAmount.getText().toString().replace(',', '.'));
			// Zero is accepted; only negative amounts are refused, and the field is emptied for a
			// new entry.
			if(_selectedLT < 0){
				txtAmount.setText("");
				txtAmount.requestFocus();
				_andOP.ShowMessage(getString(R.string.Warning),getString(R.string.Litre0));
			}
			else{
				MakeChangeLT();
			}
		}
		catch(Exception e){
			txtAmount.setText("");
			txtAmount.requestFocus();
			_andOP.ShowMessage(getString(R.string.Warning),getString(R.string.WrongLitre));
		}
		
		_pressed = false;
	}

	private void MakeChangeLT(){
		Bundle b = new Bundle();
		// The caller reads the amount under the key newLT.
		b.putDouble("newLT"  , _selectedLT);
		Intent i = new Intent();
		i.putExtras(b);
		setResult(RESULT_OK,i);
		finish();
	}
}
