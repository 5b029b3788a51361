/*
 * Runs one shared set of behaviour tests against every playlist manager service, with one
 * parameterised run per class. Each run builds and creates the service through Robolectric and
 * derives the manager's action and extra prefixes from the intent its static LOAD factory returns.
 * It then clears the static current playlist and registers a receiver for the manager's local
 * broadcasts, in that order, since the filter needs the prefix. Tests feed intents straight into
 * onHandleIntent through reflection and idle the main looper so queued broadcasts arrive. They
 * then check broadcast names and extras, the current playlist and the stored status, finding each
 * static helper by its signature rather than its name.
 */
package com.elvovex.best_anime_music_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives each of the 17 playlist managers as the system does: the service is created, intents go
 * to onHandleIntent (CANCEL to onStartCommand), and the results are read from its local broadcasts
 * and its stored status. Action and extra names come from the manager's own LOAD intent factory,
 * the one the screens use; the managers spell the rest as prefix + "action.X", "broadcast.X" and
 * "extra.X".
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Each entry is {label, class}; the runner passes both to the constructor, and {0} uses the
     * label to name the run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (Class<?> type : Arrays.asList(PlaylistManager.class, AudioplayerPlaylistManager.class,
                Audioplayer_1586980646_c7a3cb043b_PlaylistManager.class,
                Audioplayer_1586980662_326303b3a9_PlaylistManager.class,
                Audioplayer_1586980662_39524b26d5_PlaylistManager.class,
                Audioplayer_1586980662_3fcb1cae14_PlaylistManager.class,
                Audioplayer_1586980662_410ee58956_PlaylistManager.class,
                Audioplayer_1586980662_7ac55c54f9_PlaylistManager.class,
                Audioplayer_1586980662_8c7faea644_PlaylistManager.class,
                Audioplayer_1586980662_b4cf352abb_PlaylistManager.class,
                Audioplayer_1586980662_b6edee4a2f_PlaylistManager.class,
                Audioplayer_1586980662_bc001218e5_PlaylistManager.class,
                Audioplayer_1586980662_c27e384e27_PlaylistManager.class,
                Audioplayer_1586980662_d1c09e72af_PlaylistManager.class,
                Audioplayer_1586980662_ea4206b5cd_PlaylistManager.class,
                Audioplayer_1586980662_ed23560411_PlaylistManager.class,
                Audioplayer_1586980662_fa8d36c6df_PlaylistManager.class)) {
            managers.add(new Object[] {type.getSimpleName(), type});
        }
        return managers;
    }

    private final Class<? extends IntentService> type;
    private ServiceController<? extends IntentService> controller;
    private IntentService service;
    /**
     * Everything before "action.LOAD" in the factory's action; for example, "p.action.LOAD" gives
     * "p.", and actions and broadcasts are then built by appending "action.X" or "broadcast.X".
     */
    private String prefix;
    /**
     * Read from the key of the factory's FILENAME extra, not taken to be equal to prefix, so every
     * extra key is built from this value alone.
     */
    private String extraPrefix;
    /**
     * Broadcasts collected by receiver; handle clears it before each intent, so it holds only that
     * intent's output.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /**
     * name only labels the run and is not kept.
     */
    public PlaylistManagersTest(String name, Class<? extends IntentService> type) {
        this.type = type;
    }

    @Before
    public void setUp() {
        // create() runs onCreate, so the manager is in the state the system leaves it in before
        // the first intent.
        controller = Robolectric.buildService(type).create();
        service = controller.get();
        // The factory is called only to learn the names in use, so the filename passed to it does
        // not matter.
        String load = loadIntent("x").getAction();
        // Cuts the trailing "action.LOAD"; "pkg.action.LOAD" leaves "pkg.", which is then reused
        // for every action and broadcast.
        prefix = load.substring(0, load.length() - "action.LOAD".length());
        // Only the FILENAME key is looked at; its prefix is then used for every other extra.
        for (String key : loadIntent("x").getExtras().keySet()) {
            if (key.endsWith("extra.FILENAME")) {
                extraPrefix = key.substring(0, key.length() - "extra.FILENAME".length());
            }
        }
        // The current playlist is static, so it is reset before each test to keep an earlier
        // test's playlist from leaking in.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A category on a filter does not stop intents that carry no categories from matching, so
        // adding it does not narrow what is received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager keeps one instance per application, so the instance reached
        // through the service is the one the manager sends through.
        LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering before destroy means broadcasts sent from onDestroy are not collected.
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
        controller.destroy();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsIdAndTracks() {
        // A save round-trip: saving moves the stored status to SAVED, and a later load from the
        // same file restores id, name and tracks and resets the status to FRESH.
        setCurrent(sample());

        Intent saved = only(handle(intent("SAVE", "FILENAME", "list.json")), "PLAYLIST_SAVED");
        assertEquals("list.json", saved.getStringExtra(extraPrefix + "extra.FILENAME"));
        assertEquals(PlaylistStatus.SAVED, storedStatus());

        // Clearing the current playlist makes sure the loaded values come from the file and not
        // from memory.
        setCurrent(null);
        Intent loaded = only(handle(loadIntent("list.json")), "PLAYLIST_LOADED");
        assertEquals("pl-1", loaded.getStringExtra(extraPrefix + "extra.PLAYLIST_ID"));
        assertEquals("list.json", loaded.getStringExtra(extraPrefix + "extra.FILENAME"));
        assertEquals("Favourites", current().name);
        // describe turns tracks into strings, so two separate lists compare by field values.
        assertEquals(describe(sample().tracks), describe(current().tracks));
        assertEquals(PlaylistStatus.FRESH, storedStatus());
    }

    @Test
    public void missingFileIsNotFound() {
        // A file that was never written ends as PLAYLIST_NOT_LOADED with status NOT_FOUND, not as
        // ERROR, and the current playlist stays null.
        Intent notLoaded = only(handle(loadIntent("missing.json")), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(extraPrefix + "extra.STATUS"));
        assertEquals("missing.json", notLoaded.getStringExtra(extraPrefix + "extra.FILENAME"));
        assertNull(current());
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws Exception {
        setCurrent(sample());
        handle(intent("SAVE", "FILENAME", "list.json"));
        setCurrent(null);
        // Sleeping 30 ms makes the file at least 30 ms old, well past the 10 ms limit used next.
        Thread.sleep(30);

        // 10L goes through put as a long extra; a bare 10 would be stored as an int extra instead.
        Intent stale = only(handle(intent("LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 10L)),
                "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(extraPrefix + "extra.STATUS"));
        assertNull(current());
        // The same file is fresh when the limit is a day, and without the extra (one day).
        only(handle(intent("LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 86400000L)), "PLAYLIST_LOADED");
        only(handle(intent("LOAD", "FILENAME", "list.json")), "PLAYLIST_LOADED");
    }

    @Test
    public void expandAddsOneTrackPerFileAndSavesWhenAsked() throws Exception {
        // A playlist with no tracks, so every track after expanding comes from the four resource
        // arrays.
        Playlist source = new Playlist("pl-1", "Favourites");
        setCurrent(source);
        List<Intent> got = handle(expandIntent("FILENAME", "expanded.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), names(got));
        assertEquals("pl-1", got.get(0).getStringExtra(extraPrefix + "extra.PLAYLIST_ID"));
        assertEquals(PlaylistStatus.EXPANDED, storedStatus());
        assertEquals("Favourites", current().name);
        // One track per entry of the files array, each taking its title, description and type from
        // the matching index of the other arrays.
        assertEquals(Arrays.asList(
                "Calm Themes 1|First of Calm Themes|http://example.invalid/2dae5db288/track_01.mp3|audio/mpeg",
                "Calm Themes 2|Second of Calm Themes|http://example.invalid/2dae5db288/track_02.mp3|audio/mpeg"),
                describe(current().tracks));
        // Expanding also hands the very same object to AudioService's static playlist field, so
        // identity is checked, not equality.
        assertSame(current(), audioServicePlaylist());

        // The second run starts again from source, because the first expand replaced the current
        // playlist.
        setCurrent(source);
        // With SAVE_AFTER_EXPANDING true, EXPANDED is sent before SAVED, and the stored status
        // ends as SAVED.
        got = handle(expandIntent("FILENAME", "expanded.json", "SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(got));
        assertEquals("expanded.json", got.get(1).getStringExtra(extraPrefix + "extra.FILENAME"));
        assertEquals(PlaylistStatus.SAVED, storedStatus());
        // A fresh loader reads the file back, showing the saved tracks match the ones held in
        // memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(service, "expanded.json");
        assertEquals(describe(current().tracks), describe(loader.read(service).tracks));
    }

    @Test
    public void emptyFilenameIsErrorLoading() {
        // An empty filename is reported as an ERROR broadcast with ERROR_LOADING, unlike a missing
        // file, which gives PLAYLIST_NOT_LOADED.
        Intent error = only(handle(intent("LOAD", "FILENAME", "")), "ERROR");
        assertEquals("ERROR_LOADING", error.getStringExtra(extraPrefix + "extra.STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, storedStatus());
    }

    @Test
    public void unreadableFileIsErrorLoading() throws Exception {
        // JSON cut off mid-array, so the file exists but cannot be parsed.
        try (OutputStream out = service.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"pl-1\", \"tracks\": [".getBytes(StandardCharsets.UTF_8));
        }
        // A file that exists but fails to parse gives PLAYLIST_NOT_LOADED with ERROR_LOADING,
        // while the empty-name case broadcasts ERROR.
        Intent notLoaded = only(handle(loadIntent("list.json")), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(extraPrefix + "extra.STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, storedStatus());
    }

    @Test
    public void expandNeedsACurrentPlaylist() {
        // With no current playlist there is no id to report, so the error carries no PLAYLIST_ID
        // extra.
        Intent error = only(handle(expandIntent()), "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(extraPrefix + "extra.STATUS"));
        assertFalse(error.hasExtra(extraPrefix + "extra.PLAYLIST_ID"));
    }

    @Test
    public void cancelStopsTheLoadsAndExpandsThatFollow() {
        Playlist source = sample();
        setCurrent(source);
        // The file is saved before cancelling, so without the cancel the next LOAD would succeed.
        handle(intent("SAVE", "FILENAME", "list.json"));
        // CANCEL goes to onStartCommand rather than onHandleIntent, and its effect lasts for both
        // of the intents handled after it.
        service.onStartCommand(intent("CANCEL"), 0, 1);

        Intent error = only(handle(loadIntent("list.json")), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(extraPrefix + "extra.STATUS"));
        assertEquals("list.json", error.getStringExtra(extraPrefix + "extra.FILENAME"));

        // The expand stops too: status CANCELLED_EXPANDING, the current playlist is the same
        // object as before, and no expanded.json is written.
        error = only(handle(expandIntent("FILENAME", "expanded.json", "SAVE_AFTER_EXPANDING", true)), "ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(extraPrefix + "extra.STATUS"));
        assertEquals("pl-1", error.getStringExtra(extraPrefix + "extra.PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
        assertSame(source, current());
        assertFalse(service.getFileStreamPath("expanded.json").exists());
    }

    /**
     * Two tracks, one with a null description and a video type, so the round trip covers a null
     * field and a type other than audio/mpeg.
     */
    private static Playlist sample() {
        Playlist playlist = new Playlist("pl-1", "Favourites");
        playlist.tracks.add(new AudioItem("One", "first", "http://example.invalid/1.mp3", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Two", null, "http://example.invalid/2.mp3", "video/mp4"));
        return playlist;
    }

    /**
     * Joins the four fields with "|"; a null description prints as "null", so a null that came
     * back as an empty string would not compare equal.
     */
    private static List<String> describe(List<AudioItem> tracks) {
        List<String> lines = new ArrayList<>();
        for (AudioItem track : tracks) {
            lines.add(track.title + "|" + track.description + "|" + track.path + "|" + track.trackType);
        }
        return lines;
    }

    /**
     * The four resource ids are always set first; caller extras are put after them, so a repeated
     * key would replace the default.
     */
    private Intent expandIntent(Object... extras) {
        Intent intent = intent("EXPAND", "FILES_RES_ID", R.array.playlist_files_2dae5db288, "TITLES_RES_ID",
                R.array.playlist_titles_2dae5db288, "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions_2dae5db288,
                "TRACK_TYPES_RES_ID", R.array.playlist_track_types_2dae5db288);
        return put(intent, extras);
    }

    private Intent intent(String action, Object... extras) {
        return put(new Intent(prefix + "action." + action), extras);
    }

    /**
     * Reads extras as key, value pairs; for example, ("FILENAME", "a.json",
     * "SAVE_AFTER_EXPANDING", true) gives a String extra and a boolean extra. An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private Intent put(Intent intent, Object... extras) {
        for (int i = 0; i < extras.length; i += 2) {
            String key = extraPrefix + "extra." + extras[i];
            Object value = extras[i + 1];
            // Unboxing picks the primitive putExtra overload, so the extra is stored as a long,
            // int or boolean; any other value, null included, is cast to String.
            if (value instanceof Long) {
                intent.putExtra(key, (long) (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (int) (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        return intent;
    }

    /** Runs the intent on the service and returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) {
        // Cleared first, so only this intent's broadcasts are returned.
        received.clear();
        try {
            // Looked up on the manager class itself and made accessible, and called directly, so
            // the work runs on the test thread and not on an IntentService worker.
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            call(onHandleIntent, service, intent);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
        // LocalBroadcastManager delivers through the main looper, so idling it flushes pending
        // broadcasts into received before the copy is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so the next clear does not empty a list a test still holds.
        return new ArrayList<>(received);
    }

    private List<String> names(List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips prefix + "broadcast."; for example, "p.broadcast.ERROR" becomes "ERROR".
            names.add(broadcast.getAction().substring((prefix + "broadcast.").length()));
        }
        return names;
    }

    private Intent only(List<Intent> broadcasts, String name) {
        // Fails unless exactly one broadcast was sent and it has this name, so both no broadcast
        // and extra broadcasts fail here.
        assertEquals(Arrays.asList(name), names(broadcasts));
        return broadcasts.get(0);
    }

    private Intent loadIntent(String filename) {
        // The LOAD factory is the static method taking (Context, String) and returning Intent.
        return (Intent) call(staticMethod(Intent.class, Context.class, String.class), null, service, filename);
    }

    private Playlist current() {
        // The current-playlist getter is the static method with no parameters that returns
        // Playlist.
        return (Playlist) call(staticMethod(Playlist.class), null);
    }

    private static Playlist audioServicePlaylist() throws Exception {
        // setAccessible makes the read work whatever the field's access modifier is.
        Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return (Playlist) playlist.get(null);
    }

    private void setCurrent(Playlist playlist) {
        // The setter is the static void method taking one Playlist.
        call(staticMethod(void.class, Playlist.class), null, playlist);
    }

    private PlaylistStatus storedStatus() {
        // Passes the application, which is a ContextWrapper, so the status the service stored is
        // read back through a different context.
        return (PlaylistStatus) call(staticMethod(PlaylistStatus.class, ContextWrapper.class), null,
                RuntimeEnvironment.getApplication());
    }

    /** The manager's one static method with this signature, whatever it is called. */
    private Method staticMethod(Class<?> returns, Class<?>... params) {
        // Return types are compared with ==, so a subtype return does not match; if two methods
        // matched, the order of getDeclaredMethods would decide which one is used.
        for (Method method : type.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), params)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(type.getSimpleName() + " has no static " + returns + Arrays.toString(params));
    }

    /**
     * A RuntimeException thrown by the invoked method is rethrown as it is, so tests see it
     * directly; checked exceptions, Errors and access failures are wrapped in AssertionError.
     */
    private static Object call(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new AssertionError(e.getCause());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
