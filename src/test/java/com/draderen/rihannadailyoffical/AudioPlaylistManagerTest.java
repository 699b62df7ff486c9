package com.draderen.rihannadailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaylistManagerTest {
    private static final String PREFIX = "com.example.rihannadailyoffical.Audio472459.PlaylistManager.";
    private static final String EXTRA = "com.example.rihannadailyoffical.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioPlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandSavesAndLoadGivesTheBundledTracksBack() throws Exception {
        Playlist playlist = new Playlist(app.getString(R.string.playlist_id), app.getString(R.string.playlist_title));
        playlist.creator = "creator";
        playlist.image = "image.png";
        AudioPlaylistManager.setCurrentPlaylist(playlist);
        start(new Intent(PREFIX + "action.EXPAND", null, app, AudioPlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        AudioPlaylistManager.setCurrentPlaylist(null);
        start(AudioPlaylistManager.createLoadIntent(app, "playlist.json"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions());
        assertEquals(PlaylistStatus.FRESH, AudioPlaylistManager.readStatus(app));
        Playlist loaded = AudioPlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(playlist.id, playlist.title, "creator", "image.png"),
                Arrays.asList(loaded.id, loaded.title, loaded.creator, loaded.image));
        assertNull(loaded.info);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
        assertEquals(3, loaded.tracks.size());
        for (int i = 0; i < 3; i++) {
            AudioItem track = loaded.tracks.get(i);
            assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], types[i]),
                    Arrays.asList(track.path, track.title, track.description, track.type));
        }
    }

    @Test
    public void loadOfAMissingOrForeignFileIsNotLoaded() throws Exception {
        start(AudioPlaylistManager.createLoadIntent(app, "missing.json"));
        try (OutputStream out = app.openFileOutput("foreign.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start(AudioPlaylistManager.createLoadIntent(app, "foreign.json"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A failed read leaves the status the LOAD set.
        assertEquals("LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertNull(AudioPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadOlderThanTheMaxAgeIsStale() throws Exception {
        save("playlist.json");
        Intent load = new Intent(PREFIX + "action.LOAD", null, app, AudioPlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "playlist.json");
        // Without the extra the max age is one day.
        start(load);
        Thread.sleep(20);
        start(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() throws Exception {
        start(new Intent(PREFIX + "action.EXPAND", null, app, AudioPlaylistManager.class));

        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, AudioPlaylistManager.readStatus(app));
    }

    @Test
    public void cancelEndsTheQueuedLoadCancelled() throws Exception {
        save("playlist.json");
        AudioPlaylistManager.setCurrentPlaylist(null);
        ServiceController<AudioPlaylistManager> controller = Robolectric.buildService(AudioPlaylistManager.class).create();
        controller.withIntent(new Intent(PREFIX + "action.CANCEL", null, app, AudioPlaylistManager.class)).startCommand(0, 1);
        controller.withIntent(AudioPlaylistManager.createLoadIntent(app, "playlist.json")).startCommand(0, 2);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR"), actions());
        assertEquals("CANCELLED_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertNull(AudioPlaylistManager.getCurrentPlaylist());
    }

    /** SAVEs a one-track current playlist to the file. */
    private void save(String filename) throws Exception {
        Playlist playlist = new Playlist("id", "title");
        playlist.tracks.add(new AudioItem("title", "http://localhost:8000/a.mp3", "description", "audio/mpeg"));
        AudioPlaylistManager.setCurrentPlaylist(playlist);
        start(new Intent(PREFIX + "action.SAVE", null, app, AudioPlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename));
    }

    private void start(Intent intent) throws Exception {
        app.startService(intent);
        services.run();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return actions;
    }
}
