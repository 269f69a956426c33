/*
 * Shows one stored news item on a pull-to-refresh page: the item id comes from the fragment
 * arguments, and the record is read from the local database into text views and a web view. While
 * the page is resumed, a content observer watches that item's content URI and redraws the page
 * when it changes. Resuming and swiping both ask the application to sync the item, passing along
 * the refresh layout. The observer is created in onCreateView, before onResume registers it and
 * onPause unregisters it.
 */
package com.garnefen.clientapp.fragment;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garnefen.clientapp.App;
import com.garnefen.clientapp.Constants;
import com.garnefen.clientapp.R;
import com.garnefen.clientapp.database.DaoSession;
import com.garnefen.clientapp.database.News;
import com.garnefen.clientapp.database.NewsDao;

public class NewsPageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    private App app;
    private View rootView;
    private NewsDao newsDao;
    private SwipeRefreshLayout refresh;
    private long activeNewsId;
    private NewsItemObserver newsItemObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (App) getActivity().getApplication();
        rootView = inflater.inflate(R.layout.fragment_news_object, container, false);

        DaoSession daoSession = app.getDaoSession();
        newsDao = daoSession.getNewsDao();

        refresh = rootView.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(this);

        // The id is read once here and reused by resume, refresh and the observer; if the key is
        // absent, getLong yields 0.
        activeNewsId = getArguments().getLong(Constants.NEWS_ID);
        loadNewsItemById(activeNewsId);
        newsItemObserver = new NewsItemObserver(new Handler());

        return rootView;
    }

    @Override
    public void onResume (){
        super.onResume();
        // Passing false for descendants means only a notification on exactly this item's URI
        // triggers the observer.
        getContext().getContentResolver().registerContentObserver(Uri.parse("content://com.garnefen.clientapp/news/" + activeNewsId), false, newsItemObserver);
        // A sync runs on every resume, not only when the user swipes.
        app.syncNewsItemById(activeNewsId, refresh);
    }

    @Override
    public void onPause (){
        super.onPause();
        getContext().getContentResolver().unregisterContentObserver(newsItemObserver);
    }

    @Override
    public void onRefresh() {
        app.syncNewsItemById(activeNewsId, refresh);
    }

    public void loadNewsItemById(long activeNewsId){
        News newsItem = newsDao.loadByRowId(activeNewsId);
        TextView newsTitle = rootView.findViewById(R.id.news_title);
        TextView newsDate = rootView.findViewById(R.id.news_date);
        TextView newsCategory = rootView.findViewById(R.id.news_category);
        WebView newsStory = rootView.findViewById(R.id.news_story);

        newsTitle.setText(newsItem.getTitle());
        newsDate.setText(DateUtils.getRelativeTimeSpanString(newsItem.getDate().getTime()));
        newsCategory.setText(newsItem.getCategoryName());

        String htmlData = newsItem.getFullStory();
        // When the full story is null or empty, the page shows the short story instead.
        if (htmlData == null || htmlData.equals("")) {
            htmlData = newsItem.getShortStory();
        }
        newsStory.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
    }

    class NewsItemObserver extends ContentObserver {

        NewsItemObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the older single-argument callback into the URI variant with no URI, so both
            // paths share one handler.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Without a uri, reload the news item this observer was registered for
            if (uri == null) {
                loadNewsItemById(activeNewsId);
                return;
            }
            // Takes the text after the prefix as the id, so a URI ending in news/42 reloads item
            // 42.
            long newsId = Long.parseLong(uri.toString().split("content://com.garnefen.clientapp/news/")[1]);
            loadNewsItemById(newsId);
        }
    }
}
