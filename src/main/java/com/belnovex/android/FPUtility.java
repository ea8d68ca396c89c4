package com.belnovex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 로컬 상태: 등록 정보, 저장된 기기 설정, 기기 상태를 SharedPreferences에 보관한다.
 */
public class FPUtility {
	/**
	 * Renaming this file name loses all saved registration and state.
	 */
	private static final String PREF_NAME = "belnovex_sdk";
	private static final String TOKEN = "saved_token";
	private static final String APP_KEY = "saved_app_key";
	private static final String MESSAGE_IDX = "message_idx";
	private static final String PUSH_ENABLE = "saved_push_enable";
	private static final String TIME_ZONE = "saved_time_zone";
	private static final String LANGUAGE = "saved_language";
	private static final String OS_VERSION = "saved_os_version";
	private static final String DEVICE_MODEL = "saved_device_model";
	private static final String COUNTRY_CODE = "saved_country_code";
	private static final String SYNC_REQUIRED = "sync_required";
	/**
	 * Prefix of one registration record per app key, such as "record_" + appKey.
	 */
	private static final String RECORD = "record_";
	private static final String HIDDEN_MESSAGES = "hidden_messages";

	/**
	 * These keys share the preference file with the private keys above and must not collide with
	 * them.
	 */
	static final String STATE_PUSH = "state_push";
	static final String STATE_AD = "state_ad";
	static final String STATE_TAGS = "state_tags";
	static final String STATE_IDENTITY = "state_identity";

	private static FPUtility instance;

	private final Context context;
	private final SharedPreferences prefs;

	private FPUtility(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * One instance for the application; a new application context gets a new one.
	 */
	public static synchronized FPUtility getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Compared by identity: the same application context keeps the existing instance.
		if (instance == null || instance.context != app) {
			instance = new FPUtility(app);
		}
		return instance;
	}

	/**
	 * The instance made by getInstance(Context), which the SDK's manager calls first.
	 */
	public static FPUtility getInstance() {
		// Null until getInstance(Context) has run.
		return instance;
	}

	/**
	 * false, after reporting code and message to the callback, when the value is empty.
	 */
	public boolean checkParam(String value, String code, String message, NetworkUtility.ObjectListener callback) {
		// Null and "" both count as empty.
		if (value != null && value.length() > 0) {
			return true;
		}
		if (callback != null) {
			callback.onError(code, message);
		}
		return false;
	}

	/** A value of the application's manifest meta-data, or null. */
	public String getMetaData(String name) {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return meta == null ? null : meta.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public int getDeviceOsVersion() {
		return Build.VERSION.SDK_INT;
	}

	public String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** 1 while the system lets the app post notifications, else 0. */
	public int getPushEnable() {
		return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;
	}

	/** The time zone's current offset from UTC, in minutes. */
	public int getTimeZone() {
		// Integer minutes, including daylight saving at this moment. For example, UTC+9: 32400000
		// / 60000 = 540.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}

	// Which saved settings a registration compares with the device's: this SDK checks them all.
	public boolean isCheckToken() { return true; }
	public boolean isCheckPushEnable() { return true; }
	public boolean isCheckTimeZone() { return true; }
	public boolean isCheckLanguage() { return true; }
	public boolean isCheckDeviceModel() { return true; }
	public boolean isCheckDeviceOsVersion() { return true; }
	public boolean isCheckCountryCode() { return true; }

	/** Set when a push setting did not reach the server; the next registration syncs first. */
	public boolean isSyncRequired() {
		// False until a push setting has failed to reach the server.
		return prefs.getBoolean(SYNC_REQUIRED, false);
	}

	public void setSyncRequired(boolean required) {
		prefs.edit().putBoolean(SYNC_REQUIRED, required).apply();
	}

	/** The push setting that the app last gave the SDK; on until it says otherwise. */
	public Boolean getPushEnabled() {
		// Any stored value but "N", or none at all, reads as enabled.
		return !"N".equals(prefs.getString(STATE_PUSH, "Y"));
	}

	/** Keeps a device state as the server last answered it. */
	public void saveState(String name, String value) {
		// apply updates the in-memory values at once, so a read right after sees them. The disk
		// write happens later.
		prefs.edit().putString(name, value).apply();
	}

	public void resetPushState() {
		prefs.edit().remove(STATE_PUSH).apply();
	}

	public void resetAdState() {
		prefs.edit().remove(STATE_AD).apply();
	}

	public void resetTagState() {
		prefs.edit().remove(STATE_TAGS).apply();
	}

	public void resetIdentityState() {
		prefs.edit().remove(STATE_IDENTITY).apply();
	}

	/**
	 * Drops the four states kept from server answers. Registration and saved settings stay.
	 */
	public void clearDeviceState() {
		resetPushState();
		resetAdState();
		resetTagState();
		resetIdentityState();
	}

	public void clearRegistration() {
		prefs.edit().remove(TOKEN).remove(APP_KEY).remove(MESSAGE_IDX).apply();
	}

	/** Forgets the device settings saved at the last registration. */
	public void clearSettings() {
		prefs.edit().remove(PUSH_ENABLE).remove(TIME_ZONE).remove(LANGUAGE).remove(OS_VERSION)
				.remove(DEVICE_MODEL).remove(COUNTRY_CODE).apply();
	}

	public String getSavedToken() { return prefs.getString(TOKEN, null); }
	public void setSavedToken(String token) { prefs.edit().putString(TOKEN, token).apply(); }
	public String getSavedAppKey() { return prefs.getString(APP_KEY, null); }
	public void setSavedAppKey(String appKey) { prefs.edit().putString(APP_KEY, appKey).apply(); }
	public String getMessageIdx() { return prefs.getString(MESSAGE_IDX, null); }
	public void setMessageIdx(String messageIdx) { prefs.edit().putString(MESSAGE_IDX, messageIdx).apply(); }
	/**
	 * -1 means nothing saved, since a saved value is 0 or 1.
	 */
	public int getSavedPushEnable() { return prefs.getInt(PUSH_ENABLE, -1); }
	public void setSavedPushEnable(int pushEnable) { prefs.edit().putInt(PUSH_ENABLE, pushEnable).apply(); }
	/**
	 * Integer.MIN_VALUE means nothing saved, because a real offset can be negative or zero.
	 */
	public int getSavedTimeZone() { return prefs.getInt(TIME_ZONE, Integer.MIN_VALUE); }
	public void setSavedTimeZone(int timeZone) { prefs.edit().putInt(TIME_ZONE, timeZone).apply(); }
	public String getSavedLanguage() { return prefs.getString(LANGUAGE, null); }
	public void setSavedLanguage(String language) { prefs.edit().putString(LANGUAGE, language).apply(); }
	/**
	 * -1 means nothing saved, since no API level is negative.
	 */
	public int getSavedDeviceOsVersion() { return prefs.getInt(OS_VERSION, -1); }
	public void setSavedDeviceOsVersion(int osVersion) { prefs.edit().putInt(OS_VERSION, osVersion).apply(); }
	public String getSavedDeviceModel() { return prefs.getString(DEVICE_MODEL, null); }
	public void setSavedDeviceModel(String deviceModel) { prefs.edit().putString(DEVICE_MODEL, deviceModel).apply(); }
	public String getSavedCountryCode() { return prefs.getString(COUNTRY_CODE, null); }
	public void setSavedCountryCode(String countryCode) { prefs.edit().putString(COUNTRY_CODE, countryCode).apply(); }

	/**
	 * Keeps the app key's registration record: message index, token, package and app key, in
	 * the order of their field names in FPConstants.
	 */
	public void saveRegistration(String appKey, String messageIdx, String token) {
		// Example record: "mi=12|tk=abc|pkg=com.example.app|ak=key1". A null value is written as
		// the text "null". A value must not contain "|", because the split would shift every later
		// field.
		FPConstants c = FPConstants.getInstance();
		String record = c.xmi() + "=" + messageIdx + "|" + c.xtk() + "=" + token + "|"
				+ c.xpkg() + "=" + getPackageName() + "|" + c.xak() + "=" + appKey;
		prefs.edit().putString(RECORD + appKey, record).apply();
	}

	/**
	 * The value at index of the app key's registration record, when that field has the given
	 * name; null otherwise.
	 */
	public String readStoredValue(String appKey, String name, int index) {
		String record = prefs.getString(RECORD + appKey, null);
		if (record == null) {
			return null;
		}
		// The "|" is escaped because split takes a regular expression, where "|" means
		// alternation.
		String[] fields = record.split("\\|");
		// A field that is missing, or that has another name at this position, gives null rather
		// than a wrong value.
		if (index >= fields.length || !fields[index].startsWith(name + "=")) {
			return null;
		}
		// Example: field "mi=12" with name "mi" gives "12".
		return fields[index].substring(name.length() + 1);
	}

	public void removeAppData(String appKey) {
		prefs.edit().remove(RECORD + appKey).apply();
	}

	/** The server's index of this device's token, as registered for the app key. */
	public String getTokenIdx(String appKey) {
		return readStoredValue(appKey, FPConstants.getInstance().xmi(), 0);
	}

	public String getMessageIdxByAppKey(String appKey) {
		return getTokenIdx(appKey);
	}

	public JSONObject bundleToJson(Bundle bundle) {
		JSONObject json = new JSONObject();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				try {
					// wrap turns arrays and collections into JSON. A value it cannot wrap gives
					// null, and put with null drops the key.
					json.put(key, JSONObject.wrap(bundle.get(key)));
				} catch (JSONException e) {
					FPLogger.e("bundleToJson", e.getMessage());
				}
			}
		}
		return json;
	}

	/** Hides a campaign message for the rest of today. */
	public void addHiddenMessage(String messageIdx) {
		// Locale.US keeps the digits ASCII on every device locale. "Today" follows the device's
		// default time zone.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		Set<String> hidden = new HashSet<>();
		// Entries of earlier days are dropped on each add. A new set is written because the one
		// getStringSet returns must not be modified.
		for (String entry : prefs.getStringSet(HIDDEN_MESSAGES, new HashSet<String>())) {
			if (entry.startsWith(today + ":")) {
				hidden.add(entry);
			}
		}
		// Each entry has the form "yyyyMMdd:messageIdx".
		hidden.add(today + ":" + messageIdx);
		prefs.edit().putStringSet(HIDDEN_MESSAGES, hidden).apply();
	}

	public int getScreenWidth(Activity activity) {
		return displayMetrics(activity).widthPixels;
	}

	public int getScreenHeight(Activity activity) {
		return displayMetrics(activity).heightPixels;
	}

	private DisplayMetrics displayMetrics(Activity activity) {
		return activity.getResources().getDisplayMetrics();
	}
}
