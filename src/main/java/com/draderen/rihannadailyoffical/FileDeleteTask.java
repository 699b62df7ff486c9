/*
 * Runs File.delete off the main thread and hands its boolean outcome back through Listener.
 */
package com.draderen.rihannadailyoffical;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes one file on a background thread and reports the result on the main thread.
 */
public class FileDeleteTask {
    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    public void execute(final String path) {
        // Bound to the main looper whatever thread calls execute, so onDeleted always runs on the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // False both when nothing exists at path and when removal fails; the listener can't
            // tell these apart.
            final boolean success = new File(path).delete();
            handler.post(() -> listener.onDeleted(success));
        }, "FileDeleteTask").start();
    }
}
