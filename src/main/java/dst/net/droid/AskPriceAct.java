/*
 * Asks for a new price and hands it back as the double extra "newPrice" with RESULT_OK, or as
 * RESULT_CANCELED without data. A shared _pressed flag lets only the first button tap act, and
 * AcceptPrice clears it when the entry is invalid. onResume shows the soft keyboard on the price
 * field after Parameters.KeyboardWait milliseconds.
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

public class AskPriceAct extends Activity {

	private double _selectedPrice;
	private AndroidOperations _andOP;
	private boolean _pressed;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.askprice);

		_pressed = false;
		_selectedPrice = 0;
		
		final TextView txtNewPrice = findViewById(R.id.askPriceTxtAmount);
		final Button btnAccept = findViewById(R.id.askPriceBtnAccept);
		final Button btnCancel = findViewById(R.id.askPriceBtnCancel);
		
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_pressed)return;
				_pressed = true;
				AndroidOperations.hideInputMethod(AskPriceAct.this, btnAccept);
				AcceptPrice();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_pressed)return;
				_pressed = true;
				AndroidOperations.hideInputMethod(AskPriceAct.this, btnAccept);
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		_andOP = new AndroidOperations(this);
		_andOP.performClickOnDone(txtNewPrice, btnAccept);

		txtNewPrice.requestFocus();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		//Show soft keyboard
		final TextView txtNewPrice = findViewById(R.id.askPriceTxtAmount);
		txtNewPrice.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(txtNewPrice, 0);
			}
		}, Parameters.KeyboardWait);
	}

	private void AcceptPrice(){
		TextView txtNewPrice = findViewById(R.id.askPriceTxtAmount);
	
		try{
			// The text is parsed as it stands: "2.5" works, but "2,5" or an empty field throws and
			// shows the invalid-price message. Any number that parses, including a negative one,
			// is passed on.
			_selectedPrice = Double.parseDouble(txtNewPrice.getText().toString());
			MakeChangePrice();
		}
		catch(Exception e){
			txtNewPrice.setText("");
			txtNewPrice.requestFocus();
			_andOP.ShowMessage(getString(R.string.AskPrice),getString(R.string.AskPriceInvalid));
		}
		// Clearing the flag after a failed parse lets the user try again.
		_pressed = false;
	}

	private void MakeChangePrice(){
		Bundle b = new Bundle();
		b.putDouble("newPrice"  , _selectedPrice);
		Intent i = new Intent();
		i.putExtras(b);
		setResult(RESULT_OK,i);
		finish();
	}
}
