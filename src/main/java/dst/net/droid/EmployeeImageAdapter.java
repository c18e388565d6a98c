/*
 * Feeds a grid with one tile per employee in the given list. Each tile is a text view showing the
 * entry's Description and, when the shared image map holds decodable bytes for that number, a
 * square photo above the text. The selected position is held here. setSelectedPosition stores it
 * and redraws every tile, so only that tile takes the highlight colour. getSelectedID maps the
 * position back to the employee number in Result. Photos are decoded again on every getView call
 * and are not cached.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dst.net.jsonObj.EmployeeImage;
import dst.net.jsonObj.GenericResult;

import java.util.List;

/**
 * Grid of employees for SelectEmployeeListAct: the photo from Employee.EmployeeImageMap, when
 * there is one, above the name. Tiles take no clicks; the grid's item click selects.
 */
public class EmployeeImageAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied. Item ids and the selected number both come from each entry's
     * Result.
     */
    private List<GenericResult> _employees;
    private Context _context;
    /**
     * -1 means no tile is selected.
     */
    private int _selectedPos = -1;

    public EmployeeImageAdapter(List<GenericResult> employees, Context context) {
        _employees = employees;
        _context = context;
    }

    public void setSelectedPosition(int pos) {
        _selectedPos = pos;
        notifyDataSetChanged();
    }

    /**
     * The selected employee number, or -1 when nothing is selected.
     */
    public int getSelectedID() {
        // Also catches a position left over after the list shrank, and the -1 default, so callers
        // get -1 instead of an index exception.
        if (_selectedPos < 0 || _selectedPos >= _employees.size()) return -1;
        return _employees.get(_selectedPos).Result;
    }

    public int getCount() {
        return _employees.size();
    }

    public Object getItem(int position) {
        return _employees.get(position);
    }

    public long getItemId(int position) {
        return _employees.get(position).Result;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only for its fixed styling. Text, photo and background are set
        // again below for every position, because a recycled tile may have shown another employee.
        TextView tile = (TextView) convertView;
        GenericResult employee = _employees.get(position);

        if (tile == null) {
            tile = new TextView(_context);
            tile.setGravity(Gravity.CENTER);
            tile.setTextColor(Color.WHITE);
            tile.setTextSize(TypedValue.COMPLEX_UNIT_SP, Parameters.SizeFont);
            // Padding is in raw pixels, while the text size is in sp and follows the user's font
            // scale.
            tile.setPadding(4, 4, 4, 4);
        }

        tile.setText(employee.Description);
        tile.setCompoundDrawablesWithIntrinsicBounds(null, GetPhoto(employee.Result), null, null);
        if (_selectedPos == position)
            tile.setBackgroundColor(_context.getResources().getColor(R.color.blueColor));
        else
            tile.setBackgroundColor(Color.BLACK);
        return tile;
    }

    /**
     * Null when the employee has no image or it cannot be decoded. The map is checked directly,
     * because Employee.GetImage throws for an unknown number.
     */
    private BitmapDrawable GetPhoto(int number) {
        if (Employee.EmployeeImageMap == null) return null;
        EmployeeImage image = Employee.EmployeeImageMap.get(number);
        if (image == null || image.ImageBytes == null || image.ImageBytes.length == 0) return null;

        // decodeByteArray returns null for bytes it cannot read as an image, and the next line
        // turns that into no photo.
        Bitmap bmp = BitmapFactory.decodeByteArray(image.ImageBytes, 0, image.ImageBytes.length);
        if (bmp == null) return null;
        // The side is 96 density-independent pixels. At density 2.0 the photo becomes 192 by 192
        // pixels, stretched to a square whatever its original aspect.
        int side = (int) (96 * _context.getResources().getDisplayMetrics().density);
        return new BitmapDrawable(_context.getResources(), Bitmap.createScaledBitmap(bmp, side, side, true));
    }
}
