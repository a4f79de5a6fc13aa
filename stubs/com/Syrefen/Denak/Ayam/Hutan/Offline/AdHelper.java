package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.Activity;

/**
 * Stand-in for the project's ad helper. Ads are not rebuilt: the calls show and load nothing.
 */
public final class AdHelper {

    static void onActivityStop(Activity activity) {
    }

    static void refresh() {
    }
}
