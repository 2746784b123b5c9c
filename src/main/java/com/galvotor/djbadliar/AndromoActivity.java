/*
 * Base activity that builds each screen's layout and toolbar Up button from abstract hooks the
 * subclass supplies. onCreate runs the superclass first, then the setContentView hook, and only
 * then looks up the action bar, so the Up arrow follows isParentReachable. Pressing Up asks
 * isParentReachable again and finishes the screen when it is true. ParentChecker answers
 * reachability by trying to load the subclass's parent class names. setToolbarTitle and the
 * three-argument onCreateOptionsMenu are helpers that subclasses call from their own code.
 */
package com.galvotor.djbadliar;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content view through the
 * {@link #setContentView()} hook and offers Up navigation when a parent screen is reachable;
 * the screens describe themselves through the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether any of an activity's parent screens is part of the app.
     */
    public static class ParentChecker {
        /**
         * @param activity the screen whose parents are checked
         * @param style    the UI style the parents are built in
         * @return true when a class named in the activity's parent class names exists.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Tries the names in array order and returns on the first one the class loader finds,
            // so one present parent is enough.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not part of this app; try the next one.
                }
            }
            // Reached for an empty array, or when no name can be loaded.
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before the action bar lookup, so a toolbar the hook installs as the
        // support action bar is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Themes without an action bar give null, and then no Up arrow is set.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Sets the screen's layout; called from onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    /**
     * Decides both whether the Up arrow shows and whether pressing it finishes the screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * Fully qualified class names that ParentChecker.isReachable tries in order.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Gates setToolbarTitle; false leaves the action bar's title as it is.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's colors are known; -1 as the swatch means none.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int foregroundColor);

    /**
     * Called when ads may be loaded after the screen is shown.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Shows the given title in the toolbar, when the screen has one.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        // Both checks are needed: a screen can have an action bar yet report its toolbar off, and
        // with a null action bar there is nothing to set.
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu, after it has inflated its own items.
     *
     * @param display whether the menu is to be displayed
     * @return true for the menu to be displayed.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        // Returns false whenever display is false, so the menu stays hidden even though its items
        // were inflated.
        return super.onCreateOptionsMenu(menu) && display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the parent screen this one was opened from.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Finishing returns to the screen below in the back stack rather than starting the
            // parent again.
            finish();
            return true;
        }
        // Other items, and Up while no parent is reachable, fall through to AppCompat's default
        // handling.
        return super.onOptionsItemSelected(item);
    }
}
