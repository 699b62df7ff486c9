/*
 * Marks one download as finished in a cache file other than the current one and saves that file,
 * as a foreground IntentService. The map already registered under that name is changed if there is
 * one, so the edit reaches the object other components hold; otherwise the map is read from disk,
 * or started empty. A result broadcast always follows a SET_DOWNLOADED intent, successful or not.
 */
package com.draderen.rihannadailyoffical;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the service's current file: in the map registered under that name if there is one, else
 * in the map read from the file. The file is then saved and SAVED or ERROR is broadcast with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, so AudioCacheService can start playback.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager localBroadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Shares the saver's foreground setup, since this service is started in the same way.
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents with any other action are dropped and get no broadcast.
        if (intent == null || !"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
        String toPath = intent.getStringExtra("com.example.audioapp.extra.PATH");
        String action = "com.example.audioapp.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                // With no file yet, an empty map is used, so the save below creates the file.
                cacheMap = (file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null));
            }
            // Both setters create the record if it is missing. The status is left unchanged, so no
            // StatusListener hears of this update.
            cacheMap.setDownloaded(fromUri, true);
            cacheMap.setPath(fromUri, toPath);
            cacheMap.save(file);
            action = "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent on both SAVED and ERROR, with the inputs echoed, so that the receiver can match the
        // answer to its request.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.audioapp.extra.KEY", fromUri);
        result.putExtra("com.example.audioapp.extra.PATH", toPath);
        result.putExtra("com.example.audioapp.extra.AUTOPLAY", intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false));
        result.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", (PendingIntent)intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT"));
        localBroadcaster.sendBroadcast(result);
    }
}
