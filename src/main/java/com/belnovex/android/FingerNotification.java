/*
 * Builds and posts a notification for a push from settings held in mutable fields. The setters
 * must run before createChannel and showNotification: the channel copies the vibration and light
 * color when it is made, and the builder reads every field when the notification is posted.
 * createChannel also records the channel id that later notifications use; until it runs, that id
 * is empty.
 */
package com.belnovex.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * 푸시 메시지 알림: 설정한 아이콘, 진동, 불빛, 색으로 푸시의 제목과 내용을 알림으로 보여준다.
 */
public class FingerNotification {
	private final Context context;
	/**
	 * Defaults to 0 and is reused on each post, so a new push replaces the previous notification
	 * unless the id is changed in between.
	 */
	private int notificationId;
	private int icon;
	private Bitmap largeIcon;
	private long[] vibrate;
	private int lightColor;
	private int lightOnMs;
	private int lightOffMs;
	private int color;
	private String channelId = "";

	public FingerNotification(Context context) {
		this.context = context;
	}

	public void setNotificationIdentifier(int notificationId) {
		this.notificationId = notificationId;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setLargeIcon(Bitmap largeIcon) {
		this.largeIcon = largeIcon;
	}

	public void setVibrate(long[] vibrate) {
		this.vibrate = vibrate;
	}

	public void setLights(int color, int onMs, int offMs) {
		this.lightColor = color;
		this.lightOnMs = onMs;
		this.lightOffMs = offMs;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** Android 8.0 이상: 이후의 알림은 이 채널로 보낸다. */
	public void createChannel(String channelId, String channelName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
			// The channel vibrates only if a pattern was set before it was created.
			channel.enableVibration(vibrate != null);
			channel.setVibrationPattern(vibrate);
			channel.enableLights(true);
			channel.setLightColor(lightColor);
			manager().createNotificationChannel(channel);
		}
		// Stored on every Android version, so the builder always gets the id, even on versions
		// where channels are skipped.
		this.channelId = channelId;
	}

	/** Posts the push's title and message; a tap sends contentIntent. */
	public void showNotification(Bundle data, PendingIntent contentIntent) {
		// The title and text come from the push's "title" and "message" extras; a missing extra
		// gives a null text.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(icon)
				.setLargeIcon(largeIcon)
				.setContentTitle(data.getString("title"))
				.setContentText(data.getString("message"))
				.setVibrate(vibrate)
				.setLights(lightColor, lightOnMs, lightOffMs)
				.setColor(color)
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		// Posting again with the same notificationId updates the existing notification in place.
		manager().notify(notificationId, builder.build());
	}

	private NotificationManager manager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
