/*
 * Does the same steps as the Audio472457$17 callback but with no track info: only the item's title
 * and path are kept, and artist, album, genre and comment are set to empty strings before the view
 * is refreshed and dialog 2 is shown.
 */
package com.draderen.rihannadailyoffical;

final class Audio472457$18 implements Runnable
{
    final Audio472459 audio;
    final AudioItem item;

    Audio472457$18(Audio472459 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Audio472459.clearPendingState(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        Audio472459.applyPendingTrack(this.audio);
        this.audio.showTrackInfo = true;
        Audio472459.refreshTrackView(this.audio);
        this.audio.showDialog(2);
    }
}
