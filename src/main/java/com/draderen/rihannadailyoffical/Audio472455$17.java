/*
 * Dialog callback that closes dialog 3, fills the Audio472459 track fields from the item and the
 * returned TrackInfo, and then shows dialog 2. A null TrackInfo leaves artist, album and genre
 * empty. The comment is cleared and the path is copied from the item before applyPendingTrack and
 * refreshTrackView run, so both see the full set of fields.
 */
package com.draderen.rihannadailyoffical;

final class Audio472455$17 implements DialogCallback {
    final /* synthetic */ Audio472459 audio;
    final /* synthetic */ AudioItem item;

    Audio472455$17(final Audio472459 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio472459.clearPendingState(this.audio);
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackGenre = trackInfo.genre;
        }
        else {
            final Audio472459 audio = this.audio;
            final String empty = "";
            this.audio.trackGenre = empty;
            audio.trackAlbum = empty;
            this.audio.trackArtist = empty;
        }
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        Audio472459.applyPendingTrack(this.audio);
        this.audio.showTrackInfo = true;
        Audio472459.refreshTrackView(this.audio);
        this.audio.showDialog(2);
    }
}
