/*
 * Runs an Android service that owns the audio cache map in use, starts and tracks downloads into
 * it, and reports every change as a local broadcast. Requests come as start intents handled in
 * onStartCommand or as direct calls through the binder. Downloads, saves and loads run in separate
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), and four inner
 * receivers fold their result broadcasts back into the shared fields. A static registry maps each
 * cache file name to its loaded map, so a map that was saved or loaded can be found again by name.
 * The counters activeDownloads and pendingDownloads decide when the foreground notification goes
 * away, and the lastChangeTime and lastSaveTime stamps decide when the map is written out.
 */
package com.elvovex.best_anime_music_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one active AudioCacheMap in cache, tied to the file named by currentFileName. Every public
 * query and update goes through that map and falls back to an empty, "" or false result when it is
 * null, as it is after onDestroy.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheListener {

    /**
     * SharedPreferences file that holds only the not-found markers written by markNotFound and
     * read by requestMergeAndDelete.
     */
    private final static String SHAREDPREFS_FILENAME = "AudioCacheService";
    /**
     * Joined to a cache file name to form the boolean key; for example, "a.cache" gives
     * "notfound_a.cache".
     */
    private final static String KEY_NOTFOUND_PREFIX = "notfound_";

    /**
     * Registry from cache file name to loaded map. Because it is static, it is shared by every
     * instance in the process and outlives the service. It is created lazily on the first
     * registerCache call, and being a ConcurrentHashMap it takes puts and removes from different
     * threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Eviction callback given to every map this service adopts. It turns the map's report of a
     * file deletion into a DELETED broadcast, or into an ERROR broadcast that carries the
     * unable_to_delete_file text with the path.
     */
    private AudioCacheMap.EvictionListener evictionListener =
            new AudioCacheMap.EvictionListener() {
                @Override
                public final void onDeleteResult(String key,
                                                 String path,
                                                 boolean deleted
                ) {
                    if (deleted) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key,
                                getString(
                                        R.string.unable_to_delete_file, path
                                ));
                    }
                }
            };
    /**
     * Starting map with no status listener; onCreate attaches cacheStatusListener before any
     * request is handled.
     */
    private AudioCacheMap cache = new AudioCacheMap(
            defaultCacheSize(), evictionListener);
    /**
     * Name of the file the current map belongs to. Empty means the map is not yet bound to a file,
     * and loadCache then merges its in-memory items into the map it loads instead of discarding
     * them.
     */
    private String currentFileName = "";
    /**
     * Status listener set on every adopted map: it stamps lastChangeTime, broadcasts STATUS_CHANGE
     * with the status name and key, and forwards the change to statusListener if one is set.
     */
    private AudioCacheListener.StatusListener cacheStatusListener =
            new AudioCacheListener.StatusListener() {
                @Override
                public final void onStatusChanged(String key,
                                                  CacheItem.Status status
                ) {
                    // Marks the cache dirty: hasChangedSinceSave compares this stamp with
                    // lastSaveTime.
                    lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction("com.example.best_anime_music_offline.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.best_anime_music_offline.extra.STATUS", status.name());
                    intent.putExtra("com.example.best_anime_music_offline.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                    }
                }
            };
    /**
     * Set in onCreate, and every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional extra receiver of status changes; while it is null, changes go out only as
     * broadcasts.
     */
    private AudioCacheListener.StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads started under the foreground notification. showForegroundNotification
     * raises it, the receivers lower it on finish, cancel or error and clamp it at zero, and
     * reaching zero saves a dirty map and removes the notification.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File a save is in flight for. startSaving will not start a second save of the same name, and
     * the saver receiver acts only on results whose name matches, then resets it to "".
     */
    private String savingFileName;
    /**
     * Millisecond stamps of the last item change and the last confirmed save; the map counts as
     * dirty while the change stamp is later, e.g. change at 5000 and save at 4000 means a save is
     * due.
     */
    private long lastChangeTime, lastSaveTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File a load is in flight for; startLoading skips a repeat of the same name, and the loader
     * receiver clears it to "" when that load ends.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Load to start once the running save ends; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR and resets it to "".
     */
    private String pendingLoadFileName = "";
    /**
     * Keys of downloads in progress. The set is null rather than empty, which isPending treats as
     * no keys, and download returns early for a key already in it so the same key is not queued
     * twice.
     */
    private Set<String> pendingDownloads;

    /**
     * Capacity given to every new AudioCacheMap; static and package-visible, so it can be called
     * without an instance.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises activeDownloads by one and posts the notification under the
     * audio_download_notification id. Because the id stays the same, later calls replace the shown
     * notification, so all running downloads share one notification.
     */
    private void showForegroundNotification(
            Notification notification
    ) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCache(
            String fileName,
            AudioCacheMap cache
    ) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name is
     * not registered; switchCache takes null to mean the map has to be loaded from storage.
     */
    public static AudioCacheMap getCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)
                && (cacheMaps != null)
        ) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Static and given a Context so the receivers can call it with the outer service. It records
     * that the named file was missing, so requestMergeAndDelete skips it later. The shown code
     * only ever writes true here, and apply writes to disk asynchronously.
     */
    private static void markNotFound(
            Context context, String fileName
    ) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    SHAREDPREFS_FILENAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean(KEY_NOTFOUND_PREFIX + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver as a foreground service, so
     * getCache(fileName) returns it while the save runs. A second request for the name already
     * being saved is dropped. A request for a different name does start, and savingFileName then
     * points at the newer save, so the saver receiver ignores results for the older one.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)
                && (cache != null) && !fileName.equals(savingFileName)
        ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.example.best_anime_music_offline.extra.FILENAME",
                    fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered for fileName current. If none is registered, a fresh empty map with
     * this service's listeners becomes current and a background load starts. Otherwise the
     * registered map is adopted, its listeners are pointed at this service, and with merge set the
     * previous current map's items are merged into it. currentFileName is updated in both cases.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap loadedCache = getCache(fileName);
        if (loadedCache == null) {
            // The previous map is dropped here, so its items survive only if the caller registered
            // it, as loadCache does.
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);
            startLoading(fileName);
        } else {
            loadedCache.evictionListener = evictionListener;
            loadedCache.statusListener = cacheStatusListener;
            // Skips the merge when the registered map is already the current object, so a map is
            // never merged into itself.
            if (merge && (cache != null) && (loadedCache != cache)) {
                loadedCache.mergeFrom(cache);
            }
            cache = loadedCache;
        }
        currentFileName = fileName;
    }

    /**
     * Saves the current map only when it is dirty. startSaving ignores an empty currentFileName,
     * so a map not yet bound to a file is not written.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Sent by download when the item's file is already on disk and no overwrite was asked; it
     * carries the same extras as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.best_anime_music_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.best_anime_music_offline.extra.FROM_URI", key);
        intent.putExtra("com.example.best_anime_music_offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds one builder lazily on the "audio_cache" channel, which onCreate creates. The builder
     * is reused for the start notification and for progress updates, so text and progress set by
     * one call stay in the next build until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under fileName whether or not it changed; only saveIfChanged checks
     * the stamps.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * ArraySet ignores duplicates, so a key that is reported twice is held once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Starts AudioCacheLoader with startService for the name, and its result arrives in
     * AudioCacheLoaderReceiver. A repeat request while the same name is loading is ignored. A
     * matching pendingLoadFileName is cleared so the saver receiver does not start the same load
     * again.
     */
    final void startLoading(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)
                && !fileName.equals(loadingFileName)
        ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.best_anime_music_offline.extra.FILENAME",
                    fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * This and the setters below pass straight to the current map and do nothing once it is null.
     */
    public final void setProgress2(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(
            String key, int progress, CacheItem.Status status
    ) {
        if (cache != null) {
            cache.setItemProgressStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(key, status);
        }
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.best_anime_music_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.best_anime_music_offline.extra.FROM_URI", key);
        intent.putExtra("com.example.best_anime_music_offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(key, flag);
        }
    }

    /**
     * Returns true when the key is already pending, when its file is already on disk, or when a
     * download was started. It returns false for a null or empty key, when there is no map, or
     * when offline. For example, with key "k" available, its file present and overwrite false, the
     * item becomes READY, ALREADY_IN_CACHE is sent and no download starts.
     */
    public final boolean download(
            String key,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
    ) {
        // Checked before anything else, so repeat requests while a download runs return true
        // without restarting it, even with overwrite set.
        if (isPending(key)) {
            return true;
        }
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            // An item marked available whose file is missing falls through and is downloaded
            // again.
            if (!overwrite && cache.isAvailable(key)) {
                final String path = cache.getFilePath(key);
                if (new File(path).exists()) {
                    cache.setItemStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Offline requests return false and leave the item status unchanged.
            if (NetworkUtils.isOnline()) {
                cache.setItemStatus(key, CacheItem.Status.QUEUED);
                // The result of mkdirs is not checked; it is also false when the directory already
                // exists.
                new File(cache.getCacheDirectory()).mkdirs();
                // A new path is made and stored before the intent is built, so TO_PATH below reads
                // the new path.
                String path = cache.createFilePath(key);
                cache.setFilePath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.example.best_anime_music_offline.extra.FROM_URI", key);
                intent.putExtra("com.example.best_anime_music_offline.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.example.best_anime_music_offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.best_anime_music_offline.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current when it starts. The
                // receivers compare this tag with currentFileName to decide whether the result
                // belongs to the current map.
                intent.putExtra(
                        "com.example.best_anime_music_offline.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                intent.putExtra(
                        "com.example.best_anime_music_offline.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.best_anime_music_offline.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                intent.putExtra("com.example.best_anime_music_offline.extra.OVERWRITE", false);
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                intent.putStringArrayListExtra(
                        "com.example.best_anime_music_offline.extra.UNACCEPTABLE_MIME_TYPES",
                        types);

                // Shown only for a download that starts, so each rise of activeDownloads has a
                // receiver that lowers it again.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);

                // Added after the downloader starts; the DOWNLOADING broadcast adds it again
                // without effect.
                addPendingDownload(key);

                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.best_anime_music_offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.best_anime_music_offline.extra.FROM_URI", key);
        intent.putExtra("com.example.best_anime_music_offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra; listeners can tell it apart from
     * broadcastErrorMessage by the missing message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.best_anime_music_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.best_anime_music_offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set, and the loader
     * receiver then folds it into the current map and deletes it. Files already marked not found,
     * and the current file, are skipped. The result comes back through AudioCacheLoaderReceiver.
     */
    public final void requestMergeAndDelete(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        SHAREDPREFS_FILENAME, MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(KEY_NOTFOUND_PREFIX + fileName,
                            false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.best_anime_music_offline.extra.FILENAME",
                        fileName);
                intent.putExtra("com.example.best_anime_music_offline.extra.MERGE_AND_DELETE",
                        true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.best_anime_music_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.best_anime_music_offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.best_anime_music_offline.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles three cases. If the name is already current, nothing happens. If the current map has
     * no name yet, the loaded map is adopted with the in-memory items merged in. Otherwise the
     * current map is registered and saved under its own name and then replaced without merging.
     * For example, going from "a" to "b" saves "a", then adopts "b" if it is registered, or starts
     * loading it into a fresh map. Empty names are ignored.
     */
    public final void loadCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchCache(fileName, true);
                    return;
                }
                // Registering first keeps "a" reachable through getCache after the switch, so a
                // later loadCache("a") adopts it without reading it from storage.
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null)
                && pendingDownloads.contains(key);
    }

    /**
     * Shortcut for a download with no overwrite and no autoplay.
     */
    public final boolean downloadAudio(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent. The status is not changed here; it
     * becomes CANCELLED when the downloader's CANCELLED broadcast comes back. currentFileName is
     * sent along so that result passes the receiver's isCurrent check.
     */
    public final void cancelDownload(String key) {
        if ((cache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.Status status = cache.getItemStatus(key);
            if ((status == CacheItem.Status.QUEUED)
                    || (status == CacheItem.Status.DOWNLOADING)
            ) {
                Intent intent = new Intent("com.example.best_anime_music_offline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.best_anime_music_offline.extra.FROM_URI", key);
                intent.putExtra("com.example.best_anime_music_offline.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.example.best_anime_music_offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);

            }
        }
    }

    /**
     * fileName is used here as an item key into the map. The method returns true whenever the key
     * is available, even if the path is empty or the deletion later fails, since failure is
     * reported only by broadcast. The file is deleted in a FileDeleteTask whose listener clears
     * the flag, sets READY and broadcasts. If the file is already gone, the same updates happen at
     * once without a broadcast.
     */
    public final boolean deleteCache(String fileName) {
        if ((cache != null) && (fileName != null) && (fileName.length() > 0)
                && cache.isAvailable(fileName)
        ) {
            final String path = cache.getFilePath(fileName);
            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteListener() {
                                @Override
                                public final void onDeleteComplete(
                                        boolean success
                                ) {
                                    if (success) {
                                        cache.setItemFlag(fileName, false);
                                        cache.setItemStatus(fileName,
                                                CacheItem.Status.READY);
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorMessage(fileName,
                                                getString(
                                                        R.string
                                                                .unable_to_delete_file,
                                                        path
                                                ));
                                    }
                                }
                            })
                            .execute(path);
                } else {
                    cache.setItemFlag(fileName, false);
                    cache.setItemStatus(fileName,
                            CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() when there is no map, so callers do not get null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getCacheItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * false when there is no map.
     */
    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        } else {
            return false;
        }
    }

    public final boolean isAvailable(String key) {
        if (cache != null) {
            return cache.isAvailable(key);
        } else {
            return false;
        }
    }

    /**
     * Returns "" when there is no map; getFileName below does the same.
     */
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        } else {
            return "";
        }
    }

    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        } else {
            return "";
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.best_anime_music_offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.best_anime_music_offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.best_anime_music_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.best_anime_music_offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a new LocalBinder wrapping this service on each bind, for callers that invoke its
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Order matters here. NetworkUtils is set up before any download checks isOnline.
     * broadcastManager is set before the receivers are registered on it. The channel exists before
     * any notification uses "audio_cache". Each receiver is registered only if its field is still
     * null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one has low importance, is hidden on
        // the lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map, so statuses are not written into EMPTY.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.best_anime_music_offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.best_anime_music_offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.best_anime_music_offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.best_anime_music_offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.best_anime_music_offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.best_anime_music_offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.best_anime_music_offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.best_anime_music_offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSaving is not skipped;
                // loadingFileName is reset the same way below.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.best_anime_music_offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.best_anime_music_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.best_anime_music_offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.best_anime_music_offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.example.best_anime_music_offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.best_anime_music_offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.best_anime_music_offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Returning true makes the system call onRebind on later binds; that method is not overridden
     * here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, and savingFileName is reset before saveIfChanged, so a
     * dirty map is still saved even if a save of the same name was running. The result of that
     * last save reaches no receiver. Afterwards the listeners are detached and cache is nulled, so
     * later calls to the public delegates do nothing.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action and returns START_NOT_STICKY, so the system does not restart
     * the service with a null intent after killing it. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFileName when no name is given. With ONLY_IF_CHANGED set, SAVE_CACHE saves only a
     * dirty map. START and SET_ITEM do no work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.example.best_anime_music_offline.AudioCache.action.START")) {
        } else if (action.equals("com.example.best_anime_music_offline.AudioCache.action.SAVE_CACHE")) {
            String fileName =
                    intent.getStringExtra("com.example.best_anime_music_offline.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0))
                    && (currentFileName != null)
                    && (currentFileName.length() > 0)
            ) {
                fileName = currentFileName;
            }
            if (!intent.getBooleanExtra(
                    "com.example.best_anime_music_offline.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()
            ) {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.best_anime_music_offline.AudioCache.action.LOAD_CACHE")) {
            String fileName =
                    intent.getStringExtra("com.example.best_anime_music_offline.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0))
                    && (currentFileName != null)
                    && (currentFileName.length() > 0)
            ) {
                fileName = currentFileName;
            }
            // A null name becomes "", which loadCache ignores.
            loadCache((fileName != null) ? fileName : "");
        } else if (action.equals("com.example.best_anime_music_offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.best_anime_music_offline.AudioCache.action.DOWNLOAD")) {
            String key =
                    intent.getStringExtra("com.example.best_anime_music_offline.extra.FROM_URI");
            boolean overwrite =
                    intent.getBooleanExtra("com.example.best_anime_music_offline.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("com.example.best_anime_music_offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.example.best_anime_music_offline.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.best_anime_music_offline.AudioCache.action.DELETE")) {
            String key =
                    intent.getStringExtra("com.example.best_anime_music_offline.extra.FROM_URI");

            deleteCache(key);
        }

        return Service.START_NOT_STICKY;

    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finished for a cache file other than the current one. SAVED fires the autoplay intent and
     * broadcasts DOWNLOADED. All three outcomes release a pending slot only for keys still
     * pending.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.best_anime_music_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                        intent.getStringExtra("com.example.best_anime_music_offline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.best_anime_music_offline.extra.PATH");
                    if (intent.getBooleanExtra("com.example.best_anime_music_offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.example.best_anime_music_offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only a key that is still pending lowers the count. FileDownloaderReceiver
                    // may already have released this key, and this check keeps it from being
                    // counted down twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The count cannot go below zero; on reaching zero a dirty map is saved
                        // and the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.best_anime_music_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key =
                        intent.getStringExtra("com.example.best_anime_music_offline.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.best_anime_music_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key =
                        intent.getStringExtra("com.example.best_anime_music_offline.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the current map when the download
     * was tagged with the current file, or when the current map already reports the key as
     * downloaded. Every outcome but PROGRESS releases a pending slot and may end foreground mode.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String audioCacheFileName =
                    intent.getStringExtra("com.example.best_anime_music_offline.extra.AUDIO_CACHE_FILENAME");
            // False when the download started under another file, e.g. it was queued while "a" was
            // current and "b" was loaded since.
            boolean isCurrent =
                    ((audioCacheFileName != null)
                            && audioCacheFileName.equals(currentFileName));

            if ("com.example.best_anime_music_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key =
                        intent.getStringExtra("com.example.best_anime_music_offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)
                        && (isCurrent || cache.isDownloaded(key))
                ) {
                    String path = intent.getStringExtra("com.example.best_anime_music_offline.extra.TO_PATH");
                    cache.setItemStatus(key, CacheItem.Status.DOWNLOADING);

                    // Adding the key makes later download calls for it return true at once.
                    addPendingDownload(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.best_anime_music_offline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.best_anime_music_offline.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.example.best_anime_music_offline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.best_anime_music_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key =
                        intent.getStringExtra("com.example.best_anime_music_offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrent || cache.isDownloaded(key)) {
                        String path = intent.getStringExtra("com.example.best_anime_music_offline.extra.TO_PATH");
                        // The flag is set before the status, so a listener reacting to DOWNLOADED
                        // already sees the flag set.
                        cache.setItemFlag(key, true);
                        cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.best_anime_music_offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.example.best_anime_music_offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Decided before the key is removed from pendingDownloads, because the
                        // removal makes isPending false.
                        boolean decrementActiveDownloads =
                                isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrementActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the block above already applied the result to the
                    // current map. The downloader's extras are copied over, then the cache file
                    // name, key and path are set, the last two under KEY and PATH, the names the
                    // updater receiver reads.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.example.best_anime_music_offline.extra.TO_PATH");
                        if ((audioCacheFileName != null)
                                && (audioCacheFileName.length() > 0)
                                && (key.length() > 0)
                                && (path != null)
                                && (path.length() > 0)
                        ) {
                            Intent updaterIntent = new Intent(
                                    "com.example.best_anime_music_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(
                                    "com.example.best_anime_music_offline.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFileName);
                            updaterIntent.putExtra(
                                    "com.example.best_anime_music_offline.extra.KEY",
                                    key);
                            updaterIntent.putExtra(
                                    "com.example.best_anime_music_offline.extra.PATH",
                                    path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updaterIntent
                            );
                        }
                    }
                }
            }

            // Updates only the notification, not the cache item. The shown name is the text after
            // the last '/' or, if there is none, after the last '\', e.g. "/data/x/song.mp3"
            // becomes "song.mp3". The byte counts are cast to int for setProgress, and a missing
            // TOTAL_BYTES reads as 0.
            if ("com.example.best_anime_music_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key =
                        intent.getStringExtra("com.example.best_anime_music_offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)
                        && (isCurrent || cache.isDownloaded(key))
                ) {
                    long progressBytes =
                            intent.getLongExtra(
                                    "com.example.best_anime_music_offline.extra.PROGRESS_BYTES", 0);
                    long totalBytes =
                            intent.getLongExtra(
                                    "com.example.best_anime_music_offline.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.best_anime_music_offline.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        fileName = (pos < 0) ? path : path.substring(pos + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Uses the foreground notification's id, so the progress replaces the shown
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            }

            // Sets CANCELLED and releases the slot when the download belongs to the current file
            // or is still pending.
            if ("com.example.best_anime_music_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key =
                        intent.getStringExtra("com.example.best_anime_music_offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)
                        && (isCurrent || cache.isDownloaded(key))
                ) {
                    cache.setItemStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An error with a message is broadcast with that message and no FILE extra; without a
            // message, broadcastError sends an empty FILE instead.
            if ("com.example.best_anime_music_offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key =
                        intent.getStringExtra("com.example.best_anime_music_offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)
                        && (isCurrent || cache.isDownloaded(key))
                ) {
                    cache.setItemStatus(key, CacheItem.Status.ERROR);
                    String errorMessage =
                            intent.getStringExtra("com.example.best_anime_music_offline.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.best_anime_music_offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.best_anime_music_offline.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results and ignores any whose name does not match savingFileName.
     * Only SAVED moves lastSaveTime. Every matching outcome clears savingFileName and then starts
     * any queued load, so a load waits for the save of the file being left.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.best_anime_music_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.best_anime_music_offline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.best_anime_music_offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.best_anime_music_offline.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if ((pendingLoadFileName != null)
                            && (pendingLoadFileName.length() > 0)
                    ) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.best_anime_music_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.best_anime_music_offline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingLoadFileName != null)
                            && (pendingLoadFileName.length() > 0)
                    ) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.best_anime_music_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.best_anime_music_offline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadFileName != null)
                            && (pendingLoadFileName.length() > 0)
                    ) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A merge-and-delete load folds the other file into the
     * current map. A normal load counts only if its name is still current: switchCache then adopts
     * the map getCache returns for it and merges in items set while loading, or, if none is
     * registered, starts another load with a fresh map.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.best_anime_music_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.best_anime_music_offline.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra(
                            "com.example.best_anime_music_offline.extra.MERGE_AND_DELETE",
                            false
                    )) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        // The loaded map for the other file becomes the current map. It first
                        // takes in the current map's items, then it is registered under
                        // currentFileName. Its file on disk is deleted in the background with the
                        // result ignored, it is marked not found, and its own registry entry is
                        // removed.
                        if (
                                (fileName != null)
                                        && (fileName.length() > 0)
                                        && !fileName.equals(currentFileName)
                        ) {
                            AudioCacheMap cache = AudioCacheService.getCache(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.evictionListener = evictionListener;
                                    cache.statusListener = cacheStatusListener;
                                    if ((cache != AudioCacheService.this.cache)
                                            && (AudioCacheService.this.cache != null)
                                    ) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cache;
                                    // Registered under the current name, so the next save of that
                                    // name writes the merged content.
                                    AudioCacheService.registerCache(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cacheFile = getFileStreamPath(fileName);
                                final String pathname = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteListener() {
                                                @Override
                                                public final void onDeleteComplete(
                                                        boolean success
                                                ) {
                                                }
                                            }
                                    )
                                            .execute(pathname);
                                }
                                // Marked right after the deletion is scheduled, without waiting
                                // for it, so requestMergeAndDelete will not ask for this file
                                // again.
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes the merged map dirty, so the next
                            // saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.best_anime_music_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.best_anime_music_offline.extra.FILENAME");
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.best_anime_music_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.best_anime_music_offline.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.best_anime_music_offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.best_anime_music_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.best_anime_music_offline.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped; only a failing normal load that
                // matches loadingFileName is reported.
                if (!intent.getBooleanExtra("com.example.best_anime_music_offline.extra.MERGE_AND_DELETE", false)
                        && (fileName != null) && fileName.equals(loadingFileName)
                ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}
