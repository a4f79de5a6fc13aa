/*
 * A shared suite of Robolectric tests for a family of audio screens, run against the real
 * AudioService, playlist manager and cache through the Host helper instead of a device. A subclass
 * passes the screen's class and three string-array ids and supplies getters for the screen's
 * track-info fields and manager status, since each screen keeps them under its own names. Every
 * test begins with start(), which builds the activity and runs the services it started; screen and
 * controller are set only after that. After each action the test runs started services or idles
 * Host so the service's replies reach the views before it asserts. Tags are faked through
 * ShadowMediaMetadataRetriever, and live-stream figures come from a local HTTP server.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of a screen written in the form of Audio267405 or Audio267411, one test each, through
 * its real playlist manager and services, the host's part done here. A screen's test names the
 * screen, its string-arrays, and the fields and manager status each screen holds under its own type.
 */
abstract class AudioScreenJobs<A extends Activity> {
    /**
     * Every track is faked as 65000 ms long: 65 seconds is one minute and five, so playRow expects
     * the total time "1:05".
     */
    private static final int DURATION = 65000;
    /**
     * The action of the bind made in setUp; one test declares it unbindable to hold a later
     * screen's bind back.
     */
    private static final String START = "com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    private final Class<A> type;
    /**
     * The screen's simple class name, which names its saved playlist file and goes into the
     * playlist id that liveLastTrack builds.
     */
    private final String name;
    /**
     * Titles, descriptions and files share one row order: index i of each belongs to row i of the
     * list.
     */
    final List<String> titles;
    final String[] descriptions;
    final String[] files;
    /**
     * Set by start() and replaced by each later start; null before the first one.
     */
    ActivityController<A> controller;
    A screen;

    AudioScreenJobs(Class<A> type, int titlesId, int descriptionsId, int filesId) {
        this.type = type;
        name = type.getSimpleName();
        // Wrapped as a List so that rows() can be compared with it by equals.
        titles = Arrays.asList(app.getResources().getStringArray(titlesId));
        descriptions = app.getResources().getStringArray(descriptionsId);
        files = app.getResources().getStringArray(filesId);
    }

    /**
     * Each getter reads a field of the current screen, so it is called only after start().
     */
    abstract boolean showingTrackInfo();

    abstract AsyncTask<?, ?, ?> trackInfoTask();

    abstract AudioItem pendingTrackItem();

    abstract String lastBadHtml();

    /** The status the screen's playlist manager keeps. */
    abstract PlaylistStatus status();

    @Before
    public void setUp() throws Exception {
        // The device's part: every track opens as DURATION ms of sound, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host.bind(new Intent(START, null, app, AudioService.class));
    }

    /** Starts the screen and runs what it starts until it is done. */
    void start() throws Exception {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so views are measured and isShown gives real answers.
        controller = Robolectric.buildActivity(type).setup().visible();
        screen = controller.get();
        // Runs what the new screen started, so its rows and saved status are in place before the
        // test goes on.
        host.runStartedServices();
    }

    /** Starts the screen once, leaves it, changes its saved playlist file and starts it again. */
    void restartWithSavedFile(String from, String to) throws Exception {
        start();
        // The first screen is torn down and its started work is run before the file is read, so
        // the edit is made to the file as saved and is what the second start loads.
        controller.pause().stop().destroy();
        host.runStartedServices();
        // replace changes every occurrence of from, so the text chosen must appear only where it
        // is meant to change.
        Files.writeString(saved().toPath(), Files.readString(saved().toPath()).replace(from, to));
        start();
    }

    private File saved() {
        // Lives in the app's private files as the screen name plus "_playlist.json", for example
        // Audio267404_playlist.json.
        return app.getFileStreamPath(name + "_playlist.json");
    }

    ListView list() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Reads the titles of the row views the list has laid out, top to bottom; rows scrolled out of
     * view are not included.
     */
    private List<String> rows() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            shown.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return shown;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Runs started services after the click so the service has reacted before the test asserts.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /** Opens a row's context menu, as a long press does, and picks the item with that title. */
    void contextItem(int row, int title) throws Exception {
        // showContextMenu must return true; under Robolectric the menu then comes up as an
        // AlertDialog whose list holds the item titles, matched here against the string resource.
        assertTrue(list().getChildAt(row).showContextMenu());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                host.runStartedServices();
                return;
            }
        }
        // No matching title means the row's menu lacks that item.
        throw new AssertionError("no item " + app.getString(title));
    }

    /** Picks Track info on a row and waits for the info dialog; the text its field shows. */
    private Dialog trackInfo(int row) throws Exception {
        contextItem(row, R.string.audio_context_menu_track_info);
        // Waits on showingTrackInfo instead of a fixed time, because the tags are read in the
        // background; once it turns true, the latest dialog is the info dialog.
        Host.idleUntil(this::showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a view that is not shown, so tests assert null to say a line is hidden.
        return view.isShown() ? view.getText().toString() : null;
    }

    /** Writes the screen's playlist file with a live last track whose server is on 127.0.0.1. */
    private void liveLastTrack(HttpServer server) throws Exception {
        // The server is started first, because its port is known only then and has to go into the
        // stream URL.
        server.start();
        String[] files = this.files.clone();
        // Row 2 becomes the live track: its URL points at this server's root, and the type list
        // below marks it LIVE while rows 0 and 1 stay ASSET.
        files[2] = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        // The id is the screen name, "/playlist_750088_697570_", and the name without "Audio"; for
        // Audio267404 that gives "Audio267404/playlist_750088_697570_267404".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(name + "/playlist_750088_697570_" + name.substring("Audio".length()), null);
        builder.expand(files, titles.toArray(new String[0]),
                descriptions, new String[] {"ASSET", "ASSET", "LIVE"});
        // Saved under the same file name the screen loads, so the next start() lists the live
        // track.
        new Playlist.PlaylistLoader(builder.build()).save(app, saved().getName());
    }

    /** A stream server on 127.0.0.1 whose statistics page is answered once release is counted down. */
    private static HttpServer streamServer(String page, CountDownLatch release) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Blocks the answer until release reaches zero, so a test can hold the page back;
                // a latch made with zero answers at once.
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so the exchange is not left open.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return server;
    }

    /** Taps the row of a track and checks that it plays, with its title and times shown. */
    private void playRow(int index) throws Exception {
        list().getChildAt(index).performClick();
        host.runStartedServices();
        assertTrue(service().isPlaying());
        assertEquals(titles.get(index), service().getCurrentItem().title);
        assertEquals(titles.get(index), text(R.id.track_title));
        // 65000 ms of DURATION shows as "1:05".
        assertEquals("1:05", text(R.id.time_total));
    }

    @Test
    public void firstStartListsTheTracksExpandedFromTheArraysAndSavesThem() throws Exception {
        // A first start has no saved file, so the list comes from the arrays, is written out, and
        // the manager reports SAVED.
        start();
        assertEquals(titles, rows());
        assertTrue(saved().isFile());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void nextStartLoadsTheTracksFromTheSavedFile() throws Exception {
        // Only the saved file says "Saved title", so seeing it in row 1 shows the list came from
        // the file and not from the arrays.
        restartWithSavedFile(titles.get(1), "Saved title");
        assertEquals(Arrays.asList(titles.get(0), "Saved title", titles.get(2)), rows());
    }

    @Test
    public void tappingARowPlaysItsTrackShowingTitleAndTimes() throws Exception {
        start();
        playRow(2);
        assertTrue(list().getChildAt(2).isActivated());
        // After three seconds of faked playback the clock reads 0:03, and the seek bar, which
        // counts milliseconds, is somewhere from 3000 to 3999.
        Host.idleFor(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pauseButtonPausesAndTheTimeBlinks() throws Exception {
        start();
        playRow(1);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertFalse(screen.findViewById(R.id.pause).isShown());
        View time = screen.findViewById(R.id.time_current);
        // Sampled twice, 500 ms apart, the paused time's visibility must have flipped, which shows
        // that it blinks.
        Host.idleFor(500);
        boolean shown = time.isShown();
        Host.idleFor(500);
        assertEquals(!shown, time.isShown());

        // Playing again must leave the time shown and not stuck in a hidden blink phase.
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(time.isShown());
    }

    @Test
    public void stopFromTheMenuStopsAndSaysNoTrack() throws Exception {
        start();
        playRow(1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.runStartedServices();
        assertTrue(service().isStopped());
        // With no track, the title becomes the no-track text and the clock resets to 0:00.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() throws Exception {
        start();
        playRow(0);
        // From row 0, next goes to row 1; two presses of prev go back to row 0 and then wrap to
        // the last row, 2.
        click(R.id.next);
        assertEquals(titles.get(1), service().getCurrentItem().title);
        assertEquals(titles.get(1), text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(titles.get(2), service().getCurrentItem().title);
        assertEquals(titles.get(2), text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        start();
        playRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, so 30000 is 30 seconds and reads
        // "0:30".
        assertEquals(DURATION, bar.getMax());
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        Host.idle();
        assertEquals(30000, service().getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAreShownAndKeptAcrossARestart() throws Exception {
        start();
        playRow(0);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        // The first click on each indicator turns shuffle on and repeat to ONE_TRACK, each with
        // its own toast.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // The restarted screen must show the same shuffle filter and the repeat-one icon;
        // invalidateOptionsMenu rebuilds the menu so its checked items reflect the restored modes.
        controller.pause().stop().destroy();
        start();
        assertEquals(on, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        screen.invalidateOptionsMenu();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shuffleAndRepeatFromTheMenu() throws Exception {
        start();
        playRow(0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // With every track repeated, the last one leads back round instead of stopping.
        for (int i = 0; i < titles.size(); i++) Host.idleFor(DURATION);
        // Three full durations have passed, one per track, which would end playback if repeat were
        // off.
        assertTrue(service().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    @Test
    public void shareFromTheMenuSharesWhatIsPlaying() throws Exception {
        start();
        playRow(1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string formatted with the playing track's title.
        assertEquals(app.getString(R.string.listening_to, titles.get(1)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFromATracksContextMenuSharesThatTrack() throws Exception {
        start();
        playRow(0);
        // The context-menu share uses that row's track, row 2, not the one playing, row 0.
        contextItem(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, titles.get(2)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The device's part: the file of an asset is known by where it lies in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The tags are keyed to the data source the screen will build for row 1's asset, using the
        // same transform, start offset and length, so the faked retriever finds them.
        AssetFileDescriptor asset = app.getAssets().openFd(files[1]);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Red junglefowl");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn calls");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        start();

        Dialog info = trackInfo(1);
        assertEquals(titles.get(1), field(info, R.id.title_text));
        assertEquals("Red junglefowl", field(info, R.id.artist_text));
        assertEquals("Dawn calls", field(info, R.id.album_text));
        assertEquals("2019", field(info, R.id.year_text));
        // An asset has no stream figures, so that line is hidden.
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals(descriptions[1], field(info, R.id.description_text));
        // Once the dialog shows, the screen has let go of both the lookup and its item.
        assertNull(trackInfoTask());
        assertNull(pendingTrackItem());
    }

    @Test
    public void trackInfoOfATrackWhoseFileCannotBeOpened() throws Exception {
        // The info dialog shows the title and description only.
        restartWithSavedFile(files[2], "missing.wav");
        // With the file missing, the artist line is hidden while the title and description still
        // show.
        Dialog info = trackInfo(2);
        assertEquals(titles.get(2), field(info, R.id.title_text));
        assertNull(field(info, R.id.artist_text));
        assertEquals(descriptions[2], field(info, R.id.description_text));
    }

    /** For a screen that answers a track whose file cannot be opened with a toast, not the info dialog. */
    void trackInfoOfATrackWhoseFileCannotBeOpenedIsAToast(String toast) throws Exception {
        restartWithSavedFile(files[2], "missing.wav");
        // The screen must answer with the toast alone: no dialog with id 3 is created and
        // showingTrackInfo stays false.
        contextItem(2, R.string.audio_context_menu_track_info);
        Host.idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(showingTrackInfo());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersFigures() throws Exception {
        // The page's comma-separated list is expected to show as below: 12 and 9 in the
        // current-listeners line, 30 peak, 100 maximum, 128 bitrate, and the last field added
        // under the track title.
        HttpServer server = streamServer("<html><body>12,1,30,100,9,128,Morning chorus</body></html>", new CountDownLatch(0));
        try {
            liveLastTrack(server);
            start();
            Dialog info = trackInfo(2);
            // Lines are joined with the platform's line separator; the title, a blank line, then
            // the song name from the page.
            String nl = System.getProperty("line.separator");
            assertEquals(titles.get(2) + nl + nl + "Morning chorus", field(info, R.id.title_text));
            assertEquals(app.getString(R.string.metadata_status_online) + nl
                    + app.getString(R.string.metadata_current_listeners, 12, 9) + nl
                    + app.getString(R.string.metadata_peak_listeners, 30) + nl
                    + app.getString(R.string.metadata_max_listeners, 100) + nl
                    + app.getString(R.string.metadata_bitrate, 128), field(info, R.id.shoutcast_text));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfALiveStreamWhoseServerGivesNoFiguresShowsTheTitleOnly() throws Exception {
        String page = "<html><body>Stream unavailable</body></html>";
        HttpServer server = streamServer(page, new CountDownLatch(0));
        try {
            liveLastTrack(server);
            start();
            Dialog info = trackInfo(2);
            // A page with no figures leaves only the track title, hides the figures line, and
            // keeps the page text as lastBadHtml.
            assertEquals(titles.get(2), field(info, R.id.title_text));
            assertNull(field(info, R.id.shoutcast_text));
            assertEquals(page, lastBadHtml());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // The latch holds the server's answer until after the dialog is cancelled, so the lookup
        // is still running when the cancel arrives.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = streamServer("12,1,30,100,9,128,Morning chorus", release);
        try {
            liveLastTrack(server);
            start();
            contextItem(2, R.string.audio_context_menu_track_info);
            // Kept in a local before the cancel, because the test still checks this task after the
            // screen has let go of it.
            AsyncTask<?, ?, ?> lookup = trackInfoTask();
            ShadowDialog.getLatestDialog().cancel();
            release.countDown();
            // Once released, the task is waited on until it finishes; it must end cancelled and
            // leave no pending item and no info dialog.
            Host.idleUntil(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(lookup.isCancelled());
            assertNull(pendingTrackItem());
            assertFalse(showingTrackInfo());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneThenNotificationAndAlarmSoundsThroughThePermissionSteps() throws Exception {
        // The device's part: its shared storage is there, and the app may not yet change settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is refused through app ops and storage is denied, so the ringtone
        // pick has to go through both steps.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();

        contextItem(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without write-settings access the screen explains first, then opens the system's
        // write-settings page for a result.
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The mode is switched to allowed before the result comes back, as if the user had granted
        // it on that page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        // The result makes the screen ask for storage alone; the grant is recorded and also handed
        // back under the same request code.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();
        // A non-empty default URI shows the ringtone was set.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString().length() > 0);

        // Both permissions held now, the other two sounds are set at once.
        contextItem(1, R.string.audio_context_menu_notification_sound);
        // With both permissions held, the notification and alarm sounds are set without any
        // dialog.
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString().length() > 0);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString().length() > 0);
    }

    @Test
    public void screenLeftBeforeTheServiceConnectsBindsAgainAndLeavesTheTrackPlaying() throws Exception {
        start();
        playRow(2);
        controller.pause().stop().destroy();
        // The host keeps the next screen's bind waiting until the test connects it.
        shadowOf(app).declareActionUnbindable(START);
        start();
        // The newest bound connection is this screen's; stopping before the service connects must
        // unbind it.
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        ServiceConnection connection = bound.get(bound.size() - 1);
        controller.pause().stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));

        // Restarting binds the same connection again; connecting it by hand with the service's
        // binder must leave row 2 still playing.
        controller.restart().resume();
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(connection));
        connection.onServiceConnected(new ComponentName(app, AudioService.class), service().onBind(new Intent(START)));
        host.runStartedServices();
        assertTrue(service().isPlaying());
        assertEquals(titles.get(2), service().getCurrentItem().title);
    }

    @Test
    public void refreshFromTheMenuExpandsThePlaylistAgain() throws Exception {
        // Row 1 is renamed in the saved file and then played, so the refresh has to replace the
        // title of the track being played.
        restartWithSavedFile(titles.get(1), "Saved title");
        assertEquals("Saved title", rows().get(1));
        list().getChildAt(1).performClick();
        host.runStartedServices();

        // The refresh rebuilds the list from the arrays, writes the original title back to the
        // file and reports SAVED again.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.runStartedServices();
        assertEquals(titles, rows());
        assertTrue(Files.readString(saved().toPath()).contains(titles.get(1)));
        assertEquals(PlaylistStatus.SAVED, status());
        // The track being played stays the current one.
        assertTrue(list().getChildAt(1).isActivated());
        // With row 1 still the current track, next moves to row 2, which shows the current item
        // kept its place through the refresh.
        click(R.id.next);
        assertEquals(titles.get(2), service().getCurrentItem().title);
    }
}
