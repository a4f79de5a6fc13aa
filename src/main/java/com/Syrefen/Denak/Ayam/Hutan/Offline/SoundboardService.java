/*
 * Runs soundboard audio as a service built on AudioService, turning start intents into playback
 * calls. onStartCommand compares the intent action against fixed strings and calls play, pause,
 * skip, stop, rewind, openUrl, pauseIfPlaying or playIfPaused; a null intent or an unmatched
 * action does nothing. Playing while already playing first seeks to the start, so a sound restarts
 * instead of continuing. When the player is prepared, the state becomes Playing, the notification
 * is updated and the player starts. The lifecycle hooks are left empty, and the get*Action methods
 * return the same strings that onStartCommand matches.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    protected final void onPlaybackPrepared() {
        // do nothing
    }


    @Override
    protected final void onPlaybackCompleted() {
        // do nothing
    }

    @Override
    final void ensureAudioFocus() {
        // The request is made only when focus is not already held and an audioFocus object exists;
        // if the request is refused, streamState is left as it was, so the next call tries again.
        if (streamState != StreamState.Focused
                && audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
            streamState = StreamState.Focused;

        }
    }


    @Override
    protected final void onPlaybackPaused() {
        // do nothing
    }

    @Override
    protected final void onPlaybackStopped() {
        // do nothing
    }

    @Override
    final void play(Intent intent) {
        // Example: tapping a sound during its playback seeks to 0 and then calls super.play;
        // controls without SEEK_TO support skip the seek and go straight to super.play.
        if (playbackState == PlaybackState.Playing) {
            // start again
            if (playbackControls != null && playbackControls.supports(PlaybackCapabilities.Capability.SEEK_TO)) {
                playbackControls.seekTo(0);
            }
        }
        super.play(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and the method still returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.URL".equals(action)) {
                openUrl(intent);
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onSourceError(String what) {

    }

    @Override
    protected final void onSourceOpened(String source, long duration) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification is built and the player is started.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override public final String getPlayAction() {
        // Must stay equal to the PLAY string in onStartCommand, as must each action string below
        // with its match there.
        return "com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.PLAY";
    }

    @Override public final String getPauseAction() {
        return "com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.PAUSE";
    }

    @Override public final String getStopAction() {
        return "com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.STOP";
    }

    @Override public final String getSkipAction() {
        return "com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.SKIP";
    }

    @Override public final String getRewindAction() {
        return "com.Syrefen.Denak.Ayam.Hutan.Offline.soundboard.action.REWIND";
    }
}
