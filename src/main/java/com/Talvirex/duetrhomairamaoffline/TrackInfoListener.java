package com.Talvirex.duetrhomairamaoffline;

/** Receives the result of an AssetMetadataTask or FileMetadataTask on the UI thread. */
public interface TrackInfoListener {
    /** @param trackInfo the tags read, or null when none could be read */
    void onTrackInfo(TrackInfo trackInfo);
}
