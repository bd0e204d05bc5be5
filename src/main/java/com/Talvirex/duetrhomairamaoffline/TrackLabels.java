/*
 * Chooses which string resource names the app in share text.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.content.Context;

/**
 * The label named in "listening to ..." when a share has no track to describe: the app's name.
 */
final class TrackLabels {
    private TrackLabels() {
    }

    static int getLabelResId(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is a literal or absent, so app_name is used then.
        return resId != 0 ? resId : R.string.app_name;
    }

    static String getLabel(Context context, int resId) {
        return context.getString(resId != -1 ? resId : getLabelResId(context));
    }
}
