/*
 * Runs one set of integration tests against each PlayerScreenActivity subclass listed in screens.
 * Each subclass comes with the reflective field holding its download error message and with the
 * way its info dialog text differs. Robolectric runs no started services, so runServices drains
 * the app's started-service queue by hand: SoundboardService intents are recorded in played, binds
 * to AudioCacheService are answered by the binder startCacheService registered, IntentServices are
 * built and handled, and other services get onStartCommand on a kept controller. A local
 * HttpServer serves fixed bytes for every path except missing.mp3, which answers 404, so downloads
 * really travel over loopback. After each test the opened screens and services are destroyed, the
 * server is stopped and AudioService's static playlist is cleared.
 */
package com.elvovex.best_anime_music_offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Each screen as the program joins it: its playlist manager, the audio cache and downloader
 * services (run and bound here as Robolectric starts none), a local HTTP server, the tag reader.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Body served for every path that is found; tests compare a cached file's bytes with it to
     * show the download wrote what the server sent.
     */
    private static final byte[] AUDIO = "not really audio".getBytes();

    /**
     * A screen, the field its DownloadListener keeps a message in, and whether dialog 2 ends with the item's
     * description rather than its path, and which third tag it shows after artist and album.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is the screen class, its message field name, showsDescription and thirdTag; the
        // name "{0}" labels each run by the screen class.
        return Arrays.asList(new Object[][]{
                {AudioPlayer.class, "failedUrl", false, "title"},
                {Audioplayer_1586980662_2dae5db288.class, "downloadPath", false, "genre"},
                {PlayerActivity.class, "downloadErrorMessage", false, "genre"},
                {AudioplayerActivity.class, "failedUri", true, "year"},
                {Audioplayer_1586980662_95a2199d47.class, "failedDownloadId", false, "genre"},
                {Audioplayer_1586980662_39524b26d5.class, "lastDownloadError", false, "title"},
                {Audioplayer_1586980662_3fcb1cae14.class, "lastErrorMessage", false, "genre"},
                {Audioplayer_1586980662_7ac55c54f9.class, "failedDownloadUrl", false, "year"},
                {Audioplayer_1586980662_8c7faea644.class, "downloadErrorTag", true, "year"},
                {Audioplayer_1586980662_bc001218e5.class, "downloadMessage", false, "year"},
                {Audioplayer_1586980662_c27e384e27.class, "lastDownloadMessage", true, "genre"},
                {Audioplayer_1586980662_d1c09e72af.class, "downloadMessage", false, "genre"},
                {Audioplayer_1586980662_ea4206b5cd.class, "downloadMessage", true, "genre"},
                {Audioplayer_1586980662_ed23560411.class, "lastErrorMessage", false, "genre"},
                {Audioplayer_1586980662_fa8d36c6df.class, "downloadMessage", false, "genre"},
        });
    }

    private final Class<? extends PlayerScreenActivity> screen;
    private final String messageField;
    private final boolean showsDescription;
    private final String thirdTag;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so repeated starts of a service reach the same instance
     * and tearDown can destroy all of them.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /** The PLAY intents the screen sent to SoundboardService. */
    private final List<Intent> played = new ArrayList<>();
    /** The screens opened, destroyed after each test so none still answers its manager. */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private HttpServer server;
    /**
     * song, other and missing are set only once the server is running, because its port is known
     * only then.
     */
    private String song;
    private String other;
    private String missing;

    public PlayerScreenTest(Class<? extends PlayerScreenActivity> screen, String messageField,
                            boolean showsDescription, String thirdTag) {
        this.screen = screen;
        this.messageField = messageField;
        this.showsDescription = showsDescription;
        this.thirdTag = thirdTag;
    }

    @Before
    public void startServer() throws Exception {
        // Marks the network as online before the cache service is created; the restart test calls
        // setOnline(false) to leave the capabilities without internet.
        setOnline(true);
        startCacheService();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /missing.mp3 gets 404, with length -1 meaning no body; every other path gets
            // 200 and AUDIO.
            boolean found = !exchange.getRequestURI().getPath().equals("/missing.mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            if (found) {
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        song = base + "song.mp3";
        other = base + "other.mp3";
        missing = base + "missing.mp3";
    }

    @After
    public void stopServer() {
        opened.forEach(ActivityController::destroy);
        services.values().forEach(ServiceController::destroy);
        server.stop(0);
        AudioService.onPlaylistLoaded(null);
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // Capabilities are attached to the current active network, the one the app's connectivity
        // check would ask about.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * A new AudioCacheService, as in a new process (no cache record in memory), which the screens'
     * binds reach.
     */
    private void startCacheService() {
        AudioCacheService.registerCache(Downloads.CACHE_FILE, null);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, controller);
        // Every bindService to AudioCacheService now receives this instance's binder, which is why
        // runServices skips action-less intents to that service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                controller.get().onBind(null));
    }

    private AudioCacheService cacheService() {
        return (AudioCacheService) services.get(AudioCacheService.class).get();
    }

    /** Opens the screen; with tracks, on a playlist saved for its manager first. */
    private PlayerScreenActivity open(AudioItem... saved) throws Exception {
        // The controller joins opened before setup, so tearDown destroys it even when setup or a
        // later step fails.
        ActivityController<? extends PlayerScreenActivity> controller = Robolectric.buildActivity(screen);
        PlayerScreenActivity activity = controller.get();
        opened.add(controller);
        // The playlist file is written before setup, so it is already there when the screen is
        // created.
        if (saved.length > 0) {
            Playlist playlist = new Playlist(activity.playlistId, "Saved");
            playlist.tracks.addAll(Arrays.asList(saved));
            new Playlist.PlaylistLoader(playlist).save(app, activity.playlistFile);
        }
        controller.setup();
        // An always-true condition drains what setup started and returns once the queue and the
        // looper are both empty.
        runServices(() -> true);
        return activity;
    }

    private PlayerScreenActivity openOnSong() throws Exception {
        return open(new AudioItem("Song", "A song", song, "audio/mpeg"), new AudioItem("Gone", "Not served", missing, "audio/mpeg"));
    }

    /**
     * Runs the services the app started, and the main looper, until done holds with nothing left
     * to run.
     */
    @SuppressWarnings("unchecked")
    private void runServices(BooleanSupplier done) throws Exception {
        // The server answers on its own threads, so the loop polls every 10 ms for up to 10 s
        // before failing.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs posted callbacks that may start more services, so each pass checks
            // the queue again.
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                // PLAY intents are only recorded, never run, so tests can check what the screen
                // asked to play without real playback.
                if (type == SoundboardService.class) {
                    played.add(intent);
                } else if (intent.getAction() == null && type == AudioCacheService.class) {
                    // A bind, answered by the binder startCacheService set.
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // A fresh IntentService is built for each intent, and handleIntent runs its
                    // work on the test thread before the loop continues.
                    Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
                } else {
                    // computeIfAbsent reuses one instance per class, so later intents see the
                    // state earlier ones left.
                    services.computeIfAbsent(type, t -> Robolectric.buildService((Class<Service>) t).create())
                            .get().onStartCommand(intent, 0, 1);
                }
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                fail("timed out");
            } else {
                Thread.sleep(10);
            }
        }
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        // Measuring and laying out the list at 1000 by 2000 pixels makes it bind view holders;
        // without a layout findViewHolderForAdapterPosition would find none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> shownTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.track_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(activity, i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    /** Info on the track, then the tag read, if any, and its answer on the main looper. */
    private static String info(Activity activity, int position) throws Exception {
        row(activity, position).findViewById(R.id.info_button).performClick();
        // The empty task is submitted after the click's tag read, and waiting up to 5 s on it
        // gives that read time to end before the looper is idled to deliver the answer.
        PlayerScreenActivity.TAG_READER.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Downloads the first track, the one the server serves, and returns its cached file. */
    private String download(Activity activity) throws Exception {
        return download(activity, 0);
    }

    /** Downloads the track at position, one the server serves, and returns its cached file. */
    private String download(Activity activity, int position) throws Exception {
        // count is the number of PLAYs seen before the click, so the wait ends on this download's
        // PLAY and played.get(count) is that intent; its URL is the cached file's path, not the
        // web URL.
        int count = played.size();
        row(activity, position).findViewById(R.id.download_button).performClick();
        runServices(() -> played.size() > count);
        return played.get(count).getStringExtra(AudioService.EXTRA_URL);
    }

    @Test
    public void opensOnTheSavedPlaylistAndPlaysATappedTrack() throws Exception {
        PlayerScreenActivity activity = openOnSong();

        // Titles are shown in the order the saved playlist holds them.
        assertEquals(Arrays.asList("Song", "Gone"), shownTitles(activity));
        assertEquals("A song", ((TextView) row(activity, 0).findViewById(R.id.track_description)).getText().toString());
        // Tapping the row itself, not one of its buttons, sends PLAY with the track's URL and
        // title.
        row(activity, 0).performClick();
        runServices(() -> !played.isEmpty());
        assertEquals(song, played.get(0).getStringExtra(AudioService.EXTRA_URL));
        assertEquals("Song", played.get(0).getStringExtra(AudioService.EXTRA_TITLE));
    }

    @Test
    public void withNoSavedPlaylistShowsTheShippedOneAndSavesIt() throws Exception {
        PlayerScreenActivity activity = open();

        // The playlist file is read back to show that the first open saved the shipped playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, activity.playlistFile);
        Playlist saved = loader.read(app);
        List<String> titles = new ArrayList<>();
        for (AudioItem track : saved.tracks) {
            // The path is the failure message, so a wrong path shows up directly in the report.
            assertTrue(track.path, track.path.startsWith("http://example.invalid/"));
            titles.add(track.title);
        }
        assertFalse(titles.isEmpty());
        assertEquals(titles, shownTitles(activity));
        assertEquals(activity.getTitle().toString(), saved.name);
    }

    @Test
    public void onAFirstOpenSkipPlaysTheSecondShippedTrack() throws Exception {
        PlayerScreenActivity activity = open();
        row(activity, 0).performClick();
        runServices(() -> !played.isEmpty());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, activity.playlistFile);
        List<AudioItem> shipped = loader.read(app).tracks;
        for (AudioItem track : shipped) {
            // Media info is registered for every shipped path so the shadow player can prepare
            // them; these URLs are never fetched.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // A separate SoundboardService runs here because runServices only records PLAY intents; it
        // gets the recorded PLAY and then its skip action, with start ids 1 and 2.
        SoundboardService playback = Robolectric.buildService(SoundboardService.class).create().get();

        playback.onStartCommand(played.get(0), 0, 1);
        playback.onStartCommand(new Intent(playback.getSkipAction()), 0, 2);
        shadowOf(getMainLooper()).idle();

        assertEquals(AudioService.PlaybackState.Playing, playback.playbackState);
        // Skipping from the first shipped track has to reach index 1, the second shipped track.
        assertEquals(shipped.get(1).title, playback.getTrackTitle());
        // This service is not in services, so it is destroyed by hand.
        playback.onDestroy();
    }

    @Test
    public void downloadEndsInPlayingTheCachedFile() throws Exception {
        PlayerScreenActivity activity = openOnSong();

        String cached = download(activity);

        // The path sent to playback must be the one the cache service holds for the web URL, and
        // the file must hold the served bytes.
        assertEquals(cached, cacheService().getFilePath(song));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cached).toPath()));
    }

    @Test
    public void failedDownloadKeepsAndShowsItsMessage() throws Exception {
        PlayerScreenActivity activity = openOnSong();

        // Row 1 is Gone, whose URL the server answers with 404.
        row(activity, 1).findViewById(R.id.download_button).performClick();
        // Waits until the screen's listener fills its message field.
        runServices(() -> message(activity) != null);

        assertTrue(message(activity), message(activity).contains("404"));
        assertEquals(activity.getString(R.string.download_failed, message(activity)), ShadowToast.getTextOfLatestToast());
        assertTrue(played.isEmpty());
    }

    private String message(Activity activity) {
        try {
            // getDeclaredField looks only at fields declared on the screen class itself; a wrong
            // name turns into an AssertionError, so the test fails instead of waiting for a
            // message that never comes.
            return (String) screen.getDeclaredField(messageField).get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the record file the service saved holds key as downloaded. */
    private boolean saved(String key) {
        // Any failure reading the record, such as a file not yet written, counts as not saved, so
        // runServices keeps polling until its deadline.
        try {
            return AudioCacheLoader.read(app, Downloads.CACHE_FILE).isDownloaded(key);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void afterARestartOfflineTheCacheRecordPlaysAndShowsDownloadedTracks() throws Exception {
        PlayerScreenActivity activity = open(new AudioItem("Song", "A song", song, "audio/mpeg"),
                new AudioItem("Other", "Another song", other, "audio/mpeg"),
                new AudioItem("Gone", "Not served", missing, "audio/mpeg"));
        String cachedSong = download(activity, 0);
        // Waits for the record file to list each download, since after the restart the record on
        // disk is all that remains.
        runServices(() -> saved(song));
        String cachedOther = download(activity, 1);
        runServices(() -> saved(other));

        // The process ends: screens, services and statics go; it starts again offline.
        opened.forEach(ActivityController::destroy);
        opened.clear();
        services.values().forEach(ServiceController::destroy);
        services.clear();
        played.clear();
        // Offline before the new cache service starts, the restarted screen cannot fetch again, so
        // matching cached paths show the tracks came from the record.
        setOnline(false);
        startCacheService();
        // With no tracks given, the restarted screen reads the playlist the first open saved in
        // its playlist file.
        PlayerScreenActivity restarted = open();
        // Waits until the new service has loaded the record and knows the second download.
        runServices(() -> cacheService().isDownloaded(other));

        assertEquals(cachedSong, download(restarted, 0));
        assertEquals(cachedOther, download(restarted, 1));
        // Metadata is keyed by the cached path, so the tag read finds it only when the info goes
        // to the local file.
        ShadowMediaMetadataRetriever.addMetadata(cachedSong, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        assertTrue(info(restarted, 0).contains("Artist: Tag artist"));
        // Row 2, never downloaded and now offline, must fail, with a toast naming its web URL,
        // while played keeps only the two cached PLAYs.
        row(restarted, 2).findViewById(R.id.download_button).performClick();
        runServices(() -> message(restarted) != null);
        assertEquals(restarted.getString(R.string.download_failed, missing), ShadowToast.getTextOfLatestToast());
        assertEquals(2, played.size());
    }

    @Test
    public void infoOnACachedTrackShowsItsTags() throws Exception {
        PlayerScreenActivity activity = openOnSong();
        String cached = download(activity);
        // tags and keys are parallel arrays, and each tag is stored as "Tag " plus its name.
        String[] tags = {"title", "artist", "album", "genre", "year"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < tags.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(cached, keys[i], "Tag " + tags[i]);
        }

        String message = info(activity, 0);

        // Looks for the item title, artist, album, this screen's third tag, and either the
        // description or the web URL as the showsDescription parameter chooses.
        for (String shown : new String[]{": Song\n", "Artist: Tag artist", "Album: Tag album", ": Tag " + thirdTag,
                showsDescription ? ": A song" : ": " + song}) {
            assertTrue(message, message.contains(shown));
        }
    }

    @Test
    public void infoOnAnUncachedTrackShowsTheItem() throws Exception {
        PlayerScreenActivity activity = openOnSong();

        String message = info(activity, 0);

        assertTrue(message, message.contains(": Song\n"));
        // With no cached file, no tags are read, and the message ends with the description or the
        // web URL.
        assertTrue(message, message.endsWith(": " + (showsDescription ? "A song" : song)));
        assertFalse(message, message.contains("Artist: Tag"));
    }

    @Test
    public void failingTagReadShowsTheToast() throws Exception {
        PlayerScreenActivity activity = openOnSong();
        String cached = download(activity);
        // The retriever now throws when the screen reads tags from the cached file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cached), new IllegalArgumentException("bad"));

        row(activity, 0).findViewById(R.id.info_button).performClick();
        PlayerScreenActivity.TAG_READER.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No dialog 2: the last dialog made is dialog 3.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void launcherOpensTheScreenByItsPlaylistName() {
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The launcher's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The clicked row is the screen's position in SCREENS, and that row's label must equal the
        // title of the screen it opens.
        int position = Arrays.asList(LauncherActivity.SCREENS).indexOf(screen);

        shadowOf(list).performItemClick(position);

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building the screen from the started intent gives it exactly what the launcher sent.
        ActivityController<? extends PlayerScreenActivity> controller = Robolectric.buildActivity(screen, started);
        opened.add(controller);
        assertEquals(controller.setup().get().getTitle().toString(), list.getAdapter().getItem(position));
    }
}
