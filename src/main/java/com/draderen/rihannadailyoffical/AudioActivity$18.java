package com.draderen.rihannadailyoffical;

final class AudioActivity$18
implements Runnable {
    final AudioItem audioItem;
    final AudioActivity outer;

    AudioActivity$18(AudioActivity audioActivity, AudioItem audioItem) {
        this.outer = audioActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioActivity.access$5300(this.outer);
        AudioActivity.access$5500(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.audioItem.location;
        AudioActivity.access$5100(this.outer);
        // Set before showDialog(2), matching the path taken when track info loads.
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
