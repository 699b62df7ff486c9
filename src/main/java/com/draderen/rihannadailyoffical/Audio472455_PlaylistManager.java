/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Every step first records a
 * PlaylistStatus with setStatus, which also writes it to private SharedPreferences, so static
 * helpers such as isLoading can read it from any ContextWrapper. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE then work on, so they need an earlier
 * LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, which flags
 * cancellation and marks the loader and expander while queued work is still running.
 */
package com.draderen.rihannadailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread; volatile so the worker sees the write.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus, read when broadcasts fill their
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy on the main thread change its state while the
     * worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. A cancelled loader
     * leaves the status as the caller set it (LOADING); a failed one sets ERROR_LOADING. A
     * maxAgeMillis of 0 or less skips the age check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null)
            return playlist;
        try
        {
            // Starts as the current time and becomes the saved playlist's age once
            // loader.timestamp is subtracted; for example, now 10,000 and timestamp 4,000 give
            // 6,000 ms, which passes a one-day limit.
            long elapsed = System.currentTimeMillis();
            this.loader.load(this, fileName);
            playlist = null;
            if (this.loader.isCancelled())
                return playlist;
            playlist = null;
            if (this.loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            elapsed -= this.loader.timestamp;
            // A positive max age rejects playlists that are too old or saved in the future
            if ((maxAgeMillis > 0L) && ((elapsed < 0L) || (elapsed > maxAgeMillis)))
            {
                setStatus(PlaylistStatus.STALE);
                playlist = null;
                return playlist;
            }
            // The playlist is only read after the cancel, failure and age checks pass; FRESH is
            // recorded and AudioService is notified before it is returned.
            playlist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file reports NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Success sends PLAYLIST_SAVED with the file name and returns early; a null playlist, a null
     * or empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this saving loader, and it leaves it
            // running while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try
            {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sends ERROR with the current status name, so callers must call setStatus first for the extra
     * to carry the right failure code; null arguments are simply left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return storedStatus;
    }

    /**
     * commit() writes synchronously, so a readStatus that follows on any thread sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist; an intent built without this extra
     * instead defaults to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.action.LOAD", null, context, Audio472455_PlaylistManager.class);
        intent.putExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * EXPANDING counts as busy here and in isSaving, so an expand reports true from both.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = readStatus(wrapper);
        return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = readStatus(wrapper);
        return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager; onCreate runs before any onHandleIntent call.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; otherwise a running or pending loader and
        // expander are cancelled so the worker can stop.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any work, and loadPlaylist leaves it there when the
                // loader is cancelled.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over any result: the service flag, the loader or an
                    // expander kept from an earlier EXPAND, if any is cancelled, leads to
                    // CANCELLED_LOADING.
                    if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is updated before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        notLoadedIntent.putExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // A null or empty file name is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist last stored; with none it
                // ends in ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four array resource ids defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.FILENAME");
                    // Only true when the flag is set and the name is not empty; a null name passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the id, title, creator, info, annotation and
                            // image of the current playlist, and expand combines the four parallel
                            // string arrays before build.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.creator = playlist.creator;
                                this.expander.info = playlist.info;
                                this.expander.annotation = playlist.annotation;
                                this.expander.image = playlist.image;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // AudioService is notified and currentPlaylist replaced before
                        // PLAYLIST_EXPANDED is sent, and the optional save runs after it, so
                        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared currentPlaylist, not a playlist carried by the intent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.examplevendor.rihannadailyoffical.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled before the intent reaches the worker queue, so it takes effect while
        // an earlier LOAD or EXPAND is still running; stopSelf then leads to onDestroy.
        if ((intent != null) && ("com.examplevendor.rihannadailyoffical.Audio472455.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
