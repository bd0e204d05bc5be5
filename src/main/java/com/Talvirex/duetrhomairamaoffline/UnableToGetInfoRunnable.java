/*
 * Runnable that dismisses dialog 3 on the given Audio548766 and shows a long toast saying track
 * info could not be fetched.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio548766 audio;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    UnableToGetInfoRunnable(Audio548766 audio) {
        this.audio = audio;
    }
}
