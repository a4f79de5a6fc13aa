package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the support library's PreferenceManager; the framework PreferenceManager inflates the preferences and stores their values.
 */
public class PreferenceManager {
    /** The screen set on the fragment, bound into its list when the fragment is ready. */
    public PreferenceScreen mPreferenceScreen;

    private final android.preference.PreferenceManager manager;

    PreferenceManager(android.preference.PreferenceManager manager) {
        this.manager = manager;
    }

    /** The default shared preferences, where the preferences store their values. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates a preferences XML into root, or into a new screen when root is null. */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        final android.preference.PreferenceScreen screen = manager.inflateFromResource(context, resId,
                root == null ? null : (android.preference.PreferenceScreen) root.preference);
        return root == null ? new PreferenceScreen(screen) : root;
    }
}
