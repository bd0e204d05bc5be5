/*
 * Checks Audio548766 with the info lookups running on other threads, so each track-info test waits
 * in awaitResult for dialog 2 or a toast before reading any view. The dialog fields checked are
 * those TrackInfoCallback fills, and the last test reaches the failure toast by showing dialog 3
 * with no item.
 */
package com.Talvirex.duetrhomairamaoffline;

import static com.Talvirex.duetrhomairamaoffline.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * No qualifiers are set, so the list is measured and laid out by hand before a row is clicked.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio548766Test {

    private ScreenHarness h;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness();
        // The service is fetched before any activity opens, so tests can read its state at any
        // point.
        service = h.service(AudioService.class);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /** Runs the main looper until dialog 2 or a toast shows (the lookups run on other threads). */
    private void awaitResult() throws InterruptedException {
        h.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only dialog 2 has genre_text, so a showing dialog without it does not end the wait,
            // while any toast does.
            return (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.genre_text) != null)
                    || ShadowToast.getLatestToast() != null;
        });
    }

    private void trackInfo(Audio548766 activity, int row) {
        // The menu item's id carries the row position, and group 6 marks it as the track-info
        // choice.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        // onContextItemSelected must report the choice as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    @Test
    public void opensWithItsExpandedPlaylistSavesItAndPlaysATappedTrack() {
        Audio548766 activity = h.open(Audio548766.class).get();

        assertEquals("Radio", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        // Two assets, the live stream, and the remote playlist's one station in place of its entry
        assertEquals(4, adapter.getItemCount());
        assertEquals("Stand-in Station", adapter.getItem(3).title);
        // The expanded list was saved to Audio548766_playlist.json on opening.
        assertTrue(activity.getFileStreamPath("Audio548766_playlist.json").isFile());
        assertEquals(View.GONE, activity.findViewById(R.id.indicator_shuffle).getVisibility());

        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        h.settle();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(text(activity, R.id.track_title).contains("First Hit"));
        // In TimeFormat's m:ss form, 0:01 covers any length from 1000 to 1999 ms.
        assertEquals("0:01", text(activity, R.id.time_total));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        h.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsUnderTheirHeadings() throws Exception {
        DataSource asset = DataSource.toDataSource("asset");
        // Tags are registered before the activity opens; album and year are not, so their views
        // are expected gone.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        Audio548766 activity = h.open(Audio548766.class).get();

        trackInfo(activity, 1);
        awaitResult();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.genre_text));
        View root = dialog.findViewById(R.id.scrollview);
        assertEquals("Second Hit", text(root, R.id.title_text));
        assertEquals("Rhoma", text(root, R.id.artist_text));
        assertEquals("Dangdut", text(root, R.id.genre_text));
        assertEquals(View.VISIBLE, root.findViewById(R.id.genre_heading).getVisibility());
        // The path field shows the item's uri, here the asset name.
        assertEquals("track2.wav", text(root, R.id.path_text));
        assertEquals(View.GONE, root.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.year_text).getVisibility());

        // Closed with OK, the same dialog then shows the live stream's station, not these tags
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        trackInfo(activity, 2);
        awaitResult();
        // root is kept from the first dialog, so these checks show the same dialog is reused and
        // the asset's artist is cleared for the stream.
        assertTrue(dialog.isShowing());
        assertEquals("http://localhost:18765/stream", text(root, R.id.path_text));
        assertTrue(text(root, R.id.shoutcast_text).startsWith(h.app.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, root.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void dialog3WithoutAnItemEndsInTheFailureToast() throws Exception {
        Audio548766 activity = h.open(Audio548766.class).get();

        // As when dialog 3 is restored after recreation: the lookup went with the old screen.
        activity.showDialog(3);
        // No item is pending, so the wait ends on the toast rather than on dialog 2.
        awaitResult();

        assertEquals(h.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
