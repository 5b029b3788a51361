package com.elvovex.best_anime_music_offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The screens' client of {@link AudioCacheService}: asks it to download a track into the audio
 * cache and tells the track's listener, from the service's local broadcasts, how that ended.
 */
public class Downloads extends BroadcastReceiver {
    private static final String PREFIX = "com.example.best_anime_music_offline.";
    private static final String ACTION_DOWNLOAD = PREFIX + "AudioCache.action.DOWNLOAD";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE = PREFIX + "AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCache.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    /** The codes a listener's onStatus gets. */
    static final int STATUS_ERROR = -1;
    static final int STATUS_CANCELLED = -3;

    /**
     * Hears how the download of one track ended.
     */
    public interface DownloadListener {
        /** The track is in the cache, downloaded now or before. */
        void onResult(DownloadResult result);

        /** code -1: the download failed with this message; -3: the download of this key was cancelled. */
        void onStatus(String message, int code);
    }

    /** The cached file of each key this process has seen downloaded. */
    private static final Map<String, String> cachedPaths = new ConcurrentHashMap<>();

    private final Context context;
    private final Map<String, DownloadListener> listeners = new HashMap<>();
    /** Keys that failed; the service sends the message in the ERROR broadcast that follows. */
    private final List<String> failedKeys = new ArrayList<>();

    /**
     * Listens to the service's broadcasts until {@link #release()}.
     */
    public Downloads(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(BROADCAST_STATUS_CHANGE);
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * Downloads key (a track's path) into the cache; listener hears how that ends.
     */
    public void download(String key, DownloadListener listener) {
        listeners.put(key, listener);
        context.startService(new Intent(ACTION_DOWNLOAD, null, context, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, key));
    }

    /**
     * The cached file of key, or null when this process has not seen it downloaded or the file is
     * gone.
     */
    public static String cachedPath(String key) {
        String path = key == null ? null : cachedPaths.get(key);
        return path != null && new File(path).exists() ? path : null;
    }

    /**
     * Stops listening; the listeners of unfinished downloads hear nothing more.
     */
    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listeners.clear();
        failedKeys.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BROADCAST_DOWNLOADED.equals(action) || BROADCAST_ALREADY_IN_CACHE.equals(action)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            if (key != null && path != null) {
                cachedPaths.put(key, path);
                DownloadListener listener = listeners.remove(key);
                if (listener != null) {
                    listener.onResult(new DownloadResult(key, path));
                }
            }
        } else if (BROADCAST_STATUS_CHANGE.equals(action)) {
            String key = intent.getStringExtra(EXTRA_FILE);
            String status = intent.getStringExtra(EXTRA_STATUS);
            if (listeners.containsKey(key)) {
                if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    listeners.remove(key).onStatus(key, STATUS_CANCELLED);
                } else if (CacheItem.Status.ERROR.name().equals(status)) {
                    failedKeys.add(key);
                }
            }
        } else if (BROADCAST_ERROR.equals(action)) {
            // A download error carries the downloader's message, if any, in FILE.
            String message = intent.getStringExtra(EXTRA_FILE);
            for (String key : failedKeys) {
                DownloadListener listener = listeners.remove(key);
                if (listener != null) {
                    listener.onStatus(message == null || message.isEmpty() ? key : message, STATUS_ERROR);
                }
            }
            failedKeys.clear();
        }
    }
}
