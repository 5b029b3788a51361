/*
 * Persists an in-memory cache map as JSON under its name while running in the foreground. The JSON
 * text is taken on the main thread at request time. It is then written on the shared WRITER thread
 * through a temporary file and a rename, and the result is posted back to the main thread and
 * broadcast. AudioCacheUpdater reuses WRITER, write and buildNotification, so its writes queue
 * with this service's. The running count keeps the service and its notification alive until every
 * request is answered.
 */
package com.elvovex.best_anime_music_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to
 * getFileStreamPath(FILENAME), in the foreground, and answers SAVED, CANCELLED (no map registered
 * under the name) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends Service {

    /**
     * Apart from AudioCacheService's R.id.audio_download_notification, so stopping this one leaves
     * the download notification in place.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * The one thread for this service's and AudioCacheUpdater's writes, so they reach a file in
     * the order they were asked for and an older copy of a map never lands after a newer one.
     */
    static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int running;
    private int lastStartId;

    /**
     * The low-importance notification of the "audio_cache" channel that AudioCacheService also
     * uses; the channel is created here too in case this service starts on its own.
     */
    static Notification buildNotification(Service service) {
        // The channel name doubles as the notification title.
        String channelName = service.getString(R.string.audio_manager_notification_channel);
        // Channels exist from Android O. Creating one whose id already exists does not add a
        // second channel, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    "audio_cache", channelName, NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(channelName)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes a temporary file first and renames it, so a failed write leaves the old file whole.
     * Called on WRITER only.
     */
    static void write(Context context, String fileName, String text) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // Placed in the target's own directory, so renameTo stays on one filesystem. The "tmp_"
        // prefix also meets createTempFile's three-character minimum, however short the name.
        File temporary = File.createTempFile("tmp_" + fileName, null, file.getParentFile());
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            // sync forces the bytes to disk before the rename makes them visible under the real
            // name.
            out.getFD().sync();
        }
        if (!temporary.renameTo(file)) {
            // The temporary file is removed and the existing file keeps its old content.
            temporary.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before any early return, so every start meets the foreground requirement. All
        // starts share NOTIFICATION_ID, so the one notification is reused.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        lastStartId = startId;
        running++;
        final String fileName = (intent != null)
                ? intent.getStringExtra("com.example.best_anime_music_offline.extra.FILENAME")
                : null;
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // A name with no registered map is answered CANCELLED at once, without touching disk.
        if (cache == null) {
            finished("CANCELLED", fileName);
            return START_NOT_STICKY;
        }
        final String text;
        try {
            // Taken here on the main thread, where the map is changed.
            text = cache.toJson();
        } catch (JSONException e) {
            finished("ERROR", fileName);
            return START_NOT_STICKY;
        }
        // Later saves of the same name queue behind this one, so the file ends up holding the
        // newest snapshot.
        WRITER.execute(() -> {
            String result;
            try {
                write(this, fileName, text);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
            final String action = result;
            mainHandler.post(() -> finished(action, fileName));
        });
        return START_NOT_STICKY;
    }

    /**
     * Answers one request, and leaves the foreground and stops once none is left.
     */
    private void finished(String result, String fileName) {
        Intent intent = new Intent(
                "com.example.best_anime_music_offline.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.best_anime_music_offline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        running--;
        if (running <= 0) {
            // Removes this service's notification only; then stopSelf(lastStartId) stops the
            // service unless a later start has arrived.
            stopForeground(true);
            stopSelf(lastStartId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
