/*
 * Checks that AssetMetadataTask and FileMetadataTask read tags through MediaMetadataRetriever and
 * hand exactly one TrackInfo, or null, to their listener. Robolectric's
 * ShadowMediaMetadataRetriever answers from metadata and exceptions registered per data source.
 * Each test therefore registers them under the exact source the task opens: the asset's descriptor
 * with offset and length, a uri string, or a path. run executes the task and idles the main looper
 * until the listener from into has recorded a call or 20 seconds pass.
 */
package com.Talvirex.duetrhomairamaoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TagMetadataTaskTest {

    /** Waits for the task's listener call and returns what it got. */
    static <P> TrackInfo run(TagMetadataTask<P> task, List<TrackInfo> calls, P source) throws InterruptedException {
        task.execute(source);
        for (long end = System.currentTimeMillis() + 20000; calls.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked after the wait, so a timeout fails here as a size of 0 instead of hanging.
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    static TrackInfoListener into(final List<TrackInfo> calls) {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                calls.add(trackInfo);
            }
        };
    }

    @Test
    public void assetTagsComeBackInTrackInfo() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.wav");
        // The shadow keys metadata by descriptor, offset and length, so these must match what the
        // task passes to the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Duets");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1977");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Dangdut");
        List<TrackInfo> calls = new ArrayList<>();

        TrackInfo info = run(new AssetMetadataTask(into(calls)), calls, afd);

        assertEquals("Rhoma", info.artist);
        assertEquals("Duets", info.album);
        assertEquals("1977", info.year);
        assertEquals("Dangdut", info.genre);
    }

    @Test
    public void fileTagsByUriOrPathComeBackAndMissingTagsAreNull() throws Exception {
        String uri = "http://localhost:18765/audio/remote.wav";
        // Registered under the uri string itself, the key the shadow matches for this source.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Rhoma");
        List<TrackInfo> calls = new ArrayList<>();
        TrackInfo info = run(new FileMetadataTask(into(calls)), calls, uri);
        assertEquals("Rhoma", info.artist);
        // A tag that was not registered reads as null.
        assertNull(info.album);

        String path = "/sdcard/Music/duet.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Dangdut");
        calls = new ArrayList<>();
        assertEquals("Dangdut", run(new FileMetadataTask(into(calls)), calls, path).genre);
    }

    @Test
    public void noTagsOrAnUnreadableSourceGiveNull() throws Exception {
        List<TrackInfo> calls = new ArrayList<>();
        // A source with no registered tags at all gives null, not a TrackInfo full of nulls.
        assertNull(run(new FileMetadataTask(into(calls)), calls, "/sdcard/Music/untagged.mp3"));

        String broken = "/sdcard/Music/broken.mp3";
        // addException makes the shadow throw when the task sets this source; the task still calls
        // its listener once, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("bad file"));
        calls = new ArrayList<>();
        assertNull(run(new FileMetadataTask(into(calls)), calls, broken));
        assertTrue(calls.size() == 1);
    }
}
