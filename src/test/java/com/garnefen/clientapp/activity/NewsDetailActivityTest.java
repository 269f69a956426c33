/*
 * Drives NewsDetailActivity against the local portal. Each test first syncs the first page of all
 * news and waits until ten stored items load back, so every pager opens on stored rows. The tests
 * check each page's story and read flag, how a position out of range and an empty search open, the
 * share chooser's text, and the intent behind the category link. A page is found by its title
 * among the pager's child views. A page's story is read back from the last HTML its WebView was
 * given.
 */
package com.garnefen.clientapp.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garnefen.clientapp.App;
import com.garnefen.clientapp.Constants;
import com.garnefen.clientapp.Portal;
import com.garnefen.clientapp.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {

    private App app;

    @BeforeClass
    public static void startPortal() throws Exception {
        Portal.start();
    }

    @Before
    public void syncFirstPage() {
        app = (App) RuntimeEnvironment.getApplication();
        // Category -1 stands for all categories, as in the portal's category_id default. Ten is
        // one full page, the size NewsListActivity asks for.
        app.syncNewsList(-1);
        assertTrue(Portal.await(() -> app.loadNewsList(-1).size() == 10));
    }

    /**
     * The position is the row index the list screen would pass, and category -1 opens the pager
     * over all news.
     */
    private static NewsDetailActivity open(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
                .putExtra(Constants.NEWS_POSITION, position).putExtra(Constants.CATEGORY_ID, -1L);
        return Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
    }

    /** The pager's page that shows this title. */
    private static View page(NewsDetailActivity activity, String title) {
        ViewGroup pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(((TextView) page.findViewById(R.id.news_title)).getText().toString())) return page;
        }
        // Only views the pager has already built are searched, so a title far from the current
        // item gives null.
        return null;
    }

    private static String story(View page) {
        // Takes the data of the WebView's last loadDataWithBaseURL call, so a page that reloads
        // after its item sync shows its newer story here.
        return shadowOf((WebView) page.findViewById(R.id.news_story)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void pageShowsTheFullStoryOrElseTheShortOneAndMarksTheNewsRead() {
        NewsDetailActivity activity = open(0);

        // The list sync brings no full story: the page's own item sync does, and the page reloads
        assertTrue(Portal.await(() -> story(page(activity, "Ministers meet on the river treaty")).contains("draft is due")));
        // Item 101 is the one at position 0, and opening its page is expected to set its read flag
        // in the database.
        assertTrue(app.getDaoSession().getNewsDao().load(101L).getIsRead());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Moving to the second page is expected to build its view and start that page's own item
        // sync.
        View second = page(activity, "Early results in the regional election");
        // Waits for the page's spinner to stop, not for a text, because the story expected here is
        // the short one, which is already stored.
        assertTrue(Portal.await(() -> !((SwipeRefreshLayout) second.findViewById(R.id.refresh)).isRefreshing()));
        // The test expects the short story as the fallback when the item has no full story.
        assertEquals("Counting is under way in three regions.", story(second));
        assertTrue(app.getDaoSession().getNewsDao().load(102L).getIsRead());
    }

    @Test
    public void positionPastTheHeldNewsOpensTheLastAndAnEmptySearchOpensWithNoPage() {
        // Technology holds one news item here
        Intent past = new Intent(app, NewsDetailActivity.class)
                .putExtra(Constants.NEWS_POSITION, 3).putExtra(Constants.CATEGORY_ID, 41L);
        Robolectric.buildActivity(NewsDetailActivity.class, past).setup();
        // Position 3 lies past the single item, so the pager is expected to open the last item
        // instead, which marks item 115 read.
        assertTrue(app.getDaoSession().getNewsDao().load(115L).getIsRead());

        Intent search = new Intent(app, NewsDetailActivity.class).putExtra(Constants.QUERY, "comet");
        NewsDetailActivity empty = Robolectric.buildActivity(NewsDetailActivity.class, search).setup().get();
        assertEquals(0, ((ViewPager) empty.findViewById(R.id.pager)).getChildCount());
        // Share on a pager with no page must still report the item as handled, and must start
        // nothing.
        assertTrue(shadowOf(empty).clickMenuItem(R.id.action_share));
        assertEquals(null, shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheNewsLinkWithItsAltName() throws Exception {
        // Registers an activity that accepts plain-text ACTION_SEND, so the share intent has a
        // handler to resolve.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        NewsDetailActivity activity = open(0);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share is expected to wrap the send intent in a chooser, not to start it directly.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected text puts the news id and alt name into the site's page path.
        assertEquals("https://newsportal.example/101-river-treaty.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void categoryOfTheNewsOpensItsList() {
        // Position 2 of the all-news list is expected to be the Sport item named below.
        NewsDetailActivity activity = open(2);
        View page = page(activity, "Local club wins the cup");

        TextView category = page.findViewById(R.id.news_category);
        assertEquals("Sport", category.getText().toString());
        category.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsListActivity.class.getName(), started.getComponent().getClassName());
        // The category link opens the list screen with the category id of the news, which is 40
        // for Sport in this data.
        assertEquals(40, started.getLongExtra(Constants.CATEGORY_ID, -1));
    }
}
