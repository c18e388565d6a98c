/*
 * Shows the lines of one pre-order and their summed total before the order is recovered, and
 * reports whether the user accepted it. The order number and type come as extras, and the lines
 * come from a blocking GetPreFreezeOrder request. RESULT_OK or RESULT_CANCELED tells
 * RecoverSaleAct whether to add the order, and a failed request ends the activity with
 * RESULT_FIRST_USER.
 */
package dst.net.droid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.FreezeSalesOrderLine;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecoverSalePreviewAct extends Activity {
    private ListView _lstOrderPreview;
    private RecoverSalePreviewAdapter _lstAdapter;
    private int _ordernumber,_orderType;
    /**
     * Ignores the second of two quick taps so that only one result is set.
     */
    private boolean _pressed=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recoverorderpreview);
        Bundle data = getIntent().getExtras();
        // The defaults apply only when an extra is missing: order 1 and type 0.
        _ordernumber = data.getInt("ordernumber", 1);
        _orderType= data.getInt("orderType",0);
        Button btnCancel=findViewById(R.id.btroPrvCancel);
        Button btnAccept=findViewById(R.id.btroPrvAccept);
        TextView lbl = findViewById(R.id.roTxtTotalAmount);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_pressed) return;
                _pressed = true;
                setResult(RESULT_OK);
                finish();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (_pressed) return;
                _pressed=true;
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Gson builds an ArrayList for a List target type, so this raw cast holds when parsing
        // succeeds.
        ArrayList<FreezeSalesOrderLine> lines = (ArrayList)GetPreFreezeOrder(_ordernumber,_orderType);
        // A failed or empty request leaves nothing to show
        if (lines == null) lines = new ArrayList<>();
        double sum=0f;
        // The total is the sum of each line's GetTotalLine; lines of 2.50 and 4.00 make the label
        // show 6.50 in MoneyFormat.
        for(int i=0;i<lines.size();i++)sum+=lines.get(i).GetTotalLine();
        lbl.setText(Parameters.MoneyFormat.format(sum));
        _lstOrderPreview = findViewById(R.id.lstroPrvList);
        _lstAdapter = new RecoverSalePreviewAdapter(this, 0, lines);
        _lstOrderPreview.setAdapter(_lstAdapter);
        _lstOrderPreview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {_lstAdapter.setSelectedPosition(position);}
        });
    }
    private List<FreezeSalesOrderLine> GetPreFreezeOrder(int tableNumber, int orderType) {
        // The request parameters are the device id, table number and order type; the reply is a
        // JSON array of FreezeSalesOrderLine.
        OkHttpStuff okHttp = new OkHttpStuff(Parameters.WcfUrl);
        Map<String,String> mapper = new HashMap<>();
        mapper.put("deviceid", AndroidOperations.DeviceID);
        mapper.put("tableNumber",String.valueOf(tableNumber));
        mapper.put("orderType",String.valueOf(orderType));
        try {
            String result = okHttp.syncGet("GetPreFreezeOrder/",mapper);
            Type listtype = new TypeToken<List<FreezeSalesOrderLine>>() {
            }.getType();
            return new Gson().fromJson(result, listtype);
        } catch (Exception e) {
            AndroidOperations.AppendLog("GetPreFreezeOrder:" + e.getMessage());
            // Reports the failure to the caller and returns null, which onCreate turns into an
            // empty list while the activity finishes.
            setResult(RESULT_FIRST_USER);
            finish();
            return null;
        }
    }
}
