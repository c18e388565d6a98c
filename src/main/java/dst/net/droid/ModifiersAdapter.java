/*
 * Shows one toggle button per modifier in a grid and keeps each button's checked state in step
 * with the static SelectedModifiers and SelectedModifiersStr lists of ModifiersSelectAct. The
 * constructor marks items as selected, from a menu's current modifiers when asked, and labels
 * position 0 as the free-text entry. getView copies the selection between item and static lists,
 * and the click listener adds or removes a modifier number and its text together so both lists
 * stay parallel. Modifier -1 stands for free text and drives the text field placed first in the
 * grid's parent layout.
 */
package dst.net.droid;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.ItemDataModifier;

import java.util.List;

/**
 * Position 0 is treated as the free-text entry whenever its Modifier is -1; Selected and
 * Description changes made here land on the list the caller passed in.
 */
public class ModifiersAdapter extends BaseAdapter {
	private Context			mContext;
	private List<ItemDataModifier> _modifierList;
	/**
	 * Text held for the free-text entry; getView copies it into the field when that entry is shown
	 * selected and the field is still empty.
	 */
	private String _freeText; 
	private AndroidOperations	_andOP;

	public ModifiersAdapter(boolean fromMenu, Context c, List<ItemDataModifier> Modifier) {
		System.gc();
		this.mContext = c;
		_andOP = new AndroidOperations(mContext);
		try{
			_modifierList = Modifier;
			_freeText = "";
			// The placeholder's incoming Description is kept in _freeText and its visible label
			// becomes the localized free-text string.
			if (_modifierList.get(0).Modifier==-1 && Parameters.ECNoFreeTextModifier==false) {
					_freeText = _modifierList.get(0).Description;
					_modifierList.get(0).Description = mContext.getString(R.string.FreeText);
			}
			if (fromMenu){
				_modifierList = Modifier;
				_freeText = "";
				if (_modifierList.get(0).Modifier==-1 && Parameters.ECNoFreeTextModifier==false) {
					_freeText = _modifierList.get(0).Description;
					_modifierList.get(0).Description = mContext.getString(R.string.FreeText);
				}				
				// Each current menu modifier with a real number selects the first list item with
				// that number; an entry numbered -1 instead restores its text into _freeText and
				// selects the free-text item, if the list starts with one.
				for (int i = 0; i < MenuOperations.CurrentModifiers.length; i++){
					FreezeSalesOrderLineModifier  LocModifier;
					LocModifier = MenuOperations.CurrentModifiers[i];
					if (LocModifier.Modifier != -1 ){
						for (int iModifier = 0 ; iModifier < _modifierList.size(); iModifier++){
							ItemDataModifier TempModifier;
							TempModifier = _modifierList.get(iModifier);
							if ( TempModifier.Modifier==LocModifier.Modifier){
								TempModifier.Selected = true;
								break;
							}
						}
					} else {
						if (_modifierList.get(0).Modifier==-1 )  {
							_freeText = LocModifier.Description;
							_modifierList.get(0).Selected = true;
						}
					}
				}
			}
			// Position 0 is relabelled whenever free text is allowed, matching the placeholder
			// LoadModifiers inserts at the front.
			if (Parameters.ECNoFreeTextModifier==false)
				_modifierList.get(0).Description = mContext.getString(R.string.FreeText);						
		}catch (Exception ex){
			
		}
	}

	public int getCount() {
		return _modifierList.size();
	}

	public Object getItem(int position) {
		return _modifierList.get(position);
	}

	public long getItemId(int position) {
		return _modifierList.get(position).Modifier;
	}

	/**
	 * Create a new ToggleButton for each item referenced by the Adapter
	 */
	public View getView(final int view_position, View convertView, final ViewGroup parent) {

		Log.i("getView()", "GETTING VIEW_POSITION[" + String.valueOf(view_position) +"]" + (convertView == null ? "null" : convertView.toString()));
		final ToggleButton btnLocal;
		ItemDataModifier item = _modifierList.get(view_position);
		
		if (convertView == null) { // no view to reuse, initialize some
									// attributes
			btnLocal = new ToggleButton(mContext);
			btnLocal.setPadding(2, 2, 2, 2);
			btnLocal.setHeight(_andOP.GetRealPixel(70));
			btnLocal.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			// Only positive numbers show their description; zero or negative numbers get the
			// free-text label, or no text when free text is turned off.
			if (item.Modifier > 0) {
				btnLocal.setText(item.Description);
				btnLocal.setTextOn(item.Description);
				btnLocal.setTextOff(item.Description);
					
			}else {
				if (Parameters.ECNoFreeTextModifier==false) {
					btnLocal.setText(mContext.getString(R.string.FreeText));
					btnLocal.setTextOn(mContext.getString(R.string.FreeText));
					btnLocal.setTextOff(mContext.getString(R.string.FreeText));
				}
			}
			btnLocal.setTag(item.Modifier);
			
			// Selection from either source wins: a selected item missing from the static lists is
			// appended with its description, and contains() prevents a second copy.
			if (item.Selected || ModifiersSelectAct.SelectedModifiers.contains(item.Modifier)) {
				btnLocal.setChecked(true);
				if (!ModifiersSelectAct.SelectedModifiers.contains(item.Modifier)) {
					ModifiersSelectAct.SelectedModifiers.add(item.Modifier);
					ModifiersSelectAct.SelectedModifiersStr.add(item.Description);
				}
				if (item.Modifier == -1) {
					// Expects the grid's parent to be a LinearLayout whose first child is the
					// free-text layout with a TextView first; any other arrangement makes these
					// casts fail.
					LinearLayout layoutFreeText = (LinearLayout) ((LinearLayout) parent.getParent()).getChildAt(0);
					TextView textview = (TextView) layoutFreeText.getChildAt(0);
					layoutFreeText.setVisibility(View.VISIBLE);
					if (_freeText!=null && (_freeText.length())>0) {
						if (textview.getText().length() == 0)
							textview.setText(_freeText);
					}
				}
			} else {
				if (ModifiersSelectAct.SelectedModifiers.contains(item.Modifier)) {
					// Boxing with Integer.valueOf makes this remove(Object), deleting the value
					// rather than the element at that index.
					ModifiersSelectAct.SelectedModifiers.remove(Integer.valueOf(item.Modifier));
					ModifiersSelectAct.SelectedModifiersStr.remove(item.Description);
				}
			}
			
		} else { // a view was offered for reuse, a new button is still created
			btnLocal = new ToggleButton(mContext); 
			btnLocal.setPadding(2, 2, 2, 2);
			btnLocal.setHeight(_andOP.GetRealPixel(70));
			btnLocal.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			btnLocal.setText(item.Description);
			btnLocal.setTextOn(item.Description);
			btnLocal.setTextOff(item.Description);
			
			btnLocal.setTag(item.Modifier);

			LinearLayout layoutFreeText = (LinearLayout) ((LinearLayout) parent.getParent()).getChildAt(0);
			
			if (ModifiersSelectAct.SelectedModifiers != null) {
				if (item.Selected || ModifiersSelectAct.SelectedModifiers.contains(item.Modifier)) {
					btnLocal.setChecked(true);
					if (!ModifiersSelectAct.SelectedModifiers.contains(item.Modifier)) {
						ModifiersSelectAct.SelectedModifiers.add(item.Modifier);
						ModifiersSelectAct.SelectedModifiersStr.add(item.Description);
					}
					if (item.Modifier == -1) {
						layoutFreeText.setVisibility(View.VISIBLE);
					}	
				}
				else {
					if (ModifiersSelectAct.SelectedModifiers.contains(item.Modifier)) {
						ModifiersSelectAct.SelectedModifiers.remove(Integer.valueOf(item.Modifier));
						ModifiersSelectAct.SelectedModifiersStr.remove(item.Description);
					}
					if (item.Modifier == -1) {
						layoutFreeText.setVisibility(View.INVISIBLE);
					}	
				}
			}
		}
		
		btnLocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ToggleButton btnLoc = (ToggleButton) v;
				// The tag holds the modifier number set when the button was built; index is -1
				// when no item has it.
				int iModifierNumber = Integer.parseInt(btnLoc.getTag().toString());
				int index = getIndex(iModifierNumber);
				if (iModifierNumber != -1) {
					if (btnLoc.isChecked()) {
						if (index > -1)
							_modifierList.get(index).Selected = true;
						// With/without modifiers get a prefix picked by the radio state, added
						// only if the description does not already start with it, and stored on
						// the item so unchecking can strip it.
						if (_modifierList.get(index).UseWithWithout) {
							String strModifierDescr = _modifierList.get(index).Description;
							if (ModifiersSelectAct._WITHSelected)
								if (strModifierDescr.startsWith(mContext.getString(R.string.With))) {
									//*** do nothing
								} else {
									strModifierDescr = mContext.getString(R.string.With) + " " + strModifierDescr;
								}
							else if (strModifierDescr.startsWith(mContext.getString(R.string.Without))) {
								//*** do nothing
							} else {
								strModifierDescr = mContext.getString(R.string.Without) + " " + strModifierDescr;
							}
							_modifierList.get(index).Description = strModifierDescr;
							btnLoc.setText(strModifierDescr);
						}
						// The button's current text is stored, so a prefixed description goes into
						// SelectedModifiersStr.
						ModifiersSelectAct.SelectedModifiers.add(iModifierNumber);
						ModifiersSelectAct.SelectedModifiersStr.add((String) btnLoc.getText());
					} else {
						// The toggle has already reset the button to its unprefixed text, so the
						// stored string, prefix included, is read from the item.
						String strModifier = _modifierList.get(index).Description;
						if (index > -1)
							_modifierList.get(index).Selected = false;
						if (_modifierList.get(index).UseWithWithout) {
							String strModifierDescr = _modifierList.get(index).Description;
								// Cutting the prefix length plus one also drops the space inserted
								// when the prefix was added, giving back the plain description.
								if (strModifierDescr.startsWith(mContext.getString(R.string.With)))
									strModifierDescr = strModifierDescr.substring(mContext.getString(R.string.With).length() + 1, strModifierDescr.length());
								else if (strModifierDescr.startsWith(mContext.getString(R.string.Without))){
									strModifierDescr = strModifierDescr.substring(mContext.getString(R.string.Without).length() + 1, strModifierDescr.length());
								}
							_modifierList.get(index).Description = strModifierDescr;
							btnLoc.setText(strModifierDescr);
						}
						ModifiersSelectAct.SelectedModifiers.remove(Integer.valueOf(iModifierNumber));
						ModifiersSelectAct.SelectedModifiersStr.remove(strModifier);
					}
				} else {
					// Each click on the free-text button empties the field, so turning it on
					// starts from blank text.
					LinearLayout layoutLoc = (LinearLayout) ((LinearLayout) parent.getParent()).getChildAt(0);
					TextView textviewLoc = (TextView) layoutLoc.getChildAt(0);
					textviewLoc.setText("");
					if (btnLoc.isChecked()) {
						if (index > -1)
							_modifierList.get(index).Selected = true;
						ModifiersSelectAct.SelectedModifiers.add(Integer.valueOf(iModifierNumber));
						// An empty string holds the free-text slot; the Accept handler later
						// overwrites it with the typed text.
						ModifiersSelectAct.SelectedModifiersStr.add("");
						layoutLoc.setVisibility(View.VISIBLE);
						textviewLoc.requestFocusFromTouch();
						AndroidOperations.showInputMethod((ModifiersSelectAct)mContext, textviewLoc);
					} else {
						if (index > -1)
							_modifierList.get(index).Selected = false;
						layoutLoc.setVisibility(View.INVISIBLE);
						AndroidOperations.hideInputMethod((ModifiersSelectAct)mContext, textviewLoc);
						// remove the free text entry at its position in the selection
						int selectedIndex = ModifiersSelectAct.SelectedModifiers.indexOf(Integer.valueOf(iModifierNumber));
						if (selectedIndex > -1) {
							ModifiersSelectAct.SelectedModifiers.remove(selectedIndex);
							ModifiersSelectAct.SelectedModifiersStr.remove(selectedIndex);
						}
					}
				}
			}
		});
		return btnLocal;
	}
	
	/**
	 * Linear search returning the position of the first item with this number, or -1 when none
	 * matches.
	 */
	private int getIndex(int modifier){
		int index = -1;
		for (int i = 0; i < _modifierList.size(); i++) {
			if (_modifierList.get(i).Modifier == modifier) {
				index = i;
				break;
			}
		}
		return index;
	}	
}
