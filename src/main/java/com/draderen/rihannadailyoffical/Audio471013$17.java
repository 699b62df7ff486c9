package com.draderen.rihannadailyoffical;

final class Audio471013$17
  implements DialogCallback
{
  final Audio471013 activity;
  final AudioItem item;

  Audio471013$17(Audio471013 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio471013.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audio471013.access$5100(this.activity);
    this.activity.showingInfo = true;
    Audio471013.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
