/*
 * Gives every screen the same start-up and Up navigation. onCreate sets the subclass's content
 * view, then either titles the action bar and turns on Up when the parent screen can be loaded, or
 * hides the bar. onPostCreate passes the theme's colorPrimary and a colour from the toolbar
 * theme's style to onToolbarSwatchReady. Only after that does it call onDelayedAdLoad, so both
 * hooks run once the views exist. Up starts the first class in getParentClassNamesArray and
 * finishes this screen.
 */
package com.valvotia.astrofullalbum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view and the action bar with its title and Up,
 * and tells the screen the action bar colour once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether a screen's parent screen, the first of its parent class names, exists. */
    public static class ParentResolver {
        /**
         * The flavour argument is not read, and the activity must be an AndromoActivity for the
         * cast to hold. An empty array, a name that no class bears, or a class that is not an
         * Activity all give false.
         */
        public boolean isReachable(Activity activity, String flavour) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            try {
                return parents.length > 0 && Activity.class.isAssignableFrom(Class.forName(parents[0]));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * onCreate also uses this value as the screen's title, not only for analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the content view of the screen. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Called once the action bar colour is known; -1 means no colour. */
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
    }

    /** Called when ads may be loaded, after the screen is created. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its view first, and the action bar is read only after that.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                setTitle(getActivityTitleForAnalytics());
                // Up appears only when isParentReachable finds the first parent class, which is
                // the same check onOptionsItemSelected makes before it navigates.
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first colour is the theme's colorPrimary. The second comes from the style that the
        // toolbar_theme attribute names, loaded through ThemeUtils.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                ThemeUtils.colorFromStyle(ThemeUtils.loadThemeStyle(this,
                        ThemeUtils.findThemeResource(this, R.attr.toolbar_theme))));
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater and addBaseItems are not used, so the call falls through to the standard
        // menu creation.
        return super.onCreateOptionsMenu(menu);
    }

    /** Up opens the first parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                // CLEAR_TOP brings back an existing instance of the parent in the task and closes
                // the screens above it, instead of stacking a new copy. finish then removes this
                // screen in either case.
                startActivity(new Intent(this, Class.forName(getParentClassNamesArray()[0]))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
