package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the project's ad helper. Ads are not rebuilt: the calls show and load nothing.
 */
public final class AdHelper {

    static void onActivityStop(Activity activity) {
    }

    /** A screen hands over the layout its banner would go in; the layout stays empty. */
    static void attach(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
