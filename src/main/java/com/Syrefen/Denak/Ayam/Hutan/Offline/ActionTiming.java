/*
 * Integer codes for the moment an interstitial runs the action its caller hands over, kept in a
 * holder class that cannot be instantiated.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * When an interstitial runs the action its caller hands to InterstitialHelperBase.show: the values
 * a helper's getActionTiming() returns.
 */
public final class ActionTiming {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_SHOWN = 2;
    public static final int ON_SHOWN_OR_CLOSED = 3;

    private ActionTiming() {
    }
}
