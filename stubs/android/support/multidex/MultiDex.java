/*
 * install does nothing, unlike the support library's, which installs secondary dex files on VMs
 * without native multidex.
 */
package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the support library's MultiDex. The host loads every class from one class path, so
 * there are no secondary dex files to install.
 */
public final class MultiDex {

    public static void install(Context context) {
    }
}
