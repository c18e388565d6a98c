/*
 * Builds a popup whose content is a scroll view around one LinearLayout, and each added ActionItem
 * becomes a full-width button appended to it. A tap notifies the item listener and then dismisses
 * the popup, which triggers the dismiss listener. Both listeners therefore fire for every tap, in
 * that order. Listeners are read only when an event happens, so they may be set before or after
 * items are added.
 */
package dst.net.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

/**
 * Popup list of actions shown under an anchor view, one button per ActionItem. A tap reports the
 * item's position (in the order it was added) and its action id, then closes the popup.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context _context;
	private final LinearLayout _track;
	private final PopupWindow _window;
	private OnActionItemClickListener _itemClickListener;
	private OnDismissListener _dismissListener;
	private int _animStyle;

	/**
	 * orientation uses the LinearLayout values: 0 horizontal, 1 vertical.
	 */
	public QuickAction(Context context, int orientation) {
		_context = context;
		_track = new LinearLayout(context);
		_track.setOrientation(orientation);
		ScrollView scroller = new ScrollView(context);
		scroller.addView(_track);

		// The last argument makes the popup focusable, so it receives key events such as back
		// while shown.
		_window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for a tap outside the popup to close it.
		_window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		_window.setOutsideTouchable(true);
		_window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// This also runs when the popup closes through an outside tap or back, not only
				// after an item tap.
				if (_dismissListener != null) _dismissListener.onDismiss();
			}
		});
	}

	public void addActionItem(ActionItem action) {
		// The position is the number of buttons added before this one: the first item gets 0, the
		// third gets 2.
		final int pos = _track.getChildCount();
		final int actionId = action.getActionId();

		Button button = new Button(_context);
		button.setText(action.getTitle());
		button.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values were fixed when the item was added, not looked up at tap time.
				if (_itemClickListener != null) _itemClickListener.onItemClick(QuickAction.this, pos, actionId);
				dismiss();
			}
		});
		_track.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		_itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		_dismissListener = listener;
	}

	/**
	 * Takes effect from the next show(). There are no own animation resources, so any style other
	 * than 0 uses the framework's dialog animation.
	 */
	public void setAnimStyle(int animStyle) {
		_animStyle = animStyle;
	}

	public void show(View anchor) {
		// A style of zero maps to -1, PopupWindow's value for its default animation. The style is
		// read here, so a change applies only to later shows.
		_window.setAnimationStyle(_animStyle != 0 ? android.R.style.Animation_Dialog : -1);
		_window.showAsDropDown(anchor);
	}

	public void dismiss() {
		_window.dismiss();
	}
}
