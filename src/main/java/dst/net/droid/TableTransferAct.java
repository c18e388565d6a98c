package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.TableTransfer;

import java.util.ArrayList;

/**
 * Transfers the current table's or customer's sale lines to another table, customer or sub-order.
 * The left list holds clones of the current lines and the right list (_items) holds the selection.
 * AndroidOperations.itemsSelected is pointed at _items after each change.
 */
public class TableTransferAct extends Activity
{
	private ListView _registerLines;
	private ListView _registerLinesSelectArticles; 
	
	private ArrayList<FreezeSalesOrderLine> _items = new ArrayList<FreezeSalesOrderLine>();
	private ArrayList<FreezeSalesOrderLine> _itemsOriginal = new ArrayList<FreezeSalesOrderLine>();
	
	private RegisterLinesTransferAdapter m_adapter;
	private RegisterLinesTransferAdapter m_adapter2;
	private AndroidOperations _andOP;
	private int _layout;
	private double _quantity;
	
	private boolean _pressedCancel;
	private boolean _pressedTable2;
	private boolean _selectList1;//True cuando el cursor sea en listArticlesTable
	
	private Button btnSendSubOrder;
	
	public int CurrentPosition = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabletransfer);
		
		FreezeSalesOrderLine rl;
		_pressedCancel = false;
		_pressedTable2 = false; 
		_selectList1 = false;
		
		for(int i = 0; i < AndroidOperations.OrderData.SaleLines.size() ;i++)
		{
			// Lines are cloned so that quantity changes on this screen leave OrderData.SaleLines
			// untouched.
			rl = AndroidOperations.OrderData.SaleLines.get(i).clone();
			_itemsOriginal.add(rl);
		}
		
		final Button btnAllTable = findViewById(R.id.btnAllTable);
		Button btnCancelTransfer = findViewById(R.id.chgbtnCancelTransfer);
		final Button btnSelecArticle = findViewById(R.id.btnSelectArticle);  
				
		final TextView textMesaDestino = findViewById(R.id.textMesaDestino); 
		TextView textMesaOrigen = findViewById(R.id.textMesaOrigen);
		final Button btnSendTransfer = findViewById(R.id.btnSendTransfer);
				
		final Button btnSendTransferCustomer = findViewById(R.id.btnSendTransferCustomer);
		btnSendSubOrder = findViewById(R.id.btnSendTransferSubOrder);
		textMesaDestino.setVisibility(View.INVISIBLE);
		btnSendSubOrder.setVisibility(View.INVISIBLE);
		
		btnSelecArticle.setEnabled(true);
		// Exactly one of Select Articles and All Articles is enabled at a time.
		btnAllTable.setEnabled(false);
		
		//Mostramos el nombre del cliente que vamos a transferir o el numero de mesa
		if(AndroidOperations.CurrentCustomer > 0 && AndroidOperations.CurrentTable == 0)
			textMesaOrigen.setText(getString(R.string.OriginalCustomer) + " " + AndroidOperations.CurrentCustomer + " " + AndroidOperations.CurrentCustomerName);
		else if (AndroidOperations.CurrentTableSubOrder > 0)
			textMesaOrigen.setText(textMesaOrigen.getText().toString() + " " + AndroidOperations.CurrentTable + "/" + (AndroidOperations.CurrentTableSubOrder + 1));
		else 
			textMesaOrigen.setText(textMesaOrigen.getText().toString() + " " + AndroidOperations.CurrentTable);
		
		//ListView listArticlesTable
		_registerLines = findViewById(R.id.listArticlesTable);
		
		//Adapter listArticles
		_layout = R.layout.registeritem;
		m_adapter = new RegisterLinesTransferAdapter(this, _layout, _itemsOriginal);
		
		//ListView listSelectArticles 
		_registerLinesSelectArticles = findViewById(R.id.listSelectArticles);
		
		//Adapter listArticles2
		m_adapter2 = new RegisterLinesTransferAdapter(this, _layout, _items);
		
		// The right list stays hidden until Select Articles is pressed.
		_registerLinesSelectArticles.setVisibility(View.INVISIBLE);
		_registerLines.setAdapter(m_adapter);
		_andOP = new AndroidOperations(this);
		
		//Cancelar Transferencia
		btnCancelTransfer.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) {
			
				//Doble click, evitamos este problema
				if(_pressedCancel)
					return;
					
				_pressedCancel = true;
				
			
				// finish() does not stop this method, so the restore below still runs on the local
				// lists.
				setResult(RESULT_CANCELED);
 				finish();
					
				RestoreOriginalTable();//Restauramos si hubiera alguna modificacion
			}
		});
		
		//Seleccionar Artículos
		btnSelecArticle.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) {
				
				//Doble click, evitamos este problema
				if(_pressedTable2)
					return;
					
				// _pressedTable2 also marks selection mode: line clicks, quantity edits and the
				// empty-selection check depend on it. Only the All Articles button clears it.
				_pressedTable2 = true;
				
				textMesaDestino.setVisibility(View.VISIBLE);
				_registerLinesSelectArticles.setVisibility(View.VISIBLE);
				
				_registerLinesSelectArticles.setAdapter(m_adapter2);
				
				btnSelecArticle.setEnabled(false);
				btnAllTable.setEnabled(true);
					
			}
		});
		
 
		//Todos los Artículos
		btnAllTable.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) {
				

				textMesaDestino.setVisibility(View.INVISIBLE);
				_registerLinesSelectArticles.setVisibility(View.INVISIBLE);
				btnSendSubOrder.setVisibility(View.INVISIBLE);
				
				// Every selected unit goes back to the left list before the right list is hidden.
				RestoreOriginalTable(); 
				_pressedTable2 = false;
				
				btnSelecArticle.setEnabled(true);
				btnAllTable.setEnabled(false);
					
			}
		});
		
		//Botón Asignar Mesa
		btnSendTransfer.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) {
			
				//Modo selección sin artículos seleccionados
				if(_pressedTable2 && _items.size() == 0)
				{
					_andOP.ShowMessage(getString(R.string.TransferEmptyTitle), getString(R.string.TransferEmpty));
					return;
				}
					
				Intent intent = new Intent(TableTransferAct.this, SelectTableNumberAct.class);
				intent.putExtra("caller", 1);
				// Request code 3 is handled in onActivityResult: OK closes this screen, cancel
				// restores the selection.
				startActivityForResult(intent, 3);
				
			}
		});
		
		//Botón Asignar Cliente
		btnSendTransferCustomer.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) {
			
				//Modo selección sin artículos seleccionados
				if(_pressedTable2 && _items.size() == 0)
				{
					_andOP.ShowMessage(getString(R.string.TransferEmptyTitle), getString(R.string.TransferEmpty));
					return;
				}
				
				//Execute SelectCustomerAct
				Intent intent = new Intent(TableTransferAct.this, SelectCustomerAct.class);
				intent.putExtra("caller", 1);
				startActivityForResult(intent, 1);
			}
		});
		
		//Solicitar nueva Subórden
		btnSendSubOrder.setOnClickListener(new View.OnClickListener() 
		{

			public void onClick(View v) {
			
				//Show Table Members windows, active by Configuration
				if(Parameters.TCRequestTableMember && Parameters.TCAskTableMembersOnTransfer)
				{
					Intent intent = new Intent(TableTransferAct.this, AskTableMembersAct.class);
					intent.putExtra("newsale", false);
					startActivityForResult(intent, 4);
					
				}
				else
				{
					Intent intent = new Intent(TableTransferAct.this, RequestSubOrderAct.class);
					intent.putExtra("transfermode", false);
					startActivityForResult(intent, 2);
				}
				
			}//public void onClick(View v) 
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result code 1 from any child wins over the request code: this screen closes with 1 and
		// skips the itemsSelected update at the end.
		if(resultCode == RESULT_FIRST_USER)
		{
			this.setResult(RESULT_FIRST_USER);
			this.finish();
			return;
		}
		else if(requestCode == 1)//RequestCode 1: SELECCIÓN DE CLIENTES
		{
			if(resultCode == RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}
			
			if(resultCode == RESULT_CANCELED)
			{
				RestoreOriginalTable();
				m_adapter2.notifyDataSetChanged();
			}
		}
		else if(requestCode == 2)//RequestCode 2: SELECCIÓN DE SUBORDEN
		{
			if(resultCode == RESULT_OK)
			{
				Bundle b = data.getExtras();
				int newSubOrder = b.getInt("newsuborder", 0);
				int resultSubOrder = b.getInt("resultSubOrder",0);
				int resultTariff = b.getInt("resultTariff",0);
				int nextSubOrder = b.getInt("nextsuborder", 1);
				int previousSubOrder = AndroidOperations.CurrentTableSubOrder;
				
				if(newSubOrder == 1)
				{
					//Asignar nueva suborden al registro actual para la solicitud de nuevos artículos activa
					AndroidOperations.CurrentTableSubOrder = nextSubOrder;
				
					//Comprobamos si existe la suborden y si no existe se creará
					EndSubOrderTransfer(SelectTableNumberAct.MakeTransfer_Step3_SubOrder(AndroidOperations.DeviceID.toString(), Integer.toString(AndroidOperations.CurrentTable), Integer.toString(nextSubOrder), Integer.toString(AndroidOperations.CurrentTableTariff), _items, "1"));
				}
				else//No nueva suborden
				{
					//Comprobamos que las suborden origen y destina no coincidan
					if(previousSubOrder == resultSubOrder)
					{
						//Origen y destino coinciden, avisamos al usuario
						new AlertDialog.Builder(TableTransferAct.this)
						.setTitle(getString(R.string.TransferSubOrder))
						.setIcon(R.drawable.ic_dialog_icon)
						.setMessage(R.string.TransferSubOrderSame)
						.setCancelable(false)
						.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// This sets the result but does not finish, so the user stays on
								// this screen to choose again.
								setResult(RESULT_OK);
								}
						}).show()	;
					}
					else
					{
						EndSubOrderTransfer(SelectTableNumberAct.MakeTransfer_Step3_SubOrder(AndroidOperations.DeviceID.toString(), Integer.toString(AndroidOperations.CurrentTable), Integer.toString(resultSubOrder), Integer.toString(AndroidOperations.CurrentTableTariff), _items, "0"));
					}
				}
					
					
			}
			else
			{
				RestoreOriginalTable();
				m_adapter2.notifyDataSetChanged();
			}	
		}
		else if(requestCode == 3)//RequestCode 3: SELECCIÓN DE MESA
		{
			if(resultCode == RESULT_OK)
			{
				setResult(RESULT_OK);
				finish();
			}
			
			if(resultCode == RESULT_CANCELED)
			{
				RestoreOriginalTable();
				m_adapter2.notifyDataSetChanged();
			}
		}//else RequestCode 3
		else if(requestCode == 4)//RequestCode 4 Response from AskTableMembers
		{
			if(resultCode == RESULT_OK)
			{
				Bundle b = data.getExtras();
				int tableMembers = b.getInt("tablemembers" , 1);
				
				// A missing extra counts as 1 member, and negative counts are clamped to 0.
				if(tableMembers < 0)
					tableMembers = 0;
				
				AndroidOperations.desTableMembers = tableMembers;
				
				Intent intent = new Intent(TableTransferAct.this, RequestSubOrderAct.class);
				intent.putExtra("transfermode", false);
				startActivityForResult(intent, 2);
			}
		}
		else if(requestCode == 0)//RequestCode 0 ,devolvemos unidad o unidades que manda el usuario
		{
			if(resultCode == RESULT_OK)
			{
						
				// Each pass of the loops below moves one unit. AskQuantityAct returns newQty as an
				// int; the upper bound is the quantity saved when the dialog opened.
				int newQty = data.getIntExtra("newQty", 1);	
							
				if(_selectList1) //True cuando el cursor sea en listArticlesTable
				{
					if(newQty <= _quantity)
					{
						int itemIndex = m_adapter.getPosition();
						FreezeSalesOrderLine line = (FreezeSalesOrderLine)_registerLines.getItemAtPosition(itemIndex);
						//Comprobamos que exista un posible Menu asociado que desmontar
						if(line.Menu > 0 && line.MenuPart)
						{
							//Existe el Menu como LineType System, buscamos uno normal el cual
							//sea parte del menú y copiarlo en la otra lista
							for(int y = 0 ; y < m_adapter.getCount(); ++y)
							{
								FreezeSalesOrderLine item = (FreezeSalesOrderLine)_registerLines.getItemAtPosition(y);
								if(item.Menu == line.Menu && !item.MenuPart)
								{
									// Runs once: the menu master moves with its whole quantity,
									// which brings its parts along.
									for(int i = 0 ; i < 1;++i)
										MoveToSelection(item);
									break;
								}
							}
							
						}
						else
						{
							//Movemos las unidades indicadas
							for(int i = 0 ; i < newQty;++i)
								MoveToSelection(line);
						}
					}
					else
						_andOP.ShowMessage(TableTransferAct.this, getString(R.string.Warning), getString(R.string.AskQuantityInvalid));
					
				}
				else  //False cuando el cursor sea en listSelectArticles
				{
					if(newQty <= _quantity)
					{
						int itemIndex = m_adapter2.getPosition();
						FreezeSalesOrderLine line = (FreezeSalesOrderLine)_registerLinesSelectArticles.getItemAtPosition(itemIndex);
						//Comprobamos que exista un posible Menu asociado que desmontar
						if(line.Menu > 0 && line.MenuPart)
						{
							//Existe el Menu como LineType System, buscamos uno normal el cual
							//sea parte del menú y copiarlo en la otra lista
							for(int y = 0 ; y < m_adapter2.getCount(); ++y)
							{
								FreezeSalesOrderLine item = (FreezeSalesOrderLine)_registerLinesSelectArticles.getItemAtPosition(y);
								if(item.Menu == line.Menu && !item.MenuPart)
								{
									for(int i = 0 ; i < 1;++i)
										ReturnFromSelection(item);
									
									break;
								}
							}
							
						}
						else
						{
							//Movemos las unidades indicadas
							for(int i = 0 ; i < newQty;++i)
								ReturnFromSelection(line);
						}
					}
					else
						_andOP.ShowMessage(TableTransferAct.this, getString(R.string.Warning), getString(R.string.AskQuantityInvalid));
				}
				
			}//RESULT_OK
		}//RequestCode 0
		else
		{
			// Any other request code closes the screen as successful.
			setResult(RESULT_OK);
			finish();
		}
		
		//Salvamos el resultado de los items seleccionados
		AndroidOperations.itemsSelected = _items; 
		
	}//METODO
  

	/**
	 * Ends a transfer to a sub-order by the server's answer: a refusal (Result -1) shows its text
	 * and keeps this screen open, no answer closes with 1, and any other answer closes with OK.
	 */
	private void EndSubOrderTransfer(TableTransfer transfer)
	{
		if (transfer != null && transfer.Result == -1)
			_andOP.ShowMessage(getString(R.string.AskTableChange), transfer.Description);
		else
		{
			setResult(transfer == null ? RESULT_FIRST_USER : RESULT_OK);
			finish();
		}
	}

	//Restauramos a la tabla origen si hemos hecho algun cambio, metemos el valor de vuelta
 	protected void RestoreOriginalTable() 
	{
		// Snapshot of the selection, taken because _items is emptied at the end.
		ArrayList<FreezeSalesOrderLine> itemsRestore = new ArrayList<FreezeSalesOrderLine>();
		
		for(int i = 0 ; i < _items.size(); ++i)
		{
			FreezeSalesOrderLine fl = _items.get(i).clone();
			itemsRestore.add(fl);
		}
		
		// With nothing selected, nothing changes.
		if(_items.size() > 0)
		{
			//Si la lista inicial esta vacia metemos directamente, en otro caso buscamos los coincidentes
			if(m_adapter.getSize() == 0)
			{
				// When the left list is empty, the selected objects themselves are added back, not
				// clones.
				for(int x = 0 ; x < _items.size() ; ++x)
					m_adapter.add(_items.get(x));
			}
			else
			{
				for(int i = 0 ; i < itemsRestore.size() ; ++i)
				{
					int idLine = itemsRestore.get(i).IdLine;
					boolean found = false;
					for(int y = 0 ; y < m_adapter.getSize(); ++y)
					{
						// Matching is by IdLine, and the returned units are added to the left
						// line's quantity.
						if(m_adapter.getItem(y).IdLine == idLine)
						{
							//Devolvemos las unidades a la linea original
							m_adapter.getItem(y).Quantity += itemsRestore.get(i).Quantity; 
							m_adapter2.remove(itemsRestore.get(i));
							
							found = true;
						}
					}
					
					// Lines with no IdLine match on the left are appended as new rows.
					if(!found)
						m_adapter.add(itemsRestore.get(i));
				}
				
			}
			
			m_adapter.notifyDataSetChanged();
			
			//Vaciamos la lista completa eliminando las modificaciones
			_items.removeAll(_items);
		}
	}
	
	//Cuando se haya clickado en una linea donde se hara el movimiento de esa linea a otra o parte
	public void OnLineChanged(RegisterLinesTransferAdapter adapterCalled, FreezeSalesOrderLine line, boolean isEdit)
	{
		// Lines move only in selection mode, but the sub-order button visibility at the end is
		// recomputed on every click.
		if(_pressedTable2)
		{
			
			if(adapterCalled == m_adapter)
			{
				_selectList1 = true;
			
				// A tap on the quantity (isEdit true) moves nothing here; EditAmount then asks how many
				// units to move.
				if(!isEdit)
				{
					//Esta linea es parte de un menú, montamos el menu entero buscando su maestro
					//y metiendolo en la otra lista
					if(line.Menu > 0 && line.MenuPart)
					{
						
						// A clicked menu part moves its master line instead, which in turn pulls
						// every part of that Menu.
						for(int y = 0 ; y < m_adapter.getCount(); ++y)
						{
							FreezeSalesOrderLine item = m_adapter.getItem(y);
							if(item.Menu == line.Menu && !item.MenuPart)
							{
								MoveToSelection(item);
								break;
							}
						}
					}
					else
						MoveToSelection(line);
				} //Not isEdit	
				
			}
			else
			{
				_selectList1 = false;
				
				if(!isEdit)
				{
					//Esta linea es parte de un menú, montamos el menu entero buscando su maestro
					//y lo vacíamos de la lista pasandolo a la izquierda
					if(line.Menu > 0 && line.MenuPart)
					{
						
						for(int y = 0 ; y < m_adapter2.getCount(); ++y)
						{
							FreezeSalesOrderLine item = m_adapter2.getItem(y);
							if(item.Menu == line.Menu && !item.MenuPart)
							{
								ReturnFromSelection(item);
								break;
							}
						}
					}
					else
						ReturnFromSelection(line);	
				} //Not isEdit
				
			}//ELSE Adapter
				
			//Salvamos el resultado de los items seleccionados
			AndroidOperations.itemsSelected = _items; 
				
		}//Pressed Table 2
	
	//Mostramos la opcion de solicitar otra suborden si hay articulos seleccionados 
	//y estamos en una mesa
	if (_items.size() > 0 && AndroidOperations.CurrentCustomer == 0 && AndroidOperations.CurrentTable > 0)
		btnSendSubOrder.setVisibility(View.VISIBLE);
	else 
		btnSendSubOrder.setVisibility(View.INVISIBLE);
		
	}//Metodo
	
	/**
	 * Mirror of MoveToSelection, moving from _items back to the left list and merging by IdLine.
	 * The same menu recursion applies, and it ends only because menu lines leave the right list
	 * whole.
	 */
	private void ReturnFromSelection(FreezeSalesOrderLine line) 
	{
		/*Devolvemos la linea a la lista original 
		 * y la quitamos de la lista seleccionada */
		
		int idLine = line.IdLine; 
		double quantity = 0;
	
		quantity = line.Menu > 0 || line.Quantity < 1 ? line.Quantity : 1; 
			
		//Para cada unidad recorremos la lista, si es articulo lo borramos directamente
		//y si es menu recogemos su parte principal y su parte correspondiente y los borramos
		
		if(line.Quantity - quantity != 0)
		{
			//Antes de añadirlo comprobamos que no exista ya en la lista original
			//y en ese caso incrementaremos el valor
			boolean itemExist = false;
			
			for(int i = 0 ; i < m_adapter.getSize(); ++i)
			{
				if(m_adapter.getItem(i).IdLine == idLine)
				{
					line.Quantity -= quantity;
					m_adapter.getItem(i).Quantity += quantity;
					itemExist = true;
				}
			}
							
			if(!itemExist)	
			{
				FreezeSalesOrderLine copia = line.clone();
				copia.Quantity = quantity;
				
				m_adapter.add(copia);
				// Only plain lines reach this branch, because a menu moves its full quantity, so
				// quantity is 1 here and this decrement matches it.
				line.Quantity -= 1;
			}
		}//si la cantidad seleccionada es menor que la de la linea, movemos solo esa cantidad
		else
		{
			//Antes de añadirlo comprobamos que no exista ya en la lista original
			//y en ese caso incrementaremos el valor
			boolean itemExist = false;
			
			for(int i = 0 ; i < m_adapter.getSize(); ++i)
			{
				if(m_adapter.getItem(i).IdLine == idLine)
				{
					m_adapter2.remove(line);
					m_adapter.getItem(i).Quantity += quantity;
					itemExist = true;
				}
			}
							
			if(!itemExist)	
			{
				FreezeSalesOrderLine copia = line.clone();
				copia.Quantity = quantity;
				
				m_adapter.add(copia);
				m_adapter2.remove(line);
			}
			
		}//si la cantidad seleccionada es igual a la de la linea, movemos la linea entera
			
		//Si es menú movemos la parte correspondiente
		if(line.Menu > 0)
		{
			for(int i = 0 ; i < m_adapter2.getCount() ; ++i)
			{
				FreezeSalesOrderLine item = m_adapter2.getItem(i);
				if(item.Menu == line.Menu && item.IdLine != line.IdLine)
					ReturnFromSelection(item);
			}
				
		}
		
		
		m_adapter.notifyDataSetChanged();
		m_adapter2.notifyDataSetChanged();
	}
	
	
	/**
	 * Moves one unit of a plain line, or the whole quantity of a menu line or of a line holding
	 * less than one unit (such as half a kilo), from the left list into _items, merging by
	 * IdLine. A menu line then pulls every other line of the same Menu across by recursion. The
	 * recursion ends only because a menu line always moves its full quantity, so it leaves the
	 * left list before the next rescan.
	 */
	private void MoveToSelection(FreezeSalesOrderLine line) 
	{
		/*Inicialmente lo que hacemos aqui es añadirlo directamente en la 
		 * lista final y luego lo borramos de la original */
		
		int idLine = line.IdLine; 
		double quantity = 0;
		int idx = -1;
		boolean alreadySelected = false;		
		
		for(int i = 0 ; i < _items.size(); ++i)
			if(_items.get(i).IdLine == idLine)
			{
				alreadySelected = true;
				idx = i;
			}
		
		quantity = 1;
		if(line.Menu > 0 || line.Quantity < 1) 
			quantity = line.Quantity;
 	
		
		if(!alreadySelected)
		{
			
			//Para cada unidad recorremos la lista, si es articulo lo borramos directamente
			//y si es menu recogemos su parte principal y su parte correspondiente y los borramos
			
			
			if(line.Quantity - quantity != 0)
			{
				// Partial move: a line with Quantity 3 puts a clone holding 1 on the right, and
				// the left line is cut to 2 in place.
				int pos1 = m_adapter.getPosition(line);
				double quantity1 = line.Quantity; 
				
				FreezeSalesOrderLine copia = line.clone();
				copia.Quantity = quantity;
				// A clone is added so the two lists never share a line object.
				_items.add(copia);
				
				m_adapter.getItem(pos1).Quantity = quantity1-quantity ;
				m_adapter2.notifyDataSetChanged();
			
			}
			else/*si la cantidad seleccionada es igual a la de la linea, movemos la linea entera*/
			{
				m_adapter.remove(line);
				FreezeSalesOrderLine copia = line.clone();
				copia.Quantity = quantity;
				_items.add(copia);
				m_adapter2.notifyDataSetChanged();
			}
			
			
			
		}
		else//Si existe el articulo lo incrementamos
		{
			
			if(line.Quantity - quantity != 0)
			{
				int pos1 = m_adapter.getPosition(line);
				double quantity1 = line.Quantity; 
				
				_items.get(idx).Quantity += quantity;
				
				m_adapter.getItem(pos1).Quantity = quantity1-quantity ;
				m_adapter2.notifyDataSetChanged();
			
			}
			else/*si la cantidad seleccionada es igual a la de la linea, movemos la linea entera*/
			{
				m_adapter.remove(line);
				_items.get(idx).Quantity += quantity;
			}
		}
		
		//Si es menú movemos la parte correspondiente
		if(line.Menu > 0)
		{
			for(int i = 0 ; i < m_adapter.getCount() ; ++i)
			{
				FreezeSalesOrderLine item = m_adapter.getItem(i);
				if(item.Menu == line.Menu && item.IdLine != line.IdLine)
					MoveToSelection(item);
			}
				
		}
		
		m_adapter.notifyDataSetChanged();
		m_adapter2.notifyDataSetChanged();
		
	}


	
	/**
	 * Quantity editing works only in selection mode and is refused for weighed lines (Weight not
	 * 0). A null line shows an error instead.
	 */
	public void EditAmount(FreezeSalesOrderLine line)
	{
		if(!_pressedTable2)
			return;

		if(line != null){
			if(line.Weight != 0) //Si es peso
				return;
		}
		else//Si linea es null mostramos posible error
		{	//Mensaje de error 
			_andOP = new AndroidOperations(this);
			_andOP.ShowMessage(getString(R.string.Error), getString(R.string.ShowRegisterChangeQtyError));
			return;
		}
		DoChangeQuantityActivity(line);

	} //ChangeQuantity

	
	//Intent AskQuantityAct
	private void DoChangeQuantityActivity(FreezeSalesOrderLine line)
	{
		Intent intent = new Intent(this , AskQuantityAct.class);
		intent.putExtra("quantity"	  , line.Quantity);
		intent.putExtra("printed"	  , line.Printed);
		intent.putExtra("printedInKitchen", line.PrintedInKitchen);
		intent.putExtra("delete"	  , false);// No hay botón de borrado en esta activity
		// Saved as the upper bound for the quantity returned under request code 0.
		_quantity = line.Quantity;
		
		startActivityForResult(intent,0);
	}

	
}
