/*
 * Keeps the app-wide network client and local database, and syncs news and categories from the
 * server into that database. onCreate builds a Retrofit API with an HTTP cache and a greenDAO
 * session; static getters expose the API and the request language, while the load methods read
 * pages from the local tables. Each sync method shows an optional SwipeRefreshLayout as
 * refreshing, enqueues a request, writes each returned item with insertOrReplace, then calls the
 * matching single-slot listener so the UI can reload through the load methods. Search results are
 * also kept in memory in the searchNewsList field, which searchNews fills page by page and the
 * searchNewsList method slices.
 */
package com.garnefen.clientapp;

import android.app.Application;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.garnefen.clientapp.api.Android1Api;
import com.garnefen.clientapp.database.Category;
import com.garnefen.clientapp.database.CategoryDao;
import com.garnefen.clientapp.database.DaoMaster;
import com.garnefen.clientapp.database.DaoSession;
import com.garnefen.clientapp.database.News;
import com.garnefen.clientapp.database.NewsDao;
import com.garnefen.clientapp.model.CategoryApiModel;
import com.garnefen.clientapp.model.NewsApiModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.Query;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class App extends Application {

    /**
     * Called after a news page from syncNewsList or searchNews has been stored, with the arguments
     * of the request that produced it.
     */
    public interface OnNewsListChangedListener {
        public void onNewsListChanged(long categoryId, int skip, int limit);
    }

    /**
     * Called after syncNewsItemById has stored one item, with the id that was requested.
     */
    public interface OnNewsItemChangedListener {
        public void onNewsItemChanged(long newsId);
    }

    /**
     * Called after a category page has been stored, with the request's parentId, skip and limit.
     */
    public interface OnCategoriesListChangedListener {
        public void onCategoriesListChanged(long parentId, int skip, int limit);
    }

    /**
     * Set once in onCreate; static so that code without an App reference, such as SyncService, can
     * reach the API through getApi().
     */
    private static Android1Api android1Api;
    /**
     * Always "ru" or "en" after onCreate; sent with every request so the server answers in that
     * language.
     */
    private static String apiLanguage;

    private DaoSession daoSession;

    /**
     * Each listener slot holds one listener: a new set call replaces the previous one, and setting
     * null turns that callback off.
     */
    private OnNewsListChangedListener onNewsListChangedListener;
    private OnNewsItemChangedListener onNewsItemChangedListener;
    private OnCategoriesListChangedListener onCategoriesListChangedListener;

    /**
     * Holds the stored News of the current search across pages; null until searchNews first runs,
     * and cleared when a search starts again at skip 0.
     */
    private List<News> searchNewsList;

    @Override
    public void onCreate() {
        super.onCreate();

        // Example: a device language of "de" becomes "en", while "ru" stays "ru".
        apiLanguage = Locale.getDefault().getLanguage();
        if(!apiLanguage.equals("ru")) apiLanguage = "en";

        int cacheSize = 20*1024*1024; // 20 MB
        Cache cache = new Cache(getCacheDir(), cacheSize);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(cache)
                .build();

        // Date strings in the API JSON are parsed with this pattern when the response models are
        // built.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.DOMAIN)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        android1Api = retrofit.create(Android1Api.class);

        // greenDAO's DevOpenHelper drops and recreates all tables when the schema version changes,
        // so stored news and categories are lost on such an upgrade.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,"android-1");
        Database db = helper.getWritableDb();
        daoSession = new DaoMaster(db).newSession();
    }

    public static Android1Api getApi() {
        return android1Api;
    }

    public static String getApiLanguage() {
        return apiLanguage;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public void setOnNewsListChangedListener(OnNewsListChangedListener onNewsListChangedListener) {
        this.onNewsListChangedListener = onNewsListChangedListener;
    }

    public void setOnNewsItemChangedListener(OnNewsItemChangedListener onNewsItemChangedListener) {
        this.onNewsItemChangedListener = onNewsItemChangedListener;
    }

    public void setOnCategoriesListChangedListener(OnCategoriesListChangedListener onCategoriesListChangedListener) {
        this.onCategoriesListChangedListener = onCategoriesListChangedListener;
    }

    /**
     * Reads one page of stored news, newest first, from the local database only; categoryId -1
     * means all categories. Example: skip 20 and limit 10 return rows 21 to 30 of the ordered
     * result, or fewer if the table runs out.
     */
    public List<News> loadNewsList(long categoryId, int skip, int limit) {
        Query<News> newsQuery;

        if(categoryId == -1) {
            newsQuery = getDaoSession().getNewsDao().queryBuilder()
                    .orderDesc(NewsDao.Properties.Date).offset(skip).limit(limit).build();
        } else {
            newsQuery = getDaoSession().getNewsDao().queryBuilder()
                    .where(NewsDao.Properties.CategoryId.eq(categoryId))
                    .orderDesc(NewsDao.Properties.Date).offset(skip).limit(limit).build();
        }

        return newsQuery.list();
    }

    /**
     * Default page size is 10.
     */
    public List<News> loadNewsList(long categoryId, int skip) {
        return loadNewsList(categoryId, skip, 10);
    }

    public List<News> loadNewsList(long categoryId) {
        return loadNewsList(categoryId, 0);
    }

    /**
     * Slices the in-memory search results instead of querying the database; the result depends
     * only on the cache, skip and limit. Example: with 25 cached items, skip 20 and limit 10 give
     * to = 30, clamped to 25, so items 20 to 24; skip 40 is clamped to 25 and gives an empty list.
     * Before any search it returns an empty list.
     */
    public List<News> searchNewsList(String query, long categoryId, int skip, int limit) {
        List<News> list;

        if(searchNewsList == null) {
            list = new ArrayList<News>();
        } else {
            if(skip > searchNewsList.size()) skip = searchNewsList.size();
            int to = skip + limit;
            if(to > searchNewsList.size()) to = searchNewsList.size();
            // subList returns a view backed by the cache, not a copy.
            list = searchNewsList.subList(skip, to);
        }

        return list;
    }

    /**
     * Reads a page of stored categories in ascending Position order; parentId -1 lists the
     * categories of every parent.
     */
    public List<Category> loadCategoriesList(long parentId, int skip, int limit) {
        Query<Category> categoryQuery;

        if(parentId == -1) {
            categoryQuery = getDaoSession().getCategoryDao().queryBuilder()
                    .orderAsc(CategoryDao.Properties.Position)
                    .offset(skip).limit(limit).build();
        } else {
            categoryQuery = getDaoSession().getCategoryDao().queryBuilder()
                    .where(CategoryDao.Properties.ParentId.eq(parentId))
                    .orderAsc(CategoryDao.Properties.Position)
                    .offset(skip).limit(limit).build();
        }

        return categoryQuery.list();
    }

    public List<Category> loadCategoriesList(long parentId, int skip) {
        return loadCategoriesList(parentId, skip, 10);
    }

    public List<Category> loadCategoriesList(long parentId) {
        return loadCategoriesList(parentId, 0);
    }

    /**
     * Lists the first 10 categories of any parent.
     */
    public List<Category> loadCategoriesList() {
        return loadCategoriesList(-1);
    }

    /**
     * Fetches a page of news for a category and stores it; the method returns at once and the work
     * finishes in the Retrofit callback. Stored rows are loaded and reused, so fields not set
     * here, such as the full story, keep their old values.
     */
    public void syncNewsList(long categoryId, int skip, int limit, final SwipeRefreshLayout refresh) {
        if(refresh != null)
            refresh.setRefreshing(true);

        App.getApi().getNewsList("getNewsList", categoryId, App.getApiLanguage(), skip, limit)
                .enqueue(new Callback<List<NewsApiModel>>() {
                    // Retrofit on Android runs these callbacks on the main thread, which is why
                    // the toast and refresh view can be touched here; the database writes run on
                    // that thread too.
                    @Override
                    public void onResponse(Call<List<NewsApiModel>> call, Response<List<NewsApiModel>> response) {
                        // Any status other than 200 counts as failure: stop the spinner, show an
                        // error toast and write nothing.
                        if (response.code() != 200) {
                            if (refresh != null) refresh.setRefreshing(false);
                            Toast.makeText(App.this.getApplicationContext(), R.string.sync_news_list_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        for (NewsApiModel itemApi : response.body()) {
                            // Looks up by the server id so an existing row is updated instead of a
                            // second one being added.
                            News itemDB = getDaoSession().getNewsDao().loadByRowId(itemApi.getId());
                            if (itemDB == null) {
                                itemDB = new News();
                                itemDB.setId(itemApi.getId());
                            }

                            itemDB.setTitle(itemApi.getTitle());
                            itemDB.setDate(itemApi.getDate());
                            itemDB.setCategoryId(itemApi.getCategoryId());
                            itemDB.setAltName(itemApi.getAltName());
                            itemDB.setCategoryName(itemApi.getCategoryName());
                            itemDB.setTags(itemApi.getTags());
                            itemDB.setShortStory(itemApi.getShortStory());
                            itemDB.setXfieldImg(itemApi.getXfieldImg());

                            // insertOrReplace writes the whole entity, so the row gets the server
                            // values plus whatever the loaded row already held in the other
                            // fields.
                            getDaoSession().getNewsDao().insertOrReplace(itemDB);
                        }

                        // The listener runs only after every item is stored, so it can reload with
                        // loadNewsList using the same categoryId, skip and limit.
                        if (onNewsListChangedListener != null)
                            onNewsListChangedListener.onNewsListChanged(categoryId, skip, limit);

                        if (refresh != null) refresh.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Call<List<NewsApiModel>> call, Throwable t) {
                        t.printStackTrace();
                        if (refresh != null) refresh.setRefreshing(false);
                        Toast.makeText(App.this.getApplicationContext(), R.string.sync_news_list_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Without a refresh view, only the toast reports errors.
     */
    public void syncNewsList(long categoryId, int skip, int limit) {
        syncNewsList(categoryId, skip, limit, null);
    }

    public void syncNewsList(long categoryId, int skip) {
        syncNewsList(categoryId, skip, 10);
    }

    public void syncNewsList(long categoryId) {
        syncNewsList(categoryId, 0,10);
    }

    /**
     * Same flow as syncNewsList, but for categories: each returned category is stored by id with
     * its parent, position and name, and then the categories listener gets the request's parentId,
     * skip and limit.
     */
    public void syncCategoriesList(long parentId, int skip, int limit, final SwipeRefreshLayout refresh) {
        if(refresh != null)
            refresh.setRefreshing(true);

        App.getApi().getCategoriesList("getCategoriesList", App.getApiLanguage(), parentId, skip, limit)
                .enqueue(new Callback<List<CategoryApiModel>>() {
                    @Override
                    public void onResponse(Call<List<CategoryApiModel>> call, Response<List<CategoryApiModel>> response) {
                        if (response.code() != 200) {
                            if (refresh != null) refresh.setRefreshing(false);
                            Toast.makeText(App.this.getApplicationContext(), R.string.sync_categories_list_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        for (CategoryApiModel itemApi : response.body()) {
                            Category itemDB = getDaoSession().getCategoryDao().loadByRowId(itemApi.getId());
                            if (itemDB == null) {
                                itemDB = new Category();
                                itemDB.setId(itemApi.getId());
                            }

                            itemDB.setParentId(itemApi.getParentId());
                            itemDB.setPosition(itemApi.getPosition());
                            itemDB.setName(itemApi.getName());

                            getDaoSession().getCategoryDao().insertOrReplace(itemDB);
                        }

                        if (onCategoriesListChangedListener != null)
                            onCategoriesListChangedListener.onCategoriesListChanged(parentId, skip, limit);

                        if (refresh != null) refresh.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Call<List<CategoryApiModel>> call, Throwable t) {
                        t.printStackTrace();
                        if (refresh != null) refresh.setRefreshing(false);
                        Toast.makeText(App.this.getApplicationContext(), R.string.sync_categories_list_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void syncCategoriesList(long parentId, int skip, int limit) {
        syncCategoriesList(parentId, skip, limit, null);
    }

    public void syncCategoriesList(long parentId, int skip) {
        syncCategoriesList(parentId, skip, 10);
    }

    public void syncCategoriesList(long parentId) {
        syncCategoriesList(parentId, 0, 10);
    }

    /**
     * Fetches one news item, including its full story, and stores it. On success it tells both the
     * item listener and any ContentResolver observers of the news/<newsId> content URI, so
     * observers registered by URI learn of the change without holding the listener slot.
     */
    public void syncNewsItemById(long newsId, final SwipeRefreshLayout refresh) {
        if(refresh != null)
            refresh.setRefreshing(true);

        App.getApi().getNewsItem("getNewsItem", App.getApiLanguage(), newsId)
                .enqueue(new Callback<NewsApiModel>() {
                    @Override
                    public void onResponse(Call<NewsApiModel> call, Response<NewsApiModel> response) {
                        if (response.code() != 200) {
                            if (refresh != null) refresh.setRefreshing(false);
                            Toast.makeText(App.this.getApplicationContext(), R.string.sync_news_item_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        NewsApiModel itemApi = response.body();

                        News itemDB =  getDaoSession().getNewsDao().loadByRowId(itemApi.getId());
                        if(itemDB == null) {
                            itemDB = new News();
                            itemDB.setId(itemApi.getId());
                        }

                        itemDB.setTitle(itemApi.getTitle());
                        itemDB.setDate(itemApi.getDate());
                        itemDB.setCategoryId(itemApi.getCategoryId());
                        itemDB.setAltName(itemApi.getAltName());
                        itemDB.setCategoryName(itemApi.getCategoryName());
                        itemDB.setTags(itemApi.getTags());
                        itemDB.setShortStory(itemApi.getShortStory());
                        itemDB.setFullStory(itemApi.getFullStory());
                        itemDB.setXfieldImg(itemApi.getXfieldImg());

                        getDaoSession().getNewsDao().insertOrReplace(itemDB);

                        // Passes the requested newsId, not the id read from the response.
                        if (onNewsItemChangedListener != null) onNewsItemChangedListener.onNewsItemChanged(newsId);
                        getContentResolver().notifyChange(Uri.parse("content://com.garnefen.clientapp/news/" + newsId), null);

                        if (refresh != null) refresh.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Call<NewsApiModel> call, Throwable t) {
                        t.printStackTrace();
                        if (refresh != null) refresh.setRefreshing(false);
                        Toast.makeText(App.this.getApplicationContext(), R.string.sync_news_item_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void syncNewsItemById(long newsId) {
        syncNewsItemById(newsId, null);
    }

    /**
     * Starts or continues a server search. With skip 0 the in-memory results are cleared before
     * the request is sent, so a new search begins empty; any other skip appends the next page.
     * Example: searchNews("x", -1, 0, 10) then searchNews("x", -1, 10, 10) leaves up to 20 items,
     * read back through searchNewsList.
     */
    public void searchNews(String query, long categoryId, int skip, int limit, final SwipeRefreshLayout refresh) {
        if(refresh != null)
            refresh.setRefreshing(true);

        if(searchNewsList == null) searchNewsList = new ArrayList<News>();
        if(skip == 0) searchNewsList.clear();

        App.getApi().searchNews("searchNews", query, App.getApiLanguage(), categoryId, skip, limit)
                .enqueue(new Callback<List<NewsApiModel>>() {
                    @Override
                    public void onResponse(Call<List<NewsApiModel>> call, Response<List<NewsApiModel>> response) {
                        if (response.code() != 200) {
                            if(refresh != null) refresh.setRefreshing(false);
                            Toast.makeText(App.this.getApplicationContext(), R.string.search_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // An empty first page means no matches: show the empty toast, leave the
                        // cache empty and skip the listener. An empty later page falls through and
                        // notifies the listener with nothing added.
                        if(skip == 0 && response.body().size() == 0) {
                            if(refresh != null) refresh.setRefreshing(false);
                            Toast.makeText(App.this.getApplicationContext(), R.string.search_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        for(NewsApiModel itemApi : response.body()) {

                            News itemDB =  getDaoSession().getNewsDao().loadByRowId(itemApi.getId());
                            if(itemDB == null) {
                                itemDB = new News();
                                itemDB.setId(itemApi.getId());
                            }

                            itemDB.setTitle(itemApi.getTitle());
                            itemDB.setDate(itemApi.getDate());
                            itemDB.setCategoryId(itemApi.getCategoryId());
                            itemDB.setAltName(itemApi.getAltName());
                            itemDB.setCategoryName(itemApi.getCategoryName());
                            itemDB.setTags(itemApi.getTags());
                            itemDB.setShortStory(itemApi.getShortStory());
                            itemDB.setXfieldImg(itemApi.getXfieldImg());

                            getDaoSession().getNewsDao().insertOrReplace(itemDB);

                            // Items are appended in response order after being stored, so the
                            // cache holds the same entities that were written to the database.
                            searchNewsList.add(itemDB);

                        }

                        // Uses the news-list listener, the same one syncNewsList calls, with the
                        // search's categoryId.
                        if(onNewsListChangedListener != null) onNewsListChangedListener.onNewsListChanged(categoryId, skip, limit);

                        if(refresh != null) refresh.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Call<List<NewsApiModel>> call, Throwable t) {
                        t.printStackTrace();
                        if(refresh != null) refresh.setRefreshing(false);
                        Toast.makeText(App.this.getApplicationContext(), R.string.search_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void searchNews(String query, long categoryId, int skip, int limit) {
        searchNews(query, categoryId, skip, limit, null);
    }

    public void searchNews(String query, long categoryId, int skip) {
        searchNews(query, categoryId, skip, 10);
    }

    public void searchNews(String query, long categoryId) {
        searchNews(query, categoryId, 0);
    }

    /**
     * Searches all categories (-1), starting at skip 0 with 10 results.
     */
    public void searchNews(String query) {
        searchNews(query, -1);
    }

}
