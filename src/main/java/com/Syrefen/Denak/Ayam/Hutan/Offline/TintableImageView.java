/*
 * An ImageView that tints its image with a color filter whose color comes from a ColorStateList
 * for the view's current drawable state. The tint is read from an XML attribute, either as a
 * resource id resolved through AppCompatResources or directly as a color state list.
 * setImageTintList replaces the list and the PorterDuff mode at runtime. drawableStateChanged
 * reapplies the filter when the list is stateful, so the color follows state changes.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // States the list does not match fall back to TRANSPARENT; with the default SRC_IN
            // mode, a transparent color makes the image draw nothing.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }

    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A Resources.NotFoundException during lookup is swallowed, so a missing tint resource
        // leaves the view untinted instead of failing inflation.
        try {
            if (context != null) {
                // defStyle is passed as the default style attribute, with no default style
                // resource.
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, StyleResources.Styleables.TintableImageView, defStyle, 0);
                int resid = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resid of 0 means the attribute is a literal color or absent; when absent,
                // getColorStateList returns null and no tint is applied.
                if (resid != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resid);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // swallow
        }
    }

    public final void setImageTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        // A null list clears any filter, although the new mode is still stored.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color for every state, so no recompute is
        // needed.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
