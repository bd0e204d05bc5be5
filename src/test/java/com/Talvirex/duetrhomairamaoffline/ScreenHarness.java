/*
 * Sets up screen tests so a screen runs with its services under Robolectric; its static helpers
 * also serve the other tests. Construction resets LocalBroadcastManager and starts the
 * StubWebServer, waiting while another run holds its port. It then sets up ShadowMediaPlayer and
 * asset sources and registers AudioCacheService, then AudioService, so a bindService call gets
 * each one's real binder. After a screen acts, settle alternates between idling the main looper
 * and handing the next started intent to deliver, until nothing is left; await and latestDialog
 * repeat that while background work finishes. The services map is the shared state, and a test
 * must call stop at its end to shut the server and destroy the kept services.
 */
package com.Talvirex.duetrhomairamaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubWebServer;

/**
 * Joins a screen to its services under Robolectric as the device would: the stand-in web server on
 * localhost, AudioService and AudioCacheService bound for real, and each intent the app starts
 * handed to its service (an IntentService's work done at once on the calling thread). Its static
 * helpers serve the other tests too: the screens' look-ups, a broadcast recorder, the server on a free port.
 */
final class ScreenHarness {
    private static final String P = "com.Talvirex.duetrhomairamaoffline.";
    /**
     * The port setting as the JVM started, read once at class load so stopServer can put it back.
     */
    private static final String PORT = System.getProperty("stub.port");
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services kept for reuse, by class; deliver adds only services that are not IntentServices.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    final StubWebServer server;

    ScreenHarness() throws Exception {
        // LocalBroadcastManager is a process-wide singleton: a new one per test keeps earlier
        // tests' screens and services from receiving this test's broadcasts
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // A static field, hence the null target; the next getInstance call builds a fresh manager.
        instance.set(null, null);
        this.server = startServer();
        // Robolectric's MediaPlayer plays any source as a one-second track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every asset descriptor is the one asset source of the screen tests
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The cache first, so that AudioService finds it when it binds in onCreate
        this.bindable(AudioCacheService.class, P + "AudioCache.action.START", null);
        this.bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
    }

    /** Binding an intent of one of these actions to the class gets the service's own binder. */
    private void bindable(Class<? extends Service> cls, String... actions) {
        Service service = Robolectric.buildService(cls).create().get();
        this.services.put(cls, service);
        // The binder comes from onBind of the instance just created and kept, so a bound client
        // and the harness share that one service.
        IBinder binder = service.onBind(new Intent(this.app, cls));
        for (String action : actions) {
            // A null action, as AudioCacheService passes, registers the explicit intent that has
            // no action too.
            shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, this.app, cls),
                    new ComponentName(this.app, cls), binder);
        }
    }

    /**
     * Binding port 0 lets the system pick a free port; closing the socket releases it again for
     * the caller.
     */
    static int freePort() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the stand-in server on a free port (the port setting), apart from other runs on this machine. */
    static StubWebServer serverOnFreePort() throws Exception {
        // stopServer restores this setting, so each serverOnFreePort call needs a matching
        // stopServer.
        System.setProperty("stub.port", String.valueOf(freePort()));
        return new StubWebServer(new File("stubs/www")).start();
    }

    /** Stops a server of serverOnFreePort and puts back the port setting the run began with. */
    static void stopServer(StubWebServer server) {
        if (server != null) server.stop();
        // With no setting at the start the property is cleared rather than set.
        if (PORT == null) System.clearProperty("stub.port");
        else System.setProperty("stub.port", PORT);
    }

    /** Records, in order, the app's local broadcasts of these actions (of the default category, as it sends them). */
    static List<Intent> record(String prefix, String... actions) {
        // A copy-on-write list lets a test iterate or clear it while the receiver adds entries.
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(prefix + action);
        // IntentFilter matching fails when an intent carries a category the filter lacks, so the
        // filter lists DEFAULT for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is not unregistered here; it stays on the current LocalBroadcastManager
        // until a harness constructor replaces that instance.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Waits (up to 2 minutes) while another run on this machine holds the server's port. */
    private static StubWebServer startServer() throws Exception {
        // Failures at i = 0 to 239 each wait 500 ms, 240 waits or two minutes in all; the failure
        // at i = 240 rethrows the BindException.
        for (int i = 0; ; i++) {
            try {
                return new StubWebServer(new File("stubs/www")).start();
            } catch (java.net.BindException e) {
                if (i == 240) throw e;
                Thread.sleep(500);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // The unchecked cast holds because services maps each class to an instance of it; an
        // IntentService class gives null.
        return (T) this.services.get(cls);
    }

    <T extends Activity> ActivityController<T> open(Class<T> cls) {
        // setup runs the activity to resumed; settling then delivers whatever its start sent.
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        this.settle();
        return controller;
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    void settle() {
        ShadowApplication shadow = shadowOf(this.app);
        // At most 50 rounds, so services that keep starting intents cannot loop forever; anything
        // left stays queued.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling first lets posted work start its services before the queue is read.
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                return;
            }
            this.deliver(intent);
        }
    }

    /** Gives the started intent to its service, as the system would. */
    void deliver(Intent intent) {
        try {
            // Started intents must be explicit; the component's class name selects the service.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = this.services.get(cls);
            if (service == null) {
                // Built with the started intent as its own. IntentServices are not kept, so each
                // start gets a new object.
                service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                if (!(service instanceof IntentService)) {
                    this.services.put(cls, service);
                }
            }
            if (service instanceof IntentService) {
                // getDeclaredMethod finds only a method the class itself declares, so the service
                // class must override onHandleIntent; setAccessible reaches the protected method.
                Method work = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                // Flags 0 and start id 1 for every start.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including an exception thrown by onHandleIntent and wrapped in
            // InvocationTargetException, end as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** Waits (up to 10 s) for background work such as AsyncTasks, settling the main looper. */
    void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit; when done never holds it returns quietly,
        // leaving the check to the caller.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            this.settle();
        }
    }

    /** Waits as await does, then gives the latest dialog, which must be showing. */
    Dialog latestDialog(java.util.function.BooleanSupplier done) throws InterruptedException {
        this.await(done);
        // The latest dialog Robolectric recorded; the wait must have let one be shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Stops the server and destroys the services, whose receivers would outlive the test. */
    void stop() {
        this.server.stop();
        // Each kept service gets onDestroy; IntentService instances were never kept, so they get
        // none.
        for (Service service : this.services.values()) {
            service.onDestroy();
        }
    }

    /** The title, the rows and the controls' state, as text. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("title: ").append(activity.getTitle()).append('\n');
        // A screen without the list gives no rows.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = list != null ? (AudioListAdapter) list.getAdapter() : null;
        int rows = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < rows; i++) {
            // Rows not laid out have no view holder, so they are never marked current.
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            AudioItem item = adapter.getItem(i);
            boolean current = row != null && row.itemView.findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE;
            // A row reads like "> 2. Title | Description (type)", the mark showing its now-playing
            // indicator is visible.
            out.append(current ? "> " : "  ").append(i).append(". ").append(item.title)
                    .append(" | ").append(item.description).append(" (").append(item.source.type).append(")\n");
        }
        out.append("now playing: ").append(text(activity, R.id.track_title)).append('\n');
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        out.append("time: ").append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total))
                .append(", seek bar ").append(seekBar != null ? seekBar.getProgress() + "/" + seekBar.getMax() : "none").append('\n');
        out.append("buttons:");
        // ids and names are parallel arrays; a control missing from the layout or not visible gets
        // "(hidden)".
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        String[] names = {"shuffle", "prev", "play", "pause", "next", "repeat"};
        for (int i = 0; i < ids.length; i++) {
            View view = activity.findViewById(ids[i]);
            out.append(' ').append(names[i]).append(view != null && view.getVisibility() == View.VISIBLE ? "" : "(hidden)");
        }
        return out.append('\n').toString();
    }

    static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Gives "none" when the screen has no such view.
        return view != null ? String.valueOf(view.getText()) : "none";
    }

    /** The text of a view below this one, or "" while it is not shown. */
    static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // The view must exist below parent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static boolean shown(Activity activity, int id) {
        // The view must exist; a missing id throws.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    static View row(Activity activity, int position) {
        // The row must be laid out, since an off-screen position has no view holder.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's context menu, picks the entry of the group and settles. */
    void choose(Activity activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu asks the row's listeners to fill the menu as a long press would.
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The screens give each entry the row position as its id; any other id fails the
                // test.
                assertEquals(position, item.getItemId());
                activity.onContextItemSelected(item);
                this.settle();
                return;
            }
        }
        // Reached only when the menu has no entry of the group.
        throw new AssertionError("no entry of group " + group + " for row " + position);
    }
}
