package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Audio267411 through its real playlist manager and services, the host's part done by the steps. */
@RunWith(RobolectricTestRunner.class)
public class Audio267411Test extends AudioScreenSteps<Audio267411> {

    public Audio267411Test() {
        super(Audio267411.class, R.array.Audio267411_track_titles, R.array.Audio267411_track_descriptions, R.array.Audio267411_track_files);
    }

    @Override
    boolean showingTrackInfo() {
        return screen.showingTrackInfo;
    }

    @Test
    public void firstStartListsTheTracksExpandedFromTheArraysAndSavesThem() throws Exception {
        start();
        assertEquals(titles, rows());
        assertTrue(saved().isFile());
        assertEquals(PlaylistStatus.SAVED, Audio267411_PlaylistManager.readStatus(screen));
    }

    @Test
    public void nextStartLoadsTheTracksFromTheSavedFile() throws Exception {
        restartWithSavedFile(titles.get(1), "Saved title");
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
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // With every track repeated, the last one leads back round instead of stopping.
        for (int i = 0; i < titles.size(); i++) Host.idleFor(DURATION);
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
        assertEquals(app.getString(R.string.listening_to, titles.get(1)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFromATracksContextMenuSharesThatTrack() throws Exception {
        start();
        playRow(0);
        contextItem(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, titles.get(2)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        tagAsset(1, "Red junglefowl", "Dawn calls", "2019");
        start();

        Dialog info = trackInfo(1);
        assertEquals(titles.get(1), field(info, R.id.title_text));
        assertEquals("Red junglefowl", field(info, R.id.artist_text));
        assertEquals("Dawn calls", field(info, R.id.album_text));
        assertEquals("2019", field(info, R.id.year_text));
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals(descriptions[1], field(info, R.id.description_text));
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingTrackItem);
    }

    @Test
    public void trackInfoOfATrackWhoseFileCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
        restartWithSavedFile(files[2], "missing.wav");
        Dialog info = trackInfo(2);
        assertEquals(titles.get(2), field(info, R.id.title_text));
        assertNull(field(info, R.id.artist_text));
        assertEquals(descriptions[2], field(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersFigures() throws Exception {
        HttpServer server = streamServer("<html><body>12,1,30,100,9,128,Morning chorus</body></html>", new CountDownLatch(0));
        try {
            liveLastTrack(server);
            start();
            Dialog info = trackInfo(2);
            String nl = System.getProperty("line.separator");
            assertEquals(titles.get(2) + nl + nl + "Morning chorus", field(info, R.id.title_text));
            assertEquals(app.getString(R.string.metadata_status_online) + nl
                    + app.getString(R.string.metadata_current_listeners, 12, 9) + nl
                    + app.getString(R.string.metadata_peak_listeners, 30) + nl
                    + app.getString(R.string.metadata_max_listeners, 100) + nl
                    + app.getString(R.string.metadata_bitrate, 128), field(info, R.id.shoutcast_text));
        } finally {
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
            assertEquals(titles.get(2), field(info, R.id.title_text));
            assertNull(field(info, R.id.shoutcast_text));
            assertEquals(page, screen.lastBadHtml);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = streamServer("12,1,30,100,9,128,Morning chorus", release);
        try {
            liveLastTrack(server);
            start();
            contextItem(2, R.string.audio_context_menu_track_info);
            AsyncTask<?, ?, ?> lookup = screen.trackInfoTask;
            ShadowDialog.getLatestDialog().cancel();
            release.countDown();
            Host.idleUntil(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(lookup.isCancelled());
            assertNull(screen.pendingTrackItem);
            assertFalse(screen.showingTrackInfo);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneThenNotificationAndAlarmSoundsThroughThePermissionSteps() throws Exception {
        neitherSettingsNorStorageAllowed();
        start();
        contextItem(0, R.string.audio_context_menu_ringtone);
        allowAtBothPermissionSteps();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString().length() > 0);

        // Both permissions held now, the other two sounds are set at once.
        contextItem(1, R.string.audio_context_menu_notification_sound);
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString().length() > 0);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString().length() > 0);
    }

    @Test
    public void refreshFromTheMenuExpandsThePlaylistAgain() throws Exception {
        restartWithSavedFile(titles.get(1), "Saved title");
        assertEquals("Saved title", rows().get(1));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        host.runStartedServices();
        assertEquals(titles, rows());
        assertTrue(Files.readString(saved().toPath()).contains(titles.get(1)));
        assertEquals(PlaylistStatus.SAVED, Audio267411_PlaylistManager.readStatus(screen));
    }
}
