/*
 * Dialog callback run when track info for the captured item is ready. It closes dialog 3, clears
 * the activity's pending state, and fills the activity's track fields from the item's title and
 * path and from the info. It then applies the pending track, refreshes the track view and opens
 * dialog 2.
 */
package com.draderen.rihannadailyoffical;

final class AudioActivity$17
implements DialogCallback {
    final AudioItem audioItem;
    final Audio472459 outer;

    AudioActivity$17(Audio472459 audioActivity, AudioItem audioItem) {
        this.outer = audioActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio472459.clearPendingState(this.outer);
        this.outer.trackTitle = this.audioItem.title;
        // With no track info, artist, album and genre are blanked so values from an earlier track
        // do not show.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        // The comment is cleared on every result, with or without track info.
        this.outer.trackComment = "";
        this.outer.trackPath = this.audioItem.path;
        // Every track field is assigned before applyPendingTrack and refreshTrackView run, so
        // anything those calls read from them already holds the new track.
        Audio472459.applyPendingTrack(this.outer);
        this.outer.showTrackInfo = true;
        Audio472459.refreshTrackView(this.outer);
        this.outer.showDialog(2);
    }
}
