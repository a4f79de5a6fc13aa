/*
 * Checks three custom views inside a live activity window. The aspect-ratio image is sized from
 * its drawable and from an ancestor's share of space. The tintable image takes its color filter
 * from its pressed state. The web view reports nested scrolling to its parent. `show` places each
 * view in a 300x300 frame and runs layout, so measured sizes and filters are ready before any
 * assertion.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * `setup()` brings the activity to resumed, so content set later is really laid out.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Lays the view out in a 300x300 frame with the given id, in the activity's window. */
    private void show(View view, int frameId) {
        FrameLayout frame = new FrameLayout(activity);
        // The frame's id decides whether the image's `parentId` attribute matches this frame.
        frame.setId(frameId);
        frame.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(frame, new ViewGroup.LayoutParams(300, 300));
        // Runs the pending measure and layout pass.
        Host.idle();
    }

    private AspectRatioImageView aspectRatioImage(int frameId) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@android:id/widget_frame")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // A 100x50 drawable gives a 2:1 width-to-height ratio.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        show(view, frameId);
        return view;
    }

    @Test
    public void aspectRatioImageFitsTheDrawableIntoItsBoundsOrItsAncestorsShare() {
        // With no matching frame, the image fills the 300 width, and the height follows as 300 / 2
        // = 150.
        AspectRatioImageView unlimited = aspectRatioImage(View.NO_ID);
        assertEquals(300, unlimited.getMeasuredWidth());
        assertEquals(150, unlimited.getMeasuredHeight());

        // With the matching frame, the width is limited to 0.5 × 300 = 150, and the 2:1 ratio
        // gives a height of 75.
        AspectRatioImageView limited = aspectRatioImage(android.R.id.widget_frame);
        assertEquals(150, limited.getMeasuredWidth());
        assertEquals(75, limited.getMeasuredHeight());
    }

    @Test
    public void tintableImageTintFollowsThePressedState() {
        TintableImageView view = new TintableImageView(activity, null);
        // The empty state set matches any state, so pressed must be listed first to win. Pressed
        // maps to red, anything else to blue.
        view.setImageTintList(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.RED, Color.BLUE}), PorterDuff.Mode.SRC_IN);
        show(view, View.NO_ID);
        // The filters are compared by color and mode.
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setPressed(false);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /** A vertical nested-scrolling parent that records what its child hands it. */
    private static final class ScrollingParent extends FrameLayout {
        /**
         * Index 0 holds the consumed dy and index 1 the unconsumed dy, both from the latest
         * `onNestedScroll`.
         */
        final int[] scrolled = new int[2];
        boolean stopped;

        ScrollingParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Only vertical scrolling is accepted. Any other axis starts no nested scroll.
            return (axes & SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrolled[0] = dyConsumed;
            scrolled[1] = dyUnconsumed;
        }

        @Override
        public void onStopNestedScroll(View target) {
            stopped = true;
        }
    }

    private static MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Only the y coordinate varies between events. The x of 10 and a meta state of 0 stay
        // fixed.
        return MotionEvent.obtain(now, now, action, 10, y, 0);
    }

    @Test
    public void webViewHandsItsParentTheScrollItTookAndTheRest() {
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        ScrollingParent parent = new ScrollingParent(activity);
        parent.addView(web, new FrameLayout.LayoutParams(200, 200));
        show(parent, View.NO_ID);
        // Scrolling to 10 leaves 10 px the view can still scroll back toward its top.
        web.scrollTo(0, 10);

        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // A 30 px drag downward, from y 100 to 130.
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130));
        // Dragging down 30 from scroll 10: the view takes 10 to reach its top, 20 are left.
        assertEquals(-10, parent.scrolled[0]);
        assertEquals(-20, parent.scrolled[1]);

        // Lifting the finger must end the nested scroll on the parent.
        web.onTouchEvent(touch(MotionEvent.ACTION_UP, 130));
        assertTrue(parent.stopped);
    }
}
