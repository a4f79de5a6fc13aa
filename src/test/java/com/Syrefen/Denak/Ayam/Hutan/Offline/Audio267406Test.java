package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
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

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio267406 through its real playlist manager and services, the host's part done here. */
@RunWith(RobolectricTestRunner.class)
public class Audio267406Test {
    private static final int DURATION = 65000;
    private static final String FILE = "Audio267406_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio267406_track_titles));
    private final String[] descriptions = app.getResources().getStringArray(R.array.Audio267406_track_descriptions);
    private ActivityController<Audio267406> controller;
    private Audio267406 screen;

    @Before
    public void setUp() throws Exception {
        // The device's part: every track opens as DURATION ms of sound, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host.bind(new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START", null, app, AudioService.class));
    }

    /** Starts the screen and runs what it starts until it is done. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio267406.class).setup().visible();
        screen = controller.get();
        host.runStartedServices();
    }

    /** Leaves the screen, lets the saved file be edited, and starts it again. */
    private void restartEditingTheFile(String from, String to) throws Exception {
        controller.pause().stop().destroy();
        host.runStartedServices();
        File saved = app.getFileStreamPath(FILE);
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace(from, to));
        start();
    }

    private ListView list() {
        return screen.findViewById(R.id.recycler);
    }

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

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void menu(int id) throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        host.runStartedServices();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /** Taps the row of a track and checks that it plays, with its title and times shown. */
    private void playRow(int index) throws Exception {
        list().getChildAt(index).performClick();
        host.runStartedServices();
        assertTrue(service().isPlaying());
        assertEquals(titles.get(index), service().getCurrentItem().title);
        assertEquals(titles.get(index), text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
    }

    /** Opens a row's context menu, as a long press does, and picks the item with that title. */
    private void contextItem(int row, int title) throws Exception {
        assertTrue(list().getChildAt(row).showContextMenu());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                host.runStartedServices();
                return;
            }
        }
        throw new AssertionError("no item " + app.getString(title));
    }

    private String shared() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Picks Track info on a row and waits for the info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        contextItem(row, R.string.audio_context_menu_track_info);
        Host.idleUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** The text a field of the info dialog shows, or null when it is hidden. */
    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    /**
     * A stream server on 127.0.0.1 whose statistics page is answered once release is counted down;
     * the screen's playlist file, saved the app's way, gets a live last track on it.
     */
    private HttpServer liveLastTrack(String page, CountDownLatch release) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String[] files = app.getResources().getStringArray(R.array.Audio267406_track_files);
        files[2] = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio267406/playlist_750088_697570_267406", null);
        builder.expand(files, titles.toArray(new String[0]), descriptions, new String[] {"ASSET", "ASSET", "LIVE"});
        new Playlist.PlaylistLoader(builder.build()).save(app, FILE);
        return server;
    }

    @Test
    public void firstStartListsTheTracksExpandedFromTheArraysAndSavesThem() throws Exception {
        start();
        assertEquals(titles, rows());
        assertTrue(app.getFileStreamPath(FILE).isFile());
        assertEquals(PlaylistStatus.SAVED, Audio267406_PlaylistManager.getStatus(screen));
    }

    @Test
    public void nextStartLoadsTheTracksFromTheSavedFile() throws Exception {
        start();
        restartEditingTheFile(titles.get(1), "Saved title");
        assertEquals(Arrays.asList(titles.get(0), "Saved title", titles.get(2)), rows());
    }

    @Test
    public void tappingARowPlaysItsTrackShowingTitleAndTimes() throws Exception {
        start();
        playRow(2);
        assertTrue(list().getChildAt(2).isActivated());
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
        Host.idleFor(500);
        boolean shown = time.isShown();
        Host.idleFor(500);
        assertEquals(!shown, time.isShown());

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(time.isShown());
    }

    @Test
    public void stopFromTheMenuStopsAndSaysNoTrack() throws Exception {
        start();
        playRow(1);
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() throws Exception {
        start();
        playRow(0);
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
        assertEquals(DURATION, bar.getMax());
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
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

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
        // The shuffle items leave the menu to the base class as well, as Audio267405's do.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // With every track repeated, the last one leads back round instead of stopping.
        for (int i = 0; i < titles.size(); i++) Host.idleFor(DURATION);
        assertTrue(service().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    @Test
    public void shareFromTheMenuSharesWhatIsPlayingAndFromATracksMenuThatTrack() throws Exception {
        start();
        playRow(1);
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, titles.get(1)), shared());
        contextItem(2, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, titles.get(2)), shared());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The device's part: the file of an asset is known by where it lies in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio267406_2.wav");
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
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals(descriptions[1], field(info, R.id.description_text));
        assertNull(screen.pendingTask);
        assertNull(screen.pendingTrack);
    }

    @Test
    public void trackInfoOfATrackWhoseFileCannotBeOpenedSaysSo() throws Exception {
        start();
        restartEditingTheFile("Audio267406_3.wav", "missing.wav");

        contextItem(2, R.string.audio_context_menu_track_info);
        Host.idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersFigures() throws Exception {
        HttpServer server = liveLastTrack("<html><body>12,1,30,100,9,128,Morning chorus</body></html>", new CountDownLatch(0));
        try {
            start();
            Dialog info = trackInfo(2);
            String nl = System.getProperty("line.separator");
            assertEquals(titles.get(2) + nl + nl + "Morning chorus", field(info, R.id.title_text));
            assertEquals(app.getString(R.string.metadata_status_online) + nl
                    + app.getString(R.string.metadata_current_listeners, 12, 9) + nl
                    + app.getString(R.string.metadata_peak_listeners, 30) + nl
                    + app.getString(R.string.metadata_max_listeners, 100) + nl
                    + app.getString(R.string.metadata_bitrate, 128), field(info, R.id.shoutcast_text));
            assertEquals(descriptions[2], field(info, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = liveLastTrack("12,1,30,100,9,128,Morning chorus", release);
        try {
            start();
            contextItem(2, R.string.audio_context_menu_track_info);
            AsyncTask<?, ?, ?> lookup = screen.pendingTask;
            ShadowDialog.getLatestDialog().cancel();
            release.countDown();
            Host.idleUntil(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(lookup.isCancelled());
            assertNull(screen.pendingTrack);
            assertFalse(screen.showingTrackInfo);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneThenNotificationAndAlarmSoundsThroughThePermissionSteps() throws Exception {
        // The device's part: its shared storage is there, and the app may not yet change settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();

        contextItem(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString().length() > 0);

        // Both permissions held now, the other two sounds are set at once.
        contextItem(1, R.string.audio_context_menu_notification_sound);
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString().length() > 0);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString().length() > 0);
    }

    @Test
    public void refreshFromTheMenuExpandsThePlaylistAgain() throws Exception {
        start();
        restartEditingTheFile(titles.get(1), "Saved title");
        assertEquals("Saved title", rows().get(1));

        menu(R.id.refresh);
        assertEquals(titles, rows());
        assertTrue(Files.readString(app.getFileStreamPath(FILE).toPath()).contains(titles.get(1)));
        assertEquals(PlaylistStatus.SAVED, Audio267406_PlaylistManager.getStatus(screen));
    }
}
