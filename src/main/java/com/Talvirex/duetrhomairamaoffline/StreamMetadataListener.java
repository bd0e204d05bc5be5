package com.Talvirex.duetrhomairamaoffline;

/**
 * A listener for a stream metadata task that shows the track info of an item.
 * Depending on the error, it can also store the stream uri in lastBadHtml.
 */
final class StreamMetadataListener implements StreamMetadataTask.ResultListener {
    /**
     * Receives the track info result and any bad stream uri.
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
    
    /** Listener method stores the stream uri of certain errors in lastBadHtml */
    @Override
    public final void onError(String uri, int error) {
        // Only these two error codes store the uri. Any other code leaves lastBadHtml
        // unchanged.
        switch (error) {
            case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
            case StreamMetadataTask.ERROR_UNREACHABLE:
                activity.lastBadHtml = uri;
                break;
        }
    }
}
