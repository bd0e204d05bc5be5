package com.Talvirex.duetrhomairamaoffline;

/**
 * Passes stream metadata results for one item back to the activity.
 */
final class TrackMetadataListener implements StreamMetadataTask.ResultListener {
    final Audio548766 audio;
    final AudioItem item;

    @Override
    public final void onResult(StationInfo result) {
        this.audio.showTrackInfo(this.item, result);
    }

    TrackMetadataListener(Audio548766 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String error, int status) {
        // Only statuses -3 and -1 record the error text. All other statuses are ignored.
        if (status == -3 || status == -1) {
            this.audio.metadataError = error;
        }
    }
}
