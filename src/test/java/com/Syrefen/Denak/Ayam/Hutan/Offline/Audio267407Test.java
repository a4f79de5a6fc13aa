/*
 * Runs the AudioScreenJobs suite against Audio267407, whose track-info item and page text live in
 * trackInfoItem and lastHtml, and adds two tests. One sets the shuffle and repeat modes in the
 * saved preferences before the screen exists, hands the toolbar colours in afterwards and checks
 * both mode indicators still carry the active filter. The other, on a short screen, scrolls so
 * that the first fully shown row differs from the first visible one and checks that a refresh
 * brings the list back to the fully shown row.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Audio267407's jobs (AudioScreenJobs) through its real playlist manager and services. */
@RunWith(RobolectricTestRunner.class)
public class Audio267407Test extends AudioScreenJobs<Audio267407> {

    public Audio267407Test() {
        super(Audio267407.class, R.array.Audio267407_track_titles, R.array.Audio267407_track_descriptions, R.array.Audio267407_track_files);
    }

    @Override
    boolean showingTrackInfo() {
        return screen.showingTrackInfo;
    }

    @Override
    AsyncTask<?, ?, ?> trackInfoTask() {
        // The base class captures this right after picking Track info, so the screen must have
        // stored the task by then.
        return screen.trackInfoTask;
    }

    @Override
    AudioItem pendingTrackItem() {
        return screen.trackInfoItem;
    }

    @Override
    String lastBadHtml() {
        return screen.lastHtml;
    }

    @Override
    PlaylistStatus status() {
        return Audio267407_PlaylistManager.getStatus(screen);
    }

    @Test
    public void toolbarColoursArrivingAfterTheModesKeepTheActiveOnesShownAsOn() throws Exception {
        // The modes are written to the screen's preferences file before the screen is built, so
        // both are already on when the colours arrive.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // Built directly rather than through start(), so no Host runs its services and only the
        // saved modes decide the indicators.
        Audio267407 screen = Robolectric.buildActivity(Audio267407.class).setup().get();
        // As AndromoActivity hands them on once the toolbar's swatch is known.
        screen.onToolbarSwatchReady(Color.BLUE, Color.YELLOW);
        // The play button's filter stands for the active colour; both indicators must share it,
        // which shows the late colours did not reset them to inactive.
        ColorFilter on = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    @Config(qualifiers = "w320dp-h340dp")
    public void refreshFromTheMenuKeepsTheListsPosition() throws Exception {
        // A local Host runs the services this screen starts, because this test builds the screen
        // itself instead of calling start().
        Host host = new Host();
        Audio267407 screen = Robolectric.buildActivity(Audio267407.class).setup().visible().get();
        host.runStartedServices();
        // Three rows on a short screen, scrolled till the second row ends at the list's foot.
        ListView list = screen.findViewById(R.id.recycler);
        // Row 1's top is set one row height above the list's bottom, so row 1 ends at the foot;
        // the check that follows needs the first fully shown row to lie after the first visible
        // one.
        list.setSelectionFromTop(1, list.getHeight() - list.getChildAt(0).getHeight());
        // Gives the list 100 ms to lay out before the layoutManager is read.
        Host.idleFor(100);
        int shown = screen.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(shown > list.getFirstVisiblePosition());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.runStartedServices();
        Host.idleFor(100);
        // After the refresh the list's first visible row must equal the row that was first fully
        // shown before it, not the first partly visible one.
        assertEquals(shown, list.getFirstVisiblePosition());
    }
}
