/*
 * Gathers helpers used across the app. Most read or write single values in Pref under PrefKey
 * names, such as FCM topics stored as JSON, push flags and a tag string. The rest build file
 * names, map MIME types to extensions, and read package, task and device details from system
 * services. Pref is initialised in KensingtonApp.onCreate, ahead of any activity.
 */
package com.sylefen.app.global

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.Settings
import android.telephony.TelephonyManager
import com.sylefen.app.global.Pref.getBooleanValue
import com.sylefen.app.global.Pref.getStringValue
import com.sylefen.app.global.Pref.saveStringValue
import com.sylefen.app.model.FcmTopic
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import timber.log.Timber

object KstUtils {
    fun storeTopic(userTopic: FcmTopic) {
        val topicPref = GsonUtils.toJson(userTopic)
        saveStringValue(PrefKey.FCM_TOPICS.value, topicPref)
    }

    /**
     * A missing or empty stored value yields a fresh FcmTopic without parsing, so callers get a
     * default object.
     */
    fun getTopics(): FcmTopic {
        val topicsJson = getStringValue(PrefKey.FCM_TOPICS.value, "")
        return if (topicsJson.isNullOrEmpty()) FcmTopic() else GsonUtils.fromJson(topicsJson, FcmTopic::class.java)
    }

    fun setFingerTag(tag: String) {
        saveStringValue(PrefKey.FINGER_TAG.value, tag)
    }

    /**
     * An empty stored tag is reported as null, so saving an empty string clears it.
     */
    fun getFingerTag(): String? {
        val ret = getStringValue(PrefKey.FINGER_TAG.value, "")
        return if (ret == "") null else ret
    }

    fun isFcmTokenEmpty(): Boolean {
        val fcmToken = getStringValue(PrefKey.FCM_TOKEN.value, "")
        return fcmToken.isNullOrEmpty()
    }

    fun isPermissionAgree(): Boolean {
        return getBooleanValue(PrefKey.PERMISSION_AGREE.value, false)
    }

    /**
     * The default is "Y", so push counts as on until a status is saved. Any other stored value
     * means off.
     */
    fun isReceivePush(): Boolean {
        return getStringValue(PrefKey.RECEIVE_PUSH.value, "Y") == "Y"
    }

    fun setPushStatus(status: String) {
        saveStringValue(PrefKey.RECEIVE_PUSH.value, status)
    }

    fun getPushStatus(): String {
        return getStringValue(PrefKey.RECEIVE_PUSH.value, "Y") ?: "Y"
    }

    fun setAdPushStatus(status: String) {
        saveStringValue(PrefKey.RECEIVE_ADPUSH.value, status)
    }

    /**
     * Unlike the general push flag, ad push defaults to "N".
     */
    fun getAdPushStatus(): String {
        return getStringValue(PrefKey.RECEIVE_ADPUSH.value, "N") ?: "N"
    }

    /**
     * Builds prefix + 14 digits of local time (year, month, day, hour, minute, second) + suffix.
     * For example, prefix "IMG_" and suffix ".JPG" give "IMG_", then 14 digits, then ".JPG". Two
     * calls in the same second return the same name.
     */
    fun createFilenameWithTimestamp(prefix: String, suffix: String): String {
        val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA)
        val dateString = simpleDateFormat.format(Date())

        return "${prefix}${dateString}${suffix}"
    }

    enum class FileExt(private val ext: String) {
        JPEG(".JPG"),
        PNG(".PNG"),
        AVI(".AVI"),
        MP3(".MP3"),
        MP4(".MP4");

        fun value(): String = ext
    }

    enum class MimeType(private val type: String, val ext: String) {
        TEXT_PLAIN("text/plain", "txt"),
        TEXT_HTML("text/html", "html"),
        IMAGE_PNG("image/png", "png"),
        IMAGE_JPG("image/jpg", "jpg"),
        IMAGE_JPEG("image/jpeg", "jpeg"),
        PDF("application/pdf", "pdf"),
        AVI("video/x-msvideo", "avi"),
        MPEG("video/mpeg", "mpeg"),
        ZIP("application/zip", "zip");

        fun value(): String = type
    }

    /**
     * Returns only the extension, without a dot, for a MIME type matched case-insensitively
     * against the lower-case table: "IMAGE/PNG" gives "png", and an unknown type gives an empty
     * string.
     */
    fun createTempFilename(contentType: String): String {

        for(mimeType in MimeType.values()) {
            if(mimeType.value() == contentType.toLowerCase()) {
                return mimeType.ext
            }
        }
        return ""
    }

    fun getPublicDirectory(publicDir: String): File {
        return Environment.getExternalStoragePublicDirectory(publicDir)
    }

    /**
     * 최상단 액티비티에 대한 정보
     * @param context
     */
    @SuppressLint("NewApi")
    fun getTopActivity(context: Context): String? {
        // Requests at most one running task and returns the class name of its top activity, or
        // null when none is recorded. The name is also logged.
        val systemService = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val taskInfo: List<ActivityManager.RunningTaskInfo> = systemService.getRunningTasks(1)
        val componentInfo = taskInfo.get(0).topActivity
        Timber.e(
            "CURRENT Activity ::"
                    + taskInfo.get(0).topActivity?.className
                    + ", Package Name : " + componentInfo?.packageName
        )
        return taskInfo.get(0).topActivity?.className
    }

    /**
     * Falls back to "unknown" when package info cannot be read, but versionName itself may still
     * be null.
     */
    fun getVersionName(context: Context): String? {
        val packageInfo = getPackageInfoByPkgName(context)
        val version: String?
        if (packageInfo == null) {
            version = "unknown"
        } else {
            version = packageInfo.versionName
        }
        return version
    }

    /**
     * -1 marks that package info could not be read.
     */
    fun getVersionCode(context: Context): Int {
        val packageInfo = getPackageInfoByPkgName(context)
        val version: Int
        if (packageInfo == null) {
            version = -1
        } else {
            version = packageInfo.versionCode
        }
        return version
    }

    fun getPackageInfoByPkgName(context: Context): PackageInfo? {
        var info: PackageInfo?
        try {
            info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            info = null
        }

        return info
    }

    /**
     * 단말 정보를 이용한 UUID 생성
     * @param context
     * @return
     */
    fun getDevicesUUID(context: Context): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val tmDevice: String?
        val tmSerial: String?
        val androidId: String?
        try {
            // Prefixing "" turns a null value into the text "null", so hashCode is never called on
            // null.
            tmDevice = "" + tm.deviceId
            tmSerial = "" + tm.simSerialNumber

            androidId = "" + Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // The Android ID hash fills the high 64 bits, and the device ID hash shifted left 32
            // and OR-ed with the serial hash fills the low 64, so the same inputs always give the
            // same UUID.
            val deviceUuid = UUID(
                androidId.hashCode().toLong(),
                tmDevice.hashCode().toLong() shl 32 or tmSerial.hashCode().toLong()
            )

            return deviceUuid.toString()
        } catch (e: SecurityException) {
        }

        // A SecurityException, for example when phone-state access is not granted, ends in null.
        return null
    }

    /**
     * Read from Pref on every access, giving "0.0" when no latitude is stored.
     */
    val latidude: String?
        get() = getStringValue(PrefKey.LATITUDE.value, "0.0")

    val longitude: String?
        get() = getStringValue(PrefKey.LONGITUDE.value, "0.0")
}
