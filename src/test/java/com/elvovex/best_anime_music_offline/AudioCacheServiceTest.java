/*
 * Runs AudioCacheService end to end against an HTTP server on the loopback address and collects
 * every AudioCache broadcast sent through LocalBroadcastManager into a list. Tests send commands
 * to the main service with start, and await repeatedly forwards intents started for other
 * services, idles the main looper and polls a condition until it holds or ten seconds pass. The
 * server's reply depends on the path: a 404, an HTML page, an audio body, or a slow audio body
 * held back by the release latch. setUp and tearDown bracket each test so the server, the receiver
 * and every built service are closed.
 */
package com.elvovex.best_anime_music_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService against a local HTTP server. Robolectric does not run started
 * services, so runStartedServices plays the system: each started intent goes to the one instance
 * of its service class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, extra and broadcast name the tests build.
     */
    private static final String X = "com.example.best_anime_music_offline.";
    /**
     * Shared by all tests and refilled in setUp; each byte is the low byte of its index, so
     * dropped, repeated or reordered bytes fail the array comparison.
     */
    private static final byte[] AUDIO = new byte[50000];

    /**
     * Every AudioCache broadcast in arrival order; find reads it newest first.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One controller per service class, so later intents for a class reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Lets the slow reply send the rest of its body; tearDown counts it down too, so no server
     * thread stays in the trickle loop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Opens once the slow reply has flushed its first half, so a test knows bytes are flowing.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Number of requests the server has handled, used to show that a cached URL is not fetched
     * again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Written by server threads and read by the test thread, hence volatile; holds only the latest
     * request's Accept header.
     */
    private volatile String acceptHeader;
    /**
     * True only once the slow reply has written its whole body.
     */
    private volatile boolean slowSent;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * One counter for the start ids given to the main service and to every forwarded service.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        app = RuntimeEnvironment.getApplication();
        // Each test starts online; the offline tests switch it off themselves.
        setOnline(true);
        // Port 0 lets the system pick a free port, which base reads back; a backlog of 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        serverThreads = Executors.newCachedThreadPool();
        // A cached pool serves each request on its own thread, so a blocked slow reply does not
        // hold up the others.
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED",
                "DELETED", "DOWNLOADING", "ERROR", "LOADED", "CANCELLED", "SAVED"}) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        newService();
    }

    @After
    public void tearDown() {
        release.countDown();
        // The main service is destroyed first, then every service built by runStartedServices.
        controller.destroy();
        for (ServiceController<? extends Service> started : running.values()) {
            started.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // shutdownNow interrupts any server thread still waiting, and the slow reply's catch
        // absorbs that.
        serverThreads.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        hits.incrementAndGet();
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.equals("/page.mp3")) {
                // A 200 reply whose content type is HTML, so only the type shows it is not audio.
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                byte[] page = "<html>login</html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                out.write(page);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                if (path.equals("/slow.mp3")) {
                    // Half at once, then a trickle until the test releases the rest.
                    int sent = AUDIO.length / 2;
                    out.write(AUDIO, 0, sent);
                    out.flush();
                    slowStarted.countDown();
                    // At most 500 waits of 20 ms, each adding 10 bytes: starting from 25000 bytes,
                    // the loop sends at most 30000 before the remainder goes out, so the reply
                    // ends after about ten seconds even without release.
                    for (int i = 0; (i < 500) && !release.await(20, TimeUnit.MILLISECONDS); i++) {
                        out.write(AUDIO, sent, 10);
                        out.flush();
                        sent += 10;
                    }
                    // Writes all that is left at once, e.g. 50000 minus 25010 after one trickle
                    // step.
                    out.write(AUDIO, sent, AUDIO.length - sent);
                    slowSent = true;
                } else {
                    out.write(AUDIO);
                }
            }
        } catch (InterruptedException | IOException ignore) {
            // The client went away, e.g. after a cancel.
        }
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline is a capability set without INTERNET, attached to the active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private void newService() {
        // create runs only onCreate; every command then comes through start.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(X + "AudioCache.action." + action);
        intent.putExtra(X + "extra." + extra, value);
        // Flags 0 and a fresh start id for each command.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Drains, in order, the intents the application passed to startService since the last
        // call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>)
                    Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> started = running.get(type);
            if (started == null) {
                // The first intent for a class builds and creates its service; every intent, that
                // one included, then goes to onStartCommand.
                started = Robolectric.buildService(type, intent).create();
                running.put(type, started);
            }
            started.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void await(String what, BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round forwards started services first, then runs the main looper so posted work
            // and local broadcasts are delivered before the condition is checked.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails with the awaited name after ten seconds rather than hanging the run.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * The last AudioCache broadcast of that name whose FROM_URI or FILENAME is key.
     */
    private Intent find(String name, String key) {
        // Newest first, so a key broadcast twice yields its latest intent.
        for (int i = received.size() - 1; i >= 0; i--) {
            Intent intent = received.get(i);
            if (intent.getAction().equals(X + "AudioCache.broadcast." + name)
                    && (key.equals(intent.getStringExtra(X + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(X + "extra.FILENAME")))) {
                return intent;
            }
        }
        return null;
    }

    private String download(String url) throws Exception {
        // Waits for DOWNLOADED and returns the path that broadcast reports.
        start("DOWNLOAD", "FROM_URI", url);
        await("DOWNLOADED " + url, () -> find("DOWNLOADED", url) != null);
        return find("DOWNLOADED", url).getStringExtra(X + "extra.TO_PATH");
    }

    @Test
    public void downloadEndsDownloadedAndTheSameUrlAgainIsAlreadyInCache() throws Exception {
        String url = base + "/song.mp3";
        String path = download(url);

        // The file lands under the service's cache directory and holds exactly the served bytes.
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isAvailable(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals("audio/*", acceptHeader);

        start("DOWNLOAD", "FROM_URI", url);
        await("ALREADY_IN_CACHE", () -> find("ALREADY_IN_CACHE", url) != null);
        assertEquals(path, find("ALREADY_IN_CACHE", url).getStringExtra(X + "extra.TO_PATH"));
        // One request in all: the second DOWNLOAD was answered from the cache with the same path
        // and no fetch.
        assertEquals(1, hits.get());
    }

    @Test
    public void noDownloadWhileOffline() {
        setOnline(false);
        // Offline, downloadAudio returns false and asks for no service to start.
        assertFalse(service.downloadAudio(base + "/song.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlOrFailedReplyGivesError() throws Exception {
        String page = base + "/page.mp3";
        String missing = base + "/missing.mp3";
        start("DOWNLOAD", "FROM_URI", page);
        start("DOWNLOAD", "FROM_URI", missing);
        // Both requests run at once; the wait ends only when both items reach ERROR.
        await("two errors", () -> (service.getCacheItem(page).status == CacheItem.Status.ERROR)
                && (service.getCacheItem(missing).status == CacheItem.Status.ERROR));

        assertFalse(service.isAvailable(page));
        // No file is left at either item's path after its error.
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(new File(service.getFilePath(missing)).exists());
        List<String> messages = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(X + "AudioCache.broadcast.ERROR")) {
                messages.add(intent.getStringExtra(X + "extra.ERROR_MESSAGE"));
            }
        }
        // One ERROR broadcast each, in the order the downloads were started: the page's message
        // names its content type and the other names the status code.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
    }

    @Test
    public void cancelOfARunningDownloadGivesCancelled() throws Exception {
        String url = base + "/slow.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        // Waiting for both the first half and the DOWNLOADING status makes the cancel hit a
        // transfer that is under way.
        await("slow download running", () -> slowStarted.getCount() == 0
                && service.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(url);
        await("CANCELLED", () -> service.getCacheItem(url).status == CacheItem.Status.CANCELLED);

        String path = service.getFilePath(url);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file remains.
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isAvailable(url));
        // release never opened, so a false slowSent shows the transfer ended before the server's
        // trickle ran out.
        assertFalse("ended before the server sent it all", slowSent);
    }

    @Test
    public void deleteOfACachedItemGivesDeletedAndRemovesTheFile() throws Exception {
        String url = base + "/song.mp3";
        String path = download(url);

        // Removing a cached file needs no network.
        setOnline(false);
        start("DELETE", "FROM_URI", url);
        await("DELETED", () -> find("DELETED", url) != null);

        assertEquals(path, find("DELETED", url).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isAvailable(url));
    }

    @Test
    public void savedCacheIsKnownToANewServiceAfterLoadCache() throws Exception {
        String url = base + "/song.mp3";
        String path = download(url);
        String name = "saved_cache.json";

        // The file is written by AudioCacheSaver, which the service starts and runStartedServices
        // runs.
        start("SAVE_CACHE", "FILENAME", name);
        await("SAVED", () -> find("SAVED", name) != null);
        ShadowService saver = shadowOf(running.get(AudioCacheSaver.class).get());
        // The saver must leave the foreground and stop itself once the file is written.
        assertTrue(saver.isForegroundStopped());
        assertTrue(saver.isStoppedBySelf());

        // As after a restart: no map in memory, only the file.
        controller.destroy();
        AudioCacheService.registerCache(name, null);
        newService();
        // The fresh service knows nothing of the URL until the cache file is loaded.
        assertFalse(service.isAvailable(url));

        start("LOAD_CACHE", "FILENAME", name);
        await("LOADED", () -> find("LOADED", name) != null);
        assertTrue(service.isAvailable(url));
        // Loading restores the same path and DOWNLOADED status the first service had.
        assertEquals(path, service.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
    }

    @Test
    public void loadOfANameNeverSavedGivesError() throws Exception {
        start("LOAD_CACHE", "FILENAME", "never_saved.json");
        // Passes when the newest broadcast is ERROR.
        await("ERROR", () -> !received.isEmpty() && received.get(received.size() - 1)
                .getAction().equals(X + "AudioCache.broadcast.ERROR"));
    }

    @Test
    public void foregroundNotificationGoesAwayWhenTheLastDownloadEnds() throws Exception {
        String fast = base + "/song.mp3";
        String slow = base + "/slow.mp3";
        start("DOWNLOAD", "FROM_URI", fast);
        start("DOWNLOAD", "FROM_URI", slow);
        // Starting the downloads puts the service in the foreground with a notification.
        ShadowService shadow = shadowOf(service);
        assertNotNull(shadow.getLastForegroundNotification());

        await("first DOWNLOADED", () -> find("DOWNLOADED", fast) != null);
        // The fast download's end leaves the service in the foreground while the slow one still
        // runs.
        assertFalse(shadow.isForegroundStopped());

        release.countDown();
        await("last DOWNLOADED", () -> find("DOWNLOADED", slow) != null);
        // Only after the last download ends does the service leave the foreground and remove the
        // notification.
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());

        // A track already in the cache starts no download and brings no notification back.
        start("DOWNLOAD", "FROM_URI", fast);
        await("ALREADY_IN_CACHE", () -> find("ALREADY_IN_CACHE", fast) != null);
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        String url = base + "/slow.mp3";
        String first = "first_cache.json";
        start("LOAD_CACHE", "FILENAME", first);
        start("DOWNLOAD", "FROM_URI", url);
        await("DOWNLOADING", () -> find("DOWNLOADING", url) != null);
        // Switches to a second cache while the slow download for the first is still running.
        start("LOAD_CACHE", "FILENAME", "second_cache.json");

        release.countDown();
        await("DOWNLOADED through the updater", () -> find("DOWNLOADED", url) != null);

        String path = find("DOWNLOADED", url).getStringExtra(X + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        // The result is missing from the now current map but present in the first cache's file,
        // read straight from disk by AudioCacheLoader.read; the AudioCacheUpdater that was started
        // has also left the foreground.
        assertFalse(service.isAvailable(url));
        AudioCacheMap saved = AudioCacheLoader.read(app, first);
        assertTrue(saved.isAvailable(url));
        assertEquals(path, saved.getFilePath(url));
        assertTrue(shadowOf(running.get(AudioCacheUpdater.class).get()).isForegroundStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
