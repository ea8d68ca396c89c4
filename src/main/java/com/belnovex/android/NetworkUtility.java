/*
 * Posts JSON requests to the push server on one shared background thread, and reports each outcome
 * on the main thread. The server address comes from the manifest meta-data, and the path is
 * appended to it. send parses the answer into code, message and data, then picks onComplete or
 * onError. sendObjectRequest passes only codes starting with "2", while sendDeviceRequest passes
 * every parsed answer. The NetworkDeviceListener overloads wrap that listener so it receives the
 * answer's messageIdx instead of the data object.
 */
package com.belnovex.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 서버 통신: 요청은 백그라운드에서 보내고, 응답(code, message, data)은 메인 스레드로 전달한다.
 */
public class NetworkUtility {
	/** The push server's address: a setting of the app's manifest. */
	public static final String SERVER_URL = "com.belnovex.android.SERVER_URL";

	/**
	 * One thread shared by all instances, so requests run one at a time, in the order they were
	 * sent.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public interface ObjectListener {
		void onComplete(String code, String message, JSONObject data) throws JSONException;

		void onError(String code, String message);
	}

	public interface NetworkDeviceListener {
		void onComplete(String code, String message, String messageIdx) throws JSONException;

		void onError(String code, String message);
	}

	private final Context context;
	/**
	 * Every listener call is posted to the main thread, so listeners may touch views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public NetworkUtility(Context context) {
		this.context = context;
	}

	/**
	 * Registration: every answer of the server reaches onComplete, so that the caller can take
	 * "504" (already registered) as registered; onError is for a request that got no answer.
	 */
	public void sendDeviceRequest(String path, HashMap<String, Object> param, final NetworkDeviceListener listener) {
		send(path, param, withMessageIdx(listener), true);
	}

	public void sendRequest(String path, HashMap<String, Object> param, final NetworkDeviceListener listener) {
		sendObjectRequest(path, param, withMessageIdx(listener));
	}

	private static ObjectListener withMessageIdx(final NetworkDeviceListener listener) {
		return new ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) throws JSONException {
				// The null fallback makes a missing messageIdx arrive as null, not as an empty
				// string.
				listener.onComplete(code, message, data.optString(FPConstants.getInstance().rmi(), null));
			}

			@Override
			public void onError(String code, String message) {
				listener.onError(code, message);
			}
		};
	}

	/** listener is an ObjectListener. */
	public void sendRequest(String path, HashMap<String, Object> param, Object listener) {
		// A listener of any other type throws ClassCastException here, on the caller's thread.
		sendObjectRequest(path, param, (ObjectListener) listener);
	}

	/** A "2xx" code reaches onComplete, any other onError. */
	public void sendObjectRequest(String path, HashMap<String, Object> param, ObjectListener listener) {
		send(path, param, listener, false);
	}

	private void send(final String path, final HashMap<String, Object> param, final ObjectListener listener, final boolean everyAnswer) {
		// Read on the calling thread before the work is queued. A missing setting turns the URL
		// into "null" plus the path, which fails to parse and is reported as code -1.
		final String server = FPUtility.getInstance(context).getMetaData(SERVER_URL);
		executor.execute(() -> {
			String code;
			String message;
			JSONObject data = new JSONObject();
			boolean answered = false;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(new JSONObject(param).toString().getBytes("UTF-8"));
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// HttpURLConnection throws here for HTTP error statuses, so a 4xx or 5xx reply
				// lands in the catch with code -1 instead of the server's own code.
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; ) {
						body.write(buffer, 0, n);
					}
				}
				connection.disconnect();
				JSONObject answer = new JSONObject(body.toString("UTF-8"));
				FPConstants c = FPConstants.getInstance();
				// getString throws when the answer has no code, which also ends in the catch.
				code = answer.getString(c.rc());
				message = answer.optString(c.rm());
				JSONObject answerData = answer.optJSONObject(c.rd());
				if (answerData != null) {
					data = answerData;
				}
				answered = true;
			} catch (Exception e) {
				FPLogger.e("NetworkUtility", path + " : " + e);
				// -1 marks a request with no usable answer; answered stays false, so it goes to
				// onError in both modes.
				code = "-1";
				message = String.valueOf(e.getMessage());
			}
			// For example, code "504" reaches onComplete for a device request but onError for an
			// object request, and code "200" reaches onComplete for both.
			final boolean complete = answered && (everyAnswer || code.startsWith("2"));
			final String resultCode = code;
			final String resultMessage = message;
			final JSONObject resultData = data;
			handler.post(() -> {
				// The request still runs without a listener; only the report is dropped.
				if (listener == null) {
					return;
				}
				if (!complete) {
					listener.onError(resultCode, resultMessage);
					return;
				}
				try {
					listener.onComplete(resultCode, resultMessage, resultData);
				} catch (JSONException e) {
					FPLogger.e("NetworkUtility", path + " : " + e);
				}
			});
		});
	}
}
