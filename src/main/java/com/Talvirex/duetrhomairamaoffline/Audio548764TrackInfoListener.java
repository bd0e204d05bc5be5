/*
 * When track info arrives for one AudioItem, fills the owner's track-info fields and shows dialog
 * 2 after dismissing dialog 3.
 */
package com.Talvirex.duetrhomairamaoffline;

final class Audio548764TrackInfoListener implements TrackInfoListener {
	final Audio548764 owner;
	final AudioItem item;

	Audio548764TrackInfoListener(Audio548764 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(3);
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blank; the title
		// and description always come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
