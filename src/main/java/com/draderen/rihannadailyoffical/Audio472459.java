/*
 * Lists the playlist's tracks with each one's cache status, and lets the user play, download,
 * delete or inspect a track. onCreate registers local receivers for playlist and cache broadcasts,
 * starts and binds AudioCacheService, and then asks AudioPlaylistManager to load the saved
 * playlist. The bound CacheManager is shared state: it stays null until onServiceConnected, so the
 * row rendering, the info read and the cancel action check it first. Playlist broadcasts refill
 * the adapter, while cache broadcasts only redraw the rows. Track tags are read on a background
 * thread, and the result goes back to the main thread through helper tasks that call the static
 * methods at the end of the class.
 */
package com.draderen.rihannadailyoffical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * The launcher screen: the playlist's header image over its tracks, each row with its cache
 * status. A tap plays a track through AudioService; a long press offers Info, Download, Delete and
 * Cancel download. Dialog 2 shows a track's info, dialog 3 the progress of reading it.
 */
public class Audio472459 extends Activity {
    /**
     * The playlist is loaded from this name and, once expanded, saved under it too, so both the
     * load intent and the expand intent must use it.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Made the service's current cache file as soon as the binding connects.
     */
    static final String CACHE_FILENAME = "audio_cache";
    /**
     * Context menu item ids; onContextItemSelected switches on them, so they must stay distinct.
     */
    static final int MENU_INFO = 1, MENU_DOWNLOAD = 2, MENU_DELETE = 3, MENU_CANCEL_DOWNLOAD = 4;

    String resolveError;
    /**
     * Read by trackText, in this order, as the arguments of the track_info_text format.
     */
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
    /**
     * True while dialog 2 shows a track's info.
     */
    boolean showTrackInfo;

    /**
     * Null before the binding connects and again after a disconnect.
     */
    CacheManager cacheManager;
    /**
     * The track whose info is being read, null when none is.
     */
    private AudioItem pendingItem;
    /**
     * Kept so that applyPendingTrack can change the message of the dialog after it has been
     * created.
     */
    private AlertDialog trackDialog;
    private ArrayAdapter<AudioItem> adapter;
    private LocalBroadcastManager broadcaster;

    /**
     * Connects the activity to AudioCacheService. On connection it selects the cache file and
     * redraws the rows, whose status column stayed blank while there was no manager.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            @SuppressWarnings("unchecked")
            LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service;
            cacheManager = binder.getService();
            // The file is selected before the refresh, so the rows are redrawn against that file's
            // records.
            cacheManager.setCurrentFile(CACHE_FILENAME);
            refreshTrackView(Audio472459.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheManager = null;
        }
    };

    /**
     * NOT_LOADED expands the bundled playlist into a new current playlist and saves it; LOADED and
     * EXPANDED list the current playlist's tracks.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Must be the same prefix that the filter built in onCreate uses, or none of these
            // actions would match.
            String prefix = AudioPlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // A fresh playlist from the resource id and title is made current, then filled
                // from the bundled resource arrays. The expand request asks for a save under
                // PLAYLIST_FILENAME, the same name the load intent in onCreate reads.
                AudioPlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                Intent expand = new Intent(prefix + "action.EXPAND", null, Audio472459.this, AudioPlaylistManager.class);
                expand.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
                expand.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                expand.putExtra("com.example.rihannadailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if (AudioPlaylistManager.getCurrentPlaylist() != null) {
                // Clearing first replaces the whole list, so a second LOADED or EXPANDED broadcast
                // does not duplicate rows.
                adapter.clear();
                adapter.addAll(AudioPlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast only redraws, because getView looks up each row's status
            // afresh.
            refreshTrackView(Audio472459.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);

        // text1 is the adapter's field id, but getView overwrites it with the title and fills
        // text2 with the cache status.
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                AudioItem item = getItem(position);
                // With no bound manager or no status, text2 is empty; a record with status
                // DOWNLOADING shows "DOWNLOADING".
                CacheItem cacheItem = cacheManager != null ? cacheManager.getCacheItem(item.path) : null;
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(cacheItem != null && cacheItem.status != null ? cacheItem.status.name() : "");
                return row;
            }
        };
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            AudioItem item = adapter.getItem(position);
            // Each tap gets a new resolver, and cacheManager is passed as it stands, which is null
            // before binding.
            new ItemResolver(this, cacheManager).resolve(item, new Audio472459ItemListener(this, item));
        });
        // Long presses on the rows open the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        broadcaster = LocalBroadcastManager.getInstance(this);
        String prefix = AudioPlaylistManager.getActionPrefix();
        IntentFilter playlistFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        // Each filter needs CATEGORY_DEFAULT, because the senders add that category and a filter
        // matches only intents whose categories it lists.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(cacheReceiver, cacheFilter);

        // The START intent makes the service a started one, not only bound, so it outlives the
        // unbind in onDestroy and can still take SAVE_CACHE there.
        startService(new Intent("com.example.audioapp.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The load request is sent only after both receivers are registered, so its LOADED or
        // NOT_LOADED answer cannot be missed.
        startService(AudioPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // The receivers are removed first, so broadcasts that arrive during teardown no longer
        // touch the adapter.
        broadcaster.unregisterReceiver(playlistReceiver);
        broadcaster.unregisterReceiver(cacheReceiver);
        unbindService(connection);
        Intent save = new Intent("com.example.audioapp.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
        // Asks the cache service to write only when its records changed since the last save.
        save.putExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", true);
        startService(save);
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // All four items are offered for every row, whatever its cache status.
        menu.add(0, MENU_INFO, 0, R.string.menu_info);
        menu.add(0, MENU_DOWNLOAD, 0, R.string.menu_download);
        menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
        menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.menu_cancel_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu info is an AdapterContextMenuInfo because the menu was registered on the
        // ListView; its position selects the track.
        AudioItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
        case MENU_INFO:
            readTrackInfo(item);
            return true;
        case MENU_DOWNLOAD:
        case MENU_DELETE:
            // Download and delete share one path that differs only in the action suffix:
            // MENU_DELETE builds "...action.DELETE", with the track's path as FROM_URI.
            String action = menuItem.getItemId() == MENU_DOWNLOAD ? "DOWNLOAD" : "DELETE";
            Intent intent = new Intent("com.example.audioapp.AudioCache.action." + action, null, this, AudioCacheService.class);
            intent.putExtra("com.example.audioapp.extra.FROM_URI", item.path);
            startService(intent);
            return true;
        case MENU_CANCEL_DOWNLOAD:
            // Before the binding connects a cancel does nothing, yet the selection still counts as
            // handled.
            if (cacheManager != null) {
                cacheManager.cancelDownload(item.path);
            }
            return true;
        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Shows dialog 3 and reads the tags of the track's cached file on another thread. The outcome
     * runs on the main thread: Audio472459DialogCallback with the tags (null when the file has
     * none), Audio472459RefreshTask when there is no local file, Audio472459ErrorTask when the read
     * fails.
     */
    private void readTrackInfo(AudioItem item) {
        // Set before showDialog(3), because onCreateDialog reads it for the progress message.
        pendingItem = item;
        showDialog(3);
        // Worked out on the main thread before the thread starts. Only a file that the manager
        // reports as present is used; otherwise path is null.
        String path = cacheManager != null && cacheManager.hasFile(item.path) ? cacheManager.getCachePath(item.path) : null;
        new Thread(() -> {
            Runnable result;
            // With no cached path, or a path whose file has gone, there is nothing to read, so the
            // refresh task runs instead.
            if (path == null || !new File(path).exists()) {
                result = new Audio472459RefreshTask(this, item);
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // Null only when all three tags are missing. Otherwise the missing tags become
                    // "": an artist "X" with no album or genre gives TrackInfo("X", "", "").
                    TrackInfo info = artist == null && album == null && genre == null ? null
                            : new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre));
                    result = () -> new Audio472459DialogCallback(this, item).onResult(info);
                } catch (RuntimeException e) {
                    result = new Audio472459ErrorTask(this);
                } finally {
                    try {
                        // The finally block frees the retriever whether the read succeeded or
                        // failed.
                        retriever.release();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Every outcome is posted to the main thread, because each one touches dialogs or
            // views.
            runOnUiThread(result);
        }).start();
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is built from the track fields only when the dialog is first created;
            // later tracks reach it through applyPendingTrack.
            trackDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Closing the dialog in any way clears showTrackInfo.
            trackDialog.setOnDismissListener(dialog -> showTrackInfo = false);
            return trackDialog;
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            // Indeterminate, since reading tags reports no progress figure.
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info, pendingItem != null ? pendingItem.title : ""));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private String trackText() {
        // The argument order must match the placeholders in track_info_text.
        return getString(R.string.track_info_text, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }

    /**
     * Handed each resolved track by Audio472459ItemListener: AudioService plays where it resolved
     * to.
     */
    static void onItemResolved(Audio472459 a, AudioItem item, ResolvedItem resolved) {
        // Only resolved.path reaches the player; the item's own path is not sent.
        Intent intent = new Intent("com.example.audioapp.AudioService.action.PLAY", null, a, AudioService.class);
        intent.putExtra("com.example.audioapp.extra.PATH", resolved.path);
        a.startService(intent);
    }

    static void clearPendingState(Audio472459 a) {
        // Clearing it marks that no info read is in progress.
        a.pendingItem = null;
    }

    /**
     * Dialog 2 is created once and then reused, so a new track's fields are put into it here.
     */
    static void applyPendingTrack(Audio472459 a) {
        if (a.trackDialog != null) {
            a.trackDialog.setMessage(a.trackText());
        }
    }

    static void refreshTrackView(Audio472459 a) {
        // Only redraws; each row fetches its status again in getView.
        a.adapter.notifyDataSetChanged();
    }
}
