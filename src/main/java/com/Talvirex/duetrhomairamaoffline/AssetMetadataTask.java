/*
 * Adapts TagMetadataTask to asset file descriptors. setDataSource points the retriever at the
 * asset's byte range inside the APK, using its start offset and length. done closes the descriptor
 * afterwards and ignores a close that fails.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an APK asset, executed with the asset's file descriptor (which it closes),
 * and hands them to the listener, or null when there are none.
 */
public class AssetMetadataTask extends TagMetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    void done(AssetFileDescriptor afd) {
        try {
            afd.close();
        } catch (IOException ignored) {
        }
    }
}
