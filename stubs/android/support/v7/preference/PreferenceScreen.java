package android.support.v7.preference;

/**
 * Stand-in for the support library's PreferenceScreen: the framework PreferenceScreen does the work.
 */
public class PreferenceScreen extends Preference {

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        super(screen);
    }

    /** The preference under this key, or null. */
    public Preference findPreference(CharSequence key) {
        return of(((android.preference.PreferenceScreen) preference).findPreference(key));
    }

    /**
     * Detaches the screen when another replaces it. The framework screen holds nothing to release:
     * the fragment unbinds it from the list when it binds the new one.
     */
    public void onDetached() {
    }
}
