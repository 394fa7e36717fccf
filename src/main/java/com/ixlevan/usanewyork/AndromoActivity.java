/*
 * Builds the frame of each station screen. onCreate asks the subclass to set its layout, and the
 * setContentView(int) override nests that layout inside the drawer frame. It then sets up the
 * toolbar and fills the drawer list with the labels of the subclass's station classes. Choosing a
 * row other than the current class launches that class by name and finishes this one. The drawer
 * toggle exists only with an enabled toolbar and a usable drawer, and onPostCreate syncs it.
 * NavigationHelper lets a subclass answer isParentReachable from its station list and a navigation
 * style.
 */
package com.ixlevan.usanewyork;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Base of the station activities: it sets the content through the setContentView() hook beneath
 * its own toolbar, beside a navigation drawer that lists the stations. Picking one starts it.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Set in onCreate before either branch returns, so onBackPressed can always query it once
     * onCreate has run.
     */
    private DrawerLayout drawerLayout;

    /**
     * Null when the toolbar is disabled or the drawer is locked closed; onPostCreate checks for
     * that.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Sets the activity's layout with setContentView(int); called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * @return true for a detail screen, which shows no drawer
     */
    protected abstract boolean isDetailActivity();

    /**
     * Indicates whether or not the parent activities are reachable, here through the drawer.
     */
    protected abstract boolean isParentReachable();

    /**
     * @return the screen's title, for logging and statistics
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return the screen's type, for logging and statistics
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return true if onToolbarSwatchReady should get the toolbar colours
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the class names of the activities the drawer lists, or null
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return true to enable the toolbar, false to disable it
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called when the toolbar swatch is ready. The base computes no swatch, so it never calls this.
     *
     * @param backgroundColor the new toolbar colour, or -1 if there is none
     * @param textColor the default text colour, or -1 if there is none
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    /**
     * Called when ads may load again into R.id.contentAdLayout. The ad service is a stand-in
     * (AdHelper), so nothing asks for a delayed load.
     */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below. The subclass is expected to call
        // setContentView(int), which installs drawer_frame, and the toolbar and drawer views come
        // from that frame.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled())
        {
            setSupportActionBar(toolbar);
        }
        else
        {
            // The toolbar view is part of drawer_frame whatever the flag, so it is hidden rather
            // than left empty on screen.
            toolbar.setVisibility(View.GONE);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final String[] stations = getParentClassNamesArray();
        // With no station list, on a detail screen, or with parents unreachable, the drawer stays
        // shut and cannot be swiped open; the early return also leaves drawerToggle null.
        if (stations == null || isDetailActivity() || !isParentReachable())
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }

        String[] titles = new String[stations.length];
        for (int i = 0; i < stations.length; i++)
        {
            // A class not declared in the manifest shows as its own class name, because
            // getActivityLabel falls back to it.
            titles[i] = AppInfo.getActivityLabel(this, stations[i]);
        }
        ListView stationList = (ListView) findViewById(R.id.drawer_list);
        stationList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, titles));
        // Highlights the current station; indexOf gives -1 when this class is not listed, and then
        // no row is checked.
        int current = Arrays.asList(stations).indexOf(getClass().getName());
        if (current != -1)
        {
            stationList.setItemChecked(current, true);
        }
        stationList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                drawerLayout.closeDrawer(GravityCompat.START);
                // Picking the current station only closes the drawer. Any other row starts that
                // class by name and finishes this one, so stations replace each other on the back
                // stack instead of piling up.
                if (!stations[position].equals(AndromoActivity.this.getClass().getName()))
                {
                    startActivity(new Intent().setClassName(AndromoActivity.this, stations[position]));
                    finish();
                }
            }
        });

        if (isToolbarEnabled())
        {
            // The toggle draws its icon on the toolbar as the action bar, so it is created only
            // when the toolbar is enabled.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    /**
     * Puts the layout in the content frame of the base layout, beneath the toolbar and beside the
     * drawer.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        // Every layout is wrapped: drawer_frame is set first, then layoutResID is inflated and
        // attached inside its content_frame.
        super.setContentView(R.layout.drawer_frame);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null)
        {
            // Runs after any restored state has been applied, so the toggle icon matches the
            // drawer's open or closed state.
            drawerToggle.syncState();
        }
    }

    /**
     * Closes an open drawer first.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Shows titleResId as the toolbar's title.
     */
    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu after it has inflated its own items.
     *
     * @param showActionBar false from every caller; the base adds nothing either way
     * @return true, to show the menu
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showActionBar)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether an activity's parents can be reached under a navigation style.
     */
    public static class NavigationHelper
    {
        /**
         * Under the "material" style the drawer reaches every listed activity but the caller itself.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle)
        {
            String[] parents = activity.getParentClassNamesArray();
            // Any other style, or a null station list, counts as unreachable.
            if (!"material".equals(navigationStyle) || parents == null)
            {
                return false;
            }
            for (String parent : parents)
            {
                // Example: with list {A, B} and caller A, B differs, so the result is true; with
                // list {A} and caller A, no other entry exists and the result is false; an empty
                // list is false too.
                if (!parent.equals(activity.getClass().getName()))
                {
                    return true;
                }
            }
            return false;
        }
    }
}
