/*
 * Does what TrackInfoCallback does for a null result, except that prepareTrackInfoDialog is called
 * before the fields are set rather than after refreshTrackInfoViews.
 */
package com.Talvirex.duetrhomairamaoffline;

/**
 * Shows the track-info dialog with only title and path. Every other field is blanked so nothing
 * from a previous track remains.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio548766 audio;
    final AudioItem item;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        // Title and path come from the item captured at construction, so a later change of
        // selection does not affect them.
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.uri;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    TrackInfoRunnable(Audio548766 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
