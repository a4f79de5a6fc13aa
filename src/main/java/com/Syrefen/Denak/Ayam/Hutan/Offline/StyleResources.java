/*
 * Collects the generated styleable arrays of three custom views under one nested holder, one field
 * per view, so they are referenced from a single place.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * The attribute arrays the custom views read from their layouts, declared in res/values/attrs.xml.
 */
final class StyleResources {

    static final class Styleables {
        /** adjust, heightRatio, parentId, widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        /** tint. */
        static final int[] TintableImageView = R.styleable.TintableImageView;
        /** duration. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
