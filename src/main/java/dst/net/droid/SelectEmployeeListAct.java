/*
 * Login screen that lists employees in a grid instead of asking for a code. onCreate requests the
 * list from the server; the grid adapter, item selection and the Back/Accept listeners are only
 * set up when the reply arrives, so the buttons do nothing before then. Accept sends the selected
 * ID to CheckValidEmployee, and a valid login then calls CheckHasp, whose HotelOk flag and
 * Parameters.TableCustomerSel choose room, table-number or table-customer selection.
 * RESULT_FIRST_USER, whether from a SerialIdOk failure or from a child screen, ends this activity
 * with the same code. Connection failures end it with RESULT_CANCELED.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.GenericResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SelectEmployeeListAct extends Activity {
    private AndroidOperations _andOP;
    private boolean _pressed;

    /**
     * Raw list parsed from the server reply; the grid receives a separate copy built inside the UI
     * callback.
     */
    private List<GenericResult> _lstEmployees;
    /**
     * Tracks the tapped item; Accept reads the chosen employee ID from it through getSelectedID.
     */
    private EmployeeImageAdapter _employeeAdapter;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectemployeelist);

        final Button backBtn = findViewById(R.id.buttonBackEmployeeList);
        final Button acceptBtn = findViewById(R.id.buttonAcceptEmployeeList);
        final GridView employeeGrid = findViewById(R.id.employeeGrid);

        _andOP = new AndroidOperations(this);

        _pressed = false;

        // All screen setup lives in this callback because it needs the employee list. A failed
        // request logs a disconnect and closes with RESULT_CANCELED.
        OkHttpStuff.CallbackResult employeeListCallback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object param) {

                Type listType = new TypeToken<List<GenericResult>>() {
                }.getType();

                _lstEmployees = new Gson().fromJson(result, listType);
                final List<GenericResult> lstEmp = new ArrayList<GenericResult>();

                runOnUiThread(() -> {
                    // Copies each element into lstEmp, which is the list the adapter receives.
                    for (int i = 0; i < _lstEmployees.size(); i++)
                        lstEmp.add(_lstEmployees.get(i));

                    // If the adapter cannot be built from the list, the screen closes with
                    // RESULT_CANCELED instead of showing a grid.
                    try {
                        _employeeAdapter = new EmployeeImageAdapter(lstEmp, SelectEmployeeListAct.this);
                    } catch (Exception ex) {
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }

                    employeeGrid.setAdapter(_employeeAdapter);
                    employeeGrid.buildDrawingCache();

                    employeeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View itemLayout, int itemIndex, long id) {
                            // A tap only marks the item as selected; the login request starts on
                            // Accept.
                            _employeeAdapter.setSelectedPosition(itemIndex);
                        }
                    });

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

                                final int selected = _employeeAdapter.getSelectedID();

                                // IDs below 1 count as no selection, so pressing Accept without
                                // tapping an employee shows a message and re-enables Accept.
                                if (selected < 1) {
                                    _andOP.ShowMessage(getString(R.string.SelectEmployee), "selectEployee");
                                    _pressed = false;
                                } else {
                                    CheckValidEmployee(selected);
                                }
                            }
                        });
                    }

                    Bundle b = getIntent().getExtras();
                    boolean autologin = b.getBoolean("autologin", false);

                    // Autologin skips the grid choice and sends AndroidOperations.CurrentEmployee,
                    // the ID kept from an earlier login, as soon as the list has loaded.
                    if (autologin) {
                        CheckValidEmployee(AndroidOperations.CurrentEmployee);
                    }
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectEmployeeListAct - (onCreate) DISCONNECT");
                setResult(RESULT_CANCELED);
                finish();
            }

        };

        WcfOperations wop = new WcfOperations();
        wop.GetEmployeeList(employeeListCallback, SelectEmployeeListAct.this);

    }

    /**
     * Asks the server for the HotelOk flag and opens the matching selection screen; it is called
     * only after CheckValidEmployee has accepted an employee. A failure here closes with
     * RESULT_CANCELED without writing to the log.
     */
    private void CheckHasp() {
        OkHttpStuff.CallbackResult haspCallback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object param) {
                final GenericResult hasp = new Gson().fromJson(result, GenericResult.class);

                if (hasp.HotelOk) {
                    Intent i = new Intent(SelectEmployeeListAct.this, SelectTableRoomAct.class);
                    startActivityForResult(i, 0);
                } else {
                    if (!Parameters.TableCustomerSel) {
                        Intent i = new Intent(SelectEmployeeListAct.this, SelectTableNumberAct.class);
                        i.putExtra("caller", 0);
                        startActivityForResult(i, 0);
                    } else {
                        Intent i = new Intent(SelectEmployeeListAct.this, SelectTableCustomerAct.class);
                        startActivityForResult(i, 0);
                    }
                }
            }

            @Override
            public void CallbackFailure() {
                setResult(RESULT_CANCELED);
                finish();
            }

        };

        WcfOperations wop = new WcfOperations();
        wop.SelectTypeHasp(haspCallback, SelectEmployeeListAct.this);
    }

    /**
     * employeeNumber is the ID selected in the grid, not a typed code. CurrentEmployee and
     * CurrentEmployeeName are overwritten before Result is checked, so a rejected login also
     * replaces them.
     */
    private void CheckValidEmployee(int employeeNumber) {
        OkHttpStuff.CallbackResult loginCallback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object param) {
                final GenericResult employee = new Gson().fromJson(result, GenericResult.class);

                // SerialIdOk false takes priority over everything else and ends the flow with
                // RESULT_FIRST_USER.
                if (!employee.SerialIdOk) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }
                AndroidOperations.CurrentEmployee = employee.Result;
                AndroidOperations.CurrentEmployeeName = employee.Description;

                runOnUiThread(() -> {
                    // Result above zero means accepted and leads to the second request in
                    // CheckHasp. Otherwise Description is shown as the error text and Accept is
                    // re-enabled.
                    if (employee.Result > 0) {
                        CheckHasp();
                    } else {
                        _andOP.ShowMessage(getString(R.string.SelectEmployee), employee.Description);
                        _pressed = false;
                    }
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectEmployeeListAct - (CheckValidEmployee) DISCONNECT");
                setResult(RESULT_CANCELED);
                finish();
            }

        };

        WcfOperations wop = new WcfOperations();
        wop.SelectEmployeeFromList(employeeNumber, loginCallback, SelectEmployeeListAct.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any return from a child screen re-enables Accept. Only RESULT_FIRST_USER also closes
        // this screen, so after backing out of table selection the user stays on the grid.
        _pressed = false;

        if (resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }
}
