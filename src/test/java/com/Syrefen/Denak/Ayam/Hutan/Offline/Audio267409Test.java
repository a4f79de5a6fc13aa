package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio267409 through its real playlist manager and AudioService, the host's part done here. */
@RunWith(RobolectricTestRunner.class)
public class Audio267409Test {
    private static final int DURATION = 65000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio267409_track_titles));
    private ActivityController<Audio267409> controller;
    private Audio267409 screen;
    private HttpServer server;
    /** The stream server answers once this is counted down. */
    private CountDownLatch answer = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        // The device's part: every track opens as DURATION ms of sound, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host.bind(new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START", null, app, AudioService.class));
    }

    @After
    public void tearDown() {
        answer.countDown();
        if (server != null) server.stop(0);
        DataSource.reset();
    }

    /** Starts the screen and runs what it starts until it is done. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio267409.class).setup().visible();
        screen = controller.get();
        host.runStartedServices();
    }

    /** Leaves the screen, which saves its playlist, retitles the second track in the file and starts again. */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        host.runStartedServices();
        File saved = app.getFileStreamPath("Audio267409_playlist.json");
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace(titles.get(1), "Saved title"));
        start();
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
        assertTrue(app.getFileStreamPath("Audio267409_playlist.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Audio267409_PlaylistManager.getStatus(screen));
    }

    @Test
    public void nextStartLoadsTheTracksFromTheSavedFile() throws Exception {
        start();
        restart();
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

    /** Starts a stream server on 127.0.0.1 whose statistics page is page; gives the stream's uri. */
    private String streamServer(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                answer.await();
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
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Leaves a playlist file holding one track, as the screen saves them, for the start to load. */
    private void savedPlaylist(String uri, String title, AudioItem.Kind kind) throws Exception {
        Files.writeString(app.getFileStreamPath("Audio267409_playlist.json").toPath(),
                "{\"id\":\"Audio267409/playlist_750088_697570_267409\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                        + "\"currentIndex\":-1,\"items\":[{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\","
                        + "\"description\":\"Heard at dawn\",\"kind\":\"" + kind + "\"}]}");
    }

    /** Opens a row's context menu as a long press does and picks the entry of a group. */
    private void choose(int index, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((ListView) screen.findViewById(R.id.recycler)).getChildAt(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                host.runStartedServices();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** The text of a view in the track-info dialog, null when the view is hidden. */
    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertDefaultSound(int type, String asset) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream original = app.getAssets().open(asset); InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
        }
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuShowOnTheIndicatorsAndOutlastARestart() throws Exception {
        start();
        int inactive = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        int active = tint(R.id.indicator_shuffle);
        assertNotEquals(inactive, active);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        assertEquals(active, tint(R.id.indicator_repeat));

        restart();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(active, tint(R.id.indicator_shuffle));
        assertEquals(active, tint(R.id.indicator_repeat));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(inactive, tint(R.id.indicator_shuffle));
    }

    @Test
    public void shareFromTheMenuTellsWhatIsPlayingAndFromARowThatRowsTrack() throws Exception {
        start();
        playRow(1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals(app.getString(R.string.listening_to, titles.get(1)), sharedText());
        choose(2, 4);
        assertEquals(app.getString(R.string.listening_to, titles.get(2)), sharedText());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("Audio267409_2.wav");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource source = DataSource.toDataSource("asset at " + asset.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Red junglefowl");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Forest calls");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        start();
        choose(1, 6);
        Host.idleUntil(() -> screen.showingTrackInfo);
        assertEquals(titles.get(1), info(R.id.title_text));
        assertEquals("Red junglefowl", info(R.id.artist_text));
        assertEquals("Forest calls", info(R.id.album_text));
        assertEquals("2019", info(R.id.year_text));
        assertEquals(app.getResources().getStringArray(R.array.Audio267409_track_descriptions)[1], info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveTrackShowsTheStreamServersFigures() throws Exception {
        savedPlaylist(streamServer("<html><body>12,1,30,100,9,128,Dawn chorus</body></html>"), "Forest radio", AudioItem.Kind.LIVE);
        start();
        choose(0, 6);
        Host.idleUntil(() -> screen.showingTrackInfo);
        String nl = System.lineSeparator();
        assertEquals("Forest radio" + nl + nl + "Dawn chorus", info(R.id.title_text));
        assertEquals(String.join(nl, app.getString(R.string.metadata_status_online),
                app.getString(R.string.metadata_current_listeners, 12, 9), app.getString(R.string.metadata_peak_listeners, 30),
                app.getString(R.string.metadata_max_listeners, 100), app.getString(R.string.metadata_bitrate, 128)), info(R.id.shoutcast_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void trackInfoOfATrackThatCannotBeReadShowsItsTitleAndDescriptionOnly() throws Exception {
        savedPlaylist("missing.wav", "Lost call", AudioItem.Kind.ASSET);
        start();
        choose(0, 6);
        Host.idle();
        assertEquals("Lost call", info(R.id.title_text));
        assertEquals("Heard at dawn", info(R.id.description_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        answer = new CountDownLatch(1);
        savedPlaylist(streamServer("<html><body>12,1,30,100,9,128,Dawn chorus</body></html>"), "Forest radio", AudioItem.Kind.LIVE);
        start();
        choose(0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackInfoTask<?, ?> lookup = screen.trackInfoTask;
        progress.cancel();
        Host.idle();
        assertTrue(lookup.isCancelled());
        assertFalse(progress.isShowing());
        answer.countDown();
        Host.idleUntil(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(screen.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ringtoneFromARowGoesThroughTheWriteSettingsAndStorageStepsToSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();
        choose(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, "Audio267409_2.wav");
    }

    @Test
    public void notificationAndAlarmSoundsFromARowAreSetAtOnceWhenTheAppMayWrite() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        choose(0, 2);
        choose(2, 3);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "Audio267409_1.wav");
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "Audio267409_3.wav");
    }

    @Test
    public void refreshFromTheMenuReExpandsThePlaylistAndKeepsTheListsPosition() throws Exception {
        start();
        restart();
        ListView list = screen.findViewById(R.id.recycler);
        // A list one row high, scrolled to the second row.
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, list.getChildAt(0).getHeight()));
        list.setSelection(1);
        Host.idle();
        assertEquals(1, list.getFirstVisiblePosition());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(titles.get(1), ((AudioItem) list.getAdapter().getItem(1)).title);
        Host.idle();
        assertEquals(1, list.getFirstVisiblePosition());
    }
}
