/*
 * Shows the pieces of one article in a grid and returns the one the user picks. The launch extras
 * give the article, the line id, an optional forced price and the ticket text. A PiecesAdapter
 * fills the grid, and the ResultInterface callback sets the adapter on the grid and unblocks taps;
 * when there is only one piece, the callback picks it automatically. EventDataClick builds the
 * returned description and price and leaves the chosen piece's tariff array in the static tariff
 * field. Cancel returns only the line id.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.Tar;

import java.io.IOException;

public class AskPiecesAct extends Activity {

	//Parameters
	private int _article;
	private int _idLine;
	/**
	 * This is -1 when the extra is missing; any value of 0 or more replaces the piece's tariff
	 * price in EventDataClick.
	 */
	private double _forcePrice;
	private String _ticketText;
	private Handler _handler;
	private Runnable _runnableEnableGrid;

	//Static info
	public static Tar[] tariff;

	//Dynamic info
	private boolean _pressed;

	private PiecesAdapter _piecesAdapter;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.askpieces);

		Bundle bundle = getIntent().getExtras();

		_article = bundle.getInt("article", 0);
		_idLine = bundle.getInt("idLine", -1);
		_forcePrice = bundle.getDouble("price", -1.0);
		_ticketText = bundle.getString("tickettext");
		boolean fromMenu = bundle.getBoolean("frommenu", false);

		// Taps stay blocked until the grid is filled. _runnableEnableGrid clears the flag 500 ms
		// after that.
		_pressed = true;

		_handler = new Handler();
		
		_runnableEnableGrid = new Runnable() {
			public void run() {
				_pressed = false;
			}
		};

		final Button btnCancel = findViewById(R.id.askPiecesBtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_pressed)return;
				_pressed = true;
				Bundle b = new Bundle();
				b.putInt("idLine", _idLine);

				Intent i = new Intent();
				i.putExtras(b);
				setResult(RESULT_CANCELED, i);
				finish();
			}
		});

		TextView txtArticleName = findViewById(R.id.askPiecesTxtArticle);
		txtArticleName.setText(_ticketText + " " + getString(R.string.AskPiecesTitle));

		final GridView gridViewOptions = findViewById(R.id.askPiecesGridView);
		gridViewOptions.setNumColumns(Parameters.ArticleColumns);

		AndroidOperations.ResultInterface resultInterface = new AndroidOperations.ResultInterface() {
			public void ResultOk() {
				// runOnUiThread puts the grid update on the UI thread whichever thread calls
				// ResultOk.
				runOnUiThread(() -> {
					gridViewOptions.setAdapter(_piecesAdapter);
					// With a single piece the flag is cleared first, because EventDataClick
					// returns at once while _pressed is true.
					if(_piecesAdapter.getCount() == 1){
						_pressed = false;
						EventDataClick((ItemDataNode) _piecesAdapter.getItem(0));
					}
					else{
						_handler.postDelayed(_runnableEnableGrid, 500);
					}
				});
			}
		};

		// Offline or from a menu, the adapter gets no callback and ResultOk is called right after
		// building it. Otherwise the callback goes to the adapter, and the grid stays empty until
		// ResultOk is invoked.
		if(Parameters.ModeOffline || fromMenu) {
			try {
				_piecesAdapter = new PiecesAdapter(_article, fromMenu, this, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			resultInterface.ResultOk();
		}else {
			try {
				_piecesAdapter = new PiecesAdapter(_article, fromMenu, this, resultInterface);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void EventDataClick(ItemDataNode i){
		if (_pressed)return;
		_pressed = true;
		
		String newDescription;
		// Example: Description1 "Beer", Description2 "Large", an empty Description3 and ticket
		// text "Lager" give "Beer Large/ Lager"; a non-blank Description3 is used untrimmed in
		// place of the other two.
		if(i.Description3.trim().length() == 0){
			newDescription = i.Description1.trim() + " " + i.Description2.trim() + "/ " + _ticketText;
		}
		else{
			newDescription = i.Description3 + "/ " + _ticketText;
		}
		
		double newPrice = i.GetPriceTariff();
		// A forced price of 0 is kept, giving the piece for free; only negative values leave the
		// tariff price in place.
		if(_forcePrice >= 0){
			newPrice = _forcePrice;
		}

		Bundle b = new Bundle();
		b.putInt("idLine"  			, _idLine);
		b.putString("newDescription", newDescription);
		b.putDouble("newPrice"  	, newPrice);
		b.putInt("piece"			, i.Number);
		b.putDouble("pieceDiscount"	, i.PieceDiscount);
		b.putBoolean("dontshowoptionals"	, i.DontShowOptionalsOnPiece);

		// The tariff array goes into a static field rather than the bundle, so the caller has to
		// read it after this result.
		tariff = i.Tar;

		Intent intent = new Intent();
		intent.putExtras(b);

		setResult(RESULT_OK,intent);
		finish();
	}
}
