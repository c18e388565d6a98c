/*
 * Lists the usual customers fetched from the server and lets the user narrow them by pairs of
 * initial letters. Accept stores the chosen customer in static AndroidOperations fields and asks
 * the server to select it for a sale. With caller 0 the register screen opens next. With caller 1
 * the lines in AndroidOperations.itemsSelected are transferred to that customer:
 * MakeTransfer_Step1 starts the transfer and CheckTransferResult chooses a password prompt, a
 * confirmation dialog, Step2, Step4 or finishing. RESULT_FIRST_USER is passed up the activity
 * chain to unwind after disconnects, a failed serial check or parse errors.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.Customer;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.TableTransfer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectCustomerAct extends Activity {

    private int _caller; // 0 - From main / 1 - From Transfer
    private ListView _lvCustomers;
    /**
     * Replaced on every full load or letter filter; Accept reads the row it should use from this
     * adapter's selected position.
     */
    private CustomerAdapter _customerAdapter;
    /**
     * Full list from the last server load, kept so the letter buttons can filter locally; it stays
     * null until the first load callback runs.
     */
    private List<Customer> _lstCustomers;
    private AndroidOperations _andOP;
    private Customer _customer;
    /**
     * Set only when caller is 1. Step2 and Step4 serialize it as the "lines" parameter.
     */
    private ArrayList<FreezeSalesOrderLine> _items;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        _andOP = new AndroidOperations(this);

        Bundle extras = getIntent().getExtras();
        // A missing "caller" key defaults to 0, the non-transfer path.
        _caller = extras.getInt("caller", 0);

        // This is the same list object as the static selection, so the transfer steps send the
        // lines picked before this screen opened.
        if (_caller ==1) //Transfer
            _items = AndroidOperations.itemsSelected;

        setContentView(R.layout.selectcustomer);

        final Button btnAccept = findViewById(R.id.btnAccept);
        Button btnBack = findViewById(R.id.btnBack);
        Button btnFind = findViewById(R.id.btnFind);

        Button btnAZ = findViewById(R.id.btnAZ);
        final Button btnAB = findViewById(R.id.btnAB);
        Button btnCD = findViewById(R.id.btnCD);
        Button btnEF = findViewById(R.id.btnEF);
        Button btnGH = findViewById(R.id.btnGH);
        Button btnIJ = findViewById(R.id.btnIJ);
        Button btnKL = findViewById(R.id.btnKL);
        Button btnMN = findViewById(R.id.btnMN);
        Button btnOP = findViewById(R.id.btnOP);
        Button btnQR = findViewById(R.id.btnQR);
        Button btnST = findViewById(R.id.btnST);
        Button btnUV = findViewById(R.id.btnUV);
        Button btnWX = findViewById(R.id.btnWX);
        Button btnYZ = findViewById(R.id.btnYZ);

        _lvCustomers = findViewById(R.id.lstCustomers);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null adapter means no load has finished yet, so nothing can be accepted.
                if (_customerAdapter != null && _lvCustomers.getItemAtPosition(_customerAdapter.getPosition()) != null) {
                    _customer = (Customer) _lvCustomers.getItemAtPosition(_customerAdapter.getPosition());
                    AndroidOperations.CurrentCustomer = _customer.Number;
                    // The table is reset to 0 because a customer sale is not tied to a table; the
                    // transfer steps also send destTable 0.
                    AndroidOperations.CurrentTable = 0;
                    AndroidOperations.CurrentCustomerEstablishment = _customer.Establishment;
                    AndroidOperations.CurrentCustomerName = _customer.Description;
                    AndroidOperations.CurrentCustomerTariff= _customer.Tariff;
                    // Number and establishment go to the server as strings; String.valueOf of an
                    // int never yields an empty string.
                    GoToCustomerNumber(String.valueOf(_customer.Number),String.valueOf(_customer.Establishment));
                }
                else{
                    _andOP.ShowMessage(getString(R.string.Customers),getString(R.string.SelectCustomerInvalid));
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back reports CANCELED rather than FIRST_USER, so the caller does not unwind
                // further.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        btnFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent findCustomer = new Intent(SelectCustomerAct.this,FindCustomerAct.class);
                // Request code 1 is shared with the register screen, and onActivityResult handles
                // both in the same branch.
                startActivityForResult(findCustomer,1);
            }
        });


        btnAZ.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // The A–Z button fetches from the server again instead of reusing the cached list,
               // so it also refreshes the data.
               LoadAllCustomers();
            }
        });

        btnAB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each pair button keeps customers whose description starts with either letter;
                // see LoadFilteredCustomers.
                LoadFilteredCustomers('A','B');
            }
        });
        btnCD.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('C','D');
            }
        });
        btnEF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('E','F');
            }
        });
        btnGH.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('G','H');
            }
        });
        btnIJ.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('I','J');
            }
        });
        btnKL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('K','L');
            }
        });
        btnMN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('M','N');
            }
        });
        btnOP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('O','P');
            }
        });
        btnQR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('Q','R');
            }
        });
        btnST.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('S','T');
            }
        });
        btnUV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('U','V');
            }
        });
        btnWX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('W','X');
            }
        });
        btnYZ.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoadFilteredCustomers('Y','Z');
            }
        });

        // Initial fetch; the letter buttons do nothing until this callback has filled
        // _lstCustomers.
        LoadAllCustomers();
    }

    private void LoadAllCustomers(){
        // The callback may run off the UI thread, so only the ListView calls are posted with
        // runOnUiThread.
        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult(){
            @Override
            public void CallbackOk(String data, Object o) {
                Type customerListType = new TypeToken<List<Customer>>(){}.getType();
                _lstCustomers = new Gson().fromJson(data, customerListType);
                // The parsed list is copied into a fresh ArrayList, which is the type handed to
                // CustomerAdapter.
                ArrayList<Customer> customers = new ArrayList<Customer>();
                for (int i = 0; i < _lstCustomers.size(); i++) {
                    customers.add(_lstCustomers.get(i));
                }

                _customerAdapter = new CustomerAdapter(SelectCustomerAct.this, customers);
                runOnUiThread(()->{
                    _lvCustomers.setAdapter(_customerAdapter);
                    if (_customerAdapter.getCount() > 0) {
                        // Preselecting row 0 lets Accept work without a tap when the list is not
                        // empty.
                        _customerAdapter.setSelectedPosition(0);
                        _lvCustomers.setSelection(0);
                        _lvCustomers.buildDrawingCache();
                    }
                });
            }

            @Override
            public void CallbackFailure() {
                // A failed load closes the screen with CANCELED, so the caller does not unwind
                // further.
                AndroidOperations.AppendLog("SelectCustomerAct - (GetUsualCustomersList) DISCONNECT");
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        WcfOperations wcfOp = new WcfOperations();
        wcfOp.GetUsualCustomersList(callback,SelectCustomerAct.this);
    }
    private void LoadFilteredCustomers(char letterFrom,char letterTo)
    {
        // Filtering works only on the cached list, so before the first load this returns without
        // touching the view.
        if (_lstCustomers == null)
            return;
        ArrayList<Customer> customers = new ArrayList<Customer>();
        for (int i = 0; i < _lstCustomers.size(); i++)
        {
            // Only the upper-cased first character is compared. For the pair C/D, "dupont" gives
            // 'D' and is kept, while "Émile" gives 'É' and matches no pair, so it shows only under
            // A–Z.
            char c = _lstCustomers.get(i).Description.toUpperCase().charAt(0);
            if (letterFrom == c || letterTo == c)
                customers.add(_lstCustomers.get(i));
        }

        // This runs from a button click on the UI thread, so the adapter is set directly, without
        // runOnUiThread.
        _customerAdapter = new CustomerAdapter(this,customers);
        _lvCustomers.setAdapter(_customerAdapter);
        if (_customerAdapter.getCount() > 0)
        {
            _customerAdapter.setSelectedPosition(0);
            _lvCustomers.setSelection(0);
            _lvCustomers.buildDrawingCache();
        }
    }
    private void GoToCustomerNumber(String number,String establishment) {
        if (number.length() > 0) {
            String path = "SelectCustomerToSale/";
            OkHttpStuff httpCli = new OkHttpStuff(Parameters.WcfUrl);
            Map<String, String> params = new HashMap<String, String>();
            // The server identifies the terminal by deviceid and the customer by number plus
            // establishment.
            params.put("deviceid", AndroidOperations.DeviceID);
            params.put("number", number);
            params.put("establishment", establishment);

            OkHttpStuff.CallbackResult callbackResult = new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String result, Object o) {
                    // A null body is handled like a lost session: the whole chain unwinds with
                    // FIRST_USER.
                    if (result == null) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                    else
                    {
                        Customer customer = new Gson().fromJson(result, Customer.class);
                        // A failed serial check also clears the global Parameters.SerialOk flag
                        // before unwinding.
                        if (!customer.SerialIdOk) {
                            Parameters.SerialOk = false;
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                        else if (customer.Number > 0)
                        {
                            if (_caller==0){
                                Intent goToAct = new Intent(SelectCustomerAct.this,ShowRegisterAct.class);
                                // The server's NewSale flag is forwarded so the register screen
                                // knows whether the sale is new.
                                goToAct.putExtra("newsale", customer.NewSale);
                                startActivityForResult(goToAct,1);

                            }else if (_caller==1){
                                // In offline mode the pending order is sent first with
                                // wcf_MakeSend, and the transfer starts only from that call's
                                // success callback.
                                if (Parameters.ModeOffline) {
                                    OkHttpStuff.CallbackResult callbackResult = new OkHttpStuff.CallbackResult() {
                                        @Override
                                        public void CallbackOk(String s, Object o) {
                                            runOnUiThread(() -> {MakeTransfer_Step1();});
                                        }

                                        @Override
                                        public void CallbackFailure() {
                                            AndroidOperations.AppendLog("SelectCustomerAct:GoToCustomerNumber - DISCONNECT");
                                            setResult(RESULT_FIRST_USER);
                                            finish();
                                        }
                                    };
                                    // The send is started on the UI thread because this callback
                                    // may arrive on another thread.
                                    runOnUiThread(() -> {
                                        WcfOperations wcfOp = new WcfOperations();
                                        wcfOp.wcf_MakeSend(false, false, AndroidOperations.OrderData.ApplyOfficialTip, callbackResult, SelectCustomerAct.this);
                                    });
                                }
                                else
                                {
                                    runOnUiThread(() -> {
                                        MakeTransfer_Step1();
                                    });
                                }
                            }
                        }
                    }
                }
                @Override
                public void CallbackFailure() {
                    AndroidOperations.AppendLog("SelectCustomerAct - (GoToCustomerNumber) DISCONNECT");
                    setResult(RESULT_CANCELED);
                    finish();
                }
            };
            // asyncGet returns immediately, and all follow-up work happens in the callbacks above.
            httpCli.asyncGet(path, params, callbackResult, SelectCustomerAct.this);
        }
        else
        {
            _andOP.ShowMessage(getString(R.string.SelectCustomer),getString(R.string.SelectCustomerInvalid));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child that returns FIRST_USER unwinds this screen too. Execution continues after
        // finish(), so the request-code checks below are still evaluated.
        if (resultCode==RESULT_FIRST_USER){
            AndroidOperations.AppendLog("BackToMain FROM:" + this.toString());
            setResult(RESULT_FIRST_USER);
            finish();
        }
        if (requestCode==1) {
            if (resultCode==RESULT_OK){
                // A normal return from the register or find screen reloads the list so it reflects
                // server changes.
                LoadAllCustomers();
            }
            else if (resultCode==RESULT_CANCELED){
                // When the child was cancelled, the table lock is released on the server. A reply
                // with a failed serial check, or no reply, unwinds with FIRST_USER.
                OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult(){
                    @Override
                    public void CallbackOk(String data, Object o) {
                        Customer customer = new Gson().fromJson(data, Customer.class);
                        if (!customer.SerialIdOk) {
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("SelectCustomerAct - (onActivityResult Canceled) DISCONNECT");
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                };
                WcfOperations wcfOp = new WcfOperations();
                wcfOp.FreeTableLock(callback,SelectCustomerAct.this);
            }
            else if (resultCode==RESULT_FIRST_USER){
                setResult(RESULT_FIRST_USER);
                finish();
                return;
            }
        }

        if (requestCode==2){
            // Request code 2 only triggers a reload.
            LoadAllCustomers();
        }

        if (requestCode == 3){
            // Request 3 is the password screen started by CheckPermission. The transfer continues
            // only if it returns OK with action 1, the action value CheckPermission put in the
            // intent.
            if (resultCode == RESULT_OK && data.getExtras().getInt("action",0) == 1)
                CheckDestHasLinesAndContinueStep2();
        }
    }

    //region MakeTransfer
    private void MakeTransfer_Step1(){

        try {
            // The reply decides what follows: null unwinds, Result -1 shows the server's
            // description and stops, and anything else goes to CheckTransferResult.
            OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult(){
                @Override
                public void CallbackOk(String data, Object o) {
                    if (data == null) {
                        AndroidOperations.AppendLog("Restarting from MakeTransfer Step1");
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                    else{
                        // Parsing and dialogs are posted to the UI thread because
                        // CheckTransferResult may open dialogs or activities.
                        runOnUiThread(()-> {
                            try {
                                TableTransfer t = new Gson().fromJson(data, TableTransfer.class);
                               if (t.Result == -1){
                               _andOP = new AndroidOperations(SelectCustomerAct.this);
                               _andOP.ShowMessage(getString(R.string.AskTableChange),t.Description);
                               }
                                else
                                    CheckTransferResult(t);
                            } catch (Exception e) {
                                AndroidOperations.AppendLog("MakeTransfer Step1:" + e.getMessage());
                                setResult(RESULT_FIRST_USER);
                                finish();
                            }
                        });
                    }
                }
                @Override
                public void CallbackFailure() {
                    AndroidOperations.AppendLog("SelectCustomerAct - (MakeTransfer_Step1) DISCONNECT");
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            };
            WcfOperations wcfOp = new WcfOperations();
            // The first step sends table 0 and member count 0 with the static selection and
            // current customer; the server decides whether permission or confirmation is needed.
            wcfOp.MakeTransfer(0, 0,AndroidOperations.itemsSelected, AndroidOperations.CurrentCustomer,AndroidOperations.CurrentCustomerEstablishment,callback,SelectCustomerAct.this);
        } catch (Exception e) {
            // This catch covers only exceptions thrown while the request is built and dispatched,
            // not errors inside the callback.
            _andOP.ShowMessage(getString(R.string.AskTableChangeDest),getString(R.string.AskTableChangeDestInvalid));
            }
    }
    /**
     * Confirmed continuation of the transfer. It blocks on syncGet and then hands the server reply
     * back to CheckTransferResult for the next decision.
     */
    private void MakeTransfer_Step2() {
        OkHttpStuff httpCli = new OkHttpStuff(Parameters.WcfUrl);
        String path = "MakeTransferStep2/";
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceid", AndroidOperations.DeviceID);
        params.put("destTable", String.valueOf(0));
        params.put("desTableMembers", String.valueOf(0));
        params.put("customer", String.valueOf(AndroidOperations.CurrentCustomer));
        params.put("customerEstablishment", String.valueOf(AndroidOperations.CurrentCustomerEstablishment));
        Gson g = new Gson();
        // An empty or absent selection is sent as an empty "lines" string, not as a JSON array.
        if (_items != null && !_items.isEmpty())
            params.put("lines", g.toJson(_items));
        else
            params.put("lines", "");
        try {
            String result = httpCli.syncGet(path, params);
            if (result == null || result.equals("")) {
                AndroidOperations.AppendLog("Restarting from MakeTransfer Step2");
                setResult(RESULT_FIRST_USER);
                finish();
            }
            TableTransfer t = new Gson().fromJson(result, TableTransfer.class);
            // Unlike Step1, a -1 reply shows the message and still passes through
            // CheckTransferResult.
            if (t.Result == -1){
                _andOP = new AndroidOperations(SelectCustomerAct.this);
                _andOP.ShowMessage(getString(R.string.AskTableChange),t.Description);
            }
            CheckTransferResult(t);
        } catch (Exception e) {
            AndroidOperations.AppendLog("MakeTransfer Step2:" + e.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }
    /**
     * Same request shape as Step2, but it sends "suborder" 0 in place of a member count. It is
     * reached only after the user accepts the tariff-difference question.
     */
    private void MakeTransfer_Step4() {
        OkHttpStuff httpCli = new OkHttpStuff(Parameters.WcfUrl);
        String path = "MakeTransferStep4/";
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceid", AndroidOperations.DeviceID);
        params.put("destTable", String.valueOf(0));
        params.put("suborder", String.valueOf(0));
        params.put("customer", String.valueOf(AndroidOperations.CurrentCustomer));
        params.put("customerEstablishment", String.valueOf(AndroidOperations.CurrentCustomerEstablishment));
        Gson g = new Gson();
        if (_items != null && !_items.isEmpty())
            params.put("lines", g.toJson(_items));
        else
            params.put("lines", "");
        try {
            String result = httpCli.syncGet(path, params);
            // Any parse or network exception is logged and unwinds with FIRST_USER.
            TableTransfer t = new Gson().fromJson(result, TableTransfer.class);
            if (t.Result == -1){
                _andOP = new AndroidOperations(SelectCustomerAct.this);
                _andOP.ShowMessage(getString(R.string.AskTableChange),t.Description);
            }
            CheckTransferResult(t);
        } catch (Exception e) {
            AndroidOperations.AppendLog("MakeTransfer Step4:" + e.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }
    /**
     * Returns 0 when the password screen was started, so the caller must wait for onActivityResult
     * request 3. Otherwise it returns the server's 1 (allowed) or -1 (denied).
     */
    public int CheckPermission(TableTransfer t,int action)
    {
        // Any result other than 1 or -1 asks for the access password
        if (t.Result != 1 && t.Result != -1){
            Intent goToAct = new Intent(SelectCustomerAct.this,RequestAccessPasswordAct.class);
            // The server's Description is passed to the password screen under the "password" key.
            goToAct.putExtra("password",t.Description);
            goToAct.putExtra("action",action);
            startActivityForResult(goToAct,3);
            return 0;
        }
        return t.Result;
    }
    private void CheckDestHasLinesAndContinueStep2() {
        // Yes runs Step2. No closes the dialog and leaves the transfer unfinished, with the screen
        // still open.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        MakeTransfer_Step2();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_dialog_icon);
        // The dialog cannot be dismissed with Back, so the user must choose Yes or No.
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.AskTableChangeDestLines))
                .setPositiveButton(getString(R.string.Yes), dialogClickListener)
                .setNegativeButton(getString(R.string.No), dialogClickListener).show();
    }
    /**
     * Decides the next transfer action from the server's flags, checked in this order: destination
     * lines without a permission check, then a permission check, then tariff difference or
     * success.
     */
    private void CheckTransferResult(TableTransfer t)
    {
        // The destination already has lines and no password is needed, so confirmation alone gates
        // Step2.
        if (t.DestHasLines && !t.CheckPermission) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                                    MakeTransfer_Step2();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
             new AlertDialog.Builder(this)
                    .setMessage(R.string.AskTableChangeDestLines)
                    .setPositiveButton(R.string.Yes, dialogClickListener)
                    .setNegativeButton(R.string.No, dialogClickListener)
                    .setCancelable(false)
                    .show();
        } else if (t.CheckPermission) {
            // Action 1 marks the continuation that onActivityResult resumes with
            // CheckDestHasLinesAndContinueStep2 after a successful password.
            int flag = CheckPermission(t,1);
            if (flag != -1){
                // A flag of 0 means the password screen is open, so nothing more happens here.
                if (flag == 1){
                    if (t.DestHasLines)
                        CheckDestHasLinesAndContinueStep2();
                    else
                        MakeTransfer_Step2();
                }
            }
            else{
                // Access denied: the server refused the transfer, and the user is told so.
                _andOP = new AndroidOperations(getApplicationContext());
                _andOP.ShowMessage(getString(R.string.AskTableChange),getString(R.string.AccessDenied));
            }
        }
        else {
            // When the server reports a suborder, none of these branches runs and the screen stays
            // open.
            if (!t.HasSubOrder) {
                // A different tariff needs explicit consent before Step4 applies the transfer.
                if (t.DiffTariff) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    MakeTransfer_Step4();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    new AlertDialog.Builder(this)
                            .setMessage(R.string.AskTableChangeTariff)
                            .setPositiveButton(R.string.Yes, dialogClickListener)
                            .setNegativeButton(R.string.No, dialogClickListener)
                            .setCancelable(false)
                            .show();
                }
                else if (t.Result == 1) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }
    //endregion MakeTransfer
}
