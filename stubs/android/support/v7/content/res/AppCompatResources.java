package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Stand-in for the support library's AppCompatResources: the framework resolves colour selector
 * files against the context's theme.
 */
public final class AppCompatResources {

    public static ColorStateList getColorStateList(Context context, int resId) {
        // Needs API 23 or later, unlike the support library, which also resolves selector files on
        // older platforms.
        return context.getColorStateList(resId);
    }
}
