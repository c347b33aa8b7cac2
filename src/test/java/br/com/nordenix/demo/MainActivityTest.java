package br.com.nordenix.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Running this test alone starts the app under Robolectric, its host on these machines. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String loaded(MainActivity activity) { return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl(); }

    @Test public void opensTheIntentsPageOrTheClubHomeAndNewIntentsInTheSameView() {
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class, new Intent().setData(Uri.parse(ClubNotifications.ORIGIN + "/news"))).setup();
        assertEquals(ClubNotifications.ORIGIN + "/news", loaded(start.get()));
        start.newIntent(new Intent().setData(Uri.parse(ClubNotifications.ORIGIN + "/clubis"))); assertEquals(ClubNotifications.ORIGIN + "/clubis", loaded(start.get()));
        assertEquals(ClubNotifications.ORIGIN, loaded(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test public void menuOpensTheNotificationPreferences() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity); activity.onCreateOptionsMenu(menu); assertEquals("Notificações", menu.getItem(0).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0)); assertEquals(NotificationSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
