/*
 * Exercises the soundboard playback service under Robolectric, with no real audio or system
 * services. Each test sends start intents through send, which calls onStartCommand directly and
 * then drains the main looper. It then checks the service's playbackState and focusState against
 * the shadow MediaPlayer, AudioManager and NotificationManager. setUp registers media info for
 * three loopback URLs so the shadow player can prepare them, and it captures each new player's
 * shadow in mediaPlayer, so assertions always see the latest player. tearDown clears
 * AudioService's static playlist so a playlist loaded by one test never reaches the next.
 */
package com.elvovex.best_anime_music_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/**
 * Drives SoundboardService (and so AudioService) through its start intents, with Robolectric's
 * MediaPlayer playing the URLs given media info.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String ACTION = "com.elvovex.best_anime_music_offline.soundboard.action.";
    private static final String URL = "http://127.0.0.1/a.mp3";
    private static final String URL_B = "http://127.0.0.1/b.mp3";
    private static final String URL_C = "http://127.0.0.1/c.mp3";
    /**
     * Each registered track lasts 3000 ms; the playlist test idles the looper for DURATION + 1 ms
     * so the shadow player passes the end and fires completion.
     */
    private static final int DURATION = 3000;

    private SoundboardService service;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener; it stays null
     * when no player was ever built, which refusedFocusLeavesPlayUnstarted and the delayed-focus
     * test rely on.
     */
    private ShadowMediaPlayer mediaPlayer;
    private ShadowAudioManager audioManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        // MediaInfo(DURATION, 0) gives a 3000 ms track with no preparation delay, so prepare
        // finishes within the same looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_B), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_C), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The listener fires for every MediaPlayer constructed, so after a skip or a restart that
        // builds a new player, mediaPlayer follows the new one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
        Context context = RuntimeEnvironment.getApplication();
        audioManager = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only create runs here; start intents are delivered by calling onStartCommand in send.
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    @After
    public void tearDown() {
        // Clears the playlist handed to AudioService statically; without this, a later PLAY with
        // no URL could play the previous test's tracks.
        AudioService.onPlaylistLoaded(null);
    }

    /**
     * The intent action is ACTION plus the suffix, e.g. "PLAY" becomes ACTION + "PLAY". URL and
     * title are attached only when url is non-null, which is how tests issue control actions or
     * ask for the playlist's current track. Idling the main looper afterwards runs posted
     * callbacks before the caller asserts.
     */
    private void send(String action, String url, String title) {
        Intent intent = new Intent(ACTION + action);
        if (url != null) {
            intent.putExtra(AudioService.EXTRA_URL, url).putExtra(AudioService.EXTRA_TITLE, title);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notificationText() {
        // Notification id 1 is the service's ongoing notification; null means it was removed, as
        // after STOP or when playback never started.
        Notification notification = shadowOf(notificationManager).getNotification(1);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Checks that three layers agree: the service's own state, a started shadow player, and that
     * player's data source matching the URL.
     */
    private void assertPlaying(String url) {
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(State.STARTED, mediaPlayer.getState());
        assertEquals(DataSource.toDataSource(url), mediaPlayer.getDataSource());
    }

    @Test
    public void playRestartPauseResumeAndStop() throws Exception {
        send("PLAY", URL, "Opening");
        assertPlaying(URL);
        assertEquals("Opening (playing)", notificationText());
        assertSame(service.audioFocusRequest, audioManager.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);

        // Moving the position to 1200 ms before a second PLAY of the same URL shows that replaying
        // restarts from 0 instead of resuming.
        mediaPlayer.setCurrentPosition(1200);
        send("PLAY", URL, "Opening");
        assertEquals(0, mediaPlayer.getCurrentPositionRaw());
        assertPlaying(URL);

        // The notification's buttons send the service's own actions back to it.
        Notification notification = shadowOf(notificationManager).getNotification(1);
        String[] actions = new String[notification.actions.length];
        for (int i = 0; i < actions.length; i++) {
            // getSavedIntent reads the intent wrapped in each PendingIntent, so both the target
            // component and the order of the four actions are checked.
            Intent sent = shadowOf(notification.actions[i].actionIntent).getSavedIntent();
            assertEquals(SoundboardService.class.getName(), sent.getComponent().getClassName());
            actions[i] = sent.getAction();
        }
        assertEquals(Arrays.asList(ACTION + "REWIND", ACTION + "PAUSE", ACTION + "SKIP", ACTION + "STOP"),
                Arrays.asList(actions));

        send("PAUSE", null, null);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(State.PAUSED, mediaPlayer.getState());
        assertEquals("Opening (paused)", notificationText());

        // PLAY_IF_PAUSED resumes here because the state is Paused; the noisy-output test shows it
        // does nothing from Stopped.
        send("PLAY_IF_PAUSED", null, null);
        assertPlaying(URL);

        send("STOP", null, null);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // State.END means the player was released, not merely stopped.
        assertEquals(State.END, mediaPlayer.getState());
        assertSame(service.audioFocusRequest, audioManager.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        assertNull(notificationText());
    }

    @Test
    public void skipAndCompletionMoveThroughThePlaylist() {
        // Titles A, B and C make the notification text predictable after each move.
        Playlist playlist = new Playlist("p", "Playlist");
        playlist.tracks.add(new AudioItem("A", null, URL, null));
        playlist.tracks.add(new AudioItem("B", null, URL_B, null));
        playlist.tracks.add(new AudioItem("C", null, URL_C, null));
        AudioService.onPlaylistLoaded(playlist);

        // Without a URL, PLAY plays the playlist's current track.
        send("PLAY", null, null);
        assertPlaying(URL);

        send("SKIP", null, null);
        assertPlaying(URL_B);
        // currentIndex counts from 0, so one SKIP from A at 0 lands on B at 1.
        assertEquals(1, playlist.currentIndex);
        assertEquals("B (playing)", notificationText());

        // A track's end plays the next one; the last track's end stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
        assertPlaying(URL_C);
        // C is the last track, so this second completion stops playback and removes the
        // notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(notificationText());
    }

    @Test
    public void noisyOutputPausesPlaybackButNeverArmsAStoppedService() {
        send("PLAY", URL, "Opening");
        // The broadcast reaches the service's receiver only when the main looper runs, hence the
        // idle before the checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(State.PAUSED, mediaPlayer.getState());

        // Stopped, a PAUSE with IGNORE_PAUSE_IF_STOPPED leaves it stopped, so PLAY_IF_PAUSED stays idle.
        send("STOP", null, null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        // A URL is passed so that a PLAY_IF_PAUSED acting from Stopped would build a new player;
        // State.END shows the released player is still the latest one.
        send("PLAY_IF_PAUSED", URL, "Opening");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals(State.END, mediaPlayer.getState());
        assertNull(notificationText());
    }

    @Test
    public void passingFocusLossPausesUntilRegainedPermanentLossForGood() {
        send("PLAY", URL, "Opening");
        // The listener given with the focus request is called directly to stand in for system
        // focus changes.
        AudioManager.OnAudioFocusChangeListener listener = audioManager.getLastAudioFocusRequest().listener;

        // A transient loss pauses the player, and the GAIN that follows resumes it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, mediaPlayer.getState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(URL);

        // After a permanent loss the service holds no focus, and a later GAIN leaves playback
        // Paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(State.PAUSED, mediaPlayer.getState());
    }

    @Test
    public void refusedFocusLeavesPlayUnstarted() {
        // With focus refused, no MediaPlayer is ever created, so mediaPlayer keeps the null it
        // started with.
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY", URL, "Opening");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(mediaPlayer);
        assertNull(notificationText());
    }

    @Test
    public void delayedFocusGrantPlaysTheLastTrackAskedForUnlessStopped() {
        // Both PLAYs wait on a delayed grant; when GAIN arrives only the last one asked for, B, is
        // played.
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        send("PLAY", URL, "A");
        send("PLAY", URL_B, "B");
        assertNull(mediaPlayer);
        AudioManager.OnAudioFocusChangeListener listener = audioManager.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying(URL_B);
        assertEquals("B (playing)", notificationText());

        // Lost for good, a PLAY waits again; a STOP before the grant drops it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        send("PLAY", URL, "A");
        send("STOP", null, null);
        // The GAIN comes after STOP, so it must start nothing and post no notification.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(notificationText());
    }

    @Test
    public void unopenableUrlStopsAndGivesUpFocus() {
        String broken = "http://127.0.0.1/missing.mp3";
        // addException makes setting this URL as data source throw IOException; the service must
        // end Stopped and abandon the focus request it had made.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("not found"));
        send("PLAY", broken, "Missing");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertSame(service.audioFocusRequest, audioManager.getLastAbandonedAudioFocusRequest());
        assertNull(notificationText());
    }
}
