/*
 * Shows each string as a white text row. The row at the selected position is painted in the
 * highlight colour and the rest in black. The selection lives only here: setSelectedPosition
 * stores it and redraws, and getSelectedString turns it back into text. Item ids are plain
 * positions.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List of predefined texts with a single highlighted row. The constructor does no view work, so
 * it may run off the UI thread.
 */
public class PredefinedListAdapter extends BaseAdapter {

    private Context _context;
    private ArrayList<String> _items;
    /**
     * -1 means no row is selected.
     */
    private int _selectedPos = -1;

    /**
     * A null list shows as empty. The flag's meaning is not known from the callers, and it is not
     * used.
     */
    public PredefinedListAdapter(Context context, ArrayList<String> items, boolean flag) {
        _context = context;
        // The caller's list itself is kept, so later changes to it show after the next
        // notifyDataSetChanged.
        _items = items != null ? items : new ArrayList<String>();
    }

    public void setSelectedPosition(int pos) {
        _selectedPos = pos;
        notifyDataSetChanged();
    }

    /**
     * The selected text, or null when nothing is selected.
     */
    public String getSelectedString() {
        // A stale or negative position gives null instead of throwing.
        if (_selectedPos < 0 || _selectedPos >= _items.size()) return null;
        return _items.get(_selectedPos);
    }

    public int getCount() {
        return _items.size();
    }

    public String getItem(int position) {
        return _items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        TextView v = (TextView) convertView;

        if (v == null) {
            v = new TextView(_context);
            // Styling is applied only when a row is first created, and recycled rows keep it.
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            v.setTextColor(Color.WHITE);
            v.setPadding(0, 5, 0, 5);
        }

        v.setText(_items.get(pos));
        // The background is set on every call, because a recycled row may still carry the
        // highlight of another position.
        if (_selectedPos == pos)
            v.setBackgroundColor(_context.getResources().getColor(R.color.blueColor));
        else
            v.setBackgroundColor(Color.BLACK);
        return v;
    }
}
