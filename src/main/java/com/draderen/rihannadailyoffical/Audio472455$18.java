package com.draderen.rihannadailyoffical;

final class Audio472455$18 implements Runnable {
    final /* synthetic */ Audio472455 audio;
    final /* synthetic */ AudioItem item;

    Audio472455$18(final Audio472455 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472455.access$5300(this.audio);
        Audio472455.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        final String empty = "";
        this.audio.infoGenre = empty;
        this.audio.infoAlbum = empty;
        this.audio.infoArtist = empty;
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio472455.access$5100(this.audio);
        this.audio.trackInfoPending = true;
        this.audio.showDialog(2);
    }
}
