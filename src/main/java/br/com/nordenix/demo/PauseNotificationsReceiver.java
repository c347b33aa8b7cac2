/*
 * Receives the "Pausar" action of the news and offer notifications and the "Desligar" action of
 * the lockscreen service's notification, both sent explicitly with the PAUSE action.
 */
package br.com.nordenix.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PauseNotificationsReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) { if ("br.com.nordenix.demo.PAUSE".equals(intent.getAction())) ClubNotifications.pause(context); }
}
