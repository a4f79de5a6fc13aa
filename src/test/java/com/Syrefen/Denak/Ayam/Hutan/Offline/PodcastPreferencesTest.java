/*
 * Drives the PodcastPreferences activity to check its DEFAULT_PLAY_MODE preference against the
 * default SharedPreferences. open() builds the activity, idles so the fragment is in place, checks
 * the action bar title, and returns the fragment held in podcast_pref_content. One test stores a
 * mode before opening and reads the summary. The other picks a mode in the dialog and checks the
 * stored value, the summary and getPlayMode.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static PreferenceFragment open() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        Host.idle();
        assertEquals("Settings", screen.getActionBar().getTitle());
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
    }

    private static CharSequence summary(PreferenceFragment fragment) {
        return fragment.findPreference("DEFAULT_PLAY_MODE").getSummary();
    }

    @Test
    public void opensWithTheStoredModeAsSummary() {
        prefs.edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();

        assertEquals("Download first", summary(open()));
    }

    @Test
    public void choosingAnotherModeStoresItAndShowsIt() {
        PreferenceFragment fragment = open();
        // This test stores nothing, so Stream is what the screen shows when no mode is stored.
        assertEquals("Stream", summary(fragment));

        ListView list = fragment.getListView();
        // Clicking list row 0, taken to be the play-mode preference, opens its choice dialog.
        // Idling then lets the dialog show.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the entry that stores DOWNLOAD.
        dialog.getListView().performItemClick(null, 1, 1);
        Host.idle();

        assertEquals("DOWNLOAD", prefs.getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download first", summary(fragment));
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
    }
}
