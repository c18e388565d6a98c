/*
 * Lets the user search the usual customers by text and pick one to start a sale for. The full list
 * is fetched once at start, and each edit of the search box filters it locally into a new adapter
 * with the first match selected. Accepting stores the chosen customer in static fields of
 * AndroidOperations, asks the server to select that customer for this device, and on success opens
 * ShowRegisterAct. RESULT_FIRST_USER is set when the server returns nothing or rejects the device
 * serial, and it is also passed up when a child screen returns it.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.Customer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindCustomerAct extends Activity {
    /**
     * _lstCustomers holds the unfiltered list from the server and stays null until it arrives; the
     * adapter holds only the current matches.
     */
    private CustomerAdapter _customerAdapter;
    private List<Customer> _lstCustomers;
    private ListView _lvCustomers;
    private AndroidOperations _andOP;
    private Customer _customer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _andOP = new AndroidOperations(FindCustomerAct.this);
        setContentView(R.layout.findcustomer);

        Button btnBack = findViewById(R.id.btnBack);
        Button btnAcceptCustomer = findViewById(R.id.btnAccept);
        _lvCustomers = findViewById(R.id.lstCustomers);
        EditText textSearch = findViewById(R.id.textFindCustomer);

        btnAcceptCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No adapter exists until the user has typed a search text
                if (_customerAdapter != null && _lvCustomers.getItemAtPosition(_customerAdapter.getPosition()) != null) {
                    _customer = (Customer) _lvCustomers.getItemAtPosition(_customerAdapter.getPosition());
                    // These static fields carry the chosen customer to other screens, and
                    // CurrentTable is zeroed at the same time.
                    AndroidOperations.CurrentCustomer = _customer.Number;
                    AndroidOperations.CurrentTable = 0;
                    AndroidOperations.CurrentCustomerEstablishment = _customer.Establishment;
                    AndroidOperations.CurrentCustomerName = _customer.Description;
                    AndroidOperations.CurrentCustomerTariff = _customer.Tariff;
                    GoToCustomerNumber(String.valueOf(_customer.Number), String.valueOf(_customer.Establishment));
                } else
                    _andOP.ShowMessage(getString(R.string.Customers), getString(R.string.SelectCustomerInvalid));
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Filtering runs after every edit and rebuilds the list from the cached customers without
        // a new request.
        textSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                LoadFilteredCustomers(s.toString());
            }
        });

        LoadAllCustomers();
    }

    private void LoadAllCustomers() {
        WcfOperations wcfop = new WcfOperations();

        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            public void CallbackOk(String jsonResponse, Object data) {
                Type listType = new TypeToken<List<Customer>>() {
                }.getType();

                // Stores the full list that every later search filters.
                _lstCustomers = new Gson().fromJson(jsonResponse, listType);
                ArrayList<Customer> lstCustomers = new ArrayList<>();
                for (int i = 0; i < _lstCustomers.size(); i++)
                    lstCustomers.add(_lstCustomers.get(i));
            }

            public void CallbackFailure() {
                AndroidOperations.AppendLog("FindCustomerAct - (GetUsualCustomersList) DISCONNECT");
                setResult(RESULT_CANCELED);
                finish();
            }
        };

        wcfop.GetUsualCustomersList(callback, FindCustomerAct.this);
    }

    /**
     * Keeps the customers whose description, fiscal number or ID number contains the text,
     * ignoring case; for example, "ab" matches the description "Cabin". An empty text is contained
     * in every string, so the extra emptiness check makes an empty search show no customers at
     * all.
     */
    private void LoadFilteredCustomers(String description) {
        ArrayList<Customer> lstCustomers = new ArrayList<>();
        boolean found;
        description = description.toUpperCase();

        // The customer list may not have arrived yet
        for (int i = 0; _lstCustomers != null && i < _lstCustomers.size(); i++) {
            found = false;

            if (_lstCustomers.get(i).Description.toUpperCase().contains(description))
                found = true;

            if (_lstCustomers.get(i).FiscalNumber.toUpperCase().contains(description))
                found = true;

            if (_lstCustomers.get(i).IDNumber.toUpperCase().contains(description))
                found = true;

            if (found && !description.equals(""))
                lstCustomers.add(_lstCustomers.get(i));
        }

        _customerAdapter = new CustomerAdapter(FindCustomerAct.this, lstCustomers);
        _lvCustomers.setAdapter(_customerAdapter);

        // The first match is preselected, so Accept works without tapping a row.
        if (_customerAdapter.getCount() > 0) {
            _customerAdapter.setSelectedPosition(0);
            _lvCustomers.setSelection(0);
            _lvCustomers.buildDrawingCache();
        }
    }

    /**
     * Asks the server to bind the customer number and establishment to this device for the sale. A
     * null reply returns RESULT_FIRST_USER to the caller. A reply with SerialIdOk false does the
     * same and also clears Parameters.SerialOk. A customer number above zero opens ShowRegisterAct
     * with request code 1 and the NewSale flag; zero or less leaves the screen as it is.
     */
    private void GoToCustomerNumber(String number, String establishment) {
        if (number.length() > 0) {
            // Builds its own client on Parameters.WcfUrl rather than going through WcfOperations.
            OkHttpStuff ok = new OkHttpStuff(Parameters.WcfUrl);
            OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String jsonResponse, Object data) {

                    if (jsonResponse == null) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    } else {
                        Customer customer = new Gson().fromJson(jsonResponse, Customer.class);

                        if (!customer.SerialIdOk) {
                            Parameters.SerialOk = false;

                            setResult(RESULT_FIRST_USER);
                            finish();
                        } else {
                            if (customer.Number > 0) {
                                Intent in = new Intent(FindCustomerAct.this, ShowRegisterAct.class);
                                in.putExtra("newsale", customer.NewSale);
                                startActivityForResult(in, 1);
                            }
                        }
                    }
                }

                public void CallbackFailure() {
                    AndroidOperations.AppendLog("FindCustomerAct - (GoToCustomerNumber) DISCONNECT");
                    setResult(RESULT_CANCELED);
                    finish();
                }
            };

            Map<String, String> params = new HashMap<>();
            params.put("deviceid", AndroidOperations.DeviceID);
            params.put("number", number);
            params.put("establishment", establishment);

            ok.asyncGet("SelectCustomerToSale/", params, callback, FindCustomerAct.this);
        } else
            _andOP.ShowMessage(getString(R.string.SelectCustomer), getString(R.string.SelectCustomerInvalid));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER);
            finish();
        }

        if (requestCode == 1) {
            if (resultCode == RESULT_OK)
                finish();
            else if (resultCode == RESULT_CANCELED)
                finish();
            else if (resultCode == RESULT_FIRST_USER) {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        }
    }
}
