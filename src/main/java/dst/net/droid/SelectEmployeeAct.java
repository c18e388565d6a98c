/*
 * Login screen where an employee types a numeric code, which is sent to the server through
 * WcfOperations.SelectEmployee; the JSON reply decides the next screen. A valid employee is stored
 * in AndroidOperations.CurrentEmployee and CurrentEmployeeName. The user then goes on to room,
 * table-number or table-customer selection, depending on HotelOk and Parameters.TableCustomerSel.
 * The _pressed flag blocks repeat submissions until a reply or a child result clears it. A reply
 * with SerialIdOk false, or a child returning RESULT_FIRST_USER, ends this screen with
 * RESULT_FIRST_USER; a connection failure ends it with RESULT_CANCELED.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import dst.net.jsonObj.GenericResult;

public class SelectEmployeeAct extends Activity {
    private AndroidOperations _andOP;
    /**
     * Set when Accept starts a check. Cleared on empty input, a rejected code, onResume and any
     * child result, so a second tap while a request is running is ignored.
     */
    private boolean _pressed;
    /**
     * Static, so the last code entered outlives this activity instance and is what the autologin
     * path sends again.
     */
    private static String CURRENT_EMPLOYEE_PWD;

    private TextView _employeeText;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectemployee);

        final Button backBtn = findViewById(R.id.buttonBackEmployee);
        final Button acceptBtn = findViewById(R.id.buttonAcceptEmployee);
        _employeeText = findViewById(R.id.textEmployee);

        _andOP = new AndroidOperations(SelectEmployeeAct.this);
        _andOP.performClickOnDone(_employeeText, acceptBtn);

        _pressed = false;

        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (acceptBtn != null) {
            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_pressed) return;

                    _pressed = true;

                    TextView employeeText = findViewById(R.id.textEmployee);
                    final String pwd = employeeText.getText().toString();

                    // An empty field never reaches the server: it shows the invalid-employee
                    // message, clears the field and re-enables Accept.
                    if (pwd.length() > 0) {
                        try {
                            CURRENT_EMPLOYEE_PWD = pwd;
                            CheckValidEmployee(CURRENT_EMPLOYEE_PWD);
                        } catch (Exception ex) {
                            _andOP.ShowMessage(getString(R.string.SelectEmployee), getString(R.string.SelectEmployeeInvalid));
                            _pressed = false;
                            employeeText.setText("");
                        }
                    } else {
                        _andOP.ShowMessage(getString(R.string.SelectEmployee), getString(R.string.SelectEmployeeInvalid));
                        _pressed = false;
                        employeeText.setText("");
                    }
                }
            });
        }

        // The phone input type gives a numeric keypad for entering the code.
        _employeeText.setInputType(InputType.TYPE_CLASS_PHONE);
        _employeeText.requestFocus();

        Bundle b = getIntent().getExtras();
        boolean autologin = b.getBoolean("autologin", false);

        // With autologin set, the stored CURRENT_EMPLOYEE_PWD is sent at once without waiting for
        // a tap on Accept.
        if (autologin) {
            CheckValidEmployee(CURRENT_EMPLOYEE_PWD);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final TextView employeeText = findViewById(R.id.textEmployee);
        _pressed = false;

        // Each time the screen comes back, Accept is re-enabled and the soft keyboard is requested
        // after Parameters.KeyboardWait.
        employeeText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(employeeText, 0);
            }
        }, Parameters.KeyboardWait);
    }

    private void CheckValidEmployee(String pwd) {
        OkHttpStuff.CallbackResult loginCallback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object param) {
                final GenericResult employee = new Gson().fromJson(result, GenericResult.class);

                // SerialIdOk is checked before anything else; when false, it ends the login flow
                // with RESULT_FIRST_USER, which the caller sees as a different outcome from a
                // cancel.
                if (!employee.SerialIdOk) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }

                // Result above zero is the employee ID. Zero or less means the code was rejected,
                // and Description then carries the message shown to the user.
                if (employee.Result > 0) {
                    AndroidOperations.CurrentEmployee = employee.Result;
                    AndroidOperations.CurrentEmployeeName = employee.Description;

                    // HotelOk leads to room selection. Otherwise Parameters.TableCustomerSel picks
                    // between table-customer and plain table-number selection. Each is started for
                    // a result with request code 0.
                    if (employee.HotelOk) {
                        Intent i = new Intent(SelectEmployeeAct.this, SelectTableRoomAct.class);
                        startActivityForResult(i, 0);
                    } else {
                        if (!Parameters.TableCustomerSel) {
                            Intent i = new Intent(SelectEmployeeAct.this, SelectTableNumberAct.class);
                            i.putExtra("caller", 0);
                            startActivityForResult(i, 0);
                        } else {
                            Intent i = new Intent(SelectEmployeeAct.this, SelectTableCustomerAct.class);
                            startActivityForResult(i, 0);
                        }
                    }
                } else {
                    runOnUiThread(() -> {
                        _andOP.ShowMessage(getString(R.string.SelectEmployee), employee.Description);
                        _pressed = false;
                    });
                }

                // The field is cleared after every reply that passes the SerialIdOk check,
                // accepted or rejected, so the code does not stay on screen.
                final TextView employeeText = findViewById(R.id.textEmployee);

                runOnUiThread(() -> {
                    employeeText.setText("");
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectEmployeeAct - (CheckValidEmployee) DISCONNECT");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

        };

        WcfOperations wop = new WcfOperations();
        wop.SelectEmployee(pwd, loginCallback, SelectEmployeeAct.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // RESULT_FIRST_USER from the child is passed upward. Any other code, OK or not, keeps the
        // user here with the keyboard shown again and Accept re-enabled.
        switch (resultCode) {
            case RESULT_FIRST_USER:
                setResult(RESULT_FIRST_USER);
                finish();
                break;
            case Activity.RESULT_OK:
                _employeeText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(_employeeText, 0);
                    }
                }, Parameters.KeyboardWait);
                _pressed = false;
                break;

            default:
                _employeeText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(_employeeText, 0);
                    }
                }, Parameters.KeyboardWait);
                _pressed = false;
        }
    }
}
