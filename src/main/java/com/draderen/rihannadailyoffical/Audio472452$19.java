/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.draderen.rihannadailyoffical;

import android.widget.Toast;

final class Audio472452$19
  implements Runnable
{
  final Audio472459 activity;

  Audio472452$19(Audio472459 activity)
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
