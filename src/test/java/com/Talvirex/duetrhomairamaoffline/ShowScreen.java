/*
 * Loads the class named by the property from this package, requires it to be an Activity, opens it
 * through ScreenHarness and prints describe's text. An unknown name fails in Class.forName and a
 * non-Activity class fails in asSubclass, both before the harness exists.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's command that starts a screen (system property "screen", a class name
 * of the manifest, default Audio548761) under Robolectric and prints what it shows.
 * Run: mvn -q test -Dtest=ShowScreen -Dscreen=Audio548761
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        String name = System.getProperty("screen", "Audio548761");
        Class<? extends Activity> cls = Class.forName(ShowScreen.class.getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        ScreenHarness harness = new ScreenHarness();
        try {
            Activity activity = harness.open(cls).get();
            System.out.println(ScreenHarness.describe(activity));
        } finally {
            // Runs in finally, so the harness is released even when opening or describing throws.
            harness.stop();
        }
    }
}
