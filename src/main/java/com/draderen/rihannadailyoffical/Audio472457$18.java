package com.draderen.rihannadailyoffical;

/**
 * Fallback used when track info is unavailable. It fills the fields from the item alone, with
 * empty metadata.
 */
final class Audio472457$18 implements Runnable
{
    final Audio472457 audio;
    final AudioItem item;

    Audio472457$18(Audio472457 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.handleLoadingTranscodedTrack();
        // Unlike the info callback, this runs before the track fields and trackInfoReady are set.
        this.audio.handleSelectLocation();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        this.audio.handleLoadingCompleted();
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
