/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes it out. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can poll it through the static status helpers. Outcomes reach
 * listeners as local broadcasts, while the playlist itself lives in a static field read through
 * getPlaylist. CANCEL is handled in onStartCommand on the main thread, which sets a flag and
 * cancels the active loader or expander so the running job reports a cancelled status.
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

public class Audio471013_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives the service instance; replaced only by a successful LOAD or EXPAND or
   * by setPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread and read in onDestroy on the main thread, which volatile makes
   * visible across both.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Stored before each load or save so onStartCommand and onDestroy can cancel it from the main
   * thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Never reset within this instance, so a later LOAD or EXPAND handled by it also reports a
   * cancelled status.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio471013_PlaylistManager()
  {
    super("Audio471013_PlaylistManager");
  }

  /**
   * Builds a LOAD request whose maximum age of 0 turns off the staleness check in loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.action.LOAD", null,
        context, Audio471013_PlaylistManager.class);
    intent.putExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist, or null when the read is cancelled, fails, is stale or the file is
   * missing; every outcome except cancellation is recorded with setStatus.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader newLoader = this.loader;
    Playlist playlist = null;
    if (newLoader != null)
    {
      PlaylistStatus failure;
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled read returns null without changing the status here; onHandleIntent decides
        // what to report. A failed read sets ERROR_LOADING.
        if (!this.loader.isCancelled() && !this.loader.hasFailed())
        {
          // For example, now 100,000,000 and timestamp 10,000,000 give an age of 90,000,000 ms,
          // above the one-day 86,400,000 default, so the file is STALE.
          long age = now - this.loader.timestamp;
          // With a positive maximum age, files that are too old or dated in the future are rejected.
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // FRESH is stored and AudioService told before onHandleIntent broadcasts, so a
          // PLAYLIST_LOADED receiver already sees the new status.
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported apart from other read errors.
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }

  /**
   * Reads the status last persisted by setStatus, or UNKNOWN if none is stored; a stored name
   * matching no constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return fallback;
  }

  /**
   * Prefix shared by the action and broadcast names, though not by the extra keys.
   */
  public static String getPrefix()
  {
    return "com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.";
  }

  /**
   * Replaces the shared playlist without a status change or broadcast.
   */
  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * On success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, null
   * or empty filename, or IOException ends in ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the loader field, but onDestroy skips cancelling it while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // Keeps the status in memory and persists it so other components can query it.
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit is synchronous, so a receiver of the broadcast that follows reads the new value
        // through getStatus.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name, so setStatus must run first; filename and id are added only
   * when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the persisted status, so they reflect the last job even after the service
   * has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running load is cancelled on destroy unless a save is under way; a running expander is
    // cancelled either way.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.action.LOAD".equals(action))
    {
      // Stored before the filename check so isLoadingOrExpanding is true for the whole request.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS",
          DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist loaded = loadPlaylist(filename, maxAgeMillis);
      // Checked after loadPlaylist returns, so a cancelled read, which left the status unchanged,
      // is reported as CANCELLED_LOADING.
      if (this.cancelled || (this.loader != null && this.loader.isCancelled())
          || (this.expander != null && this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (loaded != null)
      {
        if (loaded != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = loaded;
          loadedIntent.putExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
      notLoadedIntent.putExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      // Nothing to expand, so the error broadcast carries neither filename nor id.
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      boolean saveAfterExpanding = false;
      int filesResId = intent.getIntExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.FILENAME");
      // A null filename also passes this test; savePlaylist later rejects it with ERROR_SAVING.
      if (!"".equals(filename)
          && intent.getBooleanExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
        saveAfterExpanding = true;
      Playlist expanded;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        expanded = null;
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // Stored before expanding so a CANCEL on the main thread can stop it mid-run.
          this.expander = new Playlist.PlaylistExpander(source.id, source.title);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            // Copies the remaining source metadata, since only id and title go through the
            // constructor.
            playlistExpander.creator = source.creator;
            playlistExpander.info = source.info;
            playlistExpander.annotation = source.annotation;
            playlistExpander.image = source.image;
            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
            expanded = null;
        }
        else
          expanded = null;
      }
      else
        expanded = null;
      // A cancel during expansion wins, and the expanded playlist is dropped.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        // The save runs on the same worker thread after the broadcast, moving the status from
        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(expanded, filename);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever the static playlist holds; null ends as ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.samplestudio.rihannadailyoffical.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancel requests are acted upon in onStartCommand.
    "com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.action.CANCEL".equals(action);
  }

  /**
   * Runs on the main thread for each start request, so CANCEL takes effect at once instead of
   * waiting behind queued jobs; the intent is still passed to the superclass, which queues it for
   * onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && "com.samplestudio.rihannadailyoffical.Audio471013.PlaylistManager.action.CANCEL"
        .equals(intent.getAction()))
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
