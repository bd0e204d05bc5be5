/*
 * deliver drains the intents the application recorded as started and hands each one to start.
 * start keeps one controller per component class name and sends every intent through startCommand.
 * runUntil repeats deliver and a main-looper idle, so services started later by callbacks or by
 * other services are picked up on later rounds.
 */
package com.Talvirex.duetrhomairamaoffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper: Robolectric only records the services the app starts, so this passes each recorded
 * intent to its service (one instance per class, as the system keeps), and runs the main looper
 * until a condition holds while the services' worker threads finish.
 */
final class StartedServices {

    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
    private int startId;

    void deliver() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) start(intent);
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = controllers.get(name);
            if (controller == null) {
                try {
                    // The first intent for a class builds and creates the service; a class name
                    // that cannot be loaded becomes an AssertionError.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                controllers.put(name, controller);
            }
            // startId is incremented before use and shared by all services, so the starts get 1,
            // 2, 3 and so on in order; flags are always 0.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    void runUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // The 10-second limit is checked after the condition, so a condition that holds on the
            // final round still passes.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
