/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.draderen.rihannadailyoffical;

import android.widget.Toast;

final class Audio472459ErrorTask
  implements Runnable
{
  final Audio472459 activity;

  Audio472459ErrorTask(Audio472459 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
