package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * This class helps NestedScrollView cooperate with WebView. It preserves NestedScrolling-related
 * methods of the former.
 * It's essentially an implementation of NestedScrollView, except with support of NestedScrolling
 * protocol by extending WebView instead of ViewGroup.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	/**
	 * Reused on every move to avoid allocating per event; index 1 holds the vertical part.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset = new int[2];
	/**
	 * Total window shift from nested scrolling since ACTION_DOWN, added back onto incoming events.
	 */
	private int nestedScrollOffset;
	private NestedScrollingChildHelper scrollingHelper;
	private int lastTouchY;

	public NestedScrollWebView(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		initNestedScrolling();
	}

	@SuppressWarnings("SameParameterValue")
	public NestedScrollWebView(final Context context, final AttributeSet attributeSet, final int defStyle) {
		super(context, attributeSet, defStyle);
		initNestedScrolling();
	}

	/**
	 * Initializes the functional part of this class.
	 */
	private void initNestedScrolling() {
		scrollingHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	/**
	 * Delegates to the NestedScrollChildHelper.
	 * @see NestedScrollingChildHelper#dispatchNestedFling(float, float, boolean)
	 * @return whether the similarly named method of the ChildHelper returned true
	 */
	@Override
	public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed) {
		return scrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	/**
	 * Delegates to the NestedScrollChildHelper.
	 * @see NestedScrollingChildHelper#dispatchNestedPreFling(float, float)
	 * @return whether the similarly named method of the ChildHelper returned true
	 */
	@Override
	public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
		return scrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	/**
	 * Delegates to the NestedScrollChildHelper.
	 * @see NestedScrollingChildHelper#dispatchNestedPreScroll(int, int, int[], int[])
	 * @return whether the similarly named method of the ChildHelper returned true
	 */
	@Override
	public boolean dispatchNestedPreScroll(final int dx, final int dy,
	                                       final int[] consumed, final int[] offsetInWindow) {
		return scrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	/**
	 * Delegates to the NestedScrollChildHelper.
	 * @see NestedScrollingChildHelper#dispatchNestedScroll(int, int, int, int, int[])
	 * @return whether the similarly named method of the ChildHelper returned true
	 */
	@Override
	public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed,
	                                    final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow) {
		return scrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	/**
	 * Delegates to the NestedScrollChildHelper.
	 * @see NestedScrollingChildHelper#hasNestedScrollingParent(int)
	 * @return whether the similarly named method of the ChildHelper returned true
	 */
	@Override
	public boolean hasNestedScrollingParent() {
		// 0 is the touch input type
		return scrollingHelper.hasNestedScrollingParent(0);
	}

	/**
	 * Delegates to the NestedScrollChildHelper.
	 * @see NestedScrollingChildHelper#isNestedScrollingEnabled()
	 * @return the enabled flag of the ChildHelper
	 */
	@Override
	public boolean isNestedScrollingEnabled() {
		return scrollingHelper.isNestedScrollingEnabled();
	}

	/**
	 * Passes events to the ChildHelper.
	 * @return whether the WebView handled the event
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean result = false;
		// Copy that receives the nested-scroll offsets for the MOVE dispatch, leaving the caller's
		// event for the other actions.
		final MotionEvent currentMotionEvent = MotionEvent.obtain(event);
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// A new gesture starts with no accumulated parent offset.
			nestedScrollOffset = 0;
		}
		// Read before the offset below, so lastTouchY follows the finger's position as reported.
		final int currentMotionEventY = (int) event.getY();
		// Reset the scroll offset so that MotionEvent will be the same for all actions
		event.offsetLocation(0, nestedScrollOffset);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Remember the (possibly updated by above actions) last MotionEvent's Y position
				lastTouchY = currentMotionEventY;
				// Ask an ancestor to cooperate on vertical scrolling for this gesture.
				startNestedScroll(SCROLL_AXIS_VERTICAL);
				result = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Lifting, cancelling or changing the pointer count ends the nested scroll.
				stopNestedScroll();
				result = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// Calculate delta Y's
				int deltaY = lastTouchY - currentMotionEventY;
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					// The parent consumed part of the move first; only the remainder scrolls this
					// view.
					deltaY -= scrollConsumed[1];
					// The view moved in the window by scrollOffset, so the event is shifted to
					// match.
					currentMotionEvent.offsetLocation(0, scrollOffset[1]);
					nestedScrollOffset += scrollOffset[1];
				}
				// Remember the current scroll position
				final int oldY = getScrollY();
				// For example, a finger at 500 with the view shifted 20 by the parent stores 480.
				lastTouchY = currentMotionEventY - scrollOffset[1];
				// Scroll the view and compute the remaining delta Y to scroll
				final int scrolledDeltaY;
				final int unconsumedDeltaY;
				// Clamped at 0 so the view never scrolls above its top; e.g. oldY 10 and deltaY
				// -30 give newScrollY 0, scrolled -10, and -20 left for the parent.
				final int newScrollY = Math.max(0, oldY + deltaY);
				scrolledDeltaY = newScrollY - oldY;
				unconsumedDeltaY = deltaY - scrolledDeltaY;
				// Dispatch the remaining delta Y to a parent
				if (dispatchNestedScroll(0, scrolledDeltaY, 0,
						unconsumedDeltaY, scrollOffset)) {
					// Adjust the Y position if scrolled further
					lastTouchY -= scrollOffset[1];
					currentMotionEvent.offsetLocation(0, scrollOffset[1]);
					nestedScrollOffset += scrollOffset[1];
				}
				result = super.onTouchEvent(currentMotionEvent);
		}
		currentMotionEvent.recycle();
		return result;
	}

	/**
	 * Delegates to the NestedScrollChildHelper.
	 * @see NestedScrollingChildHelper#setNestedScrollingEnabled(boolean)
	 */
	@Override
	public void setNestedScrollingEnabled(final boolean enable) {
		scrollingHelper.setNestedScrollingEnabled(enable);
	}

	/**
	 * Delegates to the NestedScrollChildHelper.
	 * @see NestedScrollingChildHelper#startNestedScroll(int, int)
	 * @return whether the similarly named method of the ChildHelper returned true
	 */
	@Override
	public boolean startNestedScroll(final int axes) {
		// 0 is the touch input type, matching hasNestedScrollingParent.
		return scrollingHelper.startNestedScroll(axes, 0);
	}

	/**
	 * Delegates to the NestedScrollChildHelper.
	 * @see NestedScrollingChildHelper#stopNestedScroll(int)
	 */
	@Override
	public void stopNestedScroll() {
		// Stops the touch-type nested scroll started in startNestedScroll.
		scrollingHelper.stopNestedScroll(0);
	}
}
