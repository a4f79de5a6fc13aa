package android.support.v7.preference;

/**
 * Stand-in for the support library's Preference: it holds the framework preference that was inflated and hands the calls to it.
 */
public class Preference {
    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /** The stand-in of the framework preference's kind, or null for none. */
    static Preference of(android.preference.Preference preference) {
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference(preference);
        }
        // Each lookup builds a new wrapper, where the support library returns the same stored
        // object.
        return preference == null ? null : new Preference(preference);
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
