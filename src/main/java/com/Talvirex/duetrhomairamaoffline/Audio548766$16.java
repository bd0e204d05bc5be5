package com.Talvirex.duetrhomairamaoffline;

/**
 * Passes stream metadata results for one item back to the activity.
 */
final class TrackMetadataListener implements StreamMetadataTask.ResultListener {
    final Audio548766 audio;
    final AudioItem item;

    @Override
    public final void onResult(StationInfo result) {
        Audio548766.access$3300(this.audio, this.item, result);
    }

    TrackMetadataListener(Audio548766 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatus(String error, int status) {
        // Only statuses -3 and -1 record the error text. All other statuses are ignored.
        if (status == -3 || status == -1) {
            this.audio.metadataError = error;
        }
    }
}
