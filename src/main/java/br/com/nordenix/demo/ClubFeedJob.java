/*
 * Runs one feed check, started either by the job scheduler or by a manual caller, and only one
 * check can run at a time across the process. The network fetch runs on a worker thread. The
 * parsed response then goes to the main thread, which checks the session, the preference
 * generation and the settings again before it caches the feed and posts notifications. Every path
 * ends in a user-facing status string, which is saved to preferences and passed to the Result
 * callback on the main thread. Cancellation works through an Active supplier that is polled
 * between steps.
 */
package br.com.nordenix.demo;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches the news feed in the background and posts the matching notifications. */
public final class ClubFeedJob extends JobService {
    /**
     * Process-wide guard. run sets it before it starts a worker, and the worker clears it once
     * deliver returns or throws, so a second run while one is still in flight is refused at once.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);
    /**
     * Holds the flag of the latest job start; onStopJob clears it so the running check stops at
     * its next poll and jobFinished is skipped.
     */
    private AtomicBoolean jobActive;
    /**
     * Returns true because the work goes on in a background thread; jobFinished is called later
     * from the result callback, and only if the job was not stopped in the meantime.
     */
    @Override public boolean onStartJob(JobParameters params) {
        AtomicBoolean active = new AtomicBoolean(true); jobActive = active;
        run(this, false, active::get, status -> { if (active.get()) jobFinished(params, false); });
        return true;
    }
    /**
     * Returning false asks the scheduler not to reschedule this stopped run.
     */
    @Override public boolean onStopJob(JobParameters params) { if (jobActive != null) jobActive.set(false); return false; }
    interface Result { void finished(String status); }
    interface Active { boolean get(); }
    /**
     * The cookie and the generation are read on the calling thread before the worker starts;
     * complete and signOutIfCurrent compare against them later to detect a new login or changed
     * preferences. The result is always delivered on the main thread, even when the call is
     * refused as busy.
     */
    static void run(Context context, boolean manual, Active active, Result result) {
        Context app = context.getApplicationContext(); Handler main = new Handler(Looper.getMainLooper());
        if (!BUSY.compareAndSet(false, true)) { main.post(() -> result.finished("Uma consulta já está em andamento.")); return; }
        String cookie = CookieManager.getInstance().getCookie(ClubNotifications.ORIGIN);
        long generation = ClubNotifications.generation(app);
        new Thread(() -> {
            // This default stays when deliver throws, for example on a network error or an
            // oversized feed.
            String status = "Não foi possível consultar as notícias. Tente novamente com internet.";
            try { status = deliver(app, cookie, manual, active, generation); }
            catch (Exception ignored) { }
            // BUSY is cleared before the result is posted, so the callback may start another run.
            BUSY.set(false); ClubNotifications.prefs(app).edit().putString("status", status).apply(); String finalStatus = status;
            main.post(() -> result.finished(finalStatus));
        }, "barra-news-notifications").start();
    }

    private static String deliver(Context app, String cookie, boolean manual, Active active, long generation) throws Exception {
        SharedPreferences p = ClubNotifications.prefs(app);
        if (!active.get() || !ClubNotifications.enabled(app) || !ClubNotifications.permission(app)) return "Notificações desativadas. Revise as preferências e a permissão do Android.";
        if (cookie == null || !cookie.contains("__Host-barra-convidado=")) { signOutIfCurrent(app, cookie, generation); return "Entre com seu convite no app para receber novidades."; }
        long now = System.currentTimeMillis();
        if (!manual) {
            int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // The quiet window wraps midnight: hours 23 and 7 both pause, while hour 8 runs.
            // Manual runs skip both this check and the interval check.
            if (p.getBoolean("quiet", true) && (h >= 22 || h < 8)) return "Horário silencioso: novidades pausadas das 22h às 8h.";
            // The int hours value times a long constant gives long arithmetic. With hours 6 and
            // lastAt at 10:00, scheduled runs before 16:00 wait. A missing lastAt of 0 always lets
            // the first run through.
            if (now - p.getLong("lastAt", 0L) < p.getInt("hours", 6) * 3_600_000L) return "Aguardando o próximo ciclo escolhido.";
        }
        URL url = new URL(ClubNotifications.ORIGIN + "/api/news?limit=100");
        // Redirects are not followed, so a redirect shows up as a non-200 status and the cookie is
        // not sent on to another location.
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(12_000); c.setReadTimeout(18_000);
        c.setRequestProperty("Cookie", cookie); c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("User-Agent", "BarraEnergyDemo/1.1 Android");
        JSONObject response;
        try {
            // A 401 signs the user out only if the session is still the one captured in run.
            int status = c.getResponseCode(); if (status == 401) { signOutIfCurrent(app, cookie, generation); return "Seu convite expirou. Entre novamente para retomar as novidades."; }
            if (status != 200) return "As fontes estão temporariamente indisponíveis. Nenhum anúncio foi enviado.";
            // The body is capped at 512,000 bytes. Going over throws, which run turns into the
            // default failure status. The cancel check runs before each chunk is stored, and the
            // finally still disconnects.
            ByteArrayOutputStream b = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] d = new byte[8192]; int n; while ((n = in.read(d)) != -1) { if (!active.get()) return "Consulta interrompida."; if (b.size() + n > 512_000) throw new IllegalStateException("feed size"); b.write(d, 0, n); } }
            response = new JSONObject(b.toString("UTF-8"));
        } finally { c.disconnect(); }
        // The main-thread half is posted and the worker waits up to 10 seconds. The one-element
        // array lets the posted task hand back its status.
        if (!active.get()) return "Consulta interrompida."; CountDownLatch finished = new CountDownLatch(1); String[] completed = {"Consulta interrompida."}; AtomicBoolean waiting = new AtomicBoolean(true);
        new Handler(Looper.getMainLooper()).post(() -> { try { if (waiting.get()) completed[0] = complete(app, cookie, manual, active, generation, response); } finally { finished.countDown(); } });
        // On timeout, waiting is cleared so a task that runs late skips complete, and the worker
        // returns the cancelled status.
        if (!finished.await(10, TimeUnit.SECONDS)) waiting.set(false); return completed[0];
    }

    /**
     * Signs out only if neither the preference generation nor the cookie has changed since
     * capture, so a newer login survives a stale 401 or a missing cookie.
     */
    private static void signOutIfCurrent(Context app, String cookie, long generation) {
        new Handler(Looper.getMainLooper()).post(() -> { if (generation == ClubNotifications.generation(app) && Objects.equals(cookie, CookieManager.getInstance().getCookie(ClubNotifications.ORIGIN))) ClubNotifications.signOut(app); });
    }

    /**
     * Runs on the main thread. A changed generation cancels the round, and a changed cookie also
     * clears the posted notifications.
     */
    private static String complete(Context app, String cookie, boolean manual, Active active, long generation, JSONObject response) {
        if (!active.get() || generation != ClubNotifications.generation(app)) return "Preferências alteradas. Consulta cancelada.";
        SharedPreferences p = ClubNotifications.prefs(app); long now = System.currentTimeMillis();
        String currentCookie = CookieManager.getInstance().getCookie(ClubNotifications.ORIGIN);
        if (currentCookie == null || !currentCookie.equals(cookie)) { ClubNotifications.clear(app); return "A sessão mudou. Abra novamente o app."; }
        // The cache is stamped with the session and saved before the lockscreen check, so the
        // lockscreen presentation always gets fresh content.
        p.edit().putString("cachedFeed", response.toString()).putString("cacheSession", ClubLockscreenService.sessionStamp(cookie)).putLong("cacheAt", now).apply();
        if (p.getBoolean("lockscreen", false)) return "Conteúdo pronto para a tela bloqueada. Use a prévia ou bloqueie e acenda a tela.";
        // Picks at most two items that have an id and a title and whose categoryId is a chosen
        // topic. Scheduled runs skip ids already seen; manual runs may repeat them.
        Set<String> topics = ClubNotifications.topics(app); Set<String> seen = new HashSet<>(p.getStringSet("seen", new HashSet<>())); ArrayList<JSONObject> news = new ArrayList<>(); JSONArray items = response.optJSONArray("items"); if (items != null) for (int i = 0; i < items.length() && news.size() < 2; i++) { JSONObject item = items.optJSONObject(i); if (item != null && !item.optString("id").isEmpty() && !item.optString("title").isEmpty() && topics.contains(item.optString("categoryId")) && (manual || !seen.contains(item.optString("id")))) news.add(item); }
        // When the news channel is on, fewer than two matching items means nothing is sent, not
        // even the offer.
        boolean newsChannel = p.getBoolean("news", false) && ClubNotifications.channelEnabled(app, ClubNotifications.NEWS); boolean adChannel = p.getBoolean("ads", false) && ClubNotifications.channelEnabled(app, ClubNotifications.ADS); if (!newsChannel && !adChannel) return "Ative uma categoria de notificação nas preferências e no Android."; if (newsChannel && news.size() < 2) return "Aguardando duas notícias novas dos seus assuntos. Nenhum anúncio foi enviado.";
        if (!active.get() || !ClubNotifications.permission(app)) return "Envio interrompido.";
        // Earlier notifications are cleared first; the offer uses id 0 and the news items use ids
        // 1 and 2.
        ClubNotifications.clear(app); int sent = adChannel && ClubNotifications.post(app, ClubLockscreenService.offer(app, false), 0, true) ? 1 : 0;
        if (newsChannel) for (int i = 0; i < news.size() && active.get(); i++) if (ClubNotifications.post(app, news.get(i), i + 1, false)) { sent++; seen.add(news.get(i).optString("id")); }
        // Once seen passes 120 ids, it is reset to only this round's items, which keeps the stored
        // set bounded.
        if (seen.size() > 120) { seen.clear(); for (JSONObject item : news) seen.add(item.optString("id")); }
        // lastAt and seen are updated only when something was posted, so a failed round does not
        // push back the next scheduled try.
        if (sent > 0) p.edit().putLong("lastAt", now).putStringSet("seen", seen).apply();
        return sent > 0 ? sent + " notificações enviadas. A exibição na tela bloqueada depende das suas configurações do Samsung." : "O Android bloqueou as notificações. Revise as permissões e os canais.";
    }
}
