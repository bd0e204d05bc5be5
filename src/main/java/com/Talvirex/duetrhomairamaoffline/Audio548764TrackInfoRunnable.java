/*
 * Shows the item's title and description in the owner's track-info dialog with all other fields
 * blank, after dismissing dialog 3.
 */
package com.Talvirex.duetrhomairamaoffline;

final class Audio548764TrackInfoRunnable implements Runnable {
	final Audio548764 owner;
	final AudioItem item;

	Audio548764TrackInfoRunnable(Audio548764 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled, whereas the listener
		// calls it after refreshTrackInfoViews.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
