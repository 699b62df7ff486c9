/*
 * Runs playlist load, expand and save jobs on a background worker, driven by intents whose action
 * strings are built from getActionPrefix, and reports each outcome as a local broadcast. Every
 * step writes a PlaylistStatus both to an instance field and to shared preferences, so the static
 * helpers can read progress from any component without a service instance. The static
 * currentPlaylist is the shared cache: a successful load fills it, an expand replaces it, and a
 * save writes it out. A cancel intent is handled in onStartCommand on the main thread, which sets
 * volatile fields that the worker checks between steps.
 */
package com.draderen.rihannadailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, before any intent is handled, and used by every broadcast path.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read and change it on the main thread while
     * onHandleIntent runs on the worker; loadPlaylist and savePlaylist each replace it with a new
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN for each new instance, while the copy in shared preferences keeps the last
     * value written by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and checked after a load and before an expand.
     */
    private volatile boolean cancelled;

    // PlaylistManager actions
    private static final String ACTION_LOAD = Audio472461_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Audio472461_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Audio472461_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Audio472461_PlaylistManager.getActionPrefix() + "action.CANCEL";

    // PlaylistManager extras
    private static final String EXTRA_FILENAME = "com.exampledev.rihannadailyoffical.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.rihannadailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.exampledev.rihannadailyoffical.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.exampledev.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.exampledev.rihannadailyoffical.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.exampledev.rihannadailyoffical.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.rihannadailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.rihannadailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.rihannadailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 1000 * 60 * 60 * 24 * 1 = 86,400,000 ms, one day, used only when a LOAD intent has no
     * max-age extra.
     */
    private static final long EXTRA_DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24 * 1;

    // PlaylistManager broadcast actions
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = Audio472461_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    // Static caches
    private static Playlist currentPlaylist;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the max age of 0L makes loadPlaylist accept a
     * file of any age, because it skips the age check when maxAgeMillis <= 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadPlaylistIntent = new Intent(Audio472461_PlaylistManager.ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        loadPlaylistIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(Audio472461_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is missing, on an I/O
     * error, or when the data is stale. A cancelled loader leaves the status the caller set; the
     * others set one.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // When load is finished, save the state in shared preferences
        // so that clients of this class can know what the loader was doing when it finished
        loader = new Playlist.PlaylistLoader(); // This member variable is checked in onDestory to see if the loader should be cancelled
        if (loader != null) {
            try {
                // The time is taken before the load starts, so age is measured from the start of
                // this call, not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Make sure the loader wasn't cancelled or failed while it was running
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Check the age of the last loaded playlist
                long age = now - loader.timestamp;
                // Example: maxAgeMillis 86,400,000 and a timestamp one hour old gives an age of
                // 3,600,000, which is FRESH; a two-day-old file is STALE. A timestamp in the
                // future gives a negative age, which is STALE unless maxAgeMillis <= 0.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    // Parse the loaded playlist and return it
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told only on the fresh path, after the status is already
                    // FRESH.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfex) {
                // Caught before IOException, its superclass, so a missing file gives NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so it works from any
     * ContextWrapper; it returns UNKNOWN until a status has been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.exampledev.rihannadailyoffical.Audio472461.PlaylistManager", Context.MODE_PRIVATE);

        // If the status has been saved in shared preferences, return that
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf needs an exact enum constant name, which setStatus stores with name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.exampledev.rihannadailyoffical.Audio472461.PlaylistManager.";
    }

    /**
     * Lets other code set the cache that EXPAND and SAVE read when no load has filled it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // If playlist or filename are null, savePlaylist will set the status to ERROR_SAVING before broadcasting.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Save the playlist to file with the loader
        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist and replaces the field, so a cancel from
        // onStartCommand reaches this save, while onDestroy leaves it running because the status
        // is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Broadcast playlist saved
        setStatus(PlaylistStatus.SAVED);
        Intent resultIntent = new Intent();
        resultIntent.setAction(Audio472461_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is attached; receivers can get the SAVED status through readStatus.
        resultIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * commit() writes synchronously, so the persisted status is in place before the broadcast that
     * follows each call in this class.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Update this instance's status
        this.status = newStatus;

        // Save in shared prefs as well
        SharedPreferences prefs = getSharedPreferences("com.exampledev.rihannadailyoffical.Audio472461.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries whatever status was set just before the call, such as
     * CANCELLED_LOADING or ERROR_SAVING; a null filename or id is left out of the intent rather
     * than added as null.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(Audio472461_PlaylistManager.BROADCAST_ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(Audio472461_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            resultIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcaster.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio472461_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Each of these helpers compares the persisted status, so all of them return false before any
     * status is written, because readStatus then gives UNKNOWN.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio472461_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio472461_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader unless the status is SAVING, and cancel any running expander
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on a single worker thread, one intent at a time in arrival
        // order, so LOAD, EXPAND and SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load playlist from file
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist oldPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancelled by the caller?
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (oldPlaylist == null) {
                        // Broadcast not loaded
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(Audio472461_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING, whichever
                        // loadPlaylist set.
                        resultIntent.putExtra(Audio472461_PlaylistManager.EXTRA_STATUS, status.name());
                        resultIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                        return;
                    }

                    if (oldPlaylist != null) {
                        // Broadcast playlist loaded
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(Audio472461_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is filled before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = oldPlaylist; // Cache the playlist
                        resultIntent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, filename);
                        resultIntent.putExtra(Audio472461_PlaylistManager.EXTRA_PLAYLIST_ID, oldPlaylist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                } else {
                    // Reached for a null or empty filename, without any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist currentPlaylist, newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // The local copy holds the playlist seen at the start, so its id stays available
                // for the error broadcasts below.
                currentPlaylist = Audio472461_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String oldPlaylistId = currentPlaylist.id;
                    // A missing id defaults to 0, which is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it, so callers need to
                    // pass all four array ids.
                    int audioResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still leads
                    // to savePlaylist, which reports ERROR_SAVING; only an empty string turns the
                    // save off.
                    boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Cancelled by the caller?
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    // Expand the currently loaded playlit
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a cancel
                            // in onStartCommand or onDestroy can reach it during expansion.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // Pass resource values for audio, titles, descriptions, tracktypes
                                String[] newAudio = resources.getStringArray(audioResId);
                                String[] newTitles = resources.getStringArray(titleResId);
                                String[] newDescriptions = resources.getStringArray(descResId);
                                String[] newTrackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the playlist's details over to the expander
                                expander.creator = currentPlaylist.creator;
                                expander.info = currentPlaylist.info;
                                expander.annotation = currentPlaylist.annotation;
                                expander.image = currentPlaylist.image;

                                // Expand the playlist
                                newPlaylist = expander.expand(newAudio, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }

                    // Checked after expand, since a cancel can arrive from the main thread while
                    // it runs; the new playlist is then discarded and the cache keeps the old one.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    // Was the expanded playlist retrieved successfully?
                    if (newPlaylist != null) {
                        // Broadcast playlist expanded
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the expanded playlist to AudioService
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // The status is set to EXPANDED and AudioService gets the expanded
                        // playlist before the cache is swapped, so the broadcast goes out with
                        // both already updated.
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio472461_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio472461_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // Reached when nothing has been loaded or set through setCurrentPlaylist; no
                    // id is known, so the broadcast has none.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the cached playlist; if the cache is empty, savePlaylist sets ERROR_SAVING
                // and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio472461_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running job at once instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag the cancellation for onHandleIntent and stop any running loader or expander
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();

            // Stop the service
            stopSelf();
        }
        // The superclass still queues every intent, a cancel included, and onHandleIntent does
        // nothing with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
