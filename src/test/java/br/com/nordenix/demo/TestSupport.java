package br.com.nordenix.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: opt-ins, a session on the club site, feed items, and driving the job and the screens. */
final class TestSupport {
    static Application app() { return RuntimeEnvironment.getApplication(); }
    static SharedPreferences prefs() { return ClubNotifications.prefs(app()); }
    /** Grants the notification permission, creates the channels and turns the given opt-ins on. */
    static void optIn(String... keys) { shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); ClubNotifications.channels(app()); SharedPreferences.Editor e = prefs().edit(); for (String key : keys) e.putBoolean(key, true); e.apply(); }
    /** Signs in on the club site with a guest token that expires in the given seconds; returns the cookie as the app reads it. */
    static String signIn(long expiresIn) {
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"exp\":" + (System.currentTimeMillis() / 1000L + expiresIn) + "}").getBytes(StandardCharsets.UTF_8));
        CookieManager.getInstance().setCookie(ClubNotifications.ORIGIN, "__Host-barra-convidado=" + payload + ".assinatura; Secure; Path=/"); return CookieManager.getInstance().getCookie(ClubNotifications.ORIGIN);
    }
    static JSONObject news(String id, String topic) throws Exception { return new JSONObject().put("id", id).put("title", "Notícia " + id).put("categoryId", topic).put("category", topic).put("source", "Fonte " + id).put("publishedAt", "2026-12-16T08:00:00Z").put("contentKind", "news"); }
    /** The feed cache as the job leaves it for the session of cookie. */
    static void cache(String cookie, JSONObject... items) throws Exception { prefs().edit().putString("cachedFeed", new JSONObject().put("items", new org.json.JSONArray(java.util.Arrays.asList(items))).toString()).putString("cacheSession", ClubLockscreenService.sessionStamp(cookie)).putLong("cacheAt", System.currentTimeMillis()).apply(); }
    /** Runs the job as the scheduler starts it, at the given hour of the day, and returns its status. */
    static String scheduledRun(int hour) throws Exception {
        TimeZone zone = TimeZone.getDefault(); int offset = Math.floorMod(hour - java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(new java.util.SimpleTimeZone(offset * 3_600_000, "test"));
        try { ClubFeedJob job = Robolectric.setupService(ClubFeedJob.class); job.onStartJob(null); idleUntil(() -> shadowOf(job).getIsJobFinished()); return prefs().getString("status", null); }
        finally { TimeZone.setDefault(zone); }
    }
    static void idleUntil(BooleanSupplier done) throws InterruptedException { for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); } assertTrue(done.getAsBoolean()); }
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }
    static void click(android.app.Activity activity, String text) { find(activity.getWindow().getDecorView(), text).performClick(); }
}
