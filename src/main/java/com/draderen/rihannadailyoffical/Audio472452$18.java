package com.draderen.rihannadailyoffical;

final class Audio472452$18
  implements Runnable
{
  final Audio472452 activity;
  final AudioItem item;

  Audio472452$18(Audio472452 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same outcome as Audio472452$17 with null track info, except that access$5500 runs before the
    // fields are set rather than after.
    this.activity.removeDialog(3);
    Audio472452.access$5300(this.activity);
    Audio472452.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audio472452.access$5100(this.activity);
    this.activity.showingInfo = true;
    this.activity.showDialog(2);
  }
}
