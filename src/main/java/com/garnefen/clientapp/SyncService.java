/*
 * Runs as an IntentService that refreshes one stored news item when it is started with a news id
 * extra. onCreate takes the NewsDao from the App's shared DaoSession, onHandleIntent reads the id
 * under Constants.NEWS_ID, and refreshNewsItemById requests the item through App.getApi() and
 * writes it with insertOrReplace. The request is enqueued, so onHandleIntent returns before the
 * response arrives, and no listener or observer is told of the write.
 */
package com.garnefen.clientapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.garnefen.clientapp.database.DaoSession;
import com.garnefen.clientapp.database.News;
import com.garnefen.clientapp.database.NewsDao;
import com.garnefen.clientapp.model.NewsApiModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncService extends IntentService {

    /**
     * Taken from the App's DaoSession so this service writes to the same database the UI reads.
     */
    private NewsDao newsDao;

    public SyncService() {
        super("SyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DaoSession daoSession = ((App)getApplication()).getDaoSession();
        newsDao = daoSession.getNewsDao();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // -1 is the default when the extra is missing, and intents carrying it are ignored.
        Long newsId = intent.getLongExtra(Constants.NEWS_ID, -1);
        if(newsId != -1) refreshNewsItemById(newsId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses the same field mapping as App.syncNewsItemById, but with no refresh view, toast or
     * listener; failures are only printed.
     */
    private void refreshNewsItemById(Long newsId) {
        App.getApi().getNewsItem("getNewsItem", App.getApiLanguage(), newsId)
                .enqueue(new Callback<NewsApiModel>() {
                    @Override
                    public void onResponse(Call<NewsApiModel> call, Response<NewsApiModel> response) {
                        NewsApiModel itemApi = response.body();
                        // No body on an unsuccessful response
                        if(itemApi == null) return;

                        // Reusing the existing row keeps the fields this method does not set, such
                        // as IsRead. A new row leaves them null.
                        News itemDB =  newsDao.loadByRowId(itemApi.getId());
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

                        newsDao.insertOrReplace(itemDB);
                    }

                    @Override
                    public void onFailure(Call<NewsApiModel> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }
}
