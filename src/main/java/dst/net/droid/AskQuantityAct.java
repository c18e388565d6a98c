/*
 * Asks for a quantity for a line, either a new total or, in delete mode, the amount to remove, and
 * returns it with the delete and isArticle flags. The launch extras give the current quantity and
 * whether the line was printed or printed in the kitchen. From these, AcceptQty decides whether
 * one or two AndroidOperations.CheckPermission checks must pass before MakeChangeQty sends
 * RESULT_OK. onActivityResult forwards results with request code 1011 to the static
 * PermissionResultCallBack and passes RESULT_FIRST_USER up to this activity's caller.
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

public class AskQuantityAct extends Activity {

	/**
	 * Defaults to 1 when the caller gives no quantity; AcceptQty compares it with the entry to
	 * detect a reduction.
	 */
	private double _currentQty;
	private boolean _printed;
	private boolean _printedInKitchen;
	private boolean _delete;
	private boolean _isArticle;
	private AndroidOperations _andOP;
	private boolean _pressed;
	private TextView _title;
	private TextView _txtNewQty;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.askquantity);

		Bundle bundle		= getIntent().getExtras();
		_currentQty			= bundle.getDouble ("quantity" , 1);
		_printedInKitchen	= bundle.getBoolean("printedInKitchen", false);
		_printed			= bundle.getBoolean("printed", false);
		_delete				= bundle.getBoolean("delete", false);
		_isArticle			= bundle.getBoolean("isArticle", true);

		_txtNewQty = findViewById(R.id.askTxtQty);
		_title = findViewById(R.id.widasktm401);
		// Delete mode prefills 1 and selects it on focus, so typing replaces it.
		if (!_delete) {
			_title.setText("INTRODUZCA NUEVA CANTIDAD");
		} else {
			_title.setText("INTRODUZCA CANTIDAD A ELIMINAR");
			_txtNewQty.setText("1");
			_txtNewQty.setSelectAllOnFocus(true);
		}


		final Button btnAccept = findViewById(R.id.askbtnAcceptQty);
		final Button btnCancel = findViewById(R.id.askbtnCancelQty);

		_pressed = false;
		_andOP = new AndroidOperations(this);
		_andOP.performClickOnDone(_txtNewQty, btnAccept);

		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_pressed)
					return;
				_pressed = true;
				AndroidOperations.hideInputMethod(AskQuantityAct.this, btnAccept);
				AcceptQty();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_pressed)
					return;
				_pressed = true;
				AndroidOperations.hideInputMethod(AskQuantityAct.this, btnAccept);
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		_txtNewQty.requestFocus();

	}

	@Override
	protected void onResume() {

		super.onResume();
		// Show soft keyboard
		final TextView txtNewQty = findViewById(R.id.askTxtQty);
		// Reset on every resume, so the buttons respond again when the activity comes back to the
		// foreground.
		_pressed = false;
		txtNewQty.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(txtNewQty, 0);
			}
		}, Parameters.KeyboardWait);
	}

	private void AcceptQty() {

		try {
			// Only whole numbers parse; "1.5" or an empty field goes to the catch block.
			int parsedQty = Integer.parseInt(_txtNewQty.getText().toString());
			// Zero is treated as 1, so the returned quantity is never 0; negative values pass
			// through unchanged.
			if (parsedQty == 0) {
				parsedQty = 1;
			}
			final int newQty = parsedQty;
			// Only a reduction on an article needs permission: in delete mode every entry, being
			// the amount to remove. Increases, equal values and non-articles are applied at once.
			if (_isArticle) {
				if (_delete || newQty < _currentQty) {
					// Example: with a current quantity of 3, an entry of 2, and the line printed
					// both in the kitchen and on a ticket, PER_DELETE_LINE is checked first. Only
					// if it succeeds is PER_DELETE_LINE_AFTERTICKET checked before the result is
					// sent. A refusal in either NotOk leaves the dialog open with nothing
					// returned.
					if (_printedInKitchen) {
						AndroidOperations.PermissionResult permissionResult = new AndroidOperations.PermissionResult() {
							@Override
							public void Ok() {
								if (_printed) {
									AndroidOperations.PermissionResult printedPermissionResult = new AndroidOperations.PermissionResult() {
										@Override
										public void Ok() {
											MakeChangeQty(newQty, _delete);
										}

										@Override
										public void NotOk() {
										}
									};
									AndroidOperations.CheckPermission(AskQuantityAct.this, printedPermissionResult, TypePermissions.PER_DELETE_LINE_AFTERTICKET);
								} else {
									MakeChangeQty(newQty, _delete);
								}
							}

							@Override
							public void NotOk() {
							}
						};
						AndroidOperations.CheckPermission(AskQuantityAct.this, permissionResult, TypePermissions.PER_DELETE_LINE);
					} else if (_printed) {
						AndroidOperations.PermissionResult permissionResult = new AndroidOperations.PermissionResult() {
							@Override
							public void Ok() {
								MakeChangeQty(newQty, _delete);
							}

							@Override
							public void NotOk() {
							}
						};
						AndroidOperations.CheckPermission(AskQuantityAct.this, permissionResult, TypePermissions.PER_DELETE_LINE_AFTERTICKET);
					} else {
						MakeChangeQty(newQty, _delete);
					}
				} else {
					MakeChangeQty(newQty, _delete);
				}
			} else {
				MakeChangeQty(newQty, _delete);
			}
		} catch (Exception e) {

			_txtNewQty.setText("");
			_txtNewQty.requestFocus();
			_andOP.ShowMessage(getString(R.string.AskQuantity),
					getString(R.string.AskQuantityInvalid));
		}

		// Cleared once AcceptQty returns, whichever path was taken, so a rejected entry can be
		// retried.
		_pressed = false;
	}

	private void MakeChangeQty(int qty, boolean delete) {

		Bundle b = new Bundle();
		b.putInt("newQty", qty);
		b.putBoolean("delete", delete);
		b.putBoolean("isArticle", _isArticle);
		Intent i = new Intent();
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RESULT_FIRST_USER from a started activity is passed up to this activity's own caller and
		// closes it, before any request code is looked at.
		if(resultCode == RESULT_FIRST_USER){
			AndroidOperations.AppendLog("BackToMain FROM:" + this.toString());
			setResult(RESULT_FIRST_USER);
			finish();
			return;
		}

		// The outcome for request code 1011 goes to the static PermissionResultCallBack: RESULT_OK
		// calls Ok, and any other result code calls NotOk.
		if (requestCode == 1011) {
			if (resultCode == RESULT_OK) {
				AndroidOperations.PermissionResultCallBack.Ok();
			} else {
				AndroidOperations.PermissionResultCallBack.NotOk();
			}
		}
	}
}
