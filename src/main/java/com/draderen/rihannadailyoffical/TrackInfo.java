/*
 * Immutable holder for a track's artist, album and genre, handed to the dialog through
 * DialogCallback.
 */
package com.draderen.rihannadailyoffical;

/**
 * The tags of a track's file that the info dialog shows.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
