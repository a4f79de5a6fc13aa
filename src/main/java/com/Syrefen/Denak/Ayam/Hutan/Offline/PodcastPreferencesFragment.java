package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		final PreferenceScreen prefScreen = this.a_4.a(d_3, R.xml.podcast_preferences, b());
		final PreferenceManager prefManager = this.a_4;
		boolean result;
		// Same screen already set: nothing changes and no rebind is posted.
		if (prefScreen == prefManager.c) {
			result = false;
		} else {
			final PreferenceScreen oldScreen = prefManager.c;
			if (oldScreen != null) {
				oldScreen.l();
			}
			prefManager.c = prefScreen;
			result = true;
		}
		if (result && prefScreen != null) {
			this.b = true;
			// Posts a single bind message; checking hasMessages avoids queueing duplicates.
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// Kept so onResume can show the current entry as the summary.
		playModePreference = (ListPreference) b().b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		final SharedPreferences prefs = PreferenceManager.a(getActivity());
		if (prefs != null) {
			// Paired with the registration in onResume, so no change events arrive while paused.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The summary is set here because changes made while paused were not reported.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		final SharedPreferences prefs = PreferenceManager.a(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		final Preference preference = a(key);
		// Only list preferences get their chosen entry as summary; other keys are ignored.
		if (preference instanceof ListPreference) {
			preference.a(((ListPreference) preference).f());
		}
	}
}
