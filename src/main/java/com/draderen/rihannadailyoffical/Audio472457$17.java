/*
 * Runs once track info arrives for an item: it closes dialog 3, clears the pending state, copies
 * the item's title and path and the info's artist, album and genre into the audio fields, applies
 * them, then refreshes the view and opens dialog 2.
 */
package com.draderen.rihannadailyoffical;

final class Audio472457$17 implements DialogCallback
{
    final Audio472459 audio;
    final AudioItem item;

    Audio472457$17(Audio472459 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        Audio472459.clearPendingState(this.audio);
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null)
        {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackGenre = trackInfo.genre;
        }
        else
        {
            // With no track info, artist, album and genre become empty strings, not null, the same
            // as the comment field.
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        Audio472459.applyPendingTrack(this.audio);
        // The flag is set only after every track field has been assigned. It is set before
        // refreshTrackView and the dialog run.
        this.audio.showTrackInfo = true;
        Audio472459.refreshTrackView(this.audio);
        this.audio.showDialog(2);
    }
}
