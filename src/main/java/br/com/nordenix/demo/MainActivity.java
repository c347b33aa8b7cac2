/*
 * The app's start: the club site in a full-screen WebView, so that its pages and its session
 * cookie, which the feed job and the lockscreen service read through CookieManager, stay inside
 * the app. It opens the intent's URL, or the site's home when there is none, and a new intent
 * (notifications use SINGLE_TOP) loads its own URL in the same view.
 */
package br.com.nordenix.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
    private WebView web;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); web = new WebView(this); web.getSettings().setJavaScriptEnabled(true); web.setWebViewClient(new WebViewClient()); setContentView(web); open(getIntent());
    }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); open(intent); }
    private void open(Intent intent) { web.loadUrl(intent.getData() != null ? intent.getData().toString() : ClubNotifications.ORIGIN); }
    /**
     * The one way to the preferences before any notification exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) { menu.add("Notificações"); return true; }
    @Override public boolean onOptionsItemSelected(MenuItem item) { startActivity(new Intent(this, NotificationSettingsActivity.class)); return true; }
}
