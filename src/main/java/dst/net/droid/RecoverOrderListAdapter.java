/*
 * Adapts a list of pending pre-orders for a ListView and tracks one selected row. Each row shows a
 * prefixed order number, the order date and a formatted amount. Tapping any of those views, or the
 * row itself, selects that row and redraws the list, painting the selected row white and the rest
 * black. The owning activity reads the choice through getSelectedOrder.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dst.net.jsonObj.PreOrderInfo;

import java.util.ArrayList;

public class RecoverOrderListAdapter  extends ArrayAdapter<PreOrderInfo> {
    private ArrayList<PreOrderInfo> items;
    /**
     * -1 means nothing is selected; any other value is an index into items.
     */
    private int _selectedPos = -1;
    private Context _context;
    int _totalWidth;

    public RecoverOrderListAdapter(Context context, ArrayList<PreOrderInfo> values) {
        super(context, 0, values);
        this.items = values;
        _context = context;
        // The context must be an Activity or this cast throws; the screen width read here is kept
        // in _totalWidth.
        Activity a = (Activity) _context;
        Display display = a.getWindowManager().getDefaultDisplay();
        _totalWidth=display.getWidth();
    }
    public int getPosition() {
        return _selectedPos;
    }
    public PreOrderInfo getSelectedOrder() {
        // Returns null while nothing is selected, so callers must check the result before using
        // it.
        if (_selectedPos > -1)
            return items.get(_selectedPos);
        else
            return null;
    }
    public void setSelectedPosition(int index) {
        _selectedPos = index;
        // Redraws the visible rows so the selection colours move to the new row.
        notifyDataSetChanged();
    }

    //Elements that are drawn
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PreOrderInfo order = items.get(position);
        View v = convertView;
        // A recycled row view is reused when one is offered; a new one is inflated only when none
        // is.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.recoverorderitem, null);
        }
        if (order != null) {
            LinearLayout linLblFecha = v.findViewById(R.id.roLinDate);
            TextView amount = v.findViewById(R.id.roTxtAmount);
            TextView date = (TextView) linLblFecha.getChildAt(0);
            TextView number = v.findViewById(R.id.roTxtNumber);
            if (number != null) {
                // Order type 0 gives a K- prefix and any other type gives C-; for example, type 1
                // with TableId2 12 shows C-12.
                String prefix=(order.OrderType!=0)?"C-":"K-";
                number.setText(prefix+String.valueOf(order.TableId2));
                // Taps on the number, date and amount views are handled as row selection, each
                // listener capturing this row's position.
                number.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        setSelectedPosition(position);
                        notifyDataSetChanged();
                    }
                });
            }
            if (date != null) {
                date.setText(order.OrderDate);
                linLblFecha.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        setSelectedPosition(position);
                        notifyDataSetChanged();
                    }
                });
                date.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        setSelectedPosition(position);
                        notifyDataSetChanged();
                    }
                });
            }
            if (amount != null) {
                amount.setText(Parameters.MoneyFormat.format(order.Amount));
                amount.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        setSelectedPosition(position);
                        notifyDataSetChanged();
                    }
                });
            }
            // The colour is set on every bind because a recycled view may still carry the colour
            // of the row it showed before.
            if (_selectedPos == position) {
                v.setBackgroundColor(Color.WHITE);
            } else {
                v.setBackgroundColor(Color.BLACK);
            }
            v.requestLayout();
        }
        return v;
    }
}
