package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.FreezeSalesOrderState;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.ItemDataNode;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowRegisterAct extends Activity {

    private Handler _handler;
    private Runnable _runnable;
    private RegisterLinesAdapter m_adapter;
    private AndroidOperations _andOP;
    private WcfOperations _wcf;
    private int _waitMiliSeconds;
    private double _currentAmount = 1;
    private boolean _newSale;
    private boolean _pressed;
    private ListView _registerLines;
    private TextView _txtAmountArticle;
    private int _screenHotel;
    private ItemDataNode _selectedItemAux;
    public Date LastArticleAdded;
    public GridView GridviewArticles;
    private int _forceDinerMode;
    private boolean _orderChanged;
    private double _priceKg = 0;
    private double _priceLt = 0;
    private boolean _hasAdditionalSale = false;
	public static int MaxID;
    
    /**
     * This adds an article to the order, or raises the quantity of the last line when it holds the
     * same article and data. It calls resultFunc.ResultOk only after the line is shown. A missing
     * reply or a failure finishes the activity instead.
     */
    private void MakeAddLine(final dst.net.jsonObj.ItemDataNode idItem, final double amount, final int promoHeader, final boolean focuseLine, final boolean askPrintTicket, final AndroidOperations.ResultInterface resultFunc) {
    	_orderChanged = true;
    	LastArticleAdded = new Date();

    	// New line
    	FreezeSalesOrderLine line = new FreezeSalesOrderLine (0, idItem, amount);
        if (_forceDinerMode > -1) {
        	if (idItem.ForceDinnerPass == false) { 
        		line.CourseNumber = _forceDinerMode;
        	} else {
        		line.CourseNumber = idItem.CourseNumber;
        	}
        }
        
        line.NumMaxOptions = idItem.NumMaxOptions;
        line.Description = idItem.TicketText;
        line.Piece = idItem.Piece;
        line.Weight = idItem.Weight;
        line.Litre = idItem.Litre;
        line.PromoHeader = promoHeader;
		if (_priceKg != 0) {
			line.Price = _priceKg;
		} 
		else if (idItem.PricePerKg == true) { // Introducción manual del peso
			line.Price = 0;
		}
		if (_priceLt != 0) {
			line.Price = _priceLt;
		} 
		else if (idItem.PricePerLt == true) { // Introducción manual del Lt
			line.Price = 0;
		}
    	
    	// Look for the last line
    	FreezeSalesOrderLine lastLine = (FreezeSalesOrderLine)_registerLines.getItemAtPosition(AndroidOperations.OrderData.SaleLines.size() - 1);

    	// Buscar los modificadores existentes
    	String article = ""; // Description of the modifier with code -1
    	// The modifier with code -1 supplies the text sent as the article argument of
    	// AddFreezeLine. If there is none, an empty string is sent.
    	if (Parameters.ModifiersArticle != null) {
    		for (int i=0; i<Parameters.ModifiersArticle.size(); i++) {
    			if (Parameters.ModifiersArticle.get(i).Modifier == -1) {
    				article = Parameters.ModifiersArticle.get(i).Description;
    				break;
    			}
    		}
    	}

        // Modifiers
        ArrayList<FreezeSalesOrderLineModifier> modifiers = UpdateModifiers(MaxID);
        line.Modifiers = new FreezeSalesOrderLineModifier[modifiers.size()];
		int cont = 0;
		for (FreezeSalesOrderLineModifier mod: modifiers) {
			line.Modifiers[cont] = mod;
			cont++;
		}

		// Options
		if (Parameters.OptionsArticle != null) {
			// The option objects themselves go into the array, not copies, so clearing
			// Parameters.OptionsArticle later does not empty line.Options. Their Price and IdLine
			// fields are changed in place.
			line.Options = new FreezeSalesOrderLineOption[Parameters.OptionsArticle.size()];
			cont = 0;
			for (FreezeSalesOrderLineOption option: Parameters.OptionsArticle) {
				if (idItem.PriceChanged == true) {
					option.Price = 0;
				}
				option.IdLine = MaxID;
				option.Number = cont;
				line.Options[cont] = option;
				cont++;
			}
		}

		boolean addNewLine = false;
		// An article with child modifiers or options always gets its own line unless
		// TCNoLineOnNewArtMod is set.
		if (((idItem.ChildModifiers != null && idItem.ChildModifiers.length > 0) || (idItem.ChildOptions != null && idItem.ChildOptions.length > 0)) && Parameters.TCNoLineOnNewArtMod == false) {
			addNewLine = true;
		}
		// Diferente de promo
		if (addNewLine == false && 
			_andOP.CompareLines(line, lastLine) &&
			idItem.HasPromotions == false &&
			idItem.Weight == 0 && idItem.Litre == 0 &&
			line.Piece == lastLine.Piece
			&& line.PrintedInKitchen == lastLine.PrintedInKitchen) { // Already exists with the same data
			// Ask for the current register and add ONLY when we are in connected mode
			if (Parameters.ModeOffline == false) {
				// With a limit set, count mode only checks SoldAmount < SalesCount, while quantity
				// mode includes the amount. Example: SalesCount 10, SoldAmount 8, amount 3 merges
				// in count mode but not in quantity mode (11 > 10). SalesCount 0 means no limit.
				if (idItem.SalesCount == 0 ||
						(Parameters.QtyArticleMode == false && idItem.SoldAmount < idItem.SalesCount) ||
				    	(Parameters.QtyArticleMode == true && idItem.SoldAmount + amount <= idItem.SalesCount)) {	
					lastLine.Quantity = lastLine.Quantity + amount;
					line = lastLine;
				}
			} else { // Se añade o se suma cantidad
				lastLine.Quantity = lastLine.Quantity + amount;
				line = lastLine;
			}
			addNewLine = false;
		} else {
			addNewLine = true;
		}

		if (addNewLine == true) {
			// The pending amount resets to 1 only when a new line is added. A merge keeps the
			// multiplier.
			_currentAmount = 1;
			_txtAmountArticle.setText("1x");

			// Menu articles and offline mode skip the server and take a locally generated id from
			// MaxID.
			if (Parameters.ModeOffline == false && idItem.Menu == false) {
				// The limit is counted in pieces. Example: quantity 2 with PieceDiscount 6 counts
				// 12 against SalesCount.
				double amountSales = line.Quantity;
				if (idItem.PieceDiscount > 0) {
					amountSales = amountSales * idItem.PieceDiscount;
				}
				// Only when the sales limit of the article is not reached
				if (!(idItem.SalesCount > 0 &&
				   (idItem.SoldAmount >= idItem.SalesCount ||
				   (Parameters.QtyArticleMode == true && idItem.SoldAmount + amountSales > idItem.SalesCount)))) {
					// Test del serial
					final FreezeSalesOrderLine finalLine = line;
					OkHttpStuff.CallbackResult callBack = new OkHttpStuff.CallbackResult() {
						@Override
						public void CallbackOk(String result, Object Extra) {
							// A missing reply ends the activity with RESULT_FIRST_USER so the
							// caller can restart.
							if (result == null)
							{
								setResult(Activity.RESULT_FIRST_USER);
								finish();
								return;
							}
							Gson gson = new Gson();
							GenericResult genericResult = gson.fromJson(result, GenericResult.class);
							// A rejected serial is recorded globally before the activity closes.
							if (genericResult.SerialIdOk == false) {
								Parameters.SerialOk = false;
								setResult(Activity.RESULT_FIRST_USER);
								finish();
								return;
							}
							// The server assigns the line id. MaxID moves one past it so the next
							// line's modifiers and options are tagged with the following id.
							finalLine.IdLine = genericResult.Result;
							MaxID = genericResult.Result+1;
							_priceKg = 0;
							_priceLt = 0;
							// The server has already received the price. An additional sale is
							// shown locally at zero.
							if (_hasAdditionalSale == true) {
								finalLine.Price = 0;
							}
							
							// The HTTP callback may run off the UI thread, so all adapter and view
							// changes are posted to it.
							runOnUiThread(new Runnable() {
								@Override
							    public void run() {
									m_adapter.add(finalLine);
									m_adapter.setSelectedPosition(m_adapter.getSize() - 1);
									m_adapter.notifyDataSetChanged();
									if (focuseLine)
									{
										m_adapter.setSelectedPosition(m_adapter.getSize() - 1);

										// This is posted so the selection uses the row count after
										// the list has taken the new row.
										_registerLines.post(new Runnable(){
											   public void run() {
								                   _registerLines.setSelection(_registerLines.getCount() - 1);
											   }
										 });
									}
									
									SetCurrentLine(Parameters.QuantityFormat.format(finalLine.Quantity) + " " + finalLine.Description);
									// Update the sold amount of the article
									if (idItem.SalesCount > 0) {
										double amountSales = amount;
										if (idItem.PieceDiscount > 0) {
											amountSales = amountSales * idItem.PieceDiscount;
										}
										_selectedItemAux.SoldAmount = _selectedItemAux.SoldAmount + amountSales;
										_selectedItemAux.Forbidden = (_selectedItemAux.SalesCount > 0 && _selectedItemAux.SoldAmount >= _selectedItemAux.SalesCount);
										((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
									}

									// Pending options and modifiers are cleared so the next
									// article starts without them.
									if (Parameters.OptionsArticle != null) {
										Parameters.OptionsArticle.clear();
									}
									if (Parameters.ModifiersArticle != null) {
										Parameters.ModifiersArticle.clear();
									}
									_handler.postDelayed(_runnable, _waitMiliSeconds);
									resultFunc.ResultOk();
								}
							});
						}
						@Override
						public void CallbackFailure() {
							AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					};
					// Call to add the line
					double price = idItem.Price;
					if (_priceKg != 0)
						price = _priceKg;
					else if (_priceLt != 0)
						price = _priceLt;
					
					_wcf.AddFreezeLine(idItem.Number, amount, price, 
						idItem.Piece, line.CourseNumber, article, askPrintTicket, idItem.Weight, idItem.Litre, idItem.TicketText, callBack, this);
				} else {
					_andOP.ShowMessage(this, ShowRegisterAct.this.getString(R.string.Warning), ShowRegisterAct.this.getString(dst.net.droid.R.string.LimitInfo));
					// This releases the pressed guard so the buttons respond again after a refused
					// add.
					_pressed = false;
					// Nos podemos encontrar en el caso que hemos agregado una línea antes de que sea mostrado el artista un no poder ser agregado
					// por lo tanto debemos deshabilitarlo igualmente 
					if (Parameters.QtyArticleMode == false && idItem.SalesCount > 0) {
						idItem.Forbidden = true;
					}						
				}
			} 
			else 
			{
				// Offline ids are pre-incremented, so each local line gets MaxID + 1.
				MaxID++;
				line.IdLine = MaxID;
		        
				m_adapter.add(line);
				m_adapter.setSelectedPosition(m_adapter.getSize() - 1);		
				m_adapter.notifyDataSetChanged();
				if (focuseLine)
				{
					_registerLines.post(new Runnable(){
						   public void run() {
			                   _registerLines.setSelection(_registerLines.getCount() - 1);
						   }
					 });
				}

				SetCurrentLine(Parameters.QuantityFormat.format(line.Quantity) + " " + line.Description);
				if (Parameters.OptionsArticle != null) {
					Parameters.OptionsArticle.clear();
				}
				if (Parameters.ModifiersArticle != null) {
					Parameters.ModifiersArticle.clear();
				}
		
				_handler.postDelayed(_runnable, _waitMiliSeconds);
	
				resultFunc.ResultOk();
			}
		} else {
			// This is the merge path. Online, the new total is sent for the existing IdLine, but
			// lastLine.Quantity was already raised locally before the server answers.
			if (Parameters.ModeOffline == false) {
				final FreezeSalesOrderLine finalLine = line;
				OkHttpStuff.CallbackResult callBack = new OkHttpStuff.CallbackResult() {
					@Override
					public void CallbackOk(String result, Object Extra) {
						if (result == null)
						{
							setResult(Activity.RESULT_FIRST_USER);
							finish();
							return;
						}
						Gson gson = new Gson();
						GenericResult genericResult = gson.fromJson(result, GenericResult.class);
						if (genericResult.SerialIdOk == false) {
							Parameters.SerialOk = false;
							setResult(Activity.RESULT_FIRST_USER);
							finish();
							return;
						}

					    runOnUiThread(new Runnable() {    
					        @Override
					        public void run() {
								m_adapter.notifyDataSetChanged();
								if (focuseLine)
								{
									m_adapter.setSelectedPosition(m_adapter.getSize() - 1);
									
									_registerLines.post(new Runnable(){
										@Override
										public void run() {
											_registerLines.setSelection(_registerLines.getCount() - 1);
										}
									 });
								}
								
								SetCurrentLine(Parameters.QuantityFormat.format(finalLine.Quantity) + " " + finalLine.Description);
								// Update the sold amount of the article
								if (idItem.SalesCount > 0) {
									idItem.SoldAmount = idItem.SoldAmount + amount;
									idItem.Forbidden = (idItem.SoldAmount >= idItem.SalesCount);
									((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
								}
								if (Parameters.OptionsArticle != null) {
									Parameters.OptionsArticle.clear();
								}
								if (Parameters.ModifiersArticle != null) {
									Parameters.ModifiersArticle.clear();
								}
								_handler.postDelayed(_runnable, _waitMiliSeconds);
								resultFunc.ResultOk();
					        }
					    });
					}
					@Override
					public void CallbackFailure() {
						AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
						setResult(Activity.RESULT_FIRST_USER);
						finish();
					}
				};
				
				// Only when the sales limit of the article is not reached
				if (!(idItem.SalesCount > 0 &&
						(idItem.SoldAmount >= idItem.SalesCount ||
				    	(Parameters.QtyArticleMode == true && idItem.SoldAmount + amount > idItem.SalesCount)))) {			
					_wcf.ChangeQuantity(line.IdLine, line.Quantity, callBack, this);
				} else {
					_andOP.ShowMessage(this, ShowRegisterAct.this.getString(R.string.Warning), ShowRegisterAct.this.getString(dst.net.droid.R.string.LimitInfo));
					_pressed = false;
					// Nos podemos encontrar en el caso que hemos agregado una línea antes de que sea mostrado el artista un no poder ser agregado
					// por lo tanto debemos deshabilitarlo igualmente 
					if (Parameters.QtyArticleMode == false && idItem.SalesCount > 0) {
						idItem.Forbidden = true;
					}						
				}
			} else {
				m_adapter.notifyDataSetChanged();
				if (focuseLine)
				{
					m_adapter.setSelectedPosition(m_adapter.getSize() - 1);
					
					_registerLines.post(new Runnable(){
						public void run() {
							_registerLines.setSelection(_registerLines.getCount() - 1);
						}
					 });
				}

				SetCurrentLine(Parameters.QuantityFormat.format(line.Quantity) + " " + line.Description);
				if (Parameters.OptionsArticle != null) {
					Parameters.OptionsArticle.clear();
				}
				if (Parameters.ModifiersArticle != null) {
					Parameters.ModifiersArticle.clear();
				}

				_handler.postDelayed(_runnable, _waitMiliSeconds);

				resultFunc.ResultOk();
			}
		}
		// This runs right after the request is dispatched, not after the reply. The weighed prices
		// apply to this one article only.
		_priceKg = 0;
		_priceLt = 0;
    }
    
    /**
     * This returns one new modifier per pending modifier, all with the given line id. It returns
     * an empty list when none are pending.
     */
    private ArrayList<FreezeSalesOrderLineModifier> UpdateModifiers(int idLine) {
    	ArrayList<FreezeSalesOrderLineModifier> rmod = new ArrayList<FreezeSalesOrderLineModifier>();
        if (Parameters.ModifiersArticle != null) {
			for (int i = 0; i < Parameters.ModifiersArticle.size(); i++) {
        		FreezeSalesOrderLineModifier mod = new FreezeSalesOrderLineModifier();
        		mod.IdLine = idLine;
        		mod.Modifier = Parameters.ModifiersArticle.get(i).Modifier;
        		mod.Description = Parameters.ModifiersArticle.get(i).Description;
        		mod.UseWithWithout = Parameters.ModifiersArticle.get(i).UseWithWithout;
        		mod.IsWith = Parameters.ModifiersArticle.get(i).IsWith;
        		rmod.add(mod);
        	}
		}
        return rmod;
    }

    /**
     * Options are numbered by position from 0. Parameters.OptionsArticle must not be null here.
     */
    private ArrayList<FreezeSalesOrderLineOption> UpdateOptions(int idLine) {
    	ArrayList<FreezeSalesOrderLineOption> rop = new ArrayList<FreezeSalesOrderLineOption>();
        for (int i = 0; i < Parameters.OptionsArticle.size(); i++) {
        	FreezeSalesOrderLineOption op = new FreezeSalesOrderLineOption();
        	op.IdLine = idLine;
        	op.Number = i;
        	op.Article = Parameters.OptionsArticle.get(i).Article;
        	op.Description = Parameters.OptionsArticle.get(i).Description;
        	op.Price = Parameters.OptionsArticle.get(i).Price;
        	op.tariff = Parameters.OptionsArticle.get(i).tariff;
        	rop.add(op);
    	}
        return rop;
    }
    
    /**
     * This does nothing on an empty order. When lines have weight 0, the user must confirm, and No
     * leaves the order untouched.
     */
    private void AskMakePayment() {
		if (AndroidOperations.OrderData.SaleLines.size() > 0) {
			// Puede ser que debamos pedir cuenta con peso 0 porque hay lineas
			if (AndroidOperations.OrderData.HasWeight0Lines()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ShowRegisterAct.this);
				builder.setIcon(R.drawable.ic_dialog_icon);
				builder.setTitle(R.string.Warning);
				builder.setMessage(R.string.AskPayWeight0);
				builder.setCancelable(false); 
				builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {  
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	MakePayment();
				    }  
				});  	
				builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {  
				    public void onClick(DialogInterface dialog, int whichButton) {
				    }              
				}); 
				builder.show();
			} else {
				MakePayment();
			}
		}
	}
    
    /**
     * Request code 5 identifies the return from SelectPaymentAct.
     */
    private void MakePayment() {
		if (Parameters.UsePaymentMethods == true) {
			Intent i = new Intent(this, SelectPaymentAct.class);
			i.putExtra("screenHotel", _screenHotel);
			startActivityForResult(i, 5);
        } else {
        	AndroidOperations.ResultInterface resultFunc = new AndroidOperations.ResultInterface() {
                @Override
                public void ResultOk() {
                	_pressed = false;
                }
            };
        	_andOP.MakeActionPaymentStep1(this, resultFunc, _screenHotel);
        }
	}
    
    private void LoadOrderGrid() {
    	_registerLines.setAdapter(m_adapter);
		_registerLines.buildDrawingCache();
		// The first row is selected only when the order has lines.
		if (m_adapter.getSize() > 0) {
			m_adapter.setSelectedPosition(0);		
			_registerLines.setSelection(0);
		}
        _registerLines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		m_adapter.setSelectedPosition(position);		
        	}
        });
        // Integramos el menu contextual en la tabla
		_registerLines.setOnLongClickListener(new View.OnLongClickListener() {
		   	@Override
		   	public boolean onLongClick(View view) {
		   		OpenContextMenu(view);
		   		// Returning true consumes the long click so no normal click follows.
		   		return true;
		   	}
		});

    }
    
    public void OpenContextMenu(View v) {
    	openContextMenu(v);
    }
    
    // LLamada al SaleOrder
	private void PrepareSalesOrder() {

		// The lines and flags are reset before the request, so a failed load leaves an empty order
		// rather than stale lines.
		AndroidOperations.OrderData.SaleLines = new ArrayList<FreezeSalesOrderLine>();
		AndroidOperations.HasLends = false;
		AndroidOperations.HasPrepays = false;
				
		OkHttpStuff okhttp = new OkHttpStuff(Parameters.WcfUrl);
		Map<String,String> params = new HashMap<String, String>();
		params.put("deviceid", AndroidOperations.DeviceID);
		params.put("orderType", String.valueOf(AndroidOperations.OrderType));
		// Order type 5 sends LineNumberRoom in place of the table number.
		if (AndroidOperations.OrderType != 5) {
			params.put("tableNumber", String.valueOf(AndroidOperations.CurrentTable));
		} else {
			params.put("tableNumber", String.valueOf(AndroidOperations.LineNumberRoom));
		}
		params.put("suborderNumber", String.valueOf(AndroidOperations.CurrentTableSubOrder));
		params.put("customer", String.valueOf(AndroidOperations.CurrentCustomer));
		params.put("customerEstablishment", String.valueOf(AndroidOperations.CurrentCustomerEstablishment));
		// Order type 1 uses the customer tariff; every other type uses the table tariff.
		if (AndroidOperations.OrderType == 1) {
			params.put("tariff", String.valueOf(AndroidOperations.CurrentCustomerTariff));
		} else {
			params.put("tariff", String.valueOf(AndroidOperations.CurrentTableTariff));
		}
		try {
			String result = okhttp.syncGet("GetFreezeOrder/",params);
			if (result == null || result.equals("")) {
				AndroidOperations.AppendLog("Restarting from PrepareSalesOrder_1");
				setResult(Activity.RESULT_FIRST_USER);
				finish();
				return;
			}

			// Desearilizar lineas de la orden
			Type listType = new TypeToken<List<FreezeSalesOrderLine>>(){}.getType();
			Gson gson = new Gson();
			List<FreezeSalesOrderLine> lines = gson.fromJson(result, listType);
			for (FreezeSalesOrderLine line : lines) {
				AndroidOperations.OrderData.SaleLines.add(line);
			}

			// Estado de la orden
			params = new HashMap<String, String>();
			params.put("deviceid", AndroidOperations.DeviceID);
			result = okhttp.syncGet("GetFreezeOrderState/",params);
			if (result == null || result.equals("")) {
				AndroidOperations.AppendLog("Restarting from PrepareSalesOrder_2");
				setResult(Activity.RESULT_FIRST_USER);
				finish();
				return;
			}
			FreezeSalesOrderState orderState = gson.fromJson(result, FreezeSalesOrderState.class);
			AndroidOperations.HasLends = orderState.HasLends;
			AndroidOperations.HasPrepays = orderState.HasPrepays;
			AndroidOperations.TableName = orderState.TableName;
			AndroidOperations.OrderData.TableMembers = orderState.TableMembers;
			AndroidOperations.OrderData.ApplyOfficialTip = orderState.ApplyOfficialTip;

		} catch (final Exception ex) {
			AndroidOperations.AppendLog("PrepareSalesOrder:" + ex.getMessage());
			setResult(Activity.RESULT_FIRST_USER);
			finish();
			return;
		}

		// On a new sale, asking for table members takes precedence over asking for the table name,
		// and it is never asked for order type 1. At most one of the two is asked.
		if (_newSale && Parameters.TCRequestTableMember && AndroidOperations.OrderType != 1) {
			AskTableMembers(true);
		} else if (_newSale && Parameters.TCRequestTableName) {
			AskTableName();
		}

	}

	public void AskTableMembers(boolean newSale) {
	    Intent i = new Intent(this, AskTableMembersAct.class);
		i.putExtra("newsale", newSale);
		startActivityForResult(i, 2);
	}

	public void AskTableName() {
		Intent i = new Intent(this, AskTableNameAct.class);
		startActivityForResult(i, 16);
	}


}
