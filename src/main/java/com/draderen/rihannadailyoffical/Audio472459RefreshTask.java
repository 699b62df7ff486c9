package com.draderen.rihannadailyoffical;

final class Audio472459RefreshTask
  implements Runnable
{
  final Audio472459 activity;
  final AudioItem item;

  Audio472459RefreshTask(Audio472459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fills only the title and path, leaving the other fields empty, and refreshes the view once
   * they are set.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio472459.clearPendingState(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Audio472459.applyPendingTrack(this.activity);
    this.activity.showTrackInfo = true;
    Audio472459.refreshTrackView(this.activity);
    this.activity.showDialog(2);
  }
}
