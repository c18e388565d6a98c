/*
 * Places children in rows. Each child is measured to wrap its content and placed at the current x;
 * if it would cross the right edge, it starts a new row. onMeasure and onLayout run the same
 * row-breaking walk, so the positions chosen in layout match the size reported in measure.
 * Children that are GONE are skipped in both passes. Every child must carry this class's
 * LayoutParams, whose gaps are added to the right of each child and below it.
 */
package dst.net.droid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps them onto a new row when the width runs out. The
 * line adapters use it for the weight, litre, modifier and option labels of a line.
 */
public class FlowLayout extends ViewGroup {

	/**
	 * The two values are the gaps after a child, not its size; the child itself wraps its content.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public final int horizontalSpacing;
		public final int verticalSpacing;

		public LayoutParams(int horizontalSpacing, int verticalSpacing) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}
	}

	public FlowLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int maxWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
		// With an UNSPECIFIED width there is no edge to wrap at, so all children go on one row.
		boolean wrap = widthMode != MeasureSpec.UNSPECIFIED;
		int childSpec = MeasureSpec.makeMeasureSpec(maxWidth, wrap ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);

		int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			// The x > 0 test keeps a child that is wider than the whole row on its own row instead
			// of leaving an empty row before it. Example: maxWidth 100 and children 60 and 50 wide
			// with gap 3. The second child would start at 63, and 63 + 50 > 100, so it begins row
			// two.
			if (wrap && x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			// The horizontal gap after the last child of a row is not counted in the width. The
			// vertical gap is counted in every row's height, including the last row.
			usedWidth = Math.max(usedWidth, x + w);
			x += w + lp.horizontalSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.verticalSpacing);
		}

		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Here maxWidth is an absolute right edge, not a width, because x starts at the left
		// padding instead of 0.
		int maxWidth = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// This is the same test as in onMeasure shifted by the left padding. When the laid-out
			// width equals the measured one, a row breaks at the same child in both passes.
			if (x > getPaddingLeft() && x + w > maxWidth) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + lp.horizontalSpacing;
			rowHeight = Math.max(rowHeight, h + lp.verticalSpacing);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Any other params are replaced through generateLayoutParams, which is why the casts in
		// onMeasure and onLayout hold.
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// The default gaps are 3 pixels. XML attributes and the sizes in given params are ignored
		// by all three factories.
		return new LayoutParams(3, 3);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(3, 3);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(3, 3);
	}
}
