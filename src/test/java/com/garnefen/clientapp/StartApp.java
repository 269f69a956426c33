package com.garnefen.clientapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): Robolectric stands in for the device. With the portal stub from stubs/ on
 * this machine, it creates App, launches the manifest's launcher activity with the launcher intent,
 * lets the sync responses arrive and prints what the screen shows. Not a test: its name keeps it
 * out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startPortal() throws Exception {
        Portal.start();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        Portal.await(() -> !refresh.isRefreshing() && drawer.size() > 1);

        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer: " + drawer.getItem(i).getTitle() + (drawer.getItem(i).isChecked() ? " (checked)" : ""));
        }
        ListView list = activity.findViewById(R.id.news_list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + list.getItemAtPosition(i));
        }
    }
}
