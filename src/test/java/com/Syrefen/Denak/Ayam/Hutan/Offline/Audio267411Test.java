/*
 * Runs the whole AudioScreenJobs suite against Audio267411 and adds nothing. The overrides give
 * the base class the screen's showingTrackInfo, trackInfoTask, pendingTrackItem and lastBadHtml
 * fields and its manager's status, and they read screen, so the base class calls them only after
 * start().
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.os.AsyncTask;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio267411's jobs (AudioScreenJobs) through its real playlist manager and services. */
@RunWith(RobolectricTestRunner.class)
public class Audio267411Test extends AudioScreenJobs<Audio267411> {

    public Audio267411Test() {
        // Titles, descriptions and files must share one row order, because the base class indexes
        // all three together.
        super(Audio267411.class, R.array.Audio267411_track_titles, R.array.Audio267411_track_descriptions, R.array.Audio267411_track_files);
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
        return Audio267411_PlaylistManager.getStatus(screen);
    }
}
