/*
 * Collects one or more payment lines against an order total and keeps a running paid amount and
 * remaining change, with each line converted to the base amount by its currency rate. onCreate
 * reads the total and the hotel flag from the intent, but only portrait mode builds the working
 * screen. That mode first clears the order's payments on the server, and only after that succeeds
 * does it wire the buttons and load the payment methods. Tapping a method adds a line, using the
 * typed amount or the remaining change, and sends it to the server. Accept checks that the lines
 * cover the total and then opens a room or ticket selection screen, whose RESULT_OK closes this
 * one; server failures, empty replies or a false SerialIdOk end the activity with
 * RESULT_FIRST_USER.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.Currencies;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.PayLine;
import dst.net.jsonObj.PaymentMethodLine;
import dst.net.tools.ActionItem;
import dst.net.tools.QuickAction;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShowPayment extends Activity {

	/**
	 * Order total in the base unit, the one labelled with the first currency's symbol. Each line's
	 * PayAmount times PayCurrencyRate is compared against it.
	 */
	private double _orderTotal;
	/**
	 * Amount still owed in base units, equal to _orderTotal minus the converted sum of the lines.
	 * It is negative when overpaid, starts equal to the total, and is rewritten by UpdateAmounts.
	 */
	private double _changeAmount;
	/**
	 * Code of the method last tapped in the list; AddPay uses it both for the new line and for its
	 * table row label.
	 */
	private String _currentSelMethod;
	/**
	 * ChargeToRoom flag of the last tapped method; AcceptPay uses it to choose between the room
	 * and ticket screens.
	 */
	private boolean _chargeToRoom;
	/**
	 * Currency given to new lines. It stays null until the first server clear succeeds, and is
	 * later changed by pickers 2 and 3 and reset by Remove.
	 */
	private Currencies _currency;

	private TableLayout _tablePays;
	private EditText _txtAmount;
	private TextView _lblTotalPayed;
	private TextView _lblChange;
	private TextView _lblOrderTotal;
	private Button _btnAccept;
	private Button _btnCancel;
	private Button _btnRemove;
	private Button _btnCur1;
	private Button _btnCur2;
	private Button _btnCur3;
	/**
	 * Hotel flag from the intent; 0 sends charge-to-room payments to room selection, any other
	 * value sends them to ticket selection.
	 */
	private int _screenHotel;

	/**
	 * Debounce flag shared by Cancel and Accept. It is set on a press and cleared by _timerPressed
	 * two seconds later, so repeated taps in that window are ignored.
	 */
	private boolean _pressed;
	private CountDownTimer _timerPressed;
	private AndroidOperations _andOP;

	private ListView _listView;
	private PayMethodsAdapter _adapter;

	/**
	 * Lines added on this screen, in order; UpdateAmounts and AcceptPay both sum this list.
	 */
	private ArrayList<PayLine> _tableDataPays;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		_orderTotal = extras.getDouble("orderTotal",0);
		_screenHotel = extras.getInt("screenHotel",0);
		// Nothing is paid yet, so the whole total is still owed.
		_changeAmount = _orderTotal;

		_pressed = false;
		// Only onFinish matters, after 2000 ms; the 500 ms ticks do nothing.
		_timerPressed = new CountDownTimer(2000, 500) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				_pressed = false;
			}
		};

		setContentView(R.layout.showpayment);
		// Check if we are in LandScape.
		Configuration config = getResources().getConfiguration();
		// Landscape only writes the total. The portrait fields stay unset, which is why onResume
		// checks _txtAmount for null.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SetLandscapeMode();
		} else {
			SetPortraitMode();
		}
	}

	private void SetLandscapeMode() {
		TextView txtTotal = findViewById(R.id.paytxtTotal);
		txtTotal.setText(Parameters.CurrencyList.get(0).AbbrSymbol+" "+Parameters.MoneyFormatNoSymbol.format(_orderTotal));
	}

	private void SetPortraitMode() {

		_lblOrderTotal = findViewById(R.id.paytxtTotal);
		_tablePays = findViewById(R.id.payTablePays);
		_txtAmount = findViewById(R.id.payaskTxtPay);
		_lblChange = findViewById(R.id.paytxtCHANGE1);
		_lblTotalPayed = findViewById(R.id.paytxtPAYS1);
		_btnAccept = findViewById(R.id.payBtnAccept);
		_btnCancel = findViewById(R.id.payBtnCancel);
		_btnRemove = findViewById(R.id.payBtnRemove);
		_btnCur1 = findViewById(R.id.regtxtCur1);
		_btnCur2 = findViewById(R.id.regtxtCur2);
		_btnCur3 = findViewById(R.id.regtxtCur3);
		_listView = findViewById(R.id.payMethodlistView);
		_tableDataPays = new ArrayList<PayLine>();

		_tableDataPays.clear();

		final QuickAction quickAction1 = new QuickAction(ShowPayment.this, LinearLayout.VERTICAL);
		final QuickAction quickAction2 = new QuickAction(ShowPayment.this, LinearLayout.VERTICAL);
		final QuickAction quickAction3 = new QuickAction(ShowPayment.this, LinearLayout.VERTICAL);
		// One ActionItem per currency, with ids starting at 1. The three pickers share the same
		// items, so the pos of a click is also the index into CurrencyList.
		final ActionItem[] currencyItem = new ActionItem[Parameters.CurrencyList
				.size()];

		int count = 0;
		for (Currencies cur : Parameters.CurrencyList) {
			currencyItem[count] = new ActionItem(count + 1, cur.Code, null);
			quickAction1.addActionItem(currencyItem[count]);
			quickAction2.addActionItem(currencyItem[count]);
			quickAction3.addActionItem(currencyItem[count]);
			count++;
		}

		// With one currency the pickers are hidden; otherwise all three start on the first code.
		if (Parameters.CurrencyList.size() > 1) {
			_btnCur1.setText(currencyItem[0].getTitle());
			_btnCur2.setText(currencyItem[0].getTitle());
			_btnCur3.setText(currencyItem[0].getTitle());
		} else {
			_btnCur1.setVisibility(View.GONE);
			_btnCur2.setVisibility(View.GONE);
			_btnCur3.setVisibility(View.GONE);
		}

		AndroidOperations.hideInputMethod(this, _txtAmount);
		// Every listener is registered only inside this success callback, so the buttons and list
		// are inert until the server clear succeeds. A failed clear finishes the activity instead.
		Wcf_ClearPays(new AndroidOperations.ResultInterface() {
			@Override
			public void ResultOk() {
				if (quickAction1 != null) {
					quickAction1
							.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
								@Override
								public void onItemClick(QuickAction source,
										int pos, int actionId) {
									// Item clicked
									SetCurrency(1, pos);
									// Picker 1 only changes how the order total is displayed; the
									// payment currency is untouched.
									_btnCur1.setText(currencyItem[pos]
											.getTitle());
								}
							});
					quickAction1
							.setOnDismissListener(new QuickAction.OnDismissListener() {
								@Override
								public void onDismiss() {
								}
							});
				}
				if (quickAction2 != null) {
					quickAction2
							.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
								@Override
								public void onItemClick(QuickAction source,
										int pos, int actionId) {
									// Item clicked
									SetCurrency(2, pos);
									_btnCur2.setText(currencyItem[pos]
											.getTitle());
								}
							});
					quickAction2
							.setOnDismissListener(new QuickAction.OnDismissListener() {
								@Override
								public void onDismiss() {
								}
							});
				}

				if (quickAction3 != null) {
					quickAction3
							.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
								@Override
								public void onItemClick(QuickAction source,
										int pos, int actionId) {
									// Item clicked
									SetCurrency(3, pos);
									_btnCur3.setText(currencyItem[pos]
											.getTitle());
								}
							});
					quickAction3
							.setOnDismissListener(new QuickAction.OnDismissListener() {
								@Override
								public void onDismiss() {
								}
							});
				}

				if (_btnCancel != null) {
					_btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (_pressed)
								return;
							_pressed = true;
							_timerPressed.start();
							setResult(RESULT_CANCELED);
							finish();
						}
					});
				}

				if (_btnRemove != null) {
					_btnRemove.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Remove clears lines both on screen and on the server and puts the
							// pickers and the payment currency back on the first currency.
							_currency = Parameters.CurrencyList.get(0);
							_btnCur1.setText(Parameters.CurrencyList.get(0).Code);
							_btnCur2.setText(Parameters.CurrencyList.get(0).Code);
							_btnCur3.setText(Parameters.CurrencyList.get(0).Code);
							_tableDataPays.clear();
							_tablePays.removeAllViews();
							_tablePays.removeAllViewsInLayout();
							// With the list now empty, this shows paid as 0 and change as the full
							// total, and resets _changeAmount.
							UpdateAmounts();
							_lblOrderTotal.setText(Parameters.CurrencyList.get(0).AbbrSymbol+" "+ Parameters.MoneyFormatNoSymbol.format(_orderTotal));
							// Passing null avoids registering the listeners and loading the method
							// list a second time.
							Wcf_ClearPays(null);
						}
					});
				}

				if (_btnAccept != null) {
					_btnAccept.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AcceptPay();
						}
					});
				}

				if (_btnCur1 != null) {
					_btnCur1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							quickAction1.show(v);
							quickAction1.setAnimStyle(4);
						}
					});
				}

				if (_btnCur2 != null) {
					_btnCur2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							quickAction2.show(v);
							quickAction2.setAnimStyle(4);
						}
					});
				}

				if (_btnCur3 != null) {
					_btnCur3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							quickAction3.show(v);
							quickAction3.setAnimStyle(4);
						}
					});
				}
				// Posted to the UI thread because PrepareDataForm writes to a view from inside a
				// server callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
							PrepareDataForm();
					}
				});

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_txtAmount != null)
			AndroidOperations.hideInputMethod(this, _txtAmount);
	}

	private void Wcf_ClearPays(final AndroidOperations.ResultInterface resultFunc) {
		OkHttpStuff.CallbackResult callb = new OkHttpStuff.CallbackResult() {
			@Override
			public void CallbackOk(String data, Object extraData) {
				if (data == null) {
					setResult(RESULT_FIRST_USER);
					finish();
				} else {

					Gson gson = new Gson();
					GenericResult res = gson.fromJson(data, GenericResult.class);
					// A false SerialIdOk is handled the same as a lost connection.
					if (!res.SerialIdOk) {
						setResult(RESULT_FIRST_USER);
						finish();
					} else {
						// Only the first load passes a callback, and only it resets the payment
						// currency to the first entry here. Remove passes null and resets it
						// itself.
						if (resultFunc != null) {
							_currency = Parameters.CurrencyList.get(0);
							resultFunc.ResultOk();
						}
					}
				}
			}

			@Override
			public void CallbackFailure() {
				AndroidOperations.AppendLog("ShowPayment - (ClearPays) DISCONNECT");
				setResult(RESULT_FIRST_USER);
				finish();
			}
		};
		WcfOperations wcf = new WcfOperations();
		wcf.ClearPays(callb,this);
	}

	private void AcceptPay() {

		// If Cancel or Accept was pressed in the last two seconds, this call does nothing.
		if (_pressed)
			return;
		_pressed = true;
		_timerPressed.start();

		// Counts only positive amounts, converted with the currency rate as UpdateAmounts does.
		if (_tableDataPays.size() > 0) {
			double totalPayed = 0;
			for (PayLine payLine : _tableDataPays) {
				double amount = payLine.PayAmount * payLine.PayCurrencyRate;
				if (amount > 0)
					totalPayed += amount;
			}

			// For example, with a total of 50 and lines of 20 at rate 1 and 10 at rate 2, the sum
			// is 40, so the not-enough message is shown.
			if (totalPayed < _orderTotal) {
				_andOP = new AndroidOperations(ShowPayment.this);
				_andOP.ShowMessage(
						getString(R.string.ShowPayment),
						getString(R.string.ShowPaymentNoEnought));
			} else {
				if (_chargeToRoom) {
					if (_screenHotel==0) {
						// SHOW SELECT ROOMS
						Intent i = new Intent(ShowPayment.this,
								ShowSelectRoomAct.class);
						// The room screen receives a fixed screenHotel of 1 and no currency code,
						// unlike the ticket screens.
						i.putExtra("directPayment", false);
						i.putExtra("orderTotal", _orderTotal);
						i.putExtra("change", _changeAmount);
						i.putExtra("screenHotel", 1);
						// Request code 5 is the only code onActivityResult turns into RESULT_OK.
						startActivityForResult(i, 5);
					} else {
						// SHOW SELECT TICKETS
						Intent i = new Intent(ShowPayment.this,
								ShowSelectTicketAct.class);
						i.putExtra("directPayment", false);
						i.putExtra("orderTotal", _orderTotal);
						i.putExtra("change", _changeAmount);
						i.putExtra("currencyCode", _currency.Code);
						startActivityForResult(i, 5);
					}
				} else {
					// SHOW SELECT TICKETS
					Intent i = new Intent(ShowPayment.this,ShowSelectTicketAct.class);
					i.putExtra("directPayment", false);
					i.putExtra("orderTotal", _orderTotal);
					i.putExtra("change", _changeAmount);
					i.putExtra("currencyCode", _currency.Code);
					startActivityForResult(i, 5);
				}
			}
		} else {

			// Accept with no lines at all shows the same not-enough message.
			_andOP = new AndroidOperations(ShowPayment.this);
			_andOP.ShowMessage(getString(R.string.ShowPayment),
					getString(R.string.ShowPaymentNoEnought));
		}
	}

	private void PrepareDataForm() {

		_lblOrderTotal.setText(
				Parameters.CurrencyList.get(0).AbbrSymbol
						+ " "
						+ Parameters.MoneyFormatNoSymbol
						.format(_orderTotal));
		// ListView with all PaymentsMethods
		OkHttpStuff.CallbackResult callb = new OkHttpStuff.CallbackResult() {
			@Override
			public void CallbackOk(String data, Object extraData) {
				if (data == null) {
					setResult(RESULT_FIRST_USER);
					finish();
				} else {
					Gson gson = new Gson();
					Type t = new TypeToken<List<PaymentMethodLine>>() {
					}.getType();
					List<PaymentMethodLine> paysMethLin = gson.fromJson(data, t);
					// For an empty method list no adapter is set, so nothing can be tapped and no
					// line can be added.
					if (paysMethLin.size() > 0) {
						Iterator<PaymentMethodLine> iter = paysMethLin.iterator();
						final ArrayList<String> arrPay = new ArrayList<String>();
						final Map<String, Boolean> paymethod = new HashMap<String, Boolean>();
						while (iter.hasNext()) {
							PaymentMethodLine pay = iter.next();
							// The map gives each method code its ChargeToRoom flag. A repeated
							// code keeps the flag of its last entry but appears twice in the list.
							paymethod.put(pay.Code, pay.ChargeToRoom);
							arrPay.add(pay.Code);
						}
						_adapter = new PayMethodsAdapter(ShowPayment.this, -1, arrPay);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_listView.setAdapter(_adapter);
								_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> adapter,	View view, int position, long arg3) {

										// Reads the paid label, with a comma turned into a period,
										// to decide whether more payment is needed. For example,
										// with a total of 50 and a label of "50.00", the tap is
										// ignored and no line is added.
										double totalPayedLbl = Double.parseDouble(_lblTotalPayed.getText().toString().replace(',','.'));
										if (_orderTotal > totalPayedLbl) {
											_adapter.setSelectedPosition(position);
											_currentSelMethod = _adapter.getItem(position);
											_chargeToRoom = paymethod.get(_currentSelMethod);
											AddPay();
										}
									}
								});
							}
						});
					}
				}
			}

			@Override
			public void CallbackFailure() {
				AndroidOperations.AppendLog("ShowPayment - (PrepareDataForm) DISCONNECT");
				setResult(RESULT_FIRST_USER);
				finish();
			}
		};
		WcfOperations wcf = new WcfOperations();
		wcf.GetPaymentMethods(callb,this);

	}

	private void AddPay() {

		double amount = 0;
		try {
			// Any parse failure leaves amount at 0, which triggers the fallback below.
			amount = Double.parseDouble(_txtAmount.getText().toString());
		} catch (Exception ex) {
		}
		// An empty, unparsable or zero entry falls back to the remaining change, in the payment
		// currency. For example, with an order of 50 and 30 already paid, a blank field adds a
		// line of 20, or of 10 in a currency of rate 2.
		if (amount == 0) {
			amount = _changeAmount / _currency.Rate;
		}
		// A negative typed amount, or a fallback when change is already zero or negative, adds no
		// line.
		if (amount > 0.0) {

			final PayLine payLin = new PayLine();
			payLin.PayAmount = amount;
			payLin.PayMethod = _currentSelMethod;
			payLin.PayChargeToRoom = _chargeToRoom;
			payLin.PayCurrency = _currency.Code;
			payLin.PayCurrencyDescription = _currency.AbbrSymbol;
			payLin.PayCurrencyRate = _currency.Rate;
			payLin.PayDecimals = _currency.Decimals;

			// The line joins the list before the server answers, so UpdateAmounts in the callback
			// already counts it.
			_tableDataPays.add(payLin);
			// The row shows the amount in the line's own currency, not converted to the base unit.
			final double finalAmount = amount;
			OkHttpStuff.CallbackResult callb = new OkHttpStuff.CallbackResult() {
				@Override
				public void CallbackOk(String data, Object extraData) {
					if (data == null) {
						setResult(RESULT_FIRST_USER);
						finish();
					} else {


						Gson gson = new Gson();
						GenericResult res = gson.fromJson(data, GenericResult.class);
						if (!res.SerialIdOk) {
							setResult(RESULT_FIRST_USER);
							finish();
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// ADD RECORD TO TABLE
									UpdateAmounts();
									TableRow newRow = new TableRow(ShowPayment.this);
									newRow.setWeightSum(100f);
									TextView descr = new TextView(
											ShowPayment.this);
									descr.setGravity(Gravity.LEFT);
									descr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
									descr.setText(_currentSelMethod);
									TextView amount = new TextView(
											ShowPayment.this);
									amount.setGravity(Gravity.RIGHT);
									amount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
									amount.setText(Parameters.MoneyFormatNoSymbol
											.format(finalAmount));
									newRow.addView(descr);
									newRow.addView(amount);
									_tablePays.addView(newRow,
											new TableLayout.LayoutParams(
													TableLayout.LayoutParams.FILL_PARENT,
													TableLayout.LayoutParams.WRAP_CONTENT));

									// Clearing the field means the next tap falls back to the
									// remaining change again.
									if (!_txtAmount.getText().toString()
											.equals("")) {
										_txtAmount.setText("");
									}
									AndroidOperations.hideInputMethod(
											ShowPayment.this, _txtAmount);


								}
							});
						}
					}
				}

				@Override
				public void CallbackFailure() {
					AndroidOperations.AppendLog("ShowPayment - (AddPay) DISCONNECT");
					setResult(RESULT_FIRST_USER);
					finish();
				}
			};
			WcfOperations wcf = new WcfOperations();
			// All PayLine fields are sent, so the server line matches the local one.
			wcf.AddOrderPay(payLin.PayMethod,payLin.PayAmount,payLin.PayChargeToRoom,payLin.PayCurrency,payLin.PayCurrencyDescription,payLin.PayCurrencyRate,payLin.PayDecimals,callb,this);

		} else {
			if (_txtAmount.getText().toString() != "") {
				_txtAmount.setText("");
			}
			// The else branch only tidies the input; no line is added and nothing is sent.
			AndroidOperations.hideInputMethod(this, _txtAmount);
		}

	}

	/**
	 * Sums each line as PayAmount times PayCurrencyRate. For example, 20 at rate 1 plus 10 at rate
	 * 2 gives 40. With a total of 50, change is 10 on red; with a total of 40, change is 0 on
	 * green.
	 */
	private void UpdateAmounts() {

		double totalAmount = 0;
		for (PayLine payLine : _tableDataPays) {
			totalAmount += payLine.PayAmount * payLine.PayCurrencyRate;
		}

		_lblTotalPayed.setText(Parameters.MoneyFormatNoSymbol.format(totalAmount));
		double totalChange = _orderTotal - totalAmount;
		_lblChange.setText(Parameters.MoneyFormatNoSymbol.format(totalChange));
		// Stored for AddPay's fallback amount and for the change extra that AcceptPay passes on.
		_changeAmount = totalChange;
		if (totalChange <= 0) {

			_lblChange.setBackgroundColor(Color.GREEN);
			_lblChange.setTextColor(Color.BLACK);
		} else {

			_lblChange.setTextColor(Color.WHITE);
			_lblChange.setBackgroundColor(Color.RED);
		}
	}

	/**
	 * Picker 1 changes only the displayed total, picker 2 changes the payment currency, and picker
	 * 3 also changes the payment currency and shows the change in it. For example, a change of 10
	 * at rate 2 shows as 5.
	 */
	private void SetCurrency(int button, int pos) {

		Currencies item = Parameters.CurrencyList.get(pos);
		switch (button) {
		case 1:
			_lblOrderTotal.setText(item.AbbrSymbol
					+ " "
					+ Parameters.MoneyFormatNoSymbol
							.format(_orderTotal / item.Rate));
			break;
		case 2:
			_currency = item;
			break;
		case 3:
			_currency = item;
			// While the paid label reads exactly "0.00", the change label is set to that same text
			// rather than to a converted value.
			if (_lblTotalPayed.getText().equals("0.00")) {
				_lblChange.setText(_lblTotalPayed.getText());
			} else {
				double changeFC = _changeAmount / item.Rate;
				_lblChange.setText(item.AbbrSymbol + " "
						+ Parameters.MoneyFormatNoSymbol.format(changeFC));
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A RESULT_FIRST_USER from any child screen is passed upward and closes this screen as
		// well.
		if (resultCode == RESULT_FIRST_USER) {
			// CHECK WHO ARE CALLING BACK
			AndroidOperations.AppendLog("BackToMain FROM:" + ShowPayment.this.toString());
			setResult(RESULT_FIRST_USER);
			finish();
			return;
		}

		// Only RESULT_OK from request 5 closes the screen. A cancel leaves it open with its lines
		// intact.
		if (requestCode == 5) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
