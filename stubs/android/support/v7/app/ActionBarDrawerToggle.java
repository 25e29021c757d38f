package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the support library's ActionBarDrawerToggle (its AAR needs the library's own
 * resources): the home button of the framework action bar opens and closes the drawer, and the
 * drawer's open and close reach onDrawerOpened/onDrawerClosed. Only the members the app calls.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int openDescription;
    private final int closeDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDescription,
            int closeDescription) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.openDescription = openDescription;
        this.closeDescription = closeDescription;
    }

    /** Shows the home button as the drawer toggle, described by the drawer's next action. */
    public void syncState() {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(
                    drawerLayout.isDrawerOpen(android.view.Gravity.START) ? closeDescription : openDescription);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /** The home button toggles the drawer; any other item is left to the caller. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home) {
            return false;
        }
        if (drawerLayout.isDrawerOpen(android.view.Gravity.START)) {
            drawerLayout.closeDrawer(android.view.Gravity.START);
        } else {
            drawerLayout.openDrawer(android.view.Gravity.START);
        }
        return true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
