/*
 * Overrides only how the retriever is pointed at the track; the rest comes from TagMetadataTask.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its uri (http/https) or file path, and hands them to the
 * listener, or null when there are none.
 */
public class FileMetadataTask extends TagMetadataTask<String> {

    public FileMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The prefix test is case-sensitive; web URLs use the overload with a header map (empty
        // here), and anything else is opened as a local path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
