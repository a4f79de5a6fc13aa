/*
 * Runs the AudioScreenJobs suite against Audio267406, whose track-info fields are named
 * pendingTask and pendingTrack. It overrides two tests: a track whose file cannot be opened gives
 * a fixed toast with no title in it, and a live stream's info also shows its description under the
 * server's figures.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Audio267406's jobs (AudioScreenJobs) through its real playlist manager and services. */
@RunWith(RobolectricTestRunner.class)
public class Audio267406Test extends AudioScreenJobs<Audio267406> {

    public Audio267406Test() {
        super(Audio267406.class, R.array.Audio267406_track_titles, R.array.Audio267406_track_descriptions, R.array.Audio267406_track_files);
    }

    @Override
    boolean showingTrackInfo() {
        return screen.showingTrackInfo;
    }

    @Override
    AsyncTask<?, ?, ?> trackInfoTask() {
        // Read just after the pick in the cancel test, before the dialog is cancelled, so it must
        // hold the running lookup by then.
        return screen.pendingTask;
    }

    @Override
    AudioItem pendingTrackItem() {
        return screen.pendingTrack;
    }

    @Override
    String lastBadHtml() {
        return screen.lastBadHtml;
    }

    @Override
    PlaylistStatus status() {
        return Audio267406_PlaylistManager.getStatus(screen);
    }

    /** This screen tells of a track whose file cannot be opened with a toast. */
    @Override
    @Test
    public void trackInfoOfATrackWhoseFileCannotBeOpened() throws Exception {
        // Unlike the screens that name the track, this toast text has no argument.
        trackInfoOfATrackWhoseFileCannotBeOpenedIsAToast(app.getString(R.string.unable_to_get_track_info));
    }

    /** The live stream's info shows its description under the server's figures too. */
    @Override
    @Test
    public void trackInfoOfALiveStreamShowsItsServersFigures() throws Exception {
        super.trackInfoOfALiveStreamShowsItsServersFigures();
        // descriptions[2] belongs to the live track in row 2; field returns null when the view is
        // hidden, so a hidden description fails this check.
        assertEquals(descriptions[2], field(ShadowDialog.getLatestDialog(), R.id.description_text));
    }
}
