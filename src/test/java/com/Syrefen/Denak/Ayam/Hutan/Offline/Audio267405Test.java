/*
 * Runs every AudioScreenJobs test against Audio267405 and adds tests for the storage rationale,
 * the refresh position and the preferences item. The overrides give the base class the screen's
 * own showingTrackInfo, trackInfoTask, pendingItem and lastBadHtml fields and its manager's
 * status. These are read between steps and depend on the screen field, so they are valid only
 * after start(). The local tests use the base class's app, host, titles and helpers, so they
 * follow the same order: start, act, run the started services, then assert.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Audio267405's jobs (AudioScreenJobs) through its real playlist manager and services. */
@RunWith(RobolectricTestRunner.class)
public class Audio267405Test extends AudioScreenJobs<Audio267405> {

    public Audio267405Test() {
        // Titles, descriptions and files must stay in one row order, because the base class
        // indexes all three by the same row number.
        super(Audio267405.class, R.array.Audio267405_track_titles, R.array.Audio267405_track_descriptions, R.array.Audio267405_track_files);
    }

    /**
     * The base class polls this until it is true before it takes the latest dialog as the info
     * dialog.
     */
    @Override
    boolean showingTrackInfo() {
        return screen.showingTrackInfo;
    }

    @Override
    AsyncTask<?, ?, ?> trackInfoTask() {
        return screen.trackInfoTask;
    }

    @Override
    AudioItem pendingTrackItem() {
        return screen.pendingItem;
    }

    @Override
    String lastBadHtml() {
        return screen.lastBadHtml;
    }

    @Override
    PlaylistStatus status() {
        return Audio267405_PlaylistManager.getStatus(screen);
    }

    /** This screen tells of a track whose file cannot be opened with a toast naming it. */
    @Override
    @Test
    public void trackInfoOfATrackWhoseFileCannotBeOpened() throws Exception {
        // Row 2 is pointed at a missing file, and the expected toast is the error string with that
        // row's title filled in.
        trackInfoOfATrackWhoseFileCannotBeOpenedIsAToast(app.getString(R.string.error_getting_track_info, titles.get(2)));
    }

    @Test
    public void theStoragePermissionIsExplainedBeforeItIsAskedFor() throws Exception {
        // Storage is mounted and the package manager is set to want a rationale, so picking the
        // notification-sound item must show the explanation before any request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        start();
        contextItem(1, R.string.audio_context_menu_notification_sound);
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message must be the file-save explanation; accepting it leads the screen to
        // request the permission.
        assertEquals(app.getString(R.string.file_save_permission_request), shadowOf(why).getMessage().toString());
        why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // The grant is fed back with the request code the screen used, which is taken from the
        // last recorded request.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The work that setting the sound starts is run before the default URI is read; a non-null
        // URI means the sound was set.
        host.runStartedServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    @Config(qualifiers = "land")
    public void refreshFromTheMenuKeepsTheListsPosition() throws Exception {
        // Landscape layout; selecting row 1 must leave it the first fully visible row per the
        // layoutManager before the refresh.
        start();
        ListView list = list();
        list.setSelection(1);
        Host.idle();
        assertEquals(1, screen.layoutManager.findFirstCompletelyVisibleItemPosition());

        // After the refresh and its services run, the list must still open at row 1.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.runStartedServices();
        assertEquals(1, list.getFirstVisiblePosition());
    }

    @Test
    public void preferencesFromTheMenuOpenTheSettingsScreen() throws Exception {
        // Choosing preferences must start PodcastPreferences; only the component of the started
        // intent is checked.
        start();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
