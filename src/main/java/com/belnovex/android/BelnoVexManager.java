/*
 * Sends the device's registration and settings requests to the push server, and keeps the server's
 * answers in FPUtility's local state. getInstance binds one manager to the application context and
 * makes sure FPUtility's shared instance exists first. Every settings call goes through request,
 * which adds the app key, the secret, the token index and the device type. NetworkUtility then
 * posts the request in the background and answers on the main thread. A failed setPushEnable
 * raises FPUtility's sync flag, and getDeviceInfo and onRegistrationUpdated lower it again. The
 * token index is read from the record FPUtility keeps for the app key, so it is null until a
 * registration record has been saved.
 */
package com.belnovex.android;

import android.content.Context;
import android.os.Bundle;

import com.belnovex.android.dataset.DeviceInfo;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 진입점: 기기 등록과 푸시 서버의 기기 설정(태그, 아이덴티티, 푸시/광고 수신) 요청.
 */
public class BelnoVexManager {
	/** The app's key and secret for the push server: settings of the app's manifest. */
	public static final String APP_KEY = "com.belnovex.android.APP_KEY";
	public static final String SECRET_KEY = "com.belnovex.android.SECRET_KEY";

	/**
	 * Replaced whenever getInstance sees a different application context; getInstance's class lock
	 * guards it.
	 */
	private static BelnoVexManager instance;

	private final Context context;

	private BelnoVexManager(Context context) {
		this.context = context;
	}

	/**
	 * One manager for the application; a new application context gets a new one.
	 */
	public static synchronized BelnoVexManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Called for its side effect: it creates FPUtility's shared instance, so that
		// FPUtility.getInstance() without arguments returns it afterwards.
		FPUtility.getInstance(app);
		// Compared by reference, not by equals.
		if (instance == null || instance.context != app) {
			instance = new BelnoVexManager(app);
		}
		return instance;
	}

	/**
	 * These three read the push extras that checkPush reports back; each returns null when its key
	 * is missing from the Bundle.
	 */
	public static String getMessageId(Bundle data) {
		return data.getString("msgTag");
	}

	public static String getPushMode(Bundle data) {
		return data.getString("mode");
	}

	public static String getMessageLabel(Bundle data) {
		return data.getString("lCode");
	}

	/**
	 * Registers the device with the push server under the app's key and secret and the Firebase
	 * token.
	 */
	public void setDevice(final NetworkUtility.ObjectListener listener) {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			// A failed token fetch does not skip registration: it goes ahead with a null token.
			String token = task.isSuccessful() ? task.getResult() : null;
			new FPDeviceRegistration(context).registerDevice(utility().getMetaData(APP_KEY), utility().getMetaData(SECRET_KEY), token, listener);
		});
	}

	/**
	 * Any answer ends the sync that registerDevice may have asked for.
	 */
	public void getDeviceInfo(final NetworkUtility.ObjectListener listener) {
		request(FPConstants.getInstance().di(), null, new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) throws JSONException {
				// Cleared before the listener runs, so a listener that checks isSyncRequired
				// already sees false.
				utility().setSyncRequired(false);
				// optString falls back to an empty value when the server omits a key, so a missing
				// field replaces the saved state instead of keeping it.
				utility().saveState(FPUtility.STATE_AD, data.optString(DeviceInfo.AD_ACTIVITY));
				utility().saveState(FPUtility.STATE_IDENTITY, data.optString(DeviceInfo.IDENTITY));
				if (listener != null) listener.onComplete(code, message, data);
			}

			@Override
			public void onError(String code, String message) {
				// Cleared on failure too, so a failed info request never leaves the flag raised.
				utility().setSyncRequired(false);
				if (listener != null) listener.onError(code, message);
			}
		});
	}

	/** listener may be null: the tags are then only kept. */
	public void getDeviceTag(final NetworkUtility.ObjectListener listener) {
		request(FPConstants.getInstance().dtg(), null, new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) throws JSONException {
				JSONArray tags = data.optJSONArray(FPConstants.getInstance().rtl());
				// Both branches store a JSON array string; a missing tag list becomes an empty
				// array.
				utility().saveState(FPUtility.STATE_TAGS, tags == null ? "[]" : tags.toString());
				if (listener != null) listener.onComplete(code, message, data);
			}

			@Override
			public void onError(String code, String message) {
				if (listener != null) listener.onError(code, message);
			}
		});
	}

	public void setTag(String tag, NetworkUtility.ObjectListener listener) {
		// setTag and removeTag send the same tag parameter to two different paths.
		request(FPConstants.getInstance().sta(), param(FPConstants.getInstance().ptg(), tag), listener);
	}

	public void removeTag(String tag, NetworkUtility.ObjectListener listener) {
		request(FPConstants.getInstance().rta(), param(FPConstants.getInstance().ptg(), tag), listener);
	}

	public void setIdentity(String identity, NetworkUtility.ObjectListener listener) {
		request(FPConstants.getInstance().sid(), param(FPConstants.getInstance().pid(), identity), listener);
	}

	public void removeIdentity(NetworkUtility.ObjectListener listener) {
		request(FPConstants.getInstance().rid(), null, listener);
	}

	public void setAdvertisePushEnable(boolean enable, NetworkUtility.ObjectListener listener) {
		// The server gets 1 or 0 rather than a boolean.
		request(FPConstants.getInstance().sae(), param(FPConstants.getInstance().pae(), enable ? 1 : 0), listener);
	}

	/**
	 * A setting that doesn't reach the server makes the next registration sync first.
	 */
	public void setPushEnable(final boolean enable, final NetworkUtility.ObjectListener listener) {
		request(FPConstants.getInstance().spe(), param(FPConstants.getInstance().ptz(), enable ? 1 : 0), new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) throws JSONException {
				// The saved state changes only after the server accepts the request;
				// getPushEnabled reads it back as on unless it is "N".
				utility().saveState(FPUtility.STATE_PUSH, enable ? "Y" : "N");
				if (listener != null) listener.onComplete(code, message, data);
			}

			@Override
			public void onError(String code, String message) {
				// STATE_PUSH is left as it was, so it still holds the value the server last
				// accepted.
				utility().setSyncRequired(true);
				if (listener != null) listener.onError(code, message);
			}
		});
	}

	/** Reports a push as opened. */
	public void checkPush(String msgTag, String mode, String lCode, NetworkUtility.ObjectListener listener) {
		FPConstants c = FPConstants.getInstance();
		// param returns a new mutable map, so the mode and lCode entries can be added to it.
		HashMap<String, Object> param = param(c.pmt(), msgTag);
		param.put(c.pmd(), mode);
		param.put(c.plc(), lCode);
		request(c.cp(), param, listener);
	}

	public void requestCheckMsg(String cIdx, String mIdx, NetworkUtility.ObjectListener listener) {
		request(FPConstants.getInstance().ccm(), campaign(cIdx, mIdx), listener);
	}

	public void requestReadMsg(String cIdx, String mIdx, NetworkUtility.ObjectListener listener) {
		request(FPConstants.getInstance().rcm(), campaign(cIdx, mIdx), listener);
	}

	/** The saved registration now matches the server's. */
	public void onRegistrationUpdated() {
		FPLogger.i("BelnoVexManager", "registration updated : " + utility().getMessageIdx());
		// Lowers the flag that setPushEnable raises on failure.
		utility().setSyncRequired(false);
	}

	private FPUtility utility() {
		// Looked up on each call instead of kept in a field, so this picks up an FPUtility
		// instance that getInstance has replaced.
		return FPUtility.getInstance(context);
	}

	private HashMap<String, Object> param(String name, Object value) {
		HashMap<String, Object> param = new HashMap<>();
		param.put(name, value);
		return param;
	}

	private HashMap<String, Object> campaign(String cIdx, String mIdx) {
		HashMap<String, Object> param = param(FPConstants.getInstance().pci(), cIdx);
		param.put(FPConstants.getInstance().pmi(), mIdx);
		return param;
	}

	/** Sends a request for this device: the app's key and secret and the device's token index. */
	private void request(String path, HashMap<String, Object> param, NetworkUtility.ObjectListener listener) {
		FPConstants c = FPConstants.getInstance();
		// With no parameters a new map is made; a caller's map is filled in place.
		HashMap<String, Object> all = param == null ? new HashMap<String, Object>() : param;
		String appKey = utility().getMetaData(APP_KEY);
		all.put(c.pak(), appKey);
		all.put(c.psk(), utility().getMetaData(SECRET_KEY));
		// Read from field 0 of the app key's registration record; null while no record is saved.
		all.put(c.pti(), utility().getTokenIdx(appKey));
		// A fixed device type marker goes with every request.
		all.put(c.pdt(), "A");
		new NetworkUtility(context).sendObjectRequest(path, all, listener);
	}
}
