/*
 * Runnable that closes the track-info wait dialog and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Audio548786 activity;
    
    TrackInfoFailedTask (Audio548786 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // remove the track info wait dialog
        activity.removeDialog(Audio548786.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
