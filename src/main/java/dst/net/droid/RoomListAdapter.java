/*
 * Shows each GenericResultInt room as a Button that displays its Description, with a free or
 * occupied icon chosen by Occupied and scaled to the size GetRealPixel gives for 60. A tap stores
 * the row position and plays the scale_alpha animation. When the animation ends, the listener
 * calls GoShowSelectTicket on the context with getSelectedID, so the context must be a
 * ShowSelectRoomAct or the cast fails. getSelectedID also fills AndroidOperations static fields
 * for the chosen room.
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
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;

import dst.net.jsonObj.GenericResultInt;

import java.util.ArrayList;

public class RoomListAdapter extends ArrayAdapter<GenericResultInt> {

	/**
	 * This is the same list handed to super, so getView indexes the same rows the adapter counts.
	 */
	private ArrayList<GenericResultInt> items;
	/**
	 * -1 means nothing is selected, and getSelectedID then returns -1.
	 */
	private int _selectedPos = -1;	// init value for not-selected
	private Context _context;	
	private AndroidOperations _andOP;
	
 	public RoomListAdapter(Context context, ArrayList<GenericResultInt> aItems) {
		super(context, 0, aItems);
		this.items = aItems;
		this._context = context;
		_andOP = new AndroidOperations(context);
	}
 	
 	public int getPosition() { 
 		return (this._selectedPos); 
 	}  
 	
 	/**
 	 * This does more than read: it sets CurrentTable by parsing Description as an integer, sets
 	 * LineNumberRoom to Result and OrderType to 5, then returns Result. For example, Description
 	 * "12" with Result 34 sets CurrentTable to 12 and returns 34, while a non-numeric Description
 	 * throws NumberFormatException.
 	 */
 	public int getSelectedID() {
    	
    	if (_selectedPos > -1)
    	{
    		AndroidOperations.CurrentTable = Integer.parseInt(items.get(_selectedPos).Description);
    		AndroidOperations.LineNumberRoom = items.get(_selectedPos).Result;
			AndroidOperations.OrderType = 5;			
    		
 			return items.get(_selectedPos).Result;
    	}
    	else
    		return -1;
     
 	}

 	public void setSelectedPosition(int position) { 
 	    // notifyDataSetChanged redraws the rows; the click handler sets the field directly without
 	    // this.
 	    this._selectedPos = position; 
 	    this.notifyDataSetChanged(); 
 	}  

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		int roomIconWidth = _andOP.GetRealPixel(60);
		int roomIconHeight = _andOP.GetRealPixel(60);
		
		Button btn;
		// Text size and padding are set only on new buttons, since a recycled button keeps them.
		if (v == null) {
			btn = new Button(_context);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			btn.setPadding(5, 5, 5, 5);
	    } else
	    	btn = (Button) v;

	   	GenericResultInt room = items.get(position);
	   	
        if (room != null) 
        {
            btn.setTag(room.Result);
        	if (btn != null) 
        	{
                btn.setText(room.Description);
            }
			
	  	      // An Occupied value other than 0 or 1 sets neither color nor icon, so a recycled
	  	      // button keeps the previous row's look.
	  	      if (room.Occupied == 0) 
	  	      {
	  	    	btn.setTextColor(Color.BLACK);
	  	    	Bitmap mapRoomNotOccupied = BitmapFactory.decodeResource(_context.getResources(), R.drawable.roomfree);
	  	    	Bitmap mapScaled = Bitmap.createScaledBitmap(mapRoomNotOccupied, roomIconWidth, roomIconHeight, true);	  	    		  	    	  	    	

	  	    	btn.setBackgroundDrawable(new BitmapDrawable(mapScaled));
	  	      }
	  	      if (room.Occupied == 1) 
	  	      {
	  	    	btn.setTextColor(Color.BLACK);
	  	      	Bitmap mapRoomOccupied = BitmapFactory.decodeResource(_context.getResources(), R.drawable.roomoccupied);
	  	      	Bitmap mapScaled = Bitmap.createScaledBitmap(mapRoomOccupied, roomIconWidth, roomIconHeight, true);	  	      		  	      		  	      		  	      	
	  	      	btn.setBackgroundDrawable(new BitmapDrawable(mapScaled));
	  	      }
        } 
        					
			
		// The listener is replaced on every bind, so it always captures this call's position.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btnView) {
	            //Animo clic y luego paso a los TICKETS
	            Animation animation = AnimationUtils.loadAnimation(_context, R.anim.scale_alpha);
	            animation.setAnimationListener(new Animation.AnimationListener() {
	                @Override
	                public void onAnimationStart(Animation animation) {
	                }
	                @Override
	                public void onAnimationEnd(Animation animation) {
	                    ((ShowSelectRoomAct) _context).GoShowSelectTicket(getSelectedID());
	                }
	                @Override
	                public void onAnimationRepeat(Animation animation) {
	                }       
	            }); 	     
	   			
				// The position is stored before the animation starts, so getSelectedID in
				// onAnimationEnd reads this row.
				_selectedPos = position;
	            btnView.startAnimation(animation);	                        
			}
	     });
		
		return btn;
	}
	
}
