/*
 * Collects the modifiers chosen for one article line and hands them back to the calling screen.
 * onCreate reads the article, line id, mandatory count and earlier line modifiers from the intent
 * extras, GetListModifiers turns modifier lists from Parameters into ItemDataModifier rows, and
 * LoadModifiers prepends a free-text row numbered -1 and binds them through ModifiersAdapter. The
 * static SelectedModifiers and SelectedModifiersStr lists are shared with the adapter as parallel
 * lists of numbers and texts. Accept folds the typed free text into them, checks the mandatory
 * count and writes Parameters.ModifiersArticle before returning RESULT_OK with idLine; Cancel and
 * Back set the static lists and adapter to null.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import dst.net.jsonObj.ArticleModifierInfoData;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.ItemDataModifier;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.ModifierInfoData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModifiersSelectAct extends Activity {
	private int 			_article;
	private int 			_idline;
	private String			_articleName;
	private boolean			_fromMenu;
	/**
	 * Numbers and descriptions of modifiers already on the line, read as parallel lists; a
	 * matching description is reused so a stored With/Without prefix survives.
	 */
	private static ArrayList<Integer>	_lineModifiersNumber;
	private static ArrayList<String>	_lineModifiersDesc;
	private boolean			_showAll, _showWithWithout;
	private static GridView gridviewModifiers;
	/**
	 * Static, so it outlives this screen; once set true, the shown code does not clear it.
	 */
	public static boolean	_hasEntered;
	public static int		_mandatoryModifiers;
	/**
	 * Kept static and reused by LoadModifiers while not null; Cancel, Back, Accept, onDestroy and
	 * the show-all toggle set it to null so a new adapter gets built.
	 */
	private static ModifiersAdapter 	_modAdap;
	private static TextView _textViewFree;
	private List<ItemDataModifier> _listModifiers;
	private TextView        _txtArticleName;
	public static ArrayList<Integer> SelectedModifiers;
	public static ArrayList<String> SelectedModifiersStr;
	/**
	 * Chooses the prefix the adapter adds to a with/without modifier when it is checked; reset to
	 * With on each onCreate.
	 */
	public static boolean _WITHSelected;
	private RadioButton radioButtonWith;
	private RadioButton radioButtonWithout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.askmodifiers);
		Bundle extras;
        extras = getIntent().getExtras();
        // The lists are created only when null, so a selection still held from an earlier instance
        // is kept.
        if (SelectedModifiers == null)
        	 SelectedModifiers = new ArrayList<Integer>();
        if (SelectedModifiersStr == null)
       	 SelectedModifiersStr = new ArrayList<String>();
        if (_lineModifiersNumber == null)
        	_lineModifiersNumber = new ArrayList<Integer>();
        if (_lineModifiersDesc == null)
        	_lineModifiersDesc = new ArrayList<String>();
        _article = extras.getInt("article",0);
        _idline = extras.getInt("idLine",-1);
        _articleName = extras.getString("articlename");
        _fromMenu = extras.getBoolean("fromMenu",false);
        _mandatoryModifiers = extras.getInt("mandatoryModifiers",0);
   	 	_txtArticleName = findViewById(R.id.textModArticle);
        // These may be null when the extras are absent; GetListModifiers checks the number list
        // before use.
        _lineModifiersNumber = extras.getIntegerArrayList("lineModifiersNumber");
		_lineModifiersDesc = extras.getStringArrayList("lineModifiersDesc");
		_WITHSelected = true;
		_showAll = false;
		radioButtonWith = findViewById(R.id.radioButtonWith);
		radioButtonWithout = findViewById(R.id.radioButtonWithout);
        _txtArticleName.setText(_articleName);
        _listModifiers = GetListModifiers(false);
        LoadModifiers();
	}
	
	private void LoadModifiers(){
        if (_listModifiers == null || _listModifiers.size() == 0)
        	_listModifiers = new ArrayList<ItemDataModifier>(1);
		// The free-text row always goes to position 0, which the adapter relies on to treat that
		// row as free text.
		if ( Parameters.ECNoFreeTextModifier==false) {
			ItemDataModifier ModifierTmp = new ItemDataModifier();
			ModifierTmp.Modifier= -1;
			_listModifiers.add(0,ModifierTmp);
		}
        // Created only when none exists; handlers that change the list set it to null first.
        if (_modAdap == null)
        	_modAdap = new ModifiersAdapter(_fromMenu,this,_listModifiers);
		gridviewModifiers = findViewById(R.id.modifiersGridView);
		gridviewModifiers.setNumColumns(Parameters.ArticleColumns);
		gridviewModifiers.removeAllViewsInLayout();
		gridviewModifiers.setAdapter(_modAdap);
		_textViewFree = findViewById(R.id.modifierFreeText);
		AndroidOperations.hideInputMethod(this, _textViewFree);
		
		Button btnCancel = findViewById(R.id.modifiersCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SelectedModifiers = null;
				SelectedModifiersStr = null;
				_modAdap = null;
				_txtArticleName = null;
				setResult(RESULT_CANCELED);
				finish();
				AndroidOperations.hideInputMethod(ModifiersSelectAct.this, _textViewFree);
			}
		});

		CheckBox btncheckbox = findViewById(R.id.AllModifiers);
		if (Parameters.ECNoFreeTextModifier)
			btncheckbox.setVisibility(View.INVISIBLE);
		// Toggling switches between the article's own modifiers and every modifier list; the
		// adapter is dropped first so LoadModifiers builds one over the new list.
		btncheckbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_showAll = !_showAll;
				_listModifiers = GetListModifiers(_showAll);
				_modAdap = null;
				LoadModifiers();
			}
		});		
		
		Button btnAccept = findViewById(R.id.modifiersAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AndroidOperations _andOP = new AndroidOperations(ModifiersSelectAct.this);

				Bundle bundle = new Bundle();
				bundle.putInt("idLine", _idline);

				// Non-empty free text is added as modifier -1, or replaces the string at the last
				// -1 entry, filling the empty placeholder the adapter added; an empty field
				// removes the first -1 entry and its string by position.
				int length = _textViewFree.getText().length();
				if (length > 0)
				{
					int i=-1;
					if (!SelectedModifiers.contains(Integer.valueOf(i))) {
						SelectedModifiers.add(Integer.valueOf(i));
						SelectedModifiersStr.add(String.valueOf(_textViewFree.getText()));
					} else {
						int lastIndex = SelectedModifiers.lastIndexOf(Integer.valueOf(i));
						SelectedModifiersStr.set(lastIndex,String.valueOf(_textViewFree.getText()));
					}
				} else {
					Integer iMod = Integer.valueOf(-1);
					if (SelectedModifiers.contains(iMod)) {
						int iIndex = SelectedModifiers.indexOf(iMod);	
						SelectedModifiers.remove(iIndex);
						SelectedModifiersStr.remove(iIndex);
					}
				}
				_modAdap = null;
				// The selection count, free text included, must equal the mandatory count exactly;
				// with 2 mandatory, both 1 and 3 selections show the warning and the screen stays
				// open.
				if (_mandatoryModifiers>0 && (SelectedModifiers.size() < _mandatoryModifiers || SelectedModifiers.size()> _mandatoryModifiers)){
					_andOP.ShowMessage(getString(R.string.Warning), getString(R.string.MandatoryModifiers));
				} else {
					Intent intent = new Intent();
					intent.putExtras(bundle);
					
					// The modifiers travel through Parameters.ModifiersArticle; the intent carries
					// only idLine.
					Parameters.ModifiersArticle = new ArrayList<FreezeSalesOrderLineModifier>(); 
					for (int iModifier = 0; iModifier < SelectedModifiers.size(); iModifier++) {
						FreezeSalesOrderLineModifier AddModifier = new FreezeSalesOrderLineModifier();
						AddModifier.Description = SelectedModifiersStr.get(iModifier);
						AddModifier.Modifier = SelectedModifiers.get(iModifier).intValue();
						AddModifier.UseWithWithout = GetModifierUseWithWithout(AddModifier.Modifier);
						// IsWith is true only for with/without modifiers whose stored text starts
						// with the With string, the prefix the adapter added on selection.
						AddModifier.IsWith = (AddModifier.UseWithWithout && SelectedModifiersStr.get(iModifier).startsWith(getString(R.string.With)));
						Parameters.ModifiersArticle.add(AddModifier);
					}
					setResult(RESULT_OK, intent);
					finish();
					AndroidOperations.hideInputMethod(ModifiersSelectAct.this, _textViewFree);
				}
			}

		});
		// para quitar el focus de la editext.
		LinearLayout layTemp = findViewById(R.id.modlinearLayoutTitle);
		layTemp.requestFocus();
	
		// When free text is already selected, the first stored string is copied into the field
		// once, guarded by _hasEntered, and the free-text area is shown.
		if (SelectedModifiers.contains(Integer.valueOf(-1))) {
			if (_hasEntered == false) {
				_textViewFree.setText(SelectedModifiersStr.get(0));
				_hasEntered = true;
			}
			((LinearLayout) findViewById(R.id.askModFreeText)).setVisibility(View.VISIBLE);
		} else if (_hasEntered==false){
			_hasEntered = true;
		}
		
		_textViewFree.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				AndroidOperations.hideInputMethod(ModifiersSelectAct.this, v);
				return true;
			}
		});
		// GetListModifiers set _showWithWithout when any listed modifier allows with/without.
		if (_showWithWithout) {
			radioButtonWith.setVisibility(View.VISIBLE);
			radioButtonWithout.setVisibility(View.VISIBLE);
		}
		else {
			radioButtonWith.setVisibility(View.GONE);
			radioButtonWithout.setVisibility(View.GONE);
		}
	}

	/**
	 * With ShowAll every list's articles are used, dropping repeated numbers; otherwise only lists
	 * whose number is in the article's ChildModifiers, repeats kept. Rows already on the line come
	 * back selected with their stored description; others join Description1 and Description2 with
	 * a space. When nothing is found the previous list is returned emptied, or null on the first
	 * call, and LoadModifiers replaces it.
	 */
	private List<ItemDataModifier> GetListModifiers(boolean ShowAll) {
		ItemDataNode artLocal;
        List<ArticleModifierInfoData> ModifierList = new ArrayList<ArticleModifierInfoData>();
		if (_fromMenu)
			artLocal = Parameters.ItemMenu.GetArticle(_article);
		else
			artLocal = Parameters.ItemNormal.GetArticle(_article);
		if (_listModifiers != null)
			_listModifiers.clear();
		// Reset so only the list built now decides whether the radio buttons appear.
		_showWithWithout = false;
		if (ShowAll) {
			for (ModifierInfoData ChildModifier:Parameters.ModifierLists) {
				ModifierList.addAll(Arrays.asList(ChildModifier.Articles));
			}
			if (ModifierList.size() > 0) {
				_listModifiers = new ArrayList<ItemDataModifier>(ModifierList.size() + 1);
				for (int i = 0; i < ModifierList.size(); i++) {
					ItemDataModifier ModifierItem = new ItemDataModifier();
					ModifierItem.Modifier = ModifierList.get(i).Number;
					ModifierItem.UseWithWithout = ModifierList.get(i).UseWithWithout;
					if (_lineModifiersNumber != null && _lineModifiersNumber.contains(ModifierItem.Modifier)) {
						ModifierItem.Selected = true;
						ModifierItem.Description = _lineModifiersDesc.get(_lineModifiersNumber.indexOf(ModifierItem.Modifier));
					} else {
						ModifierItem.Selected = false;
						ModifierItem.Description = ModifierList.get(i).Description1 + " " + ModifierList.get(i).Description2;	
					}
					boolean ModifierExists = false;
					for (ItemDataModifier CheckModifier:_listModifiers) {
						if (CheckModifier.Modifier==ModifierItem.Modifier) {
							ModifierExists = true;
							break;
						}
					}					
					if (ModifierExists==false) {
						_listModifiers.add(ModifierItem);
						if (ModifierItem.UseWithWithout)
							_showWithWithout = true;
					}
				}							
			}
		}
		else {
			if (artLocal != null && artLocal.ChildModifiers != null && artLocal.ChildModifiers.length>0){
				for (int ModifierTmp:artLocal.ChildModifiers) {
					for (ModifierInfoData ChildModifier:Parameters.ModifierLists) {
						//*** obtenemos todos los modificadores vinculados al artículo.
						if (ChildModifier.Number==ModifierTmp) {
							ModifierList.addAll(Arrays.asList(ChildModifier.Articles));
						}
					}
				}
				if (ModifierList.size() > 0) {
					_listModifiers = new ArrayList<ItemDataModifier>(ModifierList.size() + 1);
					for (int i = 0; i < ModifierList.size(); i++) {
						ItemDataModifier ModifierItem = new ItemDataModifier();
						ModifierItem.Modifier = ModifierList.get(i).Number;
						ModifierItem.UseWithWithout = ModifierList.get(i).UseWithWithout;
						if (_lineModifiersNumber != null && _lineModifiersNumber.contains(ModifierItem.Modifier)) {
							ModifierItem.Selected = true;
							ModifierItem.Description = _lineModifiersDesc.get(_lineModifiersNumber.indexOf(ModifierItem.Modifier));
						} else {
							ModifierItem.Selected = false;
							ModifierItem.Description = ModifierList.get(i).Description1 + " " + ModifierList.get(i).Description2;	
						}
						_listModifiers.add(ModifierItem);
						if (ModifierItem.UseWithWithout)
							_showWithWithout = true;
					}
				}
			}
		}
		return _listModifiers;
	}

	/**
	 * Same teardown as Cancel, without hiding the keyboard.
	 */
	public void onBackPressed (){
		SelectedModifiers = null;
		SelectedModifiersStr = null;
		_modAdap = null;
		_txtArticleName = null;
		setResult(RESULT_CANCELED);
		finish();
	}

	
	protected void onResume(){
		super.onResume();
		if (_textViewFree!=null)
			AndroidOperations.hideInputMethod(ModifiersSelectAct.this, _textViewFree);
	}
	
	/**
	 * Clearing the static lists here also affects any screen still using the adapter. The adapter
	 * is dropped too, so a recreated screen builds its own.
	 */
	protected void onDestroy(){
		super.onDestroy();
		SelectedModifiers = null;
		SelectedModifiersStr = null;
		_modAdap = null;
	}
	
	
	/**
	 * Sets the prefix the adapter uses for the next with/without modifier checked; buttons already
	 * selected keep their text.
	 */
	public void onRadioButtonClick(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch(view.getId()) {
		case R.id.radioButtonWith:
			if (checked)
				_WITHSelected = true;
			break;
		case R.id.radioButtonWithout:
			if (checked)
				_WITHSelected = false;
			break;
		}
	}
	
	/**
	 * Returns the flag of the first entry with this number across all lists, or false when no list
	 * has the number.
	 */
	boolean GetModifierUseWithWithout(int iModifier){
		for (ModifierInfoData ChildModifier:Parameters.ModifierLists) {
			for(ArticleModifierInfoData LocModifier:ChildModifier.Articles){
				if (LocModifier.Number==iModifier){
					return LocModifier.UseWithWithout;
				}
			}
		}
		return false;
	}
	
}
