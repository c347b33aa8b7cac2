package br.com.nordenix.demo;

import static br.com.nordenix.demo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PauseNotificationsReceiverTest {
    @Test public void pauseActionOfANotificationTurnsTheOptInsOffCancelsTheJobAndRemovesTheNotification() throws Exception {
        optIn("news", "ads", "lockscreen"); ClubNotifications.schedule(app()); JobScheduler jobs = app().getSystemService(JobScheduler.class); assertNotNull(jobs.getPendingJob(ClubNotifications.JOB_ID));
        ShadowNotificationManager notifications = shadowOf(app().getSystemService(NotificationManager.class)); assertTrue(ClubNotifications.post(app(), news("n1", "energia"), 1, false));
        notifications.getNotification(511).actions[1].actionIntent.send(); shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("news", true) || prefs().getBoolean("ads", true) || prefs().getBoolean("lockscreen", true));
        assertNull(jobs.getPendingJob(ClubNotifications.JOB_ID)); assertNull(notifications.getNotification(511));
    }
}
