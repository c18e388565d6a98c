/*
 * Immutable holder of an action id, a title and an icon. QuickAction reads all three when it
 * builds the item's button, and the id is passed back to the listener on a tap.
 */
package dst.net.tools;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup. It holds only data, so the same item can be added to several
 * popups.
 */
public class ActionItem {
	private final int _actionId;
	private final String _title;
	private final Drawable _icon;

	/**
	 * The icon may be null.
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		_actionId = actionId;
		_title = title;
		_icon = icon;
	}

	public int getActionId() {
		return _actionId;
	}

	public String getTitle() {
		return _title;
	}

	public Drawable getIcon() {
		return _icon;
	}
}
