/*
 * Lists the open tables fetched from the server in a grid and returns the chosen table and
 * sub-order to the caller. onCreate loads TableMode and Floor from the default preferences;
 * LoadTables then saves Floor back and requests the list. The reply is copied into a
 * TableListAdapter, which is attached to the grid on the UI thread. GoToTableFloor ends the screen
 * with RESULT_OK and the tablenumber and suborder extras, while Back and Cancel end it with
 * RESULT_CANCELED.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.GenericResultInt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SelectOpenTablesAct extends Activity {
    private AndroidOperations _andOP;
    private TableListAdapter _tableAdapter;
    private boolean _pressed;
    private TextView _tableText;
    /**
     * True from the start of LoadTables until the grid is filled or the request fails.
     */
    private boolean _loadingTables;
    private GridView grdTables;
    private Handler updateTimer;

    private List<GenericResultInt> _lstTables;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectopentables);

        _andOP = new AndroidOperations(this);

        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        Parameters.TableMode = settings.getInt("tablemode", 0);
        Parameters.Floor = settings.getInt("floor", 0);

        final Button backBtn = findViewById(R.id.Cancel);

        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden only when a text field reference is set.
                    if (_tableText != null) AndroidOperations.hideInputMethod(SelectOpenTablesAct.this, _tableText);
                    setResult(RESULT_CANCELED);
                    finish();

                }
            });
        }

        LoadTables( true);
        _pressed = false;
    }

    @Override
    public void onBackPressed() {
        if (_tableText != null) AndroidOperations.hideInputMethod(SelectOpenTablesAct.this, _tableText);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * restartOnError decides what a failed load does: true closes the screen with
     * RESULT_FIRST_USER, while false only clears _loadingTables and leaves the current grid in
     * place. The flag is also passed on to GetOpenTableList.
     */
    public void LoadTables( final boolean restartOnError) {
        _loadingTables = true;

        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        // Floor is written back before every load, so the value read in onCreate persists in
        // preferences.
        edit.putInt("floor", Parameters.Floor); //memorizzo il floor
        edit.apply();

        OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object param) {

                Type listType = new TypeToken<List<GenericResultInt>>() {
                }.getType();

                _lstTables = new Gson().fromJson(result, listType);
                // An empty reply is a failed load, as on the payment screen.
                if (_lstTables == null) {
                    CallbackFailure();
                    return;
                }
                final ArrayList<GenericResultInt> lstTab = new ArrayList<GenericResultInt>();

                for (int i = 0; i < _lstTables.size(); i++)
                    lstTab.add(_lstTables.get(i));

                _tableAdapter = new TableListAdapter(SelectOpenTablesAct.this, lstTab, true);

                runOnUiThread(() -> {
                    grdTables = findViewById(R.id.gridViewTables);

                    grdTables.setAdapter(_tableAdapter);
                    grdTables.buildDrawingCache();

                    _loadingTables = false;
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("SelectOpenTablesAct - (LoadTables) DISCONNECT");
                _loadingTables = false;
                if (restartOnError) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            }

        };

        WcfOperations wop = new WcfOperations();
        wop.GetOpenTableList(0, callback, SelectOpenTablesAct.this, restartOnError);
    }

    public void GoToTableFloor(int tableNumber, int subOrder) {
        // The first pick wins; later taps are ignored while the activity finishes.
        if (_pressed) return;

        _pressed = true;

        Bundle b = new Bundle();

        b.putInt("tablenumber", tableNumber);
        b.putInt("suborder", subOrder);

        Intent i = new Intent();
        i.putExtras(b);

        setResult(Activity.RESULT_OK, i);
        finish();
    }

}
