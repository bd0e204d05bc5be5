/*
 * Two static methods with empty bodies; the private constructor blocks instances.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service (not part of the app): it loads nothing into the ad container.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** Would load a content ad into the container; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ad when the screen restarts; the stand-in does nothing. */
    public static void resume() {
    }
}
