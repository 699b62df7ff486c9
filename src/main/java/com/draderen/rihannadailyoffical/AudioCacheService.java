/*
 * Keeps one active map of cached audio items for the current cache file, and reacts to outside
 * requests by starting helper services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) through intents. It then listens on the local broadcast bus for their
 * results, updates item status and its own bookkeeping, and rebroadcasts its own AudioCache
 * events. A static registry keyed by filename lets the map that belongs to a cache file be handed
 * to the saver and loader and swapped in when the file becomes current. Receivers must be
 * registered in onCreate before any helper replies arrive. Each accepted download raises
 * activeJobs and holds the service in the foreground, and each final reply lowers it; at zero the
 * cache is saved if it changed and the foreground notification is dropped.
 */
package com.draderen.rihannadailyoffical;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the CacheManager calls on whichever map is in cache at the time, so a call made while the
 * current file is being swapped affects the map then installed. Clients can bind to get a
 * LocalBinder or start the service with one of the action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Static, so maps stay reachable across service instances until removed. It is created on the
     * first putCache, and getCache returns null before then. ConcurrentHashMap allows no null keys
     * or values, which is why putCache removes an entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Active map for currentFilename. It is set to null in onDestroy, and the public CacheManager
     * methods test for null before using it.
     */
    AudioCacheMap cache;
    LocalBroadcastManager localBroadcaster;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * An empty currentFilename means no cache file has been chosen yet. SAVE_CACHE and LOAD_CACHE
     * fall back to it when their intent names no file.
     */
    private String currentFilename = "";
    /**
     * A non-empty value is loaded as soon as the running save finishes, is cancelled or fails. It
     * is cleared when it is loaded or when a load for the same name completes.
     */
    private String queuedFilename = "";
    /**
     * Name of the save that is in flight, or empty when idle. It blocks a second save of the same
     * file and is the only name whose saver replies are acted on.
     */
    private String savingFilename;
    /**
     * Name of the load started by loadCache, or empty when idle. Merge loads from
     * loadCacheIfNeeded never set it, so their replies leave it untouched.
     */
    private String loadingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private CacheManager.StatusListener statusListener;
    /**
     * URIs whose FileDownloader job is running. It is kept null rather than empty: every removal
     * site nulls it once the last entry goes, and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Set when the saver confirms a save. It is compared with lastChangeTime, in milliseconds, by
     * hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Updated on every forwarded status change and after each successful load, so a later save
     * only runs when something happened after the last confirmed save.
     */
    private long lastChangeTime;
    /**
     * Count of downloads started by download() that have not yet produced a final downloader or
     * updater reply. Every decrement site clamps it at zero, so an extra reply cannot push it
     * negative.
     */
    private int activeJobs;
    /**
     * Given to each map so that file deletions the map performs on its own are reported as DELETED
     * broadcasts, or as an ERROR carrying the localized message with the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = (fromUri, toPath, success) -> {
        if (success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Installed on whichever map is current. Every status change counts as an unsaved change, is
     * rebroadcast as STATUS_CHANGE with the status enum name and the URI, and is then passed to
     * statusListener if one is set.
     */
    private CacheManager.StatusListener forwardingStatusListener = (filename, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
        intent.putExtra("com.example.audioapp.extra.FILE", filename);
        localBroadcaster.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(filename, status);
        }
    };

    /**
     * Field initializers run before this body, so deleteListener is already non-null when the
     * first map is built here. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        this.currentFilename = "";
        this.queuedFilename = "";

        cache = new AudioCacheMap(deleteListener);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returns a new LocalBinder around this service on every bind. Clients therefore reach the
        // CacheManager methods directly, without going through intents.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered and before any broadcast helper
        // runs. Each of them dereferences it without a null check.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The "audio_cache" id here must match the
        // id used in getNotificationBuilder, or the download notification has no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY placeholder with a real map, because
        // listeners are assigned to it on the next line.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // The constructor attaches no status listener, so status changes made before this line are
        // neither broadcast nor counted as unsaved.
        cache.statusListener = forwardingStatusListener;

        // Each receiver is registered only while its field is null. onDestroy nulls the fields
        // after unregistering, so a later onCreate registers them again exactly once.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            // The broadcasts handled here carry CATEGORY_DEFAULT, and filter matching requires
            // every category in an intent to be present in the filter. This is why each filter
            // adds it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first saver reply is only acted on once
                // startSaving has set a name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no helper reply can reach a service that is shutting
        // down.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before cache is nulled below, since startSaving returns early on a null map
        // and the last changes would then never be saved.
        saveIfChanged();

        // The map can stay alive in the static registry after this service is gone. Clearing its
        // listeners stops it from calling back into the destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent and its action are dereferenced without checks. START_NOT_STICKY means the
        // system does not recreate the service with a null intent after killing it.
        String action = intent.getAction();

        // START and SET_ITEM do nothing here beyond making sure the service is running and its
        // receivers are registered.
        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
        } else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // saveCache is still called but startSaving ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save. Without it the save always runs, unless that same file is already
            // being saved.
            if (!intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            // The overwrite flag only decides whether an already-downloaded file that is still on
            // disk may be reused. The autoplay PendingIntent travels with the download and is
            // fired when the file arrives.
            download(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"),
                intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks for onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Ignores a null or empty filename. A null map removes the entry. For example, putCache("a",
     * null) deletes "a" from the registry, while putCache("a", m) stores m and replaces any
     * earlier map for "a".
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Writes a "notfound_" + filename flag to the private preferences file. loadCacheIfNeeded
     * reads that flag and then never asks for a merge load of that file again. apply() writes
     * asynchronously, so the flag is visible in memory at once but may reach disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putBoolean("notfound_" + filename, true);
                ed.apply();
            }
        }
    }

    /**
     * Acts only on replies whose FILENAME equals savingFilename, so replies from an older save
     * after startSaving switched to another name are ignored. Success, cancel and error each clear
     * savingFilename and then start any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Recording the save time makes hasUnsavedChanges false until the next status
                    // change or load.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        // The load starts before queuedFilename is cleared. loadCache itself also
                        // clears the queue when the names match.
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads started by loadCache and merge loads started by loadCacheIfNeeded.
     * The MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In a merge load, the map just loaded for another file becomes the active
                    // map. mergeFrom is called on it with the previous active map, and it is
                    // registered under currentFilename. The other file's stored copy is then
                    // deleted, flagged as not found and dropped from the registry, so its entries
                    // survive only inside the current file.
                    if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        boolean modified = false;
                        // A merge load of the current file itself is skipped, since that would
                        // delete the current file's own storage.
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = AudioCacheService.this.deleteListener;
                                cacheMap.statusListener = AudioCacheService.this.forwardingStatusListener;
                                if (cacheMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cacheMap;
                                // Stores the merged map under the current name, not the loaded
                                // one, so the next save of currentFilename writes the combined
                                // entries.
                                putCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);

                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored here. The not-found flag below
                                    // is written whatever the outcome.
                                    FileDeleteTask fd = new FileDeleteTask(success -> {});
                                    fd.execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                modified = true;
                            }
                        }
                        // Nothing is broadcast when the loaded map was not in the registry, so a
                        // merge load that found no map leaves the active map and timestamps
                        // unchanged.
                        if (modified) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // With merge set, setCurrentCache takes the loaded map from the registry
                        // and merges the previous active map into it, so status changes made while
                        // the load was running are kept.
                        AudioCacheService.this.setCurrentCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }

                        // Counting the load as a change means the merged result is saved by the
                        // next saveIfChanged.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // A merge load whose file is missing is flagged so it is never requested again. No
                // error is shown, because the user did not ask for that load.
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Errors from merge loads are dropped silently. Only the tracked plain load
                // reports an error and frees loadingFilename.
                if (!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished after their file stopped being current. These replies carry the URI as KEY and
     * the saved file as PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.audioapp.extra.PATH");

                    // The autoplay intent is fired before the bookkeeping below. A PendingIntent
                    // that was already cancelled is simply skipped.
                    if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                        PendingIntent intentPlay = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (intentPlay != null) {
                            // We have the file, send an intent to start playing
                            try {
                                intentPlay.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // Only downloads still listed as pending lower activeJobs. A SAVED reply for
                    // an unknown URI is still rebroadcast as DOWNLOADED so listeners learn where
                    // the file is.
                    if (AudioCacheService.this.isDownloadPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        AudioCacheService.this.activeJobs--;
                        if (AudioCacheService.this.activeJobs <= 0) {
                            AudioCacheService.this.activeJobs = 0;
                            AudioCacheService.this.saveIfChanged();
                            // Passing true also removes the download notification posted by
                            // startForeground.
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isDownloadPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeJobs--;
                        if (AudioCacheService.this.activeJobs <= 0) {
                            AudioCacheService.this.activeJobs = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isDownloadPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeJobs--;
                        if (AudioCacheService.this.activeJobs <= 0) {
                            AudioCacheService.this.activeJobs = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * AUDIO_CACHE_FILENAME carries the value of currentFilename when the download was started.
     * isCurrentFile is true only while that file is still current, so the download's result can be
     * written into the active map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            // The check reads currentFilename when the reply arrives, so a file switch during a
            // download changes how the reply is handled.
            boolean isCurrentFile = (filename != null && filename.equals(currentFilename));

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The same reply is ignored unless it belongs to the current file or the
                    // active map already holds the URI. Adding to pendingDownloads is harmless
                    // when download() already did it, because the set keeps one copy.
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // This chain starts with a plain if, but each intent has one action, so at most one
            // branch in the whole method runs.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        // The downloaded flag is set before the DOWNLOADED status, so listeners
                        // reacting to the status change already see the file as present.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                            PendingIntent intentPlay = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (intentPlay != null) {
                                // We have the file, send an intent to start playing
                                try {
                                    intentPlay.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingDownloads below. Checking
                        // afterwards would always report false and activeJobs would never drop.
                        boolean isPending = (isCurrentFile || AudioCacheService.this.isDownloadPending(fromUri));

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        if (isPending) {
                            AudioCacheService.this.activeJobs--;
                            if (AudioCacheService.this.activeJobs <= 0) {
                                AudioCacheService.this.activeJobs = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A download for a file that is no longer current is handed to
                    // AudioCacheUpdater, with all of the downloader's extras plus the cache
                    // filename, KEY and PATH. AudioCacheUpdater can then record it in that file's
                    // stored map, and its reply comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        // All three values are needed to locate the entry. If any is missing, the
                        // update is skipped and the other file never learns about the download.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.example.audioapp.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.example.audioapp.extra.PATH", toPath);
                            // Started as a foreground service so it may run while the app is in
                            // the background on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the map's own progress value is not
                // touched here.
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        long downloadedBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        String text = "";
                        if (toPath != null) {
                            // Shows only the last path segment, trying '/' first and then '\\'.
                            // For example, "/data/cache/a1.mp3" gives "a1.mp3", and a path with no
                            // separator is shown whole.
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                text = toPath.substring(index + 1);
                            } else {
                                text = toPath;
                            }
                        }
                        // The builder is shared, so the text and progress set here remain on it
                        // until download() resets the text for the next job.
                        Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int)totalBytes, (int)downloadedBytes, false)
                            .build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // Marks the item cancelled first, then releases its job slot only if the
                        // download was being tracked.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || AudioCacheService.this.isDownloadPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeJobs--;
                            if (AudioCacheService.this.activeJobs <= 0) {
                                AudioCacheService.this.activeJobs = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // The item's status becomes ERROR before the message goes out. A
                        // downloader message is forwarded with the URI, and without one a generic
                        // error with an empty FILE is sent.
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.audioapp.extra.FILE", fromUri);
                            localBroadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || AudioCacheService.this.isDownloadPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeJobs--;
                            if (AudioCacheService.this.activeJobs <= 0) {
                                AudioCacheService.this.activeJobs = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes filename current. If the registry has no map for it, a fresh map is registered and a
     * load is started to fill it. Otherwise the stored map gets this service's listeners and, when
     * merge is true, the old active map is merged into it. For example, with current "a" and a
     * stored map for "b", setCurrentCache("b", false) simply swaps in b's map.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = forwardingStatusListener;
            putCache(filename, cache);
            // The fresh empty map is already active while the load runs, so calls in the meantime
            // see an empty cache until LOADED merges it in.
            loadCache(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = forwardingStatusListener;
            if (merge) {
                if (cache != null && cacheMap != cache) {
                    cacheMap.mergeFrom(cache);
                }
            }
            cache = cacheMap;
        }
        // Set last, after the map swap. A LOADED reply compares against this field, and it must
        // already equal filename by the time that reply arrives.
        currentFilename = filename;
    }

    /**
     * Always saves the active map, whatever filename is passed. setCurrentFile calls this only
     * while the active map still belongs to the file being saved.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Ignores a null or empty name, a null map, or a name already being saved. Only the filename
     * goes in the intent: the map is first put in the static registry under that name.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cacheMap);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        // Setting a different name while another save runs makes the earlier save's replies fail
        // the match in AudioCacheSaverReceiver, so they are ignored.
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A repeat request for the file already loading is dropped. loadingFilename is set before the
     * loader starts, so its reply can be matched.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * False for a null URI or when no download is pending.
     */
    final boolean isDownloadPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * The same URI added twice is stored once, so each URI is removed by a single final reply.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Both values are wall-clock milliseconds. For example, a change at 2000 after a save at 1500
     * gives true, and another save at 2500 makes it false again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the active map under currentFilename. It does nothing when no change is newer than the
     * last save, or, through startSaving, when no file is current.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Built once and reused for every download notification. Because it is reused, callers must
     * set the content text each time or the previous file name stays visible.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Errors that are not tied to one item are sent with an empty FILE rather than without the
        // extra.
        intent.putExtra("com.example.audioapp.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * filename is dereferenced without a null check. The load is skipped for the current file and
     * for files flagged by markNotFound. Otherwise a merge load is started whose LOADED reply
     * folds that file's map into the current one and deletes the file.
     */
    @Override
    public void loadCacheIfNeeded(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    // The flag stays set once written. A file flagged here is never merge-loaded
                    // again, even if it is created later.
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
                intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public boolean requestDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public boolean download(final String fromUri, boolean overwrite, final boolean autoplay, final PendingIntent orgIntentPlay) {
        if (isDownloadPending(fromUri)) {
            return true;
        }

        if (cache == null) {
            return false;
        }
        if (fromUri == null) {
            return false;
        }
        if (fromUri.length() <= 0) {
            return false;
        }

        if (!overwrite) {
            // A cache hit needs both the downloaded flag and the file on disk. If the file has
            // vanished, the code falls through and downloads it again.
            if (cache.isDownloaded(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // Reports READY and ALREADY_IN_CACHE with the stored path, without using the
                    // network.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
                    localBroadcaster.sendBroadcast(cachedIntent);
                    return true;
                }
            }
        }

        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        // Resets the text left by the last progress update before the notification is posted for
        // the new job.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // Raised before startForeground and matched by exactly one decrement when the job's final
        // reply is handled in one of the receivers.
        activeJobs++;
        startForeground(R.id.audio_download_notification, notification);

        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // Makes sure the cache directory exists before a path inside it is handed to the
        // downloader. mkdirs simply returns false when the directory already exists.
        File dirFile = new File(cache.getDirectory());
        dirFile.mkdirs();
        String toPath = cache.generatePath(fromUri);
        cache.setPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", cache.getPath(fromUri));
        intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
        // Records which cache file the download belongs to. FileDownloaderReceiver compares this
        // against currentFilename when the replies arrive.
        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
        if (orgIntentPlay != null) {
            intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", orgIntentPlay);
        }

        intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // Tells the downloader to reject HTML responses, so an error page is not saved as audio.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        // Marked pending only after the downloader is started. A later call for the same URI
        // returns true at the top without starting a second job.
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Removes the downloaded file for a URI, not the map entry. It returns false when there is no
     * cache, no URI, no network, or nothing downloaded. It returns true at once when no path is
     * stored or the file is already gone; in the latter case the item is marked not downloaded and
     * READY.
     */
    @Override
    public boolean deleteCache(final String fromUri) {
        if (cache == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        if (!cache.isDownloaded(fromUri)) {
            return false;
        }

        String toPath = cache.getPath(fromUri);
        if (toPath == null || toPath.length() <= 0) {
            return true;
        }

        File file = new File(toPath);
        if (!file.exists()) {
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.Status.READY);
            return true;
        }

        // Deletion runs asynchronously, so true only means the task started. The result arrives
        // later as DELETED, after the flags are reset, or as an ERROR with the path.
        FileDeleteTask fd = new FileDeleteTask(success -> {
            if (success) {
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        });
        fd.execute(toPath);

        return true;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; any other status returns without sending
     * anything. The cleanup of pendingDownloads and activeJobs waits for the downloader's
     * CANCELLED reply.
     */
    @Override
    public void cancelDownload(final String fromUri) {
        if (cache == null) {
            return;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItem.Status status = cache.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED) {
        } else if (status != CacheItem.Status.DOWNLOADING) {
            return;
        }

        Intent intent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
        // Sends the current filename, as download() does, so the CANCELLED reply passes the
        // isCurrentFile test in FileDownloaderReceiver.
        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    /**
     * filename is dereferenced without a null check, and an empty name or the already-current file
     * is ignored.
     */
    @Override
    public void setCurrentFile(final String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (cache != null && filename.equals(currentFilename)) {
            return;
        }

        // With no file yet current, the unnamed map is merged into the new file's map. Otherwise
        // the old file's map is registered and saved first, and the new file's map is swapped in
        // without merging. For example, switching from "a" to "b" saves "a" and then loads or
        // reuses "b".
        if (cache != null) {
            if (currentFilename == null || currentFilename.length() <= 0) {
                setCurrentCache(filename, true);
            } else {
                putCache(currentFilename, cache);
                saveCache(currentFilename);
                setCurrentCache(filename, false);
            }
        } else {
            setCurrentCache(filename, false);
        }
    }

    @Override
    public CacheItem getCacheItem(final String fromUri) {
        // Each query below falls back to an empty item, false or "" when the service has been
        // destroyed and cache is null, instead of throwing.
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean isCached(final String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public boolean hasFile(final String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public String getCachePath(final String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Writes are silently dropped once cache is null.
     */
    @Override
    public void setCacheFlag(final String fromUri, final boolean flag) {
        if (cache != null) {
            cache.setDownloaded(fromUri, flag);
        }
    }

    @Override
    public void setProgress2(final String fromUri, final int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setStatus(final String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }
}
