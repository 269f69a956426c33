/*
 * Supplies the navigation drawer shared by the app's activities. It fills the drawer menu with
 * categories loaded from App, using each category id as the menu item id. A drawer selection opens
 * NewsListActivity with that id as the category extra, or -1 for the all-news item.
 * setActiveCategoryId records the current category, checks its drawer item and uses the item's
 * title as the screen title. A subclass must set a layout containing nav_view and drawer_layout
 * before onResume, createNavigationView, setActiveCategoryId or a back press, because each of
 * these looks the views up by id.
 */
package com.garnefen.clientapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.garnefen.clientapp.App;
import com.garnefen.clientapp.Constants;
import com.garnefen.clientapp.R;
import com.garnefen.clientapp.database.Category;

public class BaseActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Last id passed to setActiveCategoryId, where -1 means all news; it stays 0 until the first
     * call.
     */
    private long activeCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is registered again on every resume, so the subclass layout must already
        // hold nav_view by then.
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void createNavigationView() {
        App app = (App) getApplication();

        // Drawer Menu categories list
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();

        for (Category category : app.loadCategoriesList()) {
            // Stays 0 for any category id that has no matching drawable below.
            int menuIcon = 0;
            switch (category.getId().intValue()) {
                case 39:
                    menuIcon = R.drawable.ic_menu_39;
                    break;
                case 40:
                    menuIcon = R.drawable.ic_menu_40;
                    break;
                case 41:
                    menuIcon = R.drawable.ic_menu_41;
                    break;
                case 42:
                    menuIcon = R.drawable.ic_menu_42;
                    break;
            }
            // Ids already in the menu are skipped, so repeated calls, such as one after each
            // category sync, add no duplicates; an existing item keeps its old name and icon.
            if (menu.findItem(category.getId().intValue()) == null) {
                menu.add(R.id.category_group, category.getId().intValue(), 0, category.getName()).setIcon(menuIcon).setCheckable(true);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        long categoryId;

        // The all-news item maps to -1 and any other item's id is used as the category id; picking
        // the item with id 40, for example, launches the list with 40L.
        switch (item.getItemId()) {
            case R.id.all_news:
                categoryId = -1;
                break;
            default:
                categoryId = item.getItemId();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // A new NewsListActivity is started on each selection, and this activity is not finished.
        Intent intent = new Intent(this, NewsListActivity.class);
        intent.putExtra(Constants.CATEGORY_ID, categoryId);
        startActivity(intent);

        return true;
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, Back only closes it.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    public void setActiveCategoryId(long id) {
        activeCategoryId = id;

        // Set filter change to drawer layout
        NavigationView navigationView = findViewById(R.id.nav_view);
        MenuItem item;

        // -1 checks whatever item sits at position 0 instead of looking up R.id.all_news.
        if (id == -1) {
            item = navigationView.getMenu().getItem(0);
        } else {
            // The int cast matches the ids created from intValue() in createNavigationView. If no
            // item is found, for example before the categories are loaded, the field is still
            // updated but nothing is checked and the title is left unchanged.
            item = navigationView.getMenu().findItem((int)id);
        }
        if (item != null) {
            item.setChecked(true);
            setTitle(item.getTitle());
        }
    }

    public long getActiveCategoryId() {
        return activeCategoryId;
    }
}
