/*
 * Helpers shared by the feed job and the lockscreen service, all keyed on one private
 * SharedPreferences file that holds the opt-ins, chosen topics, cached feed, status text and
 * counters. schedule keeps a single periodic ClubFeedJob in step with the opt-ins and the chosen
 * interval. post shows one news or offer notification per slot under id 510 + slot, which clear
 * later cancels. pause and signOut both bump the generation counter, cancel the job, stop the
 * lockscreen service and clear posted notifications; pause also turns every opt-in off, while
 * signOut drops the cached feed.
 */
package br.com.nordenix.demo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class ClubNotifications {
    static final String CONSENT_VERSION = "2026-10-14-lockscreen-v2";
    static final String NEWS = "barra_news_v1", ADS = "barra_offers_v1";
    static final int JOB_ID = 48123;
    static final String ORIGIN = "https://club-site.example";
    /**
     * Parallel to TOPIC_IDS: the same index names the same topic, which topicNames relies on.
     */
    static final String[] TOPICS = {"Energia", "Saúde", "Sustentabilidade", "Renováveis", "Mobilidade", "Lifestyle", "Alimentação", "Construção", "Arquitetura", "Tecnologia", "Economia local", "Comunidade"};
    static final String[] TOPIC_IDS = {"energia", "saude", "sustentabilidade", "renovaveis", "mobilidade", "lifestyle", "alimentacao", "construcao", "arquitetura", "tecnologia", "economia-local", "comunidade"};
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("club-notifications", Context.MODE_PRIVATE); }
    /**
     * Falls back to three default topics; the result is copied because the set from getStringSet
     * must not be modified.
     */
    static Set<String> topics(Context c) { return new HashSet<>(prefs(c).getStringSet("topics", new HashSet<>(Arrays.asList("energia", "mobilidade", "sustentabilidade")))); }
    /**
     * Output follows TOPICS order, not selection order, and ignores ids not in TOPIC_IDS.
     */
    static String topicNames(Set<String> selected) { ArrayList<String> out = new ArrayList<>(); for (int i = 0; i < TOPICS.length; i++) if (selected.contains(TOPIC_IDS[i])) out.add(TOPICS[i]); return String.join(", ", out); }
    /**
     * The runtime permission only exists from API 33; the app-wide notification switch is checked
     * on every version.
     */
    static boolean permission(Context c) { return (Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) && c.getSystemService(NotificationManager.class).areNotificationsEnabled(); }
    static boolean enabled(Context c) { return prefs(c).getBoolean("news", false) || prefs(c).getBoolean("ads", false); }
    static void channels(Context c) { NotificationManager m = c.getSystemService(NotificationManager.class); NotificationChannel news = new NotificationChannel(NEWS, "Club News", NotificationManager.IMPORTANCE_DEFAULT); news.setDescription("Notícias dos assuntos escolhidos por você. Horários sujeitos ao Android."); news.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); NotificationChannel ads = new NotificationChannel(ADS, "Publicidade do Club", NotificationManager.IMPORTANCE_DEFAULT); ads.setDescription("Campanhas visuais da Barra Energy, opcionais e separadas das notícias."); ads.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); m.createNotificationChannel(news); m.createNotificationChannel(ads); }
    /**
     * False when the channel has not been created yet as well as when the user blocked it.
     */
    static boolean channelEnabled(Context c, String id) { NotificationChannel channel = c.getSystemService(NotificationManager.class).getNotificationChannel(id); return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE; }
    /**
     * Cancels the job when nothing is enabled or permission is missing. The interval is limited to
     * 3, 6 or 12 hours, anything else falling back to 6. A pending job with the same interval is
     * left alone, so its timer is not reset; 6 hours gives 21,600,000 ms with a 30-minute flex.
     */
    static void schedule(Context c) {
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        if (!enabled(c) || !permission(c)) { scheduler.cancel(JOB_ID); return; }
        int hours = prefs(c).getInt("hours", 6); if (hours != 3 && hours != 6 && hours != 12) hours = 6;
        JobInfo pending = scheduler.getPendingJob(JOB_ID); if (pending != null && pending.getIntervalMillis() == hours * 3600000L) return;
        try { scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, ClubFeedJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(hours * 3600000L, 30L * 60L * 1000L).build()); }
        catch (RuntimeException ignored) { prefs(c).edit().putString("status", "Não foi possível agendar. Abra o app para atualizar o conteúdo.").apply(); }
    }
    /**
     * Because invalidate bumps this counter, a value read before a pause or sign-out never equals
     * the value after it.
     */
    static long generation(Context c) { return prefs(c).getLong("generation", 0); }
    static void invalidate(Context c) { prefs(c).edit().putLong("generation", generation(c) + 1).apply(); }
    /**
     * Turns off all three opt-ins and records when, then cancels the job, stops the lockscreen
     * service and removes posted notifications.
     */
    static void pause(Context c) { invalidate(c); prefs(c).edit().putBoolean("news", false).putBoolean("ads", false).putBoolean("lockscreen", false).putLong("revokedAt", System.currentTimeMillis()).putString("status", "Notificações pausadas por você.").apply(); c.getSystemService(JobScheduler.class).cancel(JOB_ID); ClubLockscreenService.stop(c); clear(c); }
    /**
     * Keeps the opt-ins but removes the cached feed and "cacheSession", so validCache fails until
     * a new cache is written.
     */
    static void signOut(Context c) { invalidate(c); c.getSystemService(JobScheduler.class).cancel(JOB_ID); ClubLockscreenService.stop(c); clear(c); prefs(c).edit().remove("cachedFeed").remove("cacheSession").apply(); }
    /**
     * Cancels ids 510 to 512, which covers only slots 0 to 2 from post.
     */
    static void clear(Context c) { NotificationManager m = c.getSystemService(NotificationManager.class); for (int i = 0; i < 3; i++) m.cancel(510 + i); }
    static PendingIntent settings(Context c, int requestCode) { return PendingIntent.getActivity(c, requestCode, new Intent(c, NotificationSettingsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
    /**
     * Returns false without posting unless permission, the kind's channel and the kind's opt-in
     * all allow it. Request code slot + 100 keeps one open intent per slot, so FLAG_UPDATE_CURRENT
     * does not overwrite another slot's; the pause intent shares code 90.
     */
    static boolean post(Context c, JSONObject item, int slot, boolean ad) {
        String channel = ad ? ADS : NEWS; if (!permission(c) || !channelEnabled(c, channel) || !prefs(c).getBoolean(ad ? "ads" : "news", false)) return false;
        String path = ad ? "/clubis" : "/news"; PendingIntent open = PendingIntent.getActivity(c, slot + 100, new Intent(c, MainActivity.class).setData(Uri.parse(ORIGIN + path)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pause = PendingIntent.getBroadcast(c, 90, new Intent(c, PauseNotificationsReceiver.class).setAction("br.com.nordenix.demo.PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A news body is composed from source and category, never from the item's own body.
        String title = item.optString("title", "Barra Energy Club"); String body = ad ? item.optString("body", "Oferta de demonstração. Abra para conhecer.") : item.optString("source", "Club News") + " · " + item.optString("category", "Notícia") + " · toque para ler na fonte pelo Club.";
        Notification.Builder publicBuilder = new Notification.Builder(c, channel).setSmallIcon(R.drawable.ic_club_notification).setContentTitle("Barra Energy Club").setContentText("Desbloqueie para ver suas novidades.");
        // setWhen backdates each slot by slot seconds, so slot 0 is newest. Content is public only
        // when "visibleContent" is on; otherwise the lock screen shows the generic public version.
        Notification notification = new Notification.Builder(c, channel).setSmallIcon(R.drawable.ic_club_notification).setColor(0xFF31513E).setContentTitle((ad ? "Publicidade · DEMO — " : "") + title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setSubText(ad ? "Oferta opcional de demonstração" : "Club News · " + item.optString("source", "")).setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).setWhen(System.currentTimeMillis() - slot * 1000L).setVisibility(prefs(c).getBoolean("visibleContent", false) ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_PRIVATE).setPublicVersion(publicBuilder.build()).setCategory(ad ? Notification.CATEGORY_PROMO : Notification.CATEGORY_RECOMMENDATION).addAction(new Notification.Action.Builder(null, "Preferências", settings(c, 91)).build()).addAction(new Notification.Action.Builder(null, "Pausar", pause).build()).build();
        // A SecurityException on notify is reported as not posted.
        try { c.getSystemService(NotificationManager.class).notify(510 + slot, notification); return true; } catch (SecurityException ignored) { return false; }
    }
}
