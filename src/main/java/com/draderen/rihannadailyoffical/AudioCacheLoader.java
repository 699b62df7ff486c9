/*
 * Loads a saved cache map from disk in the background and reports the result by local broadcast.
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, and the loaded map
 * is published through AudioCacheService's static registry for other components to pick up.
 */
package com.draderen.rihannadailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME on its worker thread, registers the map under that name
 * (AudioCacheService.putCache) and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager localBroadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        // The result starts as ERROR, so a null or empty FILENAME and any read failure other than
        // a missing file both end as ERROR.
        String action = "com.example.audioapp.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                // The map is registered only after load succeeds, so a failed read leaves any map
                // already registered under that name untouched.
                AudioCacheService.putCache(filename, AudioCacheMap.load(getFileStreamPath(filename)));
                action = "com.example.audioapp.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.audioapp.extra.FILENAME", filename);
        // The flag is passed through unchanged so that the receiver knows what to do with the
        // loaded map.
        result.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
        localBroadcaster.sendBroadcast(result);
    }
}
