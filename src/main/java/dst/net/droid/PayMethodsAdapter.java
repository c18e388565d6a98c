/*
 * Lists payment method names as white text rows with a single highlighted row, tracked by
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

import java.util.ArrayList;

public class PayMethodsAdapter extends ArrayAdapter<String> {

    private ArrayList<String> items;
    /**
     * -1 means nothing is selected; getPosition returns this index.
     */
    private int _selectedPos = -1;
    private Context _context;

    public PayMethodsAdapter(Context context, int textViewResourceId, ArrayList<String> objects)
    {
        super(context, textViewResourceId, objects);
        this.items = objects;
        _context = context;
    }

    public int getPosition() {
        return _selectedPos;
    }

    /**
     * Returns the name straight from the list given to the constructor.
     */
    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    public void setSelectedPosition(int pos){
        _selectedPos = pos;
        // inform the view of this change
        notifyDataSetChanged();
    }

    /**
     * New rows get 20 sp white text; padding, text and background are reapplied on every call, so
     * recycled rows never keep a stale highlight.
     */
    public View getView(int pos, View convertView, ViewGroup parent) {
        TextView v = (TextView) convertView;

        if (v == null) {
            v = new TextView(_context);
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            v.setTextColor(Color.WHITE);
        }

        String o = items.get(pos);
        if (v != null) {
            v.setPadding(0,5,0,5);
            v.setText(o);
            if (_selectedPos == pos){
                v.setBackgroundColor(_context.getResources().getColor(R.color.blueColor));
            } else{
                v.setBackgroundColor(Color.BLACK);
            }
        }
        return v;
    }
}
