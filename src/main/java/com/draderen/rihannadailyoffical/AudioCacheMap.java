/*
 * Holds the cache records for one cache file, writes them out as JSON and reads them back, and
 * picks local file names for new downloads. Getters fall back to a fresh empty record without
 * storing it, so reads never add entries; setters go through item(), which creates a record on
 * first write. setStatus is the only setter that notifies a listener. mergeFrom folds another map
 * into this one, and files it displaces are deleted asynchronously through FileDeleteTask, with
 * the result reported to deleteListener.
 */
package com.draderen.rihannadailyoffical;

import android.net.Uri;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, keyed by source URI. A ConcurrentHashMap, because
 * AudioCacheSaver and AudioCacheUpdater write it out on their worker threads while the service
 * changes it on the main thread. Saved as one JSON object: URI to path, downloaded, status and
 * progress.
 */
public class AudioCacheMap {
    /**
     * Told when a file that mergeFrom dropped has been deleted, or could not be.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Shared stand-in for "no map". Nobody should set listeners on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read into a local variable in setStatus, so a listener cleared between the check and the
     * call cannot cause a null dereference.
     */
    CacheManager.StatusListener statusListener;
    FileDeleteListener deleteListener;

    /**
     * getItem returns the stored object itself, so a caller that changes its public fields changes
     * the map.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String fromUri) {
        // A null URI counts as not contained instead of throwing, because ConcurrentHashMap
        // rejects null keys.
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * The stored record, or an empty one for a URI the map does not hold.
     */
    CacheItem getItem(String fromUri) {
        CacheItem item = (fromUri != null ? items.get(fromUri) : null);
        // The empty record is new on each call, so changes made to it never reach the map.
        return (item != null ? item : CacheItem.empty());
    }

    boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    void setDownloaded(String fromUri, boolean downloaded) {
        if (fromUri != null) {
            // For a URI the map does not yet hold, this adds a READY record with an empty path;
            // the other setters behave the same way.
            item(fromUri).downloaded = downloaded;
        }
    }

    String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    void setPath(String fromUri, String path) {
        if (fromUri != null) {
            item(fromUri).path = path;
        }
    }

    CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * Every call is reported to statusListener, even with an unchanged status, since callers
     * change other fields just before and rely on the report to mark the cache changed.
     */
    void setStatus(String fromUri, CacheItem.Status status) {
        if (fromUri == null) {
            return;
        }
        // The status is stored before the listener is called, so a listener that reads the map
        // sees the new value.
        item(fromUri).status = status;
        CacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    void setProgress(String fromUri, int progress) {
        if (fromUri != null) {
            item(fromUri).progress = progress;
        }
    }

    /**
     * Needs no Context: Android points java.io.tmpdir at the app's cache directory.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A name in getDirectory() taken from the URI's last segment, numbered when a file or another
     * record already uses it: "song.mp3", then "song-1.mp3".
     */
    String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Characters outside letters, digits, dot, underscore and hyphen become "_": "my song.mp3"
        // becomes "my_song.mp3".
        name = (name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        // An empty name or one starting with a dot gets an "audio" prefix: ".mp3" becomes
        // "audio.mp3", and "" becomes "audio".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        // The split is at the last dot, so "track.tar.gz" gives base "track.tar" and extension
        // ".gz"; a name without a dot has no extension.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");
        // The loop has no upper bound and ends at the first index whose path is neither on disk
        // nor held by a record.
        for (int i = 0; ; i++) {
            String path = new File(getDirectory(), base + (i > 0 ? "-" + i : "") + extension).getAbsolutePath();
            // Records are checked as well as the disk, so two downloads whose files do not exist
            // yet still get different paths.
            if (!new File(path).exists() && !isPathTaken(path)) {
                return path;
            }
        }
    }

    /**
     * Takes the other map's records. A downloaded record here is kept over one of the other's
     * without a file. Where both hold a file for one URI at different paths, the other's file
     * stays if it exists, and this map's file is deleted and reported through deleteListener.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String fromUri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(fromUri);
            // If this map has no record or one without a file, theirs replaces it. If both are
            // downloaded at the same path, theirs also replaces it. At different paths, mine is
            // kept when their file is missing; otherwise mine is deleted and theirs is taken.
            if (mine != null && mine.downloaded) {
                if (!theirs.downloaded) {
                    continue;
                }
                if (!mine.path.equals(theirs.path)) {
                    if (!new File(theirs.path).exists()) {
                        continue;
                    }
                    if (new File(mine.path).exists()) {
                        // The deletion runs asynchronously, and its outcome arrives later through
                        // deleteListener.
                        deleteFile(fromUri, mine.path);
                    }
                }
            }
            items.put(fromUri, theirs);
        }
    }

    /**
     * Written through AtomicFile, so a failed write leaves the previous file in place.
     */
    void save(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            JSONObject json = new JSONObject();
            // ConcurrentHashMap iterators are weakly consistent, so a save that runs while the
            // main thread changes records does not throw; it may or may not include those changes.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException | JSONException e) {
            atomicFile.failWrite(out);
            throw new IOException(e);
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file, IOException when it is not a
     * saved map. The map has no listeners.
     */
    static AudioCacheMap load(File file) throws IOException {
        // AtomicFile reads from its backup if an earlier write was interrupted, so the read sees
        // either the old content or the new.
        String text = new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8);
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String fromUri = keys.next();
                JSONObject object = json.getJSONObject(fromUri);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                cacheMap.items.put(fromUri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cacheMap;
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            // putIfAbsent makes sure that when another thread added a record in the meantime, both
            // threads use that one and neither write is lost.
            CacheItem previous = items.putIfAbsent(fromUri, item);
            if (previous != null) {
                item = previous;
            }
        }
        return item;
    }

    private boolean isPathTaken(String path) {
        // A linear scan over all records, repeated for each candidate name that generatePath
        // tries.
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    private void deleteFile(final String fromUri, final String path) {
        new FileDeleteTask(success -> {
            // The listener is read when the task reports, not when the deletion starts.
            FileDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(fromUri, path, success);
            }
        }).execute(path);
    }
}
