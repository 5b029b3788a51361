/*
 * The constructor registers the receiver, starts the service and binds to it. download records a
 * listener per key and either starts the key or queues it until onServiceConnected. onReceive then
 * turns broadcasts into at most one call per listener, removing it as it does. An error takes two
 * broadcasts: a STATUS_CHANGE that marks the key, then an ERROR that carries the message. The maps
 * and lists are not synchronized.
 */
package com.elvovex.best_anime_music_offline;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The screens' client of {@link AudioCacheService}: names its cache, asks it through its binder to
 * download a track into the cache, answers from its record whether and where a track is cached,
 * and tells the track's listener, from the service's local broadcasts, how a download ended.
 */
public class Downloads extends BroadcastReceiver implements ServiceConnection {
    /**
     * Every action and extra name is PREFIX plus a suffix. A broadcast reaches onReceive only if
     * its action equals one of these strings exactly.
     */
    private static final String PREFIX = "com.example.best_anime_music_offline.";
    private static final String ACTION_LOAD_CACHE = PREFIX + "AudioCache.action.LOAD_CACHE";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE = PREFIX + "AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ERROR = PREFIX + "AudioCache.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /** The file, in the app's private files, that the service saves the cache's record in. */
    static final String CACHE_FILE = "audio_cache.json";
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

    private final Context context;
    /** Null until bound. */
    private AudioCacheService service;
    /** Keys asked for before the service was bound; their downloads start once it is. */
    private final List<String> waiting = new ArrayList<>();
    /**
     * There is one listener per key. Asking again for the same key replaces the earlier listener,
     * which then never hears back.
     */
    private final Map<String, DownloadListener> listeners = new HashMap<>();
    /** Keys that failed; the service sends the message in the ERROR broadcast that follows. */
    private final List<String> failedKeys = new ArrayList<>();

    /**
     * Listens to the service's broadcasts and is bound to it until {@link #release()}. The service
     * is started too, with its cache's name, so that downloads go on once the screen is gone.
     */
    public Downloads(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(BROADCAST_STATUS_CHANGE);
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is started, so broadcasts sent in answer
        // to that start are received.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // The start intent names CACHE_FILE as the record to load. The binding that follows is
        // what gives access to downloadAudio, isDownloaded and getFilePath.
        context.startService(new Intent(ACTION_LOAD_CACHE, null, context, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, CACHE_FILE));
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Downloads key (a track's path) into the cache; listener hears how that ends.
     */
    public void download(String key, DownloadListener listener) {
        // The listener is stored before start runs, because a refusal inside start looks it up.
        listeners.put(key, listener);
        if (service == null) {
            // The same key asked twice before connecting is queued twice and started twice.
            waiting.add(key);
        } else {
            start(key);
        }
    }

    /**
     * A download the service refuses (offline and not cached) fails with key as its message.
     */
    private void start(String key) {
        if (!service.downloadAudio(key)) {
            // The listener is removed before it is told, so it hears at most once even if a
            // broadcast for the key comes later.
            DownloadListener listener = listeners.remove(key);
            if (listener != null) {
                listener.onStatus(key, STATUS_ERROR);
            }
        }
    }

    /**
     * The cached file of key in the service's record, or null when it is not downloaded, its file
     * is gone or the service is not bound yet.
     */
    public String cachedPath(String key) {
        return service != null && service.isDownloaded(key) ? service.getFilePath(key) : null;
    }

    /**
     * Stops listening and unbinds; the listeners of unfinished downloads hear nothing more.
     */
    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        context.unbindService(this);
        // service is cleared here because unbinding does not call onServiceDisconnected.
        service = null;
        listeners.clear();
        failedKeys.clear();
        waiting.clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((LocalBinder<AudioCacheService>) binder).getService();
        // Queued keys are started in the order they were asked for, and a refused one reports its
        // error from inside this loop.
        for (String key : waiting) {
            start(key);
        }
        // The list is cleared once after the loop, so each queued key is started once per
        // connection.
        waiting.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is dropped. Listeners stay, and keys asked for from now on are queued
        // until the next connection.
        service = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both actions mean the file is cached, so both end in onResult. A broadcast missing
        // either extra is ignored.
        if (BROADCAST_DOWNLOADED.equals(action) || BROADCAST_ALREADY_IN_CACHE.equals(action)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            if (key != null && path != null) {
                // remove makes each listener one-shot, so a second broadcast for the same key
                // finds nothing.
                DownloadListener listener = listeners.remove(key);
                if (listener != null) {
                    listener.onResult(new DownloadResult(key, path));
                }
            }
        } else if (BROADCAST_STATUS_CHANGE.equals(action)) {
            String key = intent.getStringExtra(EXTRA_FILE);
            String status = intent.getStringExtra(EXTRA_STATUS);
            // Only keys with a waiting listener count. Statuses other than CANCELLED and ERROR are
            // ignored.
            if (listeners.containsKey(key)) {
                if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    listeners.remove(key).onStatus(key, STATUS_CANCELLED);
                } else if (CacheItem.Status.ERROR.name().equals(status)) {
                    failedKeys.add(key);
                }
            }
        } else if (BROADCAST_ERROR.equals(action)) {
            String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            // Every marked key gets the same message. For example, if keys A and B are marked and
            // then one ERROR says "timeout", both listeners hear "timeout". With no message, each
            // hears its own key.
            for (String key : failedKeys) {
                DownloadListener listener = listeners.remove(key);
                if (listener != null) {
                    listener.onStatus(message == null || message.isEmpty() ? key : message, STATUS_ERROR);
                }
            }
            // The list is cleared even for keys whose listener was already gone, so a later ERROR
            // never reaches them.
            failedKeys.clear();
        }
    }
}
