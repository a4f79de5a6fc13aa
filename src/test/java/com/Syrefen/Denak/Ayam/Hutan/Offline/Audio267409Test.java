/*
 * Runs the AudioScreenJobs suite against Audio267409, with the pending item in
 * pendingTrackInfoItem, and extends three shared tests. The ringtone test also compares each
 * default sound with its row's asset byte for byte, the live-stream test requires hidden tags, and
 * the cancel test requires the progress dialog to be the last one and closed. Two local tests
 * cover modes chosen from the menu and how they look, including after a restart, and the refresh
 * item's busy state with the list position kept. The tint helper compares filter colours instead
 * of filter objects.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

/** Audio267409's jobs (AudioScreenJobs) through its real playlist manager and services. */
@RunWith(RobolectricTestRunner.class)
public class Audio267409Test extends AudioScreenJobs<Audio267409> {

    public Audio267409Test() {
        // All three arrays must follow the same row order; the base class reads titles,
        // descriptions and files by one shared index.
        super(Audio267409.class, R.array.Audio267409_track_titles, R.array.Audio267409_track_descriptions, R.array.Audio267409_track_files);
    }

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
        // Must be null once the info dialog shows and after a cancel, as the base class checks.
        return screen.pendingTrackInfoItem;
    }

    @Override
    String lastBadHtml() {
        return screen.lastBadHtml;
    }

    @Override
    PlaylistStatus status() {
        return Audio267409_PlaylistManager.getStatus(screen);
    }

    private int tint(int id) {
        // Reads a PorterDuffColorFilter's colour, so two filters made apart compare equal when
        // they carry the same colour, which comparing the filter objects would not give.
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    /** The sound set as a default is a copy of the row's own file. */
    private void assertDefaultSound(int type, String asset) throws Exception {
        // Opens the asset and whatever the default-sound URI resolves to, and requires the same
        // bytes, so a sound taken from the wrong row or cut short fails.
        try (InputStream original = app.getAssets().open(asset);
                InputStream copy = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
        }
    }

    @Override
    @Test
    public void setAsRingtoneThenNotificationAndAlarmSoundsThroughThePermissionSteps() throws Exception {
        super.setAsRingtoneThenNotificationAndAlarmSoundsThroughThePermissionSteps();
        // The shared test set rows 0, 1 and 2 as ringtone, notification and alarm, so each type
        // must hold exactly that row's file.
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, files[0]);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, files[1]);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, files[2]);
    }

    /** A live stream's info shows no tags. */
    @Override
    @Test
    public void trackInfoOfALiveStreamShowsItsServersFigures() throws Exception {
        super.trackInfoOfALiveStreamShowsItsServersFigures();
        // field gives null for a hidden view, so the artist line must be hidden for a live stream.
        assertNull(field(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    /** The cancelled progress dialog goes, and no info dialog comes after it. */
    @Override
    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        super.cancellingTheProgressDialogCancelsTheLookup();
        // The latest dialog is still the cancelled progress dialog, so no info dialog was created
        // after the cancel.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void modesFromTheMenuShowOnTheIndicatorsAndOutlastARestart() throws Exception {
        start();
        // Taken before any mode is chosen, this is the inactive tint the later values are compared
        // with.
        int inactive = tint(R.id.indicator_shuffle);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Only the repeat click's result is asserted; both items are expected to be handled by the
        // screen's menu.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        int active = tint(R.id.indicator_shuffle);
        assertNotEquals(inactive, active);
        assertEquals(active, tint(R.id.indicator_repeat));
        // Repeat-all shows the plain repeat icon, while the shared test expects the repeat-one
        // icon after choosing one track.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // Tearing the screen down and starting a new one checks that the service keeps both modes
        // and that the new screen draws them as active from the start.
        controller.pause().stop().destroy();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertEquals(active, tint(R.id.indicator_shuffle));
        assertEquals(active, tint(R.id.indicator_repeat));
        // Turning shuffle off must bring back the inactive tint read at the beginning.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(inactive, tint(R.id.indicator_shuffle));
    }

    @Test
    public void refreshFromTheMenuShowsItWorksAndKeepsTheListsPosition() throws Exception {
        // Row 1 is renamed in the saved file so that the refresh has something to rebuild.
        restartWithSavedFile(titles.get(1), "Saved title");
        ListView list = list();
        // A list one row high, scrolled to the second row.
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, list.getChildAt(0).getHeight()));
        list.setSelection(1);
        Host.idle();
        assertEquals(1, list.getFirstVisiblePosition());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // While the refresh runs, its menu item's action view is expanded, and it collapses once
        // the started services have finished.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        Host.idle();
        // After the refresh has settled, the list still starts at row 1.
        assertEquals(1, list.getFirstVisiblePosition());
    }
}
