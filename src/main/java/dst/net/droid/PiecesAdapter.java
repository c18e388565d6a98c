/*
 * Builds tiles for the piece list fetched through Item.GetPieces. Each tile's height comes from
 * the screen width divided by the configured column count. Its colours come from the node's colour
 * strings, with fallbacks when these do not parse. Its text joins the non-blank descriptions and
 * puts the tariff price last. Clicks go back to the owning activity, which must therefore be the
 * AskPiecesAct passed in.
 */
package dst.net.droid;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;

/**
 * Grid of the pieces of an article for AskPiecesAct. Each tile shows the piece's descriptions and
 * its tariff price; a tap hands the piece to AskPiecesAct.EventDataClick.
 */
public class PiecesAdapter extends BaseAdapter {

	private AskPiecesAct _context;
	private ItemData _folder;

	/**
	 * Offline or from a menu the pieces are read at once and onReady is not called. Online they
	 * arrive later, and onReady.ResultOk runs once they are in.
	 */
	public PiecesAdapter(int article, boolean fromMenu, AskPiecesAct context, AndroidOperations.ResultInterface onReady) throws IOException {
		_context = context;
		_folder = Item.GetPieces(article, fromMenu, context, onReady);
	}

	// Nodes is read on every call, because the online answer replaces the list.
	public int getCount() {
		return _folder.Nodes.size();
	}

	public Object getItem(int position) {
		return _folder.Nodes.get(position);
	}

	public long getItemId(int position) {
		return _folder.Nodes.get(position).Number;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled tile has every property set again below, the click listener included, so a
		// reused tile never reports the node it showed before.
		final TextView tile = convertView == null ? new TextView(_context) : (TextView) convertView;
		final ItemDataNode node = _folder.Nodes.get(position);

		// Example: a 1080-pixel-wide display with 4 columns gives 1080 / 4 - 4 = 266 pixels of
		// height. The width is the whole display, not the grid's own width.
		int side = _context.getWindowManager().getDefaultDisplay().getWidth() / Parameters.ArticleColumns - 4;
		tile.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
		tile.setGravity(Gravity.CENTER);
		tile.setPadding(2, 2, 2, 2);
		tile.setTextSize(TypedValue.COMPLEX_UNIT_SP, Parameters.SizeFont);
		tile.setBackgroundColor(ParseColor(node.BackColor, Color.DKGRAY));
		tile.setTextColor(ParseColor(node.TextColor, Color.WHITE));

		StringBuilder text = new StringBuilder();
		for (String d : new String[] {node.Description1, node.Description2, node.Description3}) {
			// Blank descriptions are dropped so they leave no empty lines. Each kept description
			// ends with a line break, which puts the price on its own line.
			if (d != null && d.trim().length() > 0) text.append(d.trim()).append('\n');
		}
		text.append(Parameters.MoneyFormatNoSymbol.format(node.GetPriceTariff()));
		tile.setText(text);

		tile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animation is only started here. EventDataClick runs at once, not after the
				// animation ends.
				v.startAnimation(AnimationUtils.loadAnimation(_context, R.anim.scaledown_alpha));
				_context.EventDataClick(node);
			}
		});
		return tile;
	}

	private static int ParseColor(String color, int defaultColor) {
		try {
			// Any exception from parsing, whatever the input, gives the default colour.
			return Color.parseColor(color);
		} catch (Exception e) {
			return defaultColor;
		}
	}
}
