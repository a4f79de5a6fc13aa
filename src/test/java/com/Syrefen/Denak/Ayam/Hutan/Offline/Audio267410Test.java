/*
 * Runs the whole AudioScreenJobs suite against Audio267410 with no tests of its own. The overrides
 * give the base class the screen's showingTrackInfo, trackInfoTask, pendingTrackItem and
 * lastBadHtml fields and its manager's status, and read the screen field, so they work only after
 * start().
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.os.AsyncTask;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio267410's jobs (AudioScreenJobs) through its real playlist manager and services. */
@RunWith(RobolectricTestRunner.class)
public class Audio267410Test extends AudioScreenJobs<Audio267410> {

    public Audio267410Test() {
        // The three arrays must list the tracks in one order, since the base class takes row i
        // from each.
        super(Audio267410.class, R.array.Audio267410_track_titles, R.array.Audio267410_track_descriptions, R.array.Audio267410_track_files);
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
        return screen.pendingTrackItem;
    }

    @Override
    String lastBadHtml() {
        return screen.lastBadHtml;
    }

    @Override
    PlaylistStatus status() {
        return Audio267410_PlaylistManager.getStatus(screen);
    }
}
