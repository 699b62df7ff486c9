/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist's tracks from
 * string-array resources, and SAVE writes the current playlist to a file. Each outcome goes out as
 * a local broadcast, and each status change is committed to private shared preferences so other
 * components can poll it through readStatus. The last playlist that loaded or expanded
 * successfully sits in a static field that EXPAND and SAVE read. A CANCEL intent is handled in
 * onStartCommand on the main thread, which marks the loader and expander cancelled for the worker
 * to notice.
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

public class Audio472452_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is replaced only after a successful load or
     * expand; an EXPAND or SAVE before any playlist is set finds null and reports an error.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value given to setStatus. broadcastError and PLAYLIST_NOT_LOADED
     * read it for the STATUS extra, and onDestroy checks it.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent in onStartCommand. LOAD checks it after loading, and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                final long longExtra = intent.getLongExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (stringExtra != null && !"".equals(stringExtra)) {
                    final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
                    if (!this.cancelled) {
                        // The loader's state may have been set to cancelled by onStartCommand or
                        // onDestroy during the load; the expander check uses whatever expander an
                        // earlier EXPAND in this instance left behind.
                        if ((this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                            if (playlist != null) {
                                if (playlist != null) {
                                    final Intent intent2 = new Intent();
                                    intent2.setAction("com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    intent2.addCategory("android.intent.category.DEFAULT");
                                    // Only this success path replaces the shared playlist, so a
                                    // stale, missing or failed load leaves the previous one in
                                    // place for EXPAND and SAVE.
                                    Audio472452_PlaylistManager.lastPlaylist = playlist;
                                    intent2.putExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.FILENAME", stringExtra);
                                    intent2.putExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                    this.broadcaster.sendBroadcast(intent2);
                                }
                                return;
                            }
                            // The load finished uncancelled but produced nothing. STATUS carries
                            // the reason set in loadPlaylist.
                            final Intent intent3 = new Intent();
                            intent3.setAction("com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            intent3.putExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.STATUS", this.status.name());
                            intent3.putExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.FILENAME", stringExtra);
                            this.broadcaster.sendBroadcast(intent3);
                        } else {
                            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                            this.broadcastError(stringExtra, null);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(stringExtra, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                }
            } else if ("com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent; the four arrays
                    // below are read by these ids.
                    final int filesResId = intent.getIntExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.FILENAME");
                    Playlist expandPlaylist;
                    // Saving afterwards needs SAVE_AFTER_EXPANDING true and a filename other than
                    // the empty string; a null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Cancel is checked here only once, before the work; a cancel that arrives
                    // during expand is seen afterwards through the expander's own state.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        expandPlaylist = null;
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander replaces any earlier one in the field, so a CANCEL
                            // from onStartCommand cancels this run.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // Only the tracks come from resources. The creator, info,
                                // annotation and image are carried over from the current playlist.
                                expander.creator = currentPlaylist.creator;
                                expander.info = currentPlaylist.info;
                                expander.annotation = currentPlaylist.annotation;
                                expander.image = currentPlaylist.image;
                                expandPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandPlaylist = null;
                            }
                        } else {
                            expandPlaylist = null;
                        }
                    } else {
                        expandPlaylist = null;
                    }
                    // A cancel wins over a built playlist: the result is dropped and the shared
                    // playlist is left as it was.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandPlaylist);
                        if (expandPlaylist != null) {
                            final Intent intent4 = new Intent();
                            intent4.setAction("com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist becomes current before any save, so a later
                            // SAVE intent writes it as well.
                            Audio472452_PlaylistManager.lastPlaylist = expandPlaylist;
                            intent4.putExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", expandPlaylist.id);
                            this.broadcaster.sendBroadcast(intent4);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners hear of the
                        // expansion before status moves on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandPlaylist, stringExtra2);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A missing FILENAME extra or no current playlist makes savePlaylist report
                // ERROR_SAVING.
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.FILENAME"));
            } else {
                "com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Returns the playlist only when the load finished uncancelled and without failure and the
     * file is within the allowed age; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Each load gets a new loader in the shared field, so onStartCommand and onDestroy can
        // cancel it while load runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            playlist = null;
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward its age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load returns null and leaves the status as it was; a failed one sets
                // ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Stale when older than the allowed age or dated in the future
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A maxAgeMillis of 0 or less skips the age test. With a one-day limit of
                    // 86,400,000, an age of 3,600,000 gives FRESH, an age of 90,000,000 gives
                    // STALE, and a timestamp 5,000 ahead of the clock gives an age of -5,000 and
                    // STALE.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // The playlist is handed over here, before the caller checks the cancel
                        // flags, so AudioService can receive it even when the LOAD is then
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
                // A failed load skipped the branch above, so playlist is still null here.
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING and writes nothing.
     * Otherwise status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The saving loader takes the shared loader field, so a CANCEL can mark it, while
            // onDestroy leaves it alone as long as status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Callers set the status first, because the STATUS extra is read from the field here; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored STATUS value in step; the preference file name matches the
     * one readStatus opens.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus sees the new value
        // once this returns.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.draderen.rihannadailyoffical.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * A MAX_AGE of 0 turns off the age test, so any file that loads without failure is treated as
     * FRESH.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.action.LOAD", null, context, Audio472452_PlaylistManager.class);
        intent.putExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.draderen.rihannadailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return Audio472452_PlaylistManager.lastPlaylist;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE act on, without sending a broadcast.
     */
    static void setCurrentPlaylist(final Playlist lastPlaylist) {
        Audio472452_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored text goes through valueOf, so it
     * must match a PlaylistStatus constant name exactly.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.draderen.rihannadailyoffical.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Prefix shared by the action and broadcast strings here; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before delivering any intent, so broadcaster is set before
        // onHandleIntent uses it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING; otherwise a pending or running loader is
        // marked cancelled, and the expander below is cancelled the same way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the job it cancels.
        if (intent != null && "com.draderen.rihannadailyoffical.Audio472452.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, whose onDestroy then runs the cancellation checks again.
            this.stopSelf();
        }
        // The CANCEL intent is still passed to super and queued for onHandleIntent like any other
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }

}
