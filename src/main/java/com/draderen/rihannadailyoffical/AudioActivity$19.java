package com.draderen.rihannadailyoffical;

import android.widget.Toast;

final class AudioActivity$19
implements Runnable {
    final AudioActivity outer;

    AudioActivity$19(AudioActivity audioActivity) {
        this.outer = audioActivity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
