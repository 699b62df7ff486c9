/*
 * Launches the app's launcher activity under Robolectric with native graphics. AudioCacheService
 * is bound first through StartedServices, so the screen finds it, and setup waits until the track
 * list holds every bundled file. Each test taps a track, opens the Info menu or records a cached
 * file, then pumps services and the main looper until the screen reacts. ShadowMediaPlayer and
 * ShadowMediaMetadataRetriever are primed per data source, and the tests check the player's
 * source, the text of the reused info dialog and the toast shown when a read fails.
 */
package com.draderen.rihannadailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The launcher screen started from the manifest, with the services it starts run as Android would.
 * The start test doubles as the README's start command: it writes the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio472459Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests call run or runUntil on it after each action, so the work the screen started finishes
     * before asserting.
     */
    private final StartedServices services = new StartedServices();
    private AudioCacheService cacheService;
    private Audio472459 screen;
    private String[] files;

    @Before
    public void launch() throws Exception {
        // The bundled playlist's locations; their count is how setup knows loading has finished.
        files = app.getResources().getStringArray(R.array.playlist_files);
        cacheService = services.bind(AudioCacheService.class);
        // Taken from the manifest's launcher entry, so the test follows whatever activity the
        // manifest marks; asSubclass throws unless it is an Audio472459.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Audio472459.class), launcher).setup().get();
        // The list fills only after the work started by launching has run, so setup pumps until
        // every file is listed.
        services.runUntil(() -> screen.<ListView>findViewById(R.id.tracks).getCount() == files.length);
    }

    @Test
    public void startListsTheBundledTracksUnderTheHeader() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        ListView list = screen.findViewById(R.id.tracks);
        // Gives posted layout work 100 ms, so the list has child views to read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        // Launching saves the playlist to the private file.
        assertTrue(new File(app.getFilesDir(), Audio472459.PLAYLIST_FILENAME).exists());
        assertEquals(cacheService, screen.cacheManager);
        View header = screen.findViewById(R.id.header);
        assertTrue(header.getHeight() > 0);
        // The header keeps a 160:60 ratio within one pixel; for example, 320 wide gives 120 high.
        assertEquals(header.getWidth() * 60 / 160, header.getHeight(), 1);

        // Draws the whole decor view into a bitmap, which is written under the working directory's
        // target folder.
        View window = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/start.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void tapPlaysTheCachedFileOrTheLocation() throws Exception {
        // Track 0 gets a cached file and track 1 does not, so one tap should open the file and the
        // other the location.
        String local = cachedFile(files[0]);
        MediaPlayer[] player = new MediaPlayer[1];
        // Keeps the newest player created, so each assertion reads the source given by the latest
        // tap.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // Each data source the player may be given is registered with a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[1]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView list = screen.findViewById(R.id.tracks);

        list.performItemClick(null, 0, 0);
        services.run();
        assertEquals(DataSource.toDataSource(local), shadowOf(player[0]).getDataSource());

        list.performItemClick(null, 1, 1);
        services.run();
        assertEquals(DataSource.toDataSource(files[1]), shadowOf(player[0]).getDataSource());
    }

    @Test
    public void emptyLocationSetsResolveError() {
        // An empty path takes the -3 branch before any cache or network check.
        AudioItem item = new AudioItem("No location", "", "", "");
        // resolve runs synchronously, so resolveError is already set when the next line reads it.
        new ItemResolver(screen, screen.cacheManager).resolve(item, new Audio472459ItemListener(screen, item));
        assertEquals(app.getString(R.string.track_has_no_location), screen.resolveError);
    }

    @Test
    public void infoShowsTheTagsOrTitleAndPathInDialog2() throws Exception {
        String local = cachedFile(files[0]);
        // Tags exist only for the cached file; track 1 has no file, so its tag fields come out
        // empty.
        ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(local, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");

        // Track 1 shows its location as the path and an empty artist.
        String noFile = info(1);
        assertTrue(noFile, noFile.contains("Path: " + files[1]));
        assertTrue(noFile, noFile.contains("Artist: \n"));
        ShadowDialog.getLatestDialog().dismiss();

        // Dialog 2 is reused: the second track's fields replace the first's.
        String tags = info(0);
        // Album is empty because only artist and genre were registered.
        assertTrue(tags, tags.contains("Artist: An Artist\nAlbum: \nGenre: Pop"));
        assertTrue(tags, tags.contains("Path: " + files[0]));
    }

    @Test
    public void failingReadShowsToast() throws Exception {
        String local = cachedFile(files[0]);
        // Makes the tag read throw for the cached file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(local), new IllegalArgumentException("unreadable"));
        select(Audio472459.MENU_INFO, 0);
        services.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No dialog with ID 3 was created when the read failed.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** Records a downloaded file for the location, as a finished download leaves it. */
    private String cachedFile(String location) throws Exception {
        // An empty file is enough, since the resolver only checks that the cached path exists.
        File file = new File(app.getCacheDir(), "track.mp3");
        new FileOutputStream(file).close();
        cacheService.cache.setPath(location, file.getPath());
        cacheService.setCacheFlag(location, true);
        return file.getPath();
    }

    /** Chooses Info on a track and gives the text dialog 2 then shows. */
    private String info(int position) throws Exception {
        select(Audio472459.MENU_INFO, position);
        // Waits on the screen's showTrackInfo flag before reading the latest dialog.
        services.runUntil(() -> screen.showTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The info text comes from dialog 2, and no dialog with ID 3 may exist.
        assertNull(shadowOf(screen).getDialogById(3));
        TextView message = dialog.findViewById(android.R.id.message);
        assertNotNull(message);
        return message.getText().toString();
    }

    private void select(int menuId, int position) {
        // RoboMenuItem gives no menu info, so getMenuInfo is overridden to hand back the list
        // position as an AdapterContextMenuInfo.
        screen.onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }
}
