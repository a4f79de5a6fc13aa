/*
 * Preferences screen activity that hosts PodcastPreferencesFragment under a toolbar, with an up
 * button that closes it. It also offers getPlayMode, which reads the saved default play mode from
 * the default shared preferences.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	public static PlayerType getPlayMode(final Context context) {
		// STREAM is used when no preferences are available or nothing is stored. For example, with
		// no saved value the default name STREAM is read back and PlayerType.STREAM is returned.
		PlayerType result = PlayerType.STREAM;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// The stored string must be a PlayerType constant name, since valueOf throws
			// otherwise.
			result = PlayerType.valueOf(prefs.getString(
					"DEFAULT_PLAY_MODE", PlayerType.STREAM.name()
			));
		}
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdHelper.onActivityStop(this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		getSupportFragmentManager().beginTransaction().replace(
				R.id.podcast_pref_content, new PodcastPreferencesFragment()
		).commit();
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.isShowing();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up closes the screen, but the item is still passed to super and its result is
			// returned.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
