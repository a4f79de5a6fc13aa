/*
 * Measures an image view so its drawable keeps its intrinsic width-to-height ratio. The
 * constructor reads the adjust mask, an optional ancestor id and two ratios from XML attributes.
 * onMeasure narrows the available space to that ancestor's size scaled by the ratios, then derives
 * the adjusted dimension from the drawable's intrinsic size. Without a drawable, or with no adjust
 * flag set, it measures as a plain ImageView.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Extend ImageView to keep ratio of width/height.
 */
public class AspectRatioImageView extends ImageView
{

  /**
   * View.NO_ID means no ancestor limits the size.
   */
  private final int parentId;

  private final boolean adjustWidth;
  private final boolean adjustHeight;

  /**
   * Fractions of the ancestor's width and height that bound this view; both default to 1.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {

    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray ta = context.obtainStyledAttributes(attrs,
        StyleResources.Styleables.AspectRatioImageView, defStyle, 0);

    // adjust is a bit mask: 1 adjusts width, 2 adjusts height and 3 adjusts both. The default
    // 0 adjusts neither.
    adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

    parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

    widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1F);
    heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F);

    ta.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();

    // The spec size is used as the limit whatever the measure mode is; it can go negative when
    // padding exceeds it.
    double maxWidth = widthSize - paddingWidth;
    double maxHeight = heightSize - paddingHeight;

    // The ancestor is searched only when an id is set and at least one ratio differs from 1; with
    // both ratios at 1 its size is never consulted.
    if (parentId != View.NO_ID && (widthRatio != 1.0F || heightRatio != 1.0F)) {
      View parent = getParent() instanceof View ? (View)getParent() : null;
      // Walks up the tree to the nearest view whose id is parentId; the walk ends early at the
      // first parent that is not a View.
      while (parent != null) {
        if (parent.getId() == parentId) {
          ViewGroup.LayoutParams params = parent.getLayoutParams();
          if (params != null) {
            // If we have the view's LayoutParams fixed dimensions, use that, otherwise use the
            // actual layout values.

            double parentMaxWidth = params.width > 0
              ? params.width * widthRatio - paddingWidth
              : parent.getMeasuredWidth() * widthRatio - paddingWidth;

            double parentMaxHeight = params.height > 0
              ? params.height * heightRatio - paddingHeight
              : parent.getMeasuredHeight() * heightRatio - paddingHeight;

            // A limit only tightens. A height spec of 600 with no padding, an ancestor height of
            // 400 and heightRatio 0.5 give parentMaxHeight 200, so maxHeight drops from 600 to
            // 200. Non-positive limits, such as those from an unmeasured ancestor, are ignored.
            if (parentMaxHeight > 0 && maxHeight > parentMaxHeight)
              maxHeight = parentMaxHeight;
            if (parentMaxWidth > 0 && maxWidth > parentMaxWidth)
              maxWidth = parentMaxWidth;
          }
          break;
        }

        parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
      }
    }

    final Drawable d = getDrawable();

    if (d != null) {

      if (adjustWidth && adjustHeight) {
        double dw = d.getIntrinsicWidth();
        double dh = d.getIntrinsicHeight();

        if (dw > 0 && dh > 0) {
          // keep the ratio of d's width to d's height; fit into the restrained bounds
          double scaler = Math.min(Math.abs(maxWidth / dw), Math.abs(maxHeight / dh));

          // Adding 0.5 before the cast rounds to the nearest pixel.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dw * scaler + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((int)(scaler * dh + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (adjustWidth) {
        double dw = d.getIntrinsicWidth();

        // Height follows maxWidth: a 300 limit and a 600 by 400 drawable give 300*400/600 = 200
        // plus vertical padding, while the width spec passes through unchanged.
        if (dw > 0) {
          // still keep the source width size - might be constrained by some parent
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
            (int)(maxWidth * d.getIntrinsicHeight() / dw + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (adjustHeight) {
        double dh = d.getIntrinsicHeight();

        // Width follows maxHeight in the same way; a drawable with no intrinsic size reports -1
        // and falls back to the plain measurement.
        if (dh > 0) {
          // still keep the source height size - might be constrained by some parent
          super.onMeasure(MeasureSpec.makeMeasureSpec(
            (int)(d.getIntrinsicWidth() * maxHeight / dh + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
