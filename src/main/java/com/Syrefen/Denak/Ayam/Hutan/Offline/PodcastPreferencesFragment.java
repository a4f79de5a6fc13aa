/*
 * Preference fragment that inflates the podcast preferences and shows each list preference's
 * selected entry as its summary. It installs the inflated screen by hand on the fragment's
 * preference manager. It then keeps summaries current by listening to the default shared
 * preferences while resumed.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
		// Without a preference manager there is nothing to inflate into, so this fails
		// immediately.
		if (this.mPreferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		final PreferenceScreen prefScreen = this.mPreferenceManager.inflateFromResource(mStyledContext,
				R.xml.podcast_preferences, getSupportPreferenceScreen());
		final PreferenceManager prefManager = this.mPreferenceManager;
		boolean screenChanged;
		// Installing the same screen again changes nothing; otherwise the old screen is detached
		// before it is replaced.
		if (prefScreen == prefManager.mPreferenceScreen) {
			screenChanged = false;
		} else {
			final PreferenceScreen oldScreen = prefManager.mPreferenceScreen;
			if (oldScreen != null) {
				oldScreen.onDetached();
			}
			prefManager.mPreferenceScreen = prefScreen;
			screenChanged = true;
		}
		if (screenChanged && prefScreen != null) {
			this.mHavePrefs = true;
			// The hasMessages check keeps at most one message 1 queued, and none is sent before
			// initialisation is done.
			if (mInitDone && !mHandler.hasMessages(1)) {
				mHandler.obtainMessage(1).sendToTarget();
			}
		}
		playModePreference = (ListPreference) getSupportPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the initial selection. getEntry returns null when the stored value matches no
		// entry, so the preference needs a valid value.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// Paired with the unregister in onPause, so summaries update only while the fragment
			// is resumed.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		final Preference preference = findPreference(key);
		// Keys not on this screen give null, and non-list preferences are skipped.
		if (preference instanceof ListPreference) {
			preference.setSummary(((ListPreference) preference).getEntry());
		}
	}
}
