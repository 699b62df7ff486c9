/*
 * Repeats the track-info steps without metadata, so only the item's title and path are recorded
 * before dialog 2 shows them.
 */
package com.draderen.rihannadailyoffical;

final class Audio472452$18
  implements Runnable
{
  final Audio472459 activity;
  final AudioItem item;

  Audio472452$18(Audio472459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same outcome as Audio472452$17 with null track info.
    this.activity.removeDialog(3);
    Audio472459.clearPendingState(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    // Runs after all track fields are set, so it reads this item's values and not earlier ones.
    Audio472459.applyPendingTrack(this.activity);
    this.activity.showTrackInfo = true;
    Audio472459.refreshTrackView(this.activity);
    this.activity.showDialog(2);
  }
}
