/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager intents that carry the filename, playlist
 * id or a status name. Progress is kept both in a volatile field and in a SharedPreferences entry,
 * so the static is* helpers can query it from any component. The static currentPlaylist links the
 * requests: a successful load or expand replaces it, and expand and save read it, so either needs
 * a playlist set first by load or setCurrentPlaylist. Cancel intents are handled in onStartCommand
 * on the main thread, which sets flags the worker checks between steps.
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

public class Audio472457_PlaylistManager extends IntentService {
  /**
   * Names the preferences file that holds the persisted status and, with a trailing dot appended,
   * is what getPackagePrefix returns.
   */
  private static final String PREFS_NAME = "com.appstudio.rihannadailyoffical.Audio472457.PlaylistManager";
  private static final String ACTION_LOAD = "com.appstudio.rihannadailyoffical.Audio472457.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.appstudio.rihannadailyoffical.Audio472457.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.appstudio.rihannadailyoffical.Audio472457.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.appstudio.rihannadailyoffical.Audio472457.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.appstudio.rihannadailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.appstudio.rihannadailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.appstudio.rihannadailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.appstudio.rihannadailyoffical.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = "com.appstudio.rihannadailyoffical.Audio472457.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_PLAYLIST_ID = "com.appstudio.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.appstudio.rihannadailyoffical.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.appstudio.rihannadailyoffical.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.appstudio.rihannadailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.appstudio.rihannadailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = "com.appstudio.rihannadailyoffical.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.appstudio.rihannadailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appstudio.rihannadailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.appstudio.rihannadailyoffical.PlaylistManager.extra.STATUS";
  /**
   * Set in onCreate, which runs before any request, and used by every result and error broadcast.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * These are volatile because onStartCommand and onDestroy read and cancel them on the main
   * thread while onHandleIntent sets and uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives each service instance and is the playlist that later expand and save
   * requests work on.
   */
  private static Playlist currentPlaylist;

  public Audio472457_PlaylistManager() {
    super("Audio472457_PlaylistManager");
  }

  /**
   * Sets the max age to 0, which makes loadPlaylist skip the age check; an intent without that
   * extra gets a one-day limit in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audio472457_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;

  }

  /**
   * Returns null when the load is cancelled or failed, stale, not found or unreadable. On cancel
   * the status stays as the caller left it; a failure without an exception sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    PlaylistStatus localPlaylistStatus;
    if (this.loader != null)
    {
      try {
        // Taken before load runs, so the age is measured from when the request started reading,
        // not from after the file was read.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
        {
          localPlaylist = null;
          if (this.loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {
          // With a one-day limit of 86,400,000 ms, a file stamped 30 minutes earlier gives an age
          // of 1,800,000 and passes; a timestamp later than now gives a negative age and counts as
          // STALE unless maxAgeMillis is 0 or less.
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            // AudioService gets the playlist here, but currentPlaylist is only assigned by
            // onHandleIntent after its cancel check.
            localPlaylist = this.loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
            return localPlaylist;
          }
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        return localPlaylist;
      } catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException is a subclass of IOException, so this catch must stay first to
        // report NOT_FOUND rather than ERROR_LOADING.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException localIOException) {
    	  localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Reads the committed status from the preferences file so callers outside the worker can query
   * it; with no entry it returns UNKNOWN, and a stored string that isn't a PlaylistStatus name
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    PlaylistStatus localPlaylistStatus2;
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus2 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    else
      localPlaylistStatus2 = localPlaylistStatus1;
    return localPlaylistStatus2;
  }

  public static String getPackagePrefix() {
    return PREFS_NAME + ".";
  }

  /**
   * Lets other code supply the playlist that a later expand or save request will use without
   * loading it first.
   */
  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }

  /**
   * On null or empty input, and when save throws IOException, it ends in ERROR_SAVING plus an
   * error broadcast; on success it commits SAVED and broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Storing the wrapping loader in the field lets onDestroy see it, and because the status is
    // SAVING at that point, onDestroy leaves it running instead of cancelling it.
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra(EXTRA_FILENAME, paramString);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit writes synchronously, so when this returns on the worker thread the new value is
   * already visible to readStatus and the is* helpers.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor localEditor;
    if (localSharedPreferences != null)
    {
      localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Sends the current status name as the reason, so every caller sets the status first; the
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      localIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * This helper and the next two test the last committed status, not whether a request is running
   * at this moment.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if (localPlaylistStatus == PlaylistStatus.EXPANDING)
      return true;
    return false;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING))
      return true;
    return false;
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING))
      return true;
    return false;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running or pending loader is cancelled unless a save is in progress, which lets a save
    // finish writing; a running or pending expander is cancelled in every case.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent) {
    int saveAfterExpanding = 0;
    if (paramIntent != null) {
    String action = paramIntent.getAction();
    if (ACTION_LOAD.equals(action))
      {
      // LOADING is committed before any work, so isLoadingOrExpanding reports true while the file
      // is read.
      setStatus(PlaylistStatus.LOADING);
      String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillis;
      // A missing extra means DateUtils.DAY_IN_MILLIS, 86,400,000 ms; createLoadIntent always
      // supplies 0 instead.
      if (paramIntent.hasExtra(EXTRA_MAX_AGE_MILLISECS))
          maxAgeMillis = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      else
          maxAgeMillis = DateUtils.DAY_IN_MILLIS;
      Playlist localPlaylist;
      if ((filename == null) || ("".equals(filename)))
      {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
      }
      localPlaylist = loadPlaylist(filename, maxAgeMillis);
      // A cancel from onStartCommand can arrive while load runs, so the flag and both workers'
      // cancelled states are checked before any result is published.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
      }
      if (localPlaylist != null) 
      {
          if (localPlaylist != null) 
          {
              Intent localIntent = new Intent();
              localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              localIntent.addCategory("android.intent.category.DEFAULT");
              // Assigned before the broadcast so that a receiver calling getCurrentPlaylist sees
              // the playlist it was told about.
              currentPlaylist = localPlaylist;
              localIntent.putExtra(EXTRA_FILENAME, filename);
              localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
          }
	  }
	else 
      {
          Intent localIntent2 = new Intent();
          localIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
          localIntent2.putExtra(EXTRA_STATUS, this.status.name());
          localIntent2.putExtra(EXTRA_FILENAME, filename);
          this.broadcastManager.sendBroadcast(localIntent2);
	  }
      } 
    else if (ACTION_EXPAND.equals(action)) 
    {
      PlaylistStatus localPlaylistStatus = PlaylistStatus.ERROR_EXPANDING;
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist from the last load, expand or setCurrentPlaylist; with
      // none set it ends in ERROR_EXPANDING.
      Playlist source = currentPlaylist;
      if (source == null)
      {
    	setStatus(localPlaylistStatus);
        broadcastError(null, null);
		return;
      }
      String playlistId = source.id;
      int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
      // The save flag is read only when the filename is not the empty string; a null filename
      // still reads it, and savePlaylist then rejects the null name with ERROR_SAVING.
      boolean emptyFilename = "".equals(filename);
      Playlist expanded = null;
      if (!emptyFilename)
      {
    	boolean saveRequested = paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        saveAfterExpanding = 0;
        if (saveRequested)
          saveAfterExpanding = 1;
      }
      if (this.cancelled)
      {
    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else if (source != null) 
      {
        Resources localResources = getResources();
        if (localResources != null) 
        {
          // The expander starts from the source's id and title, copies its annotation, creator,
          // image and info, and builds a new playlist from the four string-array resources named
          // in the intent extras.
          this.expander = new Playlist.PlaylistExpander(source.id, source.title);
          if (this.expander != null)
          {
            String[] files = localResources.getStringArray(filesResId);
            String[] titles = localResources.getStringArray(titlesResId);
            String[] descriptions = localResources.getStringArray(descriptionsResId);
            String[] trackTypes = localResources.getStringArray(trackTypesResId);
            this.expander.annotation = source.annotation;
            this.expander.creator = source.creator;
            this.expander.image = source.image;
            this.expander.info = source.info;
            expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after expand returns, since a cancel can arrive while it runs; a cancelled expand
      // then reports CANCELLED_EXPANDING instead of a result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
	    return;
      }
      if (expanded == null)
      {
	    setStatus(localPlaylistStatus);
        broadcastError(null, playlistId);
	    return;
      }
	  else
	  {
		  setStatus(PlaylistStatus.EXPANDED);
		  // AudioService receives the expanded playlist before currentPlaylist points to it.
		  AudioService.onPlaylistExpanded(expanded);
		  if (expanded != null) 
		  {
			  Intent localIntent = new Intent();
			  localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			  localIntent.addCategory("android.intent.category.DEFAULT");
	          // Replaced before the broadcast so that receivers read the expanded playlist from
	          // getCurrentPlaylist.
	          currentPlaylist = expanded;
	          localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	          this.broadcastManager.sendBroadcast(localIntent);
		  }
	  }
	  // Saving starts only after the expanded broadcast, so listeners see EXPANDED before the
	  // status moves to SAVING and then to SAVED or ERROR_SAVING.
	  if (saveAfterExpanding == 0) 
	  {
		  return;
	  }
	  else
	  {
		  savePlaylist(expanded, filename);
	  }
      
    }
    else if (ACTION_SAVE.equals(action))
    {
        // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist localPlaylist = currentPlaylist;
        String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(localPlaylist, filename);    } 
  else if (ACTION_CANCEL.equals(action))
    {
      // cancellation is handled in onStartCommand
    }
    }
    }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
    // request the worker is already handling; super still queues the cancel intent, which
    // onHandleIntent ignores.
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf leads to onDestroy, which again cancels anything still running or pending.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
