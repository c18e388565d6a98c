/*
 * Shows a grid of options for one article and lets the user pick one, then returns the line id and
 * a description rebuilt from that pick. onCreate reads the article, line and piece from the intent
 * extras and finds the parent article in the menu or normal catalogue, then builds an
 * OptionsAdapter. EventDataClick handles a chosen option. AddOptions stores it in the shared
 * Parameters.OptionsArticle list before the result is set and the activity finishes. The _pressed
 * flag blocks every button and option click until 500 ms after the adapter is attached, and again
 * once any exit has begun.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.OptionInfoData;
import dst.net.jsonObj.Tar;

import java.io.IOException;
import java.util.ArrayList;

public class SingleOptionalAct extends Activity{
	/**
	 * True from creation until _runEnableGrid runs, and set again once a click starts leaving the
	 * screen, so repeated taps cannot set a second result.
	 */
	private boolean _pressed;
	private boolean _fromMenu;
	private int _idLine;
	private int _article;
	private String _articleDescription;
	private ItemDataNode _itemParent;
	private OptionsAdapter _adpt;
	private Handler _handler;
	private Runnable _runEnableGrid;
	private int _piece;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.singleptionals);
		
		final Bundle extras = getIntent().getExtras();
		
		_article = extras.getInt("article", 0);
		// Stays -1 when the caller passes no line id; it is echoed back unchanged in every result
		// bundle.
		_idLine = extras.getInt("idLine", -1);
		_piece = extras.getInt("piece", -1);
		_fromMenu = extras.getBoolean("frommenu", false);
		
		_pressed = true;
		_handler = new Handler();
		_runEnableGrid = new Runnable(){
			public void run(){
				_pressed = false;
			}
		};
		
		if (_fromMenu)
			_itemParent = Parameters.ItemMenu.GetArticle(_article);
		else
			_itemParent = Parameters.ItemNormal.GetArticle(_article);
		
		// Falls back to the parent article's ticket text when no description is passed; case 1 in
		// EventDataClick builds on this value.
		_articleDescription = extras.getString("articleDescription", _itemParent.TicketText);
		
		// A fresh list replaces the shared one, so no options from an earlier screen remain; each
		// exit path also clears it.
		Parameters.OptionsArticle = new ArrayList<FreezeSalesOrderLineOption>();
		
		Button btnCancel = findViewById(R.id.singleOptBtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (_pressed)
					return;
				
				_pressed = true;
				
				Parameters.OptionsArticle.clear();
				Bundle bnd = new Bundle();
				bnd.putInt("idLine", _idLine);
				
				Intent i = new Intent();
				i.putExtras(bnd);
				setResult(RESULT_CANCELED, i);
				finish();
			}
		});
		
		final Button btnOk = findViewById(R.id.singleOptBtnOk);
		btnOk.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (_pressed)
					return;
				//Check the minimum condition of options to continue sending the option selected
				byte minOpt = 0;
				for (int i = 0; i < _itemParent.ChildOptions.length; i++){
					for (OptionInfoData option : Parameters.OptionLists){
						if (option.Number == _itemParent.ChildOptions[i]){
							if (option.NumMinOptions > 0){
								minOpt = option.NumMinOptions;
								break;
							}
						}
					}
				}
				if (minOpt > 0){
					AndroidOperations _andOp = new AndroidOperations(SingleOptionalAct.this);
					_andOp.ShowMessage(getString(R.string.Warning), getString(R.string.NumMinOptions) + " " + minOpt + " " + getString(R.string.Ingredients));
					// Returning before _pressed is set keeps the screen usable after the warning.
					return;
				}
				
				_pressed = true;
				
				Parameters.OptionsArticle.clear();
				Bundle bnd = new Bundle();
				bnd.putInt("idLine", _idLine);
				bnd.putString("newDescription", _articleDescription);
				
				Intent i = new Intent();
				i.putExtras(bnd);
				setResult(RESULT_OK, i);
				finish();
			}
		});

		TextView txt = findViewById(R.id.singleOptTxtArticle);
		txt.setText(_itemParent.TicketText);
		
		final GridView gridViewOptions = findViewById(R.id.singleOptGridView);
		gridViewOptions.setNumColumns(Parameters.ArticleColumns);
		
		// Attaches the adapter on the UI thread and re-enables clicks after 500 ms, so taps are
		// ignored while the grid first draws.
		AndroidOperations.ResultInterface resInt = new AndroidOperations.ResultInterface(){
			public void ResultOk(){
				runOnUiThread(() -> {
					gridViewOptions.setAdapter(_adpt);
					_handler.postDelayed(_runEnableGrid, 500);
				});
			};
			
		};
		
		int numMaxOptions = extras.getInt("numMaxOptions", 0);
		
		// Offline or menu articles build the adapter without a callback and run ResultOk directly;
		// otherwise the adapter receives resInt and is attached at once.
		if (Parameters.ModeOffline || _fromMenu){
			try {
				_adpt = new OptionsAdapter(_article, numMaxOptions, _piece, _fromMenu, this, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			resInt.ResultOk();
		}else{ 
			try {
				_adpt = new OptionsAdapter(_article, numMaxOptions, _piece, false, this, resInt);
				gridViewOptions.setAdapter(_adpt);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Handles a picked option node; the _pressed guard lets only the first pick through.
	 */
	public void EventDataClick (ItemDataNode node, ImageView iv){
		if (_pressed)
			return;
		_pressed = true;
				
		AddOptions(node);
		
		String description;
		switch (_itemParent.OptionalDescType){
//			Take the string common to all articles
			case 0:
				description = _articleDescription;
				break;
//			Add text to the common string
			case 1:
				// Replaces the text after the last "/ ": "Steak/ Rare" with node "Well done" gives
				// "Steak/ Well done", and plain "Steak" also gives "Steak/ Well done".
				int lastIndex = _articleDescription.lastIndexOf("/ ");
				String baseDescription = lastIndex > -1 ? _articleDescription.substring(0, lastIndex) : _articleDescription;
				description = baseDescription + "/ " + node.TicketText;
				break;
//			Accept text as an option change
			case 2:
				description = node.TicketText;
				break;
			default:
				description = "";
		}
		// A node numbered 0 always keeps the original description, whatever the description type.
		description = node.Number == 0 ? _articleDescription : description;
		
		Bundle bnd = new Bundle();
		bnd.putInt("idLine", _idLine);
		bnd.putString("newDescription", description);
		
		Intent i = new Intent();
		i.putExtras(bnd);
		setResult(RESULT_OK, i);
		finish();
	}
	
	private void AddOptions (ItemDataNode node) {
		// The list holds at most one option; a node numbered 0 leaves it empty.
		Parameters.OptionsArticle.clear();
		
		if (node.Number != 0){
			FreezeSalesOrderLineOption op = new FreezeSalesOrderLineOption();
			ItemDataNode itOp = new ItemDataNode();
			itOp.Number = node.Number;
			itOp.TicketText = node.TicketText;
			itOp.Tar = node.Tar;
			op.Article = node.Number;
			op.Description = node.Description1;
			op.tariff = node.Tar;
			// Price takes the first tariff matching the current table tariff; with no match it
			// keeps its default value.
			for (Tar tar : node.Tar){
				if (tar.Number == AndroidOperations.CurrentTableTariff){
					op.Price = tar.Price;
					break;
				}
			}
			
			Parameters.OptionsArticle.add(op);
		}
	}
}
