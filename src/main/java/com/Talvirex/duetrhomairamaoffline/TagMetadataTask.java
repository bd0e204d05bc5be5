/*
 * Subclasses supply only setDataSource. doInBackground reads the artist, album, year and genre
 * tags from that single source, and onPostExecute passes the resulting TrackInfo, or null, to the
 * listener.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.media.MediaMetadataRetriever;

/** Shared part of AssetMetadataTask and FileMetadataTask: reads the tags and hands them on. */
abstract class TagMetadataTask<Params> extends MetadataTask<Params, TrackInfo> {
    private final TrackInfoListener listener;

    TagMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the source; throws when the source cannot be read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws Exception;

    /** Called after reading, whether it worked or not. */
    void done(Params source) {
    }

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read; any further arguments are ignored.
            setDataSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            boolean none = info.artist == null && info.album == null && info.year == null && info.genre == null;
            // A file with none of the four tags yields null, the same as a failed read, so the
            // listener cannot tell the two apart.
            return none ? null : info;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // release may itself throw; that is swallowed so that done still runs.
                retriever.release();
            } catch (Exception ignored) {
            }
            // done runs after release in every case, including when setDataSource threw, so a
            // subclass can free whatever it opened for the source.
            done(sources[0]);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
