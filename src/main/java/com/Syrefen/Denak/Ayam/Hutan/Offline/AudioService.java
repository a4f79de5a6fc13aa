/*
 * Runs playback for the audio screens: they hand it a Playlist and send PLAY, PAUSE, SKIP, STOP or
 * REWIND, and it opens one MediaPlayer per track, prepares it asynchronously and starts it in
 * onPrepared. Every change of state goes through setPlaybackState, which mirrors it into the
 * playlist and broadcasts STATE_CHANGED, while TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED and ERROR report the rest. Completion moves on through the playlist's advance,
 * errors end in stop, and the inner AudioFocus pauses and resumes playback as focus comes and
 * goes. playbackControls is non-null exactly while a started player exists, which isPrepared,
 * seeking and the position getters rely on.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service the audio screens bind and start. It plays the tracks of the playlist it is
 * given with a MediaPlayer (assets under the playlist's folder, other tracks from their uri), holds
 * audio focus while playing, keeps a notification current and moves on by the playlist's repeat
 * and shuffle modes. What it does goes out as broadcasts with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * These are the actions onStartCommand dispatches on; the get*Action methods hand them out.
     */
    public static final String PLAY = "com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.PLAY";
    public static final String PAUSE = "com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.PAUSE";
    public static final String STOP = "com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.STOP";
    public static final String SKIP = "com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.SKIP";
    public static final String REWIND = "com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.REWIND";

    /**
     * These are the broadcasts the service sends, each with category DEFAULT added in broadcast.
     */
    public static final String STATE_CHANGED = "com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.STATE_CHANGED";
    public static final String TRACK_CHANGED = "com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.TRACK_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = "com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String POSITION_CHANGED = "com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.POSITION_CHANGED";
    public static final String ERROR = "com.Syrefen.Denak.Ayam.Hutan.Offline.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.PLAYER_TYPE";
    /**
     * EXTRA_STATE holds a PlaybackState name, and EXTRA_CURRENT_ITEM holds the AudioItem, which
     * may be null.
     */
    public static final String EXTRA_STATE = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.Syrefen.Denak.Ayam.Hutan.Offline.extra.ERROR_MESSAGE";

    /**
     * Every update uses this id, so notify replaces the one notification and cancelNotification
     * removes it.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /**
     * Stopped moves to Preparing in playTrack, Preparing to Playing in onPrepared, and Playing to
     * Paused in pause and back through startPlaying; stop returns any state to Stopped.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /** Whether the service holds audio focus. */
    enum StreamState {
        NoFocus,
        Focused
    }

    /**
     * Change it only through setPlaybackState, which also sets the playlist's copy and broadcasts.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Only ensureAudioFocus and AudioFocus change it; abandonFocus resets it to NoFocus.
     */
    StreamState streamState = StreamState.NoFocus;
    /**
     * Made in onCreate and kept for the service's life.
     */
    AudioFocus audioFocus;
    /** The prepared player's controls; null while no track is prepared. */
    PlaybackCapabilities playbackControls;
    /** Where the next prepared track starts, in ms; a seek before the track is prepared sets it. */
    int startPosition;

    /** Set when a short loss of focus paused playback, which resumes when focus comes back. */
    private boolean autoPlay;
    /**
     * Set by a bound screen through setPlaylist or replaced by openUrl; play, skip and rewind do
     * nothing without it.
     */
    private Playlist playlist;
    /**
     * A fresh player is made per track; releasePlayer frees it and sets it to null.
     */
    private MediaPlayer player;
    /**
     * Set in playTrack and cleared in stop; the player callbacks read it for the track being
     * prepared.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocus();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action is ignored, but START_NOT_STICKY is still returned.
        if (intent != null) {
            String action = intent.getAction();
            if (PLAY.equals(action)) {
                play(intent);
            } else if (PAUSE.equals(action)) {
                pause(true);
            } else if (SKIP.equals(action)) {
                skip();
            } else if (STOP.equals(action)) {
                stop();
            } else if (REWIND.equals(action)) {
                rewind();
            }
        }
        // The system does not recreate the service after killing its process; a new start command
        // is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is freed and the notification removed before focus goes back, and none of
        // these steps broadcasts a state.
        releasePlayer();
        cancelNotification();
        if (audioFocus != null) {
            audioFocus.abandonFocus();
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return PLAY;
    }

    public String getPauseAction() {
        return PAUSE;
    }

    public String getStopAction() {
        return STOP;
    }

    /** The action that moves to the next track. */
    public String getSkipAction() {
        return SKIP;
    }

    /** The action that moves to the previous track. */
    public String getRewindAction() {
        return REWIND;
    }

    /** The player type this service reports in STATE_CHANGED; the screens start it with 0. */
    int getPlayerType() {
        return 0;
    }

    /** The AudioAttributes content type its player declares to the system. */
    int getContentType() {
        return AudioAttributes.CONTENT_TYPE_UNKNOWN;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPrepared() {
        return playbackControls != null;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }

    /** The track in the player, or null when none is. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track in the player (its uri when it has none); empty when stopped. */
    public String getTrackTitle() {
        return nowPlayingText;
    }

    /** The position in the prepared track in ms, or -1. */
    public int getPosition() {
        // player is non-null whenever playbackControls is, since releasePlayer clears both and
        // startPlayer sets the controls only with a player in place.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The prepared track's length in ms, or -1. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * For example, seekTo(30000) while Preparing stores 30000, which onPlaybackPrepared applies
     * and clears. On a live stream the seek and its POSITION_CHANGED are skipped.
     */
    public void seekTo(int position) {
        if (playbackControls == null) {
            startPosition = position;
        } else if (playbackControls.supports(PlaybackCapabilities.Capability.SEEK_TO)) {
            playbackControls.seekTo(position);
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * Without a playlist these report SEQUENTIAL and OFF, and setRepeatMode does nothing.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Plays the playlist's track at the intent's TRACK_INDEX, or its current track when the index
     * is not valid. The track already in the player resumes when paused and otherwise goes on.
     */
    void play(Intent intent) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        // With TRACK_INDEX missing or out of range and current index 3, index becomes 3; with
        // current index -1 it becomes 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The same uri at this index counts as the loaded track: Playing or Preparing go on
        // untouched, only Paused resumes, and no new player is made.
        if ((playbackState != PlaybackState.Stopped) && playlist.getItem(index).isSameAs(currentItem)) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                startPlaying();
            }
        } else {
            playTrack(index);
        }
    }

    /** Plays the track the intent's data names, on its own. */
    void openUrl(Intent intent) {
        // The new one-track playlist replaces the earlier one; its other fields keep Playlist's
        // defaults.
        Uri uri = intent.getData();
        if (uri != null) {
            playlist = new Playlist();
            playlist.items.add(new AudioItem(uri.toString(), "", "", AudioItem.Kind.REMOTE));
            playTrack(0);
        }
    }

    void playIfPaused(Intent intent) {
        // Does nothing unless paused, so a stopped or playing service ignores it.
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Pauses playback; a pause the listener asked for is not undone when focus comes back. */
    void pause(boolean byUser) {
        // A pause from focus loss passes false, which leaves autoPlay as it is; AudioFocus sets it
        // afterwards.
        if (byUser) {
            autoPlay = false;
        }
        // In Preparing, Paused or Stopped nothing is paused, though a user pause has still cleared
        // autoPlay.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /** Plays the next track in the playlist's play order. */
    void skip() {
        // When advance returns false, the current track keeps playing unchanged.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Plays the previous track in the playlist's play order. */
    void rewind() {
        if ((playlist != null) && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void stop() {
        // The STATE_CHANGED for Stopped still carries the stopped track, because currentItem is
        // cleared only after it is sent.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        currentItem = null;
        setNowPlayingText("");
        cancelNotification();
        onPlaybackStopped();
        // stopSelf ends the started service; a screen that is still bound keeps it alive.
        stopSelf();
    }

    /** Sets the state, on the playlist too, and broadcasts STATE_CHANGED. */
    void setPlaybackState(PlaybackState state) {
        // It broadcasts on every call, even when the state equals the current one.
        playbackState = state;
        if (playlist != null) {
            playlist.state = state;
        }
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        broadcast(intent);
    }

    /** Shows the text in the service's notification. */
    @SuppressWarnings("deprecation")
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a notification needs its channel; creating the same channel
            // again on each update keeps it in place.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** Asks for focus while it is not held. */
    void ensureAudioFocus() {
        // A refused request leaves NoFocus, and startPlayer goes on to start the player anyway.
        if ((streamState != StreamState.Focused)
                && (audioFocus != null) && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
            streamState = StreamState.Focused;
        }
    }

    /** Starts the prepared player, or resumes the paused one. */
    void startPlayer() {
        ensureAudioFocus();
        // The controls are made on the first start after preparing and kept across pause and
        // resume.
        if (playbackControls == null) {
            playbackControls = new PlaybackCapabilities(player, currentItem);
        }
        player.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // onPlaybackPrepared runs before startPlaying, so a stored startPosition is sought before
        // the player starts.
        onSourceOpened(currentItem.uri, mp.getDuration());
        onPlaybackPrepared();
        startPlaying();
    }

    /** When the track ends, the next one plays; if none does, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // If onPlaybackCompleted began the next track, playTrack has set Preparing and nothing
        // stops. If the playlist did not advance, the state is still Playing and stop runs.
        if (playbackState == PlaybackState.Playing) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        fail();
        return true;
    }

    /** The track is prepared: it starts at startPosition. */
    protected void onPlaybackPrepared() {
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        // Cleared so the next track starts from 0 unless another seek comes first.
        startPosition = 0;
    }

    /** The track ended: the playlist moves on by its repeat and shuffle modes. */
    protected void onPlaybackCompleted() {
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    protected void onPlaybackPaused() {
        // The notification shows the title followed by the paused text in parentheses.
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    /** Playback stopped: the focus goes back to the system. */
    protected void onPlaybackStopped() {
        if (audioFocus != null) {
            audioFocus.abandonFocus();
        }
    }

    /** A hook for a source that opened, with its duration in ms. */
    protected void onSourceOpened(String source, long duration) {
    }

    /** A track could not be played: the screens are told why. */
    protected void onSourceError(String what) {
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, what));
    }

    private void startPlaying() {
        // State and notification come first, so the screens hear Playing before player.start runs.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Opens the playlist's track at index in a new player and prepares it. */
    private void playTrack(int index) {
        // Releasing first means the old player's callbacks cannot fire for the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        broadcast(new Intent(TRACK_CHANGED).putExtra(EXTRA_CURRENT_ITEM, currentItem));
        // A track with a null or empty title is shown by its uri; a remote item with title ""
        // shows its full uri.
        boolean untitled = (currentItem.title == null) || currentItem.title.isEmpty();
        setNowPlayingText(untitled ? currentItem.uri : currentItem.title);
        setPlaybackState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(getContentType()).build());
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With folder music and uri a.mp3 the asset is music/a.mp3; a null or empty folder
                // uses the uri as the path.
                String path = ((folder != null) && !folder.isEmpty()) ? folder + "/" + currentItem.uri : currentItem.uri;
                // The descriptor is closed when the block ends, which MediaPlayer allows once
                // setDataSource has returned.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation finishes later in onPrepared or onError; playbackState stays Preparing
            // until then.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void fail() {
        // The message is built before stop, which clears the now-playing text it uses.
        String message = getString(R.string.unable_to_play, getTrackTitle());
        stop();
        // ERROR is sent after the Stopped STATE_CHANGED.
        onSourceError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared together with the player, so isPrepared, getPosition and seekTo see no track.
        playbackControls = null;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        // Every change is broadcast, including the empty text on stop.
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private void broadcast(Intent intent) {
        // Receivers that filter on category DEFAULT match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Holds audio focus for the service: a short loss pauses playback until focus comes back, a
     * lasting one pauses it for good.
     */
    final class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Looked up when the AudioFocus is made in onCreate, once the service's context is ready.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        @SuppressWarnings("deprecation")
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            streamState = StreamState.NoFocus;
        }

        /**
         * Any other change, such as AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, leaves the state and
         * playback untouched.
         */
        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                streamState = StreamState.Focused;
                // Regaining focus resumes only a track that a transient loss paused and that is
                // still Paused.
                if (autoPlay && (playbackState == PlaybackState.Paused)) {
                    autoPlay = false;
                    startPlaying();
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                streamState = StreamState.NoFocus;
                if (playbackState == PlaybackState.Playing) {
                    // pause(false) keeps autoPlay, which is then set so the next AUDIOFOCUS_GAIN
                    // resumes.
                    pause(false);
                    autoPlay = true;
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                streamState = StreamState.NoFocus;
                // pause(true) clears autoPlay, so a later gain does not resume.
                pause(true);
            }
        }
    }

    /** The controls of a prepared player, and which of them its track allows. */
    static final class PlaybackCapabilities {
        enum Capability {
            SEEK_TO
        }

        private final MediaPlayer player;
        /**
         * Read once from the item's kind when the controls are made, which needs a non-null kind.
         */
        private final boolean live;

        PlaybackCapabilities(MediaPlayer player, AudioItem item) {
            this.player = player;
            this.live = item.kind.isLive();
        }

        /** A live stream cannot seek. */
        boolean supports(Capability capability) {
            // SEEK_TO is the only capability, so this is true exactly for non-live tracks.
            return (capability == Capability.SEEK_TO) && !live;
        }

        void seekTo(int position) {
            player.seekTo(position);
        }
    }
}
