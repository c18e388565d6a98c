/*
 * Lists rooms as centred white numbers on a blue background. A tap records the row and asks the
 * hosting ShowSelectRoomAct to reload its rooms. The selection index starts at -1, meaning none.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FloorRoomAdapter extends ArrayAdapter<Integer> {

    private ArrayList<Integer> items;
    private int _selectedPos = -1;
    private Context _context;

    public FloorRoomAdapter(Context context, ArrayList<Integer> items) {
        super(context, 0, items);
        this.items = items;
        _context = context;
    }

    /**
     * Returns the Integer stored at the selected row, or -1 when none is selected; this is the
     * list value, not the label shown.
     */
    public int getSelectedID() {
        if (_selectedPos > -1)
            return items.get(_selectedPos);
        else
            return -1;
    }

    public void setSelectedPosition(int pos) {
        _selectedPos = pos;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;

        if (view == null) {
            view = new TextView(_context);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            view.setPadding(5, 5, 5, 5);
            view.setGravity(Gravity.CENTER);
        }

        if (view != null) {
            // The label is the 1-based row number, not the stored value: row 0 shows 1, whatever
            // integer it holds.
            int room = position + 1;
            view.setText(Integer.toString(room));
        }

        view.setTextColor(Color.WHITE);
        // Every row gets the same blue background, so the chosen row looks the same as the rest.
        view.setBackgroundColor(_context.getResources().getColor(R.color.blueColor));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedPosition(position);
                ((ShowSelectRoomAct) _context).LoadRooms();
            }
        });

        return view;
    }
}
