package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A Preference Fragment that provides a view to interact with user-editable settings.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty override, so this fragment adds nothing beyond what its superclass provides.
     */
    @Override
    public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // Nothing to set up
    }
}
