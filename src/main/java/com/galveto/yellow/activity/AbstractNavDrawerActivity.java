/*
 * Base for screens with a side navigation drawer. onCreate asks the subclass for its configuration
 * once, inflates the layout from it, fills the drawer list from the configuration's adapter and
 * attaches a toggle that redraws the options menu when the drawer opens or closes. A tap on a row
 * goes through selectItem, which keeps the checked row in step and passes the entry's id to the
 * subclass. onPostCreate, onConfigurationChanged and onOptionsItemSelected forward to the toggle
 * so the home indicator matches the drawer.
 */
package com.galveto.yellow.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galveto.yellow.ui.navdrawer.NavDrawerActivityConfiguration;
import com.galveto.yellow.ui.navdrawer.NavDrawerItem;
import com.galveto.yellow.util.AppLog;

/**
 * Screen with a navigation drawer. The subclass hands over the configuration; this class sets the
 * content view from it and wires the drawer, its list and the toggle on the home button.
 * <p>
 * The configuration keeps its values under other names than their meaning (see
 * HomeActivity.getNavDrawerConfiguration): containerId is the layout, iconRes the DrawerLayout's
 * id, titleRes the drawer list's id, drawerWidth the drawer shadow drawable, dividerHeight the
 * "drawer open" string and closeRes the "drawer close" string.
 */
public abstract class AbstractNavDrawerActivity extends ActionBarActivity {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private NavDrawerActivityConfiguration navConf;
    /**
     * Position of the last checkable entry tapped. It stays -1 until one is tapped, and until then
     * tapped rows are unchecked again.
     */
    private int checkedPosition = -1;

    /**
     * Called once from onCreate before setContentView, so it must not rely on any view of this
     * screen.
     */
    protected abstract NavDrawerActivityConfiguration getNavDrawerConfiguration();

    /**
     * Called when a drawer entry is tapped.
     *
     * @param itemId the id of the tapped {@link NavDrawerItem} (not its place in the list)
     */
    protected abstract void onNavItemSelected(int itemId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because selectItem later maps list positions to entries through
        // getItems().
        navConf = getNavDrawerConfiguration();
        setContentView(navConf.getContainerId());

        drawerLayout = (DrawerLayout) findViewById(navConf.getIconRes());
        drawerList = (ListView) findViewById(navConf.getTitleRes());
        drawerList.setAdapter(navConf.getAdapter());
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        drawerLayout.setDrawerShadow(navConf.getDrawerWidth(), GravityCompat.START);

        // The last two arguments are the string ids the toggle uses as its descriptions for the
        // open and closed drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                navConf.getDividerHeight(), navConf.getCloseRes()) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Invalidating the menu makes the activity rebuild it for the drawer's new state.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Hands the id of the entry at the list position to onNavItemSelected and closes the drawer.
     * Only checkable entries (the sections) stay checked; tapping another entry keeps the current
     * section checked.
     */
    void selectItem(int position) {
        // position indexes getItems() directly, so the adapter's rows must come in the same order
        // as that array.
        NavDrawerItem selectedItem = navConf.getItems()[position];
        AppLog.log("Nav drawer item selected: " + selectedItem.getId());
        if (selectedItem.isChecked()) {
            checkedPosition = position;
        }
        // The list checks every tapped row, so the checked section is set again.
        if (checkedPosition >= 0) {
            drawerList.setItemChecked(checkedPosition, true);
        } else {
            // No section has been chosen yet, so the tapped row is unchecked and nothing shows as
            // selected.
            drawerList.setItemChecked(position, false);
        }
        onNavItemSelected(selectedItem.getId());
        closeDrawer();
    }

    protected void closeDrawer() {
        // Checked first so that calling this with the drawer already closed does nothing.
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass sets its toolbar as the action bar in its onCreate, so the indicator is
        // synced only now.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
