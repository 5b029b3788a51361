/*
 * Records a finished download in the persisted cache: it sets the file path, the downloaded flag
 * and DOWNLOADED status for one key, then writes the named file. When AudioCacheService still
 * holds that map in memory, the change is made there and its JSON snapshot is written. Otherwise
 * the file is read, changed and rewritten on AudioCacheSaver's WRITER thread, so it cannot
 * interleave with a queued save. The answer broadcast carries the request's extras back to the
 * caller.
 */
package com.elvovex.best_anime_music_offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache saved under AUDIO_CACHE_FILENAME, in
 * the foreground, and answers SAVED or ERROR with all the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends Service {

    private static final String EXTRA_PREFIX = "com.example.best_anime_music_offline.extra.";
    /**
     * Differs from AudioCacheSaver's id 2, so both services can hold the foreground with their own
     * notifications.
     */
    private static final int NOTIFICATION_ID = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int running;
    private int lastStartId;

    private static void markDownloaded(AudioCacheMap cache, String key, String path) {
        // Path and flag are set before the status, so the status listener, told only by
        // setItemStatus, already sees the complete item.
        cache.setFilePath(key, path);
        cache.setItemFlag(key, true);
        cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        lastStartId = startId;
        running++;
        final String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        // A different action, a missing or empty file name or key, or a null path is answered
        // ERROR. An empty path is accepted.
        if (!"com.example.best_anime_music_offline.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())
                || (fileName == null) || (fileName.length() == 0)
                || (key == null) || (key.length() == 0) || (path == null)
        ) {
            finished("ERROR", intent);
            return START_NOT_STICKY;
        }
        // A map of that name still in memory is marked too, or its next save would undo this.
        AudioCacheMap inMemory = AudioCacheService.getCache(fileName);
        // Stays null when no map is in memory, which tells the writer task to read the file
        // instead.
        String text = null;
        if (inMemory != null) {
            markDownloaded(inMemory, key, path);
            try {
                text = inMemory.toJson();
            } catch (JSONException e) {
                finished("ERROR", intent);
                return START_NOT_STICKY;
            }
        }
        final String inMemoryText = text;
        AudioCacheSaver.WRITER.execute(() -> {
            String result;
            try {
                String updated = inMemoryText;
                // The read runs on WRITER after every write queued before it, so it sees the
                // latest saved text.
                if (updated == null) {
                    AudioCacheMap cache;
                    try {
                        cache = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // No saved file yet: a new map of the default size is started holding only
                        // this item.
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                    markDownloaded(cache, key, path);
                    updated = cache.toJson();
                }
                AudioCacheSaver.write(this, fileName, updated);
                result = "SAVED";
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
            final String action = result;
            mainHandler.post(() -> finished(action, intent));
        });
        return START_NOT_STICKY;
    }

    private void finished(String result, Intent request) {
        Intent intent = new Intent(
                "com.example.best_anime_music_offline.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request into the answer.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        running--;
        if (running <= 0) {
            stopForeground(true);
            stopSelf(lastStartId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
