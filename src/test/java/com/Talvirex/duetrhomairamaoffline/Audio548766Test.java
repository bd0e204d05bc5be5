package com.Talvirex.duetrhomairamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import stubs.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class Audio548766Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubWebServer server;
    private AudioService service;
    private ActivityController<Audio548766> controller;

    @Before
    public void setUp() throws Exception {
        // The track data name the stand-in's port; wait while another run holds it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = new StubWebServer(new File("stubs/www")).start();
            } catch (java.net.BindException e) {
                if (tries == 300) throw e;
                Thread.sleep(200);
            }
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        // Every asset file descriptor is the same data source to the player and tag shadows.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() {
        server.stop();
        DataSource.reset();
    }

    /** Starts the screen and runs its requests to the playlist manager until none is left. */
    private Audio548766 open() {
        controller = Robolectric.buildActivity(Audio548766.class).setup();
        runServices();
        return controller.get();
    }

    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(Audio548766_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio548766_PlaylistManager.class, intent).create().handleIntent();
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until dialog 2 or a toast shows (the lookups run on other threads). */
    private void awaitResult() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog != null && dialog.isShowing() && dialog.findViewById(R.id.genre_text) != null)
                    || ShadowToast.getLatestToast() != null) return;
        }
    }

    private void trackInfo(Audio548766 activity, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        assertTrue(activity.onContextItemSelected(item));
    }

    @Test
    public void opensWithItsExpandedPlaylistSavesItAndPlaysATappedTrack() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio548766 activity = open();

        assertEquals("Radio", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        // Two assets, the live stream, and the remote playlist's one station in place of its entry
        assertEquals(4, adapter.getItemCount());
        assertEquals("Stand-in Station", adapter.getItem(3).title);
        assertTrue(activity.getFileStreamPath("Audio548766_playlist.json").isFile());
        assertEquals(View.GONE, activity.findViewById(R.id.indicator_shuffle).getVisibility());

        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        runServices();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.track_title).contains("First Hit"));
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_total));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsUnderTheirHeadings() throws Exception {
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        Audio548766 activity = open();

        trackInfo(activity, 1);
        awaitResult();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.genre_text));
        View root = dialog.findViewById(R.id.scrollview);
        assertEquals("Second Hit", text(root, R.id.title_text));
        assertEquals("Rhoma", text(root, R.id.artist_text));
        assertEquals("Dangdut", text(root, R.id.genre_text));
        assertEquals(View.VISIBLE, root.findViewById(R.id.genre_heading).getVisibility());
        assertEquals("track2.wav", text(root, R.id.path_text));
        assertEquals(View.GONE, root.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.year_text).getVisibility());

        // Closed with OK, the same dialog then shows the live stream's station, not these tags
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        trackInfo(activity, 2);
        awaitResult();
        assertTrue(dialog.isShowing());
        assertEquals("http://localhost:18765/stream", text(root, R.id.path_text));
        assertTrue(text(root, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, root.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void dialog3WithoutAnItemEndsInTheFailureToast() throws Exception {
        Audio548766 activity = open();

        // As when dialog 3 is restored after recreation: the lookup went with the old screen.
        activity.showDialog(3);
        awaitResult();

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
