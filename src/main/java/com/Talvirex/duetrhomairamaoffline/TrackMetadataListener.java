/*
 * Binds a stream lookup to the item it was started for: a result goes to showTrackInfo with that
 * item, and two failure statuses leave the uri in metadataError.
 */
package com.Talvirex.duetrhomairamaoffline;

/**
 * Passes stream metadata results for one item back to the activity.
 */
final class TrackMetadataListener implements StreamMetadataTask.ResultListener {
    final Audio548766 audio;
    final AudioItem item;

    @Override
    public final void onResult(StationInfo result) {
        // The item is the one captured at construction, not whatever is selected when the result
        // arrives.
        this.audio.showTrackInfo(this.item, result);
    }

    TrackMetadataListener(Audio548766 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int status) {
        // Only these two statuses record the uri. All other statuses are ignored.
        if (status == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || status == StreamMetadataTask.ERROR_UNREACHABLE) {
            this.audio.metadataError = uri;
        }
    }
}
