package com.draderen.rihannadailyoffical;

final class AudioActivity$17
implements DialogCallback {
    final AudioItem audioItem;
    final AudioActivity outer;

    AudioActivity$17(AudioActivity audioActivity, AudioItem audioItem) {
        this.outer = audioActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The progress dialog 3 is removed before the info dialog 2 is shown. The info fields are
        // filled before showDialog so the dialog reads complete values.
        this.outer.removeDialog(3);
        AudioActivity.access$5300(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // do not show.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoLocation = this.audioItem.location;
        AudioActivity.access$5100(this.outer);
        // Set before showDialog(2) so the dialog treats the fields as ready.
        this.outer.trackInfoReady = true;
        AudioActivity.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
