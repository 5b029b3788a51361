/*
 * A null path reports false without touching the file system. A null listener makes the delete
 * silent.
 */
package com.elvovex.best_anime_music_offline;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask {

    public interface DeleteListener {
        void onDeleteComplete(boolean success);
    }

    /**
     * A single thread is shared by every instance, so deletions run one after another in the order
     * execute was called.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    public void execute(final String path) {
        // Because the handler uses the main looper, execute may be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            final boolean success = (path != null) && new File(path).delete();
            if (listener != null) {
                mainHandler.post(() -> listener.onDeleteComplete(success));
            }
        });
    }
}
