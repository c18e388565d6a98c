/*
 * Adapts FreezeSalesOrderLine objects to rows for one of two menu-editing activities, chosen by
 * the menuHelper flag: MenuActionAct when the flag is false and MenuActionHelperAct when it is
 * true. getView inflates the layout id given to the constructor, clears the chips left by a
 * recycled row, then adds modifier and option chips and fills in quantity, description and price.
 * Taps go through setSelectedPosition, which stores the index and copies it to the chosen
 * activity's CurrentPosition before redrawing. The context must be an instance of whichever
 * activity the flag names, since every callback casts to it.
 */
package dst.net.droid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineOption;

import java.util.ArrayList;

public class RegisterMenuLinesAdapter extends ArrayAdapter<FreezeSalesOrderLine>
{
	private Context                            _context;
	private ArrayList<FreezeSalesOrderLine>    items;
	private int             _selectedPos = -1;
	protected long 			lastTouchTime;	
	/**
	 * Fixed at construction. It picks the activity type that every cast in this class uses.
	 */
	boolean _menuHelper;
	/**
	 * Layout inflated for new rows. It must contain reglinDescription, regTxtPriceLine and
	 * textRegAmount, and also regTxtDiner when the dinner pass is active.
	 */
	int _resourceID;
	
	public RegisterMenuLinesAdapter(Context context, int textViewResourceId, ArrayList<FreezeSalesOrderLine> objects, boolean menuHelper)
	{
		super(context, textViewResourceId, objects);
		_context 		= context;
		items 			= objects;
		lastTouchTime	= 0;
		_resourceID     = textViewResourceId;
		_menuHelper     = menuHelper; 
	}
	
	public int getPosition(){
		return _selectedPos;
	}
	
	public int getSize(){
		return items.size();
	}
	
	/**
	 * Only CurrentPosition is pushed to the activity; no per-line callback is made, and pos is not
	 * checked against the list size.
	 */
	public void setSelectedPosition(int pos){
			
		_selectedPos = pos;
		
		if(!_menuHelper)
			((MenuActionAct) _context).CurrentPosition = pos;
		else
			((MenuActionHelperAct) _context).CurrentPosition = pos;
		// inform the view of this change
		notifyDataSetChanged();
	}
	
	/**
	 * Two passes are used so that removals do not shift indexes during the scan. The adapter is
	 * not notified here.
	 */
	public void RemoveMenu(int menu){
		
		ArrayList<FreezeSalesOrderLine> toRemove = new ArrayList<FreezeSalesOrderLine>();
		for (int i = 0; i < items.size(); i++){
			FreezeSalesOrderLine item = items.get(i);
			if(item.Menu == menu){
				toRemove.add(item);
			}
		}
		for (int i = 0; i < toRemove.size(); i++){
			items.remove(toRemove.get(i));
		}
	}
	
	/**
	 * Sets the quantity on every line with the given menu number, parts and header alike, with no
	 * capping of promo lines.
	 */
	public void ChangeQuantityMenu(int menu, double quantity){
		
		for (int i = 0; i < items.size(); i++){
			FreezeSalesOrderLine item = items.get(i);
			if(item.Menu == menu){
				item.Quantity = quantity;
			}
		}
	}
	
	public FreezeSalesOrderLine getItem(int i)
	{
		return items.get(i);
	}

	public int getCount() {
		return items.size();
	}

	public long getItemId(int i)
	{
		return items.get(i).IdLine;
	}
	
	public View getView(final int position, View view, ViewGroup parent)
	{
	View v = view;


		final FreezeSalesOrderLine item = getItem(position);
		TextView textRegAmount;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(_resourceID, null);
		}
		if (item != null) {
			
			final LinearLayout regLin = v.findViewById(R.id.reglinDescription);
			TextView regTxtMenuPrice = v.findViewById(R.id.regTxtPriceLine);
			final TextView regTxtDescription = (TextView) regLin.getChildAt(0);
			textRegAmount = v.findViewById(R.id.textRegAmount);
			
			// Tapping the quantity always selects the row and opens the amount editor for that
			// line, whatever its menu number.
			textRegAmount.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
															
					setSelectedPosition(position);
					
					if(!_menuHelper)
						((MenuActionAct) _context).EditAmount(item);
					else
						((MenuActionHelperAct) _context).EditAmount(item);
										
				}
			});
			
			regLin.setOnLongClickListener(new View.OnLongClickListener() {
				
		        public boolean onLongClick(View v) {
		        	
		        	setSelectedPosition(position);
		        	notifyDataSetChanged();
		            return true;
		        }
		    });
			
			regTxtDescription.setOnLongClickListener(new View.OnLongClickListener() {
				
		        public boolean onLongClick(View v) {
		        						
					setSelectedPosition(position);
					notifyDataSetChanged();
					
					return true;
		        }
		    });
			
			regLin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					
					setSelectedPosition(position);
					notifyDataSetChanged();											
				}
			});
			
			regTxtDescription.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					
					setSelectedPosition(position);
					notifyDataSetChanged();										
										
				}
			});			
			
			// Recycled rows keep the chips of the previous line. Removing every child from index 1
			// on leaves only the description at index 0 before the new chips are added.
			if(regLin.getChildCount() > 1){
				regLin.removeViews(1, regLin.getChildCount() - 1);				
			}
			
			regTxtMenuPrice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					
					setSelectedPosition(position);
					notifyDataSetChanged();												
				}
			});

			// Menu parts get the lighter blue background; all other lines get the dark blue one.
			if (item.MenuPart) {
				regTxtDescription.setBackgroundColor(_context.getResources().getColor(R.color.blueColor));
			}else{
				regTxtDescription.setBackgroundColor(_context.getResources().getColor(R.color.darkblueColor));
			}		
			
			AddModifiers(item, regLin);
			
			AddOptions(item, regLin);


			if (textRegAmount != null) {
				textRegAmount.setText(Parameters.QuantityFormat.format(item.Quantity));
			}
			if (regTxtDescription != null) {
				regTxtDescription.setText(item.Description);
			}
						
			if(!item.Invited){
				// The shown total is (price + option prices) × quantity. For example, 3.00 plus
				// one 0.50 option at quantity 3 shows 10.50.
				double lineTotal = item.Price + this.getOptionsTotal(item.Options);
				regTxtMenuPrice.setText(Parameters.MoneyFormatNoSymbol.format(lineTotal * item.Quantity));
			}else{
				regTxtMenuPrice.setText(R.string.ShowRegisterInviteLine);
			}					
			if(Parameters.ECDinnerPassActive){
				TextView regTxtDiner = v.findViewById(R.id.regTxtDiner);
				// Course numbers start at 1, so course 2 reads the second name in the array.
				regTxtDiner.setText(Parameters.ECDinnerPassNames[item.CourseNumber - 1]);
				
				regTxtDiner.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						
						// The row is selected first, so ChangeCourse works on this line through
						// CurrentPosition.
						setSelectedPosition(position);
																		
						if(!_menuHelper)
							((MenuActionAct) _context).ChangeCourse();
						else
							((MenuActionHelperAct) _context).ChangeCourse();												
						
					}
				});
			}

			
			// The background is set on every bind, so a recycled row loses any old highlight.
			if (_selectedPos == position) {																		
				v.setBackgroundColor(Color.WHITE);
			} else {
				v.setBackgroundColor(Color.BLACK);
			}
			
			v.requestLayout();
		}
		return v;

	}	
	
	@SuppressWarnings("deprecation")
	private void AddModifiers(FreezeSalesOrderLine ol, LinearLayout regLin){
			
			// line item flowed layout 
			if(ol.Modifiers != null && ol.Modifiers.length > 0){
				
				FlowLayout fl = new FlowLayout(_context);
				FlowLayout.LayoutParams llp = new FlowLayout.LayoutParams(3, 3);
				// Each modifier becomes a red chip of at most three characters. For example,
				// "Extra cheese" shows "Ext".
				for(int j = 0; j < ol.Modifiers.length; j++){										
					
					TextView txv = new TextView(_context);
					
					String des = ol.Modifiers[j].Description;					
					if(des != null && des.length() > 3){
						txv.setText(String.valueOf(des.substring(0, 3)));
					}else{
						txv.setText(String.valueOf(des));
					}
					txv.setBackgroundColor(Color.RED);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(4, 0, 0, 0); // llp.setMargins(left, top, right, bottom);
					txv.setLayoutParams(lp);
					txv.setPadding(2, 2, 2, 2);
					
					fl.addView(txv, llp);										
				}					
					
				if(fl.getChildCount() > 0){						
					regLin.addView(fl);
				}
			}			
	}
	
	@SuppressWarnings("deprecation")
	private void AddOptions(FreezeSalesOrderLine ol, LinearLayout regLin){
			
			// line item flowed layout 
		if(ol.Options != null && ol.Options.length > 0){
				
				FlowLayout fl = new FlowLayout(_context);
				FlowLayout.LayoutParams llp = new FlowLayout.LayoutParams(3, 3);
				// Options follow the same three-character rule, on a blue background.
				for(int j = 0; j < ol.Options.length; j++){										
					
					TextView txv = new TextView(_context);
					
					String des = ol.Options[j].Description;					
					if(des != null && des.length() > 3){
						txv.setText(String.valueOf(des.substring(0, 3)));
					}else{
						txv.setText(String.valueOf(ol.Options[j].Description));
					}											
					txv.setBackgroundColor(_context.getResources().getColor(R.color.blueColor));
					
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(4, 0, 0, 0); // llp.setMargins(left, top, right, bottom);
					txv.setLayoutParams(lp);
					txv.setPadding(2, 2, 2, 2);
					
					fl.addView(txv, llp);										
				}					
					
				if(fl.getChildCount() > 0){						
					regLin.addView(fl);
				}
			}			
		}
	
	/**
	 * Sums the option prices. A null array gives 0, and an empty array also gives 0 because the
	 * loop does not run.
	 */
	private double getOptionsTotal(FreezeSalesOrderLineOption[] options){
		
		double total = 0;
		
		if(options != null){
					
			for(FreezeSalesOrderLineOption option : options){				
				total += option.Price;					
			}						
		}
		
		return total;		
	}					
	
}
