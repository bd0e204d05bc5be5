/*
 * Checks the Playlist and AudioItem rules the screens and AudioService rely on, mostly on the
 * four-track list built from the Audio548761 resource arrays. The tests cover how track types
 * become item kinds and how moveToNext and previous act at the ends under each repeat mode. They
 * also cover how a shuffle visits every track once, the difference between isSame and matches, and
 * an AudioItem's round trip through a Parcel. The last test checks when PlaylistBuilder.build
 * gives null. Each test builds its own playlists, so no state passes between them.
 */
package com.Talvirex.duetrhomairamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application, used both to build playlists and to read the track arrays.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Four tracks; the first test finds an asset at index 0, a remote cacheable file at 2 and a
     * live stream at 3.
     */
    private Playlist playlist761() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.key = "Audio548761/playlist_0";
        return builder.fromResources(context, R.array.Audio548761_track_files, R.array.Audio548761_track_titles,
                R.array.Audio548761_track_descriptions, R.array.Audio548761_track_types).build();
    }

    @Test
    public void trackArraysMakeTypedTracksAndOnlyARemotePlaylistIsExpandable() {
        Playlist playlist = playlist761();

        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isCacheable());
        assertTrue(playlist.getItem(2).hasShareableUrl());
        assertFalse(playlist.getItem(0).hasShareableUrl());
        assertTrue(playlist.getItem(3).source.isLiveStream());
        assertFalse(playlist.getItem(3).isCacheable());
        // Asking past the last index gives null instead of throwing.
        assertNull(playlist.getItem(4));
        assertEquals("audio", playlist.audioFolder);
        assertEquals(2, playlist.indexOfUri("http://localhost:18765/audio/remote.wav"));
        assertEquals(playlist.getItem(2).uri, playlist.getItemKey(2));
        // Only the Audio548764 arrays count as expandable.
        assertFalse(Playlist.isExpandable(context, R.array.Audio548761_track_types, R.array.Audio548761_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio548764_track_types, R.array.Audio548764_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist761();
        // Starts on the last track so each move below meets the end of the list.
        playlist.setCurrentIndex(3);

        // With the repeat mode the builder leaves, completing the last track stays there and
        // moveToNext reports false.
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: 3 goes to 0, and previous from 0 goes back to 3.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track when it completes, but a manual move still goes on,
        // here from 3 around to 0; previous from 0 then stays at 0.
        playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
        assertEquals(3, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(0));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist playlist = playlist761();
        Playlist same = playlist761();
        // Two lists built alike start in the same order, the baseline the last loop compares with.
        assertTrue(playlist.hasSameOrder(same));
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current track first, so the drawn order starts at index 2.
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        assertEquals(2, playlist.getCurrentIndex());
        played.add(2);
        // Three completed moves visit the other three tracks; a fifth move finds the order
        // exhausted and reports false.
        for (int i = 1; i < playlist.size(); i++) {
            assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(4, played.size());
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));

        // A list put in SHUFFLE without an order drawn (a loaded one) draws it on its first move
        boolean drawn = false;
        // Up to ten tries, because a drawn order can by chance equal the built one.
        for (int i = 0; i < 10 && !drawn; i++) {
            Playlist loaded = playlist761();
            loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            loaded.moveToNext(Playlist.AdvanceReason.MANUAL);
            drawn = !loaded.hasSameOrder(same);
        }
        assertTrue(drawn);
    }

    @Test
    public void sameLogicalPlaylistIsNotTheSameObject() {
        Playlist playlist = playlist761();
        Playlist rebuilt = playlist761();

        assertTrue(playlist.isSame(rebuilt));
        assertFalse(playlist.matches(rebuilt));
        assertTrue(playlist.matches(playlist));
        assertFalse(playlist.isSame(null));
        assertTrue(AudioItem.areSame(playlist.getItem(1), rebuilt.getItem(1)));
        assertFalse(AudioItem.areSame(playlist.getItem(1), AudioItem.empty()));
        // indexOf does not find a logically equal item from another list, so it does not go by
        // areSame.
        assertEquals(-1, rebuilt.indexOf(playlist.getItem(1)));
    }

    @Test
    public void anItemSurvivesTheSavedInstanceState() {
        AudioItem item = playlist761().getItem(3);
        item.artist = "Artist";
        Bundle bundle = new Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinding to 0 lets readBundle read from the start of what was written.
        parcel.setDataPosition(0);
        // The AudioItem class loader lets the Bundle rebuild the parcelled item.
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());

        AudioItem copy = restored.getParcelable("GettingTrackInfo");
        assertTrue(copy.isSameAs(item));
        assertEquals("Artist", copy.artist);
        assertTrue(copy.source.isLiveStream());
    }

    @Test
    public void expansionFailsOnAMissingRemotePlaylistAndStopsWhenCancelled() {
        Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("id", "name");
        // A playlist-type track whose remote file the server does not have makes build give null.
        assertNull(missing.addTracks(new String[]{"http://localhost:" + stubs.StubWebServer.port() + "/playlists/none.m3u"},
                new String[]{"t"}, new String[]{"d"}, new String[]{"playlist"}).build());

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "name");
        // Cancelling before addTracks makes build give null even for a plain asset track.
        cancelled.cancel();
        cancelled.addTracks(new String[]{"track1.wav"}, new String[]{"t"}, new String[]{"d"}, new String[]{"asset"});
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.build());
    }
}
