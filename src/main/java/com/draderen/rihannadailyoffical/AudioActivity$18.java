/*
 * Runnable that opens dialog 2 for the captured item with only its title and path, blanking
 * artist, album, genre and comment. It runs the same steps in the same order as the callback in
 * AudioActivity$17 does when given null track info.
 */
package com.draderen.rihannadailyoffical;

final class AudioActivity$18
implements Runnable {
    final AudioItem audioItem;
    final Audio472459 outer;

    AudioActivity$18(Audio472459 audioActivity, AudioItem audioItem) {
        this.outer = audioActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio472459.clearPendingState(this.outer);
        this.outer.trackTitle = this.audioItem.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.audioItem.path;
        Audio472459.applyPendingTrack(this.outer);
        this.outer.showTrackInfo = true;
        Audio472459.refreshTrackView(this.outer);
        this.outer.showDialog(2);
    }
}
