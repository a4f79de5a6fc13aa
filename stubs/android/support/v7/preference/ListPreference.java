package android.support.v7.preference;

/**
 * Stand-in for the support library's ListPreference: the framework ListPreference does the work.
 */
public class ListPreference extends Preference {

    ListPreference(android.preference.Preference preference) {
        super(preference);
    }

    /** The entry shown for the chosen value, or null when no value is chosen. */
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
