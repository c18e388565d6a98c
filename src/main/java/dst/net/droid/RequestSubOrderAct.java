package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.TableSubOrder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows the table's sub-orders as radio buttons and hands the choice, or a request for a new
 * sub-order, back to the caller through setResult.
 */
public class RequestSubOrderAct extends Activity {

   private int _maxSubOrder;
   private boolean _pressed;
   private Handler _handler;
   private boolean _transferMode;
	ArrayList<FreezeSalesOrderLine> items = new ArrayList<FreezeSalesOrderLine>();

    @Override    
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);  
        
        // permitAll lets MakeRadioButtons run its synchronous HTTP GET on the main thread during
        // onCreate.
        StrictMode.ThreadPolicy pol = new StrictMode.ThreadPolicy.Builder()  
        .permitAll().build();  
        StrictMode.setThreadPolicy(pol);
        
        _pressed = false;      
        // _pressed blocks repeated taps while a worker thread runs, and handleMessage clears it
        // when the worker ends.
        _handler = new Handler() {  
            public void handleMessage(Message msg) {  
                _pressed = false;
            } 
        };
        
        setContentView(R.layout.requestsuborder);
        
        Button subrdNew = findViewById(R.id.subrdNew);
        Button subrdOK = findViewById(R.id.subrdOK);
        Button subrBack = findViewById(R.id.subrBack);

        items = AndroidOperations.itemsSelected;

		Bundle extras = getIntent().getExtras();
		// The launching Intent must carry extras, because getExtras is used without a null check.
		// "transfermode" defaults to false when absent.
		_transferMode = extras.getBoolean("transfermode", false);
		
		MakeRadioButtons();

		if (_transferMode) //en modo traspaso no se muestra el botón de nueva sub-comanda
			subrdNew.setVisibility(View.INVISIBLE);
        
       	subrBack.setOnClickListener(new View.OnClickListener() {		
   		@Override
   		public void onClick(View v) {
			// In transfer mode, cancelling keeps the current sub-order selection.
			if (!_transferMode)
				AndroidOperations.CurrentTableSubOrder = -1; //Si cancelo no hay selec de sub-orden
   			setResult(RESULT_CANCELED);
   			finish();
   			}
       	});
       	
       	subrdNew.setOnClickListener(new View.OnClickListener() {		
       		@Override
       		public void onClick(View v) {
       			if (_pressed)
       				return;
       			
       			_pressed = true;

       	        AndroidOperations.PermissionResult permissionResult = new AndroidOperations.PermissionResult() {
       	            @Override
       	            public void Ok() {
       	                //creo un nuevo thread para crear la nueva sub-orden
       	                Thread thread = new Thread(new Runnable() {
       	                    @Override
       	                    public void run() {
       							MakeNewSubOrder();
   				            	_handler.handleMessage(null);      	                            
       	                    }
       	                });
       	                thread.start();        	          
       	            }
       	            @Override
       	            public void NotOk() {
       	            	_pressed = false;
       	            }
       	        };
       	        // The worker thread starts only if permission 70 is granted. NotOk clears _pressed
       	        // so the button can be tapped again.
       	        AndroidOperations.CheckPermission(RequestSubOrderAct.this, permissionResult, TypePermissions.PER_CREATE_SUBORDER);	 							
       		}
       	});
       	
       	subrdOK.setOnClickListener(new View.OnClickListener() {		
       		@Override
       		public void onClick(View v) {
       			if (_pressed)
       				return;
       			
       			_pressed = true;
				//creo un nuevo thread para devolver la sub-orden seleccionada
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
   						SelectSubOrder();
						_handler.handleMessage(null);      	                            
                        }
                    });
                    thread.start();     	 								
       		}
       	});
          
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1011 carries the answer to the permission 70 check of "new sub-order".
        if (requestCode == 1011) {
            if (resultCode == RESULT_OK)
                AndroidOperations.PermissionResultCallBack.Ok();
            else
                AndroidOperations.PermissionResultCallBack.NotOk();
        }
    }
    
	private void MakeRadioButtons() { 

    	//cargo todas las sub-comandas de la mesa
    	OkHttpStuff http = new OkHttpStuff(Parameters.WcfUrl);
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("deviceid", AndroidOperations.DeviceID);
		
    	try {
			String ResultJson = http.syncGet("SelectSubOrderSale/", params);

	        Type listType = new TypeToken<List<TableSubOrder>>(){}.getType();     
	        
		    //Del JSON a objeto
		    Gson gson = new Gson();
		    //Leo el resultado devuelto por el servidor		    
		    List<TableSubOrder> listSubOrders = gson.fromJson(ResultJson, listType);
		    
		    // Gson gives null for an empty or "null" body; that or an empty list gets one default
		    // sub-order 0 instead, and since _maxSubOrder is still 0 here its label is "Cuenta 1".
		    if (listSubOrders == null || listSubOrders.isEmpty())
		    {
		    	//Si no hay subordenes en el JSON, creo dinamicamente 1 sub orden (0, "Cuenta 1")
		    	listSubOrders = new ArrayList<TableSubOrder>();
		    	TableSubOrder tso = new TableSubOrder();
		    	tso.SerialIdOk = true;
		    	tso.SubOrderNumber = 0; //Defino la primera sub-orden 0 por defecto y su primera tarifa 
		    	tso.ManualTariff = 0; //Defino la primera sub-orden 0 por defecto y su primera tarifa 
		    	tso.Description = "Cuenta " + (_maxSubOrder + 1); //como siempre nula, convierto a mano en "Cuenta 1"
		    	listSubOrders.add(tso);
		    }

		    Iterator<TableSubOrder> it = listSubOrders.iterator();
	        TableSubOrder subOrder = null;
		    RadioButton rb;
		    boolean first = true;

		    RadioGroup SubOrdGrp = findViewById(R.id.SubOrdRadGrp);
		    SubOrdGrp.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		    
		    while (it.hasNext()) 
		    {
		    	subOrder = it.next();
		    	
		    	// RESULT_FIRST_USER tells the caller that the sub-order list does not match the
		    	// server.
		    	if (!subOrder.SerialIdOk)
		        {
		        	//La tabla de salidas no coincide con la del servidor, hay un error, visualizo un aviso y cancelo
		        	setResult(RESULT_FIRST_USER);	        	
		            finish();		
		        }
		    		    	
			    try
			    {	    		   
			    	rb = new RadioButton(this);	  
			    	rb.setText(subOrder.Description);
			    	// The tag is "SubOrderNumber|ManualTariff", for example "2|1", and
			    	// SelectSubOrder splits it back into two ints.
			    	rb.setTag(subOrder.SubOrderNumber + "|" + subOrder.ManualTariff);
				    SubOrdGrp.addView(rb);		    	
			    	//Marco la primera sub-orden
			    	if (first)
			    	{
					    // The first button starts checked, so OK has a selection by default.
					    rb.setChecked(true);
					    first = false;
			    	}
	
				    //Obtengo el maximo indice de sub-orden
			    	if (_maxSubOrder < subOrder.SubOrderNumber)
			    		_maxSubOrder = subOrder.SubOrderNumber;
			    }
			    catch (Exception ex)
			    {
			    	//Aviso con ventana modal
			    	AndroidOperations au = new AndroidOperations(this);
			    	au.ShowMessage("ERROR", ex.getMessage());
			    }
		    }
        } 
        catch (Exception e) 
        { 
	    	// Any network or parse failure ends the screen with RESULT_FIRST_USER.
	    	AndroidOperations.AppendLog("RSO_MakeRadioButons:" + e.getMessage());
        	
        	setResult(RESULT_FIRST_USER);	        	
            finish();	
        } 
	}
	
	/**
	 * Returns newsuborder=1 and nextsuborder as one above the highest listed number, along with
	 * the current table tariff.
	 */
	private void MakeNewSubOrder() {
    	//Para crear una nueva sub-suborden, solamente se hace return con un Bundle marcando que es nueva sub-orden.
    	//Sin embargo, no se refleja en el layout hasta que se realice el envio real que la inserte en SQL Server    	

    	Bundle bundle = new Bundle();
    	bundle.putInt("newsuborder", 1);
    	bundle.putInt("nextsuborder", _maxSubOrder + 1); 
    	//Actualizo tambien la tarifa por si entro manualmente
    	bundle.putInt("resultTariff", AndroidOperations.CurrentTableTariff);
		
		Intent resultIntent = new Intent();
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
   		finish();
	}

	
	/**
	 * Returns the checked button's sub-order and tariff with newsuborder=0.
	 */
	private void SelectSubOrder() {
	    RadioGroup SubOrdGrp = findViewById(R.id.SubOrdRadGrp);
	    RadioButton rb;
	    rb = findViewById(SubOrdGrp.getCheckedRadioButtonId());
	    String tag = rb.getTag().toString();
    	// Leo Sub-orden y Tarifa en Tag: OrdenNumber|ManualTariff
    	String[] fields = tag.split("\\|"); //Para escapar el char especial "|", con el '\' se quita la interpretacion especial que sea (en este caso el or)		
	    int suborder = Integer.parseInt(fields[0]);
	    int tariff = Integer.parseInt(fields[1]);
        	   
	   	Bundle bundle = new Bundle();
	   	bundle.putInt("resultSubOrder", suborder);
	   	bundle.putInt("resultTariff", tariff);
	   	bundle.putInt("newsuborder", 0);
		
		Intent resultIntent = new Intent();
		resultIntent.putExtras(bundle);
		setResult(RESULT_OK, resultIntent);
   		finish();
    	
	}	
    
}
