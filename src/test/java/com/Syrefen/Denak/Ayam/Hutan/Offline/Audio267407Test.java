package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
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

/** Audio267407 through its real playlist manager and services, the host's part done here. */
@RunWith(RobolectricTestRunner.class)
public class Audio267407Test {
    private static final int DURATION = 65000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio267407_track_titles));
    private ActivityController<Audio267407> controller;
    private Audio267407 screen;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The device's part: every track opens as DURATION ms of sound, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host.bind(new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START", null, app, AudioService.class));
    }

    /** Starts the screen and runs what it starts until it is done. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio267407.class).setup().visible();
        screen = controller.get();
        host.runStartedServices();
    }

    private List<String> rows() {
        ListView list = screen.findViewById(R.id.recycler);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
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

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /** Taps the row of a track and checks that it plays, with its title and times shown. */
    private void playRow(int index) throws Exception {
        ((ListView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.runStartedServices();
        assertTrue(service().isPlaying());
        assertEquals(titles.get(index), service().getCurrentItem().title);
        assertEquals(titles.get(index), text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
    }

    @Test
    public void firstStartListsTheTracksExpandedFromTheArraysAndSavesThem() throws Exception {
        start();
        assertEquals(titles, rows());
        assertTrue(app.getFileStreamPath("Audio267407_playlist.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Audio267407_PlaylistManager.getStatus(screen));
    }

    @Test
    public void nextStartLoadsTheTracksFromTheSavedFile() throws Exception {
        start();
        controller.pause().stop().destroy();
        host.runStartedServices();
        File saved = app.getFileStreamPath("Audio267407_playlist.json");
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace(titles.get(1), "Saved title"));

        start();
        assertEquals(Arrays.asList(titles.get(0), "Saved title", titles.get(2)), rows());
    }

    @Test
    public void tappingARowPlaysItsTrackShowingTitleAndTimes() throws Exception {
        start();
        playRow(2);
        assertTrue(((ListView) screen.findViewById(R.id.recycler)).getChildAt(2).isActivated());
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
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.runStartedServices();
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

    /** Long-presses a row and picks the context menu's entry of a group (its action). */
    private void contextItem(int row, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((ListView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
        }
        assertTrue(screen.onContextItemSelected(chosen));
        host.runStartedServices();
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Whether an indicator shows its mode as on: coloured as the play button, not greyed. */
    private boolean shownOn(int indicator) {
        return ((ImageView) screen.findViewById(R.id.play)).getColorFilter().equals(((ImageView) screen.findViewById(indicator)).getColorFilter());
    }

    @Test
    public void theIndicatorsToggleShuffleAndRepeatWhichStayAcrossARestart() throws Exception {
        start();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // Toolbar colours arriving later (as AndromoActivity hands them on) keep the modes shown as on.
        screen.onToolbarSwatchReady(Color.BLUE, Color.YELLOW);
        assertTrue(shownOn(R.id.indicator_shuffle) && shownOn(R.id.indicator_repeat));

        controller.pause().stop().destroy();
        start();
        assertTrue(shownOn(R.id.indicator_shuffle) && shownOn(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        assertFalse(shownOn(R.id.indicator_shuffle) || shownOn(R.id.indicator_repeat));
    }

    @Test
    public void theMenuSetsShuffleAndRepeatAndShowsThemChecked() throws Exception {
        start();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertTrue(shownOn(R.id.indicator_shuffle) && shownOn(R.id.indicator_repeat));
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareFromTheMenuSharesWhatIsPlaying() throws Exception {
        start();
        playRow(1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals(app.getString(R.string.listening_to, titles.get(1)), shared());
    }

    @Test
    public void shareFromATracksContextMenuSharesThatTrack() throws Exception {
        start();
        contextItem(2, 4);
        assertEquals(app.getString(R.string.listening_to, titles.get(2)), shared());
    }

    /** Lets, or stops, the app write the system settings, as the settings screen would. */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneGoesThroughTheWriteSettingsAndStorageStepsToTheService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();
        contextItem(1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();
        assertEquals(titles.get(1), soundTitle(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSoundsAreSetFromTheContextMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        contextItem(0, 2);
        contextItem(2, 3);
        assertEquals(titles.get(0), soundTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(titles.get(2), soundTitle(RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** The title the media store gives the default sound of a type. */
    private String soundTitle(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    /** Saves a playlist of these tracks where the screen's manager loads it from. */
    private void savePlaylist(AudioItem... items) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio267407/playlist_750088_697570_267407", null);
        for (AudioItem item : items) {
            builder.expand(new String[] {item.uri}, new String[] {item.title}, new String[] {item.description}, new String[] {item.kind.name()});
        }
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio267407_playlist.json");
    }

    /** A live stream whose server, on 127.0.0.1, answers its statistics page with status and page once go is open. */
    private String stream(int status, String page, CountDownLatch go) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                go.await();
            } catch (InterruptedException e) {
                return;
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Asks for a row's track info and waits for the info dialog; returns its sections' shown texts. */
    private List<String> trackInfo(int row) throws Exception {
        contextItem(row, 6);
        Host.idleUntil(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            shown.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return shown;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws Exception {
        // The device's part: the asset's tags, whatever descriptor it is opened with.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source;
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio267407_2.wav")) {
            source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Red junglefowl");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Forest calls");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        start();
        String description = app.getResources().getStringArray(R.array.Audio267407_track_descriptions)[1];
        assertEquals(Arrays.asList(titles.get(1), "Red junglefowl", "Forest calls", "2019", null, description), trackInfo(1));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersFigures() throws Exception {
        String uri = stream(200, "<html><body>12,1,30,100,9,128,Dawn chorus</body></html>", new CountDownLatch(0));
        savePlaylist(new AudioItem(uri, "Hill radio", "Live from the hills", AudioItem.Kind.LIVE));
        start();
        assertEquals(Arrays.asList("Hill radio"), rows());
        String nl = System.lineSeparator();
        String figures = String.join(nl, app.getString(R.string.metadata_status_online), app.getString(R.string.metadata_current_listeners, 12, 9),
                app.getString(R.string.metadata_peak_listeners, 30), app.getString(R.string.metadata_max_listeners, 100), app.getString(R.string.metadata_bitrate, 128));
        assertEquals(Arrays.asList("Hill radio" + nl + nl + "Dawn chorus", null, null, null, figures, "Live from the hills"), trackInfo(0));
    }

    @Test
    public void failedLookupsStillShowTheTracksTitleAndDescription() throws Exception {
        String refused = "<html><body>Too many listeners</body></html>";
        savePlaylist(new AudioItem("missing.wav", "Lost call", "Recorded at dusk", AudioItem.Kind.ASSET),
                new AudioItem(stream(503, refused, new CountDownLatch(0)), "Hill radio", "Live from the hills", AudioItem.Kind.LIVE));
        start();
        assertEquals(Arrays.asList("Lost call", null, null, null, null, "Recorded at dusk"), trackInfo(0));
        // Robolectric prepares a managed dialog only when it first makes it, so a fresh screen asks next.
        controller.pause().stop().destroy();
        start();
        assertEquals(Arrays.asList("Hill radio", null, null, null, null, "Live from the hills"), trackInfo(1));
        // The server's refusal is kept, as the saved state records it.
        assertEquals(refused, screen.lastHtml);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        savePlaylist(new AudioItem(stream(200, "12,1,30,100,9,128,Dawn chorus", go), "Hill radio", "", AudioItem.Kind.LIVE));
        start();
        contextItem(0, 6);
        TrackInfoTask lookup = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        assertTrue(lookup.isCancelled());
        go.countDown();
        Host.idleUntil(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(screen.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void refreshFromTheMenuExpandsThePlaylistAgainKeepingItsPosition() throws Exception {
        // A saved list longer than the screen, scrolled down; the refresh brings the arrays' tracks back.
        savePlaylist(new AudioItem("Audio267407_1.wav", "Saved title", "", AudioItem.Kind.ASSET),
                new AudioItem("Audio267407_2.wav", "", "", AudioItem.Kind.ASSET), new AudioItem("Audio267407_3.wav", "", "", AudioItem.Kind.ASSET));
        start();
        ListView list = screen.findViewById(R.id.recycler);
        list.setSelection(2);
        Host.idleFor(100);
        assertEquals("Saved title", ((AudioItem) list.getAdapter().getItem(0)).title);
        int shown = screen.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(shown > list.getFirstVisiblePosition());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.runStartedServices();
        Host.idleFor(100);
        assertEquals(titles.get(0), ((AudioItem) list.getAdapter().getItem(0)).title);
        assertEquals(shown, list.getFirstVisiblePosition());
    }
}
