/*
 * Tests the playlist service through started intents: EXPAND fills the current playlist's tracks
 * from resource arrays, SAVE writes it to a private file, LOAD reads it back, and CANCEL ends
 * queued work. Each test delivers intents through StartedServices, then compares the ordered
 * broadcast names from actions(), the STATUS extra they carry, and the status the service stores.
 * The current playlist is static, so listen clears it before each test. playerPlaylist reads the
 * player's static field by reflection to see what the service handed on, and the last test repeats
 * the checks on the other copies of the service class.
 */
package com.draderen.rihannadailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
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
    /**
     * Actions and broadcasts share this prefix, while extras use the shorter EXTRA prefix, which
     * lacks the class segment.
     */
    private static final String PREFIX = "com.example.rihannadailyoffical.Audio472459.PlaylistManager.";
    private static final String EXTRA = "com.example.rihannadailyoffical.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created for each test instance, so every test starts with no running services and start ids
     * from 1.
     */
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
        // These five broadcasts are the only ones recorded, in arrival order.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The static current playlist survives between tests, so it is cleared before each one.
        AudioPlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandSavesAndLoadGivesTheBundledTracksBack() throws Exception {
        Playlist playlist = new Playlist(app.getString(R.string.playlist_id), app.getString(R.string.playlist_title));
        // creator and image are set so the save-and-load round trip can be checked on them.
        playlist.creator = "creator";
        playlist.image = "image.png";
        AudioPlaylistManager.setCurrentPlaylist(playlist);
        // EXPAND gets one resource array id per track field, plus a filename and
        // SAVE_AFTER_EXPANDING, so a single delivery both expands and saves, giving EXPANDED and
        // then SAVED.
        start(new Intent(PREFIX + "action.EXPAND", null, app, AudioPlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // assertSame shows that the player receives the expanded playlist object itself, not an
        // equal one.
        assertSame(AudioPlaylistManager.getCurrentPlaylist(), playerPlaylist());
        // Clearing the current playlist makes sure that what LOAD produces comes from the file,
        // not from memory.
        AudioPlaylistManager.setCurrentPlaylist(null);
        start(AudioPlaylistManager.createLoadIntent(app, "playlist.json"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions());
        // The stored status reads FRESH after loading a file that was just written.
        assertEquals(PlaylistStatus.FRESH, AudioPlaylistManager.readStatus(app));
        Playlist loaded = AudioPlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(playlist.id, playlist.title, "creator", "image.png"),
                Arrays.asList(loaded.id, loaded.title, loaded.creator, loaded.image));
        // info was never set and stays null through the round trip.
        assertNull(loaded.info);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
        assertEquals(3, loaded.tracks.size());
        // Track i takes the i-th entry of each array; for example, track 0 has files[0] as its
        // path and types[0] as its type, for the three tracks expected here.
        for (int i = 0; i < 3; i++) {
            AudioItem track = loaded.tracks.get(i);
            assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], types[i]),
                    Arrays.asList(track.path, track.title, track.description, track.type));
        }
    }

    @Test
    public void loadOfAMissingOrForeignFileIsNotLoaded() throws Exception {
        // Loading a file that does not exist broadcasts PLAYLIST_NOT_LOADED with STATUS NOT_FOUND.
        start(AudioPlaylistManager.createLoadIntent(app, "missing.json"));
        // A private file whose content is not a playlist makes the second load fail with
        // ERROR_LOADING, still broadcast as PLAYLIST_NOT_LOADED.
        try (OutputStream out = app.openFileOutput("foreign.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start(AudioPlaylistManager.createLoadIntent(app, "foreign.json"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), actions());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        // Neither failed load sets a current playlist.
        assertNull(AudioPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadOlderThanTheMaxAgeIsStale() throws Exception {
        // save leaves a PLAYLIST_SAVED broadcast first, so the two load results are the second and
        // third entries.
        save("playlist.json");
        Intent load = new Intent(PREFIX + "action.LOAD", null, app, AudioPlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "playlist.json");
        // Without the extra the max age is one day.
        start(load);
        // After 20 ms the file is older than the 5 ms max age, so the same load now ends
        // NOT_LOADED with STALE. putExtra changes the same intent, which keeps its filename.
        Thread.sleep(20);
        start(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() throws Exception {
        // listen cleared the current playlist, so EXPAND broadcasts ERROR, and ERROR_EXPANDING is
        // both sent as the STATUS extra and stored.
        start(new Intent(PREFIX + "action.EXPAND", null, app, AudioPlaylistManager.class));

        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, AudioPlaylistManager.readStatus(app));
    }

    @Test
    public void cancelEndsTheQueuedLoadCancelled() throws Exception {
        save("playlist.json");
        // The saved playlist stays current, and the final assertSame shows that neither the
        // cancelled load nor the cancelled expand replaced it.
        Playlist saved = AudioPlaylistManager.getCurrentPlaylist();
        // A controller built directly, outside StartedServices, lets all three start commands be
        // queued before any worker runs.
        ServiceController<AudioPlaylistManager> controller = Robolectric.buildService(AudioPlaylistManager.class).create();
        // CANCEL goes first with start id 1, then LOAD and EXPAND with ids 2 and 3; the test
        // expects both of the later jobs to end cancelled.
        controller.withIntent(new Intent(PREFIX + "action.CANCEL", null, app, AudioPlaylistManager.class)).startCommand(0, 1);
        controller.withIntent(AudioPlaylistManager.createLoadIntent(app, "playlist.json")).startCommand(0, 2);
        controller.withIntent(new Intent(PREFIX + "action.EXPAND", null, app, AudioPlaylistManager.class)).startCommand(0, 3);
        // Live background loopers are idled first so the queued work runs, then the main looper
        // delivers the broadcasts, in the same steps as StartedServices' private idle.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Both cancelled jobs broadcast ERROR, with CANCELLED_LOADING and CANCELLED_EXPANDING in
        // order, and the stored status is the last of them.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), actions());
        assertEquals("CANCELLED_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, AudioPlaylistManager.readStatus(app));
        assertSame(saved, AudioPlaylistManager.getCurrentPlaylist());
    }

    /**
     * The other copies of the playlist service, named by vendor and number in their strings: a file
     * that is no playlist ends their LOAD in ERROR_LOADING, and EXPAND hands the player the expanded
     * playlist.
     */
    @Test
    public void copiesEndAFailedLoadInErrorAndHandOnTheExpandedPlaylist() throws Exception {
        // A single file that is not a playlist serves the LOAD of every copy.
        try (OutputStream out = app.openFileOutput("foreign.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Each copy keeps its own static current playlist, set here so its EXPAND has one to fill;
        // one copy names its setter setPlaylist.
        Audio471013_PlaylistManager.setPlaylist(new Playlist("id", "title"));
        Audio472452_PlaylistManager.setCurrentPlaylist(new Playlist("id", "title"));
        Audio472455_PlaylistManager.setCurrentPlaylist(new Playlist("id", "title"));
        Audio472457_PlaylistManager.setCurrentPlaylist(new Playlist("id", "title"));
        Audio472461_PlaylistManager.setCurrentPlaylist(new Playlist("id", "title"));
        // Each row holds a copy's class and the two string segments that build its action and
        // extra prefixes.
        Object[][] copies = {
            {Audio471013_PlaylistManager.class, "samplestudio", "471013"},
            {Audio472452_PlaylistManager.class, "draderen", "472452"},
            {Audio472455_PlaylistManager.class, "examplevendor", "472455"},
            {Audio472457_PlaylistManager.class, "appstudio", "472457"},
            {Audio472461_PlaylistManager.class, "exampledev", "472461"},
        };
        for (Object[] copy : copies) {
            Class<?> cls = (Class<?>) copy[0];
            // The second and third row values slot into the same pattern to form each copy's
            // service and extra prefixes.
            String service = "com." + copy[1] + ".rihannadailyoffical.Audio" + copy[2] + ".PlaylistManager";
            String extra = "com." + copy[1] + ".rihannadailyoffical.PlaylistManager.extra.";
            start(new Intent(service + ".action.LOAD", null, app, cls).putExtra(extra + "FILENAME", "foreign.json"));
            // The receiver listens only for the main service's broadcasts, so each copy is checked
            // through the STATUS key in shared preferences named by its service prefix.
            assertEquals(cls.getName(), "ERROR_LOADING", app.getSharedPreferences(service, 0).getString("STATUS", null));

            // EXPAND without a filename or save flag only fills the tracks and hands the playlist
            // to the player, whose field then holds three tracks.
            start(new Intent(service + ".action.EXPAND", null, app, cls)
                    .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
            // The class name is passed as the assertion message, so a failure shows which copy
            // failed.
            assertEquals(cls.getName(), 3, playerPlaylist().tracks.size());
        }
    }

    /** The playlist AudioService was last handed. */
    private static Playlist playerPlaylist() throws Exception {
        // The field is read with a null target, so it is static; setAccessible lets the test read
        // it whatever its access.
        Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return (Playlist) playlist.get(null);
    }

    /** SAVEs a one-track current playlist to the file. */
    private void save(String filename) throws Exception {
        Playlist playlist = new Playlist("id", "title");
        // The one track is built from a title, a URI, a description and a MIME type, in that
        // argument order.
        playlist.tracks.add(new AudioItem("title", "http://localhost:8000/a.mp3", "description", "audio/mpeg"));
        AudioPlaylistManager.setCurrentPlaylist(playlist);
        start(new Intent(PREFIX + "action.SAVE", null, app, AudioPlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename));
    }

    private void start(Intent intent) throws Exception {
        // startService only records the intent; services.run delivers it and idles the loopers so
        // the broadcasts arrive.
        app.startService(intent);
        services.run();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Each action without the prefix and "broadcast.", for example PLAYLIST_SAVED.
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return actions;
    }
}
