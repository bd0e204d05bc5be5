/*
 * Gives the app's screens a shared lifecycle. onCreate calls the setContentView() hook before it
 * reads the support action bar, so a layout set in the hook is in place first. It then hides the
 * bar, or shows the up arrow when ParentHelper can load one of the screen's parent class names.
 * onPostCreate passes the theme's primary colour to onToolbarSwatchReady, and onStart posts
 * onDelayedAdLoad once per instance. The other protected methods are defaults that subclasses
 * override.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens. onCreate sets the content through the setContentView() hook and sets up the
 * action bar; once the screen's own onCreate is done, onToolbarSwatchReady gets the bar colour and
 * -1. onDelayedAdLoad runs once, posted after the first start.
 */
public class AndromoActivity extends AppCompatActivity {
    /**
     * Set on the first onStart, so the ad load is posted once per instance; later starts after
     * onStop do not post it again.
     */
    private boolean adLoadPosted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getSupportActionBar below, because subclasses set their layout in this
        // hook.
        this.setContentView();
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (this.isToolbarEnabled()) {
                // The up arrow shows only when isParentReachable finds a loadable parent class; a
                // disabled toolbar hides the whole bar instead.
                actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass onCreate has finished, so an override of onToolbarSwatchReady
        // sees the views the subclass created.
        this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!this.adLoadPosted) {
            this.adLoadPosted = true;
            // The Handler belongs to the thread running onStart, so the ad load runs later on that
            // same thread; the isFinishing check skips it when the screen was closed in between.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!AndromoActivity.this.isFinishing()) {
                        AndromoActivity.this.onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /** Sets the layout of the screen; called by onCreate. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        this.setTitle(resId);
    }

    /** Ends the screen's menu creation; the flag is kept for screens that pass it. */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean searchEnabled) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDelayedAdLoad() {
    }

    /** color is the action bar colour (-1 for none), customWindowColor -1 when the theme decides. */
    protected void onToolbarSwatchReady(int color, int customWindowColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(this.getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // ParentHelper never reads the theme argument.
        return new ParentHelper().isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Tells whether a parent screen named by getParentClassNamesArray() exists. */
    public static class ParentHelper {
        /**
         * Returns true on the first name that Class.forName can load. A non-AndromoActivity, a
         * null array or an empty array all give false. Example: {"a.Missing", "java.lang.String"}
         * catches ClassNotFoundException for the first name and returns true for the second.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of the app
                }
            }
            return false;
        }
    }
}
