/*
 * A plain holder for one playlist track, filled by the constructor; its public fields can be
 * changed, and path is what the activity uses as the cache key and for playback.
 */
package com.draderen.rihannadailyoffical;

/**
 * One track of a playlist: its title, its location (a remote URI or a local file path), and the
 * description and track type the playlist stores with it.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
