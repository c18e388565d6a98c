/*
 * Shows the chosen option nodes as white text rows using each node's TicketText, with one row
 * highlighted by position.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dst.net.jsonObj.ItemDataNode;

import java.util.ArrayList;

public class OptionsSelectedAdapter extends ArrayAdapter<ItemDataNode> {

    private ArrayList<ItemDataNode> items;
    /**
     * -1 means no row is highlighted; any position outside the list has the same effect.
     */
    private int _selectedPos = -1;
    private Context _context;

    public OptionsSelectedAdapter(Context context, int textViewResourceId, ArrayList<ItemDataNode> objects)
    {
        super(context, textViewResourceId, objects);
        this.items = objects;
        _context = context;
    }

    public int getPosition() {
        return _selectedPos;
    }

    /**
     * Rebinds the visible rows so the old row loses and the new row gains the highlight.
     */
    public void setSelectedPosition(int pos){
        _selectedPos = pos;
        // inform the view of this change
        notifyDataSetChanged();
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        TextView v = (TextView) convertView;

        // New rows get 18 sp white text; text and background are reset on every call, so a
        // recycled row never keeps another row's highlight.
        if (v == null) {
            v = new TextView(_context);
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            v.setTextColor(Color.WHITE);
        }

        ItemDataNode o = items.get(pos);
        if (v != null) {
            v.setText(o.TicketText);
        }
        if (_selectedPos == pos){
            v.setBackgroundColor(_context.getResources().getColor(R.color.blueColor));
        } else{
            v.setBackgroundColor(Color.BLACK);
        }
        return v;
    }
}
