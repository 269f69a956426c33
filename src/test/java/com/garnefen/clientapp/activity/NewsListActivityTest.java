/*
 * Runs NewsListActivity against the local portal and checks what it shows. The tests cover the
 * launcher's first page and drawer, Russian news on a Russian device, and a drawer category
 * opening its own list. They also cover paging at the end of the list, pull to refresh, search
 * with and without matches, and the round trip through NewsDetailActivity that returns the row to
 * show. Most tests launch through launch, which waits until the refresh spinner stops and the
 * drawer holds more than one item. Rows are the title strings held by the ListView's adapter.
 */
package com.garnefen.clientapp.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.widget.ListView;

import com.garnefen.clientapp.App;
import com.garnefen.clientapp.Constants;
import com.garnefen.clientapp.Portal;
import com.garnefen.clientapp.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {

    @BeforeClass
    public static void startPortal() throws Exception {
        Portal.start();
    }

    private static NewsListActivity launch(Intent intent) {
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // A stopped spinner only shows that the news arrived. A drawer with more than one item
        // also waits for the category items.
        assertTrue(Portal.await(() -> !refresh.isRefreshing() && drawer(activity).size() > 1));
        return activity;
    }

    private static Intent listIntent(long categoryId) {
        return new Intent(RuntimeEnvironment.getApplication(), NewsListActivity.class)
                .putExtra(Constants.CATEGORY_ID, categoryId);
    }

    private static Menu drawer(NewsListActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private static List<String> rows(NewsListActivity activity) {
        ListView list = activity.findViewById(R.id.news_list);
        List<String> rows = new ArrayList<>();
        // Each adapter item is a news title, as NewsListActivity adds them.
        for (int i = 0; i < list.getCount(); i++) rows.add((String) list.getItemAtPosition(i));
        return rows;
    }

    @Test
    public void launcherShowsNewestNewsFirstAndTheCategoriesInTheDrawer() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(NewsListActivity.class.getName(), launcher.getComponent().getClassName());

        NewsListActivity activity = launch(launcher);

        List<String> rows = rows(activity);
        assertEquals(10, rows.size());
        // 12:30 is after noon, not half past midnight: it comes before 09:00 on the same day
        assertEquals("Ministers meet on the river treaty", rows.get(0));
        assertEquals("Early results in the regional election", rows.get(1));
        Menu drawer = drawer(activity);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) items.add(drawer.getItem(i).getTitle().toString());
        // Categories follow All news in the order of their position field, which the portal sorts
        // by.
        assertEquals(Arrays.asList("All news", "World", "Sport", "Technology", "Science", "Culture"), items);
        // The launcher intent carries no category extra, so the active id falls back to -1, which
        // checks All news.
        assertTrue(drawer.findItem(R.id.all_news).isChecked());
        assertEquals("All news", activity.getTitle().toString());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianDeviceGetsRussianNews() {
        // The ru qualifier changes the device locale. The test expects the app to ask for Russian
        // records, which the portal picks by each record's language field.
        NewsListActivity activity = launch(listIntent(-1));

        assertEquals(Arrays.asList("Министры обсудили договор о реке", "Местный клуб выиграл кубок",
                "Комета видна на этой неделе"), rows(activity));
    }

    @Test
    public void drawerCategoryOpensThatCategorysList() {
        NewsListActivity all = launch(listIntent(-1));

        // 40 is the menu item id of Sport. The action starts a new list activity rather than
        // changing this one.
        drawer(all).performIdentifierAction(40, 0);
        Intent started = shadowOf(all).getNextStartedActivity();
        assertEquals(NewsListActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is launched as it is, with the category id it carries.
        NewsListActivity sport = launch(started);

        assertEquals(Arrays.asList("Local club wins the cup", "Marathon route announced"), rows(sport));
        assertEquals("Sport", sport.getTitle().toString());
        assertTrue(drawer(sport).findItem(40).isChecked());
    }

    @Test
    public void endOfListAsksForTheNextPageOnce() {
        // Category 39 is expected to hold twelve items: one full page of ten, plus two more.
        NewsListActivity world = launch(listIntent(39));
        assertEquals(10, rows(world).size());

        ListView list = world.findViewById(R.id.news_list);
        // Selecting the last row lets onScroll see the end of the list and ask for start 10.
        // requestedStart then keeps later scroll events from asking again.
        list.setSelection(9);
        // The second page, with its two items, should be appended after the first ten, giving
        // exactly twelve rows.
        assertTrue(Portal.await(() -> rows(world).size() == 12));
        assertEquals("Ferry timetable changes", rows(world).get(11));
    }

    @Test
    public void pullToRefreshSyncsTheFirstPageAgain() throws Exception {
        NewsListActivity activity = launch(listIntent(-1));
        ((App) activity.getApplication()).getDaoSession().getNewsDao().deleteAll();

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // The listener is read from the layout's private field, so that onRefresh runs as a pull
        // gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The spinner handed to the sync is expected to show at once, before any response.
        assertTrue(refresh.isRefreshing());

        assertTrue(Portal.await(() -> !refresh.isRefreshing()));
        assertEquals(10, rows(activity).size());
        // The table was emptied before the pull, so ten stored items show the first page was
        // fetched and stored again.
        assertEquals(10, ((App) activity.getApplication()).getDaoSession().getNewsDao().count());
    }

    @Test
    public void searchListsMatchesAndToastsWhenNothingIsFound() {
        Intent search = listIntent(-1).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "election");
        NewsListActivity found = launch(search);
        assertEquals(Arrays.asList("Early results in the regional election", "Election debate draws record audience"),
                rows(found));
        ((ListView) found.findViewById(R.id.news_list)).performItemClick(null, 1, 1);
        // A tap in a search list passes the query on, so the detail pager pages through the same
        // results.
        Intent detail = shadowOf(found).getNextStartedActivityForResult().intent;
        assertEquals("election", detail.getStringExtra(Constants.QUERY));
        assertEquals(1, detail.getIntExtra(Constants.NEWS_POSITION, -1));

        // putExtra replaces the query on the same intent object, so this launch searches again
        // with the new word.
        NewsListActivity none = launch(search.putExtra(SearchManager.QUERY, "volcano"));
        assertEquals(0, rows(none).size());
        // A search with no match is expected to show this toast and to leave the list empty.
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensDetailAndItsResultShowsTheRowItEndedAt() {
        // The activity is built through a controller, not launch, so it can be paused, stopped and
        // restarted around the detail screen.
        ActivityController<NewsListActivity> controller = Robolectric.buildActivity(NewsListActivity.class, listIntent(39)).setup();
        NewsListActivity activity = controller.get();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // Only the spinner is awaited here, because this test reads no drawer items.
        assertTrue(Portal.await(() -> !refresh.isRefreshing()));
        ListView list = activity.findViewById(R.id.news_list);

        // Row 9 is the last row of the first page.
        list.performItemClick(null, 9, 9);
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NewsDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(Constants.POSITION_REQUEST, detail.requestCode);
        assertEquals(9, detail.intent.getIntExtra(Constants.NEWS_POSITION, -1));
        assertEquals(39, detail.intent.getLongExtra(Constants.CATEGORY_ID, -1));
        // Pausing clears the App listeners, as happens when the detail screen covers the list.
        controller.pause().stop();

        // The last page asks for more, so the detail pages past the list's 10 rows
        NewsDetailActivity opened = Robolectric.buildActivity(NewsDetailActivity.class, detail.intent).setup().get();
        ViewPager pager = opened.findViewById(R.id.pager);
        // The test polls the adapter count, not the child views, because the pager builds views
        // only near its current item.
        assertTrue(Portal.await(() -> pager.getAdapter().getCount() == 12));
        pager.setCurrentItem(11);
        // Going back is expected to set the result to the current position, 11.
        opened.onBackPressed();

        // Hands the detail's result code and intent to the list activity, since the two were built
        // separately. onActivityResult then reloads Math.max(10, 11 + 1) = 12 rows, starting from
        // 0.
        shadowOf(activity).receiveResult(detail.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        // Resuming registers the App listeners again.
        controller.restart().start().resume();
        // Idling the main looper lets the list lay out, so that the selection of row 11 takes
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, list.getCount());
        // Row 11 must be the last one visible, the row the detail screen ended at.
        assertEquals(11, list.getLastVisiblePosition());
    }
}
