package br.com.nordenix.demo;

import static br.com.nordenix.demo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;

import java.util.Arrays;
import java.util.HashSet;

import clubsite.ClubSite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ClubFeedJobTest {
    private ClubSite site; private ShadowNotificationManager notifications;

    @Before public void setUp() throws Exception { site = ClubSite.start(); notifications = shadowOf(app().getSystemService(NotificationManager.class)); optIn("news", "ads"); signIn(3600); }
    @After public void tearDown() { site.close(); }

    @Test public void scheduledRunPostsOfferAndTwoNewsOfChosenTopicsThenWaitsForTheNextCycle() throws Exception {
        site.publish(news("n1", "energia")); site.publish(news("n2", "saude")); site.publish(news("n3", "mobilidade")); site.publish(news("n4", "energia"));
        assertTrue(scheduledRun(12).startsWith("3 notificações enviadas"));
        assertEquals("Publicidade · DEMO — A próxima parada é o seu futuro.", notifications.getNotification(510).extras.getString("android.title"));
        assertEquals("Notícia n1", notifications.getNotification(511).extras.getString("android.title")); assertEquals("Notícia n3", notifications.getNotification(512).extras.getString("android.title"));
        assertEquals(new HashSet<>(Arrays.asList("n1", "n3")), prefs().getStringSet("seen", null)); assertTrue(prefs().getLong("lastAt", 0) > 0);
        assertEquals("Aguardando o próximo ciclo escolhido.", scheduledRun(12));
    }

    @Test public void quietWindowPausesFrom22hTo8h() throws Exception {
        site.publish(news("n1", "energia")); site.publish(news("n3", "mobilidade"));
        assertEquals("Horário silencioso: novidades pausadas das 22h às 8h.", scheduledRun(23)); assertEquals("Horário silencioso: novidades pausadas das 22h às 8h.", scheduledRun(7));
        assertTrue(scheduledRun(8).startsWith("3 notificações enviadas"));
    }

    @Test public void expiredTokenIsRefusedAndSignsOut() throws Exception {
        cache(signIn(-60), news("n1", "energia")); ClubNotifications.schedule(app());
        assertEquals("Seu convite expirou. Entre novamente para retomar as novidades.", scheduledRun(12));
        assertNull(prefs().getString("cachedFeed", null)); assertNull(app().getSystemService(JobScheduler.class).getPendingJob(ClubNotifications.JOB_ID));
    }

    @Test public void fewerThanTwoNewMatchingNewsSendsNothing() throws Exception {
        site.publish(news("n1", "energia")); site.publish(news("n2", "saude"));
        assertEquals("Aguardando duas notícias novas dos seus assuntos. Nenhum anúncio foi enviado.", scheduledRun(12));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
