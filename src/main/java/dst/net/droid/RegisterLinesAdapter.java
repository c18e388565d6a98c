/*
 * Adapts a list of FreezeSalesOrderLine register lines for a ShowRegisterAct screen. Each row
 * shows quantity, description, price and tag rows for weight, litres, modifiers and options, and
 * row taps are routed back to that activity. getView binds a new or recycled row, clears its
 * leftover tag rows and rebuilds them through the Add methods. Every click first goes through
 * setSelectedPosition, which writes the index into the activity's CurrentPosition and current-line
 * text before the activity action (amount edit, price, course change, context menu) runs.
 * RemoveMenu, ChangeInvitation and getCountNoMenuPartsAndPrintedInKitchen work directly on the
 * same list the adapter was built with.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineOption;

import java.util.ArrayList;

public class RegisterLinesAdapter extends ArrayAdapter<FreezeSalesOrderLine> {

	private Context _context;
	private ArrayList<FreezeSalesOrderLine> items;
	/**
	 * -1 matches no position, so no row is highlighted until the first selection.
	 */
	private int _selectedPos = -1;
    protected long lastTouchTime;

	public RegisterLinesAdapter(Context context, int textViewResourceId,
			ArrayList<FreezeSalesOrderLine> items) {
		super(context, textViewResourceId, items);
		this._context = context;
		this.items = items;
        this.lastTouchTime = 0;
	}

	public int getPosition() { return _selectedPos; }

	
	public int getSize() { return items.size(); }

	/**
	 * Requires the adapter's Context to be a ShowRegisterAct; any other Context makes the cast
	 * throw ClassCastException. The activity gets the index plus a label made of the formatted
	 * quantity, a space and the description.
	 */
	public void setSelectedPosition(int pos) { 
		_selectedPos = pos;
		((ShowRegisterAct) _context).CurrentPosition = pos;
		
		FreezeSalesOrderLine item = items.get(pos);
		((ShowRegisterAct) _context).SetCurrentLine(Parameters.QuantityFormat.format(item.Quantity) + " " + item.Description);
		
		notifyDataSetChanged();
    }
	
	
	/**
	 * Matches are gathered first and removed in a second pass, because removing while walking by
	 * index would skip the element that shifts into the freed slot. items.remove(Object) drops the
	 * first equal element for each match. No notifyDataSetChanged is issued here.
	 */
	public void RemoveMenu(int menunumber)
	{
		ArrayList<FreezeSalesOrderLine> altToRemove = new ArrayList<FreezeSalesOrderLine>();
		
		for (int i = 0; i< items.size(); i++)
		{
			FreezeSalesOrderLine l = items.get(i);
			if(l.Menu == menunumber) altToRemove.add(l);
		}
		
		for (int i = 0; i < altToRemove.size(); i++)
		{
			FreezeSalesOrderLine l = altToRemove.get(i);
			items.remove(l);
		}
	}
	

	@Override
	public FreezeSalesOrderLine getItem(int i) {
		return items.get(i);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Uses IdLine, so a line keeps its id when lines before it are removed.
	 */
	@Override
	public long getItemId(int position) {
		FreezeSalesOrderLine item = items.get(position);
		return item.IdLine;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final FreezeSalesOrderLine item = getItem(position);

		// The layout is chosen only when a row is inflated, and a recycled row keeps its original
		// one. Only the diner layout is expected to contain regTxtDiner.
		if (v == null) 
		{
			
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (!Parameters.ECDinnerPassActive)
				v = inflater.inflate(R.layout.registeritem, null);
			else
				v = inflater.inflate(R.layout.registeritemdiner, null);
			
		}

		if (item != null) 
		{
			LinearLayout linDescription = v.findViewById(R.id.reglinDescription);
			TextView txtPriceLine = v.findViewById(R.id.regTxtPriceLine);
			TextView txtLocDescription = (TextView)linDescription.getChildAt(0);
			TextView txtLocQty = v.findViewById(R.id.textRegAmount); 
			
			((ShowRegisterAct)_context).registerForContextMenu(txtLocDescription);
			((ShowRegisterAct)_context).registerForContextMenu(linDescription);

			// Selection is set before EditAmount so the activity's CurrentPosition and
			// current-line text already refer to this line.
			txtLocQty.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSelectedPosition(position);
					((ShowRegisterAct)_context).EditAmount(item);
				}
			});
			
			// Returning true consumes the long press, so the click listener set below does not
			// also fire for the same gesture.
			linDescription.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					setSelectedPosition(position);
					notifyDataSetChanged();
					((ShowRegisterAct)_context).OpenContextMenu(v);
					return true;
				}
			});
			
			txtLocDescription.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					setSelectedPosition(position);
					notifyDataSetChanged();
					((ShowRegisterAct)_context).OpenContextMenu(v);
					return true;
				}
			});
			

			linDescription.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSelectedPosition(position);
					notifyDataSetChanged();
				}
			});
			
			txtLocDescription.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSelectedPosition(position);
					notifyDataSetChanged();
				}
			});

			// drop the extra rows left over from a recycled view
			if (linDescription.getChildCount() > 1) linDescription.removeViews(1,linDescription.getChildCount()-1);
			
			
			// setSelectedPosition runs first so that AskArticlePrice sees this line as the current
			// one.
			txtPriceLine.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setSelectedPosition(position);
					notifyDataSetChanged();
					((ShowRegisterAct) _context).AskArticlePrice();
				}
			});

			// Menu parts, and lines with any PromoHeader of 0 or more, get the blueColor
			// description background; others get darkblueColor.
			if (item.MenuPart ||  item.PromoHeader > -1) 
			{
				txtLocDescription.setBackgroundColor(_context.getResources().getColor(R.color.blueColor));
			}
			else
			{
				txtLocDescription.setBackgroundColor(_context.getResources().getColor(R.color.darkblueColor));
			}
			
			// These must run after the removeViews above, since each Add method appends a row to
			// linDescription. Tag rows follow a fixed order: weight, litres, modifiers, options.
			AddWeight(item,linDescription);
			
			AddLitre(item,linDescription);
			
			AddModifiers(item, linDescription);
			
			AddOptions(item, linDescription);
			
			if (txtLocQty != null)
				txtLocQty.setText(Parameters.QuantityFormat.format(item.Quantity));
			
			if (txtLocDescription != null)
				txtLocDescription.setText(item.Description);

			// Total = (Price + sum of option prices) × Quantity. For example, 1.50 + 0.40 with
			// quantity 3 gives 5.70. ChangeInvitation switches whole menus to the invite text
			// instead.
			if (!item.Invited)
			{
				double amttotal = getOptionsTotal(item.Options);

				txtPriceLine.setText(Parameters.MoneyFormatNoSymbol.format((item.Price + amttotal) * item.Quantity)); 
			}
			else
				txtPriceLine.setText(R.string.ShowRegisterInviteLine);
			
			
			// diner counter info
			if (Parameters.ECDinnerPassActive)
			{
				TextView txtRegTxtDiner = v.findViewById(R.id.regTxtDiner);
				// CourseNumber is 1-based: course 2 reads ECDinnerPassNames[1].
				txtRegTxtDiner.setText(Parameters.ECDinnerPassNames[item.CourseNumber-1]);
				txtRegTxtDiner.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setSelectedPosition(position);
						((ShowRegisterAct)_context).ChangeCourse();
					}
				});
			}
			
			if (_selectedPos == position)
				v.setBackgroundColor(Color.WHITE);
			else
				v.setBackgroundColor(Color.BLACK);
			
			 v.requestLayout();
		}

		return v;
	}

	private void AddWeight(FreezeSalesOrderLine art, LinearLayout linDescription) 
	{
		// Zero or negative weights add no tag.
		if (art.Weight > 0)
		{
			FlowLayout tagRow = new FlowLayout(_context);
			
	        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(3, 3); 

	        TextView txtLocDescription = new TextView(_context);
	          
	        txtLocDescription.setText(String.valueOf(art.Weight) + " " + _context.getString(R.string.WeightGrs));
	        txtLocDescription.setBackgroundColor(Color.GRAY);
	        txtLocDescription.setTextColor(Color.BLACK);

	        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        llParams.setMargins(4, 0, 0, 0);
	        
	        txtLocDescription.setLayoutParams(llParams); 
	        txtLocDescription.setPadding(2, 2, 2, 2);
	        tagRow.addView(txtLocDescription, param); 

	        if (tagRow.getChildCount() > 0) linDescription.addView(tagRow);
		}
	}

	private void AddLitre(FreezeSalesOrderLine art, LinearLayout linDescription) 
	{
		// Same as AddWeight but for Litre, labelled with the LitreLts string.
		if (art.Litre > 0)
		{
			FlowLayout tagRow = new FlowLayout(_context);
			
	        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(3, 3); 

	        TextView txtLocDescription = new TextView(_context);
	          
	        txtLocDescription.setText(String.valueOf(art.Litre) + " " + _context.getString(R.string.LitreLts));
	        txtLocDescription.setBackgroundColor(Color.GRAY);
	        txtLocDescription.setTextColor(Color.BLACK);

	        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        llParams.setMargins(4, 0, 0, 0);
	        
	        txtLocDescription.setLayoutParams(llParams); 
	        txtLocDescription.setPadding(2, 2, 2, 2);
	        tagRow.addView(txtLocDescription, param); 

	        if (tagRow.getChildCount() > 0) linDescription.addView(tagRow);
		}
	}
	
	private void AddModifiers(FreezeSalesOrderLine art, LinearLayout linDescription) 
	{
		if (art.Modifiers != null && art.Modifiers.length > 0)
		{
			// The cut length is 3 characters, or 9 when ECShowLargeModifAndOptions is set. After
			// cutting, the text is trimmed: with 3, "No onion" becomes "No " and then "No"; with
			// 9, "Extra cheese" becomes "Extra che".
			int numChars = 3;
			if (Parameters.ECShowLargeModifAndOptions) numChars = 9;
			
			
			FlowLayout tagRow = new FlowLayout(_context);
			
	        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(3, 3); 

			for (int i= 0; i < art.Modifiers.length; i++)
			{
				TextView txtLocDescription = new TextView(_context);
		          
				String desc = art.Modifiers[i].Description;
				
				// A null description reaches String.valueOf and is shown as the text null.
				if (desc != null && desc.length() > numChars)
					txtLocDescription.setText(desc.substring(0, numChars).trim()); 
				else
					txtLocDescription.setText(String.valueOf(desc).trim()); 
		        
		        
		        txtLocDescription.setBackgroundColor(Color.RED);
	
		        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        llParams.setMargins(4, 0, 0, 0);
		        
		        txtLocDescription.setLayoutParams(llParams); 
		        txtLocDescription.setPadding(2, 2, 2, 2);
		        tagRow.addView(txtLocDescription, param); 
			}
			
	        if (tagRow.getChildCount() > 0) linDescription.addView(tagRow);
		}
	}
	

	private void AddOptions(FreezeSalesOrderLine art, LinearLayout linDescription) 
	{
		if (art.Options != null && art.Options.length > 0)
		{
			int numChars = 3;
			
			FlowLayout tagRow = new FlowLayout(_context);
			
			if (Parameters.ECShowLargeModifAndOptions) numChars = 9;
			
	        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(3, 3); 

			for (int i= 0; i < art.Options.length; i++)
			{
				TextView txtLocDescription = new TextView(_context);
		          
				String desc = art.Options[i].Description;
				
				// Same cut and trim as AddModifiers, using the same 3 or 9 character limit.
				if (desc != null && desc.length() > numChars)
					txtLocDescription.setText(desc.substring(0, numChars).trim()); 
				else
					txtLocDescription.setText(String.valueOf(art.Options[i].Description).trim()); 
		        
		        txtLocDescription.setBackgroundColor(Color.CYAN);
		        txtLocDescription.setTextColor(Color.BLACK);

		        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        llParams.setMargins(4, 0, 0, 0);
		        
		        txtLocDescription.setLayoutParams(llParams); 
		        txtLocDescription.setPadding(2, 2, 2, 2);
		        tagRow.addView(txtLocDescription, param); 
			}
			
	        if (tagRow.getChildCount() > 0) linDescription.addView(tagRow);
		}
	}
	
	/**
	 * A null array sums to 0.
	 */
	private double getOptionsTotal(FreezeSalesOrderLineOption[] arrOption)
	{
		double amttotal = 0;
		
		if (arrOption != null)
		{
			for (FreezeSalesOrderLineOption o : arrOption)
			{
				amttotal += o.Price; 
			}
		}
		
		return amttotal;
	}
	
	/**
	 * Updates every line of the given menu in place, so on the next redraw each of those lines
	 * shows either its price or the invite text. No notifyDataSetChanged is issued here.
	 */
	public void ChangeInvitation(int menu, boolean invited) {

		for (int i = 0; i < items.size(); i++)
		{
			FreezeSalesOrderLine l = items.get(i);
			if(l.Menu == menu) l.Invited = invited;
		}
		
	}
	
	/**
	 * Counts lines that are not menu parts and have already been printed in the kitchen. For
	 * example, a standalone printed line counts 1, a printed menu part counts 0, and an unprinted
	 * standalone line counts 0.
	 */
	public int getCountNoMenuPartsAndPrintedInKitchen() {

		int count = 0;

		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).MenuPart && items.get(i).PrintedInKitchen) count++;
		}

		return count;
	}

	
}
