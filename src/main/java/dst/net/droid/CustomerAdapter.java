/*
 * Adapts a list of Customer objects into a single-selection list of plain TextViews. The selected
 * row index is kept in _selectedPos. Tapping a row calls setSelectedPosition, which redraws the
 * list so the chosen row shows the blueColor resource, while the other rows are red when InUse and
 * black otherwise. getSelectedID and getItemId return the customer's Number rather than its
 * position.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dst.net.jsonObj.Customer;

import java.util.ArrayList;

/**
 * Información de Tipo Customer
 */

public class CustomerAdapter extends ArrayAdapter<Customer> {
    private ArrayList<Customer> _customers;
    /**
     * -1 means nothing is selected.
     */
    private int _selectedPos = -1;
    private Context _context;
    public CustomerAdapter(Context context, ArrayList<Customer> customers) {
        super(context, 0, customers);
        _customers = customers;
        _context = context;
    }

    public int getPosition()
    {
        return _selectedPos;
    }

    /**
     * For example, if position 2 is selected and that customer's Number is 15, this returns 15;
     * with no selection it returns -1.
     */
    public int getSelectedID()
    {
        if(_selectedPos>-1)
            return _customers.get(_selectedPos).Number;
        else
            return -1;
    }

    public void setSelectedPosition(int position)
    {
        _selectedPos = position;
        // The whole list is redrawn so the previously selected row loses its highlight.
        notifyDataSetChanged();
    }

    public int getCount() {
        return _customers.size();
    }

    public long getItemId(int position) {
        return _customers.get(position).Number;
    }

    public String getItemDescription(int position) {
        return _customers.get(position).Description;
    }

    public View getView(final int position, View itemView, ViewGroup parent) {
        TextView item;
        // Recycled views are reused as they are; only new views get 18sp text and the vertical
        // padding.
        if (itemView == null) {
            item = new TextView(_context);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            item.setPadding(0, 5 , 0, 5);
        } else {
            item = (TextView) itemView;
        }
        Customer customer = _customers.get(position);
        if (customer != null) {
            if (item != null) {
                item.setText(customer.Description);
                item.setTextColor(Color.WHITE);
            }
            // The selection colour takes precedence over the InUse red.
            if (_selectedPos == position)
                item.setBackgroundColor(_context.getResources().getColor(R.color.blueColor));
            else{
            	if ( customer.InUse )
            		item.setBackgroundColor(Color.RED);
            	else
            		item.setBackgroundColor(Color.BLACK);
                }
        }
        // The listener is set again on every bind, so a recycled view selects its current position
        // and not the one it first showed.
        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setSelectedPosition(position);
            }
        });
        return item;
    }
}
