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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The first screen through its real playlist manager and AudioService, the host's part done here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio267405Test {
    private static final int DURATION = 65000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.Audio267405_track_titles));
    private ActivityController<Audio267405> controller;
    private Audio267405 screen;

    @Before
    public void setUp() throws Exception {
        // The device's part: every track opens as DURATION ms of sound, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host.bind(new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START", null, app, AudioService.class));
    }

    @After
    public void stopServer() {
        host.stopServing();
    }

    /** Starts the screen and runs what it starts until it is done. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio267405.class).setup().visible();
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
        assertTrue(app.getFileStreamPath("Audio267405_playlist.json").isFile());
        assertEquals(PlaylistStatus.SAVED, Audio267405_PlaylistManager.getStatus(screen));
    }

    /** Starts the screen again after renaming the second track in the file it saved on its first start. */
    private void restartWithSavedTitle() throws Exception {
        start();
        controller.pause().stop().destroy();
        host.runStartedServices();
        File saved = app.getFileStreamPath("Audio267405_playlist.json");
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace(titles.get(1), "Saved title"));
        start();
    }

    @Test
    public void nextStartLoadsTheTracksFromTheSavedFile() throws Exception {
        restartWithSavedTitle();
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

    @Test
    public void preferencesFromTheMenuOpenTheSettingsScreen() throws Exception {
        start();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks an entry of a row's context menu. */
    private void pick(int row, int entry) throws Exception {
        host.pick(((ListView) screen.findViewById(R.id.recycler)).getChildAt(row), app.getString(entry));
    }

    private Object tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private void assertModesShown(boolean shuffle, int repeatIcon) {
        assertEquals(shuffle, tint(R.id.play).equals(tint(R.id.indicator_shuffle)));
        assertEquals(repeatIcon, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        screen.invalidateOptionsMenu();
        Host.idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsAreShownAndKeptAcrossARestart() throws Exception {
        start();
        assertModesShown(false, R.drawable.ic_repeat_black_24dp);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertModesShown(true, R.drawable.ic_repeat_one_black_24dp);

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        controller.pause().stop().destroy();
        start();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertModesShown(true, R.drawable.ic_repeat_black_24dp);
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheMenuSendsWhatIsPlayingAndFromARowThatRowsTrack() throws Exception {
        start();
        playRow(1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals(app.getString(R.string.listening_to, titles.get(1)), sharedText());
        pick(2, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, titles.get(2)), sharedText());
    }

    /** Leaves a saved playlist file: the screen's tracks, a live stream's and an asset's that is missing. */
    private void saveTracks(String stream) throws IOException {
        Playlist.PlaylistBuilder tracks = new Playlist.PlaylistBuilder("Audio267405/playlist_750088_697570_267405", null)
                .fromResources(app, R.array.Audio267405_track_files, R.array.Audio267405_track_titles, R.array.Audio267405_track_descriptions, R.array.Audio267405_track_types)
                .expand(new String[] {stream, "missing.wav"}, new String[] {"Dawn radio", "Lost tone"}, new String[] {"", ""}, new String[] {"LIVE", "ASSET"});
        new Playlist.PlaylistLoader(tracks.build()).save(app, "Audio267405_playlist.json");
    }

    /** The text the track-info dialog shows in a view, or null when the view is hidden. */
    private String info(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTitleTagsAndDescription() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio267405_2.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Red junglefowl");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Forest calls");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        start();
        pick(1, R.string.audio_context_menu_track_info);
        Host.idleUntil(() -> screen.showingTrackInfo);
        assertEquals(Arrays.asList(titles.get(1), "Red junglefowl", "Forest calls", "2024", null,
                        app.getResources().getStringArray(R.array.Audio267405_track_descriptions)[1]),
                Arrays.asList(info(R.id.title_text), info(R.id.artist_text), info(R.id.album_text), info(R.id.year_text),
                        info(R.id.shoutcast_text), info(R.id.description_text)));
    }

    @Test
    public void trackInfoOfALiveTrackShowsTheStreamServersFigures() throws Exception {
        saveTracks(host.serveStream("<html><body>12,1,30,100,9,128,Dawn chorus</body></html>", new CountDownLatch(0)));
        start();
        pick(3, R.string.audio_context_menu_track_info);
        Host.idleUntil(() -> screen.showingTrackInfo);
        String line = System.lineSeparator();
        assertEquals("Dawn radio" + line + line + "Dawn chorus", info(R.id.title_text));
        assertEquals(String.join(line, app.getString(R.string.metadata_status_online), app.getString(R.string.metadata_current_listeners, 12, 9),
                app.getString(R.string.metadata_peak_listeners, 30), app.getString(R.string.metadata_max_listeners, 100),
                app.getString(R.string.metadata_bitrate, 128)), info(R.id.shoutcast_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void trackInfoOfATrackThatCannotBeReadEndsInAnErrorToast() throws Exception {
        saveTracks("http://127.0.0.1:9/;stream.mp3");
        start();
        pick(4, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.error_getting_track_info, "Lost tone"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        saveTracks(host.serveStream("12,1,30,100,9,128,Dawn chorus", release));
        start();
        pick(3, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TrackInfoTask lookup = screen.trackInfoTask;
        progress.cancel();
        Host.idle();
        assertTrue(lookup.isCancelled());
        assertFalse(progress.isShowing());

        release.countDown();
        Host.idleUntil(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(screen.showingTrackInfo);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    /** The title of the track the device sounds for a ringtone type. */
    private String sound(int type) {
        try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type), null, null, null, null)) {
            return row.moveToFirst() ? row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)) : null;
        }
    }

    /** Grants the storage permission the screen asks for and runs what it starts then. */
    private void grantStorage() throws Exception {
        String[] asked = Host.answerPermissions(screen, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        host.runStartedServices();
    }

    @Test
    public void ringtoneNotificationAndAlarmAreSetFromTheContextMenuThroughThePermissionSteps() throws Exception {
        // The device's part: storage is mounted and the app may not change system settings yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();

        pick(0, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.write_settings_permission_request), Host.confirm());
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage();
        assertEquals(titles.get(0), sound(RingtoneManager.TYPE_RINGTONE));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(1, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.file_save_permission_request), Host.confirm());
        grantStorage();
        assertEquals(titles.get(1), sound(RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(titles.get(2), sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    @Config(qualifiers = "land")
    public void refreshReExpandsThePlaylistKeepingThePlayingTrackAndTheListsPosition() throws Exception {
        restartWithSavedTitle();
        ListView list = screen.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        list.setSelection(1);
        host.runStartedServices();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.runStartedServices();
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals(titles.get(1), rows().get(0));
        assertTrue(list.getChildAt(0).isActivated());
        click(R.id.next);
        assertEquals(titles.get(2), service().getCurrentItem().title);
    }
}
