/*
 * Activity that asks for a whole-number weight and returns it to its caller. Accept, or the
 * keyboard's action key, parses the text; non-numeric or negative input shows a warning and keeps
 * the screen open, otherwise the value goes back as the "newKG" extra with RESULT_OK. Cancel
 * returns RESULT_CANCELED. A _pressed flag drops repeated taps until the current one is handled.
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

public class AskKilogramSelectAct extends Activity {
   
	
	// Global objects
    private AndroidOperations _andOP;
    private int _selectedKG;
    /**
     * Set by the first tap on either button and cleared after validation, so rapid double taps run
     * only once.
     */
    private boolean _pressed;
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.askkilogram);
        _pressed = false;
        _selectedKG = 0;
        
        // Get componentes
		final TextView txtAmount = findViewById(R.id.askKGTxtAmount);
		final Button btnAccept = findViewById(R.id.askKGBtnAccept);
		final Button btnCancel = findViewById(R.id.askKGBtnCancel);

		// Accept
		btnAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(_pressed) return;
				_pressed = true;
				
				AndroidOperations.hideInputMethod(AskKilogramSelectAct.this,btnAccept);
				AcceptKG();
			}
		});
		
		// Cancel
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(_pressed) return;
				_pressed = true;
				
				// Uses the accept button's window token; any view in this window serves to hide
				// the keyboard.
				AndroidOperations.hideInputMethod(AskKilogramSelectAct.this,btnAccept);
				setResult(RESULT_CANCELED);
				finish();
				
			}
		});
		
		// Create interface manager
		_andOP  = new AndroidOperations(this); 
		// Click on Done keyboard button = button enter
		_andOP.performClickOnDone(txtAmount,btnAccept);
		// Focus on txtAmount
		txtAmount.requestFocus();
    
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		final TextView txtAmount = findViewById(R.id.askKGTxtAmount);
			// Showing the keyboard is delayed by Parameters.KeyboardWait milliseconds, giving the
			// view time to gain focus first.
			txtAmount.postDelayed(new Runnable() { 
				@Override
				public void run() { 
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(txtAmount, 0);
				}
			}, Parameters.KeyboardWait);
		
	}
    
    private void AcceptKG(){
    	
    	//Validate kilo
    	final TextView txtAmount = findViewById(R.id.askKGTxtAmount);
    	
    	//Get and save kilo value
    	try{
    		_selectedKG = Integer.parseInt(txtAmount.getText().toString());
    		
    		// Zero is accepted; only negative values are refused.
    		if(_selectedKG<0){
    			txtAmount.setText("");
        		txtAmount.requestFocus();
        		_andOP.ShowMessage(getString(R.string.Warning), getString(R.string.Weight0));
    		}else
    			// Make weight change
    			MakeChangeKG();
    	}	
    	catch (Exception exc){
    		txtAmount.setText("");
    		txtAmount.requestFocus();
    		_andOP.ShowMessage(getString(R.string.Warning), getString(R.string.WrongWeight));
    	}
    	// Cleared after every attempt, so a rejected value lets the user try again.
    	_pressed=false;
    }
    
    private void MakeChangeKG(){

		Bundle conData = new Bundle();
		conData.putInt("newKG", _selectedKG);
		Intent intent = new Intent();
		intent.putExtras(conData);
		setResult(RESULT_OK, intent);
		finish();
    }
}
