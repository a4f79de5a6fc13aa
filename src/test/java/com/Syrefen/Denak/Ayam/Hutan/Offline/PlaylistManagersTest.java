/*
 * Drives seven playlist manager services through the intents their screens send. Each Manager
 * record pairs a service class with its static playlist getter and setter and its status reader,
 * and derives the screen name that prefixes every action and broadcast. Tests fill the playlist
 * slot, start LOAD, SAVE or EXPAND intents, let Host run them, and then read the broadcasts
 * Robolectric recorded and the stored status. Cancellation is tested by sending CANCEL from a
 * SharedPreferences listener once the manager stores its working status.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The seven playlist managers, driven by the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Actions are P + screen + ".PlaylistManager.action.X" and broadcasts are P + screen +
     * ".PlaylistManager.broadcast.X". Extras share the single EXTRA prefix across all managers.
     */
    private static final String P = "com.Syrefen.Denak.Ayam.Hutan.Offline.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * The staleness test backdates the file by two of these. It expects STALE, so the default
     * maximum age must be shorter than two days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** A manager as its screen reaches it: the current-playlist slot and the status helper. */
    private static final class Manager {
        final Class<? extends Service> type;
        final Supplier<Playlist> playlist;
        final Consumer<Playlist> setPlaylist;
        final Function<ContextWrapper, PlaylistStatus> status;
        final String screen;

        Manager(Class<? extends Service> type, Supplier<Playlist> playlist, Consumer<Playlist> setPlaylist,
                Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.playlist = playlist;
            this.setPlaylist = setPlaylist;
            this.status = status;
            // For example, Audio267405_PlaylistManager gives Audio267405. That name is used in
            // file names, resource array names, actions and the template's id.
            this.screen = type.getSimpleName().replace("_PlaylistManager", "");
        }
    }

    /**
     * The order is fixed. The load test uses index 1, the Audio267405 manager.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audio267404_PlaylistManager.class, Audio267404_PlaylistManager::getCurrentPlaylist,
                    Audio267404_PlaylistManager::setCurrentPlaylist, Audio267404_PlaylistManager::getStatus),
            new Manager(Audio267405_PlaylistManager.class, Audio267405_PlaylistManager::getCurrentPlaylist,
                    Audio267405_PlaylistManager::setCurrentPlaylist, Audio267405_PlaylistManager::getStatus),
            new Manager(Audio267406_PlaylistManager.class, Audio267406_PlaylistManager::getCurrentPlaylist,
                    Audio267406_PlaylistManager::setCurrentPlaylist, Audio267406_PlaylistManager::getStatus),
            new Manager(Audio267407_PlaylistManager.class, Audio267407_PlaylistManager::getCurrentPlaylist,
                    Audio267407_PlaylistManager::setCurrentPlaylist, Audio267407_PlaylistManager::getStatus),
            new Manager(Audio267409_PlaylistManager.class, Audio267409_PlaylistManager::getCurrentPlaylist,
                    Audio267409_PlaylistManager::setCurrentPlaylist, Audio267409_PlaylistManager::getStatus),
            new Manager(Audio267410_PlaylistManager.class, Audio267410_PlaylistManager::getCurrentPlaylist,
                    Audio267410_PlaylistManager::setCurrentPlaylist, Audio267410_PlaylistManager::getStatus),
            new Manager(Audio267411_PlaylistManager.class, Audio267411_PlaylistManager::getCurrentPlaylist,
                    Audio267411_PlaylistManager::setCurrentPlaylist, Audio267411_PlaylistManager::getStatus));

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expandSavesThePlaylistAndLoadReadsTheSameTracksBack() throws Exception {
        Host host = new Host();
        for (Manager m : MANAGERS) {
            String file = m.screen + "_playlist.json";
            m.setPlaylist.accept(template(m));
            // SAVE_AFTER_EXPANDING is set, so the file exists once expanding ends.
            start(m, expand(m, file));
            host.runStartedServices();
            // PLAYLIST_EXPANDED carries the template's id, screen + "/playlist". This shows the
            // expanded playlist kept it.
            assertEquals(m.screen, m.screen + "/playlist",
                    last(m, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(m.screen, app.getFileStreamPath(file).isFile());

            // Clearing the slot means the checks below read what LOAD produced, not the leftover
            // template.
            m.setPlaylist.accept(null);
            start(m, load(m, file));
            host.runStartedServices();
            assertNotNull(m.screen, last(m, "PLAYLIST_LOADED"));
            // The file was written moments ago, so the default age check lets it through as FRESH.
            assertEquals(m.screen, PlaylistStatus.FRESH, m.status.apply(app));
            Playlist loaded = m.playlist.get();
            // The four arrays are parallel: entry i of each describes track i. Types hold
            // AudioItem.Kind names, so valueOf maps them back.
            String[] files = array(m, "files"), titles = array(m, "titles");
            String[] descriptions = array(m, "descriptions"), types = array(m, "types");
            assertEquals(m.screen, files.length, loaded.size());
            for (int i = 0; i < files.length; i++) {
                AudioItem item = loaded.getItem(i);
                assertEquals(m.screen, files[i], item.uri);
                assertEquals(m.screen, titles[i], item.title);
                assertEquals(m.screen, descriptions[i], item.description);
                assertEquals(m.screen, AudioItem.Kind.valueOf(types[i]), item.kind);
            }
            // The expanded playlist keeps the screen's settings from the template.
            assertEquals(m.screen, Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(m.screen, Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(m.screen, Playlist.PlaylistSource.AUTOMATIC, loaded.source);
            assertEquals(m.screen, m.screen, loaded.ownerClassName);
        }
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        Host host = new Host();
        // All steps share one file and read only the latest broadcast of each kind, so their order
        // matters.
        Manager m = MANAGERS.get(1);
        String name = m.screen + "_playlist.json";
        File file = app.getFileStreamPath(name);

        // No file exists yet, so LOAD reports NOT_FOUND.
        start(m, load(m, name));
        host.runStartedServices();
        assertNotLoaded(m, PlaylistStatus.NOT_FOUND);

        m.setPlaylist.accept(template(m));
        start(m, new Intent(P + m.screen + ".PlaylistManager.action.SAVE").putExtra(EXTRA + "FILENAME", name));
        host.runStartedServices();
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
        // Backdating the file without changing its contents makes a default LOAD report STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
        start(m, load(m, name));
        host.runStartedServices();
        assertNotLoaded(m, PlaylistStatus.STALE);

        // A maximum age of 0 takes a file of any age.
        m.setPlaylist.accept(null);
        // The slot was cleared first, so the id check below proves this LOAD filled it.
        start(m, load(m, name).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        host.runStartedServices();
        assertNotNull(last(m, "PLAYLIST_LOADED"));
        assertEquals(m.screen + "/playlist", m.playlist.get().id);

        // Overwriting the file also gives it a fresh modification time. The next default LOAD
        // therefore passes the age check and fails while parsing, with ERROR_LOADING.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start(m, load(m, name));
        host.runStartedServices();
        assertNotLoaded(m, PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void cancelDuringWorkIsReportedOnceAsCancelled() throws Exception {
        for (Manager m : MANAGERS) {
            String name = m.screen + "_playlist.json";
            Playlist template = template(m);
            m.setPlaylist.accept(template);
            // SAVE writes the file that the cancelled LOAD will read.
            start(m, new Intent(P + m.screen + ".PlaylistManager.action.SAVE").putExtra(EXTRA + "FILENAME", name));
            // A throwaway Host runs the SAVE, so cancelDuring starts from a new manager instance.
            new Host().runStartedServices();

            cancelDuring(m, load(m, name), PlaylistStatus.LOADING, PlaylistStatus.CANCELLED_LOADING);
            // all() counts only broadcasts since cancelDuring cleared them, so zero means the
            // cancelled load announced nothing.
            assertEquals(m.screen, 0, all(m, "PLAYLIST_LOADED").size());
            // assertSame requires the very template object to remain, not an equal copy.
            assertSame(m.screen, template, m.playlist.get());

            // With the file gone, the check after the cancelled EXPAND shows nothing was saved.
            assertTrue(app.deleteFile(name));
            cancelDuring(m, expand(m, name), PlaylistStatus.EXPANDING, PlaylistStatus.CANCELLED_EXPANDING);
            assertEquals(m.screen, 0, all(m, "PLAYLIST_EXPANDED").size());
            assertTrue(m.screen, !app.getFileStreamPath(name).exists());
        }
    }

    /**
     * Runs the request on a new manager instance and, once the manager stores the given working
     * status, sends CANCEL as the system would: into onStartCommand while the work goes on.
     */
    private void cancelDuring(Manager m, Intent request, PlaylistStatus working, PlaylistStatus cancelled)
            throws Exception {
        // A new Host gives a fresh instance, so no earlier request's state can mark it as
        // cancelled.
        Host host = new Host();
        Service manager = host.service(m.type);
        // An explicit intent for the manager's class. Its startId of 2 differs from the 1 that
        // Host gives the request.
        Intent cancel = new Intent(P + m.screen + ".PlaylistManager.action.CANCEL", null, app, m.type);
        SharedPreferences prefs = app.getSharedPreferences(P + m.screen + ".PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
            // Statuses are stored as enum names. Every change that writes the working status sends
            // a CANCEL into the same instance.
            if (working.name().equals(p.getString(key, null))) {
                manager.onStartCommand(cancel, 0, 2);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
        // Earlier broadcasts are cleared, so the counts below cover only this request.
        shadowOf(app).clearBroadcastIntents();
        start(m, request);
        host.runStartedServices();
        // The listener is removed so that later requests on the same preferences file send no
        // CANCEL.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);

        List<Intent> errors = all(m, "ERROR");
        // Exactly one ERROR broadcast is allowed, so a cancellation reported twice fails here.
        assertEquals(m.screen, 1, errors.size());
        assertEquals(m.screen, cancelled.name(), errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(m.screen, cancelled, m.status.apply(app));
    }

    /**
     * Sets only the id, source, shuffle, repeat and owner. These are the values the expand test
     * expects to survive expansion and loading.
     */
    private Playlist template(Manager m) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(m.screen + "/playlist", null);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = m.screen;
        return builder.build();
    }

    private Intent load(Manager m, String file) {
        return new Intent(P + m.screen + ".PlaylistManager.action.LOAD").putExtra(EXTRA + "FILENAME", file);
    }

    /**
     * The extras carry the resource ids of the screen's string arrays, which are looked up by name
     * when the test runs.
     */
    private Intent expand(Manager m, String file) {
        return new Intent(P + m.screen + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", arrayId(m, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", arrayId(m, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId(m, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId(m, "types"))
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void start(Manager m, Intent intent) {
        // setClass makes the intent explicit, which Host needs to resolve the service class.
        app.startService(intent.setClass(app, m.type));
    }

    private int arrayId(Manager m, String kind) {
        // For Audio267405 and "titles" this looks up the array Audio267405_track_titles. The
        // result is 0 when no such array exists.
        return app.getResources().getIdentifier(m.screen + "_track_" + kind, "array", app.getPackageName());
    }

    private String[] array(Manager m, String kind) {
        Resources resources = app.getResources();
        return resources.getStringArray(arrayId(m, kind));
    }

    /**
     * The shadow application keeps broadcasts in sending order until they are cleared, so this
     * filters by the full action name.
     */
    private List<Intent> all(Manager m, String broadcast) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + m.screen + ".PlaylistManager.broadcast." + broadcast).equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private Intent last(Manager m, String broadcast) {
        List<Intent> sent = all(m, broadcast);
        // Returns null when none was sent. Callers that read an extra from it then fail with a
        // NullPointerException.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private void assertNotLoaded(Manager m, PlaylistStatus status) {
        // Only the latest NOT_LOADED broadcast is checked, so ones left over from earlier steps
        // don't interfere.
        assertEquals(status.name(), last(m, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, m.status.apply(app));
    }
}
