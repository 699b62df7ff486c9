/*
 * Takes the result of a track-info lookup for one AudioItem: it removes dialog 3, copies the
 * item's title and path and the lookup's artist, album and genre into the activity, then refreshes
 * the view and shows dialog 2.
 */
package com.draderen.rihannadailyoffical;

final class Audio472459DialogCallback
  implements DialogCallback
{
  final Audio472459 activity;
  final AudioItem item;

  Audio472459DialogCallback(Audio472459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio472459.clearPendingState(this.activity);
    this.activity.trackTitle = this.item.title;
    // A null result fills empty strings, so no field keeps a value from a previous track.
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackGenre = trackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    // The track is applied only after every field above is set, and the view is refreshed after
    // showTrackInfo becomes true.
    Audio472459.applyPendingTrack(this.activity);
    this.activity.showTrackInfo = true;
    Audio472459.refreshTrackView(this.activity);
    this.activity.showDialog(2);
  }
}
