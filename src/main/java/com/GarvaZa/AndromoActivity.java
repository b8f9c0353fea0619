/*
 * Every screen subclasses this. onCreate sets the layout through the abstract hook, installs the
 * toolbar if the layout has one, then builds the drawer. The drawer's list and its click handler
 * share the parallel classNames list, so a row's position picks the class to start. onPostCreate
 * then reports no toolbar swatch and gives subclasses their ad hook, always in that order.
 * Subclasses change behaviour by overriding the small getters, such as getParentClassNamesArray
 * and isParentReachable.
 */
package com.GarvaZa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of every screen: the layout hook, the toolbar, and the navigation drawer that lists the
 * screens named by getParentClassNamesArray() and opens the one picked.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null when the layout has no drawer; onOptionsItemSelected checks for that before opening it.
     */
    private DrawerLayout drawerLayout;

    /**
     * Tells whether a screen has somewhere to navigate to: another screen among the classes it
     * names as its parents.
     */
    public static class ParentActivityChecker {
        /**
         * Returns true at the first name that loads, is an Activity subclass and is not this
         * screen's own class. Names that do not load are skipped, so an empty array or an array
         * naming only this class gives false.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> type = Class.forName(name);
                    if (Activity.class.isAssignableFrom(type) && type != activity.getClass()) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this build
                }
            }
            return false;
        }
    }

    /** Sets this screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * By default the drawer is empty and ParentActivityChecker finds nothing reachable.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * By default the toolbar shows no up arrow, so the drawer is opened only from elsewhere.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the screen is up, when ads may be placed. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's colours; -1 for each when no swatch was taken. */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which look in the layout it sets.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without this, getSupportActionBar may return null, and setUpNavigation and
        // setToolbarTitle both check for that.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Runs after setSupportActionBar so that the action bar exists when the up arrow is set.
        setUpNavigation();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1, -1 tells subclasses that no swatch was taken.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    private void setUpNavigation() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView list = (ListView) findViewById(R.id.navigation_list);
        // A layout without a drawer or list gets no navigation at all.
        if (drawerLayout == null || list == null) {
            return;
        }
        final List<String> classNames = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        // Names not declared as activities are skipped. labels and classNames are only appended
        // together, so list position i maps to classNames.get(i).
        for (String name : getParentClassNamesArray()) {
            try {
                labels.add(packageManager.getActivityInfo(new ComponentName(this, name), 0).loadLabel(packageManager));
                classNames.add(name);
            } catch (PackageManager.NameNotFoundException e) {
                // not declared in this build
            }
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes first, so picking the current screen still closes the drawer.
                drawerLayout.closeDrawers();
                String name = classNames.get(position);
                // Compared against the runtime class, so choosing the screen already shown starts
                // nothing.
                if (!name.equals(AndromoActivity.this.getClass().getName())) {
                    startActivity(new Intent().setClassName(AndromoActivity.this, name));
                }
            }
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow only for screens that override isParentReachable.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** The screens inflate their own items; keepDefaultMenuItems would add the base's, of which there are none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepDefaultMenuItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer when there is one; otherwise it falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
