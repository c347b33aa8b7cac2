/*
 * Shows a full-screen card viewer built in code, either as a preview or, when the lockscreen
 * preference is on, above the keyguard. Cards come from ClubLockscreenService and page with
 * wrap-around, and render fills one shared set of panel views from the current card.
 * configureDisplay runs again on create, on a new intent and on resume, so the activity closes as
 * soon as the preferences, the permission or the cached content no longer allow it, and it reloads
 * the cards when the notification generation changes. Every way out either finishes directly or
 * goes through keyguard dismissal or the user-present broadcast.
 */
package br.com.nordenix.demo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Dismissible presentation shown over the lock screen; unlocking always goes through the keyguard. */
public final class ClubLockscreenActivity extends Activity {
    /**
     * A weak reference to the latest instance lets the static showing and dismiss reach it without
     * keeping a destroyed activity alive.
     */
    private static WeakReference<ClubLockscreenActivity> current = new WeakReference<>(null);
    private TextView type, title, body, position; private ImageView creative; private LinearLayout panel;
    /**
     * contentGeneration records the generation at which the cards were loaded; onResume compares
     * against it to decide whether to reload.
     */
    private ArrayList<JSONObject> cards; private int page; private boolean preview, registered; private long contentGeneration;
    /**
     * A preview never counts as showing.
     */
    static boolean showing() { ClubLockscreenActivity present = current.get(); return present != null && !present.isFinishing() && !present.preview; }
    static void dismiss() { ClubLockscreenActivity present = current.get(); if (present != null) present.finish(); }

    @Override public void onCreate(Bundle saved) {
        // configureDisplay sets preview, so the cards load after it. If it fails, onCreate returns
        // before the views and the receiver are set up, registered stays false, and onDestroy
        // skips unregistering.
        super.onCreate(saved); current = new WeakReference<>(this); if (!configureDisplay()) { finish(); return; } cards = ClubLockscreenService.cards(this, !preview); contentGeneration = ClubNotifications.generation(this);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF071F19); root.setFitsSystemWindows(true);
        ImageView photo = new ImageView(this); photo.setImageResource(R.drawable.barra_lockscreen); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); root.addView(photo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View shade = new View(this); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xB3071F19, 0x66071F19, 0xF5071F19})); root.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); column.setGravity(Gravity.CENTER_HORIZONTAL); int side = dp(24); column.setPadding(side, dp(26), side, dp(20)); scroll.addView(column);
        // The clock is formatted once at creation and does not tick.
        TextView clock = text(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), 52, 0xFFF6F3E8); clock.setGravity(Gravity.CENTER); column.addView(clock);
        TextView today = text(new SimpleDateFormat("EEEE, d 'de' MMMM", new Locale("pt", "BR")).format(new Date()), 14, 0xFFE8D09F); today.setGravity(Gravity.CENTER); column.addView(today);
        ImageView word = new ImageView(this); word.setImageResource(R.drawable.barra_wordmark); word.setScaleType(ImageView.ScaleType.FIT_CENTER); LinearLayout.LayoutParams wm = new LinearLayout.LayoutParams(dp(240), dp(80)); wm.topMargin = dp(22); column.addView(word, wm);
        // panel is kept as a field because change fades it after each page turn.
        panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(24), dp(22), dp(24), dp(22)); GradientDrawable card = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xE0284C3E, 0xE00B2921}); card.setCornerRadius(dp(26)); card.setStroke(dp(1), 0xFFB7A875); panel.setBackground(card); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(22); lp.bottomMargin = dp(18); column.addView(panel, lp);
        type = text("", 12, 0xFFE8D09F); type.setTypeface(null, android.graphics.Typeface.BOLD); panel.addView(type);
        creative = new ImageView(this); creative.setScaleType(ImageView.ScaleType.CENTER_CROP); GradientDrawable imageFrame = new GradientDrawable(); imageFrame.setCornerRadius(dp(16)); imageFrame.setColor(0xFF183C30); creative.setBackground(imageFrame); creative.setClipToOutline(true); LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(190)); imageLp.topMargin = dp(16); panel.addView(creative, imageLp);
        title = text("", 27, 0xFFF6F3E8); title.setTypeface(null, android.graphics.Typeface.BOLD); title.setPadding(0, dp(18), 0, dp(16)); panel.addView(title);
        body = text("", 16, 0xFFD8E5DC); body.setLineSpacing(dp(4), 1f); panel.addView(body);
        panel.addView(button("Conhecer no Club", this::openClub));
        position = text("", 13, 0xFFE8D09F); position.setGravity(Gravity.CENTER); column.addView(position);
        LinearLayout navigation = new LinearLayout(this); navigation.setGravity(Gravity.CENTER); navigation.addView(button("Anterior", () -> change(-1)), new LinearLayout.LayoutParams(0,dp(54),1)); navigation.addView(button("Próximo", () -> change(1)), new LinearLayout.LayoutParams(0,dp(54),1)); column.addView(navigation, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        column.addView(button("Desbloquear com segurança", () -> unlock(null)), new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        column.addView(button("Pausar tela Barra", () -> { ClubNotifications.pause(this); finish(); }), new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        TextView disclosure = text("Experiência de apresentação · sem cobrança por exibição.\nSeu bloqueio e sua biometria continuam ativos.", 11, 0xFFB2C9BD); disclosure.setGravity(Gravity.CENTER); column.addView(disclosure);
        // The receiver is registered last, then flagged, so onDestroy only unregisters what was
        // registered. On API 33 and above it is not exported to other apps.
        setContentView(root); render(); IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT); if (Build.VERSION.SDK_INT >= 33) registerReceiver(unlocked, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(unlocked, filter); registered = true;
    }

    private boolean configureDisplay() {
        // Only a non-preview launch with the lockscreen preference on may show above the keyguard,
        // and this activity never turns the screen on.
        preview = getIntent().getBooleanExtra("preview", false); SharedPreferences prefs = ClubNotifications.prefs(this); boolean keyguardSurface = !preview && prefs.getBoolean("lockscreen", false);
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(keyguardSurface); setTurnScreenOn(false); }
        else if (keyguardSurface) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The window flags are set whatever the result. The activity may stay only if it is a
        // preview or the lockscreen preference is on, the permission is granted, news or ads is
        // enabled, and the cache is valid.
        return (preview || prefs.getBoolean("lockscreen", false)) && ClubNotifications.permission(this) && (prefs.getBoolean("news", false) || prefs.getBoolean("ads", false)) && ClubLockscreenService.validCache(this);
    }

    /**
     * Unlocking the device by any means closes the presentation.
     */
    private final BroadcastReceiver unlocked = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) finish(); } };
    /**
     * Converts dp to pixels by display density. For example, at a density of 2.75, dp(24) gives 66
     * pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int sp, int color) { TextView view = new TextView(this); view.setText(value); view.setTextColor(color); view.setTextSize(sp); return view; }
    private Button button(String value, Runnable action) { Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextColor(0xFF071F19); button.setOnClickListener(v -> action.run()); return button; }
    /**
     * floorMod wraps in both directions: with 3 cards, page 0 plus a delta of -1 gives page 2. The
     * panel then fades from half opacity back to full over 170 ms.
     */
    private void change(int delta) { if (cards.isEmpty()) return; page = Math.floorMod(page + delta, cards.size()); render(); panel.setAlpha(.5f); panel.animate().alpha(1).setDuration(170).start(); }
    private void render() {
        // An empty card list shows fixed placeholder text and hides the image.
        if (cards.isEmpty()) { creative.setVisibility(View.GONE); type.setText("CLUB NEWS"); title.setText("Suas novidades estão chegando."); body.setText("Abra o Club, entre com seu convite e atualize seus assuntos para preparar a próxima tela."); position.setText("Sem conteúdo disponível agora"); return; }
        JSONObject card = cards.get(page); boolean advertisement = "ad".equals(card.optString("kind"));
        // Ads show a bundled image picked by media, and any unknown media falls back to the
        // mobility image. News shows the first ten characters of publishedAt, clamped with min so
        // a shorter or empty value does not throw.
        type.setText(advertisement ? "PUBLICIDADE · BARRA ENERGY" : card.optString("category", "CLUB NEWS").toUpperCase(new Locale("pt", "BR"))); creative.setVisibility(advertisement ? View.VISIBLE : View.GONE); if (advertisement) { String media = card.optString("media"); creative.setImageResource("home".equals(media) ? R.drawable.campaign_home : "solar".equals(media) ? R.drawable.campaign_solar : R.drawable.campaign_mobility); creative.setContentDescription("Fotografia de " + ("home".equals(media) ? "casa e jardim" : "solar".equals(media) ? "painéis solares" : "veículo elétrico em recarga")); } title.setText(card.optString("title")); body.setText(advertisement ? card.optString("body") : card.optString("source") + "\n\nNotícia publicada em " + card.optString("publishedAt").substring(0, Math.min(10, card.optString("publishedAt").length())) + ". Leia a matéria completa no Club e no site da fonte."); position.setText((page + 1) + " / " + cards.size() + "  ·  " + (advertisement ? "Benefício do Club" : "Notícia selecionada"));
    }
    /**
     * Ad cards open the interest anchor, while news cards or an empty list open the news path; the
     * activity start waits until after the unlock.
     */
    private void openClub() { String path = !cards.isEmpty() && "ad".equals(cards.get(page).optString("kind")) ? "/#interesse" : "/news"; unlock(() -> startActivity(new Intent(this, MainActivity.class).setData(Uri.parse(ClubNotifications.ORIGIN + path)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP))); }
    /**
     * If the keyguard is not locked, it runs the action and finishes at once. Otherwise it asks
     * the system to dismiss the keyguard and acts only on success, so a cancelled authentication
     * leaves the presentation up.
     */
    private void unlock(Runnable after) { KeyguardManager keyguard = getSystemService(KeyguardManager.class); if (!keyguard.isKeyguardLocked()) { if (after != null) after.run(); finish(); return; } keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback(){ @Override public void onDismissSucceeded(){ if (after != null) after.run(); finish(); } }); }
    /**
     * A new intent may switch preview mode, so the display is configured again and the viewer
     * restarts from the first page with reloaded cards.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (!configureDisplay()) { finish(); return; } page = 0; cards = ClubLockscreenService.cards(this, !preview); contentGeneration = ClubNotifications.generation(this); render(); }
    /**
     * The isFinishing check avoids rechecking after onCreate has already finished the activity. A
     * changed generation means new content, so the viewer reloads and goes back to page one.
     */
    @Override protected void onResume() { super.onResume(); if (isFinishing()) return; if (!configureDisplay()) { finish(); return; } if (contentGeneration != ClubNotifications.generation(this)) { page = 0; cards = ClubLockscreenService.cards(this, !preview); contentGeneration = ClubNotifications.generation(this); render(); } }
    /**
     * The static reference is cleared only if it still points here, so a newer instance keeps its
     * entry.
     */
    @Override protected void onDestroy() { if (registered) unregisterReceiver(unlocked); if (current.get() == this) current.clear(); super.onDestroy(); }
}
