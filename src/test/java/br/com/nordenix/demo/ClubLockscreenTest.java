package br.com.nordenix.demo;

import static br.com.nordenix.demo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import clubsite.ClubSite;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ClubLockscreenTest {
    private final ShadowKeyguardManager keyguard = shadowOf(app().getSystemService(KeyguardManager.class));

    @Test public void feedCachedForTheLockscreenPostsTheCardOnScreenOffAndUnlockRemovesIt() throws Exception {
        optIn("news", "ads", "lockscreen"); String cookie = signIn(3600); ShadowNotificationManager notifications = shadowOf(app().getSystemService(NotificationManager.class));
        try (ClubSite site = ClubSite.start()) { site.publish(news("n1", "energia")); site.publish(news("n2", "mobilidade")); assertTrue(scheduledRun(12).startsWith("Conteúdo pronto para a tela bloqueada")); }
        assertEquals(ClubLockscreenService.sessionStamp(cookie), prefs().getString("cacheSession", null)); assertTrue(notifications.getAllNotifications().isEmpty());
        Robolectric.buildService(ClubLockscreenService.class).create().startCommand(0, 1); keyguard.setKeyguardLocked(true);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertEquals(ClubLockscreenActivity.class.getName(), shadowOf(notifications.getNotification(621).contentIntent).getSavedIntent().getComponent().getClassName());
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT)); shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(621));
    }

    @Test public void viewerPagesWithWrapAroundAndOpensTheOfferOnceTheKeyguardIsDismissed() throws Exception {
        optIn("news", "ads", "lockscreen"); cache(signIn(3600), news("n1", "energia"), news("n2", "mobilidade"));
        ClubLockscreenActivity viewer = Robolectric.buildActivity(ClubLockscreenActivity.class).setup().get();
        assertNotNull(find(viewer.getWindow().getDecorView(), "A próxima parada é o seu futuro."));
        click(viewer, "Anterior"); assertNotNull(find(viewer.getWindow().getDecorView(), "Notícia n2")); assertNotNull(find(viewer.getWindow().getDecorView(), "3 / 3  ·  Notícia selecionada"));
        click(viewer, "Próximo"); keyguard.setKeyguardLocked(true); click(viewer, "Conhecer no Club"); assertNull(shadowOf(viewer).getNextStartedActivity());
        keyguard.setKeyguardLocked(false); Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName()); assertEquals(ClubNotifications.ORIGIN + "/#interesse", opened.getDataString()); assertTrue(viewer.isFinishing());
    }

    @Test public void lockscreenViewerReloadsOnResumeAfterANewGenerationAndMovesTheRotationOn() throws Exception {
        optIn("news", "ads", "lockscreen"); cache(signIn(3600), news("n1", "energia"), news("n2", "mobilidade"), news("n3", "energia"));
        org.robolectric.android.controller.ActivityController<ClubLockscreenActivity> viewer = Robolectric.buildActivity(ClubLockscreenActivity.class).setup();
        ClubNotifications.invalidate(app()); viewer.pause().resume(); assertNotNull(find(viewer.get().getWindow().getDecorView(), "Sua casa. Novas possibilidades."));
        assertEquals("[Energia que conecta oportunidades., Notícia n2, Notícia n3]", titles(ClubLockscreenService.cards(app(), false)));
    }

    @Test public void validCacheRefusesAnotherSessionADayOldCacheAndAnExpiredToken() throws Exception {
        String cookie = signIn(3600); cache(cookie); assertTrue(ClubLockscreenService.validCache(app()));
        prefs().edit().putString("cacheSession", ClubLockscreenService.sessionStamp(cookie + "x")).apply(); assertFalse(ClubLockscreenService.validCache(app()));
        cache(cookie); prefs().edit().putLong("cacheAt", System.currentTimeMillis() - 25L * 3600_000L).apply(); assertFalse(ClubLockscreenService.validCache(app()));
        cache(signIn(-60)); assertFalse(ClubLockscreenService.validCache(app()));
    }

    @Test public void cardsRotateTheOfferAndTheNewsPairOnlyWhenAdvancing() throws Exception {
        optIn("news", "ads"); cache(signIn(3600), news("n1", "energia"), news("n2", "mobilidade"), news("n3", "energia"), news("x", "saude"));
        assertEquals(titles(ClubLockscreenService.cards(app(), false)), titles(ClubLockscreenService.cards(app(), true)));
        assertEquals("[Sua casa. Novas possibilidades., Notícia n3, Notícia n1]", titles(ClubLockscreenService.cards(app(), true)));
        assertEquals("[Energia que conecta oportunidades., Notícia n2, Notícia n3]", titles(ClubLockscreenService.cards(app(), true)));
        assertEquals("A próxima parada é o seu futuro.", ClubLockscreenService.cards(app(), false).get(0).optString("title"));
    }
    private static String titles(ArrayList<JSONObject> cards) { ArrayList<String> out = new ArrayList<>(); for (JSONObject card : cards) out.add(card.optString("title")); return out.toString(); }
}
