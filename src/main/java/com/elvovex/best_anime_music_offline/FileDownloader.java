/*
 * onStartCommand keeps at most one live Download per FROM_URI in downloads and hands it to a
 * single worker thread. The worker sends the broadcasts and, on every exit, posts finished back to
 * the main thread. finished drops the entry and stops the service once the map is empty. downloads
 * is touched only on the main thread, while the volatile cancelled flag is what crosses threads.
 */
package com.elvovex.best_anime_music_offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast echoes FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT of the request. The CANCEL action
 * stops the downloads of its FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL =
            "com.example.best_anime_music_offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX =
            "com.example.best_anime_music_offline.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.best_anime_music_offline.extra.";

    /**
     * A stalled connect or read fails with an IOException after 15 or 30 s. It is reported as
     * ERROR unless a cancel was set.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Downloads queued or running, by FROM_URI. Used on the main thread only.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private LocalBroadcastManager broadcastManager;
    /**
     * This holds the most recent start id, which finished passes to stopSelf.
     */
    private int lastStartId;

    private final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final long timestamp;
        /**
         * Set on the main thread; the worker checks it between reads, so a cancel takes effect
         * with the next bytes or at the latest after READ_TIMEOUT_MS.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            // A request without TIMESTAMP counts as 0, so any cancel with a timestamp of 0 or more
            // reaches it.
            timestamp = request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        }

        @Override
        public void run() {
            String toPath = request.getStringExtra(EXTRA_PREFIX + "TO_PATH");
            File target = new File(toPath);
            // Written beside the target and renamed at the end, so TO_PATH only ever holds a
            // complete file.
            File part = new File(toPath + ".part");
            try {
                // A cancel that arrived while the request was still queued ends it before any
                // network access.
                if (cancelled) {
                    broadcast("CANCELLED", request, null);
                    return;
                }
                broadcast("DOWNLOADING", request, null);
                // An existing target is kept unless OVERWRITE is set. In that case it is reported
                // as DOWNLOADED without any request.
                if (target.exists()
                        && !request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
                    broadcast("DOWNLOADED", request, null);
                    return;
                }
                download(target, part);
                // A cancel during the transfer leaves the read loop without an exception, so the
                // partial file is deleted here.
                if (cancelled) {
                    part.delete();
                    broadcast("CANCELLED", request, null);
                } else {
                    broadcast("DOWNLOADED", request, null);
                }
            } catch (IOException | RuntimeException e) {
                part.delete();
                // A failure counts as CANCELLED if the flag was already set. Otherwise it is an
                // ERROR carrying the exception's message or, when that is null, its toString.
                if (cancelled) {
                    broadcast("CANCELLED", request, null);
                } else {
                    Intent error = new Intent();
                    error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                            (e.getMessage() != null) ? e.getMessage() : e.toString());
                    broadcast("ERROR", request, error);
                }
            } finally {
                // This is posted to the main thread because downloads is only touched there. It
                // runs on every exit path, including the early returns.
                mainHandler.post(() -> finished(this));
            }
        }

        private void download(File target, File part) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                http.setConnectTimeout(CONNECT_TIMEOUT_MS);
                http.setReadTimeout(READ_TIMEOUT_MS);
                String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
                if (accept != null) {
                    http.setRequestProperty("Accept", accept);
                }
                int code = http.getResponseCode();
                // Any code outside 200 to 299 fails. For example, a 404 gives the message "HTTP
                // 404" followed by the URI.
                if ((code < 200) || (code >= 300)) {
                    throw new IOException("HTTP " + code + " " + fromUri);
                }
                String contentType = http.getContentType();
                if (isUnacceptable(contentType)) {
                    throw new IOException("Unacceptable content type " + contentType + " "
                            + fromUri);
                }
                // getContentLength is -1 when the size is unknown, and this turns it into 0. A
                // TOTAL_BYTES of 0 therefore means the size is unknown.
                long totalBytes = Math.max(http.getContentLength(), 0);
                File directory = target.getParentFile();
                if (directory != null) {
                    directory.mkdirs();
                }
                long progressBytes = 0;
                // Starting at 0 makes the first chunk always send PROGRESS. With reads at 1000,
                // 1200 and 1600 ms, PROGRESS goes out at 1000 and 1600 only.
                long lastProgressTime = 0;
                try (InputStream in = http.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int count;
                    while (!cancelled && ((count = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                            lastProgressTime = now;
                            Intent progress = new Intent();
                            progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                            progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                            broadcast("PROGRESS", request, progress);
                        }
                    }
                }
                // The rename is skipped after a cancel, so an incomplete part file never becomes
                // the target.
                if (!cancelled && !part.renameTo(target)) {
                    // renameTo does not replace an existing file everywhere.
                    if (!(target.delete() && part.renameTo(target))) {
                        throw new IOException("Unable to write " + target);
                    }
                }
            } finally {
                http.disconnect();
            }
        }

        /**
         * Compares the media type without its parameters, e.g. "text/html; charset=utf-8" is
         * "text/html".
         */
        private boolean isUnacceptable(String contentType) {
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // With no content type or no UNACCEPTABLE_MIME_TYPES list, every response is accepted.
            if ((contentType == null) || (unacceptable == null)) {
                return false;
            }
            int pos = contentType.indexOf(';');
            String mediaType = ((pos < 0) ? contentType : contentType.substring(0, pos))
                    .trim().toLowerCase(Locale.ROOT);
            for (String type : unacceptable) {
                // Both sides are trimmed and lowercased, so " Text/HTML " in the list matches
                // "text/html; charset=utf-8".
                if (mediaType.equals(type.trim().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Sends FileDownloader.broadcast.name with the request's echoed extras and any extras of
     * more.
     */
    private void broadcast(String name, Intent request, Intent more) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // These three extras are put even when the request lacks them, as null values.
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        intent.putExtra(EXTRA_PREFIX + "AUTOPLAY",
                request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        if (request.hasExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT")) {
            PendingIntent autoplayIntent =
                    request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
            intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
        }
        if (more != null) {
            intent.putExtras(more);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stops the service once nothing is queued or running.
     */
    private void finished(Download download) {
        // The entry is removed only if it is still this download. A request made after a cancel
        // may already have put a newer Download under the same FROM_URI, and that one must stay.
        if (downloads.get(download.fromUri) == download) {
            downloads.remove(download.fromUri);
        }
        // stopSelf with an id that is no longer the latest start is ignored by the system. A
        // request arriving in the meantime therefore keeps the service alive.
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = (intent != null)
                ? intent.getStringExtra(EXTRA_PREFIX + "FROM_URI") : null;
        // A null intent or an empty FROM_URI queues nothing, and the service stops only if nothing
        // is queued or running.
        if ((fromUri == null) || (fromUri.length() == 0)) {
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        } else if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP hits whatever download is registered for the URI. With a
            // timestamp, it hits only a download requested at or before it.
            long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", Long.MAX_VALUE);
            Download download = downloads.get(fromUri);
            if ((download != null) && (download.timestamp <= timestamp)) {
                // Only the flag is set here. The entry stays in downloads until the worker ends
                // and finished removes it.
                download.cancelled = true;
            }
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        } else if ((downloads.get(fromUri) == null) || downloads.get(fromUri).cancelled) {
            // A request for a download being cancelled runs again after it.
            Download download = new Download(intent);
            // put replaces the cancelled entry. A request for a URI whose download is live and not
            // cancelled is dropped by the condition above.
            downloads.put(fromUri, download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The running download stops at its next read. Queued ones still run after shutdown, but
        // each one broadcasts CANCELLED straight away.
        for (Download download : downloads.values()) {
            download.cancelled = true;
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
