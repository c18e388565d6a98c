package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.GenericResultDouble;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;

/**
 * Screen showing the order's register lines next to the article grid. In offline mode, edits
 * change the adapter directly. Online, they are sent through WcfOperations and the adapter is
 * updated only after the server answers. Any network failure ends the screen with result code 1.
 */
public class ShowRegisterAct extends Activity {

	private boolean _orderChanged;
	private boolean _pressed;
	private CountDownTimer _timerPressed;

	private FrameLayout _frmLines;
	private FrameLayout _frmArticles;
	private TextView _txtCurrentLine, _txtTotal;
	public GridView GridviewArticles;
	private Button _btnArticles;
	private Button _btnLines;
	private Button _btnExpand;
	private Button _btnExpand2;
	private double _quantity = 0;
	private WcfOperations _wcf;
	private AndroidOperations _andOP;
	private boolean _screenDelete = false;
	private ListView _registerLines;
	private boolean _editArticleKg = false, _editArticleLt = false;
	private double _total = 0;
	public int CurrentPosition;
	private ItemDataNode _selectedItem;
	private boolean _isInvited;
	private FreezeSalesOrderLine _lineToDelete;
	private double _qtyToDelete;
	private double _qtyOriginal;
	private RegisterLinesAdapter m_adapter;

	private void RemoveLineAction(final double qtyToDelete, final double qtyOriginal) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Remove Line
						FreezeSalesOrderLine line1;
						line1 = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
						RemoveLineActionStep2(qtyToDelete, qtyOriginal);
						_screenDelete = false; // Reset this value
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						_pressed = false;
						FreezeSalesOrderLine line;
						line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
						// No puts the original quantity back on the selected line.
						line.Quantity = qtyOriginal; // Put back the amount
						SetCurrentLine( Parameters.QuantityFormat.format(line.Quantity) + " " + line.Description);
						// When the edit came from the delete screen, menu lines get the quantity
						// from before the edit. Online, that quantity is also sent to the server
						// so both sides agree.
						if (_screenDelete) { // Check delete from list override
							FreezeSalesOrderLine line2;
							line2 = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
							if (line2.Menu > 0){
								line2.Quantity = _quantity;
								m_adapter.notifyDataSetChanged();
							}
							_screenDelete = false; // Reset this value
							// Send the kept quantity to the server
							if (!Parameters.ModeOffline) {
								final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
									@Override
									public void CallbackFailure() {
										AndroidOperations.AppendLog("ShowRegisterAct:ChangeQuantity - DISCONNECT");
										// A lost connection ends the screen with result code 1, as
										// in every callback here.
										setResult(1); finish();
									}

									@Override
									public void CallbackOk(String responseFromServer, Object data) {
									}
								};
								_wcf.ChangeQuantity(line2.IdLine, _quantity, callback, ShowRegisterAct.this);
							}
						}
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_dialog_icon);
		builder.setMessage(R.string.ShowRegisterAskModifyLine).setPositiveButton(R.string.Yes, dialogClickListener)
				.setNegativeButton(R.string.No, dialogClickListener).setCancelable(false).show();
	}

	/**
	 * With no selected line, only _pressed is released.
	 */
	private void RemoveLineActionStep2(final double qtyToDelete, final double qtyOriginal) {
		if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) {
			_pressed = false;
		} else {
			FreezeSalesOrderLine lineToDelete2 = (FreezeSalesOrderLine) _registerLines
					.getItemAtPosition(m_adapter.getPosition());
			if (Parameters.ModeOffline) {
				double amt = 0;
				// amt is the quantity left on the line. For example, an original of 3 minus 1
				// deleted leaves 2, and the line is kept with Quantity 2. If the line's quantity
				// is already 0, amt stays 0 and the line is removed.
				if (lineToDelete2.Quantity != 0) {
					amt = qtyOriginal - qtyToDelete;
				}
				if (amt == 0) {
					// Lines with Menu > 0 are removed by their menu number rather than one at a
					// time.
					if (lineToDelete2.Menu>0){
						m_adapter.RemoveMenu(lineToDelete2.Menu);
					}else{
						m_adapter.remove(lineToDelete2);
					}
				} else {
					lineToDelete2.Quantity = amt;
				}
				m_adapter.notifyDataSetChanged();
				// The current-line text is cleared only when the whole original quantity is being
				// deleted.
				if (qtyOriginal - qtyToDelete == 0) {
					SetCurrentLine("");
				}
				GetOrderTotal();
				_pressed = false;
			} else {
				// When a reason is required for a line already printed in the kitchen, the line
				// and both quantities are held in fields. They are used once PredefinedTextsAct
				// returns under request code 18.
				if (Parameters.ECAskDeleteOrderLineReason && lineToDelete2.PrintedInKitchen){
					_lineToDelete = lineToDelete2;
					_qtyToDelete = qtyToDelete;
					_qtyOriginal = qtyOriginal;
					Intent textSelect = new Intent(this, PredefinedTextsAct.class);
					textSelect.putExtra("type", 1); // group of texts 1
					startActivityForResult(textSelect, 18);
				}else {
					RemoveLineActionStep3(lineToDelete2, "", qtyToDelete, qtyOriginal);
				}
			}
		}
	}
	
	/**
	 * The local removal waits for the server's answer. reason is empty unless a predefined text
	 * was chosen.
	 */
	private void RemoveLineActionStep3(FreezeSalesOrderLine objectToDelete, String reason, double amountToDelete, double qtyOriginal){
		final FreezeSalesOrderLine lineToDelete = objectToDelete;
		final double qtyToDelete = amountToDelete;
		final double qtyTotal = qtyOriginal;
		
		final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
			@Override
			public void CallbackFailure() {
				AndroidOperations.AppendLog("ShowRegisterAct:DeleteLine - DISCONNECT");
				setResult(1); finish();
			}

			@Override
			public void CallbackOk(String responseFromServer, Object data) {
				// An empty or missing answer is treated like a lost connection.
				if ((responseFromServer == null) || responseFromServer.equals("")) {
					AndroidOperations.AppendLog("Restarting from RemoveLineActionStep2");
					setResult(1); finish();
					return;
				}
				GenericResult gr = new Gson().fromJson(responseFromServer, GenericResult.class);
				if (!gr.SerialIdOk) {
					setResult(1); finish();
				}

				// The adapter, the total and the article grid are only touched on the UI thread.
				runOnUiThread(()-> {
					double amt = 0;
					if (lineToDelete.Quantity != 0) {
						amt = qtyTotal - qtyToDelete;
					}
					if (amt == 0) {
						if (lineToDelete.Menu > 0) {
							m_adapter.RemoveMenu(lineToDelete.Menu);
						} else {
							m_adapter.remove(lineToDelete);
						}

						SetCurrentLine("");
					}

					m_adapter.notifyDataSetChanged();
					GetOrderTotal();

					// If stock taking is active, then update amount
					ItemDataNode id = Parameters.ItemNormal.GetArticle(lineToDelete.Article);

					// Stock is only given back when the article has a sales limit (SalesCount > 0)
					// and the line was not printed in the kitchen. With PieceDiscount 6, deleting
					// 2 returns 12 to SoldAmount. The article stays Forbidden while SoldAmount is
					// still at or above SalesCount.
					if (id != null && id.SalesCount > 0 && !lineToDelete.PrintedInKitchen) {
						double soldQty = qtyToDelete;
						if (lineToDelete.PieceDiscount > 0)
							soldQty = soldQty * lineToDelete.PieceDiscount;
						id.SoldAmount -= soldQty;
						id.Forbidden = id.SoldAmount >= id.SalesCount;
						((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
					}
					_pressed = false;
				});
			}
		};
		
		_wcf.DeleteLine(lineToDelete.IdLine, reason, qtyToDelete, callback, ShowRegisterAct.this);
	}
	
	private void MakeInvite() {
		// _pressed blocks repeated taps until the action ends.
		if (_pressed) { // Avoid double (or triple) click
			return;
		}
		_pressed = true;
		final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
		if (!line.Invited) {
			AndroidOperations.PermissionResult pres = new AndroidOperations.PermissionResult() {
				@Override
				public void Ok() {
					MakeInvite_Action();
				}

				@Override
				public void NotOk() {
				}
			};
			AndroidOperations.CheckPermission(ShowRegisterAct.this, pres, 45);
		} else {
			MakeInvite_Action();
		}
		_pressed = false;
	}

	private void MakeInvite_Action() {
		_pressed = true;
		if (_registerLines.getItemAtPosition(m_adapter.getPosition()) != null) {
			FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines
					.getItemAtPosition(m_adapter.getPosition());
			// The invitation state is toggled, so the same action both invites and revokes.
			boolean invited = !line.Invited;
			if (Parameters.ModeOffline) {
				// A menu header (Menu > 0, not MenuPart) changes the invitation through the menu
				// number. Menu parts and plain lines change alone.
				if (line.Menu>0 && !line.MenuPart){
					m_adapter.ChangeInvitation(line.Menu, invited);
				}else{
					line.Invited = invited;
				}
				m_adapter.notifyDataSetChanged();
				_pressed = false;
				GetOrderTotal();
				return;
			}else {
				// A reason is only asked for when inviting, never when revoking. The line is held
				// for request code 19.
				if (Parameters.ECAskInviteReason && invited) {
					_lineToDelete = line;
					_isInvited = invited;
					Intent textSelect = new Intent(this, PredefinedTextsAct.class);
					textSelect.putExtra("type", 2); // group of texts 2
					startActivityForResult(textSelect, 19);
				}else {
					MakeInvite_Action2(line, invited, "");
				}
			}
		}
	}

	private void MakeInvite_Action2(final FreezeSalesOrderLine line, final boolean isInvited, final String reason) {
		final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
			@Override
			public void CallbackFailure() {
				AndroidOperations.AppendLog("ShowRegisterAct:AskCreateSubOrder - DISCONNECT");
				setResult(1); finish();
			}
			
			@Override
			public void CallbackOk(String responseFromServer, Object data) {
				if ((responseFromServer == null) || responseFromServer.equals("")) {
					AndroidOperations.AppendLog("Restarting from MakeInvite_Action");
					setResult(1); finish();
					return;
				}
				GenericResult gr = new Gson().fromJson(responseFromServer, GenericResult.class);
				if (!gr.SerialIdOk) {
					setResult(1); finish();
				}
				if (line.Menu>0 && !line.MenuPart){
					m_adapter.ChangeInvitation(line.Menu, isInvited);
				}else{
					line.Invited = isInvited;
				}
				
				// Only the adapter refresh, the release of _pressed and the total run on the UI
				// thread.
				ShowRegisterAct.this.runOnUiThread(() -> {
					m_adapter.notifyDataSetChanged();
					_pressed = false;
					GetOrderTotal();
				});
			}
		};
		new WcfOperations().LineInvite(line.IdLine, isInvited, callback, ShowRegisterAct.this, reason);
	}

	private void AskCreateSubOrder() {
		// A sub-order is only offered when the order has at least one line, and only after
		// permission 70.
		if (AndroidOperations.OrderData.SaleLines.size() > 0) {
			AndroidOperations.PermissionResult pres = new AndroidOperations.PermissionResult() {
				@Override
				public void Ok() {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									// Create Sub Order
									AskCreateSubOrder_Action();
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(ShowRegisterAct.this);
					builder.setIcon(R.drawable.ic_dialog_icon);
					builder.setMessage(R.string.ShowRegisterAskCreateSubOrder).setPositiveButton(R.string.Yes, dialogClickListener)
							.setNegativeButton(R.string.No, dialogClickListener).setCancelable(false).show();
				}

				@Override
				public void NotOk() {
				}
			};
			AndroidOperations.CheckPermission(ShowRegisterAct.this, pres, 70);
		}
	}

	private void AskCreateSubOrder_Action() {
		// Check availability of the service
		if (!Parameters.ModeOffline) {
			try {
				// An error text from CheckAvailability stops here with a warning. An IOException
				// is only printed, and the sub-order is still sent.
				String err = _wcf.CheckAvailability(5000);
				if ((err != null) && (err.length() > 0)) {
					_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning) + ":", err);
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		OkHttpStuff.CallbackResult callback1 = new OkHttpStuff.CallbackResult() {
			@Override
			public void CallbackFailure() {
				AndroidOperations.AppendLog("ShowRegisterAct:AskCreateSubOrder - DISCONNECT");
				setResult(1); finish();
			}

			@Override
			public void CallbackOk(String responseFromServer, Object data) {
				if (responseFromServer == null) {
					setResult(1); finish(); return;
				}
				
				GenericResultInt gr = new Gson().fromJson(responseFromServer, GenericResultInt.class);
				// A Value of -1 counts as a failure just like a bad serial. Otherwise the returned
				// number is kept in CreateNewSubOrderNumber and the screen closes with RESULT_OK.
				if (!gr.SerialIdOk || (gr.Value == -1)) {
					Parameters.SerialOk = false;
					setResult(1); finish(); return;
				} else {
					AndroidOperations.CreateNewSubOrderNumber = gr.Value;
					setResult(Activity.RESULT_OK); finish();
				}
			}
		};
		new WcfOperations().wcf_MakeSend(true, true, AndroidOperations.OrderData.ApplyOfficialTip, callback1, this);	
	}
	
	private void GetOrderTotal() {
		// Online with prices excluding VAT, the total comes from the server. Otherwise it is
		// summed from the adapter.
		if (!Parameters.ModeOffline && !Parameters.VatIncluded) {
			// Call to the server to retrieve the total amount
			OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
				@Override
				public void CallbackFailure() {
					AndroidOperations.AppendLog("ShowRegisterAct - (GetOrderTotal) DISCONNECT");
					setResult(1); finish();
				}

				@Override
				public void CallbackOk(String responseFromServer, Object data) {
					if ((responseFromServer == null) || responseFromServer.equals("")) {
						setResult(1); finish();
						return;
					}
					GenericResultDouble gr = new Gson().fromJson(responseFromServer, GenericResultDouble.class);
					if (!gr.SerialIdOk) {
						Parameters.SerialOk = false;
						setResult(1); finish();
					} else {
						final double total = gr.Value;
						_total = total;
						runOnUiThread(()-> _txtTotal.setText(Parameters.CurrentCurrencySymbol + " "
								+ Parameters.MoneyFormatNoSymbol.format(total)));
					}
				}
			};

			// The request is started from MainActivity's UI thread.
			MainActivity.getInstance().runOnUiThread(()-> {
				new WcfOperations().GetOrderTotal(callback, ShowRegisterAct.this);
			});
		}else{
			// Invited lines add nothing. Each option price is multiplied by the line quantity. For
			// example, 2 × 3.50 with a 0.50 option gives 7.00 + 1.00 = 8.00.
			double t = 0;
			for (int i = 0; i < m_adapter.getCount(); i++) {
				FreezeSalesOrderLine l = m_adapter.getItem(i);
				if (!l.Invited) {
					t += (l.Price * l.Quantity);
					if (l.Options != null) {
						for (FreezeSalesOrderLineOption o : l.Options) {
							t += (l.Quantity * o.Price);
						}
					}
				}
			}
			_total = t;
			final double finalTotal = t;
			runOnUiThread(()-> _txtTotal.setText(Parameters.CurrentCurrencySymbol + " "
					+ Parameters.MoneyFormatNoSymbol.format(finalTotal)));
		}
	}

	/**
	 * Chooses the edit screen by article type. Per-kg articles go to request 21, unless the price
	 * comes from the scale, in which case they are refused. Per-litre articles go to request 23,
	 * and everything else goes to AskQuantityAct with request 0. Menu parts cannot be edited at
	 * all.
	 */
	public void EditAmount(FreezeSalesOrderLine objectToEdit) {
		if (_pressed) { // Avoid double (or triple) click
			return;
		}
		_editArticleKg = false;
		_editArticleLt = false;
		_pressed = true;
		_timerPressed.start();

		final FreezeSalesOrderLine lineToChange = objectToEdit;
		if (lineToChange != null) {

			ItemDataNode id = Parameters.ItemNormal.GetArticle(lineToChange.Article);
			if (lineToChange.MenuPart) {
				Toast.makeText(this, R.string.CannotEditMenuPart, Toast.LENGTH_LONG).show();
				_pressed = false;
				return;
			}
			if (id != null && id.PricePerKg) {
				if (id.PriceFromBalance) {
					Toast.makeText(this, R.string.PriceFromBalance, Toast.LENGTH_LONG).show();
					_pressed = false;
					return;
				} else { // Launch activity to choose the kilograms
					Intent askKg = new Intent(this, AskKilogramSelectAct.class);
					_selectedItem = id.clone();
					_editArticleKg = true;
					startActivityForResult(askKg, 21);
				}
			} else if (id != null && id.PricePerLt) {
				Intent askLt = new Intent(this, AskLitreSelectAct.class);
				_selectedItem = id.clone();
				_editArticleLt = true;
				startActivityForResult(askLt, 23);
			} else {
				Intent askQty = new Intent(this, AskQuantityAct.class);
				askQty.putExtra("quantity", lineToChange.Quantity);
				askQty.putExtra("printed", lineToChange.Printed);
				askQty.putExtra("printedInKitchen", lineToChange.PrintedInKitchen);
				askQty.putExtra("delete", _screenDelete);
				// Kept so the No branch of RemoveLineAction can restore this quantity.
				_quantity = lineToChange.Quantity;
				startActivityForResult(askQty, 0);
			}
		}else {
			_andOP = new AndroidOperations(this);
			_andOP.ShowMessage(
					getString(R.string.Error), 
					getString(R.string.ShowRegisterChangeQtyError));
		}
	}
	
	public void ChangeCourse() {
		try {
			if (_pressed) {
				return;
			}
			_pressed = true;
			_timerPressed.start();
			if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) {
				_andOP = new AndroidOperations(this);
				_andOP.ShowMessage(
					getString(R.string.Error), 
					getString(R.string.ShowRegisterChangeQtyError));
			} else {
				DoChangeCourse(false);
			}
		} catch (Exception e) {
			_andOP = new AndroidOperations(this);
			_andOP.ShowMessage(
			getString(R.string.Error),
			getString(R.string.ShowRegisterChangeQtyError));
		}
	}
	
	private void DoChangeCourse(boolean isNew) {
		Intent selectOrder = new Intent(this, SelectDinnerPassAct.class);
		selectOrder.putExtra("isNew", isNew);
		startActivityForResult(selectOrder, 4);
	}
	
	public void SetCurrentLine(String text) {
		// Texts longer than 24 characters keep only their first 23 characters, so 30 characters
		// show as 23. A text of exactly 24 characters is kept whole, and null goes straight to
		// setText.
		if (text != null && text.length() > 24) {
			text = text.substring(0, 23);
		}
		_txtCurrentLine.setText(text);
	}
	
	private void AskCancelSale() {
		if (_pressed) { // Avoid double (or triple) click
			return;
		}
		_pressed = true;
		// Confirmation is asked only when the order changed. No releases _pressed, and Yes closes
		// with RESULT_CANCELED.
		if (_orderChanged) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							ShowRegisterAct.this.yesCancelSale();
							break;

						default:
							_pressed = false;
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_dialog_icon);
			builder.setMessage(R.string.ShowRegisterAskCancelChanges).setPositiveButton(R.string.Yes, dialogClickListener)
					.setNegativeButton(R.string.No, dialogClickListener).setCancelable(false).show();
		} else {
			yesCancelSale();
		}
	}

	private void ShowArticles() {
		_btnArticles.setEnabled(false);
		_btnLines.setEnabled(true);
		_btnExpand.setEnabled(false);
		_btnExpand2.setEnabled(false);
		_frmLines.setVisibility(View.GONE);
		_frmArticles.setVisibility(View.VISIBLE);
		_btnExpand.setEnabled(true);
		_btnExpand2.setEnabled(true);
	}
	
	private void ShowLines() {
		_btnExpand.setEnabled(false);
		_btnExpand2.setEnabled(false);
		_btnArticles.setEnabled(true);
		_btnLines.setEnabled(false);
		_frmArticles.setVisibility(View.GONE);
		_frmLines.setVisibility(View.VISIBLE);
		_btnExpand.setEnabled(true);
		_btnExpand2.setEnabled(true);
		// Returning to the lines scrolls back to the remembered position.
		_registerLines.setSelection(CurrentPosition);
	}
	
	private void yesCancelSale() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		AskCancelSale();
	}

	private void AskArticlePrice(ItemDataNode item) {
		Intent askPrice = new Intent(this, AskPriceAct.class);
		_selectedItem = item.clone();
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;
		startActivityForResult(askPrice, 6);
	}

	private void AskArticleText(ItemDataNode item){
		Intent askText = new Intent(this, AskTextAct.class);
		_selectedItem = item.clone();
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;
		startActivityForResult(askText, 20);
	}
	
	/**
	 * The line must exist before the _pressed guard is taken, so an empty selection leaves
	 * _pressed unchanged. Permission 49 is always checked. Lines printed in the kitchen also need
	 * permission 51.
	 */
	public void AskArticlePrice() {
		if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null) {
			return;
		}
		final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());

		if (_pressed) {
			return;
		}
		_pressed = true;
		_timerPressed.start();

		AndroidOperations.PermissionResult presultArt = new AndroidOperations.PermissionResult() {
			@Override
			public void Ok() {
				if (line.PrintedInKitchen) {
					AndroidOperations.PermissionResult pres2 = new AndroidOperations.PermissionResult() {
						@Override
						public void Ok() {
							ItemDataNode item = new ItemDataNode();
							// A new item numbered -1 is handed on, not the line's own article.
							item.Number = -1;
							AskArticlePrice(item);
						}

						@Override
						public void NotOk() {
						}
					};
					AndroidOperations.CheckPermission(ShowRegisterAct.this, pres2, 51);
				} else {
					ItemDataNode item = new ItemDataNode();
					item.Number = -1;
					AskArticlePrice(item);
				}
			}

			@Override
			public void NotOk() {
			}
		};
		AndroidOperations.CheckPermission(this, presultArt, 49);
	}

}
