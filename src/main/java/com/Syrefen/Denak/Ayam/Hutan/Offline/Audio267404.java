/*
 * Runs one audio playlist screen. It builds or loads the playlist, binds AudioService for
 * playback, and keeps the list, seek bar, title and mode indicators in step with the service
 * through broadcasts. A fixed playlist comes from resource arrays in onCreate. An expandable one
 * is loaded or expanded by Audio267404_PlaylistManager, which answers with broadcasts and passes
 * the result through its static current-playlist slot. Shuffle and repeat modes are kept in shared
 * preferences and pushed into both the local playlist and the service's copy. Ringtone,
 * notification and alarm requests pass through write-settings and storage permission steps, and
 * track info lookups run as background tasks behind dialogs 2 and 3.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the transport buttons and its own item-click listener
 * and context-menu builder for the adapter, so row taps and long presses arrive back in
 * onItemClick and buildContextMenu.
 */
public class Audio267404 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder
{
    private static boolean enabled = true;

    /**
     * One checker serves every instance because it holds no state. isParentReachable calls it
     * during AndromoActivity.onCreate.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * This stays -1 until onCreate fetches the label resource. The share fallbacks use it to name
     * the app when nothing better is known.
     */
    int labelRes = -1;

    private AudioServiceReceiver serviceReceiver;

    /**
     * This is the last toolbar background that was not -1, also painted behind the music controls.
     */
    private int swatchColor;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means no ringtone request is pending. The values survive the trip to the write-settings
     * screen and the permission dialog.
     */
    private int pendingRequestCode = -1;
    /**
     * This is the playlist position the pending ringtone request applies to. It is paired with
     * pendingRequestCode, where 1 means ringtone, 2 notification and 3 alarm.
     */
    private int pendingTrackIndex = -1;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist shown in the list. It can be replaced by the service's instance when the two
     * are isSameAs, and by the manager's loaded or expanded playlist, and each replacement
     * re-points the adapter.
     */
    private Playlist playlist;

    /**
     * This is set only by cacheServiceConnection. Each use checks it for null and either falls
     * back to an AudioCacheService intent or skips the step.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * Several handlers use this without a null check, so audio_main must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This is non-null only while the inflated menu keeps the refresh item, that is, for
     * expandable playlists.
     */
    private MenuItem refreshItem;
    /**
     * This is set when a spinner was asked for before the refresh menu item existed.
     */
    private boolean pendingProgress;
    /**
     * This decides in onCreateOptionsMenu whether the refresh item stays. It is true for
     * expandable playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The last text put into the title view. The Stopped and now-playing handlers compare it with
     * the no_track placeholder.
     */
    private String statusText;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * This is taken from the binder in onServiceConnected. It is kept after disconnection and
     * cleared only in onDestroy, and it is null before the first connection.
     */
    private AudioService audioService;
    /**
     * This is true from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * This blocks a second bindService call until onServiceConnected or onStop.
     */
    private boolean serviceStartRequested = false;

    /**
     * onStop cancels this task and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * onStart refreshes this from PodcastPreferences each time.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Playlist.isExpandable decides this from the track types and files arrays. While the manager
     * is busy after recreation, the saved value is kept instead.
     */
    private boolean playlistExpandable;
    /**
     * This guards the single autostart of track 0. Whichever of refreshList and onServiceConnected
     * first sees both a playlist and a service uses it up and clears it.
     */
    private boolean firstLaunch;

    /**
     * This is set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * applyTheme overwrites this in onCreate when the toolbar theme gives a colour. The play
     * controls and texts are tinted with it.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Each switch is checked both where the option is offered and where it is handled, so an
     * option switched off is hidden and also ignored if its id arrives anyway.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * The visibility the blink runnable applies next, where true means make the time visible. It
     * flips after every tick.
     */
    private boolean blinkOn = false;

    /**
     * While paused, each tick flips currentTimeView's visibility. The Playing, Stopped and
     * Preparing states stop the timer and force the view visible again.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * The Handler is bound to the thread that constructs the activity, so posted runnables run on
     * the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * This yields "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // AndromoActivity.onStart uses this as the analytics event name on every start.
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item is pinned as an action when enabled and removed otherwise. The refresh item
     * exists only for expandable playlists. A spinner requested before the menu existed is shown
     * once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // audio_list_options_menu is inflated first, and the shared preferences item is added
        // afterwards by the superclass call at the end.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // setShareAction also gives the item the share icon, so the pinned action always
                // shows it.
                setShareAction(item);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // This catches a spinner that was requested before the menu existed, such as one
            // restored from saved state or started in onCreate while an expansion runs.
            if (pendingProgress) showRefreshAction();
        }
        else
        {
            // With no refresh item, showRefreshAction only records the request in pendingProgress.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passing false keeps the preferences item in the overflow rather than on the toolbar.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void setShareAction(MenuItem item)
    {
        if (item != null)
        {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // The checked states are read from preferences on each prepare, so the menu
                // reflects changes made through the indicator buttons.
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // This comes from preferences, not from the playlist, so the checked entry matches
                // the indicator button.
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;

                switch (mode)
                {
                    // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled starts true, and a case sets it false when the item should also reach
        // AndromoActivity, which handles preferences and Up.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList returns
                // to it.
                saveListPosition();
                // expandPlaylist asks the manager to rebuild the list from the resource arrays and
                // shows the spinner until the manager answers.
                expandPlaylist();
                eventName(); getActivityTitleForAnalytics(); break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle changes report unhandled, so the superclass also receives the item after
                // the mode is set.
                handled = false; break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false; break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    // Without a playlist the repeat mode is left unchanged and the item goes to
                    // the superclass.
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.share:
            {
                // The shared text is the prepared service track's title, unless it is the no_track
                // placeholder, plus its url when it shows urls. Failing that it describes the
                // playlist's current item, and failing that it names the app label.
                String nowHeard = "";
                // The service's title is used only while it is prepared. Before that the
                // playlist's current item is described instead.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowHeard = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl())
                    {
                        if (nowHeard.length() > 0) nowHeard += " ";
                        nowHeard += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowHeard = describeItem(playlist.getCurrentItem());
                }
                if (nowHeard.length() == 0) nowHeard = getString(R.string.listening_to, LabelUtils.getLabel(this, labelRes));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowHeard);
                startActivity(intent);
            }
            break;

            case R.id.goto_current_track:
                // This item only shows a toast. Nothing is scrolled or selected.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stop is sent as an intent with the service's own stop action and class, so
                    // it goes through the service's start-command handling even while the activity
                    // is bound.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }
        // The superclass is called only when no case handled the item, because the or
        // short-circuits.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio267404_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returning false lets AndromoActivity tint the status bar with the toolbar colour.
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main); // get the layout
    }

    /**
     * This is true for any non-null text that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * These keys must match the ones read in onCreate. The scroll offset is taken from the live
     * dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A lookup in progress is kept, so onPrepareDialog for dialog 3 can start it again after
        // recreation.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        // lastBadHtml is saved so that after recreation isNewHtml still skips the same live url.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner request is saved so onCreateOptionsMenu can start it again once the refresh
        // item exists.
        outState.putBoolean("StartProgressWhenActionReady", pendingProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is recorded before delegating, and onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Returning false means Up works only through a resolved parent screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // These are the candidate parents for Up, tried in array order by AndromoActivity's parent
        // lookup.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up is offered only when the activity or application theme name contains "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the request code used by requestWriteSettings. If write access was granted,
        // the ringtone chain resumes with the saved request code and track index. Otherwise the
        // pending request is dropped.
        switch (requestCode)
        {
            case 50: // request for write settings
                if (canWriteSettings())
                {
                    // Both values must still be set. A request cleared while the user was in
                    // settings is not resumed.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        // requestStoragePermission records the code and index again before asking
                        // for storage access, so they stay valid through the next dialog.
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass receives every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            // Codes 1, 2 and 3 are the context-menu groups reused as permission request codes.
            // Each maps to one RingtoneManager type, and the action runs only on a grant.
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, granted or denied, and also for codes
        // this class passes to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: // track info
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag stops the dialog from being saved or refilled
                                // after it is dismissed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // getting track info
                // Dialogs are cancelable by default, which lets the back key trigger the cancel
                // listener below and stop a lookup.
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                // The lookup tasks report only their final result, so the dialog shows no
                // measurable progress.
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and removes dialog 3, so
                        // the next showDialog(3) creates and prepares it afresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title is set after super.onCreate, which has already made the toolbar the action
        // bar, so both titles are updated.
        setToolbarTitle(R.string.Audio267404_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // inflate puts music_controls in place of the stub, and the button lookups below find
            // their views in what it inflated.
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached here and looked up again lazily in
        // updatePlayPauseButtons.
        if (playButton == null) playButton = findViewById(R.id.play);
        // The same listener serves every transport button, and onClick tells them apart by view
        // id.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when only row contents
        // change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label resource is looked up only once, while it is still -1.
        if (labelRes == -1) labelRes = LabelUtils.getLabelRes(this);

        boolean trackInfoWasShown = false;
        if (savedInstanceState != null)
        {
            // Only the flag and texts are restored here. The framework reshows a managed dialog
            // that was open and calls onPrepareDialog, which refills it from these fields.
            trackInfoWasShown = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as the dialog having been shown, which selects the zero
            // maximum age below.
            if (pendingItem != null) trackInfoWasShown = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view before anything else updates
            // it.
            if (statusText != null) setTrackTitle(statusText);
            pendingProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a start without saved state may autostart playback. Recreation after rotation never
        // does.
        firstLaunch = savedInstanceState == null;

        // While the manager is not busy, an expandable playlist is loaded from its saved file by
        // the manager service. Otherwise the playlist is built synchronously from the resource
        // arrays and shown at once.
        if (!Audio267404_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267404_track_types, R.array.Audio267404_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 0 when the track info dialog was showing or a lookup was
                // pending. Otherwise it is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist((showingTrackInfo || trackInfoWasShown) ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, null);
                // The same storage key is used in expandPlaylist.
                builder.id = "Audio267404/playlist_750088_697570_267404";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio267404_track_files, R.array.Audio267404_track_titles, R.array.Audio267404_track_descriptions, R.array.Audio267404_track_types);
                // The modes come from preferences, so the fixed list starts in the user's last
                // shuffle and repeat state. ownerClassName ties the playlist to this activity.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // If the service is not bound yet, refreshList leaves firstLaunch set and
                // onServiceConnected makes the autostart decision instead.
                refreshList();
            }
        }
        else
        {
            // While the manager is still loading, expandability is recomputed only on a fresh
            // start. After recreation the restored flags are kept, and the spinner is shown again
            // if an expansion is still running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio267404_track_types, R.array.Audio267404_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio267404_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // initialize displayRotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotationValue = display.getRotation();

        // -1 makes applyTheme take the primary color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * The play mode is reread on every start. The service is bound at most once until onStop
     * resets the flags. Each receiver is registered only while its field is null, and onStop
     * unregisters it and clears the field.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceStartRequested)
        {
            // The flag is set before bindService, so a second onStart, or playTrack, does not bind
            // again while the connection is still pending.
            serviceStartRequested = true;
            Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and a PLAYER_TYPE of 0. BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null)
        {
            // One receiver covers the five service broadcasts, and AudioServiceReceiver tells them
            // apart by action.
            IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // The playlist manager's five broadcasts go to PlaylistManagerReceiver, which reads
            // loaded or expanded results from the manager's static slot.
            IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        // The service may not be bound yet, in which case the bar stays disabled until
        // onServiceConnected runs.
        updateSeekBar();
    }

    /**
     * This applies only to expandable playlists. EXPANDED re-runs the expansion, SAVED reloads
     * with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // AdHelper.refresh runs only inside this branch, so a fixed playlist keeps its ad
            // unchanged on restart.
            AdHelper.refresh();
            PlaylistStatus status = Audio267404_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Audio267404_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheSyncTask != null)
        {
            // cancel(true) interrupts the worker thread, and doInBackground also checks
            // isCancelled between items, so the loop ends early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStartRequested)
        {
            // A bind still pending is released too. Both flags are reset so the next onStart
            // binds again.
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (serviceReceiver != null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these views forces fresh lookups in setTrackTitle and updateSeekBar after a
        // restart.
        titleView = null;
        seekBar = null;
        // hideRefreshAction also drops any spinner request still pending. A running expansion
        // brings the spinner back only through onCreate after recreation.
        hideRefreshAction();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is saved here so refreshList can restore it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The lookup is cancelled so its result is not delivered to a destroyed activity's
        // dialogs.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // audioService is dropped only here, not in onServiceDisconnected.
        audioService = null;
    }

    @Override
    public void onClick(View view)
    {
        // Prev and next go to the service only when it holds this playlist. Otherwise they move
        // the local selection and redraw the list without starting playback.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands the service this playlist first, so TRACK_INDEX refers to
                    // a position in it, and startPosition 0 plays from the beginning of the track.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of this playlist is sent, or 0 when there is no playlist.
                    intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName(); getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingThisPlaylist only checks that the service holds this playlist, so prev
                // and next go to the service even while it is paused or stopped.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows the new
                // state in a toast, unlike the menu entries, which pass no text.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions are ignored.
        if (pos >= 0)
        {
            // A tap plays the tapped row through the service. Without a bound service, only the
            // local current index moves.
            playTrack(pos);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id selects the action and the item id carries the position. Track info is offered
     * only for a real item, and the ringtone option only on devices with telephony.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int pos)
    {
        // An invalid position adds no entries, so the framework shows no menu.
        if ((playlist != null) && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, and the item id carries the row position that
                // onContextItemSelected reads back.
                menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony())
            {
                menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption)
            {
                menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption)
            {
                menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption)
            {
                menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();
        // The context menu stores the track position as the item id and the action as the group
        // id. An id of -1 therefore goes straight to the superclass.
        boolean handled = true;
        if (pos != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 1, 2 and 3 also serve as permission request codes, mapping to ringtone,
                // notification and alarm. If system settings cannot be written yet, the user is
                // first sent to the write-settings screen. The chain continues in onActivityResult
                // with code 50.
                case 1:
                    if (showRingtoneOption)
                    {
                        if (canWriteSettings())
                        {
                            // Write access is already granted, so the chain goes straight to the
                            // storage step, which may run the action at once.
                            requestStoragePermission(1, pos);
                        }
                        else
                        {
                            requestWriteSettings(1, pos);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, pos);
                        }
                        else
                        {
                            requestWriteSettings(2, pos);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, pos);
                        }
                        else
                        {
                            requestWriteSettings(3, pos);
                        }
                    }
                    break;

                case 4:
                    if (showShareOption)
                    {
                        Intent intent;
                        if (playlist != null)
                        {
                            // getItem can give null for a stale position, which shows an error
                            // toast instead of sharing.
                            AudioItem curItem = playlist.getItem(pos);
                            if (curItem != null)
                            {
                                String nowHeard = describeItem(curItem);
                                if (nowHeard.length() == 0) nowHeard = getString(R.string.listening_to, LabelUtils.getLabel(this, labelRes));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowHeard);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;

                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem curItem = playlist.getItem(pos);
                        if (curItem != null)
                        {
                            curItem.kind.isLive();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads it to choose and start the lookup
                            // task.
                            pendingItem = curItem;
                            // showDialog(3) creates the progress dialog if needed and calls
                            // onPrepareDialog, which starts the lookup for pendingItem.
                            showDialog(3);
                        }
                    }
                    break;

                // Download runs only for downloadable, non-live items. A bound cache service is
                // called directly. Otherwise the request goes as an intent to AudioCacheService,
                // with AUTOPLAY true here and false for group 12.
                case 11: // download and play
                    if (playlist != null)
                    {
                        AudioItem curItem = playlist.getItem(pos);
                        if ((curItem != null) && curItem.isDownloadable() && !curItem.kind.isLive())
                        {
                            // A bound cache service is called directly. The intent path below is
                            // used only while no service is bound.
                            if (cacheService != null) cacheService.download(curItem.uri, false, true);
                            else
                            {
                                Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI", curItem.uri);
                                intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName(); getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null)
                    {
                        AudioItem curItem = playlist.getItem(pos);
                        if ((curItem != null) && curItem.isDownloadable() && !curItem.kind.isLive())
                        {
                            if (cacheService != null) cacheService.download(curItem.uri, false, false);
                            else
                            {
                                Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI", curItem.uri);
                                intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem curItem = playlist.getItem(pos);
                        // Cancelling needs the bound cache service, and there is no intent
                        // fallback, so without it nothing happens.
                        if (curItem != null) cacheService.cancelDownload(curItem.uri);
                    }
                    break;

                // Groups 14 and 15 both play the chosen row and send it to the service through
                // playTrack.
                case 14: // play this track
                    playTrack(pos);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(pos);

                    eventName(); getActivityTitleForAnalytics();
                    break;

                case 16: // pause this track
                    // Pause, stop and reset act on the service only when it holds this playlist
                    // and pos is that playlist's current track.
                    boolean isCurrent = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(pos);
                    }
                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // stop this track
                    isCurrent = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(pos);
                    }
                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track the service also seeks to 0. Stored progress is cleared
                // only when the cache service is bound. The list is redrawn only if one of those
                // happened.
                case 18: // reset playback progress
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean invalidate = false;
                        isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(pos);
                        if (isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(pos), 0);
                            invalidate = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            invalidate = true;
                        }
                        if (invalidate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete from cache
                    if (playlist != null)
                    {
                        AudioItem curItem = playlist.getItem(pos);
                        if (curItem != null)
                        {
                            // A bound service deletes the file directly. Otherwise a DELETE intent
                            // starts the cache service to do it.
                            if (cacheService != null) cacheService.deleteFile(curItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI", curItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups with a valid position also go to the superclass.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            // An id of -1 goes straight to the superclass, whatever its group.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * If the menu item does not exist yet, the request is kept in pendingProgress until
     * onCreateOptionsMenu runs.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            // The refresh item's action view serves as the spinner, and collapsing it in
            // hideRefreshAction ends it.
            refreshItem.expandActionView();
            pendingProgress = false;
        }
        else
        {
            pendingProgress = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null) refreshItem.collapseActionView();
        // The pending request is cleared even when there is no item to update.
        pendingProgress = false;
    }

    private ServiceConnection playbackServiceConnection = new ServiceConnection()
    {
        // The binder must be a ServiceBinder whose serviceRef yields the AudioService. The seek
        // bar is refreshed first because until this point updateSeekBar found no service and left
        // the bar disabled.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // The service may already be paused when the activity connects, so the blink starts
            // here as it would after a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }
            // The playlists are reconciled here. If the service holds a non-empty playlist that
            // isSameAs this one, the service's instance is adopted so its current index and state
            // win. If the service holds none or an empty one, it is given this one. A different
            // non-empty playlist is left in place.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is re-pointed to the adopted instance, so the rows show the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // firstLaunch is true only when onCreate had no saved state. It is cleared after
                // the first try, so rebinding after rotation or onStop does not restart playback.
                // As in refreshList, which acts when the service is already bound by the time the
                // playlist arrives, track 0 autostarts only if the service is stopped, or paused on
                // a different playlist.
                if (firstLaunch)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) playTrack(0);
                    firstLaunch = false;
                }
            }
            // The indicators show the stored preference values, which the connection itself never
            // changes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Telephony is assumed present when no TelephonyManager is available.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field. It is enabled only
     * while the service holds this playlist. Its maximum is the duration, and a position or
     * duration of -1 shows "0:00".
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The maximum is set to the service's duration, and progress values are passed
                    // to seekTo and back unchanged, so a bar position is a playback position.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when titleView is null, that is
                    // after onStop or playTrack cleared it.
                    if (titleView == null) setTrackTitle(audioService.getTrackTitle());
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        // For example, a position of 75000 is handed to TimeFormat.format for the
                        // current-time label, and the bar shows the same value as progress.
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // Progress polling starts only while playing and then repeats every 1000 ms
                    // through progressUpdater.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener that replaces the previous one, so repeated
                // updateSeekBar calls do not stack listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service holds this playlist.
                        // Programmatic setProgress calls arrive with fromUser false.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                // On this path the buttons follow the service's playing flag. When the bar is
                // disabled they are left as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The bar is disabled while the service is missing or holds another playlist, so a
                // drag cannot seek a track from a different list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * This reschedules itself every 1000 ms while the service is playing. It stops once playback
     * stops or the seekBar is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        // A position of -1 is passed through to setProgress, which clamps it to
                        // the bar's minimum.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * This is true whenever the service holds a playlist isSameAs this one, whether or not it is
     * actually playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean play = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (play) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (play) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The local index is set even without a service. Nothing is sent unless the adapter returns an
     * item for that index and the service is bound.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) item = adapter.getItem(index);
        if ((item != null) && (audioService != null))
        {
            // startPosition 0 and autoplay off are set on the service before the play intent is
            // sent.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar refresh the title for the new track.
            titleView = null;
            if (!serviceBound)
            {
                serviceStartRequested = true;
                // If the service is not yet bound, the play intent itself is used to bind, and
                // serviceStartRequested blocks a second bind from onStart.
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // When the service is already bound, the bar is refreshed now. Otherwise
                // onServiceConnected refreshes it.
                updateSeekBar();
            }
        }
    }

    /**
     * With SHUFFLE, the local playlist is shuffled. The service's copy is shuffled only when there
     * is no local playlist or its tracks differ from the local ones. The mode is committed
     * synchronously under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean tracksDiffer = true;
                if (playlist != null)
                {
                    tracksDiffer = !servicePlaylist.hasSameTracks(playlist);
                }
                if (tracksDiffer) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // This file name and the PLAYLIST_MODE key must match getShuffleMode, which reads the mode
        // back on every call.
        SharedPreferences settings = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu changes pass null text and show no toast. Only the indicator button toasts.
        if ((text != null) && (text.length() > 0)) showToast(text);
    }

    /**
     * The stored name must be a ShuffleMode constant, or valueOf throws. valueOf never returns
     * null, so the fallback chain runs only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            // The default is SEQUENTIAL when nothing has been stored yet.
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            // SHUFFLE keeps the current drawable tinted with the primary color. All other modes
            // reset the drawable and use the accent color.
            switch (mode)
            {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service and the local playlist and is committed under REPEAT_MODE. A
     * toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        // Unlike shuffle, the repeat mode reaches the service through its own setter rather than
        // through its playlist object.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) showToast(text);
    }

    /**
     * This mirrors getShuffleMode. The preference wins, and the playlist and service are consulted
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            // The default is OFF. A stored name that is not a RepeatMode constant throws.
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            // ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and ONE_TRACK are tinted with the
            // primary colour, and OFF and anything else with the accent colour.
            switch (mode)
            {
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The template playlist is handed to the manager before the service starts, because the
     * manager reads it when handling EXPAND. The storage key matches the one used in onCreate.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio267404_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, null);
        builder.id = "Audio267404/playlist_750088_697570_267404";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio267404_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives the resource ids of the four arrays, not their contents, and reads
        // the arrays itself.
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267404_track_files);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267404_track_titles);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267404_track_descriptions);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267404_track_types);
        // This file name is shared with loadPlaylist and savePlaylist, so the expanded playlist is
        // what later loads read back.
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", "Audio267404_playlist.json");
        // The manager is asked to write the file after expanding. For that reason the
        // PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // hideRefreshAction.
        showRefreshAction();
    }

    /**
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.action.LOAD", null, this, Audio267404_PlaylistManager.class);
        // The maximum age bounds how old the saved file may be. onCreate passes 0 after a
        // track-info recreation and one day otherwise, and onRestart passes one day.
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", "Audio267404_playlist.json");
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.action.SAVE", null, this, Audio267404_PlaylistManager.class);
        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", "Audio267404_playlist.json");
        // The playlist to save is passed through the manager's static slot before the service is
        // started.
        Audio267404_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The scroll position
     * saved by saveListPosition is then restored.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The activity is passed for the adapter's item-click and context-menu callbacks
                // it implements, together with the row layout.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267404));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            // getPreferences is private to this activity, unlike the shared AudioActivity file
            // holding the modes.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                // The default of 0, the top, applies before any position was saved.
                int pos = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    // For example, with rows 12 to 18 fully visible when saveListPosition ran, 12
                    // was stored and the list returns to row 12.
                    layoutManager.scrollToPosition(pos);
                }
            }
            if (firstLaunch && (playlist != null) && (audioService != null))
            {
                boolean thisPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // On first launch, track 0 autostarts only if the service is stopped, or paused on
                // a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistIsPlaying))
                {
                    playTrack(0);
                }
                // This is cleared only inside the branch, so a call before the service binds
                // leaves the decision to onServiceConnected.
                firstLaunch = false;
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), when no row is fully visible, is stored as 0. The playlist state
            // and current index are written too.
            if (pos == RecyclerView.NO_POSITION) pos = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        // The current index is stored next to the scroll position, and both are
                        // committed synchronously.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The item is set only when external storage is mounted, the index is valid and the item is
     * not live. A ringtone additionally needs telephony. The item and the playlist folder are
     * handed to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An out-of-range index leaves the item null and shows the selected-item error.
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null)
                {
                    if (item.kind.isLive())
                    {
                        // typeLabel turns the type into the words put into the message, for
                        // example the notification_sound string for TYPE_NOTIFICATION.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist folder and the type travel as extras, and the
                        // result comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String typeLabel(int type)
    {
        String label;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types used by this class are accepted. Any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // From API 23 on, writing system settings is a separate per-app grant that the user
            // changes in system settings, and canWrite reports it.
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The pending code and index are recorded first, because the rationale dialog's button handler
     * and onRequestPermissionsResult read them later instead of the arguments.
     */
    private void requestStoragePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // The storage permission is checked on every request, since the user can revoke it between
        // requests.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // This is true after an earlier denial, so the explanation dialog comes before the
            // system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    // Only the positive button asks for the permission. Any other
                                    // button, or cancelling the dialog, clears the pending
                                    // request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio267404.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // The result arrives in onRequestPermissionsResult under the same code, which maps
                // back to the ringtone type there.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // If the permission is already granted, the action runs immediately and the pending
            // request is cleared, since no permission callback will arrive.
            switch (requestCode)
            {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * This opens the system write-settings screen for this package. The answer arrives in
     * onActivityResult with request code 50, and declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettings(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Syrefen.Denak.Ayam.Hutan.Offline"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The positive and negative buttons share one listener, which tells them apart by the
        // button argument.
        new android.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The text is also kept in statusText so it survives recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        // The view is looked up again when onStop or playTrack has cleared the field.
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    private void setCurrentTime(String time)
    {
        // The view is cached after the first lookup. The blink runnable and the state handlers use
        // the same field.
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        // The view is cached after the first lookup. Only updateSeekBar sets the total time.
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both shown callers assign the playlist field before calling, so here playlist and
        // newPlaylist are the same object. When the service already holds a playlist that does not
        // match it and is not isSameAs the new one, the method returns without touching the
        // service, so a different playlist keeps playing.
        if ((audioService != null) && (newPlaylist != null))
        {
            // matches and isSameAs are two separate Playlist tests. The index is carried over only
            // when matches fails and isSameAs holds.
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                if (!current.matches(playlist))
                {
                    if (!current.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // This carries the service's current track over to the new playlist. If the
                    // service playlist's index is -1 or no longer points at the item the service
                    // is playing, the item is searched for in the new playlist, first as an item
                    // and then by its url.
                    int index = current.getCurrentIndex();
                    // For example, if the service plays item X at index 4 and X sits at index 6 in
                    // the expanded list, index 4 now points at another item, so indexOf finds 6
                    // and the new playlist's current index becomes 6.
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            // No current item means no index to carry over. An index of -1, or any
                            // index the new playlist rejects, leaves the new playlist's own
                            // current index unchanged.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, even on the
                // matching path where no index search is done.
                newPlaylist.state = audioService.getState();
            }
            // This is reached whether or not the service had a playlist, so a service with no
            // playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 on every sync that reaches the service.
            audioService.startPosition = 0;
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. The STATE extra must name
     * a PlaybackState constant, or valueOf throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.STATE");
                    intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Playing:
                            // updateSeekBar restarts the 1000 ms polling, since the service now
                            // reports playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                // Stopping the blink also forces the time visible, so it is not
                                // left hidden mid-blink. The same applies for Stopped and
                                // Preparing.
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused shows the play button and starts the blink on the current
                            // time, which runs until a Playing, Stopped or Preparing state
                            // arrives.
                            if (blinkTimer != null) blinkTimer.start();
                            break;

                        case Stopped:
                            if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                            // The bar is looked up here if onStop cleared it, so a stop still
                            // resets it to 0.
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                // When stopped, the title is blanked unless it already shows the
                                // no_track placeholder.
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                            // While preparing, the pause button is shown, as if playing.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Unlike the Stopped case, the bar is not looked up again, so a null
                            // field skips the reset and only the time label changes.
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }
                    // The list is redrawn on every state change so the rows show the current play
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are dropped while seekBar is null, that is, after onStop
                    // and before the next updateSeekBar.
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION is read as 0, which resets the bar and shows the
                        // formatted zero position.
                        int pos = intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                }
                else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows the no_track placeholder. Non-empty text is
                    // blanked while the service is stopped, unless the title already shows the
                    // placeholder.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.ERROR".equals(action))
                {
                    String errorText = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.ERROR_MESSAGE");
                    // A null message leaves the title as it was. Any other message replaces it and
                    // is kept in statusText.
                    if (errorText != null)
                    {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * A swatch of -1 means no color was found, and the controls keep their background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primary)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(swatchColor);
        }
        // A foreground of -1 makes applyTheme look the toolbar theme colour up again itself.
        applyTheme(primary);
    }

    /**
     * A primary of -1 reads the color from the toolbar theme. A resolved attribute id of 0 keeps
     * the previous color. The accent defaults to the primary color.
     */
    private void applyTheme(int primary)
    {
        ImageView iv;
        TextView tv;
        if (primary == -1)
        {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                primaryColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, id));
            }
        }
        else
        {
            primaryColor = primary;
        }
        // For example, with no toolbar_theme attribute, the accent equals the primary colour, so
        // the indicators match the play controls. With one, getInactiveColor derives the accent
        // from that theme and the primary colour.
        accentColor = primaryColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, id), primaryColor);
        }
        iv = findViewById(R.id.play);
        // The transport buttons and time texts take the primary colour, and only the two mode
        // indicators take the accent. updateShuffleIndicator and updateRepeatIndicator later tint
        // them again by mode.
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        tv = findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);
        tv = findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);
        iv = findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        tv = findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the playlist field is replaced, so it compares the
                // service against the previous playlist. It is also true when the service holds no
                // playlist at all. It can only be true when audioService is non-null, which the
                // later setPlaylist call relies on.
                boolean thisPlaylistIsPlaying = false;
                if (audioService != null)
                {
                    thisPlaylistIsPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist is taken from the manager's static slot, not from the intent.
                Playlist loaded = Audio267404_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // The repeat and shuffle modes stored in preferences override whatever modes
                    // the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the service this playlist, and the
                    // setPlaylist below does it again when thisPlaylistIsPlaying.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back right away through the manager's save
                    // action.
                    savePlaylist();
                    if (thisPlaylistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the swap, the bar and blink are brought in line as onServiceConnected
                    // does.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the list is rebuilt from resources. This
                // request also saves the result after expanding.
                expandPlaylist();
            }
            else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This prepares the same way as PLAYLIST_LOADED, but nothing is saved here,
                // because the expansion request already asked the manager to save.
                boolean thisPlaylistIsPlaying = false;
                if (audioService != null)
                {
                    thisPlaylistIsPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio267404_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (thisPlaylistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner is hidden even when the manager handed back no playlist.
                hideRefreshAction();
            }
            else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267404.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING affects the UI, by ending the spinner started in
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Once the cache service connects, a save to Audio267404_cache.dat is queued.
            cacheService.queueSave("Audio267404_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    private View trackInfoView;
    /**
     * The scroll offset of the info dialog. It is saved while the dialog shows and reset to 0 for
     * each new result.
     */
    int trackInfoScrollY;
    /**
     * fillTrackInfo fills these, and onSaveInstanceState saves them so dialog 2 can be refilled
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is true from displayTrackInfo until the info dialog's OK button or its cancel.
     */
    boolean showingTrackInfo;
    /**
     * This is the item whose lookup dialog 3 starts. It is cleared when the lookup completes,
     * fails to open or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write on any thread visible to later reads on other threads, such as the
     * isNewHtml check on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * The extra fields are joined in the order album, artist, year. For example, title "Song",
     * album "A" and artist "B" give "Song (A, B)", and artist "B" with year "2001" gives "Song (B,
     * 2001)". The url is appended after a space when the item shows urls. With no title the url
     * alone is used, and the result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String trackDescription = "";
        String title;
        if ((item != null) && (title = item.title) != null && title.length() > 0)
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasAlbum || hasArtist || hasYear)
            {
                // For example, title "Song" with only year "2001" gives "Song (2001)", and with no
                // album, artist or year the result is just "Song".
                trackDescription = title + " (";
                if (hasAlbum)
                {
                    trackDescription += album;
                    if (hasArtist)
                    {
                        trackDescription += (", " + artist);
                    }
                    if (hasYear)
                    {
                        trackDescription += (", " + year);
                    }
                }
                else if (hasArtist)
                {
                    trackDescription += artist;
                    if (hasYear)
                    {
                        trackDescription += (", " + year);
                    }
                }
                else if (hasYear)
                {
                    trackDescription += year;
                }
                trackDescription += ")";
            }
            else
            {
                trackDescription = title;
            }
            if (item.showsUrl())
            {
                if (trackDescription.length() > 0) trackDescription += " ";
                trackDescription += item.uri;
            }
        }
        else if ((item != null) && ((title = item.uri) != null) && (title.length() > 0))
        {
            trackDescription = item.uri;
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queuing more
     * toasts.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * An empty result is recognised by reference, so only the very instance returned by
     * LookupResult.empty() counts as empty. A found name is added below the title after a blank
     * line, for example "Song", a blank line, then "Station".
     */
    private void fillTrackInfo(AudioItem item, LookupResult result)
    {
        if ((result != null) && (result != LookupResult.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // The first line reads online when status is non-zero and offline otherwise. Each
            // following line puts one figure into its string resource: current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so those sections stay hidden in dialog 2.
        // The description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending fields are cleared at once. The dialog work is posted to handler so it
     * runs on the main thread: the progress dialog is removed, the fields are filled, scroll is
     * reset to the top, and the info dialog is shown.
     */
    void displayTrackInfo(final AudioItem item, final LookupResult result)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // The lookup callback may run off the main thread, and posting moves the dialog work
            // to the main thread.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) calls onPrepareDialog, which copies the fields just filled
                    // into the dialog's views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * This needs a bound cache service and a non-empty url before the disk is checked.
     */
    private boolean isCachedFilePresent(String url)
    {
        return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Posted to the handler when an asset cannot be opened. Being a static nested class, it refers
     * to the activity only through its explicit field.
     */
    static private class ShowTrackInfoErrorRunnable implements Runnable
    {
        ShowTrackInfoErrorRunnable(Audio267404 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
            // The toast is shown with the application context taken at construction, after the
            // progress dialog is removed.
            context = activity.getApplicationContext();
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
            Toast.makeText(context, context.getString(R.string.error_getting_track_info, item.title), Toast.LENGTH_LONG).show();
        }

        private Audio267404 activity;
        private AudioItem item;
        private Context context;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields. Each section's heading, divider and text
        // are shown together only when that text is non-empty.
        switch (id)
        {
            case 2: // track info
                if (showingTrackInfo && (trackInfoView != null))
                {
                    View view;
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) title.setText(trackInfoTitle);
                        else title.setText(getString(R.string.track_has_no_title));
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View bar = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (bar != null) bar.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (bar != null) bar.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    bar = trackInfoView.findViewById(R.id.album_line);
                    TextView album = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (bar != null) bar.setVisibility(View.VISIBLE);
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (bar != null) bar.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    bar = trackInfoView.findViewById(R.id.year_line);
                    TextView year = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (bar != null) bar.setVisibility(View.VISIBLE);
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (bar != null) bar.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    bar = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (bar != null) bar.setVisibility(View.VISIBLE);
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (bar != null) bar.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    bar = trackInfoView.findViewById(R.id.description_line);
                    TextView description = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (bar != null) bar.setVisibility(View.VISIBLE);
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the ScrollView has
                            // laid out. It is attempted only when a description section exists.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (view != null) view.setVisibility(View.GONE);
                        if (bar != null) bar.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
                break;

            // The lookup for dialog 3 starts each time the dialog is prepared, using pendingItem.
            // A null pendingItem posts the missing-track toast instead.
            case 3: // getting track info
                AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.kind.isLive())
                    {
                        // Live items go through the cache lookup only when their url differs from
                        // lastBadHtml. Otherwise the dialog opens at once with an empty result.
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            // The callback gets the activity and the item, so the result is shown
                            // for that item. The task is kept in trackInfoTask so it can be
                            // cancelled.
                            Audio267404_TrackLookupCallback callback = new Audio267404_TrackLookupCallback(this, item);
                            CacheLookupTask lookupTask = new CacheLookupTask(callback);
                            trackInfoTask = lookupTask;
                            lookupTask.execute(item.uri);
                        }
                        else
                        {
                            handler.post(new Audio267404_ShowTrackWithoutInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // Non-live items read the file's own tags: assets through a file
                        // descriptor, and anything else by url in RemoteInfoTask.
                        Audio267404_TrackInfoCallback infoCallback = new Audio267404_TrackInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetDescriptorTask assetTask = new AssetDescriptorTask(infoCallback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetFile = item.uri;
                                String folder = playlist.folder;
                                // The asset path is prefixed with the playlist folder when one is
                                // set. For example, folder "sounds" and url "a.mp3" give
                                // "sounds/a.mp3".
                                if ((folder != null) && !"".equals(folder))
                                {
                                    assetFile = folder + "/" + assetFile;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The catch clears the task state and posts the error
                                // toast.
                                assetTask.execute(getAssets().openFd(assetFile));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new ShowTrackInfoErrorRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Audio267404_TrackInfoFailedRunnable(this));
                    }
                }
                break;
        }
    }

    // Reconciles the cache state of every playlist entry with the current playback state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Cancellation is checked before each item, and onPostExecute skips the redraw once the
         * task is cancelled. onStop cancels it.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed;
            if ((playlist != null) && (cacheService != null))
            {
                // These settings are read once per run, so a change made during a run takes effect
                // on the next one.
                boolean cacheEnabled = AutoCacheSettings.isCacheEnabled();
                boolean autoDownload = AutoCacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, so no item here counts as current.
                    AudioItem current = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, and changed then covers
                    // only the items already seen.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (cacheService.hasItem(url))
                            {
                                CacheItem cached = cacheService.getItem(url);
                                // A downloaded flag is cleared when caching is disabled or the
                                // cached file no longer exists on disk.
                                if (cached.downloaded && !(cacheEnabled && isCachedFilePresent(url)))
                                {
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cached.state;
                                // QUEUED items are downloaded only with auto-download on, and only
                                // if they are downloadable and not live. Items marked PLAYING or
                                // STREAMING that are not the service's current item in this
                                // playlist are reset to STOPPED.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.kind.isLive())
                                    {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!sameList || !isCurrent))
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged while stopped.
                            if (sameList && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        // The current item's status is rewritten on every run
                                        // while it plays or is paused, so changed is true and the
                                        // list is redrawn even if the status was already correct.
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound playback service, only stale downloaded flags are corrected.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (cacheService.hasItem(url) && cacheService.getItem(url).downloaded && !(cacheEnabled && isCachedFilePresent(url)))
                            {
                                cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // changed is true whenever any status or flag was rewritten, and it is unboxed here.
            if (!isCancelled() && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * This stays -1 until onCreate reads the display rotation, which is 0 to 3.
     */
    private int displayRotationValue = -1;
}
