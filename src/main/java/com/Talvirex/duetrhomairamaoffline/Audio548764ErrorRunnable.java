/*
 * Dismisses the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.widget.Toast;

final class Audio548764ErrorRunnable implements Runnable {
	final Audio548764 owner;

	Audio548764ErrorRunnable(Audio548764 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
