/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. onCreate either builds the playlist
 * straight from resource arrays or asks Audio267409_PlaylistManager to load or expand it, and the
 * result comes back as a broadcast. onStart binds the player service and registers three broadcast
 * receivers; onStop unbinds and unregisters them, so service updates reach the screen only between
 * those two calls. Shuffle and repeat modes are kept in a shared preferences file and copied into
 * both the activity's playlist and the service's playlist. Long-pressing a row offers track info,
 * sharing, and setting the track as ringtone, notification or alarm sound, each gated by
 * write-settings and storage permission checks.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio267409 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * use here.
     */
    private static AndromoActivity.ThemeChecker themeChecker =
            new AndromoActivity.ThemeChecker();
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * True when the track resources must be expanded by the playlist manager instead of read
     * directly. It is set in onCreate, kept across recreation in the saved state, and decides in
     * onRestart and onStop whether the manager is contacted at all.
     */
    private boolean playlistExpandable;
    /**
     * Set only by onCreateOptionsMenu, and only while refreshPending is true. While it is null,
     * showRefreshItem cannot expand it and records progressPending instead.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. It can be a different object from the service's playlist; isSameAs
     * decides whether they are the same list. onServiceConnected swaps this reference to the
     * service's object when they match, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * These fields hold the text of the track-info dialog (id 2) and its scroll offset.
     * onSaveInstanceState writes them out and onCreate reads them back, so an open dialog can be
     * rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information dialog 3 is fetching. It is null when no lookup is running, and
     * it is saved as a parcelable so a lookup in progress is known after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by differsFromLastBadHtml; when they are equal, the live-stream
     * lookup is skipped. Declared volatile so a write from any thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * True only when onCreate received no saved state. The first of onServiceConnected and
     * refreshPlaylistAdapter to find both a playlist and a service runs the auto-play check and
     * clears this flag, so the check runs once.
     */
    private boolean freshStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; nothing else in this
     * class reads it.
     */
    private boolean retainingConfig;
    /**
     * A request to show refresh progress that arrived before the refresh menu item existed.
     * onCreateOptionsMenu honours it later, and it is kept in the saved state.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; when it is false, onCreateOptionsMenu
     * removes the item.
     */
    private boolean refreshPending;
    private int toolbarColor;
    int labelRes = -1;
    /**
     * Both are -1 when nothing is pending. pendingRequestCode holds 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingItemIndex holds the playlist row. They survive the confirm
     * dialog, the system settings screen and the permission prompt, so the chosen action can be
     * resumed afterwards.
     */
    private int pendingItemIndex;
    private int pendingRequestCode;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateTask cacheCheckTask;
    /**
     * The last text passed to setTrackTitle. It is saved and restored even when no title view was
     * found.
     */
    private String statusText;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast;
    /**
     * Tint colours for the controls. They keep this initial value until applyThemeColors runs at
     * the end of onCreate or from onToolbarSwatchReady.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop.
     * serviceStartRequested is true from the moment bindService is called until onStop, so a
     * second bind is not issued while the first is still pending.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;
    /**
     * Feature switches that decide which context-menu entries buildContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is pinned to the toolbar; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean shareInMenu = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible;
    /**
     * Created while the activity is being constructed, so it posts to that thread's looper.
     * showTrackInfo and the dialog-3 error paths use it to run UI work.
     */
    private final Handler handler;
    private SeekBar seekBar;
    private BlinkHelper blinkTimer;
    /**
     * Reposts itself once a second while the service is playing, and stops by itself once playback
     * is no longer playing.
     */
    private Runnable progressUpdater;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation;
    /**
     * Set to null when the cache service disconnects.
     */
    private ServiceConnection cacheHandle;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    {
        // -1 means no ringtone, notification or alarm request is waiting for a permission result.
        pendingItemIndex = -1;
        pendingRequestCode = -1;
        playerType = PlayerType.STREAM; // Streaming is the default play mode
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceStartRequested = false;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1; // Starts out invalid
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service hands back a ServiceBinder, and the instance is taken from its
                // serviceRef. The cast assumes this connection is bound only to AudioService.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Runs before the playlists are reconciled, so the seek bar reflects whatever the
                // service was already doing.
                updateSeekBar();
                // When the service is already paused at connect time, blinking starts at once
                // instead of waiting for the next STATE_CHANGED broadcast.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                // Reconciles the two playlists. If the service holds a non-empty list that
                // isSameAs ours, this activity adopts the service's object so both work on one
                // instance; otherwise our list is handed to the service. Both branches reset
                // startPosition to 0 and turn auto-play off before any play request.
                if (playlist != null && audioService != null) {
                    Playlist ppl = audioService.getPlaylist();
                    if (ppl != null && ppl.size() != 0) {
                        if (playlist.isSameAs(ppl)) {
                            // After this assignment, later calls such as setShuffleMode and
                            // playTrackAt act on the very object the service uses.
                            playlist = ppl;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter =
                                    (PlaylistAdapter) playlistView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(ppl);
                            }
                        }
                    } else {
                        // Also reached when the service has no playlist, or an empty one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // Only a start without saved state plays track 0, and only once, as in
                    // refreshList when the service is stopped or paused on another playlist. The
                    // flag is cleared so later reconnects do not restart playback.
                    if (freshStart) {
                        if (audioService.isStopped() || audioService.isPaused()
                                && !playlist.isSameAs(audioService.getPlaylist())) {
                            playTrackAt(0);
                        }
                        freshStart = false;
                    }
                }
                // The indicators are read from preferences, not from the service, so the saved
                // user choice wins.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                cacheService =
                        (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // Queues the cache state to be saved under this activity's own cache file name as
                // soon as the cache service is available.
                cacheService.queueSave("Audio267409_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // Cleared so no stale handle to the cache service remains.
                cacheHandle = null;
            }
        };
        // Toggles the current-time text while paused. INVISIBLE keeps the view's space, so the
        // controls row does not shift.
        blinkTimer = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // blinkVisible starts false. The first tick after start therefore hides the
                    // text and sets the flag to true, the second shows it again, and so on.
                    // BlinkHelper decides how often a tick fires.
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        // A position of -1 means the service does not know where it is.
                        int mediaPos = audioService.getPosition();
                        if (mediaPos != -1) {
                            seekBar.setProgress(mediaPos);
                            setCurrentTimeText(TimeFormat.format(mediaPos));
                        } else {
                            // With a position of -1 the bar is given -1, which ProgressBar clamps
                            // to its minimum, and the text shows 0:00.
                            seekBar.setProgress(mediaPos);
                            setCurrentTimeText("0:00");
                        }
                        // Reposts only while playing, so pausing or stopping ends the loop;
                        // updateSeekBar starts it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Brings each track's cache entry into line with the files on disk and with the player's
     * current state, off the main thread. doInBackground returns true when any entry changed, and
     * onPostExecute then redraws the list. The activity field is dereferenced in doInBackground,
     * so it must be set before execute.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        Audio267409 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean refreshNeeded = false;
            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both cache settings are read once per run and used for every track.
                boolean storageUseEnabled = AutoCacheSettings.isCacheEnabled();
                boolean offlineDownloadEnabled = AutoCacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is on a different playlist, AudioItem.empty() is used as
                    // the comparison item, and no track here is treated as the current one.
                    boolean playlistActive =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem =
                            playlistActive ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; ++index) {
                        // Checked on every track so that cancel(true) from onStop ends the loop
                        // early; the entries already changed stay changed.
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack =
                                    track.isSameAs(currentAudioItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked downloaded is reset when its file is gone.
                                // Because fileExists also requires storage use to be enabled,
                                // turning storage use off clears the downloaded flag on every such
                                // entry.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageUseEnabled &&
                                            activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getPath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refreshNeeded = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // When auto-download is on, a QUEUED entry starts downloading, but
                                // only for a downloadable track that is not a live stream.
                                if (offlineDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.kind.isLive()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the entry as it was.
                            if (playlistActive && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refreshNeeded = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refreshNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file-existence check runs; no playback
                    // states are touched.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount; ++index) {
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageUseEnabled &&
                                            activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getPath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return refreshNeeded;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed, the task was not cancelled and the
            // list view exists.
            if (!isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }
    }

    /**
     * Turns the player service's broadcasts into seek bar, time, title and play/pause updates.
     * Every broadcast is ignored while the service is not connected or is playing another
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts that arrive before onServiceConnected are dropped here; updateSeekBar,
            // called on connect, brings the screen up to date.
            boolean playing = isPlayingCurrentPlaylist();
            if (!playing) {
                return;
            }

            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.STATE");
                intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; if it does not, Enum.valueOf
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again here.
                        if (seekBar == null) {
                            seekBar =
                                    findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, except when it already shows the no-track
                        // text, which stays visible.
                        if (statusText != null && !statusText.equals(getString(
                                com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Pausing shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // updateSeekBar sets the new duration and restarts the once-a-second
                        // progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A track that is preparing gets its title at once. The pause button is shown
                    // early so the user can interrupt, and the time is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-track state matches the
                // player. A receiver registered in onStart assumes onCreate already set
                // playlistView.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in the same units the seek bar's max was set from, the
                    // service's duration; 0 is used when the extra is missing.
                    int pos = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatusText = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text while
                // stopped becomes "" unless the title already shows the no-track string. Example:
                // stopped, title "Song" → incoming "Next" is shown as "".
                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.no_track))) {
                    newStatusText = "";
                }
                setTrackTitle(newStatusText);
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message leaves the title as it was.
                String msg = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Receives both result actions of SetRingtoneService; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the shown
     * one, a failed load falls back to expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean doPlay = false;

            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the playlist shown until now. It is true when the service has no list
                // or already has ours.
                doPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap, and the loaded playlist
                // then takes the user's current choice rather than whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio267409_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list before the adapter is refreshed, so rows drawn
                    // next already see the service's state.
                    syncServicePlaylist(playlist);
                    // Refresh and set up the audio files.
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a load writes the playlist back through the manager; an expansion
                    // already asked for saving with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Resumes blinking when the service sits paused on this playlist, because the
                    // seek bar update above does not do that.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                doPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio267409_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Refresh and set up the audio files.
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh progress never stays up
                // after an expansion finishes.
                hideRefreshItem();
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a STATUS naming ERROR_EXPANDING acts; other statuses are ignored. A STATUS
                // that is not a PlaylistStatus constant makes valueOf throw.
                String stageText =
                        intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS");
                if (stageText != null) {
                    PlaylistStatus stage = PlaylistStatus.valueOf(stageText);
                    switch (stage) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a playlist. When the service has no list at all,
        // the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // one object here. A service list that matches it needs no index work. One that
                // does not match and is not the same playlist belongs to something else, and the
                // method returns without touching the service.
                if (!ap.matches(playlist)) {
                    if (!ap.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise the item is searched for in the new list by
                    // identity, then by uri; -1 results when nothing is found or the service has
                    // no current item.
                    int index = ap.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(ap.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows draw the same state
                // the player is in.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Used for analytics and also passed by several handlers as an event label.
        return getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.Audio267409_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of this screen's parents come from a string-array resource.
        return getResources().getStringArray(com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme checker accepts this activity with the
        // "material" key.
        return Audio267409.themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles. Cancel, any other
     * button, or dismissing the dialog clears the stored request.
     */
    private void requestWriteSettingsThen(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The uri names this app's package, so the settings screen shows
                                // this app's switch.
                                intent.setData(Uri.parse("package:com.Syrefen.Denak.Ayam.Hutan.Offline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio267409.this.pendingRequestCode = -1;
                                Audio267409.this.pendingItemIndex = -1;
                                break;
                            default:
                                Audio267409.this.pendingRequestCode = -1;
                                Audio267409.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio267409.this.pendingRequestCode = -1;
                        Audio267409.this.pendingItemIndex = -1;
                    }
                };

        showConfirmDialog(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    /**
     * The type (1 ringtone, 2 notification, 3 alarm) is both the pending action and the permission
     * request code, so onRequestPermissionsResult can map a reply back to it. Example: type 2, row
     * 5, permission held → setAsRingtone(5, TYPE_NOTIFICATION), then the stored request is
     * cleared.
     */
    private void setAsRingtoneWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the app's own dialog explains
            // the request first, and only OK asks the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog asking for permission to save ringtone to external storage
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, which equals type unless
                                        // another request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio267409.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Ignore
                                        Audio267409.this.pendingRequestCode = -1;
                                        Audio267409.this.pendingItemIndex = -1;
                                        break;
                                    default:
                                        // Ignore
                                        Audio267409.this.pendingRequestCode = -1;
                                        Audio267409.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio267409.this.pendingRequestCode = -1;
                                Audio267409.this.pendingItemIndex = -1;
                            }
                        };

                showConfirmDialog(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.file_save_permission_request),
                        dialogClickListener, cancelListener);
            } else {
                // Request permission now
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is available
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown type does nothing but still clears the stored request.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Looks the bar up anew on every call and enables it only while the service plays this
     * activity's playlist. When the track is prepared, it sets max, position and both time labels
     * and starts the progress loop. The change listener is installed again on each call.
     */
    private void updateSeekBar() {
        seekBar = findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null) {
                seekBar.setEnabled(false);
            } else {
                if (isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.isPrepared()) {
                        // The max is the service's duration, and that unit is shared with seekTo
                        // and getPosition.
                        seekBar.setMax(audioService.getDuration());

                        // A null titleView means the title must be refreshed; playTrackAt sets it
                        // to null for this reason.
                        if (titleView == null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormat.format(pos));
                        } else {
                            // A position of -1 shows as 0:00 at the start of the bar.
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }

                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTimeText(TimeFormat.format(duration));
                        } else {
                            setTotalTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        // Before the track is prepared, the bar sits at 0 and keeps its previous
                        // max.
                        seekBar.setProgress(0);
                    }

                    seekBar.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Only drags by the user seek; setProgress calls made by this
                                    // code arrive with fromUser false and are ignored.
                                    if (fromUser) {
                                        if (audioService != null) {
                                            if (isPlayingCurrentPlaylist()) {
                                                audioService.seekTo(progress);
                                            }
                                            setCurrentTimeText(TimeFormat.format(progress));
                                        }
                                    }
                                }

                                @Override
                                public final void onStartTrackingTouch(SeekBar seekBar) {
                                    // Nothing to do.
                                }

                                @Override
                                public final void onStopTrackingTouch(SeekBar seekBar) {
                                    // Nothing to do.
                                }
                            }
                    );

                    // Matches the buttons to the service at the end, so a reconnect also corrects
                    // them.
                    updatePlayPauseButtons(audioService.isPlaying());

                } else {
                    // When the service is on another playlist, the bar cannot be dragged.
                    seekBar.setEnabled(false);
                }
            }
        }
    }

    /**
     * Builds the share text for an item. A title with extras becomes "Title (album, artist,
     * year)", listing only the parts that are non-empty; example: no album, artist "X", year
     * "1999" → "Song (X, 1999)". A missing title falls back to the uri, then to "". The result is
     * always wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying;

        if (item == null) {
            nowPlaying = "";
        } else {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum =
                        trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist =
                        trackArtist != null && trackArtist.length() > 0;
                boolean hasYear =
                        trackYear != null && trackYear.length() > 0;
                nowPlaying = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + trackAlbum;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + trackArtist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + trackArtist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + trackYear;
                    }
                    nowPlaying = nowPlaying + ")";
                }

                // An item that shows its url gets the uri appended after a space.
                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            }
        }

        return getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.listening_to, nowPlaying);
    }

    /**
     * True only with a connected service that holds the same playlist as this screen; false when
     * either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean lookingAtCurrentPlaylist = true;
        if (audioService == null || playlist == null ||
                !playlist.isSameAs(audioService.getPlaylist())) {
            lookingAtCurrentPlaylist = false;
        }
        return lookingAtCurrentPlaylist;
    }

    /**
     * Settings.System.canWrite exists from API 23 onward; on earlier releases this method reports
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.Syrefen.Denak.Ayam.Hutan.Offline.R.menu.audio_list_options_menu, menu);
        // shareInMenu pins the share item to the toolbar with a share icon; otherwise the item is
        // removed from the menu.
        if (shareInMenu) {
            MenuItem shareMenuItem =
                    menu.findItem(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.Syrefen.Denak.Ayam.Hutan.Offline.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.share);
        }

        // The refresh item exists only while refreshPending is true. A progress request that came
        // in before the menu existed is shown now.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.refresh);
        }
        // The base class receives the inflater and menu, with false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records
     * progressPending, so the next onCreateOptionsMenu can expand it.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(this);

        // Both buttons share one listener, which tells them apart by the which argument.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        // Request 50 comes from requestWriteSettingsThen. The result code is not consulted; the
        // permission is read again instead, and on success the storage check runs next.
        switch (request_code) {
            case 50:
                if (canWriteSettings()) {
                    // Write system settings permission was granted, re-do context menu action.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setAsRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // Permission was denied, so clear any pending request/item index.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(request_code, result_code, data);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the row, hands this playlist to the service with auto-play off, and starts the
     * service's play action with the track index. Without a connection, it binds with the same
     * intent, and updateSeekBar then runs from onServiceConnected; with a connection, it updates
     * the bar at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index moves even when the adapter or service is missing, so the selection
            // changes either way.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item =
                playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TRACK_INDEX", index);
            startService(intent);

            // Allow updateSeekBar() to set the new track title.
            titleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                // serviceStartRequested is set first so onStart does not bind a second time before
                // the connection arrives.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }

    }

    /**
     * Saves the shown playlist to the JSON file through the manager. setCurrentPlaylist is called
     * before startService, so the playlist is in place by the time the SAVE intent is delivered.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.action.SAVE", null,
                        this, Audio267409_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", "Audio267409_playlist.json");
        Audio267409_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not live, and for a ringtone that the device has a phone. Each failed check shows a
     * long toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the ringtone type.
     */
    private void setAsRingtone(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.kind.isLive()) {
                        Toast.makeText(this,
                                getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Without phone service, only TYPE_RINGTONE is refused; notification and
                        // alarm sounds still go ahead.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast
                            .makeText(
                                    this,
                                    com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.Audio267409_activity_title);

        ViewStub mcView =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.music_controls);
        if (mcView != null) {
            mcView.setLayoutResource(com.Syrefen.Denak.Ayam.Hutan.Offline.R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id given in its layout instead of taking the
            // stub's id.
            mcView.setInflatedId(View.NO_ID);
            View inflated = mcView.inflate();
            // When nothing was inflated, hide the ViewStub so it takes up no space.
            if (inflated == null) {
                mcView.setVisibility(View.GONE);
            }
        }
        // Set up the music control buttons
        if (playButton == null) {
            playButton =
                    findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                    findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorButton =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorButton =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // The recycler is assumed to exist in the layout; it is used without a null check.
        playlistView = findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // -1 means the label resource has not been looked up yet.
        if (labelRes == -1) {
            labelRes = LabelUtils.getLabelRes(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open info dialog both count as track info pending, which
            // changes the saved-file age passed below.
            trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown before the service connects.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }


        // Only a start without saved state may auto-play track 0.
        freshStart = savedInstanceState == null;
        // When the manager is idle, this activity decides the source itself. When the manager is
        // busy, no new request is sent, and the result arrives later through the receiver
        // registered in onStart.
        if (!Audio267409_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_types, com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // The saved file is accepted up to one day old. While a track-info dialog is being
                // restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(null, null);
                // The same id is built in expandPlaylist, so both paths produce playlists with one
                // id.
                builder.id = "Audio267409/playlist_" + 750088 + "_" + 697570 + "_" + 267409;
                Playlist.PlaylistBuilder filledBuilder =
                        builder.fromResources(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_files, com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_titles, com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_descriptions, com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_types);
                // The modes come from preferences, so a restart keeps the user's choice.
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                // If the service is not connected yet, the fresh-start check in
                // refreshPlaylistAdapter is skipped and onServiceConnected performs it instead.
                refreshPlaylistAdapter();
            }
        } else {
            // On a restore, the saved refreshPending and playlistExpandable values are kept; only
            // a new start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_types, com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_files);
                refreshPending = playlistExpandable;
            }
            // An expansion still running shows its progress again.
            if (Audio267409_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        LinearLayout adLayout =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.contentAdLayout);
        // Attaches ads to the content ad layout.
        AdHelper.attach(this, adLayout);
        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyThemeColors to read the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) also interrupts a lookup that is running, and clearing the field stops
        // later code from acting on it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Cleared so any callback arriving after destruction finds no service.
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state on every pause.
        savePlaybackState();
        retainingConfig = false;
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is fully visible because
        // findFirstCompletelyVisibleItemPosition returned -1. It also stores the playlist's state
        // name and current index in this activity's own preferences. refreshPlaylistAdapter reads
        // listIndex back. commit writes at once.
        int adapterPosition;
        if (layoutManager != null) {
            adapterPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (adapterPosition == -1) adapterPosition = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", adapterPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. EXPANDED starts a new expansion, and
        // SAVED reloads the file if it is at most one day old; any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio267409_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        // The keys must match those onCreate reads, including "LastBad7Html" exactly as written.
        if (pendingTrackInfoItem != null) {
            save.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        save.putString("LastBad7Html", lastBadHtml);
        save.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from the dialog and saved only while it is shown.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                save.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        save.putString("TrackInfoTitle", trackInfoTitle);
        save.putString("TrackInfoAlbum", trackInfoAlbum);
        save.putString("TrackInfoArtist", trackInfoArtist);
        save.putString("TrackInfoYear", trackInfoYear);
        save.putString("TrackInfoShoutcast", trackInfoShoutcast);
        save.putString("TrackInfoDescription", trackInfoDescription);
        save.putBoolean("StartProgressWhenActionReady", progressPending);
        save.putBoolean("NeedRefreshAction", refreshPending);
        save.putBoolean("PlaylistIsExpandable", playlistExpandable);
        save.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is re-read on each start, so a change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayMode(this);

        // One bind per start: playTrackAt may already have requested it, and onStop resets both
        // flags.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent intent =
                    new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START", null,
                            this, AudioService.class);
            // Player type 0 goes with the START action.
            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when the field is null, so a repeated
        // onStart does not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter =
                    new IntentFilter(
                            "com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.ERROR");
            // The DEFAULT category is added to every filter, so broadcasts carrying it still
            // match.
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter(
                            "com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter(
                            "com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Runs last, so the bar reflects a service reference kept from earlier, before a new
        // connection arrives.
        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int hue, int index) {
        if (hue != -1) {
            toolbarColor = hue;
            LinearLayout musicControls =
                    findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(index);
    }

    private void applyThemeColors(int themeId) {
        // -1 reads the colour from the toolbar theme attribute; any other value is used directly
        // as the colour. The inactive colour starts equal to the active one and is derived from
        // the theme when the theme exists.
        if (themeId == -1) {
            int themeRef =
                    ThemeUtils.getAttrResourceId(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.attr.toolbar_theme);
            if (themeRef != 0) {
                activeColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, themeRef));
            }
        } else {
            activeColor = themeId;
        }

        // Without a toolbar theme, shuffle and repeat are tinted the same as every other control.
        inactiveColor = activeColor;
        int toolbarThemeRef =
                ThemeUtils.getAttrResourceId(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.attr.toolbar_theme);
        if (toolbarThemeRef != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarThemeRef), activeColor);
        }

        ImageView mcPlay = findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.play);
        if (mcPlay != null) {
            mcPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView mcPause = findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.pause);
        if (mcPause != null) {
            mcPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView mcStatus = findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.track_title);
        if (mcStatus != null) {
            mcStatus.setTextColor(activeColor);
        }

        TextView mcCurrentTime =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.time_current);
        if (mcCurrentTime != null) {
            mcCurrentTime.setTextColor(activeColor);
        }

        ImageView mcPrev = findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.prev);
        if (mcPrev != null) {
            mcPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView mcNext = findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.next);
        if (mcNext != null) {
            mcNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView mcShuffle =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.indicator_shuffle);
        if (mcShuffle != null) {
            // Shuffle and repeat start inactive; updateShuffleIndicator and updateRepeatIndicator
            // recolour them to match the modes.
            mcShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView mcRepeat =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.indicator_repeat);
        if (mcRepeat != null) {
            mcRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView mcTotalTime =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.time_total);
        if (mcTotalTime != null) {
            mcTotalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        // Routes the click by view id; an id not listed here is ignored.
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or 0
                    // without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.pause) {
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.stop) {
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.prev) {
                // While the service plays this playlist, Previous asks it to rewind. Otherwise
                // only the on-screen selection moves back, and nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    intent =
                            new Intent(audioService.getRewindAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.next) {
                // While the service plays this playlist, Next asks it to skip. Otherwise the
                // on-screen selection advances as a manual step, and nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    intent =
                            new Intent(audioService.getSkipAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            int index = position;
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info (group 6) is offered only for a row that has an item.
                    menu.add(6, index, Menu.NONE, com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone, the same condition setAsRingtone checks.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, index, Menu.NONE, com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, index, Menu.NONE, com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, Menu.NONE, com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, Menu.NONE, com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;
        // The item id is the playlist row; -1 goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // Each of the ringtone, notification and alarm groups first needs permission
                    // to write system settings, then storage permission. Without write permission,
                    // the settings screen is requested and the action resumes in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // We have check for storage permission here and
                            // call setAsRingtone, if we had it.
                            setAsRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsThen(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // We have check for storage permission here and
                            // call setAsRingtone, if we had it.
                            setAsRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsThen(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // We have check for storage permission here and
                            // call setAsRingtone, if we had it.
                            setAsRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsThen(3, index);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable track that is not live, with auto-play
                // on and off respectively. They go through the bound cache service, or through a
                // DOWNLOAD intent when it is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.kind.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    intent =
                                            new Intent(
                                                    "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.kind.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    intent =
                                            new Intent(
                                                    "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deleting goes through the bound cache service, or through a DELETE intent when
                // it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                intent =
                                        new Intent(
                                                "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 4:
                    // Sharing sends plain text built by formatNowPlaying, falling back to the app
                    // label when that text is empty. With sharing disabled, nothing starts.
                    intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = formatNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.listening_to,
                                            LabelUtils.getLabel(this, labelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(
                                        this,
                                        com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast
                                    .makeText(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.kind.isLive();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the chosen row is the service's
                    // current track on this same playlist.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentTrack(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intent =
                                        new Intent(
                                                audioService.getPauseAction(),
                                                null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentTrack(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intent =
                                        new Intent(
                                                audioService.getStopAction(),
                                                null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean trackChanged = false;
                        // On the current track, the player seeks to 0 and the saved progress is
                        // reset. On any other row, only the cached progress is reset, which needs
                        // the cache service. The list is redrawn only when something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            trackChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            trackChanged = true;
                        }
                        if (trackChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean done = false;

        // This item always answers with the no-current-track toast.
        if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.goto_current_track) {
            Toast.makeText(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.no_current_track, Toast.LENGTH_LONG).show();
            done = true;
        } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.refresh) {
            // The scroll position is saved before the list is rebuilt.
            savePlaybackState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            done = true;
        } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }
            done = true;
        } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.shuffle_mode_on) {
            // done stays false for the shuffle items, so after the mode is set the base class also
            // receives the selection.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.repeat_mode_off) {
            // The repeat items count as handled only when a playlist exists; without one the mode
            // is not changed.
            done = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                done = true;
            }
        } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.repeat_mode_single) {
            done = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                done = true;
            }
        } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.repeat_mode_all) {
            done = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                done = true;
            }
        } else if (id == com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.share) {
            String nowPlaying = "";
            // With a prepared service, the text is built from its track title, unless that title
            // is the no-track string, plus the uri when the item shows it. Otherwise it comes from
            // the playlist's current item. An empty result becomes "listening to" plus the app
            // label.
            if (audioService != null && audioService.isPrepared()) {
                String track = audioService.getTrackTitle();
                if (track != null && track.length() > 0
                        && !track.equals(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.no_track))) {
                    nowPlaying = getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.listening_to, track);
                }
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null && ai.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + ai.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.listening_to,
                        LabelUtils.getLabel(this, labelRes));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            done = true;
        }

        if (done) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item =
                menu.findItem(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.shuffle_mode);
        SubMenu subMenu = null;
        MenuItem subItem = null;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                subItem =
                        subMenu
                                .findItem(
                                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.shuffle_mode_off
                                                : com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item =
                menu.findItem(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.repeat_mode);
        subMenu = null;
        subItem = null;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int item_id = -1;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // An unknown repeat mode falls through to the OFF entry.
                    default:
                    case OFF:
                        item_id = com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        item_id = com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item_id = com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.repeat_mode_all;
                        break;
                }
                subItem = subMenu.findItem(item_id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, we'll set as ringtone.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, we'll set as notification sound.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, we'll set as alarm sound.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Applies the mode to the service and the shown playlist, updates the indicator, and stores
     * the mode name under REPEAT_MODE, where getRepeatMode reads it. A null or empty toast text
     * shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio267409_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // A bind still pending, or one whose service disconnected, is released too.
        if (serviceBound || serviceStartRequested) {
            // A bind issued by playTrackAt or onStart is released here.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the views are looked up again after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    private void hideRefreshItem() {
        // Collapses the progress view if it is shown and always drops a deferred request.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressPending = false;
    }

    private void setTrackTitle(String title) {
        // Stored first, so the text is saved even before the title view exists.
        statusText = title;
        if (titleView == null) {
            titleView =
                    findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView =
                    findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView =
                    findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only while playing this
        // activity's playlist; in every other case, including playback of another playlist, Play
        // shows.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton =
                    findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton =
                    findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String toastText) {
        // Empty or null text is ignored; otherwise the single reused Toast shows the new text
        // briefly.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.title_text);
                if (trackTitle != null) {
                    // An empty title falls back to the no-title string instead of being hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle.setText(trackInfoTitle);
                    } else {
                        trackTitle.setText(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.track_has_no_title));
                    }
                }

                View artistHeading =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.artist_line);
                TextView trackArtist =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackArtist != null) {
                        trackArtist.setText(trackInfoArtist);
                        trackArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (trackArtist != null) {
                        trackArtist.setVisibility(View.GONE);
                    }
                }

                View trackAlbumHeading =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.album_heading);
                View trackAlbumLine =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.album_line);
                TextView trackAlbum =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbum != null) {
                        trackAlbum.setText(trackInfoAlbum);
                        trackAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackAlbum != null) {
                        trackAlbum.setVisibility(View.GONE);
                    }
                }

                View trackYearHeading =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.year_heading);
                View trackYearLine =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.year_line);
                TextView trackYear =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackYear != null) {
                        trackYear.setText(trackInfoYear);
                        trackYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.GONE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.GONE);
                    }
                    if (trackYear != null) {
                        trackYear.setVisibility(View.GONE);
                    }
                }

                View stationHeading =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.shoutcast_heading);
                View stationLine =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.shoutcast_line);
                TextView trackStation =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (stationHeading != null) {
                        stationHeading.setVisibility(View.VISIBLE);
                    }
                    if (stationLine != null) {
                        stationLine.setVisibility(View.VISIBLE);
                    }
                    if (trackStation != null) {
                        trackStation.setText(trackInfoShoutcast);
                        trackStation.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (stationHeading != null) {
                        stationHeading.setVisibility(View.GONE);
                    }
                    if (stationLine != null) {
                        stationLine.setVisibility(View.GONE);
                    }
                    if (trackStation != null) {
                        trackStation.setVisibility(View.GONE);
                    }
                }

                View trackDescriptionsHeading =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.description_heading);
                View trackDescriptionsLine =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.description_line);
                final TextView trackDescriptions =
                        trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackDescriptionsHeading != null) {
                        trackDescriptionsHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionsLine != null) {
                        trackDescriptionsLine.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptions != null) {
                        trackDescriptions.setText(trackInfoDescription);
                        trackDescriptions.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                trackInfoView.findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the current pass, once the new
                            // description text has been set.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackDescriptionsHeading != null) {
                        trackDescriptionsHeading.setVisibility(View.GONE);
                    }
                    if (trackDescriptionsLine != null) {
                        trackDescriptionsLine.setVisibility(View.GONE);
                    }
                    if (trackDescriptions != null) {
                        trackDescriptions.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams use CacheLookupTask unless the uri equals lastBadHtml; in that case
                // the dialog opens at once with an empty result.
                if (item.kind.isLive()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoLoadCallback listener =
                                new TrackInfoLoadCallback(this, item);
                        CacheLookupTask lookupTask =
                                new CacheLookupTask(listener);
                        trackInfoTask = lookupTask;
                        lookupTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    ShowTrackInfoCallback listener =
                            new ShowTrackInfoCallback(this, item);
                    // Assets are opened from the playlist folder when one is set. Example: folder
                    // "music" and uri "a.mp3" → "music/a.mp3".
                    if (item.isAsset()) {
                        AssetDescriptorTask assetTask =
                                new AssetDescriptorTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd =
                                    getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio267409_ShowTrackWithoutInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are looked up by RemoteInfoTask
                        // with their uri.
                        RemoteInfoTask remoteTask =
                                new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio267409_TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; true otherwise.
     */
    private boolean differsFromLastBadHtml(String html) {
        boolean isDiffer = true;
        if (html == null || html.equals(lastBadHtml)) {
            isDiffer = false;
        }
        return isDiffer;
    }

    void showTrackInfo(final AudioItem item, final LookupResult result) {
        // The lookup state is cleared right away. The dialog swap runs on the handler, so removing
        // dialog 3 and showing dialog 2 happen in that order.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // An empty result shows only the item title and no station block. Otherwise
                    // the result title is added after two line separators, followed by lines for
                    // online status, current and unique listeners, peak and maximum listeners, and
                    // bitrate.
                    if (result == null || result == LookupResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String delimiter =
                                System.getProperty("line.separator");
                        String result_title = result.getTitle();
                        if (result_title.length() > 0) {
                            trackInfoTitle =
                                    item.title + delimiter + delimiter +
                                            result_title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();

                        if (result.status != 0) {
                            builder.append(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string
                                    .metadata_status_online));
                        } else {
                            builder.append(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string
                                    .metadata_status_offline));
                        }
                        builder.append(delimiter);

                        builder.append(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string
                                        .metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        builder.append(delimiter);
                        builder.append(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string
                                        .metadata_peak_listeners, result.peakListeners));
                        builder.append(delimiter);
                        builder.append(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.metadata_max_listeners,
                                result.maxListeners));
                        builder.append(delimiter);
                        builder.append(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.metadata_bitrate,
                                result.bitrate));

                        trackInfoShoutcast = builder.toString();
                    }
                    // Artist, album and year are always cleared, so the dialog shows only title,
                    // station block and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sends LOAD with the shared playlist file name and the maximum age allowed for the saved
     * file; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.action.LOAD",
                        null, this, Audio267409_PlaylistManager.class);

        String saveFileName = "Audio267409_playlist.json";

        intent.putExtra(
                "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME",
                saveFileName);
        intent.putExtra(
                "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used for the intent, unlike the other manager intents.
        Intent intent =
                new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267409.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio267409_PlaylistManager.class);

        // The manager is first seeded with an empty playlist carrying this screen's id, modes and
        // owner class. The expansion is then requested from the four resource arrays, with saving
        // afterwards, and refresh progress is shown.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, null);
        builder.id = "Audio267409/playlist_" + 750088 + "_" + 697570 + "_" + 267409;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio267409_PlaylistManager.setCurrentPlaylist(builder.build());

        String saveFileName = "Audio267409_playlist.json";

        intent.putExtra(
                "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID",
                com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_files);
        intent.putExtra(
                "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID",
                com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_titles);
        intent.putExtra(
                "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_descriptions);
        intent.putExtra(
                "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.Syrefen.Denak.Ayam.Hutan.Offline.R.array.Audio267409_track_types);
        intent.putExtra(
                "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME",
                saveFileName);
        intent.putExtra(
                "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                , true);

        startService(intent);
        showRefreshItem();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            // Dialog 3 is an indeterminate wait. Cancelling it cancels the running lookup, clears
            // its state and removes the dialog, so the next showDialog(3) builds it fresh.
            case 3:
                ProgressDialog waitingDialog =
                        new ProgressDialog(this);
                dialog = waitingDialog;
                waitingDialog.setMessage(getString(com.Syrefen.Denak.Ayam.Hutan.Offline.R.string.getting_track_info));
                waitingDialog.setIndeterminate(true);
                waitingDialog
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (trackInfoTask != null) {
                                            trackInfoTask.cancel(true);
                                            trackInfoTask = null;
                                            pendingTrackInfoItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                });
                break;
            // Dialog 2 inflates a new info view and keeps it in trackInfoView for onPrepareDialog.
            // OK and cancel both clear showingTrackInfo, so a closed dialog is not restored after
            // recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.Syrefen.Denak.Ayam.Hutan.Offline.R.layout.audio_track_info,
                        null);
                android.app.AlertDialog.Builder
                        builder = new android.app.AlertDialog.Builder(this);

                dialog =
                        builder.setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private boolean hasPhoneService() {
        // A missing telephony service or PHONE_TYPE_NONE both count as no phone.
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneService = true;
        if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Shuffling reorders the shown playlist when SHUFFLE is chosen; SEQUENTIAL only records
        // the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist ap = null;
        if (audioService != null) {
            ap = audioService.getPlaylist();
        }
        if (ap != null) {
            ap.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service adopted this very Playlist object on connect, the shuffle above
                // has already reordered it. hasSameTracks then holds and it is not shuffled twice.
                // Only a service list whose order differs from ours gets its own shuffle.
                boolean alreadyShuffled = playlist != null ? ap.hasSameTracks(playlist) : false;
                if (!alreadyShuffled) {
                    ap.shuffle();
                }
            }
        }

        // The mode name is stored under PLAYLIST_MODE, where getShuffleMode reads it back.
        updateShuffleIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void refreshPlaylistAdapter() {
        if (playlistView != null) {
            // The adapter is created once; later calls swap in the current playlist.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.Syrefen.Denak.Ayam.Hutan.Offline.R.layout.audio_list_row_audio267409));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // Restore the playlist's scroll position.
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The row saved by savePlaybackState is restored, or the top row when none was
                // saved.
                int listIndex =
                        prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The same fresh-start check as in onServiceConnected, run here when the service
            // connected first.
            if (freshStart && playlist != null && audioService != null) {
                boolean onCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                        && !onCurrentPlaylist) {
                    playTrackAt(0);
                }
                freshStart = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name, defaulting to SEQUENTIAL, is parsed with valueOf, so a name that is not
        // a ShuffleMode constant throws. The playlist, service and SEQUENTIAL fallbacks apply only
        // when no preferences object is returned.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Works like getShuffleMode, with REPEAT_MODE and a default of OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SEQUENTIAL and any unknown mode set the shuffle icon with the inactive tint. SHUFFLE
            // only changes the tint and keeps the icon already shown.
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.Syrefen.Denak.Ayam.Hutan.Offline.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                findViewById(com.Syrefen.Denak.Ayam.Hutan.Offline.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK gets the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat
            // icon and differ only by tint, active for ALL_TRACKS and inactive for OFF.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.Syrefen.Denak.Ayam.Hutan.Offline.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.Syrefen.Denak.Ayam.Hutan.Offline.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.Syrefen.Denak.Ayam.Hutan.Offline.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, com.Syrefen.Denak.Ayam.Hutan.Offline.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.Syrefen.Denak.Ayam.Hutan.Offline.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void setContentView() {
        // This layout must hold the controls stub, recycler, ad layout and control ids that
        // onCreate and applyThemeColors look up.
        setContentView(com.Syrefen.Denak.Ayam.Hutan.Offline.R.layout.audio_main);
    }
}
