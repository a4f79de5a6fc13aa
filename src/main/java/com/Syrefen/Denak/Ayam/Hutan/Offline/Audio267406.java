/*
 * Drives a playlist screen for audio. It lists tracks in a RecyclerView, shows transport controls,
 * a seek bar and shuffle and repeat indicators, and sends play, pause, stop, skip and rewind
 * commands to a bound AudioService as Intents. The track list is either built straight from
 * resource arrays or loaded and expanded by a separate playlist manager service, which answers
 * through broadcasts; new lists are then reconciled with the service's list so a track already
 * playing keeps its place. The activity, the service connection and the broadcast receivers share
 * the playlist field and the audioService reference, while shuffle and repeat modes live in shared
 * preferences and are read back on demand. onStart binds the service and registers the receivers
 * and onStop undoes both, so broadcast-driven UI updates arrive only between those calls.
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

/**
 * The activity is its own click listener for the control buttons. refreshList also passes it to
 * PlaylistAdapter as the row-click and context-menu callback object, so row clicks and row context
 * menus land in onItemClick, buildContextMenu and onContextItemSelected below.
 */
public class Audio267406 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
    private static boolean sEnabled = true;
    /**
     * Shared theme checker that isParentReachable queries with the "material" key.
     */
    private static AndromoActivity.ThemeChecker sThemeHelper = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Playback service instance taken from the binder in playerConnection. It is null until the
     * first connection and again after onDestroy, which is why nearly every use is guarded. A
     * disconnect does not clear it, so boundToService is the flag that tells whether the binding
     * is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service reference, filled by cacheConnection. CacheSyncTask, isCachedFileOnDisk and
     * the download, delete and progress menu actions each fall back or skip when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference, so a
     * stopped activity does not redraw from its result.
     */
    private CacheSyncTask cacheTask;
    private View infoDialogView;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. It is captured in
     * onSaveInstanceState while the dialog shows, reset to 0 for each new lookup, and applied
     * after layout in onPrepareDialog.
     */
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, and the task fetching it. Both are set in onPrepareDialog
     * and cleared by showTrackInfoLater or by cancelling the progress dialog; pendingTrack
     * survives recreation through the "GettingTrackInfo" state key.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Uri compared in isDifferentFromLastHtml; a live stream whose uri equals it skips the network
     * lookup. It is volatile, so a write from any thread is seen by later reads, and it is kept
     * across recreation.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. refreshList and onServiceConnected both
     * check it, and the first of them to find both a playlist and a service may start track 0 and
     * then clears it, so autoplay is tried at most once.
     */
    private boolean initialLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request that showRefreshing received before the options menu existed.
     * onCreateOptionsMenu starts the progress once it finds the refresh item, and the flag is
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be on screen. Its OK and cancel handlers
     * clear it, and it is saved across recreation, where onCreate also uses it to choose a zero
     * max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's copy it may be the
     * very object the service plays; otherwise it is a separate object that isSameAs compares
     * against the service's list.
     */
    private Playlist playlist;
    private ServiceConnection cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Label resource id, -1 until onCreate fills it from LabelUtils. Share texts fall back to that
     * label when no track title is available.
     */
    int labelRes = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) waiting on a permission, with the
     * playlist position in pendingPermissionPosition. Both are -1 when nothing is pending and are
     * always set or cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. Both start as the same literal and are replaced by
     * applyToolbarColors, first from onCreate and again when the toolbar swatch is ready.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * boundToService is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested marks a bindService call that has not been undone yet, so onStart does not
     * bind twice and onStop unbinds even if the connection never completed.
     */
    private boolean boundToService = false;
    private boolean bindRequested = false;
    /**
     * Switches for the row context menu. buildContextMenu omits a disabled entry, and
     * onContextItemSelected consumes a disabled group without acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share item is pinned to the action bar or removed from the options menu.
     */
    private boolean shareActionVisible = true;
    /**
     * Next visibility the blink runnable will apply to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * The handler is created while the activity is constructed, so runnables posted to it run on
     * the main thread. showTrackInfoLater and the track-info error path use it to update the
     * dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection for the AudioService bind issued in onStart or playTrackAt. Once connected, it
     * reconciles the two playlists, may start the first track on a fresh launch, and refreshes the
     * seek bar and the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object itself, so the calls below go
            // straight to the service instead of through Intents.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            boundToService = true;
            // Runs before the playlists are reconciled, so it shows whether the service's list is
            // already equivalent to this screen's list.
            updateSeekBar();

            // A paused service is shown by blinking the elapsed-time text, the same as the Paused
            // case in AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // If the AudioService already has a playlist, check whether
            // it's different from our playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's object, so both sides share one current index and one state; the
                    // adapter is switched to that object as well.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service holds an equivalent playlist; use it.
                        playlist = servicePlaylist;
                        // Both branches reset startPosition to 0 and turn auto-play off on the
                        // service before any play command is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Give the service our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // On a fresh start, playback begins at track 0 once both the playlist and the
                // service are available, and only when the service is stopped or paused on
                // another list. refreshList does the same, so whichever runs first with both
                // ready clears initialLoad.
                if (initialLoad) {
                    // This is the first time we're loading this activity.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        // Example: on a fresh launch with the service stopped, track 0 starts. If
                        // the service is paused on the same list, nothing starts and the paused
                        // track stays where it is.
                        playTrackAt(0);
                    }
                    // Cleared even when nothing was started, so a later refreshList will not
                    // autoplay.
                    initialLoad = false;
                }
            }

            // Update shuffle and repeat mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes. audioService still points at the old instance, so null checks on
        // it keep passing until onDestroy.
        public final void onServiceDisconnected(ComponentName componentName) {
            boundToService = false;
        }
    };

    /**
     * Connection for the cache service. On connect it stores the instance and asks it to queue a
     * save to "Audio267406_cache.dat"; on disconnect it clears the flag and cacheSession but
     * leaves cacheService set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.queueSave("Audio267406_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Blink timer for a paused track. Each run applies blinkVisible and then flips it, so starting
     * from false the first run hides the elapsed time and the next run shows it; stopBlinking
     * forces the text visible again.
     */
    private BlinkHelper blinkController = new BlinkHelper(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ticks the seek bar once a second. Each run reads the position from the service and reposts
     * itself only while the service reports playing, so pausing or stopping ends the loop;
     * updateSeekBar is what starts it.
     */
    private Runnable seekUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    // Builds the "listening to" share text for a track.
    private String buildTitle(AudioItem track) {
        // The title starts empty, so a null track yields the listening_to text around an empty
        // title.
        String title = "";

        if (track != null) {
            title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String genre = track.genre;
                String year = track.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveGenre = (genre != null && genre.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parts that are present go inside parentheses, joined with ", " in album,
                // genre, year order. Example: title "Song", album "Live", no genre and year "1999"
                // give "Song (Live, 1999)"; with only a genre "Jazz" the result is "Song (Jazz)".
                if (haveAlbum || haveGenre || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveGenre) {
                            title += ", " + genre;
                            if (haveYear)
                                title += ", " + year;
                        } else if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveGenre) {
                        title += genre;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Items that show their URL get the uri appended after a single space.
                if (track.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                title = track.uri;
            } else {
                title = "";
            }
        }

        // The assembled text is substituted into the listening_to format string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of the sound-setting chain, reached once write-settings access is confirmed. The
     * pending type and position are stored first because the answer may arrive later in
     * onRequestPermissionsResult. The type doubles as the permission request code, so codes 1, 2
     * and 3 map back to ringtone, notification and alarm there.
     */
    private void requestRingtonePermission(final int requestType, final int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog explains the request
            // first. Only its positive button issues the request; any other button or a cancel
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio267406.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No rationale is needed, so the permission is asked for at once, with the sound
                // type as the request code.
                ActivityCompat.requestPermissions(Audio267406.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestType);
            }
        } else {
            // The permission is already granted; set the sound right away.
            switch (requestType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the pending permission now, since we're not
            // waiting for a callback.
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAge through as
     * the allowed age. onCreate passes one day (86,400,000 ms) or 0, and onRestart passes one day.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PLAYLIST_NOT_LOADED makes this activity expand the list from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.action.LOAD", null, this,
                           Audio267406_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME",
                        "Audio267406_playlist.json");
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields that onPrepareDialog shows in dialog 2. The lookup counts as
     * empty when result is null or is the very object LookupResult.empty() returns, since the test
     * is by reference. Example: item title "Station A" with result title "Show B" gives the two
     * joined by a blank line. A result.status of 0 picks the offline string; any other value picks
     * the online one.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        if (result != null && result != LookupResult.empty()) {
            final String newline = System.getProperty("line.separator");
            if (result.getTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline +
                                    result.getTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = ((result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                        + newline +
                                getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                          result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                          result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                          result.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on every call, so dialog 2 hides those sections. The
        // description comes from the item, not from the lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Takes a lookup outcome; onPrepareDialog calls it with LookupResult.empty() for a stream
     * matching lastBadHtml. It clears the pending track and task at once, then posts the dialog
     * swap to the main-thread handler. The posted work removes progress dialog 3, fills the
     * fields, scrolls back to the top, marks the info as showing and shows dialog 2.
     */
    void showTrackInfoLater(final AudioItem item,
                                      final LookupResult result) {
        pendingTask = null;
        pendingTrack = null;

        if (handler == null)
            return;

        // Update the dialogs on the UI thread.
        handler.post(new Runnable() {
            public final void run() {
                removeDialog(3);
                showTrackInfo(item, result);
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentFromLastHtml(item.uri);
            }
        });
    }

    // Makes the service's playlist match the given one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called after playlist has already been replaced by newPlaylist. A service playlist that
        // neither matches nor isSameAs the new list belongs to something else and is left alone.
        // In every other case the service receives newPlaylist, with its start position reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For an equivalent but not matching service list, the current track is
                    // carried over. The service's own index is kept when the item at that index is
                    // still the service's current item. Otherwise that item is searched for in
                    // newPlaylist, first as an item and then by uri. Example: if the current item
                    // now sits third in newPlaylist, index 2 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one that is not valid in newPlaylist, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list, so savePosition later
                // stores the state the service had.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Updates the indicator to reflect the current shuffle mode.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sets the shuffle mode and stores it in the preferences.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Switching to SHUFFLE reorders the activity's list at once; the indicator, the stored
        // preference and the optional toast follow below.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's list is reshuffled only when hasSameTracks says it differs from the
            // activity's list, which was already shuffled above. Otherwise only its mode flag
            // changes.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentTracks = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameTracks(playlist))
                        differentTracks = false;
                }

                if (differentTracks)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by enum name under PLAYLIST_MODE in the preferences file that
        // getShuffleMode reads, and commit writes it synchronously before the toast.
        SharedPreferences prefs =
                    getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                                 mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Updates the indicator to reflect the current repeat mode.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS use the active tint, with the repeat-one and repeat icons
        // respectively. OFF and any other value use the repeat icon with the inactive tint.
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case ONE_TRACK:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    image.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sets the repeat mode and stores it in the preferences.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The repeat mode goes to the service first and then to the activity's list, so both agree
        // even when they are separate objects. It is then shown, stored under REPEAT_MODE for
        // getRepeatMode, and announced when message is non-empty.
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
                editor.putString("REPEAT_MODE",
                                 mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @SuppressWarnings("deprecation")
    private void showConfirmDialog(String message,
                                     DialogInterface.OnClickListener
                                         clickListener,
                                     DialogInterface.OnCancelListener
                                         cancelListener) {
        // One click listener serves both buttons, and callers tell them apart by the which
        // argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). A back-press cancel goes to
        // cancelListener instead.
        android.app.AlertDialog.Builder builder;
        builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean visible) {
        // Exactly one of play and pause is shown. Pause appears only when visible is true and the
        // service holds this screen's list; for example, a Playing broadcast passes true and a
        // Paused one passes false. The views are looked up only while their fields are still null.
        boolean showPauseButton = (visible && isPlayingCurrentPlaylist());

        // Update the play button.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else
                playButton.setVisibility(View.VISIBLE);
        }

        // Update the pause button.
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileOnDisk(String uri) {
        // True when the cache service is bound and a file exists at the path it maps this uri to.
        // A null or empty uri gives false without calling the service.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    private boolean isDifferentFromLastHtml(String uri) {
        // Returns false for a null uri or one equal to lastBadHtml, and true otherwise.
        // onPrepareDialog uses a false result to skip the live-stream lookup and show an empty
        // result.
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    private void requestWriteSettingsPermission(final int requestType, final int position) {
        // First step of the sound-setting chain on devices that require write-settings access. The
        // pending type and position are stored, then a confirm dialog offers the system
        // write-settings screen for this package. Request code 50 brings the answer to
        // onActivityResult, which moves on to requestRingtonePermission; declining or cancelling
        // clears the pending pair.
        pendingPermissionRequest = requestType;
        pendingPermissionPosition = position;

        String message = this.getString(
                    R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent (
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:com.Syrefen.Denak.Ayam.Hutan.Offline"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    private void showToast(String message) {
        // One Toast object is created on first use and reused, with its text replaced each time;
        // null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio267406.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int newColor) {
        // newColor -1 means no color was supplied. The active tint then comes from the toolbar
        // theme when one is declared and otherwise keeps its current value. onCreate passes -1;
        // onToolbarSwatchReady passes the swatch foreground.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                android.content.res.Resources.Theme toolbarTextStyle;
                toolbarTextStyle = ThemeUtils.getTheme(this, toolbarTheme);
                this.activeIconColor = ThemeUtils.getColorFromTheme(toolbarTextStyle);
            }
        } else {
            this.activeIconColor = newColor;
        }

        // The inactive tint defaults to the active one and is derived from it through the toolbar
        // theme when that theme exists. Below, the shuffle and repeat indicators get the inactive
        // tint and all other controls get the active tint.
        this.inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            android.content.res.Resources.Theme toolbarTextStyle;
            toolbarTextStyle = ThemeUtils.getTheme(this, toolbarTheme);
            this.inactiveIconColor = ThemeUtils.getInactiveColor(toolbarTextStyle, activeIconColor);
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Analytics labels: the activity's title string and the fixed type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio267406_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other
        // position starts playback at that row.
        if (position >= 0) {
                // Play the selected track.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setAsRingtone(int position, int type) {
        // Hands a track to SetRingtoneService for the given RingtoneManager type after several
        // checks: external storage is mounted, a playlist exists, the index is valid, the item is
        // not live, and telephony is present when the type is ringtone. Each failed check shows a
        // long toast instead. The service's answer arrives as the RINGTONE_SET or ERROR broadcast
        // registered in onStart.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.kind.isLive()) {
                        // Live streams can't be used as a sound.
                        Toast.makeText(Audio267406.this,
                        getString(R.string.unable_to_set_live_stream,
                                  getRingtoneTypeName(type)),
                                  Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without telephony can't set a ringtone.
                        Toast.makeText(Audio267406.this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type travel to the service
                        // as Intent extras.
                        Intent intent = new Intent(Audio267406.this, SetRingtoneService.class);
                        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio267406.this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio267406.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio267406.this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types used here to display strings. Any other value
        // throws IllegalArgumentException, so callers pass only those three.
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Handles the playlist manager's broadcasts while the activity is started. Load and expand
     * results replace the activity's playlist, reconcile it with the service and redraw the list.
     * A failed load starts an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service reference
                // is set and the service either has no playlist or holds a list equivalent to the
                // old one.
                boolean currentlyPlaying = ((audioService != null) &&
                                            ((audioService.getPlaylist() == null) ||
                                             audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read from preferences and re-applied, so a loaded file does not change
                // the user's shuffle or repeat choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist;
                newPlaylist = Audio267406_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written back through the manager.
                    savePlaylist();

                    if (currentlyPlaying) {
                        // Give the loaded playlist to the audio
                        // service, and reset the current track
                        // to the start.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Then the seek bar is refreshed, and blinking restarts when the service is
                    // paused on this list.
                    updateSeekBar();

                    // If we were blinking, continue blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, with two differences. Nothing is saved here,
                // because expandPlaylist asked the manager to save after expanding. The refresh
                // progress is hidden whether or not a playlist came back.
                boolean currentlyPlaying = ((audioService != null) &&
                                            ((audioService.getPlaylist() == null) ||
                                             audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist;
                newPlaylist = Audio267406_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentlyPlaying) {
                        // Give the loaded playlist to the audio
                        // service, and reset the current track
                        // to the start.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshing();
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the exact name of a PlaylistStatus constant, since
                // valueOf throws for any other string. Only ERROR_EXPANDING stops the refresh
                // progress.
                String statusName = intent.getStringExtra(
                                    "com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setCurrentTime(String text) {
        // Each of these setters finds its view once, caches it in the field, and skips the update
        // when the view is absent. onStop and playTrackAt null the title field so that it is
        // looked up again.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String title) {
        // The text is also recorded in statusText, which is saved across recreation and compared
        // with the no_track string by the service receiver.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void stopBlinking() {
        // Forces the time text visible, because blinking may have stopped while the text was
        // hidden. Nothing happens before currentTimeView has been found.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void resetSeekBar() {
        // Caches the seek bar view on first use. The time label goes to 0:00 even when the bar is
        // missing.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Brings the cache states of the playlist's items in line with playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a check.
         */
        Audio267406 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = AutoCacheSettings.isCacheEnabled();
                boolean precachingEnabled = AutoCacheSettings.isAutoDownloadEnabled();
                // With the playback service, each item's downloaded flag, queued download and
                // playing state are reconciled. Without it, only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // currentItemMatches only matters when playingPlaylist is true, because both
                    // places that read it also test that flag.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentItemMatches = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem ci = activity.cacheService.getItem(fromUri);
                                // A downloaded entry is marked not downloaded when caching is off
                                // or its file is gone. Example: with caching enabled but the file
                                // deleted, isCachedFileOnDisk returns false, so the flag is
                                // cleared and changed becomes true.
                                if (ci.downloaded && !(cachingEnabled && activity.isCachedFileOnDisk(fromUri))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not live is downloaded now. An entry still marked PLAYING or
                                // STREAMING is set to STOPPED when its list is not playing or it
                                // is not the service's current item.
                                if (precachingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !currentItemMatches)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service state; a service that is neither playing nor paused
                            // leaves it unchanged.
                            if (playingPlaylist && currentItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)
                                    && activity.cacheService.getItem(fromUri).downloaded
                                    && !(cachingEnabled && activity.isCachedFileOnDisk(fromUri))) {
                                activity.cacheService.setDownloaded(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared theme checker with the "material" key.
        return sThemeHelper.isReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the four resource arrays in the manager service. Before the
        // service starts, an empty list with this screen's id and current modes is set as the
        // manager's current playlist. The Intent carries the array resource ids and asks for a
        // save afterwards, and refresh progress shows until the PLAYLIST_EXPANDED or ERROR
        // broadcast arrives.
        Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio267406_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, null);
        builder.id = "Audio267406/playlist_750088_697570_267406";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio267406_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio267406_track_files);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio267406_track_titles);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio267406_track_descriptions);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio267406_track_types);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME",
                        "Audio267406_playlist.json");
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        showRefreshing();
    }

    private void refreshList() {
        // Binds the current playlist to the list view and does nothing before recyclerView exists.
        // The first call creates the adapter with this activity as its listeners, and later calls
        // swap the playlist. It then scrolls to the row that savePosition stored as listIndex, or
        // to row 0 when none was stored.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio267406);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A service paused on an equivalent list is left paused; only a stopped service, or one
        // paused on another list, makes track 0 start.
        if (initialLoad && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                // This is the first time we're loading this
                // activity; start playing the playlist.
                playTrackAt(0);
            }
            initialLoad = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Request code 50 belongs to the write-settings screen opened by
        // requestWriteSettingsPermission. If access was granted and a request is still pending,
        // the chain continues with the storage permission for the same type and position;
        // otherwise the pending pair is dropped. The base class sees every code, including 50.
        if (requestCode == 50) {
            // Returning from the write-settings screen.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                    pendingPermissionPosition != -1) {
                    requestRingtonePermission(
                            pendingPermissionRequest,
                            pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before API 23 (M) there is no runtime check for writing system settings, so access
        // counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int buttonId = view.getId();
        // Play hands this screen's playlist to the service and asks it to play the list's current
        // index, or index 0 when there is no playlist, with player type 0. Without a bound service
        // the tap does nothing.
        if (buttonId == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent =
                        new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TRACK_INDEX",
                                    playlist != null ?
                                    playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE",
                                    0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
        } else if (buttonId == R.id.pause) {

                // Pause and stop are plain service actions and also need the service reference.
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // Previous and next go through the service only when it holds this list. Otherwise
            // they just move this list's selection and redraw the rows, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null,
                                            this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The user isn't playing this playlist. Just move
                // to the previous item.
                playlist.previous();

                // Update the adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        Audio267406.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The user isn't playing this playlist. Just advance
                // to the next item.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Update the adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio267406.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Update the shuffle mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Update the repeat mode.
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores saved fields,
     * then decides where the playlist comes from. An expandable list is loaded by the manager and
     * a plain one is built from resources here. While the manager is busy, the activity waits for
     * its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set up the base class.
        super.onCreate(savedInstanceState);

        // Set the activity title.
        setToolbarTitle(R.string.Audio267406_activity_title);

        // The controls live in a ViewStub. Passing NO_ID as the inflated id keeps the id of the
        // inflated layout's own root. If inflation yields nothing, the stub is hidden.
        ViewStub controls =
            findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);

            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The six control buttons route to onClick; any missing view is skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

/* Set up the playlist. */

recyclerView = findViewById(R.id.recycler);
// The list has a fixed size and a vertical LinearLayoutManager, which savePosition and refreshList
// use to store and restore the first visible row.
recyclerView.setHasFixedSize(true);
layoutManager = new LinearLayoutManager(this);
recyclerView.setLayoutManager(layoutManager);
if (labelRes == -1)
    labelRes = LabelUtils.getLabelRes(this);

        // Restore the saved instance state.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean(
                "ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending track-info lookup counts as showing track info.
            gettingTrackInfo = pendingTrack != null ? true : showingTrackInfo;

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
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // First time we've run this activity.
        initialLoad = savedInstanceState == null;

        boolean pending =
            Audio267406_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is not busy, the activity starts its own load. isExpandable decides,
        // from the track types and files, whether the list needs expansion.
        if (!pending) {
            // See if this playlist uses files that we can expand.
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio267406_track_types,
                                   R.array.Audio267406_track_files);
            if (playlistExpandable) {
                // Show the refresh action, so users can manually
                // refresh it.
                needRefreshAction = true;

                // Load the playlist; it is expanded again when it is
                // older than one day.
                long maxAge;
                // A restored track-info dialog passes 0 instead.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Load the local playlist.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(null, null);
                builder.id =
                    "Audio267406/playlist_750088_697570_267406";

                // A non-expandable list is built synchronously from the four arrays with the
                // stored modes and shown at once; no manager broadcast is involved.
                builder = builder.fromResources(this,
                                  R.array.Audio267406_track_files,
                                  R.array.Audio267406_track_titles,
                                  R.array.Audio267406_track_descriptions,
                                  R.array.Audio267406_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Restored state already carries playlistExpandable and needRefreshAction, so they are
            // recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                // See if this playlist uses files that we can expand.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio267406_track_types,
                        R.array.Audio267406_track_files);
                    needRefreshAction = playlistExpandable;
            }

            // The playlist manager is busy; we'll get a broadcast
            // when it's done.
            if (Audio267406_PlaylistManager.isExpanding(this)) {
                // Show the progress icon.
                showRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show an ad if appropriate.
        LinearLayout layout = findViewById(
                                        R.id.contentAdLayout);
        AdHelper.attach(this, layout);

        Display display = ((WindowManager)
                           getSystemService(Context.WINDOW_SERVICE)).
                           getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Apply toolbar colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. Id 2 is the track-info dialog; its inflated view is
        // kept in infoDialogView so onPrepareDialog and onSaveInstanceState can reach its fields,
        // and both OK and cancel clear showingTrackInfo. Id 3 is the indeterminate progress shown
        // during a lookup.
        Dialog newDialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater =
                    LayoutInflater.from(Audio267406.this);
                infoDialogView =
                    inflater.inflate(R.layout.audio_track_info, null);

                android.app.AlertDialog.Builder builder =
                    new android.app.AlertDialog.Builder(
                            Audio267406.this);
                builder = builder.setCancelable(true);
                builder = builder.setView(infoDialogView);
                builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog,
                                                int which) {
                        showingTrackInfo = false;
                    }
                });
                builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(
                            DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                newDialog = builder.create();
                break;

            case 3: {
                    ProgressDialog pd = new ProgressDialog(this);
                    newDialog = pd;

                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);

                    pd.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            // Acts only when a task is pending; a lookup that already finished has
                            // cleared pendingTask. removeDialog makes the next showDialog(3) build
                            // a fresh dialog.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;

            default:
                newDialog = super.onCreateDialog(id);
                break;
        }

        return newDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar with its icon when shareActionVisible is set, and
        // removed otherwise. Refresh is kept only when needRefreshAction is true, and a progress
        // request made before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Refresh menu item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // After the base class tears down, any running track-info lookup is cancelled and the
        // service reference is dropped.
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        // Stores the list scroll position and the current track each time the activity leaves the
        // foreground.
        super.onPause();
        savePosition();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
            return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The keys written here mirror those read in onCreate. pendingTrack is written only while
        // a lookup is in flight, and the dialog scroll offset only while the info dialog shows and
        // its ScrollView is found.
        super.onSaveInstanceState(state);

        if (pendingTrack != null)
            state.putParcelable("GettingTrackInfo", pendingTrack);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View view = infoDialogView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady",
                            startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the title.
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the playback service and registers three receivers: playback state from the
        // service, results from the ringtone service, and results from the playlist manager. Each
        // receiver is registered only when its field is null, and onStop nulls the fields after
        // unregistering, so registrations stay paired with onStop.
        super.onStart();

        // Read the player type from the preferences.
        playerType = PodcastPreferences.getPlayMode(this);

        // bindRequested is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if (!boundToService && !bindRequested) {
            // Start the AudioService so that it will persist if the
            // activity is exited.
            bindRequested = true;
            Intent intent =
                    new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE",
                            0);
            bindService(intent, playerConnection,
                                     Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state at once instead of waiting for the next broadcast.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list, cancels the cache task, unbinds the service and unregisters
        // the receivers, then drops cached views and stops the refresh progress.
        super.onStop();

        // An expandable list is written out on stop unless the manager is saving it already
        // or expanding it (an expansion saves when done).
        if (playlistExpandable) {
            if (!Audio267406_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending from onStart or playTrackAt is released too.
        if (boundToService || bindRequested) {
            unbindService(playerConnection);
            boundToService = false;
            bindRequested = false;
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

        // Nulling these fields makes the next updateSeekBar find the seek bar again and take the
        // track title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // -1 means no background color. The controls background is then left as it is, but the
        // icon colors are still applied.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = findViewById(
                            R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch foreground becomes the active tint; a foreground of -1 makes
        // applyToolbarColors fall back to the toolbar theme.
        applyToolbarColors(foreground);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog preparedDialog) {
        // Runs each time a managed dialog is shown. For id 3 it starts the lookup for
        // pendingTrack; for id 2 it copies the track-info fields into the dialog view.
        super.onPrepareDialog(id, preparedDialog);

        switch (id) {
            case 3: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // Live streams are looked up through CacheLookupTask. When the uri equals
                    // lastBadHtml, dialog 2 is shown with an empty result right away instead.
                    if (track.kind.isLive()) {
                        // This is a live stream.
                        if (isDifferentFromLastHtml(
                                track.uri)) {
                            pendingTrack = track;
                            CacheLookupTask task =
                                new CacheLookupTask(new TrackLookupListener(this, track));
                            pendingTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfoLater(
                                track,
                                LookupResult.empty());
                        }
                    } else {
                        // This is a local file or remote audio track.
                        pendingTrack = track;
                        TrackInfoReadyCallback listener =
                            new TrackInfoReadyCallback(this, track);

                        // Bundled assets are read through a file descriptor. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                        // opens "a.mp3" as is. Other tracks go to RemoteInfoTask with their uri.
                        if (track.isAsset()) {
                            AssetDescriptorTask task;
                            task = new AssetDescriptorTask(listener);
                            pendingTask = task;
                            try {
                                   String uriStr = track.uri;
                                   String folder = playlist.folder;

                                   if (folder != null && !"".equals(folder)) {
                                       uriStr = folder + "/" + uriStr;
                                   }

                                   task.execute(
                                   getAssets().openFd(uriStr));
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending pair is cleared and
                                // the error runnable is posted to the main thread.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    // Update the dialog on the UI thread.
                                    handler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // Without a pending track, the error runnable is posted as well.
                    if (handler != null) {
                        // Update the dialog on the UI thread.
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }

            case 2: {
                // Each section (artist, album, year, stream details, description) has a heading, a
                // divider line and a text view. All three are shown when the section's field is
                // non-empty and set to GONE otherwise. A null or empty title shows
                // track_has_no_title.
                if (showingTrackInfo && infoDialogView != null) {
                    TextView title;
                    title = infoDialogView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading;
                    View line;
                    TextView text;

                    heading = infoDialogView.findViewById(R.id.artist_heading);
                    line = infoDialogView.findViewById(R.id.artist_line);
                    text = infoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.album_heading);
                    line = infoDialogView.findViewById(R.id.album_line);
                    text = infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.year_heading);
                    line = infoDialogView.findViewById(R.id.year_line);
                    text = infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    line = infoDialogView.findViewById(R.id.shoutcast_line);
                    text = infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = infoDialogView.findViewById(R.id.description_heading);
                    line = infoDialogView.findViewById(R.id.description_line);
                    text = infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The stored scroll offset is applied in a posted runnable, so it runs
                            // after the current pass, once the new text is in place.
                            final ScrollView scroll =
                                infoDialogView.findViewById(
                                            R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches row context-menu choices. The item id carries the playlist position set by
        // buildContextMenu, and the group id picks the action. A position of -1 and unknown groups
        // fall through to the base class.
        boolean handled = false;

        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1: // Ringtone.
                    // A disabled entry is consumed without acting.
                    if (!ringtoneMenuEnabled) {
                        handled = true;
                        break;
                    }
                    // Where writing system settings needs approval, the chain starts with the
                    // write-settings prompt; otherwise it goes straight to the storage permission.
                    // Groups 2 and 3 follow the same pattern.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                        handled = true;
                    } else {
                        requestWriteSettingsPermission(1, position);
                        handled = true;
                    }
                    break;

                case 2: // Notification sound.
                    if (!notificationMenuEnabled) {
                        handled = true;
                        break;
                    }
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                        handled = true;
                    } else {
                        requestWriteSettingsPermission(2, position);
                        handled = true;
                    }
                    break;

                case 3: // Alarm sound.
                    if (!alarmMenuEnabled) {
                        handled = true;
                        break;
                    }
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                        handled = true;
                    } else {
                        requestWriteSettingsPermission(3, position);
                        handled = true;
                    }
                    break;

                case 4: { // Share.
                        if (!shareMenuEnabled) {
                            handled = true;
                            break;
                        }

                        Intent intent = null;

                        // The share text comes from buildTitle, with the app label as fallback. A
                        // missing playlist or item shows an error toast and nothing is sent,
                        // though the choice still counts as handled.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String title = buildTitle(selectedItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                                LabelUtils.getLabel(this, labelRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(
                                        Audio267406.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    Audio267406.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                        handled = true;
                    }
                    break;

                case 6: // Track info.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                selectedItem.kind.isLive();
                                // Storing the item and showing dialog 3 starts the lookup, because
                                // onPrepareDialog picks the task for pendingTrack.
                                pendingTrack = selectedItem;
                                showDialog(3);
                            }
                        }
                    handled = true;
                    break;

                case 16:
                    // Pause or resume (16) and stop (17) act only when the service holds this list
                    // and position is its current track; startPosition 0 and auto-play off are set
                    // before the Intent goes out.
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentTrack(position)) {
                                // Pause or resume the current track.
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent =
                                        new Intent(
                                        audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;

                    break;

                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentTrack(position)) {
                                // Stop the current track.
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent =
                                        new Intent(
                                        audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;

                    break;

                case 18:
                    // Rewind: for the current track of the list the service holds, playback seeks
                    // to 0 and the cached progress is reset. Any other row only has its cached
                    // progress reset, which needs the cache service. The list is redrawn when
                    // something changed.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean updateList = false;

                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentTrack(position)) {
                                // Rewind the track that is playing.
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(
                                            playlist.getUri(position),
                                            0);
                                }
                                updateList = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(
                                            playlist.getUri(position),
                                            0);
                                    updateList = true;
                                }
                            }

                            if (updateList) {
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;

                    break;

                case 11: // Download and play when ready.
                    // The download goes straight to the bound cache service, or as a DOWNLOAD
                    // Intent when that service is not bound. The third argument and the AUTOPLAY
                    // extra carry the play-when-ready choice: true here, false for group 12. Live
                    // or non-downloadable items are skipped.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.kind.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(
                                        selectedItem.uri, false, true);
                                } else {
                                    Intent intent =
                                        new Intent(
                                            "com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                        "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI",
                                        selectedItem.uri);
                                    intent.putExtra(
                                        "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUTOPLAY",
                                        true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12: // Download without playing.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.kind.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent intent =
                                    new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                case 13: { // Delete cached file.
                    // Deleting a cached file here needs the bound cache service; group 19 also
                    // works unbound by sending a DELETE Intent.
                    if (playlist != null && cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                            cacheService.deleteFile(selectedItem.uri);
                        }
                        }
                    }
                    handled = true;
                    break;

                case 14: { // Play this track.
                        // Groups 14 and 15 both play the row.
                        playTrackAt(position);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    handled = true;
                    break;

                case 15: { // Play this track.
                        playTrackAt(position);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    handled = true;
                    break;

                case 19: // Delete the cache entry.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(selectedItem.uri);
                            } else {
                                Intent intent =
                                new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        if (!handled)
            return super.onContextItemSelected(item);
        else
            return handled;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored repeat mode, defaulting to OFF when none was stored; valueOf throws if
        // the stored name is not a RepeatMode constant. The playlist, then the service, then OFF
        // are consulted only when no preferences object comes back.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with
        // SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE",
                                        Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled are passed to the base class.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio267406.this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();

                handled = true;
            }
            break;

            case R.id.refresh:
                // Refresh saves the scroll position first, because expansion replaces the list,
                // and then rebuilds the list through the manager.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all: {
                // Repeat choices need a playlist; without one they go on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.share: {
                // Share prefers what the service reports. When the service is prepared, it uses
                // the service's track title unless that is the no_track text, plus the current
                // item's uri when that item shows URLs. Without a prepared service it falls back
                // to buildTitle for the list's current item, and finally to the listening_to text
                // with the app label.
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null) {
                        if (selectedItem.showsUrl()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += selectedItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        title = buildTitle(selectedItem);
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                                      LabelUtils.getLabel(this, labelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
            }
            return true;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
                    break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.stop: {
                // Stop needs the service reference but is consumed either way.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        else
            return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle option.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Update the repeat mode option.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int resId;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes map to sound types: 1 → TYPE_RINGTONE, 2 → TYPE_NOTIFICATION, 3 → TYPE_ALARM.
     * The pending state is cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row comes from the pending field stored before the request, because the
                    // callback does not carry it.
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        // When the activity returns from the background with an expandable list, the ad is
        // refreshed first. The list is then handled by the manager's last status: EXPANDED expands
        // it again, SAVED reloads it with a one-day limit, and any other status leaves it alone.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio267406_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void savePlaylist() {
        // Only the file name travels in the intent. The playlist reaches the manager through its
        // static setCurrentPlaylist, which must be called before the service starts.
        Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267406.PlaylistManager.action.SAVE", null,
                                    this, Audio267406_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME",
                        "Audio267406_playlist.json");
        Audio267406_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePosition() {
        // Stores the first fully visible row as listIndex in this activity's private preferences,
        // along with the playlist's state name and current index. Example: with rows 3 to 9 fully
        // visible, 3 is stored. Nothing is written before the layout manager exists.
        if (layoutManager != null) {
            // Save the scroll position.
            int listIndex = layoutManager.
                            findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is stored so refreshList scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save the playlist position.
                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.state.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service's playlist is equivalent to this one, whether it is playing,
        // paused or stopped; playback state is not checked.
        return (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void playTrackAt(int position) {
        // Select the track in the playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ?
                                    adapter.getItem(position) : null;

        if (selectedItem != null && audioService != null) {
            // Give the service the playlist
            // to play.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent =
                new Intent(audioService.getPlayAction(), null, this,
                                         audioService.getClass());
            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces updateSeekBar to take the new track's title from the service.
            trackTitleView = null;
            // audioService can still be set after a disconnect or onStop. In that case the same
            // Intent is used to bind again, and onServiceConnected refreshes the UI.
            if (!boundToService) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Else we're already bound to the service.
                updateSeekBar();
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; otherwise PHONE_TYPE_NONE means
        // no telephony. The result hides the ringtone menu entry and blocks ringtone setting.
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() !=
                            TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private void showRefreshing() {
        // Shows refresh progress by expanding the refresh item's action view. Before
        // onCreateOptionsMenu has found that item, the request is only remembered in
        // startProgressWhenReady.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        // Collapses the refresh item when it exists and clears any remembered request, so a later
        // menu build does not start progress.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // Redraws the seek bar from the service. The bar is found again on each call and enabled
        // only while the service holds this list. With a prepared track, the bar gets the duration
        // as its maximum, the current position, both time labels and, while playing, the
        // one-second updater; a position or duration of -1 shows 0:00.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Refilled only when trackTitleView is null, as after onStop or playTrackAt,
                    // or before any title was set; a title set by a broadcast is kept otherwise.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. A user drag seeks the service only if
                // it still holds this list at that moment, and the label follows the thumb
                // whenever the service reference is set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }

        }
    }

    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, so onContextItemSelected can find the track.
        // The groups are 6 for track info, 1 to 3 for ringtone, notification and alarm, and 4 for
        // share. Track info needs a non-null item, the ringtone entry needs telephony, and an
        // invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE,
                                R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE,
                                R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE,
                                R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if (!"com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            // Every playback broadcast is ignored unless the service holds this screen's list.
            if (isPlayingCurrentPlaylist()) {
                if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra(
                                        "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.STATE");
                    intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of a PlaybackState constant; valueOf throws
                    // for anything else.
                    AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateText);
                    switch (status) {
                        // Preparing shows the new title, the pause button and a zeroed bar.
                        // Stopped resets the bar, shows play and clears a real title. Playing
                        // refreshes the bar, which posts the one-second updater when the track is
                        // prepared. Paused shows play and starts blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                !statusText.equals(
                                getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so the list reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.POSITION_CHANGED".equals(
                                    action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 and moves both the bar and the
                        // elapsed-time label.
                        int currentPosition = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra(
                                        "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped and a real title
                    // is showing, incoming text is blanked instead. Example: with state Stopped,
                    // title "Song A" and new text "Song B", the title becomes empty.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                            getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the track title; a missing message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra(
                                        "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
