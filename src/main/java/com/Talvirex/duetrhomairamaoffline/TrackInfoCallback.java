/*
 * Holds the activity and the item the lookup was started for, so the result is always shown under
 * that item's title and uri, whatever is selected when it arrives.
 */
package com.Talvirex.duetrhomairamaoffline;

/**
 * Fills the track-info fields from the lookup result, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio548766 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackTitle = this.item.title;
        // A null result means no tags could be read, and the fields become empty strings rather
        // than null.
        if (result != null) {
            this.audio.trackArtist = result.artist;
            this.audio.trackAlbum = result.album;
            this.audio.trackGenre = result.genre;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        // The comment is never taken from the result and is always blanked.
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.uri;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }

    TrackInfoCallback(Audio548766 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
