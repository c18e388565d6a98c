/*
 * Shows FreezeSalesOrderLine rows in a list, each with quantity, description, a line total and
 * small tag rows for weight, modifiers and options. Tapping or long-pressing a row marks it as
 * selected. getView binds a new or recycled row, strips the tag rows left from its previous
 * binding, then appends fresh ones through AddWeight, AddModifiers and AddOptions. It prices the
 * line with getOptionsTotal. The selected index is kept in _selectedPos, which
 * setSelectedPosition, getPosition and getView share. Every selection change calls
 * notifyDataSetChanged, so all rows repaint with white for the selected one and black for the
 * rest.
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

public class RecoverSalePreviewAdapter extends ArrayAdapter<FreezeSalesOrderLine> {

	private Context _context;
	private ArrayList<FreezeSalesOrderLine> items;
	/**
	 * Starts at -1, which matches no list position, so no row is painted white until
	 * setSelectedPosition is first called.
	 */
	private int _selectedPos = -1;
    protected long lastTouchTime;

	public RecoverSalePreviewAdapter(Context context, int textViewResourceId,
			ArrayList<FreezeSalesOrderLine> items) {
		super(context, textViewResourceId, items);
		this._context = context;
		this.items = items;
        this.lastTouchTime = 0;
	}

	public int getPosition() { return _selectedPos; }

	
	public int getSize() { return items.size(); }

	/**
	 * pos must be a valid index: items.get throws IndexOutOfBoundsException before the repaint is
	 * requested.
	 */
	public void setSelectedPosition(int pos) { 
		_selectedPos = pos;
		items.get(pos);

		notifyDataSetChanged();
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
	 * The row id is the line's IdLine rather than its position, so a line keeps its id when lines
	 * before it are removed.
	 */
	@Override
	public long getItemId(int position) {
		FreezeSalesOrderLine item = items.get(position);
		return item.IdLine;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is a recycled row that may still hold the listeners, colours and tag rows of
		// another line, so everything below is set again on every call.
		View v = convertView;
		final FreezeSalesOrderLine item = getItem(position);

		if (v == null) 
		{
			
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The flag is read only when a row is inflated, and a recycled row keeps whichever
			// layout it was built with. Only registeritemdiner is expected to contain regTxtDiner,
			// which the diner block further down looks up.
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
			
			// Each listener captures this call's final position. Because a recycled row gets new
			// listeners on every bind, a tap always selects the line the row currently shows.
			txtLocQty.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSelectedPosition(position);
				}
			});
			
			linDescription.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					setSelectedPosition(position);
					notifyDataSetChanged();
					return true;
				}
			});
			
			txtLocDescription.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					setSelectedPosition(position);
					notifyDataSetChanged();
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
			
			
			txtPriceLine.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setSelectedPosition(position);
					notifyDataSetChanged();
				}
			});
			
			// Menu parts, and lines with any PromoHeader of 0 or more, get cyan description text;
			// all other lines get white.
			if (item.MenuPart ||  item.PromoHeader > -1) 
			{
				txtLocDescription.setTextColor(Color.CYAN);
			}
			else
			{
				txtLocDescription.setTextColor(Color.WHITE);
			}
			
			// These calls must come after the removeViews above: each one appends a new row to
			// linDescription, so skipping the cleanup would stack old tags under new ones.
			AddWeight(item,linDescription);
			
			AddModifiers(item, linDescription);
			
			AddOptions(item, linDescription);
			
			if (txtLocQty != null)
				txtLocQty.setText(Parameters.QuantityFormat.format(item.Quantity));
			
			if (txtLocDescription != null)
				txtLocDescription.setText(item.Description);

			// The line total is unit price plus the summed option prices, times quantity. For
			// example, price 2.00 with options 0.50 and 0.25 and quantity 2 gives (2.00 + 0.75) ×
			// 2 = 5.50. Invited lines show a fixed string instead.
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
				// CourseNumber is 1-based: course 1 reads ECDinnerPassNames[0]. A course of 0, or
				// one beyond the array, throws.
				txtRegTxtDiner.setText(Parameters.ECDinnerPassNames[item.CourseNumber-1]);
				txtRegTxtDiner.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setSelectedPosition(position);
					}
				});
			}
			
			// Background is set in both branches so a recycled row never keeps another line's
			// highlight.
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
		// Zero or negative weights add no row. The value is joined directly to the WeightGrs
		// string with no space between.
		if (art.Weight > 0)
		{
			FlowLayout trs = new FlowLayout(_context);
			
	        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(3, 3); 

	        TextView txtLocDescription = new TextView(_context);
	          
	        txtLocDescription.setText(String.valueOf(String.valueOf(art.Weight) +  _context.getString(R.string.WeightGrs)));
	        txtLocDescription.setBackgroundColor(Color.CYAN);
	        txtLocDescription.setTextColor(Color.BLACK);

	        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        llParams.setMargins(4, 0, 0, 0);
	        
	        txtLocDescription.setLayoutParams(llParams); 
	        txtLocDescription.setPadding(2, 2, 2, 2);
	        trs.addView(txtLocDescription, param); 

	        if (trs.getChildCount() > 0) linDescription.addView(trs);
		}
	}
	
	private void AddModifiers(FreezeSalesOrderLine art, LinearLayout linDescription) 
	{
		if (art.Modifiers != null && art.Modifiers.length > 0)
		{
			FlowLayout trs = new FlowLayout(_context);
			
	        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(3, 3); 

			for (int i= 0; i < art.Modifiers.length; i++)
			{
				TextView txtLocDescription = new TextView(_context);
		          
				String desc = art.Modifiers[i].Description;
				
				// Descriptions are cut to their first three characters, so "Extra cheese" shows as
				// "Ext". A null description goes through String.valueOf and shows as the text
				// null.
				if (desc != null && desc.length() > 3)
					txtLocDescription.setText(String.valueOf(desc.substring(0, 3))); 
				else
					txtLocDescription.setText(String.valueOf(desc)); 
		        
		        
		        txtLocDescription.setBackgroundColor(Color.RED);
	
		        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        llParams.setMargins(4, 0, 0, 0);
		        
		        txtLocDescription.setLayoutParams(llParams); 
		        txtLocDescription.setPadding(2, 2, 2, 2);
		        trs.addView(txtLocDescription, param); 
			}
			
	        if (trs.getChildCount() > 0) linDescription.addView(trs);
		}
	}
	

	private void AddOptions(FreezeSalesOrderLine art, LinearLayout linDescription) 
	{
		if (art.Options != null && art.Options.length > 0)
		{
			FlowLayout trs = new FlowLayout(_context);
			
	        FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(3, 3); 

			for (int i= 0; i < art.Options.length; i++)
			{
				TextView txtLocDescription = new TextView(_context);
		          
				String desc = art.Options[i].Description;
				
				if (desc != null && desc.length() > 3)
					txtLocDescription.setText(String.valueOf(desc.substring(0, 3))); 
				else
					txtLocDescription.setText(String.valueOf(art.Options[i].Description)); 
		        
		        txtLocDescription.setBackgroundColor(Color.CYAN);
		        txtLocDescription.setTextColor(Color.BLACK);

		        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        llParams.setMargins(4, 0, 0, 0);
		        
		        txtLocDescription.setLayoutParams(llParams); 
		        txtLocDescription.setPadding(2, 2, 2, 2);
		        trs.addView(txtLocDescription, param); 
			}
			
	        if (trs.getChildCount() > 0) linDescription.addView(trs);
		}
	}
	
	/**
	 * A null options array counts as 0, so a line without options is priced on its own Price
	 * alone.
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
	
}
