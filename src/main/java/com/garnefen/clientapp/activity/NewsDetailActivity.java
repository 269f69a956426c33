/*
 * Shows news items one per page in a ViewPager backed by newsList, a list this activity and
 * NewsListPagerAdapter share. The activity clears or extends the list from App's load or search
 * methods and then notifies the adapter. The launching intent supplies the category id, an
 * optional search query and the starting position. When the adapter builds the last page it calls
 * onLastReached, which asks App to sync or search from that start, and App's onNewsListChanged
 * callbacks append rows while this activity is resumed. Selecting a page marks the item read,
 * saves it and loads its header image, and Up or Back returns the current position and category as
 * the result.
 */
package com.garnefen.clientapp.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.garnefen.clientapp.App;
import com.garnefen.clientapp.Constants;
import com.garnefen.clientapp.R;
import com.garnefen.clientapp.adapter.NewsListPagerAdapter;
import com.garnefen.clientapp.database.News;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NewsDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        App.OnNewsListChangedListener, App.OnCategoriesListChangedListener,
        NewsListPagerAdapter.OnLastReachedListener {

    /**
     * Null means category browsing; a non-null value switches loading and paging to search.
     */
    private String searchQuery;
    private ViewPager pager;
    private NewsListPagerAdapter pagerAdapter;
    /**
     * The same instance the adapter holds, so it must be changed in place and never replaced.
     */
    private List<News> newsList;
    /**
     * Index of the page on screen; it is restored from saved state and returned to the caller on
     * exit.
     */
    private int activeNewsPosition;
    private News activeNewsItem;
    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_detail);

        app = (App) getApplication();
        newsList = new ArrayList<>();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        pagerAdapter = new NewsListPagerAdapter(getSupportFragmentManager(), newsList);
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pagerAdapter.setOnLastReachedListener(this);
        pager.setOnPageChangeListener(this);

        // Load data
        Intent intent = getIntent();
        searchQuery = intent.getStringExtra(Constants.QUERY);
        long activeCategoryId = intent.getLongExtra(Constants.CATEGORY_ID, -1);
        // A fresh launch takes the position from the intent, and a re-creation such as a rotation
        // uses the saved one.
        if (savedInstanceState == null) {
            activeNewsPosition = intent.getIntExtra(Constants.NEWS_POSITION, 0);
        } else {
            activeNewsPosition = savedInstanceState.getInt(Constants.NEWS_POSITION);
        }
        // Prepare pagerAdapter
        int limit = 10;
        // At least 10 rows are loaded, or position + 3 so the target page and the two after it
        // exist before the pager moves there; position 12 loads 15 rows (0–14), while position 7
        // still loads 10.
        if (activeNewsPosition > 7) {
            limit = activeNewsPosition + 3;
        }
        // Called directly with start 0, so the list is cleared and filled before the pager is
        // first shown.
        onNewsListChanged(activeCategoryId, 0, limit);

        // The menu must be built first, or setActiveCategoryId cannot find the category item to
        // check.
        createNavigationView();
        setActiveCategoryId(activeCategoryId);

        // Categories data sync
        app.syncCategoriesList(Constants.DEFAULT_PARENT_CATEGORY_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPageSelected is called directly because the pager does not report a selection when its
        // current item doesn't change, for example at position 0. Without this call the header
        // image and the read flag would not be set. The pager keeps a position past the list to its
        // last page, and with an empty list there is no page to select.
        pager.setCurrentItem(activeNewsPosition);
        if (!newsList.isEmpty()) onPageSelected(pager.getCurrentItem());

        // Set event listeners
        app.setOnNewsListChangedListener(this);
        app.setOnCategoriesListChangedListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clear event listeners
        app.setOnNewsListChangedListener(null);
        app.setOnCategoriesListChangedListener(null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate when the activity is re-created.
        savedInstanceState.putInt(Constants.NEWS_POSITION, activeNewsPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_news_detail, menu);

        // get the searchview manager and the searchview view from xml
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Assumes your activity as the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Share text intent setup
        MenuItem shareMenuItem = menu.findItem(R.id.action_share);
        ShareActionProvider actionProvider = (ShareActionProvider) MenuItemCompat
                .getActionProvider(shareMenuItem);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true, and the rest go to the superclass.
        boolean result = true;
        int id = item.getItemId();

        // Listen for navigation events
        switch (id) {
            case android.R.id.home:
                // respond to the action bar's Up/Home button
                Intent intent = new Intent();
                // Up returns the last viewed position and the category to the calling activity
                // before finishing.
                intent.putExtra(Constants.NEWS_POSITION, activeNewsPosition);
                intent.putExtra(Constants.CATEGORY_ID, getActiveCategoryId());
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.action_search:
                break;
            case R.id.action_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // activeNewsItem is set by onPageSelected, which onResume calls before the menu can
                // be used unless the list is empty; then there is nothing to share.
                if (activeNewsItem == null) break;
                // The shared text is a page address built from the item's id and alt name joined
                // by a hyphen.
                String url = "https://newsportal.example/"+activeNewsItem.getId()+"-"+activeNewsItem.getAltName()+".html";
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                String title =getResources().getString(R.string.action_share_title);
                // Create and start the chooser
                Intent chooser = Intent.createChooser(shareIntent, title);
                // Verify the original intent will resolve to at least one activity
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooser);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // With the drawer closed, Back returns the same extras as Up.
            Intent intent = new Intent();
            intent.putExtra(Constants.NEWS_POSITION, activeNewsPosition);
            intent.putExtra(Constants.CATEGORY_ID, getActiveCategoryId());
            setResult(RESULT_OK, intent);
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The position must lie within newsList; both the pager and onResume call this method.
        activeNewsPosition = position;
        activeNewsItem = newsList.get(position);

        // Mark news as read
        activeNewsItem.setIsRead(true);
        // Written at once so the read flag persists; each selection saves, even for an item that
        // is already read.
        app.getDaoSession().getNewsDao().save(activeNewsItem);

        ImageView headerImage = findViewById(R.id.header_image);
        // Picasso loads the image URL asynchronously into the header view.
        Picasso.with(this)
                .load(activeNewsItem.getXfieldImg())
                .into(headerImage);
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPx) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    public void onCategoryClick(View view) {
        Intent intent = new Intent(this, NewsListActivity.class);
        // Opens the list for the shown item's own category, which can differ from the active one,
        // for example in all-news mode (-1).
        intent.putExtra(Constants.CATEGORY_ID, newsList.get(activeNewsPosition).getCategoryId());
        startActivity(intent);
    }

    @Override
    public void onNewsListChanged(long id, int start, int limit) {
        // Start 0 replaces the contents, and any other start appends, so a later call whose start
        // equals the current size adds the next page.
        if (start == 0) {
            newsList.clear();
        }
        if (searchQuery == null) {
            newsList.addAll(app.loadNewsList(id, start, limit));
        } else {
            newsList.addAll(app.searchNewsList(searchQuery, id, start, limit));
        }
        // Required because the adapter reads the shared list, so the pager's page count must be
        // refreshed.
        pagerAdapter.notifyDataSetChanged();

    }

    @Override
    public void onCategoriesListChanged(long parentId, int start, int limit) {
        // Rebuilding only adds items for ids not yet in the menu.
        createNavigationView();
    }

    @Override
    public void setActiveCategoryId(long id) {
        super.setActiveCategoryId(id);
        // Clears the category title set by the superclass, so the detail toolbar shows none.
        setTitle("");
    }

    @Override
    public void onLastReached(int start) {
        // start is the list size when the last page was built; new rows arrive later through
        // onNewsListChanged.
        if (searchQuery == null) {
            app.syncNewsList(getActiveCategoryId(), start);
        } else {
            app.searchNews(searchQuery, getActiveCategoryId(), start);
        }
    }
}
