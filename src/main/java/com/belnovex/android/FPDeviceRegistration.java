/*
 * Registers this device's push token with a web service, or updates an existing registration.
 * registerDevice checks the three keys and then takes one of four paths. It can run a sync that
 * reads device info and then calls itself again. It can send a change request when the stored
 * token and app key match but a tracked attribute differs, when only the token differs, or when
 * values stored under the app key name this package. Otherwise it sends a full registration. A
 * successful registration or change writes the token, the app key and six device attributes back
 * through FPUtility, and later calls compare against those saved values.
 */
package com.belnovex.android;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 기기등록 라이브러리
 */

public class FPDeviceRegistration {
	/**
	 * Used to reach the FPUtility and BelnoVexManager singletons and to build a new NetworkUtility
	 * for each request.
	 */
	private Context context;
	/**
	 * Shared by every change request made through this instance. Starting at 1, the first two
	 * "5301" errors are retried (1→2, then 2→3), and the next one goes to the caller.
	 */
	private int retryCount = 1;

	/**
	 * Only stores the context; no request is made until registerDevice is called.
	 */
	protected FPDeviceRegistration(Context context){
		this.context = context;
	}

	/**
	 * Returns nothing directly: the outcome reaches callback asynchronously. Every completion is
	 * passed on with null data, so the caller must read the code, including "504" delivered
	 * through onError.
	 */
	protected void registerDevice(final String appKey, final String secretKey, final String token, final NetworkUtility.ObjectListener callback){
		// The checks run in order: token, then app key, then secret key. The first one that fails
		// ends the call, so with all three missing only the token check with "901" is involved.
		if(!FPUtility.getInstance(context).checkParam(token, "901", "Token 값이 없습니다.", callback)){
			return ;
		}

		if(!FPUtility.getInstance(context).checkParam(appKey, "904", "AppKey 값이 없습니다.", callback)){
			return ;
		}

		if(!FPUtility.getInstance(context).checkParam(secretKey, "903", "SecretKey 값이 없습니다.", callback)){
			return ;
		}

		// These values are read once and passed unchanged to whichever request is chosen. After a
		// success they are saved and become the baseline for the next comparison.
		String deviceModel = FPUtility.getInstance(context).getDeviceModel();
		int deviceOsVersion = FPUtility.getInstance(context).getDeviceOsVersion();
		final String countryCode = FPUtility.getInstance(context).getCountryCode();
		final String language = FPUtility.getInstance(context).getLanguage();
		final int pushEnable = FPUtility.getInstance(context).getPushEnable();
		final int timeZone = FPUtility.getInstance(context).getTimeZone();

		// The current push setting is captured before the sync, because the re-run registration
		// may change it. Both inner listeners turn push off again if it was off.
		if(FPUtility.getInstance(context).isSyncRequired()){
			final Boolean pushEnabled = FPUtility.getInstance(context).getPushEnabled();
			BelnoVexManager.getInstance(context).getDeviceInfo(new NetworkUtility.ObjectListener() {
				@Override
				public void onComplete(String code, String message, JSONObject data) {
					// On a device-info success, the method re-runs itself with the same keys and
					// wraps the callback, so the caller gets null data and the push state is
					// restored first.
					registerDevice(appKey, secretKey, token, new NetworkUtility.ObjectListener() {
						@Override
						public void onComplete(String code, String message, JSONObject data) throws JSONException {
							//동기화 전 푸시 상태로 복원
							if(!pushEnabled){
								BelnoVexManager.getInstance(context).setPushEnable(false, null);
							}

							if (callback != null) {
								callback.onComplete(code, message, null);
							}
						}

						@Override
						public void onError(String code, String message) {
							if (callback != null) {
								callback.onError(code, message);
							}
						}
					});
				}

				@Override
				public void onError(String code, String result) {
					// A "404" from device info clears the app data and the stored registration,
					// device state and settings, so the re-run is decided against cleared local
					// state.
					if ("404".equals(code)) {
						FPUtility.getInstance(context).removeAppData(appKey);
						FPUtility.getInstance(context).clearRegistration();
						FPUtility.getInstance(context).clearDeviceState();
						FPUtility.getInstance(context).clearSettings();
					}
					registerDevice(appKey, secretKey, token, new NetworkUtility.ObjectListener() {
						@Override
						public void onComplete(String code, String message, JSONObject data) throws JSONException {
							//동기화 전 푸시 상태로 복원
							if(!pushEnabled){
								BelnoVexManager.getInstance(context).setPushEnable(false, null);
							}

							if (callback != null) {
								callback.onComplete(code, message, null);
							}
						}

						@Override
						public void onError(String code, String message) {
							if (callback != null) {
								callback.onError(code, message);
							}
						}
					});
				}
			});

		}else if(token.equals(FPUtility.getInstance(context).getSavedToken()) && appKey.equals(FPUtility.getInstance(context).getSavedAppKey())){
			// Reached only when the saved token and app key both equal the given ones. Each
			// attribute is compared only if its isCheck flag is on, in the order push, time zone,
			// language, model, OS version, country. The first difference sends one change request
			// with all current values. For example, if only the time zone differs and its check is
			// on, the second branch fires.
			if(FPUtility.getInstance(context).isCheckPushEnable() && pushEnable != FPUtility.getInstance(context).getSavedPushEnable()) {
				changeDeviceToken(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, false, callback);
			}else if(FPUtility.getInstance(context).isCheckTimeZone() && timeZone != FPUtility.getInstance(context).getSavedTimeZone()){
				changeDeviceToken(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, false, callback);
			}else if(FPUtility.getInstance(context).isCheckLanguage() && !language.equals(FPUtility.getInstance(context).getSavedLanguage())){
				changeDeviceToken(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, false, callback);
			}else if(FPUtility.getInstance(context).isCheckDeviceModel() && !deviceModel.equals(FPUtility.getInstance(context).getSavedDeviceModel())){
				changeDeviceToken(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, false, callback);
			}else if(FPUtility.getInstance(context).isCheckDeviceOsVersion() && deviceOsVersion != FPUtility.getInstance(context).getSavedDeviceOsVersion()){
				changeDeviceToken(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, false, callback);
			}else if(FPUtility.getInstance(context).isCheckCountryCode() && !countryCode.equals(FPUtility.getInstance(context).getSavedCountryCode())){
				changeDeviceToken(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, false, callback);
			}else{
				// Nothing tracked has changed, so the registration is saved again with the
				// existing message index. "504" is reported through onError, and the badge-count
				// request is still sent.
				FPUtility.getInstance(context).saveRegistration(appKey, FPUtility.getInstance(context).getMessageIdx(), token);
				if(callback != null){
					callback.onError("504", "이미 등록된 토큰입니다.");
				}
				sendBadgeCount(appKey, secretKey, timeZone);
			}
		}else if(FPUtility.getInstance(context).isCheckToken() && appKey.equals(FPUtility.getInstance(context).getSavedAppKey()) && !token.equals(FPUtility.getInstance(context).getSavedToken())){
			// Same app key but a new token: a change request carries the stored token index
			// together with the new token instead of registering again.
			changeDeviceToken(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, false, callback);

		}else if(FPUtility.getInstance(context).getPackageName().equals(FPUtility.getInstance(context).readStoredValue(appKey, FPConstants.getInstance().xpkg(), 2)) &&
				appKey.equals(FPUtility.getInstance(context).readStoredValue(appKey, FPConstants.getInstance().xak(), 3))){
			// Reached when the values stored under this app key hold this package name and this
			// app key. The change request is flagged so it adds an extra parameter and, on
			// success, an install log.
			FPLogger.d("regDevice", "Change Value");
			changeDeviceToken(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, true, callback);

		}else{
			FPLogger.d("regDevice", "Reg Device");
			// No saved state matched any branch above, so a full registration is sent.
			sendDeviceRegistration(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, callback);

		}
	}

	/**
	 * @description 웹 서비스에 디바이스 등록 API를 호출한다.
	 */
	private void sendDeviceRegistration(final String appKey, final String secretKey, final String token, final int deviceOsVersion,
										final String deviceModel, final String countryCode, final int pushEnable, final int timeZone,
										final String language, final NetworkUtility.ObjectListener callback){

		// Keys come from FPConstants. The device type is always "A", and the same set is reused by
		// changeDeviceToken with a token index added.
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put(FPConstants.getInstance().pak(), appKey);
		param.put(FPConstants.getInstance().psk(), secretKey);
		param.put(FPConstants.getInstance().pd(), token);
		param.put(FPConstants.getInstance().pdt(), "A");
		param.put(FPConstants.getInstance().pav(), deviceModel);
		param.put(FPConstants.getInstance().paiv(), deviceOsVersion);
		param.put(FPConstants.getInstance().pov(), countryCode);
		param.put(FPConstants.getInstance().psv(), language);
		param.put(FPConstants.getInstance().ptz(), pushEnable);
		param.put(FPConstants.getInstance().pdc(), timeZone);

		new NetworkUtility(context).sendDeviceRequest(FPConstants.getInstance().sd(), param, new NetworkUtility.NetworkDeviceListener() {
			@Override
			public void onError(String code, String message) {
				if (callback != null) {
					callback.onError(code, message);
				}
			}

			@Override
			public void onComplete(String code, String message, String messageIdx) throws JSONException {
				// "200", "201" and "504" all count as success here. They store the returned
				// message index, the token, the app key and the six attributes, reset four state
				// groups, send the install log, save the registration and notify the manager. Any
				// other code skips all of this but is still passed to the callback.
				if("200".equals(code) || "201".equals(code) || "504".equals(code)){
					FPUtility.getInstance(context).setMessageIdx(messageIdx);
					FPUtility.getInstance(context).setSavedToken(token);
					FPUtility.getInstance(context).setSavedAppKey(appKey);

					FPUtility.getInstance(context).setSavedPushEnable(pushEnable);
					FPUtility.getInstance(context).setSavedTimeZone(timeZone);
					FPUtility.getInstance(context).setSavedLanguage(language);
					FPUtility.getInstance(context).setSavedDeviceOsVersion(deviceOsVersion);
					FPUtility.getInstance(context).setSavedDeviceModel(deviceModel);
					FPUtility.getInstance(context).setSavedCountryCode(countryCode);

					FPUtility.getInstance(context).resetPushState();
					FPUtility.getInstance(context).resetAdState();
					FPUtility.getInstance(context).resetTagState();
					FPUtility.getInstance(context).resetIdentityState();

					sendInstallApp(appKey, secretKey, timeZone);
					FPUtility.getInstance(context).saveRegistration(appKey, messageIdx, token);
					BelnoVexManager.getInstance(context).onRegistrationUpdated();

				}
				if (callback != null) {
					callback.onComplete(code, message, null);
				}
			}
		});
	}

	/**
	 * @description 웹 서비스 디바이스 토큰 변경 API를 호출한다.
	 */
	private void changeDeviceToken(final String appKey, final String secretKey, final String token, final int deviceOsVersion,
								   final String deviceModel, final String countryCode, final int pushEnable, final int timeZone,
								   final String language, final boolean isChangedPackage, final NetworkUtility.ObjectListener callback){

		// Same parameters as a full registration, plus the token index that FPUtility holds for
		// this app key.
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put(FPConstants.getInstance().pak(), appKey);
		param.put(FPConstants.getInstance().psk(), secretKey);
		param.put(FPConstants.getInstance().pti(), FPUtility.getInstance(context).getTokenIdx(appKey));
		param.put(FPConstants.getInstance().pd(), token);
		param.put(FPConstants.getInstance().pdt(), "A");
		param.put(FPConstants.getInstance().pav(), deviceModel);
		param.put(FPConstants.getInstance().paiv(), deviceOsVersion);
		param.put(FPConstants.getInstance().pov(), countryCode);
		param.put(FPConstants.getInstance().psv(), language);
		param.put(FPConstants.getInstance().ptz(), pushEnable);
		param.put(FPConstants.getInstance().pdc(), timeZone);

		// Added only on the path where stored values matched this package.
		if(isChangedPackage){
			param.put(FPConstants.getInstance().pa(), "A");
		}

		new NetworkUtility(context).sendRequest(FPConstants.getInstance().cdt(), param, new NetworkUtility.NetworkDeviceListener() {
			public void onError(String code, String message) {
				FPLogger.d("chgDeviceToken", "code : " + code + " | message : " + message);

				// "404" and "503" both clear local state and fall back to a full registration,
				// whose answer is the only one the callback hears.
				if ("404".equals(code)) {
					FPUtility.getInstance(context).removeAppData(appKey);
					FPUtility.getInstance(context).clearRegistration();
					FPUtility.getInstance(context).clearDeviceState();
					FPUtility.getInstance(context).clearSettings();
					sendDeviceRegistration(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, callback);
					return;

				}else if ("503".equals(code)) {
					FPUtility.getInstance(context).removeAppData(appKey);
					FPUtility.getInstance(context).clearRegistration();
					FPUtility.getInstance(context).clearDeviceState();
					FPUtility.getInstance(context).clearSettings();
					sendDeviceRegistration(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, callback);
					return;

				}else if ("5301".equals(code) && retryCount < 3){
					// The retry uses identical arguments, including the package flag, so a retried
					// request is the same request again.
					retryCount ++;
					changeDeviceToken(appKey, secretKey, token, deviceOsVersion, deviceModel, countryCode, pushEnable, timeZone, language, isChangedPackage, callback);
					return;
				}

				// Reached by every other error code, and by "5301" once the counter has reached 3.
				if (callback != null) {
					callback.onError(code, message);
				}
			}

			public void onComplete(String code, String message, String messageIdx) throws JSONException {
				if(code.equals("200") || code.equals("201")){
					// Unlike registration, the message index saved here comes from the value
					// already stored for this app key, and no state groups are reset. "504" is not
					// treated as success. The response's messageIdx still goes to
					// saveRegistration.
					FPUtility.getInstance(context).setMessageIdx(FPUtility.getInstance(context).getMessageIdxByAppKey(appKey));
					FPUtility.getInstance(context).setSavedToken(token);
					FPUtility.getInstance(context).setSavedAppKey(appKey);

					FPUtility.getInstance(context).setSavedPushEnable(pushEnable);
					FPUtility.getInstance(context).setSavedTimeZone(timeZone);
					FPUtility.getInstance(context).setSavedLanguage(language);
					FPUtility.getInstance(context).setSavedDeviceOsVersion(deviceOsVersion);
					FPUtility.getInstance(context).setSavedDeviceModel(deviceModel);
					FPUtility.getInstance(context).setSavedCountryCode(countryCode);

					FPUtility.getInstance(context).saveRegistration(appKey, messageIdx, token);
					BelnoVexManager.getInstance(context).onRegistrationUpdated();

					// The install log is sent only on the package path, because a plain token or
					// attribute change is not a new install.
					if(isChangedPackage){
						sendInstallApp(appKey,secretKey, timeZone);
					}
				}

				// Runs on every completion code, before the callback. Its result never reaches the
				// caller.
				fetchDeviceTag();

				if (callback != null) {
					callback.onComplete(code, message, null);
				}
			}
		});
	}

	/**
	 * 기기 정보 조회에 성공하면 기기 태그를 조회한다.
	 */
	private void fetchDeviceTag() {
		// Device tags are requested only after device info answers "200". Errors are ignored.
		BelnoVexManager.getInstance(context).getDeviceInfo(new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) {
				if ("200".equals(code)) {
					BelnoVexManager.getInstance(context).getDeviceTag(null);
				}
			}

			@Override
			public void onError(String code, String result) {

			}
		});
	}

	/**
	 * @description InstallApp 로그를 남기기 위한 웹서비스 API를 호출한다.
	 */
	private void sendInstallApp(String appKey, String secretKey, int timeZone){

		// The install log carries no token or token index, only the keys, the device type and the
		// time zone.
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put(FPConstants.getInstance().pak(), appKey);
		param.put(FPConstants.getInstance().psk(), secretKey);
		param.put(FPConstants.getInstance().pdt(), "A");
		param.put(FPConstants.getInstance().pdc(), timeZone);

		new NetworkUtility(context).sendObjectRequest(FPConstants.getInstance().sia(), param, new NetworkUtility.ObjectListener() {
			public void onError(String code, String message) {
				FPLogger.d("setInstallApp onError", "code : " + code + " | message : " + message);
			}

			public void onComplete(String code, String message, JSONObject data) {
				FPLogger.d("setInstallApp onComplete", "code : " + code + " | message : " + message);
			}
		});
	}

	/**
	 * Sends the stored token index with the keys. Its response is ignored.
	 */
	private void sendBadgeCount(String appKey, String secretKey, int timeZone){
		HashMap<String, Object> param = new HashMap<>();
		param.put(FPConstants.getInstance().pak(), appKey);
		param.put(FPConstants.getInstance().psk(), secretKey);
		param.put(FPConstants.getInstance().pti(), FPUtility.getInstance(context).getTokenIdx(appKey));
		param.put(FPConstants.getInstance().pdt(), "A");
		param.put(FPConstants.getInstance().pdc(), timeZone);

		new NetworkUtility(context).sendRequest(FPConstants.getInstance().bc(), param, (Object) new NetworkUtility.ObjectListener() {
			@Override
			public void onComplete(String code, String message, JSONObject data) {
			}

			@Override
			public void onError(String code, String result) {
			}
		});

		// Called right after the request is sent, without waiting for the badge-count response.
		BelnoVexManager.getInstance(context).onRegistrationUpdated();
	}
}
