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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the player bar buttons, and its own item click and
 * context menu builder for PlaylistAdapter; refreshList passes this for those roles when it
 * creates the adapter.
 */
public class Audio267407 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
    private static boolean sInitialized = true;
    /**
     * Static, so every instance of this activity shares one ThemeChecker; isParentReachable asks
     * it about the "material" theme.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Three of these request codes double as values of pendingActionType, and each selects a
     * RingtoneManager type: ringtone, notification sound and alarm sound.
     * onRequestPermissionsResult and requestPermissionAndSetSound both switch on them to know
     * which sound type to set.
     */
    private static final int REQUEST_CODE_PERMISSIONS_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSIONS_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSIONS_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult only acts on results carrying this code.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
     * DIALOG_TRACK_INFO holds the details text, and DIALOG_GETTING_TRACK_INFO is the spinner shown
     * while a lookup runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Status bar color from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so the title survives
     * recreation, and it is compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most methods null-check
     * it, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These two fields are filled in by cacheConnection. While audioCacheService is null, download
     * and delete requests are sent to AudioCacheService as intents instead of direct calls.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass that reconciles cache entries with playback state; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog. populateTrackInfoView
     * writes into it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog, and the vertical scroll offset to restore. All of these
     * are written to the saved-state bundle and read back in onCreate, so an open dialog reappears
     * with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Non-null means a lookup is pending; it is parcelled
     * into the saved state so onPrepareDialog can restart the lookup after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The lookup task currently running for trackInfoItem. The spinner's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a write made on another thread is seen by the main thread.
     * isDifferentFromLast compares a uri with it, and it is carried across recreation in the
     * saved-state bundle.
     */
    volatile String lastHtml;
    /**
     * True when the playlist is managed by Audio267407_PlaylistManager rather than built directly
     * from resources. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only after a create without saved state; refreshList and onServiceConnected consume it.
     */
    private boolean initialLoadPending;
    /**
     * Set when a non-configuration instance is being retained and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null before onCreateOptionsMenu runs and whenever the menu
     * has no refresh action, so start and stop requests for its animation have to tolerate null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing. The dialog's OK and cancel handlers
     * reset it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this activity displays. It may be the very object the service holds, after
     * onServiceConnected adopts the service's copy, so changes made through one can show through
     * the other.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from LabelUtils; share falls back to the label of this resource
     * when it has no other text.
     */
    int labelRes = -1;
    /**
     * The pending action and row for the ringtone permission chain. -1 in either means nothing is
     * pending; they survive the round trips through the permission dialog and the settings screen,
     * and are cleared once the chain finishes or is cancelled.
     */
    private int pendingActionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the text of the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and the one for inactive ones. Both keep their initial values
     * unless applyColorTheme finds a theme color or is handed one.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindRequested stops a second bindService call while a first is still pending; onStop
     * clears both flags together when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Flags gating the context menu entries and their handlers, and whether share sits in the
     * toolbar as an action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Flipped on every blink tick, so the current-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's and refreshes the player bar.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; a
            // binder of any other type would throw a ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar shows the service's
            // current position right away.
            updateSeekBar();

            // A paused service makes the current time label blink, just as a Paused state
            // broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When isSameAs matches, the activity adopts the service's instance, so both
                    // sides share one object and its current index. The adapter is pointed at that
                    // instance too, and autoplay is switched off with the start position reset.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Make sure the service has a playlist with something on it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // initialLoadPending is true only after a fresh create. The first track is started
                // once, as in refreshList only when the service is stopped or paused on a different
                // playlist, and the flag is cleared, so later rebinds don't restart playback.
                // refreshList consumes the same flag, and whichever of the two first finds both a
                // playlist and a service acts on it.
                if (initialLoadPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    initialLoadPending = false;
                }
            }

            // Runs even with no playlist or no service reconciliation, so the shuffle and repeat
            // icons match the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference, so null checks elsewhere
            // still pass after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it keeps the service reference and queues the
     * save of this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The file name is fixed per activity, so every connection queues the same file.
            audioCacheService.queueSave("Audio267407_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Nulling the connection means this field cannot be used for another bind after a
            // disconnect.
            cacheConnection = null;
        }
    };

    /**
     * BlinkHelper runs this runnable on each tick. It shows or hides currentTimeView according to
     * blinkVisible and then flips the flag; startBlinking and stopBlinking control the ticking.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and mirrors its position in the seek bar and the current
     * time label. It reschedules itself only while isPlaying is true, so a pause or stop ends the
     * loop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The label then shows 0:00, and
                    // -1 is passed to setProgress unchanged, which ProgressBar clamps to its
                    // minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" sentence for an item. With a title, the non-empty album, artist
     * and year follow it in parentheses, separated by commas: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". When showsUrl is true, the uri is added after
     * a space. With no title the uri stands alone, and a null item or one with no uri yields an
     * empty name. The result always passes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying;

        if (item != null) {
            nowPlaying = item.title;
            if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Exactly one pair of parentheses is added, and only when at least one of the
                // three parts is non-empty; whichever part comes first carries no leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Inside the titled branch nowPlaying is never empty at this point, so the space
                // is always added before the uri.
                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the action and row, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound
     * is set at once and the pending values are cleared. If not, the request is made with the
     * action code itself as the request code, so onRequestPermissionsResult knows which sound type
     * to set. A rationale dialog goes first when the platform asks for one.
     */
    private void requestPermissionAndSetSound(int actionRequestCode, int trackIndex) {
        pendingActionType = actionRequestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so which is what tells OK from
                        // cancel; anything but the positive button drops the pending action.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The rationale's OK reads pendingActionType rather than the
                            // parameter, because the listener runs later, when only the field
                            // still holds the code.
                            ActivityCompat.requestPermissions(Audio267407.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingActionType);
                            break;
                        }
                        default: {
                            pendingActionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingActionType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionRequestCode);
            }
        } else {
            // Maps each request code to its RingtoneManager type. Any other code does nothing, but
            // the pending values are still cleared below.
            switch (actionRequestCode) {
            case REQUEST_CODE_PERMISSIONS_RINGTONE: {
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_CODE_PERMISSIONS_NOTIFICATION: {
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_CODE_PERMISSIONS_ALARM: {
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
            }
            pendingActionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio267407_PlaylistManager to load the saved playlist JSON, passing maxAgeMillis with
     * the request. onCreate passes a day, or 0 when a track info dialog is being restored. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; the second leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.action.LOAD", null, this, Audio267407_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", "Audio267407_playlist.json");
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a lookup result for an item and shows it in the details dialog. The task and item
     * fields are cleared first, so a cancel or a saved state made afterwards no longer treats a
     * lookup as pending. The dialog work is posted to handler, so it runs on the main looper
     * whichever thread delivers the result.
     */
    void showTrackInfo(AudioItem item, LookupResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed, not just dismissed, so the next showDialog for it
                    // goes through onCreateDialog again and its lookup restarts cleanly.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // An empty result is detected by reference (!=) against LookupResult.empty(),
                    // not by equals; the else branch then shows just the item's title with no
                    // stream section.
                    if ((result != null) && (result != LookupResult.empty())) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty result title goes below the item's title after a blank line.
                        // For example, item title "Radio" and result title "Live Set" become
                        // "Radio", an empty line, then "Live Set".
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = "";
                        // The stream section is five lines joined by the platform line separator:
                        // online or offline status (status 0 counts as offline), current and
                        // unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast += ((result.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += nl;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are reset to empty on every result, so
                    // populateTrackInfoView hides those three sections and only title, stream and
                    // description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // start at top of text

                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE recolors the icon with the accent and keeps the current drawable. SEQUENTIAL and any
     * other value reset the drawable to the shuffle icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, updates the icon,
     * persists the choice and optionally shows a toast. The service's playlist is reshuffled only
     * when hasSameTracks says it differs from the activity's. The activity's one was just shuffled
     * above and may be the very same object after onServiceConnected adopted it, so shuffling
     * again would reorder the same list twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored by enum name in the shared file that getPlaylistMode reads; commit writes
        // synchronously, so a read right after sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // Menu callers pass null and the shuffle button passes a string, so only button toggles
        // announce the change.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK differ only in drawable, and both take the accent color. OFF and
     * any other value use the plain repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode through the service and on the activity's playlist, updates the icon
     * and stores the mode name under REPEAT_MODE for getRepeatMode. Toast behavior matches
     * setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OK and Cancel both report to onClick, which tells them apart by the button id; a back press
     * or an outside tap goes to onCancel instead.
     */
    private void showPermissionRationale(String message,
            final DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. The playing flag is combined with
     * isPlayingCurrentPlaylist, so while the service plays another playlist this screen offers
     * play, not pause. Either button is looked up lazily if it has not been cached yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or a uri. Otherwise the answer comes from whether the path the
     * cache service gives for the uri exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return (audioCacheService != null)
                && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * A null uri counts as not different, so the caller takes its "same as last" branch.
     */
    private boolean isDifferentFromLast(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * Stores the pending action and row, then offers the system screen that grants WRITE_SETTINGS
     * to this package. Returning from it lands in onActivityResult with REQUEST_CODE_SETTINGS,
     * which resumes at requestPermissionAndSetSound when permission was granted; a cancel drops
     * the pending action.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingActionType = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri opens the settings page for this app rather than the
                    // general list.
                    intent.setData(Uri.parse("package:com.Syrefen.Denak.Ayam.Hutan.Offline"));
                    startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                    break;
                }
                default: {
                    pendingActionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingActionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the reloaded playlist to the service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        // In both receiver calls the playlist field already points at updatedPlaylist, so the
        // matches check compares the service's old playlist with the new one. If they match, no
        // index fix is needed. If they do not and isSameAs also fails, the service keeps its own
        // playlist and nothing is handed over. When the service holds no playlist, the new one is
        // set directly.
        if ((audioService != null) && (updatedPlaylist != null)) {
            Playlist oldAudioServicePlaylist = audioService.getPlaylist();
            if (oldAudioServicePlaylist != null) {

                if (!oldAudioServicePlaylist.matches(playlist)) {
                    if (!oldAudioServicePlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }
                    // The old current index is carried over as a number while it still points at
                    // the service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by uri. For example, if the old index is -1 and
                    // the playing item sits at 5 in the new list, the new current index becomes 5.
                    // A lookup that finds nothing leaves the new list's index as it was.
                    int index = oldAudioServicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || (!AudioItem.areSame(oldAudioServicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = updatedPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = updatedPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }

                // Playback state is copied so the new list shows the service's playing or paused
                // state before setPlaylist hands it over.
                updatedPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is made on first use with empty text
     * and then has its text replaced each time.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the accent and inactive tints and applies them to the player bar. An argument of
     * -1 means take the accent from the toolbar theme; if that theme attribute is missing, the
     * current accentColor is kept. Any other value is used as the accent as given. The inactive
     * tint starts equal to the accent and is derived from the theme when there is one. The shuffle
     * and repeat icons take the accent only while their stored mode is active.
     */
    private void applyColorTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }
        inactiveColor = this.accentColor;
        int inactiveTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (inactiveTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, inactiveTheme), this.accentColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter((getPlaylistMode() == Playlist.ShuffleMode.SHUFFLE) ? this.accentColor : this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter((getRepeatMode() != Playlist.RepeatMode.OFF) ? this.accentColor : this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid and that the item is not a live stream. Each failure shows its own toast. On success,
     * the item, playlist folder and sound type go to SetRingtoneService, whose result broadcasts
     * reach SetRingtoneReceiver.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.kind.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else {
                        boolean phoneEnabled = hasCellularRadio();
                        // A cellular radio is required only for TYPE_RINGTONE; notification and
                        // alarm sounds are allowed without one.
                        if (phoneEnabled || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily finds and caches the total time view, and does nothing if the layout has none.
     */
    private void setTotalTimeText(String formatted) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formatted);
        }
    }

    /**
     * Starts playback of the row. The current index is set on the activity's playlist, and the
     * item is read from the adapter rather than from the playlist. Nothing is sent unless both an
     * item and a service exist. The play intent carries the row in TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar call setTrackTitle with
            // the service's title, since it only does so when trackTitleView is null.
            trackTitleView = null;

            // If the connection is down, the same play intent is reused to bind, and
            // serviceBindRequested guards against a second bind from onStart.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Lazily finds and caches the current time view; this is the same view the blink runnable
     * shows and hides.
     */
    private void setCurrentTimeText(String formatted) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatted);
        }
    }

    /**
     * Returns "audio_event". Callers here discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts. Any other type
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            return getString(R.string.ringtone);
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            return getString(R.string.notification_sound);
        }
        case RingtoneManager.TYPE_ALARM: {
            return getString(R.string.alarm_sound);
        }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is stored even when no title view exists, so the text is still saved with the
     * instance state and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A builder-made playlist carrying
     * the id, source, current modes and owner class is handed to Audio267407_PlaylistManager
     * through its static setCurrentPlaylist. The intent then names the four resource arrays and
     * the JSON file and asks for a save after expanding. The result arrives as a PLAYLIST_EXPANDED
     * or ERROR broadcast, either of which can stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio267407_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(null, null);
        playlistBuilder.id = "Audio267407/playlist_750088_697570_267407";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio267407_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267407_track_files);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267407_track_titles);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267407_track_descriptions);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267407_track_types);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", "Audio267407_playlist.json");
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist after that. It scrolls to
     * the row saved by saveListState, 0 when none was saved. It also consumes initialLoadPending
     * once both a playlist and a service exist, starting row 0 if the service is stopped, or
     * paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267407));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (initialLoadPending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                initialLoadPending = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default, and valueOf throws on a name that is not a
     * RepeatMode constant. The playlist, service and OFF fallbacks below apply only if no
     * preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; valueOf throws
     * on an unknown stored name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Remembers the first fully visible row for refreshList. When no row is completely visible,
     * for example one taller than the screen, the -1 result becomes 0. The playlist's state name
     * and current index are saved alongside. Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist passes isSameAs against the activity's.
     * Broadcasts and buttons use this to tell this screen's playback from another's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M there is no separate write-settings permission, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        }
        return permissionGranted;
    }

    /**
     * Forces the label visible after stopping, so it cannot stay hidden on an off phase of the
     * blink. Nothing happens before the view has been looked up.
     */
    private void stopBlinking() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * PHONE_TYPE_NONE means no cellular radio. A missing TelephonyManager is
     * treated as having one.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise the request is parked in
     * startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears a parked request too, so a refresh that ended before the menu appeared does not
     * animate later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets progress and label back to zero, for example when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the player bar from the service. The seek bar is looked up again on every call,
     * since onStop clears it. It is enabled only while the service plays this playlist, and stays
     * disabled otherwise. Once the service is prepared, the maximum becomes the track duration,
     * position and total time labels are filled (0:00 for -1), and progressUpdater is scheduled
     * while playing. The drag listener is replaced on each call.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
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
                    seekBar.setProgress(0);
                }
                // Only user drags are acted on, so setProgress calls from the updater or
                // broadcasts never seek. A drag seeks the service only on the current playlist,
                // but always updates the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Only reached on the current playlist, so the buttons follow the service's
                // playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the playlist to the manager through the static setter before the save request, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.action.SAVE", null, this, Audio267407_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", "Audio267407_playlist.json");
        Audio267407_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Both icons are recomputed from the stored modes, so they match what the preferences say.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored, such as the -1 RecyclerView gives for a row no longer in the
     * adapter.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id is the row, which onContextItemSelected reads back. Nothing is
     * added for an invalid row. A null item still gets the sound and share entries, under a
     * generic header but without track info.
     */
    @Override
    public final void buildContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a cellular radio, matching the check in
            // startSetRingtone.
            if (ringtoneEnabled && hasCellularRadio()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio267407_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and both
     * pending values are set, the chain continues with the storage permission step; otherwise the
     * pending action is dropped. Other request codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingActionType != -1) && (pendingTrackIndex != -1)) {
                    requestPermissionAndSetSound(pendingActionType, pendingTrackIndex);
                }
            } else {
                pendingActionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons by view id. Play, pause and stop go to the service as action
     * intents and need a bound service. Prev and next either act in the service or only move the
     * list's current row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play first hands the service this playlist and resets the start position,
                    // then plays the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    // The service knows whether it's playing and toggles accordingly
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Stop sends the service's stop action; the Stopped broadcast then resets the bar.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // When the service plays this playlist, prev is sent to it as a rewind action.
            // Otherwise only the list's current index moves back and the rows are redrawn, without
            // starting playback.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Mirror of prev: a skip action in the service, or a manual advance of the list's
            // current index with no playback.
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between the two shuffle modes based on the stored value, with a toast naming
            // the new state.
            case R.id.indicator_shuffle: {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycle: off -> one track -> all tracks -> off
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            }
        }
    }

    /**
     * Decodes the context menu choice: the group id picks the action and the item id is the row.
     * Groups 11 to 19 cover download, play, pause, stop, start-over and delete actions. Every
     * listed group reports handled even when its guards skipped the work, and unknown groups, or
     * an item id of -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id carries the row position set in buildContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Ringtone
                    if (ringtoneEnabled) {
                        // The settings permission is checked before storage. Without it,
                        // requestSettingsPermission goes to the system screen first, and
                        // onActivityResult resumes the storage step on return.
                        if (canWriteSettings()) {
                            requestPermissionAndSetSound(REQUEST_CODE_PERMISSIONS_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_PERMISSIONS_RINGTONE, position);
                        }
                    }
                    break;
                }
                case 2: {
                    // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetSound(REQUEST_CODE_PERMISSIONS_NOTIFICATION, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_PERMISSIONS_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetSound(REQUEST_CODE_PERMISSIONS_ALARM, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_PERMISSIONS_ALARM, position);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share
                    if (shareEnabled) {
                        // Share needs a playlist and an item at the row. The text comes from
                        // buildNowPlayingText, and an empty result falls back to the label.
                        // Failures show a toast and no chooser is started.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem dataItem = playlist.getItem(position);
                            if (dataItem != null) {
                                String shareText = buildNowPlayingText(dataItem);

                                // An empty share text falls back to the label for labelRes.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, LabelUtils.getLabel(this, labelRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem dataItem = playlist.getItem(position);
                        if (dataItem != null) {
                            dataItem.kind.isLive();
                            trackInfoItem = dataItem;
                            // Only the item is recorded here. Showing the spinner makes
                            // onPrepareDialog start the lookup, which needs trackInfoItem set
                            // first.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem dataItem = playlist.getItem(position);
                        // Download and play only applies to downloadable, non-live items. With a
                        // cache service it is called directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY true starts AudioCacheService.
                        if ((dataItem != null) && dataItem.isDownloadable() && !dataItem.kind.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(dataItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI", dataItem.uri);
                                intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem dataItem = playlist.getItem(position);
                        // Same guard as download and play, but with autoplay false on both paths.
                        if ((dataItem != null) && dataItem.isDownloadable() && !dataItem.kind.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(dataItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI", dataItem.uri);
                                intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem dataItem = playlist.getItem(position);
                        if (dataItem != null) {
                            audioCacheService.cancelDownload(dataItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentTrack(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Start over
                    if ((audioService != null) && (playlist != null)) {
                        boolean needsRefresh;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            needsRefresh = true;
                        } else {
                            needsRefresh = false;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete downloaded file
                    if (playlist != null) {
                        AudioItem dataItem = playlist.getItem(position);
                        if (dataItem != null) {
                            // The downloaded file is deleted directly through the cache service,
                            // or by a DELETE intent when none is bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(dataItem.uri);
                            } else {
                                Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI", dataItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen and decides where the playlist comes from. Saved state restores the track
     * info dialog text and flags. If the playlist manager is idle, an expandable playlist is
     * loaded asynchronously and a plain one is built from resources at once. If the manager is
     * busy, its pending broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio267407_activity_title);

        // The controls are inflated before setUpPlayButtons, which looks the buttons up by id. With
        // NO_ID, the inflated root keeps the id from its own layout rather than taking one from
        // the stub.
        ViewStub bottomController = findViewById(R.id.music_controls);
        if (bottomController != null) {
            bottomController.setLayoutResource(R.layout.music_controls);
            bottomController.setInflatedId(View.NO_ID);
            // If inflating yields no view, the stub is hidden so its area stays empty.
            View controllerView = bottomController.inflate();
            if (controllerView == null) {
                bottomController.setVisibility(View.GONE);
            }
        }

        // Must follow the inflation above, since the buttons it looks up live in the controls
        // layout.
        setUpPlayButtons();

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelRes == -1) {
            labelRes = LabelUtils.getLabelRes(this);
        }

        boolean trackInfoRestored;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was pending or the details dialog was open. Either way the
            // playlist load below uses a max age of 0.
            trackInfoRestored = (trackInfoItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRestored = false;
        }

        // Set only on a fresh create. A recreated activity must not restart playback from row 0.
        initialLoadPending = savedInstanceState == null;

        // When the manager is neither loading nor expanding, this activity starts the work.
        // Otherwise a result is already on its way by broadcast.
        if (!Audio267407_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267407_track_types, R.array.Audio267407_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The load allows a day's age normally, or 0 when a track info dialog is coming
                // back.
                long expiration = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoRestored) {
                    expiration = 0L;
                }
                loadPlaylist(expiration);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes. refreshList can then show it right away, and can start
                // row 0 if the service is already bound.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(null, null);
                playlistBuilder.id = "Audio267407/playlist_750088_697570_267407";

                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio267407_track_files, R.array.Audio267407_track_titles, R.array.Audio267407_track_descriptions, R.array.Audio267407_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh create while the manager is busy, only the refresh flags are worked out
            // here. A recreated activity already restored them from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio267407_track_types, R.array.Audio267407_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio267407_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with theme-derived colors; onToolbarSwatchReady later calls it again with the
        // title text color.
        applyColorTheme(-1);
    }

    /**
     * Registers this activity as the click listener of each player bar control that exists in the
     * layout. Play and pause are cached in fields for updatePlayPauseButtons.
     */
    private void setUpPlayButtons() {
        ImageButton imageButton = null;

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

        imageButton = findViewById(R.id.prev);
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
    }

    /**
     * Managed dialogs: Android calls this once per id and keeps the result until removeDialog. The
     * details dialog inflates trackInfoView, and OK or cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        }
        case DIALOG_GETTING_TRACK_INFO: {
            // Cancelling the spinner stops a running lookup and forgets its item. The dialog is
            // removed so a later request creates it again.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }

        return dialog;
    }

    /**
     * Inflates the menu. Share is pinned to the toolbar when shareAsAction is set and removed
     * otherwise. The refresh item is kept and remembered only when a refresh action is needed,
     * which also replays any animation parked by startRefreshAnimation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the service reference, so later broadcasts or callbacks
     * find audioService null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Handles the options menu. The shuffle items apply their mode but report unhandled, so
     * super.onOptionsItemSelected also sees them through the final return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items are applied only with a playlist; without one they report unhandled
            // and fall to super.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the uri of a shareable current item. Without a current track
                // in the service, it uses the list's current row, and last of all the label of
                // labelRes.
                String shareText = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, LabelUtils.getLabel(this, labelRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playlist state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Fills the details dialog from the trackInfo fields. Each section's heading, divider line and
     * text are shown when the text is non-empty and hidden otherwise. The title falls back to
     * track_has_no_title.
     */
    private void populateTrackInfoView() {
        if (trackInfoView != null) {
            TextView textView;
            View headingView;

            // Title
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Shoutcast
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore scroll position
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the details dialog it refreshes the view. For
     * the spinner it starts the lookup for trackInfoItem, whose callback later calls
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                populateTrackInfoView();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // For a live item, CacheLookupTask runs only when the uri differs from lastHtml.
                // Otherwise showTrackInfo is given the empty result directly, which gives a
                // title-only dialog.
                if (item.kind.isLive()) {
                    if (isDifferentFromLast(item.uri)) {
                        trackInfoItem = item;

                        TransferHelper.LoadCallback callback = new Audio267407_TrackLookupCallback(this, item);
                        CacheLookupTask task = new CacheLookupTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoCallback callback = new Audio267407_TrackInfoCallback(this, item);

                    // Asset items are opened from the app's assets under the playlist folder. For
                    // example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3", while a null
                    // or empty folder leaves "a.mp3". Other items go to RemoteInfoTask with their
                    // uri.
                    if (item.isAsset()) {
                        AssetDescriptorTask task = new AssetDescriptorTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetUri = item.uri;
                            String prefix = playlist.folder;
                            String path = ((prefix != null) && !"".equals(prefix)) ? prefix + "/" + assetUri : assetUri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio267407_ShowTrackWithoutInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // With nothing to look up, the spinner is removed in a posted runnable. That way
                // the removal runs after the dialog has been shown rather than during its
                // preparation. A toast then says that no track info could be had.
                handler.post(new Audio267407_TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the radio
     * group reflects the preferences every time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle submenu
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Repeat submenu
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues the sound setting after the storage prompt. The row comes from pendingTrackIndex,
     * since the result carries only the request code. The pending values are cleared afterwards
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_CODE_PERMISSIONS_RINGTONE: {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_CODE_PERMISSIONS_NOTIFICATION: {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_CODE_PERMISSIONS_ALARM: {
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        pendingActionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the ad is refreshed and the manager's status decides
     * the reload. EXPANDED expands again from resources, SAVED loads the JSON with a day's max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio267407_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across the configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the dialog text, the refresh flags and the title. The
     * dialog's scroll offset is read only while it is showing; otherwise the last stored
     * trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // Save scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with its START action unless a bind is already done or pending. It
     * registers the three receivers if they are not registered yet, then refreshes the seek bar.
     * Each registration here pairs with an unregister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist when the manager is not already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers and stops the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio267407_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is released too.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both cached views are dropped: updateSeekBar looks the seek bar up again, and a null
        // title view makes it set the title afresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A statusBarColor of -1 leaves the controls background untouched. The title text color is
     * always passed to applyColorTheme, so a -1 there again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int titleTextColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService results; both actions are matched but lead to no change on
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing for now
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing for now
            }
        }
    }

    /**
     * Applies playlists delivered by Audio267407_PlaylistManager. On load or expand, the manager's
     * static current playlist replaces the activity's, takes the stored modes, is synced into the
     * service and redrawn. PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's playlist
                // with the old one; after the swap it would compare against the new list.
                boolean shouldRefreshAudioService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist updatedPlaylist = Audio267407_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    // Saved straight away, so the JSON file holds the stored modes just applied.
                    savePlaylist();

                    if (shouldRefreshAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A paused service on this playlist restores the blinking that a fresh load
                    // would otherwise lose.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist... load one from resources
                expandPlaylist();

            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without the save, which the expand request
                // already asked for, and without the seek bar refresh.
                boolean shouldRefreshAudioService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist updatedPlaylist = Audio267407_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (shouldRefreshAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the animation even when the manager had no playlist to hand over.
                stopRefreshAnimation();

            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved

            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267407.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the refresh animation. valueOf throws if the status
                // extra is not a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the player bar. Every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.STATE");
                    intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                    // Preparing already shows the pause button and a zeroed position, before audio
                    // starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // A stop blanks the title unless it already shows the no_track placeholder.
                    case Stopped: {
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updateSeekBar also sets the maximum and reschedules progressUpdater, which
                    // stopped polling while playback was paused.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                    }

                    // Rows are redrawn after any state broadcast, so the list's per-row state
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }

                } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder. Non-empty text arriving while
                    // the service is Stopped is blanked, unless the title already shows no_track.
                    String nowPlaying = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.NOW_PLAYING_TEXT");
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if ((audioService != null)
                                && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);

                } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do on a track change

                } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title line; a missing message leaves the
                    // title unchanged.
                    String errorMessage = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with files on disk and
     * with playback. It returns true when any entry changed, so onPostExecute redraws the rows.
     * The activity field has to be set before execute, because doInBackground dereferences it at
     * once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio267407 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needsUpdate;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean autoCache = AutoCacheSettings.isCacheEnabled();
                boolean autoDownload = AutoCacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean activePlaylistShowing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is active, the empty item is used as the now-playing
                    // item, so no row counts as the one playing.
                    AudioItem nowPlaying = activePlaylistShowing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    needsUpdate = false;
                    // Each loop also checks isCancelled, so a cancel from onStop ends the pass
                    // between items.
                    for (int index = 0; (index < len) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean sameAsAudio = item.isSameAs(nowPlaying);

                            if (activity.audioCacheService.isCached(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // An entry marked downloaded loses that mark when auto caching is
                                // off or its file is missing. With autoCache false, every
                                // downloaded entry is reset.
                                if (cacheItem.downloaded && !(autoCache && activity.isCachedFileAvailable(itemUri))) {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto download is on, for
                                // downloadable non-live items. Playing or streaming entries that
                                // are not the current item go back to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.kind.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!activePlaylistShowing || !sameAsAudio)) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The item the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, whatever its cache entry said.
                            if (activePlaylistShowing && sameAsAudio) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded marks are checked; no play state is
                    // touched.
                    int len = activity.playlist.size();
                    needsUpdate = false;
                    for (int index = 0; (index < len) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isCached(itemUri)
                                    && activity.audioCacheService.getItem(itemUri).downloaded
                                    && !(autoCache && activity.isCachedFileAvailable(itemUri))) {
                                activity.audioCacheService.setDownloaded(itemUri, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                needsUpdate = false;
            }

            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            // A cancelled task or an unchanged pass leaves the list alone.
            if (!isCancelled() && needsUpdate && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
