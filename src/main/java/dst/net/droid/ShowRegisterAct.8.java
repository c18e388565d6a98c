package dst.net.droid;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.Gson;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.ItemDataNode;

public class ShowRegisterAct extends Activity {

    private WcfOperations _wcf;

    private void DoChangeAmount(final FreezeSalesOrderLine selectedRow, final double _qty) {
        // The new quantity is set locally before the server call, in both online and offline mode.
        selectedRow.Quantity = _qty;
        if (!Parameters.ModeOffline) {
            OkHttpStuff.CallbackResult changeCallback = new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String result, Object objMoreData) {
                    // The adapter and totals are updated on the UI thread, and _pressed is cleared
                    // only after the change is applied.
                    runOnUiThread(() -> {
                        m_adapter.notifyDataSetChanged();
                        GetOrderTotal();
                        _pressed = false;
                    });
                }

                @Override
                public void CallbackFailure() {
                    AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                    // On a lost connection the activity finishes with result 1 instead of
                    // updating.
                    setResult(1);
                    finish();
                }
            };
            _wcf.ChangeQuantity(selectedRow.IdLine, _qty, changeCallback, this);
        } else {
            m_adapter.notifyDataSetChanged();
            GetOrderTotal();
            _pressed = false;
        }
    }

    private RegisterLinesAdapter m_adapter;
    public static int MaxID;

    private void RemoveDefaultProduct(double _qty) {
        double QtyToRemove;
        int i;
        if (_qty <= 0)
            return;
        /** Remove Default Product with price > 0 **/
        for (i = 0; i < m_adapter.getCount(); i++) {
            FreezeSalesOrderLine LineToDelete = m_adapter.getItem(i);
            if (_qty <= 0)
                break;
            // Only default-per-customer lines with a positive price give up quantity.
            if (!LineToDelete.DefaultProductPerCustomer
                    || LineToDelete.Price <= 0)
                continue;
            if (_qty >= LineToDelete.Quantity) {
                QtyToRemove = LineToDelete.Quantity;
                _qty -= LineToDelete.Quantity;
                LineToDelete.Quantity = 0;
            } else {
                LineToDelete.Quantity -= _qty;
                QtyToRemove = _qty;
                _qty = 0;
            }
            // The clone takes the removed quantity at price 0. Being appended with price 0, the
            // loop skips it when it reaches it. For example, with 3 to remove and this line at 2,
            // the clone gets 2, this line drops to 0 and is removed, and 1 is carried to the next
            // line.
            FreezeSalesOrderLine NewLine = LineToDelete.clone();
            NewLine.Quantity = QtyToRemove;
            NewLine.Price = 0;
            // Each clone gets a fresh id from the shared MaxID counter.
            NewLine.IdLine = ++MaxID;
            m_adapter.add(NewLine);
            if (LineToDelete.Quantity <= 0) {
                m_adapter.remove(LineToDelete);
                if (m_adapter.getCount() > 0)
                    m_adapter.setSelectedPosition(m_adapter.getPosition() - 1);
            }
        }
    }

    private void RemoveArticleWithKgLt() {
        // With no row at the adapter's position, nothing is deleted.
        if (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null)
            return;
        final FreezeSalesOrderLine lineToDelete = (FreezeSalesOrderLine) _registerLines
                .getItemAtPosition(m_adapter.getPosition());
        OkHttpStuff.CallbackResult deleteCallback = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String result, Object objMoreData) {
                // An empty reply is handled like a disconnect.
                if (result == null || result.equals("")) {
                    AndroidOperations
                            .AppendLog("Restarting from RemoveLineActionStep2");
                    setResult(1);
                    finish();
                    return;
                }
                GenericResult genResult = new Gson().fromJson(result,
                        GenericResult.class);
                if (!genResult.SerialIdOk) {
                    setResult(1);
                    finish();
                }
                // Menu lines are removed together by their menu number.
                if (lineToDelete.Menu > 0)
                    m_adapter.RemoveMenu(lineToDelete.Menu);
                else
                    m_adapter.remove(lineToDelete);

                runOnUiThread(() -> {
                    m_adapter.notifyDataSetChanged();
                    GetOrderTotal();
                    _pressed = false;
                });
            }

            @Override
            public void CallbackFailure() {
                AndroidOperations.AppendLog("ShowRegisterAct:DeleteLine - DISCONNECT");
                setResult(1);
                finish();
            }
        };
        _wcf.DeleteLine(lineToDelete.IdLine, "", 0.0, deleteCallback, this);
    }

    private void ReturnAskKgLt(boolean confirm) {
        // A declined prompt drops the pending item.
        if (!confirm) {
            _selectedItem = null;
        }
        GetOrderTotal();
        AcceptArticleClicks = false;
        ActivateGridDelayed();
        _pressed = false;
    }

    private ItemDataNode _selectedItem;
    public boolean AcceptArticleClicks;
    private ListView _registerLines;
    private boolean _pressed;
    interface EventDataClickResult {
        void ResultOk(int v);
    }
}
