/*
 * Runs SetRingtoneService under Robolectric on an intent that names an audio asset and a ringtone
 * type, then checks the local broadcast it sends back and the default sound it leaves in the
 * system. Before each test, setUp registers a receiver for the service's RINGTONE_SET and ERROR
 * actions, so results holds, in order, the action suffixes broadcast during that test. setSound
 * builds the service, calls onHandleIntent directly on the test thread, then idles the main looper
 * so queued broadcasts reach the receiver.
 */
package com.Talvirex.duetrhomairamaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of the service's action and extra names; the receiver strips it, so results
     * holds bare names such as RINGTONE_SET.
     */
    private static final String P = "com.Talvirex.duetrhomairamaoffline.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // With this category the filter also matches broadcasts that carry the default category;
        // intents without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    private void setSound(String asset, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(asset, "First Duet", "", AudioItem.Source.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "audio");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // create() runs onCreate. Calling onHandleIntent directly keeps the work on the test
        // thread, so it has finished before the looper is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        setSound("track1.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("RINGTONE_SET"), results);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
             InputStream asset = app.getAssets().open("audio/track1.wav")) {
            // The new default ringtone uri must open a byte-for-byte copy of the asset, read from
            // the "audio" folder given in the intent.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aMissingAssetEndsInError() {
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), results);
        // A failed copy leaves the alarm default unset, so the lookup gives null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
