package com.Talvirex.duetrhomairamaoffline;

/**
 * A listener for a stream metadata task that shows the track info of an item.
 * Depending on the error, it can also store the error message as bad html.
 */
final class StreamMetadataListener implements StreamMetadataTask.ResultListener {
    /**
     * Receives the track info result and any bad html message.
     */
    final Audio548786 activity;
    final AudioItem item;

    /**
     * Constructor specifying the activity needed for any state changes
     */
    StreamMetadataListener (Audio548786 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /** Listener method passes the result on to the activity to show the track info */
    @Override
    public final void onResult(StationInfo result) {
        Audio548786.showTrackInfo(activity, item, result);
    }
    
    /** Listener method stores the message of certain errors as bad html */
    @Override
    public final void onError(String message, int error) {
        // Only error codes -3 and -1 store the message. Any other code leaves lastBadHtml
        // unchanged.
        switch (error) {
            case -3:
            case -1:
                activity.lastBadHtml = message;
                break;
        }
    }
}
