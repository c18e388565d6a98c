/*
 * Renders table entries as Buttons in a grid and turns a tap into a jump to that table. getView
 * reuses or creates a Button, labels it with the table name or number, and picks a scaled
 * background from the entry's Value. A tap records the position in _selectedPos and plays the
 * scale_alpha animation. Only when the animation ends does it call GoToTableFloor on the context,
 * which must be a SelectTableNumberAct, passing the id and sub-order read back through
 * getSelectedID and getSelectedSubOrder.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;

import dst.net.jsonObj.GenericResultInt;

import java.util.ArrayList;

public class TableListAdapter extends ArrayAdapter<GenericResultInt> {

	private ArrayList<GenericResultInt> items;
	private Context _context;

	/**
	 * A value of -1 means nothing is selected; the click listener sets this field without
	 * notifyDataSetChanged, unlike setSelectedPosition.
	 */
	private int _selectedPos = -1;
	
	private AndroidOperations _andOP;
	private boolean _isopentables;
	
	public TableListAdapter(Context context, ArrayList<GenericResultInt> items, boolean isopentables) {
		super(context, 0, items);
		this.items = items;
		_context = context;
		_andOP = new AndroidOperations(context);
        _isopentables = isopentables;
	}

	public int getPosition(){
		return _selectedPos;
	}
	
	public int getSelectedID(){
		// Returns -1 when no table is selected, otherwise the Result of the selected entry.
		return _selectedPos > -1 ? items.get(_selectedPos).Result : -1;
	}

	public int getSelectedSubOrder(){
		return _selectedPos > -1 ? items.get(_selectedPos).SubOrder : -1;
	}
	
	public void setSelectedPosition(int position) {
	     _selectedPos = position;
	     notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int nPosition, View convertedView, ViewGroup parent) {
		Button tvTitle;
		
		// Both sides are 60 units converted by GetRealPixel; showing names doubles the height to
		// 120 to fit the text.
		final int imageWidth = _andOP.GetRealPixel(60);
		int imageHeight = _andOP.GetRealPixel(60);
		//If you must to show the table name, the table has more height
		if (Parameters.ShowTableNames)
			imageHeight = _andOP.GetRealPixel(120);
		
		// Text size and padding are set only when a new Button is created, so recycled Buttons
		// keep the settings from when they were made.
		if (convertedView == null) {
			tvTitle = new Button(_context);
			convertedView = tvTitle;
			
			if (Parameters.ShowTableNames){
				tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tvTitle.setPadding(35, 2, 35, 2);
			}else{
				tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				tvTitle.setPadding(5, 5, 5, 5);
			}
		} else {
			tvTitle = (Button) convertedView;
		}
	
		GenericResultInt table = items.get(nPosition);
		if (table != null){
			tvTitle.setTag(table.Result);
			
			if (tvTitle != null) {
				//Show table name
				if (Parameters.ShowTableNames){
					// Truncation writes back into the item, so the name stays cut to 14 characters
					// on later calls too.
					if (table.Description.length() > 14)
						table.Description = table.Description.substring(0, 14);
							
					tvTitle.setText(table.Description);
				//Show table ID
				}else{
					// A positive sub-order is shown one-based after a slash: Result 12 with
					// SubOrder 1 reads "12/2".
					if (table.SubOrder > 0)
						tvTitle.setText(String.valueOf(table.Result) + "/" + String.valueOf(table.SubOrder + 1));
					else
						tvTitle.setText(String.valueOf(table.Result));
				}
			}
			
			// The bitmap is decoded and scaled on every call. A Value other than 0, 1 or 2 leaves
			// the recycled Button's previous background and text color.
			if (table.Value == 0){
				tvTitle.setTextColor(Color.WHITE);
    			Bitmap bMap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.tablefree);
    			bMap = Bitmap.createScaledBitmap(bMap, imageWidth, imageHeight, true);
    			BitmapDrawable bdrawable = new BitmapDrawable(bMap);
    			tvTitle.setBackgroundDrawable(bdrawable);
			}else if (table.Value == 1){
				tvTitle.setTextColor(Color.WHITE);
				
				Bitmap bMap;
				//If the table is occupied and the table names are shown, it
				//shows a different image
				if (Parameters.ShowTableNames)
					bMap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.tableoc2);
				else
					bMap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.tableoc);
    				
    			bMap = Bitmap.createScaledBitmap(bMap, imageWidth, imageHeight, true);
    			BitmapDrawable bdrawable = new BitmapDrawable(bMap);
    			tvTitle.setBackgroundDrawable(bdrawable);
			}else if (table.Value == 2){
				tvTitle.setTextColor(Color.BLACK);
				
				Bitmap bMap;
				if (Parameters.ShowTableNames)
					bMap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.tableticket2);
				else
					bMap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.tableticket);
				
    			bMap = Bitmap.createScaledBitmap(bMap, imageWidth, imageHeight, true);
    			BitmapDrawable bdrawable = new BitmapDrawable(bMap);
    			tvTitle.setBackgroundDrawable(bdrawable);
			}
		}
		
		// A new listener is set on each call so a recycled Button reports its current position.
		tvTitle.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Animation anim = AnimationUtils.loadAnimation(_context, R.anim.scale_alpha);
				anim.setAnimationListener(new AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						// Both branches pass the same id and sub-order; only the final flag
						// differs, matching _isopentables.
						if (!_isopentables){
							((SelectTableNumberAct) _context).GoToTableFloor(getSelectedID(), getSelectedSubOrder(), false);
						} else {
                            ((SelectTableNumberAct) _context).GoToTableFloor (getSelectedID(), getSelectedSubOrder(), true);
                        }
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
				_selectedPos = nPosition;
				v.startAnimation(anim);
			}
		});
		
		return convertedView;
	}
}
