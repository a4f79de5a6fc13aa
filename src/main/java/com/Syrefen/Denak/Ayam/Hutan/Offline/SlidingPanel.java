/*
 * A LinearLayout whose constructor reads an animation duration from its XML attributes and loads a
 * fade animation. A listener hides the panel with GONE whenever an animation it is attached to
 * ends. A nested saved state carries one visibility value through a Parcel, written after and read
 * after the superclass state in the same order.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // No default style attribute or resource is passed, so values come only from the layout's
        // attributes or the theme.
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleResources.Styleables.SlidingPanel, 0, 0);

        // A missing attribute falls back to 300, the same as the field default.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);

        // Recycle only after every read, since the array is returned to a shared pool and must not
        // be used afterwards.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcel in) {
            super(in);
            // Reads must follow the order of writeToParcel: superclass state first, then this int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android finds this field by the exact name CREATOR when rebuilding the state from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation)    {  }

        @Override
        public final void onAnimationRepeat(Animation animation)   {  }

        @Override
        public final void onAnimationEnd(Animation animation)      {
            // GONE also frees the panel's layout space, unlike INVISIBLE.
            setVisibility(View.GONE);
        }
    };
}
