/*
 * Resolves the application's display label, preferring its string resource and otherwise the label
 * the package manager loads from the manifest.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;

/**
 * The app's label, which the screens share when nothing is playing. A screen looks the label's
 * resource up once with getLabelRes and passes it to getLabel.
 */
public final class LabelUtils {

    private LabelUtils() {
    }

    /** The string resource of the application's label, or 0 when the manifest gives plain text. */
    public static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label of that resource, or the application's label when there is none (0 or -1). */
    public static String getLabel(Context context, int labelId) {
        // The > 0 test sends both 0 and -1 on to the manifest's label, so a screen without a
        // resource still gets text.
        if (labelId > 0) return context.getString(labelId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
