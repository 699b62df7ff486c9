/*
 * Holds a playlist's details and its ordered AudioItems, and carries two helpers that produce one.
 * PlaylistLoader round-trips a Playlist through a JSON object in a private file, with a timestamp
 * stored alongside it. PlaylistExpander assembles one from parallel arrays. Both keep a
 * LoaderState that callers poll, and when they end their work they never overwrite a cancel.
 */
package com.draderen.rihannadailyoffical;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and details, and its tracks in order. PlaylistLoader saves and loads
 * it as a JSON file in the app's private files; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    public String id;
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    /**
     * Starts empty so loaders and expanders can add tracks right after construction.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Saves a playlist, with the time of saving, to the app's private file of a given name, or
     * loads one back. The state is written by the thread doing the work and may be set to
     * CANCELLED from another thread; once CANCELLED it stays so.
     */
    public static class PlaylistLoader {
        /**
         * RUNNING while working and DONE or FAILED when finished; PENDING only before the first
         * load or save.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Volatile so a cancel written by another thread is seen by end.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The input for save and the output of a successful load; a failed load leaves the
         * previous value.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its saved time. Throws FileNotFoundException when there is no such
         * file and IOException when it can't be read; content that is not a saved playlist ends
         * FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            // A missing file's FileNotFoundException is an IOException too, so it also ends FAILED
            // before the rethrow.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, matching what save writes.
                text = bytes.toString(StandardCharsets.UTF_8.name());
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
            try {
                // A missing tracks or timestamp key, or a value of the wrong type, throws
                // JSONException. timestamp and playlist are then unchanged because they are
                // assigned only after all tracks parse.
                JSONObject json = new JSONObject(text);
                Playlist read = new Playlist(string(json, "id"), string(json, "title"));
                read.creator = string(json, "creator");
                read.info = string(json, "info");
                read.annotation = string(json, "annotation");
                read.image = string(json, "image");
                // tracks is required; an empty array gives a playlist with no tracks.
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    read.tracks.add(new AudioItem(string(item, "title"), string(item, "path"),
                            string(item, "description"), string(item, "type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
                end(LoaderState.DONE);
            } catch (JSONException e) {
                // Swallowed rather than rethrown, so callers learn of bad content only through
                // hasFailed.
                end(LoaderState.FAILED);
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist readPlaylist(Context context) {
            // Null until a load succeeds, unless the constructor that takes a playlist was used.
            return playlist;
        }

        /**
         * Writes the playlist and the current time to the app's private file of that name.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken when saving starts, and it becomes the timestamp a later load reads back.
                timestamp = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                // Requires a playlist, given either through the constructor or by an earlier load.
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("title", track.title).put("path", track.path)
                            .put("description", track.description).put("type", track.type));
                }
                // One JSON object per file. load needs timestamp and tracks, while the other keys
                // may be absent.
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("creator", playlist.creator).put("info", playlist.info)
                        .put("annotation", playlist.annotation).put("image", playlist.image)
                        .put("tracks", items);
                // openFileOutput in MODE_PRIVATE has already truncated the file. A failure midway
                // leaves truncated JSON, which a later load ends as FAILED.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                end(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                end(LoaderState.FAILED);
                // JSONException is wrapped so callers handle a single IOException type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * A cancel set from outside is kept rather than overwritten by the end of the work.
         */
        private void end(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        /**
         * A key left out, as JSONObject.put leaves out a null value, reads back as null.
         */
        private static String string(JSONObject json, String key) throws JSONException {
            // getString turns a non-string value such as 5 into "5".
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist with the given id, title and details whose tracks come from parallel
     * arrays of file locations, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        /**
         * Copied into the playlist by build, so they may be set at any time before it.
         */
        public String creator;
        public String info;
        public String annotation;
        public String image;
        private final String id;
        private final String title;
        /**
         * Kept across calls: each expand appends, so calling it twice with the same arrays lists
         * every track twice.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Reuses the loader's states; FAILED is never set here.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per file, stopping early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before expand keeps CANCELLED, and the loop below then adds nothing.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // All four arrays must be at least as long as files, or a shorter one throws
            // ArrayIndexOutOfBoundsException. For example, with three files and a cancel after the
            // second add, only two tracks are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * A new playlist with this expander's id, title, details and tracks. Callers check
         * isCancelled afterwards and discard the result of a cancelled expansion.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            // The tracks are copied into the new list, so later expand calls do not change a
            // playlist already built.
            playlist.tracks.addAll(tracks);
            // A partial playlist is still returned when cancelled; only the state tells the two
            // cases apart.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
