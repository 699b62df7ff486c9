/*
 * Saves a registered cache map to disk in the background while running as a foreground service.
 * Each start first enters the foreground and then queues the intent for onHandleIntent, which
 * looks up the map by file name, writes it and broadcasts the result.
 */
package com.draderen.rihannadailyoffical;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to the app's private file
 * of that name on its worker thread, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager localBroadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The foreground call is made on every start, before the intent is queued, including
        // starts that wait behind work already running.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This service and AudioCacheUpdater are started with startForegroundService, so every start
     * enters the foreground, on the channel and notification id AudioCacheService uses.
     */
    static void enterForeground(final Service service) {
        // Every caller uses the same notification id, so repeated calls update one notification
        // instead of adding more.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        // Returns null when nothing is registered under the name; the result is then ERROR and the
        // file is not touched.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String action = "com.example.audioapp.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                // The write is atomic, so AudioCacheLoader never reads a half-written file.
                cacheMap.save(getFileStreamPath(filename));
                action = "com.example.audioapp.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(result);
    }
}
