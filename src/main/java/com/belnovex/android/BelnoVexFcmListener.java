/*
 * Turns each incoming Firebase push into a Bundle holding its data entries as strings, then hands
 * that Bundle to the subclass's onMessage, with the service itself as the context.
 */
package com.belnovex.android;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * 푸시 메시지 수신: 메시지의 data를 Bundle로 onMessage에 넘긴다.
 */
public abstract class BelnoVexFcmListener extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Bundle data = new Bundle();
		for (Map.Entry<String, String> entry : message.getData().entrySet()) {
			data.putString(entry.getKey(), entry.getValue());
		}
		onMessage(this, data);
	}

	public abstract void onMessage(Context context, Bundle data);
}
