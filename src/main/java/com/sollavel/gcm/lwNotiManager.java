/*
 * Builds and posts a status-bar notification from a title, text and ticker. Tapping it brings
 * UnityPlayerActivity back on top, clearing activities above it, and dismisses the notification.
 */
package com.sollavel.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.unity3d.player.UnityPlayerActivity;

// 푸시 메시지를 노티로 띄운다. 같은 id의 노티는 교체된다.
public class lwNotiManager {

	static void showNotification(Context context, int id, String title, String msg, String ticker) {
		Intent notificationIntent = new Intent(context, UnityPlayerActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The icon is looked up by the name drawable/app_icon in the app's own package;
		// getIdentifier gives 0 when no such resource exists.
		int appIcon = context.getResources().getIdentifier(context.getPackageName() + ":drawable/app_icon", null, null);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(appIcon)
			.setTicker(ticker)
			.setContentTitle(title)
			.setContentText(msg)
			.setAutoCancel(true)
			.setContentIntent(contentIntent);

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, mBuilder.build());
	}
}
