/*
 * Runs a single MediaPlayer, driven by start actions that the subclass maps to play, pause, skip,
 * stop, rewind and load. A track comes from the intent's URL extra, the loaded track, or the
 * shared playlist's current entry. Play needs audio focus first and keeps the track for later when
 * focus is delayed. Player reports preparation, completion and errors back here, and FocusListener
 * pauses and resumes on focus changes. playbackState, together with the player's prepared and
 * startWhenPrepared flags, decides whether a call starts, waits or does nothing; every change is
 * reported through the abstract hooks.
 */
package com.elvovex.best_anime_music_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time: the URL an intent names or a track of the playlist the playlist
 * managers hand over, with audio focus and a foreground notification whose buttons send the
 * subclass's actions back to it. The subclass maps its actions to the methods here.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /** The URL (or file path) of the track to play or load. */
    public static final String EXTRA_URL = "com.elvovex.best_anime_music_offline.extra.URL";
    /** The title shown in the notification for that track. */
    public static final String EXTRA_TITLE = "com.elvovex.best_anime_music_offline.extra.TITLE";

    private static final String CHANNEL_ID = "playback";

    enum FocusState {
        FOCUSED,
        NO_FOCUS
    }

    enum PlaybackState {
        Stopped,
        /** Loading a track that starts once prepared. */
        Preparing,
        Playing,
        /** Paused, or holding a loaded track that PLAY_IF_PAUSED starts. */
        Paused
    }

    /**
     * The playlist SKIP moves through and PLAY falls back to. Set from the playlist managers'
     * threads.
     */
    private static volatile Playlist playlist;

    /**
     * Created in onCreate, so it is null until then.
     */
    FocusListener focusListener;
    /**
     * Starts without focus. FocusListener sets it to FOCUSED on a gain and back to NO_FOCUS only
     * on a permanent loss.
     */
    FocusState focusState = FocusState.NO_FOCUS;
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * One Player for the service's lifetime; only its MediaPlayer is released and recreated.
     */
    Player player = new Player();
    /**
     * Title of the loaded track, or its path when it has none; shown in the paused notification.
     */
    private String trackTitle;
    /**
     * Built once and reused, so every MediaPlayer gets the same media and music attributes.
     */
    private AudioAttributes audioAttributes;
    /** Set when a passing focus loss paused playback, so that the regain resumes it. */
    private boolean resumeOnFocusGain;
    /** The track of the last PLAY whose focus request was answered DELAYED; the grant plays it. */
    private AudioItem trackOnFocusGain;

    /**
     * Wraps the MediaPlayer, created on the first load and released on stop.
     */
    class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {
        private MediaPlayer mediaPlayer;
        /** The loaded track, null when none is. */
        private String url;
        private boolean prepared;
        /** Whether the service's onPrepared starts the track once it is prepared. */
        private boolean startWhenPrepared;

        /**
         * Seeking needs a prepared track of known length (not a live stream).
         */
        boolean supports(AudioPlayer.Feature feature) {
            return feature == AudioPlayer.Feature.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
        }

        void seekTo(int position) {
            mediaPlayer.seekTo(position);
        }

        /**
         * Starts preparing the track; false when it cannot be opened.
         */
        private boolean load(String source) {
            // The first load creates the MediaPlayer and hooks all three listeners. Later loads
            // reset it, which drops the old source and returns it to the idle state setDataSource
            // needs.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
            } else {
                mediaPlayer.reset();
            }
            // State is cleared before the source is set, so a failed setDataSource leaves prepared
            // false. AudioService.load then calls stop, which clears url through release.
            url = source;
            prepared = false;
            startWhenPrepared = false;
            try {
                // Attributes are set before prepareAsync, as MediaPlayer requires.
                mediaPlayer.setAudioAttributes(getAudioAttributes());
                mediaPlayer.setDataSource(source);
            } catch (IOException | RuntimeException e) {
                return false;
            }
            // The subclass hears of the new source before preparation starts; onPrepared later
            // reports the track loaded.
            onSourceChanged(source);
            // Asynchronous: the track is ready only when onPrepared runs.
            mediaPlayer.prepareAsync();
            return true;
        }

        private void release() {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
                url = null;
                prepared = false;
                // Reported only when a MediaPlayer existed, so repeated stops report the release
                // once.
                onPlaybackReleased();
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // Reported on every preparation, whether or not the track then starts.
            onTrackLoaded(url, mp.getCurrentPosition());
            // resume sets startWhenPrepared, while pause and load clear it. A track paused during
            // preparation stays loaded but silent.
            if (startWhenPrepared) {
                AudioService.this.onPrepared(mp);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            onPlaybackCompleted();
            // A playlist track goes on to the next one; the last track or a single URL stops.
            Playlist current = playlist;
            AudioItem track = currentTrack(current);
            // Example: in a playlist of three, the end of the track at index 1 skips to index 2.
            // At index 2 playback stops rather than wrapping, although SKIP itself wraps.
            if (track != null && url.equals(track.path) && current.currentIndex + 1 < current.tracks.size()) {
                skip();
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Any error stops and releases the player. Returning true marks the error handled, so
            // onCompletion is not called as well.
            stop();
            return true;
        }
    }

    /**
     * Holds the focus requests; a loss pauses playback and the regain after a passing loss resumes
     * it. A delayed grant plays the track that waited for it.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;
        /** Whether the last request was answered DELAYED, so that a later AUDIOFOCUS_GAIN grants it. */
        private boolean delayed;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            int result = audioManager.requestAudioFocus(request);
            // DELAYED makes requestFocus return false but is remembered, and play then keeps the
            // track for the later gain.
            delayed = result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** Before Android O: the same kind of focus as the subclass's request, for one stream. */
        boolean requestStreamFocus(int streamType) {
            // Old-API request with this listener as callback, so its focus changes also arrive in
            // onAudioFocusChange.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonStreamFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                // A waiting delayed track is cleared before it plays and takes priority over a
                // pending resume.
                AudioItem track = trackOnFocusGain;
                trackOnFocusGain = null;
                if (track != null) {
                    play(track);
                } else if (resumeOnFocusGain) {
                    resume();
                }
            } else if (focusChange < 0) {
                // The losses are negative; only a passing one gives the focus back later.
                boolean wasPlaying = playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
                // pause clears resumeOnFocusGain, so the flag is set only after it. A transient
                // loss during playback pauses and marks a resume; a permanent loss pauses without
                // one.
                pause(true);
                resumeOnFocusGain = wasPlaying && focusChange != AudioManager.AUDIOFOCUS_LOSS;
                // After a transient loss focusState stays FOCUSED.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        }
    }

    /**
     * Called by the playlist managers when they have read a playlist.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // The field is volatile, so the service's thread sees the new playlist on its next read.
        playlist = loaded;
    }

    /**
     * Called by the playlist managers when they have expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    private static AudioItem currentTrack(Playlist current) {
        // Null when there is no playlist or the index is outside the list, e.g. -1 or one equal to
        // the size.
        return current == null || current.currentIndex < 0 || current.currentIndex >= current.tracks.size()
                ? null : current.tracks.get(current.currentIndex);
    }

    protected abstract void onTrackLoaded(String sourceUrl, long sourcePosition);

    protected abstract void onSourceChanged(String source);

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackReleased();

    /** The id of the playback notification. */
    abstract int getNotificationId();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /** The request code of the notification's button intents. */
    abstract int getRequestCode();

    abstract AudioFocusRequest getAudioFocusRequest();

    /** Requests audio focus if it is not held. */
    abstract void requestAudioFocus();

    /** Abandons audio focus if it is held. */
    abstract void abandonAudioFocus();

    AudioAttributes getAudioAttributes() {
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }
        return audioAttributes;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any start command is handled, so the focus methods find it set.
        focusListener = new FocusListener((AudioManager) getSystemService(AUDIO_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance and no badge, for an ongoing playback notification.
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and focus if the service is destroyed while a track is loaded.
        stop();
        super.onDestroy();
    }

    /**
     * The track the intent's extras name, or else the loaded track, or else the playlist's current
     * track; null when there is none. A URL of a playlist track makes it the current one, so SKIP
     * goes on from it.
     */
    private AudioItem trackOf(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        Playlist current = playlist;
        if (url == null) {
            // With no URL extra, the loaded track keeps its title; otherwise the playlist decides.
            // The result is null only when neither exists.
            return player.url != null ? new AudioItem(trackTitle, null, player.url, null) : currentTrack(current);
        }
        // Example: a URL matching tracks[2] sets currentIndex to 2, so the next SKIP plays
        // tracks[3]. An unknown URL leaves the index as it was.
        for (int i = 0; current != null && i < current.tracks.size(); i++) {
            if (url.equals(current.tracks.get(i).path)) {
                current.currentIndex = i;
                break;
            }
        }
        // The item takes the intent's title, not the playlist's. That title may be null, in which
        // case load shows the path.
        return new AudioItem(intent.getStringExtra(EXTRA_TITLE), null, url, null);
    }

    /**
     * Makes the track the player's one; false (and stopped) when it cannot be opened.
     */
    private boolean load(AudioItem track) {
        trackTitle = track.title != null ? track.title : track.path;
        if (player.load(track.path)) {
            return true;
        }
        // A source that cannot be opened stops everything, releasing the half-set player and its
        // focus.
        stop();
        return false;
    }

    /**
     * Plays the track, loading it unless it is the player's one already, once audio focus is
     * held.
     */
    private void play(AudioItem track) {
        requestAudioFocus();
        // Nothing starts without focus; a request answered DELAYED, as during a phone call, plays
        // the track once granted.
        if (focusState != FocusState.FOCUSED) {
            // A request that is refused rather than delayed drops any waiting track, so the gain
            // plays only the latest delayed PLAY.
            trackOnFocusGain = focusListener.delayed ? track : null;
            return;
        }
        // The same path as the loaded track skips loading, so PLAY after a pause continues from
        // the current position.
        if (!track.path.equals(player.url) && !load(track)) {
            return;
        }
        resume();
    }

    /**
     * Starts the loaded track: at once when it is prepared, else when it is.
     */
    private void resume() {
        // Starting clears any resume the focus listener was holding.
        resumeOnFocusGain = false;
        player.startWhenPrepared = true;
        if (!player.prepared) {
            // Player.onPrepared calls onPrepared once the track is ready, because
            // startWhenPrepared is now set.
            setPlaybackState(PlaybackState.Preparing);
        } else if (playbackState != PlaybackState.Playing) {
            // A prepared track starts the way a freshly prepared one does.
            onPrepared(player.mediaPlayer);
        }
    }

    void play(Intent intent) {
        AudioItem track = trackOf(intent);
        if (track != null) {
            play(track);
        }
    }

    /**
     * With ignoreIfStopped a stopped service stays stopped; without it, it becomes paused, so a
     * later PLAY_IF_PAUSED plays.
     */
    void pause(boolean ignoreIfStopped) {
        resumeOnFocusGain = false;
        if (playbackState == PlaybackState.Paused
                || (playbackState == PlaybackState.Stopped && ignoreIfStopped)) {
            return;
        }
        if (playbackState == PlaybackState.Playing) {
            // Only a Playing MediaPlayer is paused; while Preparing nothing has started yet.
            player.mediaPlayer.pause();
        }
        // A track still preparing stays paused once prepared.
        player.startWhenPrepared = false;
        // Example: pause(false) while Stopped sets Paused but reports nothing and shows no
        // notification, since no track is loaded.
        boolean loaded = playbackState != PlaybackState.Stopped;
        setPlaybackState(PlaybackState.Paused);
        if (loaded) {
            onPlaybackPaused();
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        }
    }

    /**
     * Plays the next track of the playlist, the first after the last.
     */
    void skip() {
        Playlist current = playlist;
        if (current == null || current.tracks.isEmpty()) {
            return;
        }
        // Wraps around: with three tracks, index 2 goes to 0, and -1 goes to 0.
        current.currentIndex = (current.currentIndex + 1) % current.tracks.size();
        play(current.tracks.get(current.currentIndex));
    }

    /**
     * Releases the player, abandons audio focus and removes the notification.
     */
    void stop() {
        resumeOnFocusGain = false;
        trackOnFocusGain = null;
        // onPlaybackStopped is reported only on the change of state, so repeated stops are quiet.
        boolean stopped = playbackState == PlaybackState.Stopped;
        setPlaybackState(PlaybackState.Stopped);
        if (!stopped) {
            onPlaybackStopped();
        }
        player.release();
        abandonAudioFocus();
        // Removes the playback notification that updateNotification put up.
        stopForeground(true);
    }

    void rewind() {
        // Tracks that are unprepared or of unknown length are not rewound.
        if (player.supports(AudioPlayer.Feature.SEEK_TO)) {
            player.seekTo(0);
        }
    }

    /**
     * Loads the track the intent names (or the playlist's current track) without playing it,
     * stopping the one playing; PLAY or PLAY_IF_PAUSED then starts it.
     */
    void loadUrl(Intent intent) {
        AudioItem track = trackOf(intent);
        // Loading the track that is already loaded does nothing, keeping its position and state.
        if (track == null || track.path.equals(player.url)) {
            return;
        }
        // Stops first, so any playing track, its focus and its notification are dropped before the
        // new source is loaded.
        stop();
        if (load(track)) {
            // Paused marks the track as loaded, so playIfPaused will start it. A failed load has
            // already stopped.
            setPlaybackState(PlaybackState.Paused);
        }
    }

    void pauseIfPlaying() {
        // Only Playing is paused here; a Preparing track is left to start.
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // Only a Paused service plays; Stopped, Preparing and Playing ignore the request.
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    String getTrackTitle() {
        return trackTitle;
    }

    void startPlayer() {
        player.mediaPlayer.start();
    }

    /**
     * Shows the foreground notification with the text and buttons for rewind, play or pause, skip
     * and stop.
     */
    void updateNotification(String text) {
        // The middle button follows the state: Pause while playing, Play otherwise, each sending
        // the matching action.
        boolean playing = playbackState == PlaybackState.Playing;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.playback_rewind),
                        actionIntent(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.playback_pause : R.string.playback_play),
                        actionIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.playback_skip),
                        actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.playback_stop),
                        actionIntent(getStopAction()))
                .build();
        // Each update re-posts under the same id, keeping the service in the foreground;
        // setOnlyAlertOnce keeps updates quiet.
        startForeground(getNotificationId(), notification);
    }

    private PendingIntent actionIntent(String action) {
        // All buttons share one request code, but intents with different actions make different
        // PendingIntents, so the buttons do not overwrite each other. getClass() targets the
        // concrete subclass.
        return PendingIntent.getService(this, getRequestCode(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
