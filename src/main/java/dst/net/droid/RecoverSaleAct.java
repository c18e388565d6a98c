/*
 * Lists the pre-orders fetched from the server and lets the user pick one, then shows its lines in
 * RecoverSalePreviewAct. Once the preview is accepted, it asks the server to add that pre-order to
 * the current lines. The order number and type are kept in fields between launching the preview
 * and handling its result. A _pressed flag blocks repeat button taps while a step runs and is
 * cleared when the preview returns. RESULT_FIRST_USER is passed back to the caller whenever a
 * server call fails or the preview reports it.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import dst.net.jsonObj.PreOrderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecoverSaleAct  extends Activity{
    private WcfOperations _wcf;
    private ListView _lstPreOrders;
    private RecoverOrderListAdapter _lstAdapter;
    /**
     * The order chosen for preview, saved so that onActivityResult can send the same order to the
     * server after it is accepted.
     */
    private int _selectedOrder = -1, _selectedOrderType = 0;
    /**
     * Set by the first accepted tap on either button and cleared in onActivityResult, so a
     * declined preview lets the user choose again.
     */
    private boolean _pressed = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recoverorder);
        _wcf = new WcfOperations();
        Button btnRecoverOrderCancel = findViewById(R.id.btroCancel);
        Button btnRecoverOrderAccept = findViewById(R.id.btroAccept);
        btnRecoverOrderAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_pressed) return;
                // A tap with no row selected does nothing and leaves _pressed unset.
                if (_lstAdapter.getSelectedOrder() != null) {
                    _pressed = true;
                    PreOrderInfo preorder = _lstAdapter.getSelectedOrder();
                    Intent previewIntent = new Intent(RecoverSaleAct.this, RecoverSalePreviewAct.class);
                    _selectedOrderType = preorder.OrderType;
                    _selectedOrder = preorder.TableId2;
                    previewIntent.putExtra("ordernumber", _selectedOrder);
                    previewIntent.putExtra("orderType", _selectedOrderType);
                    startActivityForResult(previewIntent, 0);
                }
            }
        });
        btnRecoverOrderCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (_pressed) return;
                _pressed = true;
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Fetched before the adapter is built; on failure the activity is already finishing and
        // the adapter gets an empty list.
        ArrayList<PreOrderInfo> items = GetPreOrders();
        _lstPreOrders = findViewById(R.id.lstroList);
        _lstAdapter = new RecoverOrderListAdapter(this, items);
        _lstPreOrders.setAdapter(_lstAdapter);
        _lstPreOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _lstAdapter.setSelectedPosition(position);
            }
        });
    }

    private ArrayList<PreOrderInfo> GetPreOrders() {
        try {
            ArrayList<PreOrderInfo> arrayToReturn = new ArrayList<>();
            List<PreOrderInfo> lstPreOrders = _wcf.GetPreorderList();
            // Copied into an ArrayList because that is the type the adapter takes.
            for (int i = 0; i < lstPreOrders.size(); i++) {
                arrayToReturn.add(lstPreOrders.get(i));
            }
            return arrayToReturn;
        } catch (Exception ex) {
            AndroidOperations.AppendLog("KM_GetPreorder:"+ ex.getMessage());
            // RESULT_FIRST_USER reports the failure to the caller; the empty list returned here
            // lets onCreate finish building the screen before the activity closes.
            setResult(RESULT_FIRST_USER);
            finish();
            return new ArrayList<PreOrderInfo>();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A failure reported by the preview is passed straight up, and _pressed stays set because
        // the activity is closing.
        if (resultCode == RESULT_FIRST_USER) {
            AndroidOperations.AppendLog("BackToMain FROM:"+ toString());
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // Uses the order saved when the preview was launched, not the current list
                // selection.
                AddPreOrderToLines(_selectedOrder,_selectedOrderType);
            }
        }
        _pressed = false;
    }

    private void AddPreOrderToLines(int tableNumber,int orderType) {
        // Sends the device id, table number and order type as request parameters to
        // AddPreOrderToLines; the reply body is ignored, and a call that does not throw ends the
        // activity with RESULT_OK.
        OkHttpStuff okHttp = new OkHttpStuff(Parameters.WcfUrl);
        Map<String,String> mapper = new HashMap<>();
        mapper.put("deviceid", AndroidOperations.DeviceID);
        mapper.put("tableNumber",String.valueOf(tableNumber));
        mapper.put("orderType",String.valueOf(orderType));
        try {
            okHttp.syncGet("AddPreOrderToLines/",mapper);
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            AndroidOperations.AppendLog("AddPreOrderToLines:"+ e.getMessage());
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }
}
