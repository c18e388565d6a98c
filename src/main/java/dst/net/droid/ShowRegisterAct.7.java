package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.Tar;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Register screen. Every child screen reports back through onActivityResult, which branches on the
 * request code. Every flow that finishes clears _pressed so the next tap is handled. Flows that
 * lead into another dialog leave the follow-up to that dialog's own request code.
 */
public class ShowRegisterAct extends Activity
{
	private WcfOperations _wcf;
	private TextView _txtTableNameCustom;
	private Button _btnExpand;
	private Button _btnExpand2;
	private TextView _txtAmountArticle;
	private AndroidOperations _andOP;
	private ListView _registerLines;
	/**
	 * Quantity of the selected line. Used as the upper limit when deleting and as the value
	 * restored when a sales limit blocks a change.
	 */
	private double _quantity = 0.0;
	private boolean _screenDelete = false;
	private boolean _hasAdditionalSale = false; //Esta variable es para saber cuando hay menu en colocacion.
	private boolean _editArticleKg = false;
	private boolean _editArticleLt = false;
	private double _priceKg = 0.0;
	private double _priceLt = 0.0;
	private ItemDataNode _selectedItem;
	public GridView GridviewArticles;
	/**
	 * Highest line id used so far. Offline kg/litre edits increment it to give a re-created line a
	 * fresh IdLine.
	 */
	public static int MaxID;
	/**
	 * _qtyToDelete, _qtyOriginal and _lineToDelete are kept across the reason dialog (request 18),
	 * which finishes a pending line removal.
	 */
	private double _qtyToDelete;
	private double _qtyOriginal;
	private boolean _pressed;
	private boolean _orderChanged;
	private boolean _askPrice = false;
	private double _newAskPrice = 0;
	private double _currentAmount = 1;
	private boolean _isInvited;
	private FreezeSalesOrderLine _lineToDelete;
	private RegisterLinesAdapter m_adapter;
	
	//Variables for Accept and deny interruption.
	public boolean AcceptArticleClicks;

	/**
	 * Called after each article of a chained insert is added, with the index just processed, so
	 * the caller can add the next one.
	 */
	interface EventDataClickResult
	{
		void ResultOk(int index);
	}

	/**
	 * Result 1 from any child is checked before the request code, so it overrides every branch
	 * below and ends this screen with result 1 too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result 1 means log off: go back to the main screen.
		if (resultCode == 1)
		{
			AndroidOperations.AppendLog("BackToMain FROM:" + toString());
			this.setResult(1);
			finish();
			return;
		}
		if (requestCode == 0)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// newQty is read as an int and widened to double, so fractional amounts are never
				// returned here. It defaults to 1.
				double changedAmount = data.getIntExtra("newQty", 1);
				boolean isDelete = data.getBooleanExtra("delete", false);
				boolean isAnArticle = data.getBooleanExtra("isArticle", false);
				double qtyToDelete;

				if (isAnArticle)
				{
					_orderChanged = true;
					// On the delete screen, with more than one unit, the returned number is how
					// many to remove, not the new quantity. Example: _quantity 5, newQty 2 gives
					// qtyToDelete 2 and changedAmount 3.
					if (_screenDelete && _quantity > 1)
					{
						// Removing more than the line holds is refused and nothing is changed.
						if (changedAmount > _quantity)
						{
							_andOP = new AndroidOperations(ShowRegisterAct.this);
							_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.AmountTitle), getString(R.string.BiggerAmountDelete));
							return;
						}
						qtyToDelete = changedAmount;
						changedAmount = _quantity - qtyToDelete; //Resto de lo que me queda.
					} else qtyToDelete = changedAmount;
					int posi = m_adapter.getPosition();
					FreezeSalesOrderLine firstLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
					double qtyOriginal = firstLine.Quantity;
					// Only a reduction checks the menu-father rule. An IOException from that check
					// is only printed, and the change goes ahead.
					if (qtyToDelete < qtyOriginal)
					{
						try
						{
							//Si es el padre de un menu,no me deja cambiarle la cantidad a uno de los items del menu.
							if (!MenuOperations.CanChangeAmountArticleFatherOfMenu(firstLine, changedAmount, _registerLines))
							{
								_screenDelete = false;
								_pressed = false;
								Toast t = Toast.makeText(ShowRegisterAct.this, R.string.CantChgMenuAmount, Toast.LENGTH_LONG);
								t.show();
								return;
							}
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					// A line with PromoHeader > -1 belongs to a promotion. Its amount may not
					// exceed that of the line found at PromoHeader.
					if (firstLine.PromoHeader > -1)
					{
						//Debo ver si me alcanza con la cantidad del articulo promocionado.
						FreezeSalesOrderLine firstpromoLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(firstLine.PromoHeader);
						if (firstpromoLine.Quantity < changedAmount)
						{
							_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.PromotionTitle), getString(R.string.CantChangePromo));
							return;
						} else firstLine.Quantity = changedAmount;

					} else
					{
						// A promotion header: any line whose PromoHeader equals this IdLine is
						// clipped down to the new amount. Example: header 4 to 2 turns a promo
						// line of 3 into 2 and leaves a promo line of 1 alone.
						int next = posi; //Obtengo la línea original, y debo ver los has Promotion.
						for (int i = next; i < _registerLines.getCount(); i++)
						{
							FreezeSalesOrderLine secondLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(i);

							if (secondLine.PromoHeader == firstLine.IdLine)
							{
								if (changedAmount < secondLine.Quantity)
									secondLine.Quantity = changedAmount;
							}
						}
						firstLine.Quantity = changedAmount;
						// Reaching zero removes the whole line.
						if (firstLine.Quantity == 0)
						{
							RemoveLineAction(qtyToDelete, qtyOriginal);
						}
					}

					// A partial delete with units left: only qtyToDelete is removed.
					if (firstLine.Quantity > 0 && qtyToDelete < qtyOriginal && qtyToDelete > 0 && isDelete)
					{
						//Remove one of the amounts.
						RemoveLineAction(qtyToDelete, qtyOriginal);
					} else
					{
						// A plain edit that lowered the quantity is also handled as a removal of
						// the difference. Example: 5 to 3 removes 2.
						if (!isDelete && qtyOriginal > firstLine.Quantity)
						{
							RemoveLineAction(qtyOriginal - firstLine.Quantity, qtyOriginal);
						} else
						{
							// Offline, the change lives only in the local list, so the UI and the
							// total are refreshed directly.
							if (Parameters.ModeOffline)
							{
								m_adapter.notifyDataSetChanged();
								GetOrderTotal();
								_pressed = false;
							} else
							{
								double firstqtyToDelete = qtyToDelete;
								FreezeSalesOrderLine firstline2 = firstLine;
								double originalPieces = qtyOriginal;
								double deletedPieces = qtyToDelete;
								// For articles sold by pieces the limit check counts pieces, not
								// units. Example: PieceDiscount 6, original 2, delete 1 gives 12
								// and 6 pieces.
								if ((firstLine.PieceDiscount > 0))
								{
									originalPieces = firstline2.PieceDiscount * qtyOriginal;
									deletedPieces = firstline2.PieceDiscount * qtyToDelete;
								}

								// The callback can arrive off the UI thread, so adapter and grid
								// work is posted with runOnUiThread. The final copies above exist
								// so the callback can capture them.
								OkHttpStuff.CallbackResult callbackQuantity = new OkHttpStuff.CallbackResult()
								{
									@Override
									public void CallbackOk(String en, Object foriginal)
									{
										ShowRegisterAct.this.runOnUiThread(() ->
										{
											ShowRegisterAct.this.m_adapter.notifyDataSetChanged();
											GetOrderTotal();
											ItemDataNode article = (ItemDataNode) Parameters.ItemNormal.GetArticle(firstline2.Article);
											if (article != null)
											{
												if (article.SalesCount > 0)
												{
													// Gives SoldAmount back the remaining difference and
													// re-marks the article Forbidden once SoldAmount
													// reaches SalesCount.
													double substr = qtyOriginal - firstqtyToDelete;
													if (firstline2.PieceDiscount > 0)
														substr = substr * firstline2.PieceDiscount;
													article.SoldAmount = article.SoldAmount - substr;
													article.Forbidden = article.SoldAmount >= article.SalesCount;
													((BaseAdapter) GridviewArticles.getAdapter()).notifyDataSetChanged();
												}
											}
											_pressed = false;
										});
									}

									@Override
									public void CallbackFailure()
									{
										AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
										setResult(1);
										finish();
									}
								};

								// Only articles with SalesCount > 0 have a sales limit. When the
								// limit would be exceeded, a warning is shown, the line gets
								// _quantity back and the server is not called.
								ItemDataNode article = (ItemDataNode) Parameters.ItemNormal.GetArticle(firstLine.Article);
								//Only this has limits.
								if (article != null && article.SalesCount > 0)
								{
									double substr = originalPieces - deletedPieces;
									if ((article.SoldAmount - substr) > article.SalesCount)
									{
										_andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.LimitInfo));
										_pressed = false;
										firstLine.Quantity = _quantity;
									} else
									{
										_wcf.ChangeQuantity(firstLine.IdLine, changedAmount, callbackQuantity, this);
									}
								} else
								{
									_wcf.ChangeQuantity(firstLine.IdLine, changedAmount, callbackQuantity, this);
								}
							}
						}
					}

					// The current-line label is refreshed on every article path, including the
					// ones still waiting for the server.
					SetCurrentLine(Parameters.QuantityFormat.format(firstLine.Quantity) + " " + firstLine.Description);
				}
				else
				{
					// Not an article: the amount becomes the multiplier for the next article
					// added, shown as for example "3x".
					_currentAmount = changedAmount;
					_txtAmountArticle.setText(_currentAmount + "x");
				}
			}
			else
			{
				// Cancelling leaves delete mode so the next quantity dialog edits instead of
				// deleting.
				_screenDelete = false;
				_pressed = false;
			}
			return;
		}

		// Table members. The reply lists the default articles for the table.
		if (requestCode == 2)
		{
			Bundle b = data.getExtras();
			boolean isNew = b.getBoolean("newsale", false);
			if (resultCode == Activity.RESULT_OK)
			{
				_orderChanged = true;

				int tableMember = b.getInt("tablemembers", 1);
				// A negative member count is stored as 0.
				if (tableMember < 0) tableMember = 0;
				boolean makeBasicProduct = true;

				OkHttpStuff ohs = new OkHttpStuff(Parameters.WcfUrl);
				Map<String, String> params = new HashMap<String, String>();
				params.put("deviceid", AndroidOperations.DeviceID);
				params.put("tablemembers", String.valueOf(tableMember));
				params.put("newsale", String.valueOf(isNew));
				// Article taps stay blocked during the request and are only allowed again once a
				// list is parsed.
				AcceptArticleClicks = false;
				ActivateGridDelayed();

				// obtengo el detalle del articulo default y de los anuladores.
				try
				{
					// syncGet blocks this thread until the server answers. An empty answer is
					// treated as a lost session.
					String response = ohs.syncGet("SetTableMembers/", params);
					if (response == null || response.equals(""))
					{
						AndroidOperations.AppendLog("Restarting from OnactRes. ActTableM:");
						this.setResult(1);
						finish();
					}
					Type type = new TypeToken<List<ItemDataNode>>()
					{
					}.getType();
					List<ItemDataNode> seriesList = new Gson().fromJson(response, type);
					if (seriesList == null || tableMember < 0) {
						_pressed = false;

						return;
					} else
					{
						AcceptArticleClicks = true;
						//We have to log if we have a default per table and request their price, except if its a new sale now we are waiting for the current process.
						if (!isNew)
						{
							// Existing sale: every DefaultProductPerCustomer line is set to the
							// member count. Lowering it needs permission 46 if the line was
							// printed in kitchen, then permission 47 if it was also Printed. The
							// checks are chained, so both must pass. NotOk leaves the line and the
							// member count unchanged.
							for (int i = 0; i < m_adapter.getCount(); i++)
							{
								FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) m_adapter.getItem(i);
								if (currentLine.DefaultProductPerCustomer)
								{
									//Set or change the ammount value.
									if (tableMember < currentLine.Quantity)
									{
										if (currentLine.PrintedInKitchen)
										{  //Bajo la cantidad del producto imprimido
											// Copied into a final local so the anonymous
											// permission callbacks can capture it.
											final int lockedMembers = tableMember;

											AndroidOperations.CheckPermission(ShowRegisterAct.this, new AndroidOperations.PermissionResult()
											{
												@Override
												public void Ok()
												{
													if (currentLine.Printed)
													{
														AndroidOperations.CheckPermission(ShowRegisterAct.this, new
														AndroidOperations.PermissionResult()
														{
															@Override
															public void Ok()
															{
																AndroidOperations.OrderData.TableMembers = lockedMembers;

																DoChangeAmount(currentLine, lockedMembers);
															}

															@Override
															public void NotOk()
															{
															}
														}, 47);
													} else
													{
														AndroidOperations.OrderData.TableMembers = lockedMembers;

														DoChangeAmount(currentLine, lockedMembers);
													}
												}

												@Override
												public void NotOk()
												{
												}
											}, 46);
										} else
										{
											if (currentLine.Printed)
											{
												final int lockedMembers = tableMember;
												AndroidOperations.CheckPermission(ShowRegisterAct.this, new AndroidOperations.PermissionResult()
												{
													@Override
													public void Ok()
													{
														DoChangeAmount(currentLine, lockedMembers);
													}

													@Override
													public void NotOk()
													{
													}
												}, 47);
											} else
											{
												AndroidOperations.OrderData.TableMembers = tableMember;

												DoChangeAmount(currentLine, tableMember);
											}
										}
									} else
									{
										AndroidOperations.OrderData.TableMembers = tableMember;

										DoChangeAmount(currentLine, tableMember);
									}
									// Cleared once any default line was found, so the member count
									// alone is stored only when the sale has no default line.
									makeBasicProduct = false;
								}
							}
							if (makeBasicProduct)
							{
								AndroidOperations.OrderData.TableMembers = tableMember;

								return;
							}
						} else
						{
							// New sale: the returned articles are added one at a time, and each
							// completion triggers the next. Example with 3 items: add 0,
							// ResultOk(0) adds 1, ResultOk(1) adds 2, ResultOk(2) stops because 3
							// >= 3.
							AndroidOperations.OrderData.TableMembers = tableMember;
							if (seriesList.size() > 0)
							{
								final int lockedMembers3 = tableMember;
								final List<ItemDataNode> items = seriesList;
								EventDataClickResult call = new EventDataClickResult()
								{
									@Override
									public void ResultOk(int index)
									{
										// After the last article the table name is asked for when
										// TCRequestTableName is set.
										if (index + 1 >= items.size())
										{
											if (Parameters.TCRequestTableName)
												AskTableName();
											_pressed = false;
										} else
										{
											ItemDataNode article = (ItemDataNode) items.get(index + 1);
											article.Price = article.GetPriceTariff();
											EventDataClick(article, null, lockedMembers3, true, index + 1, this);
										}
									}
								};

								ItemDataNode article = (ItemDataNode) items.get(0);
								article.Price = article.GetPriceTariff();
								EventDataClick(article, null, tableMember, true, 0, call);
								// The 30 ms delay lets the first insert start before the panel is
								// expanded, using whichever expand button is visible.
								if (_btnExpand.getVisibility() != View.GONE)
								{
									_btnExpand.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											ExpandCollapseSC(30);
										}
									}, 30L);
								} else if (_btnExpand2.getVisibility() != View.GONE)
									_btnExpand2.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											ExpandCollapseSC(30);
										}
									}, 30L);
							} else
							{
								if (Parameters.TCRequestTableName)
									AskTableName();
								_pressed = false;
							}
						}
					}
				} catch (Exception e)
				{
					// Any failure while applying the members ends the screen with result 1.
					AndroidOperations.AppendLog("OnactRes. ActTableM:" + e.getMessage());
					setResult(1);
					finish();
				}
			} else if (resultCode == Activity.RESULT_CANCELED && isNew)
			{
				// Cancelling the members dialog of a brand-new sale also cancels this screen.
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else _pressed = false;
			return;
		}

		// Requests 3, 5, 10 and 11 pass an OK result straight up and close this screen.
		if (requestCode == 3)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			_pressed = false;
			return;
		}

		// Course dialog. isNew true means the course belongs to an article being added. Otherwise
		// it changes the selected line.
		if (requestCode == 4)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				int courseNumber = data.getIntExtra("newCourse", 1);
				boolean askDP = data.getBooleanExtra("isNew", false);

				if (askDP)
				{
					// The course has to be set before MakeAddLine so the new line is created with
					// it.
					_selectedItem.CourseNumber = courseNumber; // update course
					AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
					{
						@Override
						public void ResultOk()
						{
							if (Parameters.OptionsArticle != null) Parameters.OptionsArticle.clear();
							if (_selectedItem.AskText)
							{
								AcceptArticleClicks = false;
								AskArticleText(_selectedItem);
							} else
							{
								if (_selectedItem.HasPromotions)
								{
									AcceptArticleClicks = false;
									AskArticlePromotion(_selectedItem);
								}
							}
							m_adapter.notifyDataSetChanged();
							_selectedItem = null;
							Parameters.OptionsArticle = null;
							Parameters.ModifiersArticle = null;
							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
						}
					};
					MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
				} else
				{
					// Existing line: the change is made locally at once and confirmed on the
					// server when online.
					_orderChanged = true;
					int posi = m_adapter.getPosition();
					FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
					currentLine.CourseNumber = courseNumber;
					if (Parameters.ModeOffline)
					{
						m_adapter.notifyDataSetChanged();
						AcceptArticleClicks = false;
						ActivateGridDelayed();
					} else
					{
						OkHttpStuff.CallbackResult resultCourse = new OkHttpStuff.CallbackResult()
						{
							@Override
							public void CallbackOk(String mailUser, Object foriginal)
							{
								ShowRegisterAct.this.runOnUiThread(() ->
								{
									m_adapter.notifyDataSetChanged();
									AcceptArticleClicks = false;
									ActivateGridDelayed();
								});
							}

							@Override
							public void CallbackFailure()
							{
								setResult(1);
								finish();
							}
						};
						_wcf.wcf_DoChangeCourse(currentLine.IdLine, courseNumber, resultCourse, this);
					}
				}
			}
			_pressed = false;
			return;
		}

		if (requestCode == 5)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			_pressed = false;
			return;
		}

		// Price dialog.
		if (requestCode == 6)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					// Number > -1 means an article from the grid is being added. Otherwise the
					// price applies to the selected register line.
					double newPrice = data.getDoubleExtra("newPrice", 0.0);
					//Si lo modifico desde el Item Menu, lo agrego, sino lo paso de una.
					if (_selectedItem.Number > -1)
					{
						// The price is written into the tariff entry for CurrentTableTariff. If no
						// entry exists, one is appended.
						if (_selectedItem.Tar.length > 0)
						{
							boolean found = false;
							for (Tar current : _selectedItem.Tar)
							{
								if (current.Number == AndroidOperations.CurrentTableTariff)
								{
									current.Price = newPrice;
									found = true;
									break;
								}
							}
							if (!found)
							{
								List<Tar> newList = new ArrayList<Tar>(Arrays.asList(_selectedItem.Tar));
								Tar tar = new Tar();
								tar.Number = AndroidOperations.CurrentTableTariff;
								tar.Price = newPrice;
								newList.add(tar);
								_selectedItem.Tar = newList.toArray(new Tar[newList.size()]);
							}
						}else
						{
							// No tariffs yet: the array gets a single entry for the current
							// tariff.
							List<Tar> newList = new ArrayList<>();
							Tar tar = new Tar();
							tar.Number = AndroidOperations.CurrentTableTariff;
							tar.Price = newPrice;
							newList.add(tar);
							Tar[] array = new Tar[newList.size()];
							array[newList.size()-1] = newList.get(newList.size()-1);
							_selectedItem.Tar = array;
						}

						// Kept so the pieces dialog (request 12) writes this price back into the
						// tariff array it returns.
						_askPrice = true;
						_newAskPrice = newPrice;
						_selectedItem.Price = newPrice; //Para que ya muestre el cambi.o

						// After the price, the remaining prompts follow in a fixed order: pieces,
						// options, kg, litres, modifiers, course, text. Then the line is added.
						// Each prompt returns here, and its own request code continues the chain.
						if (_selectedItem.HasPieces)
						{
							AskArticlePieces(_selectedItem);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null && _selectedItem.ChildOptions.length > 0)
						{
							AskArticleOptionals(_selectedItem);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.PricePerKg)
						{
							AskArticleKG(_selectedItem);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.PricePerLt)
						{
							AskArticleLT(_selectedItem);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.HasModifiersAutoShow)
						{
							AskArticleModifiers(_selectedItem);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.AskDinnerPass)
						{
							DoChangeCourse(true);
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.AskText)
						{
							AcceptArticleClicks = false;
							AskArticleText(_selectedItem);
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else
						{
							AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
							{
								@Override
								public void ResultOk()
								{
									//If the article has promotion I present them
									if (_selectedItem.HasPromotions)
									{
										AcceptArticleClicks = false;
										AskArticlePromotion(_selectedItem);
									}
									//Here I calculate the total again
									GetOrderTotal();
									_selectedItem = null;
									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								}
							};

							MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
						}
					} else
					{
						//Si lo modifico desde una línea.
						int posi = m_adapter.getPosition();
						// Editing a line's price resets Piece and zeroes the option prices, so the
						// line is treated as a plain priced line afterwards.
						FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
						currentLine.Price = newPrice;
						currentLine.Piece = 0; //Reinicio para que luego no pase por acá.
						currentLine.SetZeroPriceOptions();
						m_adapter.notifyDataSetChanged();
						OkHttpStuff.CallbackResult resultPrice = new OkHttpStuff.CallbackResult()
						{
							@Override
							public void CallbackOk(String mailUser, Object foriginal)
							{
								GetOrderTotal();
								AcceptArticleClicks = false;
								ActivateGridDelayed();
								_pressed = false;
							}

							@Override
							public void CallbackFailure()
							{
								AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
								setResult(1);
								finish();
							}
						};
						// Offline, the callback is run directly with an empty reply, so both modes
						// share the same completion.
						if (Parameters.ModeOffline)
							resultPrice.CallbackOk("", null);
						else _wcf.ChangePrice(currentLine.IdLine, newPrice, resultPrice, this);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				_pressed = false;
			}
			return;
		}

		// Modifiers dialog.
		if (requestCode == 7)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					int posi = m_adapter.getPosition();
					int idLine = data.getIntExtra("idLine", -1);
					// idLine -1 means the modifiers belong to an article being added. Otherwise
					// they replace those of an existing line.
					if (idLine == -1)
					{
						if (_selectedItem.AskDinnerPass)
						{
							DoChangeCourse(true);
							_pressed = false;
						} else if (_selectedItem.AskText)
						{
							AcceptArticleClicks = false;
							AskArticleText(_selectedItem);
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else
						{
							AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
							{
								@Override
								public void ResultOk()
								{
									if (Parameters.OptionsArticle != null) Parameters.OptionsArticle.clear();
									if (Parameters.ModifiersArticle != null) Parameters.ModifiersArticle.clear();
									if (_selectedItem.HasPromotions)
									{
										AcceptArticleClicks = false;
										AskArticlePromotion(_selectedItem);
									}
									m_adapter.notifyDataSetChanged();
									_selectedItem = null;
									Parameters.OptionsArticle = null;
									Parameters.ModifiersArticle = null;
									GetOrderTotal();
									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								}
							};
							MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
						}
					} else
					{
						if (Parameters.ModeOffline)
						{
							FreezeSalesOrderLine salesOrderLine = (FreezeSalesOrderLine) AndroidOperations.OrderData.SaleLines.get(posi);

							// The list is copied into a new array of the same size, so the line
							// ends up with exactly the returned modifiers.
							ArrayList<FreezeSalesOrderLineModifier> optionsList = UpdateModifiers(idLine);
							salesOrderLine.Modifiers = new FreezeSalesOrderLineModifier[optionsList.size()];
							int counter = 0;
							for (FreezeSalesOrderLineModifier listItem : optionsList)
							{
								salesOrderLine.Modifiers[counter] = listItem;
								counter++;
							}

							m_adapter.notifyDataSetChanged();
							_selectedItem = null;
							Parameters.OptionsArticle = null;
							Parameters.ModifiersArticle = null;
							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						}
						OkHttpStuff.CallbackResult resultMod = new OkHttpStuff.CallbackResult()
						{
							@Override
							public void CallbackOk(String mailUser, Object foriginal)
							{
								// SerialIdOk false marks the device serial invalid and ends the
								// session with result 1.
								GenericResult gsonResult = new Gson().fromJson(mailUser, GenericResult.class);
								if (!gsonResult.SerialIdOk)
								{
									Parameters.SerialOk = false;
									setResult(1);
									finish();
									return;
								}

								// The line is taken from the adapter position saved before the
								// call.
								FreezeSalesOrderLine salesOrderLine = (FreezeSalesOrderLine) AndroidOperations.OrderData.SaleLines.get(posi);

								ArrayList<FreezeSalesOrderLineModifier> optionsList = UpdateModifiers(idLine);
								salesOrderLine.Modifiers = new FreezeSalesOrderLineModifier[optionsList.size()];
								int counter = 0;
								for (FreezeSalesOrderLineModifier listItem : optionsList)
								{
									salesOrderLine.Modifiers[counter] = listItem;
									counter++;
								}
								ShowRegisterAct.this.runOnUiThread(() ->
								{
									m_adapter.notifyDataSetChanged();
									_selectedItem = null;
									Parameters.OptionsArticle = null;
									Parameters.ModifiersArticle = null;
									GetOrderTotal();
									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								});
							}

							@Override
							public void CallbackFailure()
							{
								AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
								setResult(1);
								finish();
							}
						};

						_wcf.UpdateModifiers(idLine, _selectedItem.Number, resultMod, this);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				Parameters.OptionsArticle = null;
				Parameters.ModifiersArticle = null;
				_pressed = false;
			}
			return;
		}

		// Optionals/description dialog. Same split as modifiers: idLine -1 continues adding an
		// article, otherwise the line's options and Description are replaced.
		if (requestCode == 8)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					//Obtain the position
					int posi = m_adapter.getPosition();

					int idLine = data.getIntExtra("idLine", -1);
					String newDescription = data.getStringExtra("newDescription");

					if (idLine == -1)
					{
						// The description becomes the ticket text of the article being added.
						_selectedItem.TicketText = newDescription;

						if (_selectedItem.HasModifiersAutoShow)
						{
							AskArticleModifiers(_selectedItem);
							_pressed = false;
							return;
						} else if (_selectedItem.AskDinnerPass)
						{
							DoChangeCourse(true);
							_pressed = false;
							return;
						} else if (_selectedItem.AskText)
						{
							AcceptArticleClicks = false;
							AskArticleText(_selectedItem);
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else
						{
							AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
							{
								@Override
								public void ResultOk()
								{
									if (_selectedItem.HasPromotions)
									{
										AcceptArticleClicks = false;
										AskArticlePromotion(_selectedItem);
									}
									_selectedItem = null;
									GetOrderTotal();
									if (Parameters.OptionsArticle != null) Parameters.OptionsArticle.clear();
									if (Parameters.ModifiersArticle != null) Parameters.ModifiersArticle.clear();

									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								}
							};
							MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
						}
					} else
					{
						//Update Optionals
						if (Parameters.ModeOffline)
						{
							FreezeSalesOrderLine salesOrderLine = (FreezeSalesOrderLine) AndroidOperations.OrderData.SaleLines.get(posi);
							ArrayList<FreezeSalesOrderLineOption> optionsList = UpdateOptions(idLine);
							salesOrderLine.Description = newDescription;
							salesOrderLine.Options = new FreezeSalesOrderLineOption[optionsList.size()];
							int counter = 0;
							for (FreezeSalesOrderLineOption listItem : optionsList)
							{
								salesOrderLine.Options[counter] = listItem;
								counter++;
							}
							m_adapter.notifyDataSetChanged();
							_selectedItem = null;
							GetOrderTotal();
							Parameters.OptionsArticle = null;
							Parameters.ModifiersArticle = null;
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						}

						OkHttpStuff.CallbackResult resultTextArt = new OkHttpStuff.CallbackResult()
						{
							@Override
							public void CallbackOk(String mailUser, Object foriginal)
							{
								GenericResult gsonResult = new Gson().fromJson(mailUser, GenericResult.class);

								if (!gsonResult.SerialIdOk)
								{
									Parameters.SerialOk = false;
									setResult(1);
									finish();
									return;
								}

								FreezeSalesOrderLine salesOrderLine = (FreezeSalesOrderLine) AndroidOperations.OrderData.SaleLines.get(posi);
								ArrayList<FreezeSalesOrderLineOption> optionsList = UpdateOptions(idLine);
								salesOrderLine.Description = newDescription;
								salesOrderLine.Options = new FreezeSalesOrderLineOption[optionsList.size()];
								int counter = 0;
								for(FreezeSalesOrderLineOption listItem : optionsList)
								{
									salesOrderLine.Options[counter] = listItem;
									counter++;
								}
								ShowRegisterAct.this.runOnUiThread(()-> {
									m_adapter.notifyDataSetChanged();
									_selectedItem = null;
									GetOrderTotal();
									Parameters.OptionsArticle = null;
									Parameters.ModifiersArticle = null;
									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								});
							}

							@Override
							public void CallbackFailure()
							{
								AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
								setResult(1);
								finish();
							}
						};

						// Parameters.OptionsArticle is sent here and cleared only in the callback,
						// so it must not be reset before the reply.
						_wcf.UpdateOptionals(idLine, _selectedItem.Number, _selectedItem.Piece, Parameters.OptionsArticle, resultTextArt, this);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				Parameters.OptionsArticle = null;
				_pressed = false;
			}
			return;
		}

		// Pieces dialog.
		if (requestCode == 12)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					//Obtengo el precio
					double newPrice = data.getDoubleExtra("newPrice", 0.0);
					int newPiece = data.getIntExtra("piece", -1);
					double discount = data.getDoubleExtra("pieceDiscount", 0);
					boolean dontShowOpt = data.getBooleanExtra("dontshowoptionals", false);
					String newDescription = data.getStringExtra("newDescription");

					//Si lo modifico desde el Item Menu, lo agrego, sino lo paso de una.
					if (_selectedItem.Number > -1)
					{
						// The dialog's tariff array replaces the article's own.
						_selectedItem.Tar = AskPiecesAct.tariff; //array choosed on dialog.
						// A price typed earlier in the price dialog (request 6) is applied once to
						// the current tariff, then forgotten.
						if (_askPrice)
						{
							//Verify if I have a price for the tariff and change its price.
							for (Tar current : _selectedItem.Tar)
							{
								if (current.Number == AndroidOperations.CurrentTableTariff)
								{
									current.Price = _newAskPrice;
									//Avoid to enter again.
									_askPrice = false;
									_newAskPrice = 0;
									break;
								}
							}
						}
						_selectedItem.Price = newPrice;
						_selectedItem.Piece = newPiece;
						_selectedItem.PieceDiscount = discount;
						_selectedItem.TicketText = newDescription;
						//Hay que llenar los hijos del objeto.
						ItemDataNode tempItem = (ItemDataNode) Parameters.ItemNormal.GetArticle(_selectedItem.Number);
						// Child options and modifiers are copied from the catalog article so the
						// follow-up prompts below can see them.
						_selectedItem.ChildOptions = tempItem.ChildOptions;
						_selectedItem.ChildModifiers = tempItem.ChildModifiers;

						// A menu asks for a quantity first (request 1100) unless QtyArticleMode is
						// set, in which case the menu opens with the current amount.
						if (_selectedItem.Menu)
						{
							if (!Parameters.QtyArticleMode)
							{
								Intent intent = new Intent(ShowRegisterAct.this, AskQuantityAct.class);
								intent.putExtra("quantity", _currentAmount);
								intent.putExtra("isArticle", false);
								startActivityForResult(intent, 1100);
							} else ShowMenu(-1, _selectedItem, _currentAmount);

							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null && _selectedItem.ChildOptions.length > 0 && !dontShowOpt)
						{
							AskArticleOptionals(_selectedItem);
							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.HasModifiersAutoShow)
						{
							AskArticleModifiers(_selectedItem);
							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else if (_selectedItem.AskDinnerPass)
						{
							DoChangeCourse(true);
							GetOrderTotal();
							AcceptArticleClicks = false;
							ActivateGridDelayed();
							_pressed = false;
							return;
						} else
						{
							AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
							{
								@Override
								public void ResultOk()
								{
									if (_selectedItem.HasPromotions)
									{
										AcceptArticleClicks = false;
										AskArticlePromotion(_selectedItem);
									}
									_selectedItem = null;
									GetOrderTotal();
									AcceptArticleClicks = false;
									ActivateGridDelayed();
									_pressed = false;
								}
							};
							MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
						}
					} else
					{
						_pressed = false;
					}
				} else _pressed = false;
			} else
			{
				_pressed = false;
			}
			return;
		}

		// Menu contents.
		if (requestCode == 9)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				_orderChanged = true;
				if (AndroidOperations.LinesInMenu != null)
				{
					//Si viene -1, es por ADD, sino es por edit.
					int idLine = data.getIntExtra("idline", -1);
					// idline -1 means adding a new menu. Otherwise an existing one is being
					// edited.
					AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
					{
						@Override
						public void ResultOk()
						{
							//Agrego todos los items del menu, debo agregar la línea padre.
							FreezeSalesOrderLine fatherLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
							// Children are inserted directly after the father line, in LinesInMenu
							// order.
							int posi = m_adapter.getPosition() + 1;
							int idM;
							// A father that already has a menu id keeps it, and its old children
							// are removed first. The i-- keeps the loop from skipping the item
							// that moved into the removed slot.
							if (fatherLine.Menu > 0)
							{
								idM = fatherLine.Menu;
								//Borro los hijos anteriores.
								for (int i = 0; i < m_adapter.getCount(); i++)
								{
									FreezeSalesOrderLine currentItem = (FreezeSalesOrderLine) m_adapter.getItem(i);
									if (currentItem.Menu == fatherLine.Menu)
									{
										if (currentItem.IdLine != fatherLine.IdLine)
										{
											m_adapter.remove(currentItem);
											i--;
										}
									}
								}
							} else
							{
								// A new menu takes the highest Menu id in the list plus one.
								// Example: ids 1 and 3 give 4.
								int lastPosi = 0;
								for (int i = 0; i < m_adapter.getCount(); i++)
								{
									FreezeSalesOrderLine currentItem = (FreezeSalesOrderLine) m_adapter.getItem(i);
									if (currentItem.Menu > lastPosi)
										lastPosi = currentItem.Menu;
								}
								lastPosi++;
								idM = lastPosi;
							}

							fatherLine.Menu = idM;

							for (int i = 0; i < AndroidOperations.LinesInMenu.size(); i++)
							{
								FreezeSalesOrderLine item = AndroidOperations.LinesInMenu.get(i);
								item.Menu = idM;
								m_adapter.insert(item, posi++);
							}

							// The default product is reduced by the father's quantity only when
							// adding.
							if (idLine == -1)
							{ //Si no es una edicion.
								RemoveDefaultProduct(fatherLine.Quantity);
							}
							if (Parameters.ModeOffline)
							{
								m_adapter.notifyDataSetChanged();

								_selectedItem = Parameters.ItemNormal.GetArticle(fatherLine.Article);
								if (_selectedItem.HasPromotions)
								{
									AcceptArticleClicks = false;
									AskArticlePromotion(_selectedItem);
								}
								AcceptArticleClicks = false;
								ActivateGridDelayed();
								_selectedItem = null;
								GetOrderTotal();
							} else
							{
								// Online, the whole list is reloaded from the server and replaces
								// both the adapter and OrderData.SaleLines.
								OkHttpStuff.CallbackResult resultLineMemory = new OkHttpStuff.CallbackResult()
								{
									@Override
									public void CallbackOk(String en, Object foriginal)
									{
										Type type = new TypeToken<List<FreezeSalesOrderLine>>()
										{
										}.getType();
										List<FreezeSalesOrderLine> list = new Gson().fromJson(en, type);
										runOnUiThread(()-> {
											m_adapter.clear();
											AndroidOperations.OrderData.SaleLines.clear();
											for (FreezeSalesOrderLine line : list)
											{
												// A menu father line, not a MenuPart, ends the
												// pending additional sale.
												if (!line.MenuPart && line.Menu != 0)
												{
													if (_hasAdditionalSale)
														_hasAdditionalSale = false;
												}
												m_adapter.add(line);
											}
											m_adapter.notifyDataSetChanged();
											AcceptArticleClicks = false;
											//Para ver si tengo promociones en el seleccionado
											if (_selectedItem != null && _selectedItem.HasPromotions)
												AskArticlePromotion(_selectedItem);
											ActivateGridDelayed();
											_selectedItem = null;
											GetOrderTotal();
										});
									}

									@Override
									public void CallbackFailure()
									{
										AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
										setResult(1);
										finish();
									}
								};
								_wcf.UpdateLinesMemory(resultLineMemory, ShowRegisterAct.this, true);
							}
						}
					};

					if (idLine == -1)
					{
						//Si no estoy en modo edicion tengo una venta adicional de un Menu.
						if (_hasAdditionalSale)
						{
							// An additional sale opened from a promotion is linked to the last
							// line's IdLine.
							int posi = AndroidOperations.OrderData.SaleLines.size() - 1;
							FreezeSalesOrderLine lastLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
							MakeAddLine(_selectedItem, _currentAmount, lastLine.IdLine, true, false, resultAction);
						} else
							MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
					} else
						resultAction.ResultOk();
				} else
				{
					// No menu lines returned: only the promotion prompt and the total are handled.
					m_adapter.notifyDataSetChanged();
					if (_selectedItem.HasPromotions)
					{
						AcceptArticleClicks = false;
						AskArticlePromotion(_selectedItem);
					}
					AcceptArticleClicks = false;
					ActivateGridDelayed();
					_selectedItem = null;
					GetOrderTotal();
				}
			} else
			{
				AcceptArticleClicks = false;
				ActivateGridDelayed();
				_selectedItem = null;
			}
			_pressed = false;
			return;
		}

		if (requestCode == 10)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			return;
		}

		if (requestCode == 11)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				setResult(Activity.RESULT_OK);
				finish();
			} else _pressed = false;
			return;
		}

		// Result of the promotion chosen for the selected article.
		if (requestCode == 13)
		{
			// Promotion dialog. The article grid is blocked on every outcome.
			AcceptArticleClicks = false;
			ActivateGridDelayed();
			if (resultCode == Activity.RESULT_OK)
			{
				double newPrice = data.getDoubleExtra("newPrice", 0.0);
				int promoArticle = data.getIntExtra("article", -1);
				boolean isMenu = data.getBooleanExtra("menu", false);
				// Read before any callback clears _selectedItem.
				int selectedNumber = _selectedItem.Number;
				AndroidOperations.ResultInterface resultPromo = new AndroidOperations.ResultInterface()
				{
					@Override
					public void ResultOk()
					{
						_selectedItem = null;
						GetOrderTotal();
						AcceptArticleClicks = false;
						ActivateGridDelayed();
						_pressed = false;
					}
				};
				// Offline, the chosen promotion is added from the article's own list at the
				// returned price and linked to the last line.
				if (Parameters.ModeOffline)
				{
					for (ItemDataNode promotion : _selectedItem.Promotions)
					{
						if (promotion.Number == promoArticle)
						{
							for (Tar current : _selectedItem.Tar)
							{
								if (current.Number == AndroidOperations.CurrentTableTariff)
								{
									current.Price = newPrice;
									break;
								}
							}
							FreezeSalesOrderLine lastLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(AndroidOperations.OrderData.SaleLines.size() - 1);
							MakeAddLine(promotion, _currentAmount, lastLine.IdLine, true, true, resultPromo);
						}
					}
				} else if (isMenu)
				{
					// A menu promotion goes through the menu flow, and _hasAdditionalSale makes
					// request 9 link it to the last line.
					_selectedItem = Parameters.ItemNormal.GetArticle(promoArticle);
					if (!Parameters.QtyArticleMode)
					{
						Intent intent = new Intent(ShowRegisterAct.this, AskQuantityAct.class);
						intent.putExtra("quantity", _currentAmount);
						intent.putExtra("isArticle", false);
						startActivityForResult(intent, 1100);
					} else ShowMenu(-1, _selectedItem, _currentAmount);
					_hasAdditionalSale = true;
				} else
				{
					// Otherwise the promoted article is fetched from the server and added, linked
					// to the last line.
					OkHttpStuff.CallbackResult resultArticle = new OkHttpStuff.CallbackResult()
					{
						@Override
						public void CallbackOk(String en, Object foriginal)
						{
							ItemDataNode article = new Gson().fromJson(en, ItemDataNode.class);
							FreezeSalesOrderLine lastLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(AndroidOperations.OrderData.SaleLines.size() - 1);
							MakeAddLine(article, _currentAmount, lastLine.IdLine, true, true, resultPromo);
						}

						@Override
						public void CallbackFailure()
						{
							AndroidOperations.AppendLog("AskArticlePromotion - DISCONNECT");
							setResult(1);
							finish();
						}
					};
					_wcf.GetArticleInfo(promoArticle, selectedNumber, resultArticle, this);
				}
			} else _pressed = false;
			return;
		}

		// Reloads the lines synchronously from the server after the child screen changed them.
		if (requestCode == 15)
		{
			if (resultCode != Activity.RESULT_OK)
			{
				_pressed = false;
				return;
			}
			//Traigo los productos nuevamente.
			List<FreezeSalesOrderLine> list = null;
			try
			{
				list = _wcf.GetLinesInMemory();
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			m_adapter.clear();
			AndroidOperations.OrderData.SaleLines.clear();
			for (FreezeSalesOrderLine line : list)
			{
				m_adapter.add(line);
			}

			GetOrderTotal();
			_pressed = false;
			return;
		}

		// Table name dialog. An empty name changes nothing and allows taps again.
		if (requestCode == 16)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				_orderChanged = true;
				String newString = bundle.getString("tablename");
				AcceptArticleClicks = false;
				ActivateGridDelayed();
				if (newString.length() > 0)
				{
					OkHttpStuff ohs = new OkHttpStuff(Parameters.WcfUrl);
					Map<String, String> params = new HashMap<String, String>();
					params.put("deviceid", AndroidOperations.DeviceID);
					// Sent with an uppercase first character.
					params.put("tablename", AndroidOperations.AsUpperCaseFirstChar(newString));

					try
					{
						String response = ohs.syncGet("SetTableName/", params);
						if (response == null || response.equals(""))
						{
							AndroidOperations.AppendLog("Restarting from OnactRes. ActTableM");
							setResult(1);
							finish();
						}
						Type type = new TypeToken<GenericResult>()
						{
						}.getType();
						GenericResult gsonResult = new Gson().fromJson(response, type);

						if (gsonResult == null)
						{
							AndroidOperations.AppendLog("OnactRes. ActTableM:Error Null");
							setResult(1);
							finish();
						} else
						{
							AcceptArticleClicks = true;
							AndroidOperations.TableName = newString;
							// The label is cleared when the name equals the default "<table> N"
							// text, so only custom names are shown.
							if (!AndroidOperations.TableName.equals(getString(R.string.ShowRegisterTable) + " " + AndroidOperations.CurrentTable))
							{
								if (AndroidOperations.TableName.length() > 0)
								{
									_txtTableNameCustom.setText("/ " + AndroidOperations.AsUpperCaseFirstChar(AndroidOperations.TableName));
								} else
									_txtTableNameCustom.setText("");
							} else
								_txtTableNameCustom.setText("");
						}
					} catch (Exception e)
					{
						AndroidOperations.AppendLog("OnactRes. ActTableM:" + e.getMessage());
						setResult(1);
						finish();
					}
				} else
				{
					AcceptArticleClicks = true;
				}
			}
			_pressed = false;
			return;
		}

		// Requests 17, 18 and 19 need a non-empty reason. An empty one shows a warning and stops
		// the action.
		if (requestCode == 17)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String newString = data.getStringExtra("message");
				if (newString.length() > 0) RemoveSaleActionStep3(newString.toString());
				else _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
			}
			return;
		}

		if (requestCode == 18)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String newString = data.getStringExtra("message");
				if (newString.length() > 0)
					RemoveLineActionStep3(_lineToDelete, newString, _qtyToDelete, _qtyOriginal);
				else _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
			}
			return;
		}

		if (requestCode == 19)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String newString = data.getStringExtra("message");
				if (newString.length() > 0)
					MakeInvite_Action2(_lineToDelete, _isInvited, newString);
				else _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.ReasonForContinue));
			}
			return;
		}

		// Text dialog.
		if (requestCode == 20)
		{
			if (resultCode == RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					String newText = data.getStringExtra("newText");

					if (_selectedItem.Number > -1)
					{
						if (newText.trim().length() > 0)
							_selectedItem.TicketText = newText;
						// A blank text keeps the article's ticket text unchanged.
						AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
						{
							@Override
							public void ResultOk()
							{
								if (_selectedItem.HasPromotions)
								{
									AcceptArticleClicks = false;
									AskArticlePromotion(_selectedItem);
								}
								m_adapter.notifyDataSetChanged();
								_selectedItem = null;
								AcceptArticleClicks = false;
								ActivateGridDelayed();
								_pressed = false;
								Parameters.OptionsArticle = null;
								Parameters.ModifiersArticle = null;
								GetOrderTotal();
							}
						};
						MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
					} else
					{
						// The text replaces the description of the selected line.
						int posi = m_adapter.getPosition();
						// For an existing line the text replaces its Description.
						FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
						currentLine.Description = newText;
						m_adapter.notifyDataSetChanged();
						OkHttpStuff.CallbackResult resultText = new OkHttpStuff.CallbackResult()
						{
							@Override
							public void CallbackOk(String mailUser, Object foriginal)
							{
								AcceptArticleClicks = false;
								ActivateGridDelayed();
								_pressed = false;
							}

							@Override
							public void CallbackFailure()
							{
								AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
								setResult(1);
								finish();
							}
						};
						if (Parameters.ModeOffline)
							resultText.CallbackOk("", null);
						else _wcf.ChangeText(currentLine.IdLine, newText, resultText, this);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				_pressed = false;
			}
			return;
		}

		// Weight dialog for an article being added. newKG is in grams.
		if (requestCode == 14)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					int kg = data.getIntExtra("newKG", 0);
					_selectedItem.SetKG(kg);
					// Example: 250 g at 12.0 per kg gives 250 * 12.0 / 1000 = 3.0.
					_priceKg = (kg * _selectedItem.GetPriceTariff()) / 1000;
					//wcf ask if I have options or anything, only if I end we calculate.
					if (_selectedItem.HasPieces)
					{
						AskArticlePieces(_selectedItem);
						ReturnAskKgLt(true);
					} else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null && _selectedItem.ChildOptions.length > 0)
					{
						AskArticleOptionals(_selectedItem);
						ReturnAskKgLt(true);
					} else if (_selectedItem.HasModifiersAutoShow)
					{
						AskArticleModifiers(_selectedItem);
						ReturnAskKgLt(true);
					} else if (_selectedItem.AskDinnerPass)
					{
						DoChangeCourse(true);
						ReturnAskKgLt(true);
					} else if (_selectedItem.AskText)
					{
						AcceptArticleClicks = false;
						AskArticleText(_selectedItem);
						ActivateGridDelayed();
						_pressed = false;
						return;
					} else
					{
						AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
						{
							@Override
							public void ResultOk()
							{
								if (_selectedItem.HasPromotions)
								{
									AcceptArticleClicks = false;
									AskArticlePromotion(_selectedItem);
								}
								_selectedItem = null;
								ReturnAskKgLt(false);
							}
						};

						// Editing a per-kg article replaces its old line rather than adding a
						// second one.
						if (_selectedItem.PricePerKg && _editArticleKg)
						{
							RemoveArticleWithKgLt();
						}
						MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				_pressed = false;
			}
			return;
		}

		// Weight change of an existing line. Its price becomes tariff times grams / 1000.
		if (requestCode == 21)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				_orderChanged = true;
				int kg = data.getIntExtra("newKG", 0);
				int posi = m_adapter.getPosition();
				FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
				currentLine.Weight = kg;
				currentLine.Price = _selectedItem.GetPriceTariff() * currentLine.Weight / 1000;

				if (Parameters.ModeOffline)
				{
					// Offline, RemoveLineActionStep2 is called with the line's quantity, then the
					// line is re-inserted at the same position with a fresh MaxID and
					// PrintedInKitchen cleared.
					int pos = m_adapter.getPosition();
					RemoveLineActionStep2(currentLine.Quantity, 0);
					MaxID++;
					currentLine.IdLine = MaxID;
					currentLine.PrintedInKitchen = false;
					m_adapter.insert(currentLine, pos);
					m_adapter.notifyDataSetChanged();
					ReturnAskKgLt(false);
				} else
				{
					OkHttpStuff.CallbackResult resultKG = new OkHttpStuff.CallbackResult()
					{
						@Override
						public void CallbackOk(String mailUser, Object foriginal)
						{
							ReturnAskKgLt(false);
							ShowRegisterAct.this.runOnUiThread(()-> {
								m_adapter.notifyDataSetChanged();
							});
						}

						@Override
						public void CallbackFailure()
						{
							AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
							setResult(1);
							finish();
						}
					};
					_wcf.ChangeWeight(currentLine.IdLine, kg, resultKG, this);
				}
			}
			return;
		}

		if (requestCode == 22)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (_selectedItem != null)
				{
					_orderChanged = true;
					double lt = data.getDoubleExtra("newLT", 0.0);
					_selectedItem.SetLT(lt);
					// Example: 0.5 l at 4.0 per litre gives 2.0.
					_priceLt = lt * _selectedItem.GetPriceTariff();
					//wcf ask if I have options or anything, only if I end we calculate.
					if (_selectedItem.HasPieces)
					{
						AskArticlePieces(_selectedItem);
						ReturnAskKgLt(true);
					} else if (_selectedItem.HasOptionsAutoShow && _selectedItem.ChildOptions != null && _selectedItem.ChildOptions.length > 0)
					{
						AskArticleOptionals(_selectedItem);
						ReturnAskKgLt(true);
					} else if (_selectedItem.HasModifiersAutoShow)
					{
						AskArticleModifiers(_selectedItem);
						ReturnAskKgLt(true);
					} else if (_selectedItem.AskDinnerPass)
					{
						DoChangeCourse(true);
						ReturnAskKgLt(true);
					} else if (_selectedItem.AskText)
					{
						AcceptArticleClicks = false;
						AskArticleText(_selectedItem);
						ActivateGridDelayed();
						_pressed = false;
						return;
					} else
					{
						AndroidOperations.ResultInterface resultAction = new AndroidOperations.ResultInterface()
						{
							@Override
							public void ResultOk()
							{
								if (_selectedItem.HasPromotions)
								{
									AcceptArticleClicks = false;
									AskArticlePromotion(_selectedItem);
								}
								_selectedItem = null;
								ReturnAskKgLt(false);
							}
						};
						if (_selectedItem.PricePerLt && _editArticleLt)
						{
							RemoveArticleWithKgLt();
						}

						MakeAddLine(_selectedItem, _currentAmount, -1, true, false, resultAction);
					}
				} else _pressed = false;
			} else
			{
				AcceptArticleClicks = true;
				_pressed = false;
			}
			return;
		}

		if (requestCode == 23)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				_orderChanged = true;
				double lt = data.getDoubleExtra("newLT", 0.0);
				int posi = m_adapter.getPosition();
				FreezeSalesOrderLine currentLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(posi);
				currentLine.Litre = lt;
				// Litre change of an existing line. The offline path mirrors the weight case.
				currentLine.Price = _selectedItem.GetPriceTariff() * currentLine.Litre;

				if (Parameters.ModeOffline)
				{
					int pos = m_adapter.getPosition();
					RemoveLineActionStep2(currentLine.Quantity, 0);
					MaxID++;
					currentLine.IdLine = MaxID;
					currentLine.PrintedInKitchen = false;
					m_adapter.insert(currentLine, pos);
					m_adapter.notifyDataSetChanged();
					ReturnAskKgLt(false);
				} else
				{
					OkHttpStuff.CallbackResult resultLT = new OkHttpStuff.CallbackResult()
					{
						@Override
						public void CallbackOk(String mailUser, Object foriginal)
						{
							ReturnAskKgLt(false);
							ShowRegisterAct.this.runOnUiThread(()-> {
								m_adapter.notifyDataSetChanged();
							});
						}

						@Override
						public void CallbackFailure()
						{
							AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
							setResult(1);
							finish();
						}
					};
					_wcf.ChangeLitre(currentLine.IdLine, lt, resultLT, this);
				}
			}

			return;
		}

		// Forwards the permission screen's answer to the callback left pending by
		// AndroidOperations.CheckPermission.
		if (requestCode == 1011)
		{
			if (resultCode == Activity.RESULT_OK) AndroidOperations.PermissionResultCallBack.Ok();
			else AndroidOperations.PermissionResultCallBack.NotOk();
			return;
		}

		// Quantity chosen for a menu. The menu opens with it, and a cancel allows article taps
		// again.
		if (requestCode == 1100)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				int newQty = data.getIntExtra("newQty", 1);
				_currentAmount = newQty;
				ShowMenu(-1, _selectedItem, newQty);
			} else AcceptArticleClicks = true;
			return;
		}
	}

}
