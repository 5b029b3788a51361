/*
 * Loads a saved audio cache map from app-private storage off the main thread and announces the
 * outcome by local broadcast. Each start request queues one read on a single-thread executor, so
 * reads run one at a time in request order. The parsed map is handed to
 * AudioCacheService.registerCache on the main thread before the broadcast goes out, so a receiver
 * of LOADED can already find the map. The running count and the last start id decide when the
 * service stops itself.
 */
package com.elvovex.best_anime_music_offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the map saved as getFileStreamPath(FILENAME), registers it with
 * AudioCacheService.registerCache and answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME
 * and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends Service {

    /**
     * Posts results back to the main thread, where registration, broadcasting and the running
     * count are all touched, so running needs no locking.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    /**
     * Requests started but not yet answered. onStartCommand raises it and finished lowers it, both
     * on the main thread.
     */
    private int running;
    /**
     * Passed to stopSelf(int), which stops the service only if no later start has arrived since
     * that id.
     */
    private int lastStartId;

    /**
     * Throws FileNotFoundException when nothing was saved under the name.
     */
    static AudioCacheMap read(Context context, String fileName)
            throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // isFile is false both for a missing path and for a directory. Both throw
        // FileNotFoundException, which onStartCommand answers with FILE_NOT_FOUND rather than
        // ERROR.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        // The whole file is read into memory in 8 KB chunks and decoded as UTF-8, the encoding
        // AudioCacheSaver.write uses.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // Bad JSON throws JSONException. An unknown status name makes fromJson throw from
        // Enum.valueOf, which is a RuntimeException.
        return AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8),
                AudioCacheService.defaultCacheSize());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One thread, so two loads of the same name finish and register in the order they were
        // asked for.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        running++;
        final String fileName = (intent != null)
                ? intent.getStringExtra("com.example.best_anime_music_offline.extra.FILENAME")
                : null;
        final boolean mergeAndDelete = (intent != null) && intent.getBooleanExtra(
                "com.example.best_anime_music_offline.extra.MERGE_AND_DELETE", false);
        executor.execute(() -> {
            AudioCacheMap cache = null;
            String result;
            try {
                cache = read(this, fileName);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
            final AudioCacheMap loaded = cache;
            final String action = result;
            // Registered on the main thread, where AudioCacheService reads the registry.
            mainHandler.post(() -> {
                // Only a successful read registers a map. FILE_NOT_FOUND and ERROR leave the
                // registry as it was.
                if (loaded != null) {
                    AudioCacheService.registerCache(fileName, loaded);
                }
                finished(action, fileName, mergeAndDelete);
            });
        });
        // If the process is killed, the service is not restarted with these requests.
        return START_NOT_STICKY;
    }

    private void finished(String result, String fileName, boolean mergeAndDelete) {
        // The action is the fixed prefix plus the result word, e.g. ...broadcast.LOADED. It echoes
        // FILENAME and MERGE_AND_DELETE so the receiver knows which request it answers.
        Intent intent = new Intent(
                "com.example.best_anime_music_offline.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.best_anime_music_offline.extra.FILENAME", fileName);
        intent.putExtra("com.example.best_anime_music_offline.extra.MERGE_AND_DELETE",
                mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        running--;
        if (running <= 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        // shutdown lets reads already queued run to the end but takes no new work.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
