/*
 * Provides a common onCreate for the app's screens. The superclass runs first, then the subclass's
 * setContentView fills the window. Only after that can the toolbar be found in the layout, and it
 * becomes the support action bar when isToolbarEnabled says so. The Up arrow follows
 * isParentReachable. The other hooks default to false, empty or doing nothing, so a subclass
 * overrides only what it needs.
 */
package com.garvevik.bird.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, makes the layout's toolbar the action bar and
 * shows the Up arrow when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the screen has a parent screen to go up to.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String theme) {
            // True when NavUtils finds a parent activity name declared for this activity in the
            // manifest.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar lives in the layout that
        // setContentView installs. If the layout has no toolbar view, the action bar is left
        // untouched.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // Safe to dereference here because setSupportActionBar has just installed the
                // toolbar as the action bar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        // Null when no toolbar was adopted, so the title then goes to the activity itself.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showShare) {
        return super.onCreateOptionsMenu(menu);
    }
}
