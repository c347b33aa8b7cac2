/*
 * Runs a foreground service that, while the "lockscreen" opt-in and notification permission both
 * hold, listens for screen-off, screen-on and user-present broadcasts and posts a card
 * notification that opens ClubLockscreenActivity over the locked keyguard. The card content comes
 * from cards(), which mixes a rotating built-in offer with news items from the feed cached in
 * shared preferences, and only while validCache accepts that cache. A cycle counter, bumped by
 * screen-off, unlock and onDestroy, discards stale delayed posts and stops a second post within
 * one lock cycle. onStartCommand must run first, because it creates the channels and registers the
 * receiver that drives everything else.
 */
package br.com.nordenix.demo;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClubLockscreenService extends Service {
    private static final int SERVICE_NOTIFICATION = 620;
    private static final int CARD_NOTIFICATION = 621;
    private static final String SERVICE_CHANNEL = "barra_lockscreen_running_v1";
    private static final String CARD_CHANNEL = "barra_lockscreen_card_v1";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set once the receiver is registered, so repeated onStartCommand calls do not register it
     * twice and onDestroy only unregisters what was registered.
     */
    private boolean registered;
    /**
     * Only touched on the main thread: the receiver is registered without a handler, and the
     * delayed posts go through the main-looper Handler.
     */
    private long cycle = 0;
    /**
     * Starts at -1 so the first cycle, 0, is never taken as already posted; a screen-on with no
     * screen-off in between keeps the cycle and is skipped.
     */
    private long postedCycle = -1;

    /**
     * A RuntimeException from startForegroundService is turned into a status message for the user
     * instead of propagating.
     */
    static void start(Context c) {
        if (!ClubNotifications.prefs(c).getBoolean("lockscreen", false) || !ClubNotifications.permission(c)) return;
        try { c.startForegroundService(new Intent(c, ClubLockscreenService.class)); }
        catch (RuntimeException e) {
            ClubNotifications.prefs(c).edit().putString("status", "Abra o app e ative novamente a tela bloqueada.").apply();
        }
    }
    /**
     * Also dismisses, so no card or lockscreen activity outlives the service.
     */
    static void stop(Context c) { c.stopService(new Intent(c, ClubLockscreenService.class)); dismiss(c); }
    static void dismiss(Context c) { ClubLockscreenActivity.dismiss(); c.getSystemService(NotificationManager.class).cancel(CARD_NOTIFICATION); }
    /**
     * Below API 34 no check is made; from 34 the NotificationManager reports whether the user
     * allows full-screen intents.
     */
    static boolean fullScreenAllowed(Context c) { return Build.VERSION.SDK_INT < 34 || c.getSystemService(NotificationManager.class).canUseFullScreenIntent(); }
    /**
     * Hashes the whole cookie string with SHA-256 and base64 without line breaks, so the cache can
     * be tied to the session that wrote it without storing the cookie.
     */
    static String sessionStamp(String cookie) {
        try { return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(cookie.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP); }
        catch (Exception e) { return ""; }
    }
    /**
     * Four gates in order: a cookie exists and its hash equals "cacheSession", the cache is under
     * a day old, the guest cookie is present, and its token's exp lies in the future. Any parse
     * failure yields false.
     */
    static boolean validCache(Context c) {
        SharedPreferences p = ClubNotifications.prefs(c);
        String cookie = CookieManager.getInstance().getCookie(ClubNotifications.ORIGIN);
        if (cookie == null || !sessionStamp(cookie).equals(p.getString("cacheSession", ""))) return false;
        // A missing "cacheAt" defaults to 0, so the age is enormous and the cache is rejected.
        if (System.currentTimeMillis() - p.getLong("cacheAt", 0) > 24L * 60L * 60L * 1000L) return false;
        try {
            String guest = null;
            // If the guest cookie name appears more than once, the last occurrence wins.
            for (String part : cookie.split(";")) { String t = part.trim(); if (t.startsWith("__Host-barra-convidado=")) guest = t.substring("__Host-barra-convidado=".length()); }
            if (guest == null) return false;
            // The guest token's first segment is a base64url JSON payload carrying "exp" in seconds.
            String raw = new String(Base64.decode(guest.split("\\.")[0], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
            // A missing exp reads as 0 and always fails; for example, exp 1000 against a current
            // time of 999 seconds passes.
            return new JSONObject(raw).optLong("exp", 0) > System.currentTimeMillis() / 1000L;
        } catch (Exception e) { return false; }
    }
    /**
     * Cycles three fixed offers by "offerIndex" mod 3; with advance it stores i + 1, so a stored 2
     * shows offer 2, stores 3, and the next read gives 3 % 3 = 0.
     */
    static JSONObject offer(Context c, boolean advance) {
        String[] titles = {"A próxima parada é o seu futuro.", "Sua casa. Novas possibilidades.", "Energia que conecta oportunidades."};
        String[] bodies = {"Conheça os Energy Points e descubra como levar a recarga elétrica ao seu condomínio ou negócio.", "Conheça a proposta dos Lotes Sustentáveis na Barra dos Coqueiros e encontre espaço para o seu próximo capítulo.", "Leve sua marca para perto de quem quer construir, morar e se mover melhor. Seja parceiro Barra Energy."};
        String[] media = {"mobility", "home", "solar"};
        int i = ClubNotifications.prefs(c).getInt("offerIndex", 0) % 3;
        if (advance) ClubNotifications.prefs(c).edit().putInt("offerIndex", i + 1).apply();
        JSONObject o = new JSONObject(); try { o.put("kind", "ad").put("title", titles[i]).put("body", bodies[i]).put("source", "Barra Energy Club").put("media", media[i]).put("path", "/#interesse"); } catch (Exception ignored) {}
        return o;
    }
    /**
     * Returns an empty list when the cache is invalid, or when news is enabled but fewer than two
     * feed items of kind "news" match a chosen topic, even if ads are on. Otherwise the offer
     * comes first, then two consecutive news items.
     */
    static ArrayList<JSONObject> cards(Context c, boolean advance) {
        ArrayList<JSONObject> cards = new ArrayList<>(); ArrayList<JSONObject> news = new ArrayList<>(); SharedPreferences p = ClubNotifications.prefs(c); Set<String> topics = ClubNotifications.topics(c);
        if (!validCache(c)) return cards;
        try { JSONArray a = new JSONObject(p.getString("cachedFeed", "{}")).optJSONArray("items"); if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject n = a.optJSONObject(i); if (n != null && "news".equals(n.optString("contentKind")) && topics.contains(n.optString("categoryId"))) news.add(n); } } catch (Exception ignored) {}
        boolean ads = p.getBoolean("ads", false), nws = p.getBoolean("news", false);
        if (nws && news.size() < 2) return cards;
        if (ads) cards.add(offer(c, advance));
        // floorMod copes with a negative stored index and with a list shorter than before.
        // Example: 5 items and newsIndex 4 give items 4 and 0, and advancing stores (4 + 2) % 5 =
        // 1.
        if (nws) for (int count = 0, start = Math.floorMod(p.getInt("newsIndex", 0), news.size()); count < 2; count++) cards.add(news.get((start + count) % news.size()));
        if (advance && nws) p.edit().putInt("newsIndex", (Math.floorMod(p.getInt("newsIndex", 0), news.size()) + 2) % news.size()).apply();
        return cards;
    }
    private void createChannels() {
        NotificationManager m = getSystemService(NotificationManager.class);
        NotificationChannel service = new NotificationChannel(SERVICE_CHANNEL, "Tela bloqueada ativada", NotificationManager.IMPORTANCE_LOW); service.setDescription("Controle permanente para desligar a experiência da tela bloqueada.");
        // The card channel is high importance but silent, with public lock-screen visibility so
        // its text shows over the keyguard.
        NotificationChannel card = new NotificationChannel(CARD_CHANNEL, "Conteúdo sobre a tela bloqueada", NotificationManager.IMPORTANCE_HIGH); card.setSound(null, null); card.enableVibration(false); card.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); card.setDescription("Abre os cards consentidos ao bloquear a tela, quando você permite tela cheia.");
        m.createNotificationChannel(service); m.createNotificationChannel(card);
    }
    private final BroadcastReceiver events = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            // Unlock starts a new cycle and removes the card; screen-off starts a new cycle and,
            // unless the activity is showing, posts after 650 ms only if no other event changed
            // the cycle meanwhile; screen-on posts at once when the activity is not showing.
            String a = i.getAction(); if (Intent.ACTION_USER_PRESENT.equals(a)) { ++cycle; dismiss(c); }
            else if (Intent.ACTION_SCREEN_OFF.equals(a)) { final long expected = ++cycle; if (!ClubLockscreenActivity.showing()) main.postDelayed(() -> { if (expected == cycle) showCard(); }, 650); }
            else if (Intent.ACTION_SCREEN_ON.equals(a) && !ClubLockscreenActivity.showing()) showCard();
        }
    };
    /**
     * If the opt-in or permission was lost, the service stops itself instead of posting.
     */
    private void showCard() {
        if (postedCycle == cycle) return; if (!ClubNotifications.prefs(this).getBoolean("lockscreen", false) || !ClubNotifications.permission(this)) { stop(this); return; }
        if (!getSystemService(KeyguardManager.class).isKeyguardLocked()) return;
        // An expired cache leaves a status message asking the user to open the app, since nothing
        // here can refresh it.
        if (!validCache(this)) { ClubNotifications.prefs(this).edit().putString("status", "Abra o Club para atualizar o convite e as notícias da tela bloqueada.").apply(); return; }
        // Passes false so peeking at the cards does not advance the offer or news rotation; a card
        // channel the user disabled or that is missing stops the post.
        if (cards(this, false).isEmpty()) return; NotificationManager m = getSystemService(NotificationManager.class); NotificationChannel card = m.getNotificationChannel(CARD_CHANNEL); if (card == null || card.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        PendingIntent open = PendingIntent.getActivity(this, 622, new Intent(this, ClubLockscreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CARD_CHANNEL).setSmallIcon(R.drawable.ic_club_notification).setContentTitle("Sua tela Barra Energy está pronta").setContentText("Toque para ver seus cards ou use a abertura em tela cheia autorizada.").setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PUBLIC).addAction(new Notification.Action.Builder(null, "Preferências", ClubNotifications.settings(this, 623)).build());
        if (fullScreenAllowed(this)) b.setFullScreenIntent(open, true);
        // Cancelling first makes each post a fresh notification rather than an update of one still
        // shown; postedCycle is only set on success, so a SecurityException leaves the next
        // screen-on free to retry.
        try { m.cancel(CARD_NOTIFICATION); m.notify(CARD_NOTIFICATION, b.build()); postedCycle = cycle; } catch (SecurityException ignored) {}
    }
    /**
     * Re-checks the opt-in because the sticky restart can arrive after it was turned off;
     * startForeground must follow promptly after startForegroundService.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (!ClubNotifications.prefs(this).getBoolean("lockscreen", false) || !ClubNotifications.permission(this)) { stopSelf(); return START_NOT_STICKY; }
        createChannels(); PendingIntent pause = PendingIntent.getBroadcast(this, 624, new Intent(this, PauseNotificationsReceiver.class).setAction("br.com.nordenix.demo.PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, SERVICE_CHANNEL).setSmallIcon(R.drawable.ic_club_notification).setContentTitle("Tela Barra Energy ativada").setContentText("Cards consentidos a cada novo bloqueio. Toque para configurar.").setContentIntent(ClubNotifications.settings(this, 625)).setOngoing(true).addAction(new Notification.Action.Builder(null, "Desligar", pause).build()).build();
        // From API 34 a foreground service type must be given; the special-use type is passed.
        if (Build.VERSION.SDK_INT >= 34) startForeground(SERVICE_NOTIFICATION, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE); else startForeground(SERVICE_NOTIFICATION, n);
        // From API 33 the not-exported flag is passed explicitly; the protected system screen
        // broadcasts still reach the receiver.
        if (!registered) { IntentFilter f = new IntentFilter(); f.addAction(Intent.ACTION_SCREEN_OFF); f.addAction(Intent.ACTION_SCREEN_ON); f.addAction(Intent.ACTION_USER_PRESENT); if (Build.VERSION.SDK_INT >= 33) registerReceiver(events, f, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(events, f); registered = true; }
        return START_STICKY;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Bumping the cycle and clearing the handler keeps any pending delayed showCard from running
     * after destruction.
     */
    @Override public void onDestroy() { ++cycle; main.removeCallbacksAndMessages(null); if (registered) unregisterReceiver(events); dismiss(this); super.onDestroy(); }
}
