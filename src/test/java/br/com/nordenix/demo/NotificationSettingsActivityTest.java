package br.com.nordenix.demo;

import static br.com.nordenix.demo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    private final NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();

    @Test public void savingNewsAndATopicAsksThePermissionThenCreatesTheChannelsAndSchedulesTheJob() {
        click(screen, "Club News: notícias dos seus assuntos"); click(screen, "Tecnologia"); click(screen, "12 horas"); click(screen, "Salvar");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]); assertNull(app().getSystemService(android.app.job.JobScheduler.class).getPendingJob(ClubNotifications.JOB_ID));
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        NotificationManager notifications = app().getSystemService(NotificationManager.class); assertNotNull(notifications.getNotificationChannel(ClubNotifications.NEWS)); assertNotNull(notifications.getNotificationChannel(ClubNotifications.ADS));
        JobInfo job = app().getSystemService(android.app.job.JobScheduler.class).getPendingJob(ClubNotifications.JOB_ID); assertEquals(12 * 3_600_000L, job.getIntervalMillis());
        assertTrue(ClubNotifications.topics(app()).contains("tecnologia")); assertNotNull(find(screen.getWindow().getDecorView(), "Nenhuma verificação ainda.\n\nAssuntos: Energia, Sustentabilidade, Mobilidade, Tecnologia"));
    }

    @Test public void savingTheLockscreenOnStartsItsServiceAndOffStopsIt() {
        optIn(); click(screen, "Cards na tela bloqueada"); click(screen, "Salvar");
        assertEquals(ClubLockscreenService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName()); assertEquals(ClubNotifications.CONSENT_VERSION, prefs().getString("consentVersion", null));
        click(screen, "Cards na tela bloqueada"); click(screen, "Salvar");
        assertEquals(ClubLockscreenService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void checkNowShowsTheJobsStatus() throws Exception {
        optIn("news"); click(screen, "Verificar agora");
        idleUntil(() -> find(screen.getWindow().getDecorView(), "Entre com seu convite no app para receber novidades.\n\nAssuntos: Energia, Sustentabilidade, Mobilidade") != null);
    }

    @Test public void previewOpensTheLockscreenViewerAsAPreview() {
        click(screen, "Prévia da tela bloqueada"); Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ClubLockscreenActivity.class.getName(), started.getComponent().getClassName()); assertTrue(started.getBooleanExtra("preview", false));
    }
}
