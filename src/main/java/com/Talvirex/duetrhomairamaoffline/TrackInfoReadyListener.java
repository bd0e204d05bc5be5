package com.Talvirex.duetrhomairamaoffline;

/**
 * A listener for a track info lookup that shows the track info dialog with the result.
 */
final class TrackInfoReadyListener implements TrackInfoListener {

    private final Audio548786 activity;
    private final AudioItem item;
    
    /** Constructor specifying the activity to be called back to display on */
    TrackInfoReadyListener (Audio548786 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Listener method called with the looked-up track info, or null when there is none.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // remove the track info wait dialog
        activity.removeDialog(Audio548786.DIALOG_GETTING_TRACK_INFO);
        Audio548786.clearLoadingState(activity);
        
        activity.trackInfoTitle = item.title;
        // With no track info, the fields are set to empty strings, not null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        // display and remember the dialog with track info.
        Audio548786.refreshTrackInfoViews(activity);
        activity.trackInfoShowing = true;
        Audio548786.prepareTrackInfoDialog(activity);
        activity.showDialog(Audio548786.DIALOG_TRACK_INFO);
    }
}
