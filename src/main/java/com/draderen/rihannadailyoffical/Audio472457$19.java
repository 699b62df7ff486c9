/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.draderen.rihannadailyoffical;

import android.widget.Toast;

final class Audio472457$19 implements Runnable
{
    final Audio472459 audio;

    Audio472457$19(Audio472459 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
