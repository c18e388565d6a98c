/*
 * Lists floors for the open-tables screen as white text rows, with the selected one in blue. A tap
 * stores that row and has the hosting SelectOpenTablesAct reload its tables. The selected index
 * starts at -1, meaning none.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dst.net.jsonObj.GenericResult;

import java.util.ArrayList;

public class FloorOpenListAdapter extends ArrayAdapter<GenericResult>{

    private ArrayList<GenericResult> items;
    private int _selectedPos= -1;
    private Context _context;

    public FloorOpenListAdapter(Context context, ArrayList<GenericResult> items) {
        super(context, 0, items);
        this.items = items;
        _context=context;
    }

    public int getPosition(){
        return _selectedPos;
    }

    /**
     * Returns the Result of the item at the selected index, or -1 when nothing is selected; the
     * index must lie within the list.
     */
    public int getSelectedID() {
        if (_selectedPos> -1)
            return items.get(_selectedPos).Result;
        else
            return -1;
    }

    public void setSelectedPosition(int pos) {
        _selectedPos = pos;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only its text and colours are reset.
        TextView view = (TextView) convertView;

        if (view == null) {
            view = new TextView(_context);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            view.setPadding(0, 5, 0, 5);
        }

        GenericResult item = items.get(position);
        if (item != null) {
            if (view != null) {
                view.setText(item.Description);
                view.setTextColor(Color.WHITE);
            }

            if (_selectedPos==position) {
                view.setBackgroundColor(_context.getResources().getColor(R.color.blueColor));
            } else {
                view.setBackgroundColor(Color.BLACK);
            }
        }

        // Tapping requires the context to be a SelectOpenTablesAct; the selection is stored before
        // LoadTables runs.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedPosition(position);
                ((SelectOpenTablesAct)_context).LoadTables(true);
            }
        });

        return view;
    }
}
