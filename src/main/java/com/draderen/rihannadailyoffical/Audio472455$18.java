/*
 * Runnable that does what the DialogCallback in Audio472455$17 does when no TrackInfo arrives. It
 * closes dialog 3, takes title and path from the item, empties artist, album, genre and comment,
 * applies and refreshes the track, then shows dialog 2.
 */
package com.draderen.rihannadailyoffical;

final class Audio472455$18 implements Runnable {
    final /* synthetic */ Audio472459 audio;
    final /* synthetic */ AudioItem item;

    Audio472455$18(final Audio472459 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472459.clearPendingState(this.audio);
        this.audio.trackTitle = this.item.title;
        final String empty = "";
        this.audio.trackGenre = empty;
        this.audio.trackAlbum = empty;
        this.audio.trackArtist = empty;
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        Audio472459.applyPendingTrack(this.audio);
        this.audio.showTrackInfo = true;
        Audio472459.refreshTrackView(this.audio);
        this.audio.showDialog(2);
    }
}
