/*
 * Runs sound playback on top of AudioService by mapping intent actions to play, pause, skip, stop,
 * rewind and URL loading, and it never asks to be restarted. Audio focus is transient and may
 * duck. It goes through focusListener: an AudioFocusRequest on API 26 and later, and stream focus
 * before that. The result is tracked in focusState. A receiver registered in onCreate and removed
 * in onDestroy pauses playback when audio becomes noisy. The track lifecycle hooks are empty.
 */
package com.elvovex.best_anime_music_offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest audioFocusRequest = null;
    /**
     * On the noisy broadcast, for example when headphones are unplugged, a PAUSE intent is built
     * and handed straight to onStartCommand instead of being sent. It is therefore handled at
     * once, on this same service instance.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent audioServiceIntent = new Intent("com.elvovex.best_anime_music_offline.soundboard.action.PAUSE", null, context, AudioService.class);
                audioServiceIntent.putExtra("com.elvovex.best_anime_music_offline.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(audioServiceIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onTrackLoaded(String sourceUrl, long sourcePosition) {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackReleased() {
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    /**
     * These action strings must match the literals compared in onStartCommand; changing one
     * without the other leaves that action unhandled.
     */
    @Override
    public final String getPlayAction() {
        return "com.elvovex.best_anime_music_offline.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.elvovex.best_anime_music_offline.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.elvovex.best_anime_music_offline.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.elvovex.best_anime_music_offline.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.elvovex.best_anime_music_offline.soundboard.action.REWIND";
    }

    @Override
    final int getRequestCode() {
        return 2;
    }

    /**
     * Built once and cached, so requestAudioFocus and abandonAudioFocus pass the same object,
     * which the platform needs to release the granted focus. It asks to pause instead of being
     * ducked automatically, and accepts delayed gain.
     */
    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED && focusListener != null &&
                    focusListener.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            if (focusState != FocusState.FOCUSED && focusListener != null &&
                    focusListener.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && focusListener != null &&
                    focusListener.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else {
            if (focusState == FocusState.FOCUSED && focusListener != null &&
                    focusListener.abandonStreamFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    /**
     * The seek to 0 runs before super.play, so the base logic starts from the beginning. Players
     * without SEEK_TO go straight to super.play.
     */
    @Override
    final void play(Intent intent) {
        // Restart from the beginning when already playing
        if (playbackState == PlaybackState.Playing &&
                player != null && player.supports(AudioPlayer.Feature.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Give the IBinder object back so that other components can bind this class.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered on the application context, so onDestroy unregisters on that same context. A
        // failure here is swallowed, and the service then runs without the noisy pause.
        try {
            Context context = getApplicationContext();
            context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    /**
     * A null intent, as in a restart by the system, and any unknown action both do nothing.
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.elvovex.best_anime_music_offline.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.elvovex.best_anime_music_offline.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.elvovex.best_anime_music_offline.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.elvovex.best_anime_music_offline.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.elvovex.best_anime_music_offline.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.elvovex.best_anime_music_offline.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.elvovex.best_anime_music_offline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.elvovex.best_anime_music_offline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If registration failed in onCreate, unregistering throws, and that exception is
        // swallowed here.
        try {
            Context context = getApplicationContext();
            context.unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * State and notification are updated before startPlayer runs. The text is the track title
     * followed by the playing string in parentheses.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }
}
