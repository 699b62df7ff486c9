/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.draderen.rihannadailyoffical;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {
    final /* synthetic */ Audio472459 audio;

    Audio472455$19(final Audio472459 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
