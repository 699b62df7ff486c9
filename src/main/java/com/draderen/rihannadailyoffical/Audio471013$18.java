package com.draderen.rihannadailyoffical;

final class Audio471013$18
  implements Runnable
{
  final Audio471013 activity;
  final AudioItem item;

  Audio471013$18(Audio471013 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same outcome as Audio471013$17 with null track info, except that access$5500 runs before the
    // fields are set rather than after.
    this.activity.removeDialog(3);
    Audio471013.access$5300(this.activity);
    Audio471013.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audio471013.access$5100(this.activity);
    this.activity.showingInfo = true;
    this.activity.showDialog(2);
  }
}
