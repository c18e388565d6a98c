/*
 * Asks for a password and, when it matches, returns the action code the caller passed in. The
 * expected password, type, right group and action arrive as intent extras, and the accept button
 * compares the typed text with the expected value stored in its tag. For type 3, a match must also
 * be confirmed by a blocking server call before the activity finishes with RESULT_OK. Cancel or a
 * server exception finishes with RESULT_CANCELED. Input is numeric and masked unless action is
 * 999, which switches to masked free text.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class RequestAccessPasswordAct extends Activity {
	
	private int _action;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.requestaccesspassword);
		// Outside vertical mode, the screen follows the sensor in every orientation.
		if(!Parameters.VerticalMode){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
		
		Button btnAcceptCodi = findViewById(R.id.pwdbtnAcceptPwd);
		Button btnCancel = findViewById(R.id.pwdbtnCancel);
		TextView txtkeyboard = findViewById(R.id.pwdTxtPwd);
		
		txtkeyboard.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		txtkeyboard.setTransformationMethod(PasswordTransformationMethod.getInstance());	
		
		new AndroidOperations(RequestAccessPasswordAct.this).performClickOnDone(txtkeyboard, btnAcceptCodi);
		
		Bundle bundle  = this.getIntent().getExtras();
		
		final String pwd = bundle.getString("password");
		// type defaults to 1 and rightGroup to -1 when those extras are missing.
		final int type = bundle.getInt("type", 1);
		final int rightGroup = bundle.getInt("rightGroup", -1);
		
		_action = bundle.getInt("action");
		if (_action == 999) {
				txtkeyboard.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();					
			}
		});
		
		btnAcceptCodi.setTag(pwd);
		btnAcceptCodi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				TextView txtPwd = findViewById(R.id.pwdTxtPwd);
				// Both sides go through String.valueOf, so the tag and the field's CharSequence
				// are compared as plain strings.
				if (String.valueOf(v.getTag()).equals(String.valueOf(txtPwd.getText()))) {

					// Sending n variables to the launching Activity
					Bundle conData = new Bundle();
					conData.putInt("action", _action);
					Intent intent = new Intent();
					
					intent.putExtras(conData);
					
					if(type != 3){
										
						setResult(Activity.RESULT_OK, intent);
						finish();
					}else{
						// type 3: the password is also checked by the server
						OkHttpStuff httpStuff = new OkHttpStuff(Parameters.WcfUrl);
						Map<String, String> parameters = new HashMap<String, String>();
						
						parameters.put("deviceid", AndroidOperations.DeviceID);
						parameters.put("password", pwd);
						parameters.put("rightGroup", String.valueOf(rightGroup));
					    		    					    		    		
				    	try {
				    		
				    		// Runs synchronously inside the click handler. Only the exact answer
				    		// "true" finishes with RESULT_OK; any other answer leaves the screen
				    		// open with no message.
				    		String answer = httpStuff.syncGet("CheckRolePassword/", parameters);	
				    		
				    		if(answer != null && answer.equals("true")){
				    			
				    			setResult(Activity.RESULT_OK, intent);
								finish();				    			
				    		}												
					    	
						} catch (Exception e) {
							
							AndroidOperations.AppendLog("RequestAccessPassword:"+e.getMessage());
							setResult(RESULT_CANCELED);
							finish();	
						}
					}										
				}else {										
										
					// On a wrong password, a message is shown and the field is cleared so the user
					// can try again.
					AndroidOperations ao = new AndroidOperations(RequestAccessPasswordAct.this);
					ao.ShowMessage(getString(R.string.Permissions), getString(R.string.WrongPassword));
					txtPwd.setText("");
				}
			}
		});
			
		txtkeyboard.requestFocus();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
		final TextView txtkeyboard = findViewById(R.id.pwdTxtPwd);
		
		// postDelayed waits Parameters.KeyboardWait milliseconds, then asks the input method to
		// show the soft keyboard for the password field.
		txtkeyboard.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(txtkeyboard, 0);
		    }
		}, Parameters.KeyboardWait);
	}
}
