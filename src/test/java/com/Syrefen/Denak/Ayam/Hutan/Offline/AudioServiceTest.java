/*
 * Tests drive the playback service with start intents, the way the screens do. Robolectric's
 * shadowed media player stands in for the device. Each test gets the running service through
 * `bound`, which hands it the current `playlist` field. So a test that replaces the playlist must
 * do so before binding. Actions go through `send`, and `Host.idleFor` advances time so that tracks
 * reach their end. Results are read from the service's getters and from every broadcast the
 * application recorded, in order.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The playback service driven by the intents the screens send it, as a screen bound to it would. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String FIRST = "Audio267405_1.wav";
    private static final String SECOND = "Audio267405_2.wav";
    /**
     * Length of every track in ms, so each `idleFor(DURATION)` finishes exactly one track.
     */
    private static final int DURATION = 1000;

    /**
     * `shadowOf(app)` keeps every broadcast sent during the test, so `states` and `last` see the
     * whole history, not just the latest action.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Built fresh in `setUp`, and replaceable by a test until `bound` passes it to the service.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        // The device's part: every source opens as a track of DURATION ms that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Two tracks: ending the first moves on to the second, and ending the second ends the list
        // while repeat is off.
        playlist = playlist(FIRST, SECOND);
    }

    @Test
    public void playPlaysTheTrackAndMovesOnWhenItEnds() throws Exception {
        AudioService service = bound(AudioService.class);
        // Index 0 starts at the first track. Because preparing finishes at once, one send yields
        // both the Preparing and the Playing broadcast.
        send(service, service.getPlayAction(), 0);

        assertEquals(List.of("Preparing", "Playing"), states());
        Intent playing = last(AudioService.STATE_CHANGED);
        // The broadcast names the first item as current, and the playlist's own state follows the
        // service.
        assertTrue(playlist.getItem(0).isSameAs(playing.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM, AudioItem.class)));
        assertEquals("Playing", playlist.state.name());

        // Track 0 ends after one duration, and playback continues with index 1.
        Host.idleFor(DURATION);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // With repeat off, the last track ends the playlist.
        Host.idleFor(DURATION);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void repeatModesDecideWhatFollowsAnEndedTrack() throws Exception {
        AudioService service = bound(AudioService.class);
        // Set before playing, so the end of track 0 restarts track 0 instead of advancing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 0);
        Host.idleFor(DURATION);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // With all tracks repeated, the last one is followed by the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting from track 0 again at this point, track 0 ends after one duration and track 1
        // after the second, and the list then wraps back to index 0.
        Host.idleFor(2 * DURATION);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseThenPlayResumesAndStopStops() throws Exception {
        // The receiver is registered and flagged before playback, so it is listening when the
        // pause broadcast arrives.
        InterstitialHelperBase.registerStateReceiver(app);
        InterstitialHelperBase.awaitingPausedItem = true;
        AudioService service = bound(AudioService.class);
        send(service, service.getPlayAction(), 0);
        Host.idleFor(300);

        // Passing -1 leaves out the track extra, so the action applies to whatever is current.
        send(service, service.getPauseAction(), -1);
        // Index 2, because Preparing and Playing came first.
        assertEquals("Paused", states().get(2));
        // The interstitials' receiver keeps the item that was paused.
        assertTrue(playlist.getItem(0).isSameAs(InterstitialHelperBase.pausedItem));
        InterstitialHelperBase.unregisterStateReceiver(app);

        send(service, service.getPlayAction(), -1);
        // Resuming broadcasts Playing without a second Preparing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        // The clock did not move while paused, so the position is still the 300 ms played before
        // pausing.
        assertEquals(300, service.getPosition());

        send(service, service.getStopAction(), -1);
        assertEquals("Stopped", states().get(4));
        assertNull(service.getCurrentItem());
        // After stop, there is no current item and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void skipAndRewindMoveThroughThePlaylist() throws Exception {
        AudioService service = bound(AudioService.class);
        send(service, service.getPlayAction(), 0);

        // Skip and rewind carry no index, so they move relative to the current track.
        send(service, service.getSkipAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        send(service, service.getRewindAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatFailsToOpenBroadcastsError() throws Exception {
        // Replaced before `bound`, so the service receives this one-item list, whose source fails
        // to open.
        playlist = playlist("missing.ogg");
        AudioService service = bound(AudioService.class);
        send(service, service.getPlayAction(), 0);

        // The state goes from Preparing straight to Stopped, with no Playing in between.
        assertEquals(List.of("Preparing", "Stopped"), states());
        assertEquals(app.getString(R.string.unable_to_play, "missing.ogg"),
                last(AudioService.ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void soundboardPlayWhilePlayingStartsTheSoundAgain() throws Exception {
        // `bound` accepts any subclass of `AudioService`.
        SoundboardService service = bound(SoundboardService.class);
        send(service, service.getPlayAction(), 0);
        Host.idleFor(300);
        assertEquals(300, service.getPosition());

        // A play request for the track already playing restarts it from 0 rather than continuing.
        send(service, service.getPlayAction(), 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
    }

    /** The running service with this test's playlist, handed over as a bound screen does. */
    private <T extends AudioService> T bound(Class<T> type) {
        T service = host.service(type);
        service.setPlaylist(playlist);
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) throws Exception {
        // The intent is explicit, aimed at the runtime class of the service under test.
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        app.startService(intent);
        // `startService` only records the intent. Running the started services is what makes the
        // service handle it before the assertions run.
        host.runStartedServices();
    }

    private static Playlist playlist(String... files) {
        Playlist p = new Playlist();
        for (String file : files) {
            // Each file becomes an asset item, with the two text fields left empty.
            p.items.add(new AudioItem(file, "", "", AudioItem.Kind.ASSET));
        }
        return p;
    }

    /**
     * Collects the state name of each state-change broadcast, in the order they were sent.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (AudioService.STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /**
     * Returns the last broadcast with this action, or null if there was none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
