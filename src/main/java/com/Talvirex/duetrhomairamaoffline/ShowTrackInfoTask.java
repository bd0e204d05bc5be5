/*
 * Runnable that replaces the track-info wait dialog with the track-info dialog for one item,
 * showing only its title and description. The artist, album, year and shoutcast fields are set to
 * empty, so no values from an earlier item remain.
 */
package com.Talvirex.duetrhomairamaoffline;

final class ShowTrackInfoTask implements Runnable {
    final Audio548786 activity;
    final AudioItem item;
    
    ShowTrackInfoTask (Audio548786 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    // display and remember the dialog with track info.
    @Override
    public final void run() {    
        // remove the track info wait dialog
        activity.removeDialog(Audio548786.DIALOG_GETTING_TRACK_INFO);
        Audio548786.clearLoadingState(activity);
        // The dialog is prepared before the views are refreshed with the new fields.
        Audio548786.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio548786.refreshTrackInfoViews(activity);
        activity.trackInfoShowing = true;
        activity.showDialog(Audio548786.DIALOG_TRACK_INFO);
    }
}
