/*
 * Checks fetching a single news item against the local portal that Portal.start serves from the
 * sample data. A SyncService run on an intent that carries a news id should end with that item
 * stored, with its alt name and full story. An id the portal doesn't know should end with an error
 * toast and an empty news table. Responses land on the main looper, so each test waits through
 * Portal.await.
 */
package com.garnefen.clientapp;

import android.content.Intent;

import com.garnefen.clientapp.database.News;
import com.garnefen.clientapp.database.NewsDao;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        Portal.start();
    }

    @Test
    public void startedServiceStoresTheItemWithItsAltName() {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SyncService.class).putExtra(Constants.NEWS_ID, 113L);
        // Registered in the manifest, so that startService reaches it
        assertNotNull(app.getPackageManager().resolveService(intent, 0));

        // Calls the handler directly on the built service, with the same intent whose manifest
        // entry was just checked.
        Robolectric.buildService(SyncService.class, intent).create().get().onHandleIntent(intent);

        NewsDao newsDao = app.getDaoSession().getNewsDao();
        // The item is stored only after the response reaches the main looper, so load is polled
        // until it returns it.
        assertTrue(Portal.await(() -> newsDao.load(113L) != null));
        News news = newsDao.load(113L);
        assertEquals("club-wins-cup", news.getAltName());
        assertEquals("<p>A late goal decided the final in front of a full stadium.</p>", news.getFullStory());
    }

    @Test
    public void unknownItemShowsTheItemErrorAndStoresNothing() {
        App app = (App) RuntimeEnvironment.getApplication();

        app.syncNewsItemById(999);

        assertTrue(Portal.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Could not load this news item", ShadowToast.getTextOfLatestToast());
        // The failed fetch must leave the news table empty, and nothing else in this test writes
        // to it.
        assertEquals(0, app.getDaoSession().getNewsDao().count());
    }
}
