/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService and keeps
 * download and cache state in step through AudioCacheService. The playlist is either built at once
 * from resource arrays or, when it can expand, loaded or expanded by Audio267411_PlaylistManager;
 * the result comes back as a broadcast to PlaylistManagerReceiver, which swaps the playlist in,
 * hands it to the service and refreshes the list adapter. Shuffle and repeat modes are stored in
 * shared preferences and copied into both the local playlist and the playlist the service holds.
 * Setting a track as ringtone, notification or alarm sound first passes a write-settings check,
 * then a storage permission request, before SetRingtoneService is started. The service bind and
 * the three receivers are set up in onStart and torn down in onStop, so every service call must
 * null-check audioService.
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
 * Audio player screen for a single playlist.
 */

public class Audio267411 extends AndromoActivity implements  View.OnClickListener, PlaylistAdapter.ItemClickListener,
																PlaylistAdapter.ContextMenuBuilder {
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable passes
	 * it the "material" key.
	 */
	private static AndromoActivity.ThemeChecker parentHelper = new AndromoActivity.ThemeChecker();

	/**
	 * Last text given to setTrackTitle; it is saved with the instance state and compared against
	 * the no_track string before the title is cleared.
	 */
	private String statusText;

	/**
	 * Set when the player bind connects and cleared in onDestroy; most methods test it for null,
	 * since the bind is asynchronous and may not have completed yet.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered: onStart creates and registers it once, and onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Taken from the binder in cacheConnection; downloads, deletes and progress resets use it
	 * directly when non-null and otherwise fall back to starting the cache service with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Registered in onStart and released in onStop like the other receivers, with null meaning not
	 * registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved in instance state so a recreated dialog
	 * reopens at the same place; new info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are filled by setTrackInfo, shown by onPrepareDialog for dialog 2 and
	 * saved across recreation; a null or empty one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running or about to start; it is parcelled under
	 * "GettingTrackInfo" so a recreated screen knows a lookup was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task; cancelling the progress dialog or onDestroy cancels it, and its
	 * completion paths set it to null.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared by hasNewBadHtml against an item URI; it is restored from and saved to instance
	 * state, and read from more than one thread.
	 */
	volatile String lastBadHtml;

	private boolean startFirstTrackPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Set when showRefreshButton runs before the options menu exists; onCreateOptionsMenu applies
	 * it once refreshMenuItem is available.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; true for playlists that can
	 * expand.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog should be visible; its OK and cancel handlers clear it, and
	 * a saved true value makes onCreate load the playlist synchronously.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	/**
	 * Set to null when the cache service disconnects.
	 */
	private ServiceConnection cacheBinding;

	private static boolean sFirstLaunch = true;

	/**
	 * -1 means the app label resource has not been looked up yet; onCreate fills it only once.
	 */
	int appLabelId = -1;
	/**
	 * Background color for the music controls, taken from the toolbar swatch when one is
	 * available.
	 */
	private int toolbarColor;

	private SeekBar seekBar;

	/**
	 * The three REQUEST_SET_* codes serve both as runtime permission request codes and as the
	 * pending action type; REQUEST_WRITE_SETTINGS is only used as an activity result code.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 means no request is pending. Otherwise the type holds one of the
	 * REQUEST_SET_* codes and the index holds the track.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Overwritten in onStart from PodcastPreferences each time the screen becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily and reused, so a new message replaces the text of the toast already showing
	 * instead of queuing another.
	 */
	private Toast toast = null;

	/**
	 * Both colors are replaced by applyThemeColors in onCreate and again when the toolbar swatch
	 * is ready; active tints the transport controls, inactive the mode indicators when off.
	 */
	private int activeColor = -0x20000001;
	private int inactiveColor = -0x20000001;

	/**
	 * serviceBound turns true in onServiceConnected; serviceBindRequested turns true as soon as
	 * bindService is called, so onStart does not bind twice while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * True when the track resources need expansion by the playlist manager; saved in instance
	 * state and checked again in onRestart and onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Feature switches: each one gates both whether its context or options menu entry is added and
	 * whether the selection is acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Phase of the blink: the next tick shows the current time when true and hides it when false.
	 */
	private boolean blinkOn = false;

	/**
	 * Created during construction, so its posts run on the thread that built the activity; used to
	 * leave dialog callbacks before removing or showing dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cancelled and cleared in onStop; while it runs it reads playlist and service fields from a
	 * background thread.
	 */
	private CacheSyncTask cacheSyncTask;

	// class for communication with our service.
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder; its serviceRef yields the AudioService
			// instance used directly for state queries.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The seek bar needs audioService, so it is refreshed as soon as the service reference
			// exists.
			updateSeekBar();

			// A paused service makes the current time blink, as the state broadcast for Paused
			// does.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// An empty service is given this playlist without autoplay; a service already holding
			// the same playlist is kept, and its instance replaces ours so its current index and
			// state show in the list; a different playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;	// preserve playback state etc
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// On a fresh launch the first track is started here or in refreshPlaylistView,
				// whichever sees both the playlist and the service first. Clearing the flag keeps
				// it from starting twice. As in refreshPlaylistView, it plays only if the service
				// is stopped, or paused on another playlist.
				if (startFirstTrackPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					startFirstTrackPending = false;
				}
			}

			// Mode icons read the stored modes, so they can be drawn right after the bind whether
			// or not a playlist exists.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName service) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Asks the cache service to save its data to the file name specific to this screen.
			cacheService.queueSave("Audio267411_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; stopBlinking ends the
	 * cycle and forces the label visible.
	 */
	private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Runs every 1000 ms while the service is playing and simply does not reschedule once it is
	 * not; it is posted on the seek bar, so it only runs while a seek bar exists.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position, and the label then reads
					// 0:00.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the system write-settings screen: if the permission is now held, the
		// saved action continues with the storage permission step; otherwise the saved action is
		// dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			if (v.getId() == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service and starts it at the
					// playlist's current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio267411.this, audioService.getClass());
					intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (v.getId() == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (v.getId() == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (v.getId() == R.id.prev) {
				// Previous and next only command the service when it holds this playlist;
				// otherwise they just move the selection in the local playlist and redraw the
				// list.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else {
					// change selected track
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (v.getId() == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else {
					// change selected track
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (v.getId() == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between the two modes and shows a confirming
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (v.getId() == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the track index, and the group id selects the action. buildContextMenu
	 * adds groups 1 to 4 and 6, with the index as the item id. An id of -1 goes straight to the
	 * superclass, and so does an unknown group. Every handled group returns true, even when its
	 * action was skipped because a flag was off or the item was missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:	// ringtone
					// Write-settings access is needed first; if it is missing,
					// requestWriteSettingsPermission saves the action and onActivityResult resumes
					// it with the storage step.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
						}
					}

					processed = true;
					break;
				case 2: // notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
						}
					}

					processed = true;
					break;
				case 3: // alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_ALARM_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
						}
					}

					processed = true;
					break;
				case 4:	// share
					if (shareMenuEnabled) {
						// The share text describes the chosen track, with the app label text as
						// fallback when the built text is empty.
						String shareText = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, LabelUtils.getLabel(this, appLabelId));
								}

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);

								startActivity(intent);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					processed = true;
					break;
				case 6:	// show track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.kind.isLive();
							// Dialog 3 is the progress dialog; onPrepareDialog reads
							// pendingTrackItem and starts the lookup that fills dialog 2.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}

					processed = true;
					break;
				case 11:	// play now
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						// Only downloadable, non-live items are fetched; the third download
						// argument matches the AUTOPLAY extra sent when the cache service is not
						// bound, true here so the track plays once fetched.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent(
										"com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
					}

					processed = true;
					break;
				// Same as play now, but with autoplay false, so the track is only stored.
				case 12:	// cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent(
										"com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					processed = true;
					break;
				// Cancelling a download needs the bound cache service; with no binding nothing is
				// sent.
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}

					processed = true;
					break;
				case 14: // play from here
					playTrack(index);
					getEventKey();
					getActivityTitleForAnalytics();
					processed = true;
					break;
				case 15:	// context menu "Play"
					playTrack(index);
					getEventKey();
					getActivityTitleForAnalytics();
					processed = true;
					break;
				case 16:	// context menu "Pause"
					// Pause and Stop act only when the service holds this same playlist and the
					// index is its current track, so they never affect playback of a different playlist.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}

					processed = true;
					break;
				case 17:	// context menu "Stop"
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					processed = true;
					break;
				// For the track the service is on, the player seeks to 0 and the stored progress
				// is zeroed; for any other track only the stored progress is zeroed, which
				// requires the cache service, otherwise nothing changes and the list is not
				// redrawn.
				case 18:	// context menu "Reset Progress"
					if (audioService != null && playlist != null) {
						// set track back to start and discard any progress saved in the cache file
						boolean updated = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							updated = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								updated = true;
							}
						}

						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					processed = true;
					break;
				// Deletes the cached file, directly through the bound service or by starting the
				// cache service with a DELETE intent carrying the URI.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.Syrefen.Denak.Ayam.Hutan.Offline.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					processed = true;
					break;
				default:
					// Unknown groups return the superclass result directly, skipping the common
					// return below.
					return super.onContextItemSelected(item);
			}
		} else {
			processed = super.onContextItemSelected(item);
		}

		return processed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio267411_activity_title);

		// The controls are inflated into the stub before the buttons are looked up, since those
		// buttons live inside the music_controls layout.
		ViewStub vs = findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id it has in
			// R.layout.music_controls. onToolbarSwatchReady looks the controls up by
			// R.id.music_controls.
			vs.setInflatedId(View.NO_ID);
			View viewStubChild = vs.inflate();
			if (viewStubChild == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// Buttons may already be cached by updatePlayPauseButtons; they are looked up only when
		// still null.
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

		ImageButton prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; later code calls it without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // reduce layout calculations
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// look up the app label only once
		if (appLabelId == -1) {
			appLabelId = LabelUtils.getLabelRes(this);
		}

		// A showing dialog or a pending lookup forces the saved playlist to be reloaded with a
		// maximum age of 0.
		boolean updatePlaylist = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			updatePlaylist = pendingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the title text shown before recreation.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// start the first track only on a fresh launch, not on a device rotation
		startFirstTrackPending = savedInstanceState == null;

		// When the manager is idle, this screen decides how to get its playlist; when it is still
		// loading or expanding, its result broadcast will deliver the playlist instead.
		if (!Audio267411_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio267411_track_types, R.array.Audio267411_track_files);
			if (playlistExpandable) {
				// the user can click on the search(ing) menu item to see expansion progress
				needRefreshAction = true;

				long maxAge;
				if (showingTrackInfo || updatePlaylist) {
					// If we were showing a dialog, it's important to complete the
					// loading synchronously (similar to a rotation)
					maxAge = 0;
				} else {
					// a saved playlist up to one day old is reused
					maxAge = DateUtils.DAY_IN_MILLIS;
				}

				// The manager loads the saved JSON playlist if it is no older than maxAge; success
				// arrives as PLAYLIST_LOADED, failure as PLAYLIST_NOT_LOADED, which starts an
				// expansion.
				loadPlaylist(maxAge);
			} else {
				// The current playlist will not expand, so just build
				// it directly.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(null, null);
				// The same id is used when expanding, so playlists built either way compare as the
				// same playlist.
				playlistBuilder.id = "Audio267411/playlist_750088_697570_267411";
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this,
						R.array.Audio267411_track_files,
						R.array.Audio267411_track_titles,
						R.array.Audio267411_track_descriptions,
						R.array.Audio267411_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from the stored preferences, so a rebuilt playlist keeps the user's
				// choice.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation the restored flags are kept; only a fresh launch recomputes them while
			// the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio267411_track_types, R.array.Audio267411_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the refresh progress straight away.
			if (Audio267411_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// refresh the ad
		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adContainer);

		// to track device rotation
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows the gathered track info and dialog 3 is the indeterminate progress dialog
		// shown during the lookup; other ids go to the superclass.
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Closing the dialog either way clears the flag, so it is not
								// reopened after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup; removeDialog discards
						// the dialog so the next showDialog(3) builds and prepares a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is always shown in the toolbar with its icon; with
		// sharing off it is removed.
		if (shareButtonEnabled) {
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

		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A lookup still running is cancelled so it does not report to a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String shareText = "";
				// With a prepared track, the share text uses the service's title, skipping an
				// empty title or the no_track placeholder, and appends the URI when the item shows
				// it; otherwise it describes the local current item.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem curItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(curItem);
				}

				// Falls back to a text built from the app label when nothing else was found.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							LabelUtils.getLabel(this, appLabelId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				processed = true;
				break;
			}
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			// The list position is saved first, then the manager is asked to expand the playlist
			// again.
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			// The shuffle items leave processed false, so the superclass also receives them after
			// the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat items act only when a playlist exists; otherwise the superclass handles them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}

				break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves list position and playlist state each time the screen leaves the foreground.
		savePreferences();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream status, description) is shown with its heading
		// and divider when its field has text, and all three views are hidden when it is null or
		// empty; an empty title shows the no-title string instead.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv = trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					tv = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}


					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}


					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}


					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					tv = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier could be clamped to the old content height.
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
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {	// getting track info
			// The lookup depends on the item: a live stream asks the stream server, an asset is
			// read through its file descriptor, and any other file is read from its URI; each
			// callback gets this screen and the item.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.kind.isLive()) {	// live stream: ask the stream server
					// A live URI equal to lastBadHtml is not looked up again; its info is shown at
					// once with the empty result.
					if (hasNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						Audio267411_TrackLookupCallback listener = new Audio267411_TrackLookupCallback(this, item);
						CacheLookupTask shoutcastTask = new CacheLookupTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {	// avoid contacting the Internet twice
						showTrackInfo(item, LookupResult.empty());
					}
				} else {	// read the tags of the file itself
					pendingTrackItem = item;
					Audio267411_TrackInfoCallback listener = new Audio267411_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetDescriptorTask assetTask = new AssetDescriptorTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// A folder of "audio" and a URI of "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves the URI alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio267411_ShowTrackWithoutInfoRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed from a posted task
				// rather than inside this callback, and the failure is told.
				if (handler != null) {
					handler.post(new Audio267411_TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// start: shuffle sub-menu
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem toCheck;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					toCheck = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
				} else {
					toCheck = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
				}

				if (toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				MenuItem toCheck;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default in case the mode matches none of the cases.
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				toCheck = repeatModeMenu.findItem(id);
				if (toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// A grant runs the saved action for the saved track index; a denial does nothing.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending action is cleared whatever the result, so a later grant cannot replay it.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back in front, an expandable playlist checks the manager's status: EXPANDED expands
		// again, SAVED reloads the file if it is younger than one day, and any other status
		// changes nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio267411_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {	// reload if older than a day
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys here are read back in onCreate; the scroll offset is stored only while the
		// dialog is showing, so otherwise onCreate reads its default of 0.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is read each time, since it may have changed in preferences while the
		// screen was hidden.
		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to the player service.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service for the bind if it is not already running.
			Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED");
			filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.ERROR");

			// Each receiver is created and registered once; onStop unregisters it and sets it back
			// to null so the next onStart registers it again.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the seek bar with whatever service state is known at this point.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// last chance to save the playlist to file in case it hasn't already been saved
		if (playlistExpandable && !Audio267411_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// cleanup, a bind still pending included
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

		// A null title view makes the next updateSeekBar write the service's track title again;
		// the seek bar is looked up anew on each update.
		trackTitleView = null;
		seekBar = null;

		// Also clears progressPending, so the refresh progress is not replayed on the next menu
		// creation.
		hideRefreshButton();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 means no primary color is available, and the controls keep their background.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// An accent of -1 makes applyThemeColors take the color from the toolbar theme instead.
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio267411_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventKey() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// list cache fragment

	final class CacheSyncTask extends AsyncTask {
		Audio267411 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updatedView = false;

			if (owner.playlist != null && owner.cacheService != null) {
				boolean autoCache = AutoCacheSettings.isCacheEnabled();
				boolean queuedDownload = AutoCacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean listIsCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// With the service on another playlist, AudioItem.empty() stands in for the
					// current item in the comparisons below.
					AudioItem currentItem = listIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// make sure cached files still exist and queued items still running
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean downloaded = autoCache && Audio267411.isCachedFile(owner, uri);
									if (!downloaded) {
										owner.cacheService.setDownloaded(uri, false);
										updatedView = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued entries are sent to the download again when auto-download
								// is on, for downloadable non-live items only.
								if (queuedDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.kind.isLive()) {
										owner.cacheService.download(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!listIsCurrent || !isCurrentItem) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updatedView = true;
									}
								}
							}

							// The current track's entry follows the service: playing and streaming
							// gives STREAMING, playing otherwise gives PLAYING, paused gives
							// PAUSED, and any other state leaves it as it is.
							if (listIsCurrent && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updatedView = true;
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updatedView = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updatedView = true;
								}
							}
						}
					}
				} else {
					int count = owner.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							// make sure cached files still exist
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean downloaded = autoCache && Audio267411.isCachedFile(owner, uri);
									if (!downloaded) {
										owner.cacheService.setDownloaded(uri, false);
										updatedView = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(updatedView);
		}

		@Override
		protected void onPostExecute(Object o) {
			// The background result is a Boolean, unboxed here.
			boolean updatedView = (boolean)o;

			if (!isCancelled() && updatedView) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// adapter callbacks

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as the recycler's no-position value, are ignored.
		if (index >= 0) {
			playTrack(index);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void buildContextMenu(ContextMenu menu, int index) {
		// An invalid index adds nothing; the track info entry needs the item, and the ringtone
		// entry also needs a phone device. Each entry carries the track index as its item id.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneDevice()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// internal helpers

	private String buildNowPlayingText(AudioItem item) {
		// With a title, artist, album and year follow in parentheses when present, and the URI is
		// appended when the item shows it; for example a title "Song", artist "A" and album "B"
		// give "Song (A, B)". Without a title the URI alone is used, and a null item leaves the
		// text empty. The result is always wrapped in the listening_to string.
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlaying = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				if (item.showsUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	private void requestStoragePermission(int requestCode, int index) {
		// The action and index are saved first, since the permission result arrives later in
		// onRequestPermissionsResult.
		pendingPermissionType = requestCode;
		pendingPermissionIndex = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE: {
										// explanation accepted, request the permission.
										ActivityCompat.requestPermissions(Audio267411.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									}
									default: {
										// cancelled
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						});
			} else {
				// no explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {	// no need to request permission
			// With the permission already held, the action runs at once; a code outside the three
			// leaves nothing to do, but the saved action is still cleared.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE: {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_SET_NOTIFICATION_SOUND: {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_SET_ALARM_SOUND: {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge) {
		// The file name here must match the one given to SAVE and EXPAND so the manager reads what
		// it wrote.
		Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.action.LOAD", null, this, Audio267411_PlaylistManager.class);
		intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", "Audio267411_playlist.json");
		intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void setTrackInfo(AudioItem item, LookupResult result) {
		// LookupResult.empty() is recognised by reference and treated like a null result.
		if (result != null && result != LookupResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A server title is appended after a blank line; for example "Station" and "Song"
			// become "Station", two line separators, then "Song".
			if (result.getTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Stream status: online when result.status is non-zero, followed by current and unique
			// listeners, peak, maximum and bitrate, one per line.
			trackInfoShoutcast =
					(result.status != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) +
							lineSeparator +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
							lineSeparator +
							getString(R.string.metadata_peak_listeners, result.peakListeners) +
							lineSeparator +
							getString(R.string.metadata_max_listeners, result.maxListeners) +
							lineSeparator +
							getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared here, so their sections are hidden in dialog
		// 2; the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final LookupResult result) {
		// Clearing the task and item first means cancel and onDestroy no longer target a finished
		// lookup.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			// The dialog swap is posted so it runs on the handler's thread after the current
			// callback returns; the progress dialog is removed before the info dialog is shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup has answered: its task is let go, so that cancelling the progress dialog or leaving
	 * the screen no longer cancels it.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
	}

	/**
	 * New track info opens scrolled to the top; only a dialog restored with the screen keeps its
	 * offset.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * No item waits for its info any more, so a screen recreated from saved state does not look it
	 * up again.
	 */
	void prepareTrackInfoDialog() {
		pendingTrackItem = null;
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// A null service or playlist changes nothing. A service already holding a different
		// playlist is left alone; when it holds another instance of the same playlist, the track
		// it is on is carried into the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if its item is still the service's current
					// item; otherwise the new playlist is searched by item, then by URI, and a
					// miss gives -1, which leaves the new playlist's index unchanged.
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

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state, then replaces the
				// service's playlist.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		// Both icons follow the stored modes, not the playlist fields.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			// Starting the blink requires the blinker; stopBlinking also needs the label so it can
			// make it visible again.
			progressBlinker.start();
		}
	}

	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			// The label is forced visible so a stop in the hidden phase does not leave the time
			// invisible.
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// The seek bar may have been cleared in onStop, so it is looked up again if needed.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Static and passed the screen so the background sync task can call it; true only with a bound
	 * cache service, a non-empty URI and an existing file at the cache path.
	 */
	static boolean isCachedFile(Audio267411 audio, String uri) {
		return audio.cacheService != null && uri != null && uri.length() > 0
				&& new File(audio.cacheService.getPath(uri)).exists();
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Off shows the shuffle icon with the inactive tint; on keeps the current drawable and
		// only switches to the active tint.
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// The local playlist takes the mode and is reshuffled when it turns on.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's playlist is reshuffled only when no local playlist exists or its
			// tracks differ from the local one; with the same tracks it is left in its order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// The mode name is stored under "PLAYLIST_MODE", where getShuffleMode reads it back;
		// commit writes it synchronously.
		SharedPreferences settings =
				getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK shows its own icon; ALL_TRACKS shares the OFF icon and differs only by the
		// active tint.
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The service, the local playlist and the stored preference all get the new repeat mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings =
				getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored under "REPEAT_MODE" for getRepeatMode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel and tells them apart by the button id.
		new android.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause only when playing and the service holds
		// this playlist, play otherwise.
		boolean pauseButtonOnly = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (pauseButtonOnly) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (pauseButtonOnly) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean hasNewBadHtml(String html) {
		// True for any non-null string that differs from lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(int requestCode, int index) {
		// The action is saved before leaving for the system screen; onActivityResult resumes it
		// under REQUEST_WRITE_SETTINGS.
		pendingPermissionType = requestCode;
		pendingPermissionIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE: {
								// let the user grant the write settings permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for this app's own package.
								intent.setData(Uri.parse("package:com.Syrefen.Denak.Ayam.Hutan.Offline"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							default: {
								// cancelled
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int accent) {
		// -1 selects the color from the toolbar theme when that attribute resolves to a non-zero
		// resource; any other value is used as given.
		if (accent == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getColorFromTheme(ThemeUtils.getTheme(this, theme));
			}
		} else {
			activeColor = accent;
		}

		// Without a resolvable theme, the inactive color equals the active one.
		inactiveColor = activeColor;

		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, theme), activeColor);
		}

		// update several buttons and text views

		ImageView playImageView = findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		playImageView = findViewById(R.id.pause);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Mode indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to active when a mode is on.
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Requires mounted external storage and a valid index. Live streams are refused for every
	 * sound type. Ringtones are also refused when isPhoneDevice returns false. The work itself
	 * is done by SetRingtoneService, which also receives the playlist folder.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.kind.isLive()) {
						// getSoundTypeName accepts only the three RingtoneManager types passed in
						// from the permission paths.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void playTrack(int index) {
		// The index is stored locally, then the item is fetched from the adapter; with no adapter
		// or no item at that index, or no service, nothing is sent.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;

		if (currentItem != null && audioService != null) {
			// set playlist and index before playing
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes updateSeekBar write the new track's title.
			trackTitleView = null;
			// An unbound service is bound with the same intent; the seek bar then updates when the
			// connection arrives.
			if (!serviceBound) { // bind the service now
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private String getSoundTypeName(int type) {
		// Maps the RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException.
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	private void setTrackTitle(String value) {
		// The text is kept in statusText even when the view cannot be found, so it survives
		// recreation.
		statusText = value;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio267411_PlaylistManager.class);

		// update the app static playlist, relied on by the receiver.
		// no need to go through Intent extras.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(null, null);
		playlistBuilder.id = "Audio267411/playlist_750088_697570_267411";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		// The manager receives an empty playlist carrying the id and modes through this static
		// holder, and builds the tracks from the resource ids below.
		Audio267411_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267411_track_files);
		intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267411_track_titles);
		intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267411_track_descriptions);
		intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267411_track_types);
		intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", "Audio267411_playlist.json");
		// The manager is asked to save after expanding, so the next launch can load the file.
		intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows the refresh progress, or saves it for when the menu exists.
		showRefreshButton();
	}

	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once and later only given the new playlist, which keeps the
			// recycler from rebuilding.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio267411));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// move recycler view to saved position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Starts the first track only on a fresh launch when both the playlist and the service
			// are present: playing if the service is stopped, or paused on another playlist.
			if (startFirstTrackPending && playlist != null && audioService != null) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}

				startFirstTrackPending = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings =
				getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// The stored name goes through valueOf, so it must be an existing RepeatMode name;
			// with no stored value OFF is used.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Only reached when the preferences object is null; the playlist, then the service, then
		// OFF supply the mode.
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
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings =
				getSharedPreferences("com.Syrefen.Denak.Ayam.Hutan.Offline.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// Same rule as getRepeatMode: the stored name must be a ShuffleMode name and
			// SEQUENTIAL is the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void savePreferences() {
		if (layoutManager != null) {
			// save recycler view position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The playlist's state and current index are saved alongside the list
						// position.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist counts as the same playlist as the one on this
		// screen.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// To detect device rotation
	private int lastRotation = -1;

	private boolean canWriteSettings() {
		// Below Android M the check always passes, since the write-settings grant does not exist
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneDevice() {
		// A missing telephony service counts as a phone; otherwise any phone type but
		// PHONE_TYPE_NONE does.
		TelephonyManager telephonyService = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshButton() {
		// Expands the refresh action view when the item exists; otherwise progressPending keeps
		// the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}

		progressPending = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call, since onStop clears the cached reference.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is enabled only while the service holds this playlist; otherwise it is
			// disabled and left as it is.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is written only when the title view was cleared, so a text set by
					// a broadcast is not overwritten on every update.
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

					duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// The progress updater starts only while playing; it stops rescheduling itself
					// when playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call; user drags seek the service
				// only for this playlist but always update the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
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

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylistFile() {
		// The static holder must hold this screen's playlist before SAVE starts, because the
		// manager takes the playlist from there.
		Intent intent = new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.action.SAVE", null, this, Audio267411_PlaylistManager.class);
		intent.putExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.FILENAME", "Audio267411_playlist.json");
		Audio267411_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// play/pause change broadcast receiver

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist, so another
			// screen's playback does not change these controls.
			if (isPlayingThisPlaylist()) {
				if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED".equals(action)) {
					String trackStateName = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.STATE");
					intent.getIntExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE", 0);
					// The STATE extra must carry a PlaybackState name for valueOf to accept it.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(trackStateName);

					switch (playbackState) {
						// Preparing shows the new title and the pause button and resets the time
						// to 0:00 before the position is known.
						case Preparing:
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
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							// Stopping clears the title unless it already shows the no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// Every state change redraws the list so row indicators follow playback.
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
					String text = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string; a non-empty text arriving while
					// the service is stopped clears the title instead, unless it shows no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}

					setTrackTitle(text);
				} else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.TRACK_CHANGED".equals(action)) {
					// ignored
				} else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Detects results of playlist loading and expansion
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service exists and either has no playlist or holds the same
				// playlist as this screen before the swap; then the service is given the new
				// playlist below.
				boolean restartTrack = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager's result is read from its static holder, not from the intent.
				Playlist loadedPlaylist = Audio267411_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The stored modes are applied so a loaded file does not override the user's
					// choice.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A loaded playlist is saved again here; an expanded one is saved by the
					// manager, as requested with SAVE_AFTER_EXPANDING.
					savePlaylistFile();
					if (restartTrack) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// A paused track of this playlist resumes its blinking time once the view is
					// rebuilt.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is expanded from the resources instead.
				expandPlaylist();
			} else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restartTrack = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio267411_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (restartTrack) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh progress is hidden even when no playlist was delivered.
				hideRefreshButton();
			} else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.Audio267411.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.Syrefen.Denak.Ayam.Hutan.Offline.PlaylistManager.extra.STATUS");
				if (value != null) {
					// The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING changes
					// the screen, by hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
