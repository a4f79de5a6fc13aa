package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Stand-in for the support library's NestedScrollingChildHelper: it finds the ancestor that accepts
 * a nested scroll and dispatches to it through the framework's ViewParent calls. The framework
 * knows touch scrolls alone (type 0); for other types no ancestor is found.
 */
public class NestedScrollingChildHelper {
    private boolean nestedScrollingEnabled;

    private final View view;
    private ViewParent parent;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /** Enables or disables nested scrolling; disabling stops the current one. */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (!enabled) {
            stopNestedScroll(0);
        }
        nestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    /** Whether an ancestor takes part in the current nested scroll of this type. */
    public boolean hasNestedScrollingParent(int type) {
        // Only touch scrolls (type 0) can have a parent in this stub; the support library also
        // keeps a parent for non-touch scrolls such as flings, so type 1 gives false here where
        // the library may give true.
        return type == 0 && parent != null;
    }

    /** Starts a nested scroll along the axes with the nearest ancestor that accepts it. */
    public boolean startNestedScroll(int axes, int type) {
        if (hasNestedScrollingParent(type)) {
            return true;
        }
        if (nestedScrollingEnabled && type == 0) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    /** Stops the nested scroll of this type. */
    public void stopNestedScroll(int type) {
        if (hasNestedScrollingParent(type)) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    /** Offers the ancestor a scroll before this view takes it; consumed gets what it took. */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (nestedScrollingEnabled && parent != null && (dx != 0 || dy != 0)) {
            final int[] start = windowLocation(offsetInWindow);
            // A null consumed array throws here, unlike the support library, which uses an array
            // of its own when the caller passes null.
            consumed[0] = 0;
            consumed[1] = 0;
            parent.onNestedPreScroll(view, dx, dy, consumed);
            windowShift(start, offsetInWindow);
            return consumed[0] != 0 || consumed[1] != 0;
        }
        windowShift(null, offsetInWindow);
        return false;
    }

    /** Hands the ancestor the part of a scroll this view consumed and the part it left. */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
            int[] offsetInWindow) {
        if (nestedScrollingEnabled && parent != null
                && (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0)) {
            final int[] start = windowLocation(offsetInWindow);
            parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
            windowShift(start, offsetInWindow);
            return true;
        }
        windowShift(null, offsetInWindow);
        return false;
    }

    /** Offers the ancestor a fling before this view takes it. */
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    /** Tells the ancestor of a fling and whether this view consumed it. */
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    private int[] windowLocation(int[] offsetInWindow) {
        final int[] location = new int[2];
        if (offsetInWindow != null) {
            view.getLocationInWindow(location);
        }
        return location;
    }

    /** Writes how far the ancestor moved this view in the window since start; none without start. */
    private void windowShift(int[] start, int[] offsetInWindow) {
        if (offsetInWindow == null) {
            return;
        }
        if (start == null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
        } else {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= start[0];
            offsetInWindow[1] -= start[1];
        }
    }
}
