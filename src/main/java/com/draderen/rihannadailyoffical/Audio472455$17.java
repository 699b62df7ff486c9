package com.draderen.rihannadailyoffical;

final class Audio472455$17 implements DialogCallback {
    final /* synthetic */ Audio472455 audio;
    final /* synthetic */ AudioItem item;

    Audio472455$17(final Audio472455 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio472455.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        }
        else {
            final Audio472455 audio = this.audio;
            final String empty = "";
            this.audio.infoGenre = empty;
            audio.infoAlbum = empty;
            this.audio.infoArtist = empty;
        }
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio472455.access$5100(this.audio);
        this.audio.trackInfoPending = true;
        Audio472455.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
