/*
 * Runs playlist LOAD, EXPAND and SAVE requests as an IntentService, so intents are handled one at
 * a time on a worker thread. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through readStatus even when the service is
 * not running. Results go out as local broadcasts. The static currentPlaylist links the actions:
 * LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is caught in
 * onStartCommand on the main thread and sets flags that the worker checks after each step.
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

public class AudioPlaylistManager
    extends IntentService
{

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
     * read their STATUS extra from it.
     */
    private volatile PlaylistStatus status;

    public AudioPlaylistManager()
    {
        // The string names the worker thread; the status stays UNKNOWN until the first setStatus.
        super("Audio472459_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.example.rihannadailyoffical.Audio472459.PlaylistManager.action.LOAD", null, context, AudioPlaylistManager.class);
        intent.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only checks ages
        // when the limit is positive; the one-day default in onHandleIntent applies only when this
        // extra is absent.
        intent.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        // All three checks read the persisted status, so they reflect the last status any run of
        // the service stored.
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when cancelled, failed, stale, not found or unreadable. Only a cancelled open
     * leaves the status as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(playlistLoader != null)
        {
            PlaylistStatus failure;
            try
            {
                // The time is taken before loading, so the load's own duration is not added to the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, age exceeds the limit and the result is STALE.
                    long age = now - playlistLoader.timestamp;
                    // a positive max age rejects playlists saved too long ago or in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The status becomes FRESH before AudioService is told about the new playlist.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled load returns null here with the status unchanged; onHandleIntent
                // then reports the cancellation.
                if(playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Both exceptions end here, so a missing file reports NOT_FOUND and other I/O errors
            // report ERROR_LOADING.
            setStatus(failure);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.example.rihannadailyoffical.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        else
            return playliststatus;
    }

    public static String getActionPrefix()
    {
        // Common prefix of every action and broadcast string this service uses.
        return "com.example.rihannadailyoffical.Audio472459.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips saving and reports
        // ERROR_SAVING with an error broadcast; an IOException ends the same way.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING also tells onDestroy not to cancel the loader while a write is underway.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.example.rihannadailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
                // On success the filename is broadcast so receivers know which file was written.
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        // The field is set first so a following broadcastError reports the new status.
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.example.rihannadailyoffical.Audio472459.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                // commit writes synchronously, so readStatus on another thread sees the new status
                // once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.rihannadailyoffical.Audio472459.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is taken from the field, so callers must call setStatus before this.
        intent.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is only marked cancelled when the status is not SAVING, so a save in progress
        // is left to finish; a pending or running expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.example.rihannadailyoffical.Audio472459.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.example.rihannadailyoffical.PlaylistManager.extra.FILENAME");
            // Without the extra, playlists older than one day count as stale.
            long maxAgeMillis = intent.getLongExtra("com.example.rihannadailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // This runs whatever loadPlaylist returned, so a cancellation overrides even a FRESH
            // load and reports CANCELLED_LOADING.
            if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent loaded = new Intent();
                    loaded.setAction("com.example.rihannadailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory("android.intent.category.DEFAULT");
                    // The static is set before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    loaded.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
                return;
            } else
            {
                Intent notLoaded = new Intent();
                notLoaded.setAction("com.example.rihannadailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory("android.intent.category.DEFAULT");
                // The extra carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                notLoaded.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.STATUS", status.name());
                notLoaded.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoaded);
                return;
            }
        }
        if("com.example.rihannadailyoffical.Audio472459.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // EXPAND needs an earlier LOAD or setCurrentPlaylist, because it works only on the
            // static current playlist.
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // All four array IDs must be supplied; with the default 0, getStringArray throws
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra("com.example.rihannadailyoffical.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.example.rihannadailyoffical.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.example.rihannadailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.example.rihannadailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.example.rihannadailyoffical.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            // Saving after expansion needs the flag and a non-empty filename; a null filename
            // passes this test but savePlaylist then rejects it with ERROR_SAVING.
            if(!"".equals(filename) && intent.getBooleanExtra("com.example.rihannadailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;
            else
                saveAfterExpanding = false;
            Playlist expanded;
            // A CANCEL that arrived earlier stops expansion before any resources are read.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expanded = null;
                return;
            } else
            if(playlist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if(playlistExpander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the source's creator, info, annotation and
                        // image, alongside the id and title passed to the constructor.
                        playlistExpander.creator = playlist.creator;
                        playlistExpander.info = playlist.info;
                        playlistExpander.annotation = playlist.annotation;
                        playlistExpander.image = playlist.image;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
            } else
            {
                expanded = null;
            }
            // A cancel that comes in during expansion is caught here and wins over any result.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the playlist before currentPlaylist is replaced and
                // the broadcast is sent.
                AudioService.onPlaylistExpanded(expanded);
                if(expanded != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.example.rihannadailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if(saveAfterExpanding)
                {
                    // The save moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if("com.example.rihannadailyoffical.Audio472459.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again itself; it writes whatever currentPlaylist holds at
            // this moment.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.example.rihannadailyoffical.PlaylistManager.extra.FILENAME"));
            return;
        }
        // cancellation itself is handled in onStartCommand
        "com.example.rihannadailyoffical.Audio472459.PlaylistManager.action.CANCEL".equals(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while a LOAD or EXPAND may still be running on the worker,
        // so it sets flags the worker checks afterwards instead of waiting for the queue.
        if(intent != null && "com.example.rihannadailyoffical.Audio472459.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
