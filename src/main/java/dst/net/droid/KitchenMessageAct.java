/*
 * Lets the user write a free-text message or pick a predefined one, choose up to twelve kitchen
 * printers, and print it. On creation it first loads the predefined texts, then the printer list,
 * chaining the second request inside the first request's success callback. Accept prints the
 * message to the checked printers and, on success, sends the current order. The activity result
 * tells the caller the outcome: RESULT_OK after a good send, RESULT_FIRST_USER when the send fails
 * or is rejected, and RESULT_CANCELED on cancel or on any load or print failure. The twelve
 * checkboxes are fixed slots addressed by number through GetCheckBox.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.GenericResultInt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class KitchenMessageAct extends Activity {

    private WcfOperations _wcf;
    private Button _btnFree, _btnPred, _btnAll, _btnNothing;
    private FrameLayout _frmFree, _frmPredet;
    private ListView _lstPredefined;
    private TextView _txtText;
    private CheckBox _chk1, _chk2, _chk3, _chk4, _chk5, _chk6, _chk7, _chk8, _chk9, _chk10, _chk11, _chk12;
    /**
     * Set only once the predefined list arrives, so list clicks before then have no adapter to
     * read from.
     */
    private PredefinedListAdapter _lstAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kitchenmessage);
        _wcf = new WcfOperations();
        final Button btnAccept = findViewById(R.id.btKmAccept);
        Button btnCancel = findViewById(R.id.btKmCancel);
        _btnFree = findViewById(R.id.btKmFree);
        _btnPred = findViewById(R.id.btkmPred);
        _frmFree = findViewById(R.id.kmFrmFree);
        _frmPredet= findViewById(R.id.kmFrmPredet);
        _lstPredefined = findViewById(R.id.lstKmPred);
        _txtText = findViewById(R.id.txtKmMessage);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is always read from the text box, whichever mode is active, because
                // choosing a predefined entry copies its text there.
                final String msg= String.valueOf(_txtText.getText());
                final ArrayList<String> printers = new ArrayList<>();

                // Slots are scanned 1 to 12, and the printers are identified by the checkbox
                // label, which is the printer description, not the Value stored in the tag.
                for (int i = 1; i <=12; i++){
                    CheckBox chk = GetCheckBox(i);
                    if (chk!=null && chk.isChecked())
                        printers.add(String.valueOf(chk.getText()));
                }
                // With no printer checked, a message is shown and the activity stays open, so the
                // user can choose and press Accept again.
                if (printers.size() ==0) {
                    AndroidOperations alert = new AndroidOperations(KitchenMessageAct.this);
                    alert.ShowMessage(getString(R.string.KitchemMessageTitle), getString(R.string.SelectPrinter));
                    return;
                }
                // Printing and sending are chained, so the order is sent only after the kitchen
                // message prints.
                OkHttpStuff.CallbackResult printCallback = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String json, Object obj) {
                        // mensaje impreso y eliminar teclado
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_txtText.getWindowToken(),0);
                        OkHttpStuff.CallbackResult sendCallback = new OkHttpStuff.CallbackResult() {
                            @Override
                            public void CallbackOk(String json, Object obj) {
                                if (json ==null) {
                                    setResult(Activity.RESULT_FIRST_USER);
                                    finish();
                                    return;
                                }
                                GenericResultInt r = new Gson().fromJson(json, GenericResultInt.class);
                                // A rejected serial or a Value of -1 also clears the global
                                // Parameters.SerialOk, beyond closing this screen with
                                // RESULT_FIRST_USER.
                                if (!r.SerialIdOk || r.Value == -1) {
                                    Parameters.SerialOk = false;
                                    setResult(Activity.RESULT_FIRST_USER);
                                    finish();
                                } else {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            }

                            @Override
                            public void CallbackFailure() {
                                AndroidOperations.AppendLog("ShowRegisterAct:Constructor - DISCONNECT");
                                setResult(Activity.RESULT_FIRST_USER);
                                finish();
                            }
                        };
                        // The send is started from the UI thread, as every network follow-up in
                        // this class is.
                        KitchenMessageAct.this.runOnUiThread(() -> {
                            WcfOperations wcf = new WcfOperations();
                            wcf.wcf_MakeSend(false, true, AndroidOperations.OrderData.ApplyOfficialTip, sendCallback, KitchenMessageAct.this);
                        });
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("KitchenMessageAct:PrintKitchenMessage - DISCONNECT");
                        setResult(Activity.RESULT_CANCELED);
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_txtText.getWindowToken(),0);
                        finish();
                    }
                };
                _wcf.PrintKitchenMessage(printers, msg, printCallback, KitchenMessageAct.this);
            }
        });
        OkHttpStuff.CallbackResult predefinedListCallback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String json, Object obj) {
                // The predefined texts arrive as a JSON array of strings, and the new adapter is
                // attached on the UI thread because it changes a view.
                Type t = new TypeToken<ArrayList<String>>(){}.getType();
                ArrayList<String> texts = new Gson().fromJson(json, t);
                _lstAdapter = new PredefinedListAdapter(KitchenMessageAct.this, texts, false);
                KitchenMessageAct.this.runOnUiThread(() -> {
                    _lstPredefined.setAdapter(_lstAdapter);
                });
                // KITCHEN MESSAGES
                OkHttpStuff.CallbackResult printersCallback = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String result, Object obj) {
                        Type t = new TypeToken<List<GenericResultInt>>(){}.getType();
                        List<GenericResultInt> printers = new Gson().fromJson(result, t);
                        KitchenMessageAct.this.runOnUiThread(() -> {
                            for (int i =0 ; i < printers.size(); i++){
                                GenericResultInt printer = printers.get(i);
                                // The printer's Value picks the slot. A Value outside 1..12 falls
                                // back to slot 1, so a printer with Value 15 overwrites the first
                                // checkbox. A blank description hides its slot.
                                CheckBox chk = GetCheckBox(printer.Value);
                                chk.setChecked(false);
                                if (printer.Description.length() > 0) {
                                    chk.setText(printer.Description);
                                    chk.setTag(printer.Value);
                                }
                                else
                                    chk.setVisibility(View.INVISIBLE);
                            }
                            // Hiding goes by count, not by Value: with three printers, slots 4 to
                            // 12 are hidden, so only printers whose Value lies in 1..count remain
                            // visible.
                            for (int i = printers.size() + 1; i <= 12; i++){
                                CheckBox chk = GetCheckBox(i);
                                chk.setVisibility(View.INVISIBLE);
                            }
                            // After the printers load, the screen opens in free-text mode with the
                            // keyboard shown.
                            SetFreeText();
                        });
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("KitchenMessageAct:GetPrinters - DISCONNECT");
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                };
                KitchenMessageAct.this.runOnUiThread(() -> _wcf.GetPrinters(printersCallback, KitchenMessageAct.this));
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("KitchenMessageAct:GetPedefinedList - DISCONNECT");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        };
        _btnAll = findViewById(R.id.btKmAll);
        _btnNothing = findViewById(R.id.btKmNothing);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        _btnFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetFreeText();
            }
        });
        _btnPred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetPredetText();
            }
        });
        _btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetAll();
            }
        });
        _btnNothing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetNothing();
            }
        });
        // Picking an entry marks it in the adapter and copies its text into the message box that
        // Accept reads.
        _lstPredefined.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                _lstAdapter.setSelectedPosition(position);
                _txtText.setText(_lstAdapter.getSelectedString());
            }
        });
        // The checkbox fields must be looked up before the printer request is issued, because its
        // callback and the select-all and clear buttons use them.
        SetChecks();
        _wcf.GetPredefinedList(predefinedListCallback, KitchenMessageAct.this);
    }

    /**
     * Numbers outside 1..12 return the first checkbox rather than null.
     */
    private CheckBox GetCheckBox(int i) {
        switch (i){
            case 1: return _chk1;
            case 2: return _chk2;
            case 3: return _chk3;
            case 4: return _chk4;
            case 5: return _chk5;
            case 6: return _chk6;
            case 7: return _chk7;
            case 8: return _chk8;
            case 9: return _chk9;
            case 10: return _chk10;
            case 11: return _chk11;
            case 12: return _chk12;
        }
        return _chk1;
    }
    /**
     * Only checkboxes that are shown get checked, so slots hidden for missing or unnamed printers
     * are never selected.
     */
    private void SetAll() {
        if (_chk1.isShown())_chk1.setChecked(true);
        if (_chk2.isShown())_chk2.setChecked(true);
        if (_chk3.isShown())_chk3.setChecked(true);
        if (_chk4.isShown())_chk4.setChecked(true);
        if (_chk5.isShown())_chk5.setChecked(true);
        if (_chk6.isShown())_chk6.setChecked(true);
        if (_chk7.isShown())_chk7.setChecked(true);
        if (_chk8.isShown())_chk8.setChecked(true);
        if (_chk9.isShown())_chk9.setChecked(true);
        if (_chk10.isShown())_chk10.setChecked(true);
        if (_chk11.isShown())_chk11.setChecked(true);
        if (_chk12.isShown())_chk12.setChecked(true);
    }
    /**
     * Unlike SetAll, hidden slots are unchecked too.
     */
    private void SetNothing() {
        _chk1.setChecked(false);
        _chk2.setChecked(false);
        _chk3.setChecked(false);
        _chk4.setChecked(false);
        _chk5.setChecked(false);
        _chk6.setChecked(false);
        _chk7.setChecked(false);
        _chk8.setChecked(false);
        _chk9.setChecked(false);
        _chk10.setChecked(false);
        _chk11.setChecked(false);
        _chk12.setChecked(false);
    }
    private void SetChecks(){

        _chk1 = findViewById(R.id.chkKm1);
        _chk2 = findViewById(R.id.chkKm2);
        _chk3 = findViewById(R.id.chkKm3);
        _chk4 = findViewById(R.id.chkKm4);
        _chk5 = findViewById(R.id.chkKm5);
        _chk6 = findViewById(R.id.chkKm6);
        _chk7 = findViewById(R.id.chkKm7);
        _chk8 = findViewById(R.id.chkKm8);
        _chk9 = findViewById(R.id.chkKm9);
        _chk10 = findViewById(R.id.chkKm10);
        _chk11 = findViewById(R.id.chkKm11);
        _chk12 = findViewById(R.id.chkKm12);

    }
    /**
     * The enabled state of the free-text button marks the current mode, so calling this while
     * already in free-text mode does nothing. The mode buttons and frames are toggled together and
     * mirror SetPredetText.
     */
    private void SetFreeText() {
        if (_btnFree.isEnabled()) {
            AndroidOperations.showInputMethod(this, _txtText);
            _btnFree.setEnabled(false);
            _btnPred.setEnabled(true);
            _frmPredet.setVisibility(View.INVISIBLE);
            _frmFree.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the keyboard while the predefined list is shown. Like SetFreeText, it is a no-op when
     * this mode is already active.
     */
    private void SetPredetText() {
        if (_btnPred.isEnabled()) {
            AndroidOperations.hideInputMethod(this, _txtText);
            _btnFree.setEnabled(true);
            _btnPred.setEnabled(false);
            _frmFree.setVisibility(View.INVISIBLE);
            _frmPredet.setVisibility(View.VISIBLE);
        }
    }
}
