/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.draderen.rihannadailyoffical;

import android.widget.Toast;

final class AudioActivity$19
implements Runnable {
    final Audio472459 outer;

    AudioActivity$19(Audio472459 audioActivity) {
        this.outer = audioActivity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
