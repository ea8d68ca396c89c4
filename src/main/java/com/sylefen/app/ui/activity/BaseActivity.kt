/*
 * Hosts a WebView-based screen and gathers the services its pages rely on: the JavaScript bridge
 * and chrome client, push registration and tag sync through BelnoVexManager, location capture into
 * Pref, routing of special URLs to other apps, file downloads and the image file chooser. onCreate
 * runs the subclass hooks around setContentView, and subclasses must set mWebView and mActivity
 * before initWebView, which dereferences mActivity with !!. Push setup starts when
 * onRequestPermissionsResult sees request code 10: askPostNotificationPermission creates the
 * channel, gets notification permission where needed and calls fingerSetDevice, whose success
 * chains into fingerGetInfo and fingerSyncTag. The flags isFingerDidSetDevice and regedId form a
 * shared cache that lets later tag and identity calls skip the server. mCallback and mImagePath
 * carry a file chooser request from onShowFileChooser to onActivityResult, and shoudLoadUrl holds
 * a push URL until the page has finished loading.
 */
package com.sylefen.app.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat

import com.belnovex.android.FingerNotification
import com.belnovex.android.BelnoVexManager
import com.belnovex.android.NetworkUtility
import com.belnovex.android.dataset.DeviceInfo
import com.sylefen.app.R
import com.sylefen.app.global.Acceptor
import com.sylefen.app.global.EXCEPTION_URL
import com.sylefen.app.global.KstUtils
import com.sylefen.app.global.PERMISSIONS
import com.sylefen.app.global.Pref
import com.sylefen.app.global.PrefKey
import com.sylefen.app.model.PushData
import com.sylefen.app.model.ScriptData
import com.sylefen.app.ui.abs.AbsBaseActivity
import com.sylefen.app.ui.dialog.PushMessageDialog
import com.sylefen.app.widget.RpdWebView

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URISyntaxException
import java.net.URL

import org.json.JSONObject

import timber.log.Timber

/**
 * Subclasses supply the layout through getLayoutId and the two followingWork hooks called from
 * onCreate; the activity registers itself as the listener for location updates in requestLocation.
 */
abstract class BaseActivity : AbsBaseActivity(), LocationListener, View.OnKeyListener {
    /**
     * Created on first access. Because onDestroy reads isDisposed, the instance is created there
     * even if nothing was ever added, so the dispose check always has an object to work on.
     */
    protected val disposables: CompositeDisposable by lazy { CompositeDisposable() }

    /**
     * Created in initWebView from mActivity and exposed to page scripts under the name "Android";
     * it stays null until initWebView runs.
     */
    protected var mBridge: KstJavaScriptBridge? = null
    /**
     * Assigned by the subclass. loadUrl and sendDataToJavaScript go through ?. so calls made
     * before assignment are silently dropped, while initWebView only configures settings and
     * clients when it is non-null.
     */
    protected var mWebView: RpdWebView? = null
    /**
     * Must be non-null before initWebView and before the page opens a file chooser, since both
     * dereference it with !!; openShare does nothing while it is null.
     */
    protected var mActivity: BaseActivity? = null
    /**
     * Tracks at most one push dialog: showPushDialog dismisses and replaces any earlier one, the
     * dialog's own buttons dismiss whatever is stored here, and onDestroy clears it.
     */
    protected var mPushDialog: Dialog? = null

    protected var mCurrentButtonIndex = 0

    /**
     * registerForActivityResult has to run before the activity reaches STARTED, which is why the
     * launcher is a property initializer rather than created on demand. A grant goes straight to
     * device registration; a denial leaves the device unregistered with no further call.
     */
    private val postNotificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            fingerSetDevice(null)
        }
    }

    /**
     * Holds a "file:"-prefixed path to the camera output file created in onShowFileChooser;
     * onActivityResult falls back to it when the returned intent carries no data URI.
     */
    protected var mImagePath: String? = null
    /**
     * The WebView's pending file chooser callback, held from onShowFileChooser until
     * onActivityResult answers it once and clears it.
     */
    protected var mCallback: ValueCallback<Array<Uri>>? = null

    protected var mExtraFirstUrl: String? = null
    protected var mExtraTab = false

    /**
     * Receives the move URL of a background push when isWebViewDidFinish is still false, instead
     * of loading it into an unfinished page.
     */
    var shoudLoadUrl: String? = null
    var isWebViewDidFinish = false

    /**
     * Identity last known to be registered on the push server. fingerGetInfo sets it from the
     * server (null when the server returns an empty string), fingerSetIdentity sets it on success
     * and fingerRemoveIdentity clears it; both of the latter compare against it to skip redundant
     * network calls.
     */
    var regedId: String? = null
    /**
     * Once true, fingerSetDevice answers true immediately without contacting the server; a failed
     * registration sets it back to false so the next call retries.
     */
    var isFingerDidSetDevice = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the layout is inflated, so views from getLayoutId are not yet available to
        // this hook.
        followingWorkBeforeSetContentView()
        // Setting the orientation can throw IllegalStateException on some window configurations;
        // it is swallowed so the activity still gets its layout, only without the portrait lock.
        try {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (ex : IllegalStateException) {

        }
        setContentView(getLayoutId())
        followingWorkAfterSetContentView()
    }

    /**
     * Re-runs the registration over every enabled provider, which now includes the one just
     * enabled.
     */
    override fun onProviderEnabled(provider: String) {
        requestLocation()
    }

    override fun onProviderDisabled(provider: String) {
    }

    /**
     * Each fix overwrites the stored pair; values are saved as strings, for example 37.5 becomes
     * "37.5", so readers must parse them back.
     */
    override fun onLocationChanged(location: Location) {
        Pref.saveStringValue(PrefKey.LATITUDE.value, location.latitude.toString())
        Pref.saveStringValue(PrefKey.LONGITUDE.value, location.longitude.toString())
    }


    override fun onStatusChanged(provider: String?, status: Int, data: Bundle?) {
    }

    /**
     * Either fine or coarse permission is enough; with neither granted the method returns without
     * requesting anything. Every enabled provider gets an update request with a 1000 ms minimum
     * interval and a 0 m minimum distance, so updates come as often as once per second. It runs on
     * each onResume and on onProviderEnabled.
     */
    fun requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            for (provider in locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 1000L, 0f, this)
            }
        }
    }

    /**
     * Returns true when it had to ask, meaning at least one of the two storage permissions is
     * missing, and false when both are already granted. The request covers the whole PERMISSIONS
     * array, not only the two checked permissions. With the default code 0 the result is ignored
     * by onRequestPermissionsResult, which reacts only to code 10.
     */
    fun requestAppPermissions(reqeustCode: Int = 0): Boolean {
        if (ContextCompat.checkSelfPermission(this@BaseActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this@BaseActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@BaseActivity, PERMISSIONS, reqeustCode)
            return true
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                                  permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 10 continues to notification setup, and it does so whatever
        // grantResults contain; the grants themselves are not inspected.
        if (requestCode == 10) {
            askPostNotificationPermission()
        }
    }

    open fun onPermNotGranted() {}
    open fun onPermGranted() {}

    fun askPostNotificationPermission() {
        Log.d("FINGER_MSG", "askPostNotificationPermission setAppKey setAppSecret")

        // 오레오 이상에서는 알림 채널을 만들고, 티라미수 이상에서는 알림 권한을 요청합니다.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        // Below TIRAMISU there is no runtime notification permission, so device registration
        // proceeds directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                fingerSetDevice(null)
            } else {
                // The answer arrives in postNotificationPermissionLauncher's callback, which
                // registers the device only on a grant.
                postNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            fingerSetDevice(null)
        }
    }

    fun createNotificationChannel() {
        // Builds a FingerNotification with this activity as context, applies the presentation
        // settings below and, on O and later, creates the channel from the two string resources.
        val fingerNotification = FingerNotification(this)

        // 알림을 구별하기 위한 ID를 설정합니다.
        fingerNotification.setNotificationIdentifier(System.currentTimeMillis().toInt())

        // 아이콘을 설정합니다.
        fingerNotification.setIcon(R.drawable.ic_notification)

        // 큰 아이콘을 mipmap/ic_launcher로 설정합니다.
        fingerNotification.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

        // 진동을 설정합니다.
        fingerNotification.setVibrate(longArrayOf(0, 500, 600, 1000))

        // 불빛을 설정합니다.
        fingerNotification.setLights(Color.parseColor("#ffff00ff"), 500, 500)

        // 알림 색을 설정합니다.
        fingerNotification.setColor(Color.rgb(0, 114, 162))

        // 안드로이드 버전이 8.0(오레오) 이상인 경우 알림 채널을 생성합니다.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 알림 채널의 ID를 정의합니다.
            var channelId = getString(R.string.default_notification_channel_id)

            // 알림 채널의 이름을 정의합니다.
            var channelName = getString(R.string.default_notification_channel_name)

            // 채널 ID, 채널 이름으로 알림 채널을 생성합니다.
            fingerNotification.createChannel(channelId, channelName)
        }
    }

    /**
     * Reads ad push status and identity from the server's device info. An AD_ACTIVITY value of "A"
     * is stored as ad push "Y", and any other value as "N". A null jsonObject or an error leaves
     * both KstUtils and regedId unchanged.
     */
    fun fingerGetInfo() {
        BelnoVexManager.getInstance(this).getDeviceInfo(object : NetworkUtility.ObjectListener {
            override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                if (jsonObject != null) {
                    if (jsonObject.getString(DeviceInfo.AD_ACTIVITY) == "A") {
                        KstUtils.setAdPushStatus("Y")
                    } else {
                        KstUtils.setAdPushStatus("N")
                    }

                    val groupId = jsonObject.getString(DeviceInfo.IDENTITY)
                    if (groupId != "") {
                        regedId = groupId
                    } else {
                        regedId = null
                    }
                }
            }

            override fun onError(code: String?, message: String?) {
                Log.d("FINGER", "setDevice onError code: ${code}, message: ${message}")
            }
        })
    }

    /**
     * Gate for every call that needs a registered device. onComplete accepts codes "200" and
     * "201"; onError also counts "504" as registered. On success the flag is set before the
     * callback and the follow-up calls, so the fingerSetDevice calls that fingerSyncTag makes
     * through fingerSetTag return at once instead of registering again. Calls made before the
     * first response arrives each reach the server.
     */
    fun fingerSetDevice(callback: ((Boolean) -> Unit)?) {
        if (isFingerDidSetDevice) {
            callback?.invoke(true)
            return
        }
        BelnoVexManager.getInstance(this).setDevice(object : NetworkUtility.ObjectListener {
            override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                Log.d("FINGER", "setDevice onComplete code: ${code}")
                if (code == "200" || code == "201") {
                    isFingerDidSetDevice = true
                    callback?.invoke(true)
                    fingerGetInfo()
                    fingerSyncTag()
                } else {
                    isFingerDidSetDevice = false
                    callback?.invoke(false)
                }
            }

            override fun onError(code: String?, message: String?) {
                Log.d("FINGER", "setDevice onError code: ${code}, message: ${message}")
                if (code == "504") {
                    isFingerDidSetDevice = true
                    callback?.invoke(true)
                    fingerGetInfo()
                    fingerSyncTag()
                } else {
                    isFingerDidSetDevice = false
                    callback?.invoke(false)
                }
            }
        })
    }

    /**
     * Stores the level as the tag source, then resyncs. For example, level "3" yields the tag
     * "A3", plus "3" when push status is "Y".
     */
    fun fingerSetUserLevel(level : String) {
        KstUtils.setFingerTag(level)
        fingerSyncTag()
    }

    /**
     * getFingerTagToReg compares this value with "Y", so any other value, including lowercase "y",
     * counts as push off during the resync.
     */
    fun fingerSetPushReceiveStatus(status : String) {
        KstUtils.setPushStatus(status)
        fingerSyncTag()
    }

    /**
     * No server call is made when the stored status already matches. Only "Y" enables advertising
     * push; any other status disables it. onComplete stores the status and reports true whatever
     * code it carries, while onError counts only "504" and "201" as success, and any other error
     * leaves the stored status untouched.
     */
    fun fingerSetAdPushReceiveStatus(status : String, callback: (Boolean) -> Unit) {
        if (KstUtils.getAdPushStatus() == status) {
            callback(true)
            return
        }

        BelnoVexManager.getInstance(this).setAdvertisePushEnable(status == "Y", object: NetworkUtility.ObjectListener {
            override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                Log.d("FINGER_TAG","setAdvertisePushEnable code: ${code}, message: ${message}")
                KstUtils.setAdPushStatus(status)
                callback(true)
            }

            override fun onError(code: String?, message: String?) {
                Log.d("FINGER_TAG","setAdvertisePushEnable onError code: ${code}, message: ${message}")
                if (code == "504" || code == "201") {
                    KstUtils.setAdPushStatus(status)
                    callback(true)
                } else {
                    callback(false)
                }
            }
        })
    }

    /**
     * The desired set is computed before the asynchronous fetch, so it reflects settings at call
     * time. The fetched list is then diffed both ways: with server tags [AA, A, A3] and desired
     * [AA, A5], A and A3 are removed and A5 is added. When the fetch fails the list is empty, so
     * every desired tag is added and none is removed.
     */
    fun fingerSyncTag() {
        val tagsToReg = getFingerTagToReg()

        fingerGetDeviceTags { tags ->
            Log.d("FINGER_TAG", "fingerGetDeviceTags - $tags")
            val removeNeeds = mutableListOf<String>()
            for (tag in tags) {
                if (!tagsToReg.contains(tag)) {
                    removeNeeds.add(tag)
                }
            }

            val addNeeds = mutableListOf<String>()
            for (tag in tagsToReg) {
                if (!tags.contains(tag)) {
                    addNeeds.add(tag)
                }
            }

            for (tag in removeNeeds) {
                fingerRemoveTag(tag)
            }

            for (tag in addNeeds) {
                fingerSetTag(tag)
            }
        }
        // Starts right after the fetch is issued, not after the removals and additions finish,
        // since all of these calls are asynchronous; its log can therefore show the list as it was
        // before this sync.
        fingerCheckDeviceTags()
    }

    /**
     * Always reports a list: an empty one for a non-200 code, a total of 0 or an error. The one
     * exception is code 200 with a null body, where the callback is never invoked and the waiting
     * fingerSyncTag does nothing.
     */
    fun fingerGetDeviceTags(callback: (List<String>) -> Unit) {
        BelnoVexManager.getInstance(this).getDeviceTag(object : NetworkUtility.ObjectListener {
            override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                if (code == "200") {
                    if (jsonObject != null) {
                        if (jsonObject.getInt("total") > 0) {
                            val tags = jsonObject.getJSONArray("tagList")

                            val allTags = mutableListOf<String>()
                            for (i in 0 until tags.length()) {
                                val tempItem = tags.getJSONObject(i)
                                allTags.add(tempItem.getString("tag"))
                            }
                            Log.d("FINGER_TAG","getAllTag onComplete $allTags")
                            callback(allTags)
                        } else {
                            callback(emptyList())
                        }
                    }
                } else {
                    callback(emptyList())
                }
            }

            override fun onError(code: String?, message: String?) {
                Log.d("FINGER_TAG","getAllTag onError code: ${code}, message: ${message}")
                callback(emptyList())
            }
        })
    }

    /**
     * Diagnostic only: it fetches the tags and logs them without touching any state, and it logs
     * whatever body arrives without checking the code.
     */
    fun fingerCheckDeviceTags() {
        BelnoVexManager.getInstance(this).getDeviceTag(object : NetworkUtility.ObjectListener {
            override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                if (jsonObject != null) {
                    Log.d("FINGER_TAG", "getAllTag jsonObject - ${jsonObject}")
                    if (jsonObject.getInt("total") > 0) {
                        val tags = jsonObject.getJSONArray("tagList")

                        val allTags = arrayListOf<String>()
                        for (i in 0 until tags.length()) {
                            val tempItem = tags.getJSONObject(i)
                            allTags.add(tempItem.getString("tag"))
                        }
                        Log.d("FINGER_TAG","getAllTag onComplete ${allTags}")
                    } else {
                        Log.d("FINGER_TAG","getAllTag onComplete []")
                    }
                }
            }

            override fun onError(code: String?, message: String?) {
                Log.d("FINGER_TAG","getAllTag onError code: ${code}, message: ${message}")
            }
        })
    }

    /**
     * "AA" is always present. "A" is added when push is "Y", and the stored tag is added with an
     * "A" prefix whenever it exists and bare only when push is "Y". For example, push "N" with tag
     * "7" gives [AA, A7], and push "Y" gives [AA, A, A7, 7]. toList returns a read-only copy.
     */
    fun getFingerTagToReg() : List<String> {
        val tempList = arrayListOf<String>()

        val pushStatus = KstUtils.getPushStatus()
        val fingerTag = KstUtils.getFingerTag()

        if (pushStatus == "Y") {
            tempList.add("AA")
            tempList.add("A")
        } else {
            tempList.add("AA")
        }

        if (fingerTag != null) {
            tempList.add("A${fingerTag}")
            if (pushStatus == "Y") {
                tempList.add(fingerTag)
            }
        }
        return tempList.toList()
    }

    /**
     * The device is registered first if needed; if registration fails the tag is dropped without a
     * retry, and the outcome of setTag is only logged.
     */
    fun fingerSetTag(tag : String) {
        fingerSetDevice { result ->
            if (result) {
                BelnoVexManager.getInstance(this).setTag(tag, object : NetworkUtility.ObjectListener {
                    override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                        Log.d("FINGER_TAG","setTag onComplete tag:${tag}, code: ${code}, message: ${message}")
                    }

                    override fun onError(code: String?, message: String?) {
                        Log.d("FINGER_TAG","setTag onError tag:${tag}, code: ${code}, message: ${message}")
                    }
                })
            }
        }
    }

    /**
     * Unlike fingerSetTag it does not check device registration first, and the outcome is only
     * logged.
     */
    fun fingerRemoveTag(tag : String) {
        BelnoVexManager.getInstance(this).removeTag(tag, object : NetworkUtility.ObjectListener {
            override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                Log.d("FINGER_TAG","removeTag onComplete tag:${tag}, code: ${code}, message: ${message}")
            }

            override fun onError(code: String?, message: String?) {
                Log.d("FINGER_TAG","removeTag onError tag:${tag}, code: ${code}, message: ${message}")
            }
        })
    }

    /**
     * No call is made when the identity already matches regedId. Registration must succeed first,
     * otherwise the callback gets false. Both server paths treat "201" and "504" as success, and
     * onComplete also accepts "200"; only on success is regedId updated.
     */
    fun fingerSetIdentity(identity : String, callback: (Boolean) -> Unit) {
        if (regedId == identity) {
            callback(true)
            return
        }
        fingerSetDevice { result ->
            if (result) {
                BelnoVexManager.getInstance(this).setIdentity(identity, object : NetworkUtility.ObjectListener {
                    override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                        Log.d("FINGER", "setIdentity onComplete code: ${code}, message: ${message}")

                        when(code) {
                            "200", "201", "504" -> {
                                regedId = identity
                                callback(true)
                            }
                            else -> {
                                callback(false)
                            }
                        }
                    }

                    override fun onError(code: String?, message: String?) {
                        Log.d("FINGER", "setIdentity onError code: ${code}, message: ${message}")
                        if (code == "504" || code == "201") {
                            regedId = identity
                            callback(true)
                        } else {
                            callback(false)
                        }
                    }
                })
            } else {
                callback(false)
            }
        }
    }

    /**
     * A null regedId counts as already removed. Only a "200" completion clears regedId; every
     * error reports false and keeps the identity cached.
     */
    fun fingerRemoveIdentity(callback: (Boolean) -> Unit) {
        if (regedId == null) {
            callback(true)
            return
        }

        BelnoVexManager.getInstance(this).removeIdentity(object : NetworkUtility.ObjectListener {
            override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                Log.d("FINGER", "removeIdentity onComplete code: ${code}, message: ${message}")
                if (code == "200") {
                    regedId = null
                    callback(true)
                } else {
                    callback(false)
                }
            }

            override fun onError(code: String?, message: String?) {
                Log.d("FINGER","removeIdentity onError code: ${code}, message: ${message}")
                callback(false)
            }
        })
    }

    /**
     * Forwards the three values to the server unchanged; the response is only logged and changes
     * no state.
     */
    fun fingerCheckPush(msgTag : String, mode : String, lCode : String) {
        BelnoVexManager.getInstance(this).checkPush(msgTag, mode, lCode, object : NetworkUtility.ObjectListener {
            override fun onComplete(code: String?, message: String?, jsonObject: JSONObject?) {
                Log.d("FINGER", "checkPush onComplete code: $code, message: $message, jsonObject: $jsonObject")
            }

            override fun onError(code: String?, message: String?) {
                Log.d("FINGER", "checkPush onError code: $code, message: $message")
            }
        })
    }

    /**
     * Anything added here is disposed together with the rest in onDestroy.
     */
    override fun addCompositeDisposable(dis : Disposable) {
        disposables.add(dis)
    }

    override fun addCompositeDisposable(vararg dis : Disposable) {
        disposables.addAll(*dis)
    }

    /**
     * Subscriptions are disposed and a showing push dialog is dismissed before super.onDestroy, so
     * no dialog window outlives the activity; the unregisterEventBus hook runs last, still before
     * super.
     */
    override fun onDestroy() {
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        if (mPushDialog?.isShowing == true) {
            mPushDialog?.dismiss()
        }
        mPushDialog = null

        unregisterEventBus()
        super.onDestroy()
    }

    open fun isKensingTonUrl() : Boolean {
        TODO("not implemented")
    }

    /**
     * Empty hooks for subclasses; unregisterEventBus is called from onDestroy, so an override of
     * registerEventBus can be undone there.
     */
    open fun registerEventBus() {
    }

    open fun unregisterEventBus() {
    }

    override fun onPause() {
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        // Location updates are requested again on every resume.
        requestLocation()
    }

    /**
     * The parameter text is inserted verbatim into a javascript: URL, so callers must pass valid
     * script arguments, such as quoted strings. For example, "appGoBack" with "" becomes
     * "javascript:appGoBack()". The call is posted to the WebView queue, and loadUrl posts once
     * more; nothing happens while mWebView is null.
     */
    open fun sendDataToJavaScript(callbackFunc: String, funcParam: String) {
        val script = "javascript:$callbackFunc($funcParam)"
        Timber.e("script:${script}")
        mWebView?.post { loadUrl(script) }
    }

    open fun checkFinishStatus() {

    }

    open fun inspectCheckResult(result: String) {}

    /**
     * True only when the first two entries of PERMISSIONS are both granted; PERMISSIONS must hold
     * at least two entries, or the index access throws.
     */
    fun checkPermission() : Boolean {
        return if (ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
            false
        } else {
            true
        }
    }

    open fun selectTab() {
    }

    /**
     * Posting to the WebView's queue lets this be called from any thread, because WebView methods
     * must run on its UI thread.
     */
    open fun loadUrl(url : String) {
        mWebView?.let { webView ->
            webView.post {
                webView.loadUrl(url)
            }
        }
    }

    /**
     * createTempFile inserts random digits between the prefix and ".jpg"-style suffix, creates the
     * empty file on disk and throws IOException when the target directory cannot be written.
     */
    @Throws(IOException::class)
    open fun createImageFile() : File {
        val filename = KstUtils.createFilenameWithTimestamp("JPEG_", "_")
        val ext = KstUtils.FileExt.JPEG.value()
        val targetDir = KstUtils.getPublicDirectory(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(filename, ext, targetDir)
    }

    /**
     * True when the URL contains any EXCEPTION_URL entry as a substring; a null URL returns false.
     */
    open fun isExtraUrl(url : String?) : Boolean {
        url?.let {
            for (text in EXCEPTION_URL) {
                if (url.contains(text)) {
                    return true
                }
            }
        }
        return false
    }

    open fun openPopupWebView(data : ScriptData) {
    }

    /**
     * Any app that handles ACTION_VIEW for the URL may open it; a null URL does nothing, and a
     * missing handler shows a toast instead of crashing.
     */
    open fun openExternalWebView(data : ScriptData) {
        data.url?.let {
            try {
                val intent =  Intent(Intent.ACTION_VIEW, Uri.parse(it))
                startActivity(intent)
            } catch (e : ActivityNotFoundException) {
                Toast.makeText(this, R.string.app_not_installed, Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * FileDown resolves the file name off the main thread and then enqueues the download. A null
     * URL makes URL(...) throw inside the task, which is caught, so no download is queued.
     */
    open fun downloadFile(data : ScriptData) {
        Timber.e("url=${data.url}")
        FileDown().execute(data.url)
    }

    open fun openMailClient(mail : String?) {
        mail?.let {
            val intent = Intent(Intent.ACTION_SEND)
            intent.data = Uri.parse(mail)

            // setType clears the data URI set just above, so the address reaches the mail app only
            // through EXTRA_EMAIL.
            intent.type = "plain/text"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mail.split(Regex("[:?]"))[1]))
            startActivity(Intent.createChooser(intent, ""))
        }
    }

    open fun sendGoBackSignature() {
        sendDataToJavaScript("appGoBack", "")
    }

    open fun openPhoneCall(phoneNumberData : String) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call,
            // so no call permission is needed.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(phoneNumberData)
            startActivity(intent)
        } catch (e : ActivityNotFoundException) {
            Timber.e(e)
        }
    }

    /**
     * Parses an intent:-scheme URI into an Intent; a malformed string is logged and ignored.
     */
    open fun openExternalApp(urlData : String) {
        val intent = try {
            Intent.parseUri(urlData, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            Timber.e(e)
            return
        }
        // Adding BROWSABLE and clearing component and selector means the URI cannot name a
        // specific target component, so only activities that accept browsable links can match.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
            Timber.e("package : ${intent.`package`}")
            val packageName = intent.`package`
            // For one hard-coded package name, a missing app leads to its market listing; if that
            // cannot open either, or for any other package, a toast is shown.
            if (packageName == "com.TouchEn.mVaccine.webs") {
                try {
                    startActivity(Intent("android.intent.action.VIEW",Uri.parse("market://details?id=$packageName")))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.app_not_installed, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, R.string.app_not_installed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Checked in order: mailto, then a prefix match on EXCEPTION_URL[5], substring matches on
     * entries 1, 2, 3 and 9, then prefix matches on 4 and 6 to 8. The first match wins, so a URL
     * matching several entries takes only the earliest branch. Every path returns true, including
     * a URL that matches nothing and is not opened.
     */
    open fun openExternalAppOrBrowser(ul: String): Boolean {
        if (ul.startsWith("mailto:", true)) {
            openMailClient(ul)
        } else if (ul.startsWith(EXCEPTION_URL[5], true)) {
            openPhoneCall(ul)
        } else {
            if (ul.contains(EXCEPTION_URL[1])) {
                val data = ScriptData()
                data.url = ul
                downloadFile(data)
            } else if (ul.contains(EXCEPTION_URL[2])) {
                val data = ScriptData()
                data.url = ul
                openExternalWebView(data)
                return true
            } else if (ul.contains(EXCEPTION_URL[3]) || ul.contains(EXCEPTION_URL[9])) {
                val data = ScriptData()
                data.url = ul
                openExternalWebView(data)
                return true
            } else if (ul.startsWith(EXCEPTION_URL[4])) {
                openExternalApp(ul.replace("intent:", ""))
                return true
            } else if (ul.startsWith(EXCEPTION_URL[6]) || ul.startsWith(EXCEPTION_URL[7]) || ul.startsWith(EXCEPTION_URL[8])) {
                openExternalApp(ul)
                return true
            }
        }
        return true
    }

    /**
     * Opens the system chooser with the text as plain text; nothing happens while mActivity is
     * null.
     */
    open fun openShare(shareUrl : String) {
        mActivity?.let {
            ShareCompat.IntentBuilder.from(it)
                    .setType("text/plain")
                    .setChooserTitle(R.string.choose)
                    .setText(shareUrl)
                    .startChooser()
        }
    }

    /**
     * A null push is ignored. A foreground push replaces any showing dialog on the UI thread;
     * accept loads moveUrl if present, and both buttons dismiss the stored dialog. A background
     * push loads its moveUrl at once when the page has finished loading, and otherwise stores it
     * in shoudLoadUrl.
     */
    open fun showPushDialog(data : PushData?, onNewIntent : Boolean) {
        Log.d("FINGER_MSG","showPushDialog data - $data")
        if (data != null) {
            if (data.isForeground()) {
                runOnUiThread {
                    mPushDialog?.let {
                        if (it.isShowing) {
                            it.dismiss()
                        }
                        mPushDialog = null
                    }
                    val dialog = PushMessageDialog(this)
                    dialog.pushData = data
                    dialog.acceptor = object : Acceptor {
                        override fun accept() {
                            data.moveUrl?.let {
                                loadUrl(it)
                            }
                            mPushDialog?.dismiss()
                        }

                        override fun deny() {
                            mPushDialog?.dismiss()
                        }
                    }
                    mPushDialog = dialog
                    dialog.show()
                }
            } else {
                // 웹뷰 로딩이 끝나지 않았으면 나중에 불러올 url로 저장합니다.
                data.moveUrl?.let {
                    Log.d("FINGER_MSG","loadUrl - $it")
                    if (isWebViewDidFinish) {
                        loadUrl(it)
                    } else {
                        shoudLoadUrl = it
                    }
                }
            }
        }
    }

    /**
     * url is kept in a field because onPostExecute receives only the file name but needs both to
     * enqueue. doInBackground picks the name from Content-Disposition, then Content-Type, then the
     * clock; any non-200 response or exception yields null, and the download is then skipped. The
     * URL is fetched twice: once here only to read headers, and again by DownloadManager.
     */
    inner class FileDown : AsyncTask<String, Void, String>() {
        var url: String? = null
        override fun doInBackground(vararg params: String): String? {
            var filename: String? = null
            url = params[0]

            try {
                val connection = URL(params[0]).openConnection() as HttpURLConnection
                connection.connect()
                connection.instanceFollowRedirects = false
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    filename = connection.getHeaderField("Content-Disposition")
                    // For the header `attachment; filename="report.pdf"`, the text after
                    // "filename=" is "\"report.pdf\"", and removing the quotes and trimming yields
                    // report.pdf.
                    if (filename != null && filename.contains("filename=")) {
                        // Only the name's last part is kept, so the file stays in the download folder.
                        filename = filename.split("filename=")[1].replace("filename=", "").replace("\"", "").trim().substringAfterLast('/')
                    } else {
                        val contentType = connection.headerFields["Content-Type"]
                        if (contentType != null && contentType.size > 0) {
                            Timber.e("content type : ${contentType[0]}")
                            filename = KstUtils.createTempFilename(contentType[0])
                        } else {
                            // Used when neither header helps, for example "1700000000000", with no
                            // extension.
                            filename = System.currentTimeMillis().toString()
                        }
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                Timber.e(e)
            }
            return filename
        }

        override fun onPostExecute(fileName: String?) {
            enqueueDownloadManager(url, fileName)
        }
    }

    /**
     * Does nothing unless both values are present. The file lands in the public Downloads folder
     * under the given name, with a notification shown during and after the download. A
     * RuntimeException from building or enqueuing the request is caught and logged so a rejected
     * download does not crash the activity.
     */
    fun enqueueDownloadManager(url: String?, filename: String?) {
        if (url != null && filename != null) {
            try {
                // source 파일을 입력
                var request: DownloadManager.Request =
                        DownloadManager.Request(Uri.parse(url))
                // 미디어 스캐너가 파일을 스캔하도록 허용함
                request.allowScanningByMediaScanner()
                // 상태바에 다운로드 과정 및 결과 보여줌
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // 다운로드 파일이 저장될 곳을 정해줌
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        filename
                )
                // DOWNLOAD SERVICE 이용을 위해 다운로드 관리자로
                // DownloadManager 객체를 호출함
                var downloadManager =
                        getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                downloadManager.enqueue(
                        request
                )

            } catch (e: RuntimeException) {
                Timber.e(e)
            }
        }
    }

    /**
     * mActivity must be set beforehand because the bridge is built from it with !!. When mWebView
     * is null, only the bridge creation, the global debugging switch and the cookie setting take
     * effect.
     */
    fun initWebView(webViewClient: WebViewClient) {
        if (Build.VERSION.SDK_INT >= 26) {
            val settings = mWebView?.settings
            settings?.safeBrowsingEnabled = false
        }

        mBridge = KstJavaScriptBridge(mActivity!!)

        if (mWebView != null) {
            val webSettings = mWebView!!.settings
            if (webSettings != null) {
                webSettings.setSupportZoom(true)
                webSettings.builtInZoomControls = false
                webSettings.displayZoomControls = false

                webSettings.setSupportMultipleWindows(false)
                webSettings.mediaPlaybackRequiresUserGesture = true
                webSettings.allowFileAccess = true
                webSettings.pluginState = WebSettings.PluginState.ON
                webSettings.loadWithOverviewMode = true
                webSettings.useWideViewPort = true
                webSettings.javaScriptEnabled = true
                webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
                webSettings.allowFileAccessFromFileURLs = true
                webSettings.allowUniversalAccessFromFileURLs = true
                webSettings.loadWithOverviewMode = true
                webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
                webSettings.defaultTextEncodingName = "utf-8"
                webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

                // The original agent string is kept as a suffix; with version name "2.0" the
                // result starts with "hotel_app/v2.0/android/" followed by the previous value.
                val userAgent = webSettings.userAgentString
                webSettings.userAgentString = String.format(
                    "hotel_app/v%s/android/%s",
                    KstUtils.getVersionName(applicationContext),
                    userAgent
                )
                Timber.e("user-agent:" + webSettings.userAgentString)
            }

            mWebView!!.refreshDrawableState()
            mWebView!!.setInitialScale(1)
            mWebView!!.webViewClient = webViewClient
            mWebView!!.webChromeClient = KstPopupChromeClient()
            // Page scripts reach the bridge as window.Android; it is added after the clients are
            // set and before any page load that happens after this call.
            mWebView!!.addJavascriptInterface(mBridge!!, "Android")
        }
        // Static setting, so it applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
    }

    /**
     * Serves any request code. A data URI from the returned intent wins over mImagePath; when
     * neither exists, null is passed, which the WebView takes as no selection. resultCode is not
     * consulted. The callback is cleared after one use because a WebView file chooser callback
     * must be answered exactly once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var results: Array<Uri>? = null
        var dataString: String? = null
        if (data != null) {
            dataString = data.dataString
        }
        if (dataString != null) {
            results = arrayOf(Uri.parse(dataString))
        } else if (mImagePath != null) {
            results = arrayOf(Uri.parse(mImagePath))
        }
        if (mCallback != null) {
            mCallback!!.onReceiveValue(results)
            mCallback = null
        }
    }

    /**
     * JavaScript alert and confirm are shown as native, non-cancelable dialogs; returning true
     * tells the WebView the dialog is handled and the script waits until the button calls confirm
     * or cancel on the JsResult.
     */
    inner class KstPopupChromeClient : WebChromeClient() {
        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            AlertDialog.Builder(this@BaseActivity)
                .setTitle("Alert title")
                .setMessage(message)
                .setPositiveButton(
                    android.R.string.ok
                ) { dialog: DialogInterface?, which: Int ->
                    result?.confirm()
                }
                .setCancelable(false)
                .create()
                .show()
            return true
        }

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            AlertDialog.Builder(this@BaseActivity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(
                    android.R.string.ok
                ) { dialog: DialogInterface?, which: Int ->
                    result?.confirm()
                }
                .setNegativeButton(
                    android.R.string.cancel
                ) { dialog: DialogInterface?, which: Int ->
                    result?.cancel()
                }
                .setCancelable(false)
                .create()
                .show()
            return true
        }

        /**
         * Any progress below 100 shows splash_box, and 100 hides it, so every new page load brings
         * the splash back; for example, 80 shows it and 100 hides it.
         */
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            if (newProgress > 99) {
                val splashView = findViewById<View>(R.id.splash_box)
                if (splashView != null && splashView.visibility == View.VISIBLE) {
                    splashView.visibility = View.GONE
                }
            } else {
                val splashView = findViewById<View>(R.id.splash_box)
                splashView?.visibility = View.VISIBLE
            }

            super.onProgressChanged(view, newProgress)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequest(request: PermissionRequest) {
            // Every resource the page requests is granted without asking the user.
            request.grant(request.resources)
        }

        // For Android 5.0+
        @SuppressLint("NewApi")
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {
            // Returning false when storage permissions are missing tells the WebView no chooser
            // was opened; the page can ask again after the permission dialog is answered.
            if (!checkPermission()) {
                requestAppPermissions()
                return false
            }

            mCallback = filePathCallback

            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            var intentPictureChooser: Intent? = null
            // Everything below, including the gallery chooser, depends on a camera app resolving;
            // when none does, no chooser is launched, mCallback stays set and true is still
            // returned.
            if (takePictureIntent.resolveActivity(mActivity!!.packageManager) != null) {
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                    takePictureIntent.putExtra("_PHOTO_PATH_", mImagePath)
                } catch (ex: IOException) {
                    Timber.e(ex, "image file creation fail.")
                }

                if (photoFile != null) {
                    // The "file:" prefix makes Uri.parse in onActivityResult produce a file URI
                    // for the captured photo.
                    mImagePath = "file:" + photoFile.absolutePath
                    takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile)
                    )
                }
                intentPictureChooser = takePictureIntent

                val intentGetContent = Intent(Intent.ACTION_GET_CONTENT)
                intentGetContent.addCategory(Intent.CATEGORY_OPENABLE)
                intentGetContent.type = "image/*"

                val arrayIntent: Array<Intent> = if (intentPictureChooser != null) {
                    arrayOf(intentPictureChooser)
                } else {
                    arrayOf()
                }

                // The gallery picker is the main intent and the camera capture is offered as an
                // extra initial choice in the same chooser.
                val chooseIntent = Intent(Intent.ACTION_CHOOSER)
                chooseIntent.putExtra(Intent.EXTRA_INTENT, intentGetContent)
                chooseIntent.putExtra(
                    Intent.EXTRA_TITLE,
                    getString(R.string.txt_selection)
                )
                chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayIntent)

                // The result comes back through onActivityResult, which answers mCallback without
                // checking this request code.
                startActivityForResult(
                    chooseIntent,
                    20001
                )
            }

            return true
        }

    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        TODO("not implemented")
    }
}
