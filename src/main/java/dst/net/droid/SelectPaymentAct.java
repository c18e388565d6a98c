/*
 * Payment-choice screen: the accept button runs a permission check and then starts the first
 * payment step, while two packing-slip buttons ask the server for a slip and close the screen with
 * a result code. A shared _pressed flag makes the accept and packing-slip buttons ignore repeated
 * taps, and only the accept button starts the timer that clears it. Results from child screens are
 * passed back up: RESULT_FIRST_USER closes this screen with the same code, and RESULT_OK for
 * request codes 1 or 5 closes it with RESULT_OK.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;

import dst.net.jsonObj.GenericResult;

public class SelectPaymentAct extends Activity {

    /**
     * Set when accept or a packing slip starts; while it is true, any later tap on those buttons
     * returns at once.
     */
    private boolean _pressed;
    private CountDownTimer _timerPressed;
    /**
     * Read from the "screenHotel" extra and passed unchanged to the first payment step.
     */
    private int _screenHotel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectpayment);

        // The launching intent must carry an extras bundle; a missing "screenHotel" key yields 0.
        Bundle extras = getIntent().getExtras();
        _screenHotel = extras.getInt("screenHotel", 0);

        Button btnBack = findViewById(R.id.spaybtnBack);
        Button btnAccept = findViewById(R.id.spaybtnAccept);
        Button btnPackingSlip = findViewById(R.id.spaybtnPackingSlip);
        Button btnPackingSlip2 = findViewById(R.id.spaybtnPackingSlip2);

        _pressed = false;
        // Re-enables the accept button two seconds after it was pressed
        _timerPressed = new CountDownTimer(2000, 500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                _pressed = false;
            }
        };


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_pressed)
                    return;

                // The flag is set before MakePay so that a second tap within two seconds cannot
                // start a second payment step.
                _pressed = true;
                _timerPressed.start();

                MakePay();
            }
        });

        btnPackingSlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int Qty;
                // The slip quantity sent to the server is 1000 when the internal printer is
                // configured and 1 otherwise; the second button always sends 2.
                if (Parameters.InternalPrinter)
                    Qty = 1000;
                else
                    Qty = 1;
                MakePackingSlip(Qty);
            }
        });

        btnPackingSlip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakePackingSlip(2);
            }
        });

        // Only the accept button is disabled, so packing slips can still be made.
        if (Parameters.DontAllowPays)
            btnAccept.setEnabled(false);

        // This only shows a warning; the screen still allows payment while weight lines are not
        // set.
        if (AndroidOperations.OrderData.HasWeightLinesNoSetted()) {
            AndroidOperations andOper = new AndroidOperations(this);
            andOper.ShowMessage(getString(R.string.Warning), getString(R.string.WrongWeight));
        }
    }

    private void MakePay() {

        // The payment step runs only on Ok; NotOk does nothing, and _pressed is then cleared by
        // the timer.
        AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                AndroidOperations andOper = new AndroidOperations(SelectPaymentAct.this);
                andOper.MakeActionPaymentStep1(SelectPaymentAct.this, null, _screenHotel);
            }

            @Override
            public void NotOk() {

            }
        }, TypePermissions.PER_MAKE_PAY);


    }


    private void MakePackingSlip(int Qty) {

        // Shares the guard with accept, but this path sets the flag without starting the timer;
        // each callback below finishes the activity.
        if (_pressed)
            return;

        _pressed = true;

        OkHttpStuff.CallbackResult callbackMakePackingSlip = new OkHttpStuff.CallbackResult() {
            public void CallbackOk(String data, Object extraData) {

                // A null reply, a failed serial check and a network failure all close the screen
                // with RESULT_FIRST_USER, the same code this screen passes upward in
                // onActivityResult.
                if (data == null) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }

                Gson gson = new Gson();
                GenericResult gr = gson.fromJson(data, GenericResult.class);

                if (!gr.SerialIdOk) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                    return;
                }

                // With the internal printer configured, a non-null Description from the server is
                // printed locally; in every case that reaches here the screen closes with
                // RESULT_OK.
                if (Parameters.InternalPrinter) {
                    if (gr.Description != null) {
                        PrinterOperations PrintOper = new PrinterOperations(SelectPaymentAct.this);
                        PrintOper.Print(gr.Description);
                    }
                }

                setResult(RESULT_OK);
                finish();
            }

            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectPaymentAct - (MakePackingSlip) DISCONNECT");
                setResult(RESULT_FIRST_USER);
                finish();
            }
        };

        WcfOperations WcfOper = new WcfOperations();
        WcfOper.MakePackingSlip(Qty, callbackMakePackingSlip, this, AndroidOperations.OrderData.ApplyOfficialTip);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Checked before the request code so that an unwind from any child screen also closes this
        // one.
        if (resultCode == RESULT_FIRST_USER) {

            AndroidOperations.AppendLog("BackToMain FROM:" + SelectPaymentAct.this.toString());
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }

        // Request codes 1 and 5 behave alike: only RESULT_OK closes this screen, and any other
        // result keeps it open for another choice.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }

        } else if (requestCode == 5) {

            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }

        } else if (requestCode == 1011) {

            // Request code 1011 completes a pending permission check by calling the callback
            // stored in AndroidOperations; for MakePay, Ok starts the payment step.
            if (resultCode == RESULT_OK) {
                AndroidOperations.PermissionResultCallBack.Ok();

            } else {
                AndroidOperations.PermissionResultCallBack.NotOk();
            }
        }
    }
}
