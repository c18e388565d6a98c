/*
 * Final payment step of a sale. The user either prints a ticket (two targets), skips the ticket,
 * or prints a packing slip. Each choice sends one server request and closes the screen with a
 * result code: RESULT_OK on success, RESULT_FIRST_USER on a null response, an invalid serial or a
 * failed request, and RESULT_CANCELED from the back button. _pressed lets only one request start
 * per screen. When directPayment is false (the room flow), the packing slip buttons are hidden,
 * and the change and currency are taken from the extras.
 */
package dst.net.droid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.sunmi.controller.ICallback;
import com.sunmi.impl.V1Printer;

import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultDouble;

import java.io.IOException;

public class ShowSelectTicketAct extends Activity  {
	private AndroidOperations _andOP;
	private boolean _directPayment;
    private double _change;
	private String _currencyCode;
	/**
	 * Set to true before the first request and not reset in this class, so later taps on any
	 * request button do nothing.
	 */
	private boolean _pressed;

	/**
	 * Empty printer callback; it is attached only so that the printer has a callback set.
	 */
	private ICallback callback;
	private V1Printer printer;
	private static String TAG = "SunmiPrinterTest";
	/**
	 * Used only for the availability checks; each request builds its own WcfOperations.
	 */
	private WcfOperations _wcf = new WcfOperations();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_andOP = new AndroidOperations(getApplicationContext());
		Bundle extras = getIntent().getExtras();
		// Defaults to true when the extra is missing, so the packing slip buttons stay visible.
		_directPayment = extras.getBoolean("directPayment", true);
		_change = 0;
		// Default currency is the first entry of Parameters.CurrencyList, so that list must not be
		// empty.
		_currencyCode = Parameters.CurrencyList.get(0).Code;
		_pressed = false;

		setContentView(R.layout.showselectticket);

		// The printer and its callback are created only when the internal printer is enabled;
		// otherwise both fields stay null.
		if (Parameters.InternalPrinter) {
			printer = new V1Printer(this);
			callback = new ICallback() {
				@Override
				public void onRunResult(boolean b) {

				}

				@Override
				public void onReturnString(String s) {

				}

				@Override
				public void onRaiseException(int i, String s) {

				}
			};
			printer.setCallback(callback);
		}



        Button ticketButton = findViewById(R.id.sptbtnTicket);
        Button ticketButton2 = findViewById(R.id.sptbtnTicket2);
        Button noTicketButton = findViewById(R.id.sptbnNoTicket);
        Button exitButton = findViewById(R.id.sptbnBack);
        Button packingSlipButton = findViewById(R.id.sptbtnPackingSlip);
        Button packingSlipButton2 = findViewById(R.id.sptbtnPackingSlip2);

        // INVISIBLE hides the packing slip buttons but keeps their layout space.
        if (!_directPayment) {
            packingSlipButton.setVisibility(View.INVISIBLE);
            packingSlipButton2.setVisibility(View.INVISIBLE);

            _change = extras.getDouble("change", 0);
            // ShowSelectRoomAct passes "change" but not "currencyCode", so that flow falls back to
            // the first currency.
            _currencyCode = extras.getString("currencyCode", Parameters.CurrencyList.get(0).Code);
        }

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        packingSlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps once any request has started.
                if (_pressed)
                    return;

                _pressed = true;

                OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String resultado, Object parameter) {
                        // A null response is handled like a failure and unwinds with
                        // RESULT_FIRST_USER.
                        if (resultado == null) {
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }

                        Gson gson = new Gson();
                        GenericResult result = gson.fromJson(resultado, GenericResult.class);

                        if (!result.SerialIdOk) {
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }

                        // The server's Description is printed locally only when the internal
                        // printer is on.
                        if (Parameters.InternalPrinter) {
                            new PrinterOperations(ShowSelectTicketAct.this)
                                    .Print(result.Description);
                        }
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("ShowSelectTicketAct - (onCreate) DISCONNECT");
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                };
                WcfOperations wcf = new WcfOperations();
                // Sends type 1000 when the internal printer is enabled, otherwise 1; the second
                // packing slip button always sends 2.
                wcf.MakePackingSlip(Parameters.InternalPrinter ? 1000 : 1, callback, ShowSelectTicketAct.this,
                        AndroidOperations.OrderData.ApplyOfficialTip);
            }
        });
        packingSlipButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_pressed)
                    return;

                _pressed = true;

                OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String resultado, Object parameter) {
                        if (resultado == null) {
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }

                        Gson gson = new Gson();
                        GenericResult result = gson.fromJson(resultado, GenericResult.class);

                        if (!result.SerialIdOk) {
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }
                        // Unlike the first packing slip button, this path never prints locally.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("ShowSelectTicketAct - (MakePackingSlip) DISCONNECT");
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                };
                WcfOperations wcf = new WcfOperations();
                wcf.MakePackingSlip(2, callback, ShowSelectTicketAct.this,
                        AndroidOperations.OrderData.ApplyOfficialTip);
            }
        });
		ticketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In online mode, availability is checked synchronously with 5000 before the tap
				// guard. A non-empty error shows a warning and stops; an IOException is only
				// logged and the payment goes ahead.
				if (!Parameters.ModeOffline)
					try {
						String error = _wcf.CheckAvailability(5000);

						if (error != null && error.length() > 0) {
							_andOP.ShowMessage(ShowSelectTicketAct.this, getString(R.string.Warning) + ":", error);
							return;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				if (_pressed)
					return;

				_pressed = true;

				OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
					@Override
					public void CallbackOk(String resultado, Object parameter) {
						if (resultado == null) {
							setResult(RESULT_FIRST_USER);
							finish();
							return;
						}

						Gson gson = new Gson();
						GenericResultDouble result = gson.fromJson(resultado, GenericResultDouble.class);

						// Success needs both a valid serial and Result equal to 1. Any other
						// reply, even one with a valid serial, clears SerialOk and unwinds.
						if (result.SerialIdOk && result.Result == 1) {
							if (Parameters.InternalPrinter) {
								new PrinterOperations(ShowSelectTicketAct.this)
										.Print(result.Description);
							}
							setResult(RESULT_OK);
							finish();
						} else {
							Parameters.SerialOk = false;
							setResult(RESULT_FIRST_USER);
							finish();
						}
					}

					@Override
					public void CallbackFailure() {
						AndroidOperations.AppendLog("ShowSelectTicketAct - (ProcessPayment) DISCONNECT");
						setResult(RESULT_FIRST_USER);
						finish();
					}
				};

				// Uses the same 1000-or-1 choice as the first packing slip button.
				int paymentType = Parameters.InternalPrinter ? 1000 : 1;

				WcfOperations wcf = new WcfOperations();
				// LineNumberRoom is the room number stored by ShowSelectRoomAct, or whatever value
				// was left there earlier.
				wcf.ProcessPayment(paymentType, _directPayment, _change, _currencyCode,
                        AndroidOperations.LineNumberRoom,
						callback, ShowSelectTicketAct.this);
			}
		});
		ticketButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Parameters.ModeOffline)
					try {
						String error = _wcf.CheckAvailability(5000);

						if (error != null && error.length() > 0) {
							_andOP.ShowMessage(ShowSelectTicketAct.this, getString(R.string.Warning) + ":", error);
							return;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				if (_pressed)
					return;

				_pressed = true;

				OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
					@Override
					public void CallbackOk(String resultado, Object parameter) {
						if (resultado == null) {
							setResult(RESULT_FIRST_USER);
							finish();
							return;
						}

						Gson gson = new Gson();
						GenericResultDouble result = gson.fromJson(resultado, GenericResultDouble.class);

						if (result.SerialIdOk && result.Result == 1) {
							setResult(RESULT_OK);
							finish();
						} else {
							Parameters.SerialOk = false;
							setResult(RESULT_FIRST_USER);
							finish();
						}
					}

					@Override
					public void CallbackFailure() {
						AndroidOperations.AppendLog("ShowSelectTicketAct - (ProcessPayment 2) DISCONNECT");
						setResult(RESULT_FIRST_USER);
						finish();
					}
				};

				WcfOperations wcf = new WcfOperations();
				// Type 2 payment; on success it closes without printing locally.
				wcf.ProcessPayment(2, _directPayment, _change, _currencyCode,
                        AndroidOperations.LineNumberRoom, callback, ShowSelectTicketAct.this);
			}
		});
        noTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Parameters.ModeOffline)
                    try {
                        String error = _wcf.CheckAvailability(5000);

                        if (error != null && error.length() > 0) {
                            _andOP.ShowMessage(ShowSelectTicketAct.this, getString(R.string.Warning) + ":", error);
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                if (_pressed)
                    return;

                _pressed = true;

                OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
                    @Override
                    public void CallbackOk(String resultado, Object parameter) {
                        if (resultado == null) {
                            setResult(RESULT_FIRST_USER);
                            finish();
                            return;
                        }

                        Gson gson = new Gson();
                        GenericResultDouble result = gson.fromJson(resultado, GenericResultDouble.class);

                        if (result.SerialIdOk && result.Result == 1) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Parameters.SerialOk = false;
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    }

                    @Override
                    public void CallbackFailure() {
                        AndroidOperations.AppendLog("ShowSelectTicketAct - (ProcessPayment 0) DISCONNECT");
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                };

                WcfOperations wcf = new WcfOperations();
                // Type 0 is the no-ticket payment. It uses the same availability check, tap guard
                // and Result == 1 rule as the ticket buttons.
                wcf.ProcessPayment(0, _directPayment, _change, _currencyCode,
                        AndroidOperations.LineNumberRoom, callback, ShowSelectTicketAct.this);
            }
        });



        // Disables only the three payment buttons; the packing slip buttons and the back button
        // stay usable.
        if (Parameters.DontAllowPays) {
            ticketButton.setEnabled(false);
            noTicketButton.setEnabled(false);
            ticketButton2.setEnabled(false);
        }

        // The weight warning is shown after the buttons are wired, using an AndroidOperations
        // built on the activity rather than on the application context.
        if (AndroidOperations.OrderData.HasWeightLinesNoSetted()) {
            AndroidOperations andOP = new AndroidOperations(this);
            andOP.ShowMessage(getString(R.string.Warning), getString(R.string.WrongWeight));
        }
	}
}
