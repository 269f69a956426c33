package com.garnefen.clientapp.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garnefen.clientapp.App;
import com.garnefen.clientapp.Constants;
import com.garnefen.clientapp.R;
import com.garnefen.clientapp.database.News;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: one category's news (-1 for all), or the results of a search when started
 * with ACTION_SEARCH. The first page is synced on start and on pull to refresh, and the next page
 * is requested when the end of the list is reached. A tap opens NewsDetailActivity at that row.
 */
public class NewsListActivity extends BaseActivity implements App.OnNewsListChangedListener,
        App.OnCategoriesListChangedListener, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private String searchQuery;
    private SwipeRefreshLayout refresh;
    private ListView listView;
    private ArrayAdapter<String> listAdapter;
    private List<News> newsList;
    // The start of the last page asked for, so that the end of the list asks for each page once
    private int requestedStart;
    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_list);

        app = (App) getApplication();
        newsList = new ArrayList<>();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView = findViewById(R.id.news_list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        refresh = findViewById(R.id.refresh);
        refresh.setOnRefreshListener(this);

        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
        }
        long activeCategoryId = intent.getLongExtra(Constants.CATEGORY_ID, -1);

        createNavigationView();
        setActiveCategoryId(activeCategoryId);

        // Stored news shows at once, and the sync replaces it when the server answers. A search
        // starts first, so that the results of an earlier one are cleared.
        onRefresh();
        onNewsListChanged(activeCategoryId, 0, 10);

        // Categories data sync
        app.syncCategoriesList(Constants.DEFAULT_PARENT_CATEGORY_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    public void onRefresh() {
        if (searchQuery == null) {
            app.syncNewsList(getActiveCategoryId(), 0, 10, refresh);
        } else {
            app.searchNews(searchQuery, getActiveCategoryId(), 0, 10, refresh);
        }
    }

    @Override
    public void onNewsListChanged(long id, int start, int limit) {
        // Start 0 replaces the list; any other start appends a page, as in NewsDetailActivity
        if (start == 0) {
            newsList.clear();
            requestedStart = 0;
        }
        if (searchQuery == null) {
            newsList.addAll(app.loadNewsList(id, start, limit));
        } else {
            newsList.addAll(app.searchNewsList(searchQuery, id, start, limit));
        }
        listAdapter.clear();
        for (News news : newsList) {
            listAdapter.add(news.getTitle());
        }
    }

    @Override
    public void onCategoriesListChanged(long parentId, int start, int limit) {
        createNavigationView();
        // Checks the active category once its menu item exists
        setActiveCategoryId(getActiveCategoryId());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Waits for the first page, which replaces the list, so that no page is appended twice
        int start = newsList.size();
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && start > requestedStart
                && !refresh.isRefreshing()) {
            requestedStart = start;
            if (searchQuery == null) {
                app.syncNewsList(getActiveCategoryId(), start);
            } else {
                app.searchNews(searchQuery, getActiveCategoryId(), start);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra(Constants.NEWS_POSITION, position);
        intent.putExtra(Constants.CATEGORY_ID, getActiveCategoryId());
        if (searchQuery != null) {
            intent.putExtra(Constants.QUERY, searchQuery);
        }
        startActivityForResult(intent, Constants.POSITION_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.POSITION_REQUEST && resultCode == RESULT_OK && data != null) {
            int position = data.getIntExtra(Constants.NEWS_POSITION, 0);
            // The detail screen may have paged past this list: reload enough rows to show it
            onNewsListChanged(getActiveCategoryId(), 0, Math.max(newsList.size(), position + 1));
            listView.setSelection(position);
        }
    }
}
