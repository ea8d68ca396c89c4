/*
 * Exposes methods to a WebView's JavaScript and routes each call to Pref storage, to device and
 * app info from KstUtils, or to the owning BaseActivity. Most calls receive a JSON string, parse
 * it into ScriptData or PathList, and name a JavaScript function in callbackFunc that gets the
 * reply. Replies go through sendDataToJavaScript as a function name plus argument text that is
 * already formatted, usually by toJsString. Some setters reply only from inside an activity
 * callback, so their answer arrives after the activity reports completion.
 */
package com.sylefen.app.ui.activity

import android.util.Log
import android.webkit.JavascriptInterface
import com.google.gson.Gson
import com.sylefen.app.global.GsonUtils
import com.sylefen.app.global.KstUtils
import com.sylefen.app.global.Pref
import com.sylefen.app.global.PrefKey
import com.sylefen.app.model.PathList
import com.sylefen.app.model.ScriptData
import timber.log.Timber

class KstJavaScriptBridge(activity: BaseActivity) {

  /**
   * Owning activity; every delegation and every reply to JavaScript passes through it.
   */
  var mActivity: BaseActivity

  init {
    this.mActivity = activity
  }

  @JavascriptInterface
  fun setJson(data: String) {
    Timber.e("setJson data:" + data)
    val d = GsonUtils.fromJson(data, ScriptData::class.java)
    // The whole JSON payload is stored under d.key, so a later getJson with the same key returns
    // that full JSON text as a quoted string.
    Pref.saveStringValue(d.key, data)
  }

  @JavascriptInterface
  fun getJson(data: String) {
    val d = GsonUtils.fromJson(data, ScriptData::class.java)
    // The default "" means an unknown key still replies, with '' as the argument.
    val result = Pref.getStringValue(d.key, "")
    result?.let { sendDataToJavaScript(d.callbackFunc, toJsString(it)) }
  }

  @JavascriptInterface
  fun getUUID(data: String) {
    val d = GsonUtils.fromJson(data, ScriptData::class.java)
    KstUtils.getDevicesUUID(mActivity)?.let {
      sendDataToJavaScript(d.callbackFunc, toJsString(it))
    }
  }

  @JavascriptInterface
  fun getPushToken(data: String) {
    val d = GsonUtils.fromJson(data, ScriptData::class.java)
    // The token is only read here; if none was saved, the callback receives ''.
    val result = Pref.getStringValue(PrefKey.FCM_TOKEN.value, "")
    result?.let {
      Log.i("KST", "new token=$it")
      sendDataToJavaScript(d.callbackFunc, toJsString(it))
    }
  }

  @JavascriptInterface
  fun getLocation(data: String) {
    val d = GsonUtils.fromJson(data, ScriptData::class.java)
    val lat = KstUtils.latidude
    val lon = KstUtils.longitude
    // If either coordinate is missing, no reply is sent and the JavaScript callback never runs.
    if (lat != null && lon != null) {
      // The callback gets two separate quoted arguments, e.g. lat 1.5 and lon 2.0 become
      // '1.5','2.0'.
      sendDataToJavaScript(d.callbackFunc, "'$lat','$lon'")
    }
  }

  @JavascriptInterface
  fun getVersion(data: String) {
    val d = GsonUtils.fromJson(data, ScriptData::class.java)
    KstUtils.getVersionName(mActivity)?.let { sendDataToJavaScript(d.callbackFunc, toJsString(it)) }
  }

  @JavascriptInterface
  fun openUrlEx(data: String) {
    val d = GsonUtils.fromJson(data, ScriptData::class.java)
    if (d.url != null) {
      mActivity?.openExternalWebView(d)
    }
  }

  @JavascriptInterface
  fun openUrlPop(data: String) {
    val d = GsonUtils.fromJson(data, ScriptData::class.java)
    if (d.url != null) {
      mActivity?.openPopupWebView(d)
    }
  }

  @JavascriptInterface
  fun setSubPath(data: String) {
    val d = GsonUtils.fromJson(data, PathList::class.java)
    // The raw JSON text is saved under MAIN_URL_LAST_PATH, not the parsed PathList.
    Pref.saveStringValue(PrefKey.MAIN_URL_LAST_PATH.value, data)
  }

  /**
   * Callers must pass argument text that is already quoted and escaped, through toJsString or
   * literal quotes, because it is inserted as given.
   */
  fun sendDataToJavaScript(scriptFuncName: String, scriptArgs: String) {
    mActivity?.sendDataToJavaScript(scriptFuncName, scriptArgs)
  }

  private fun toJsString(value: String): String {
    val sb = StringBuilder("'")
    for (c in value) {
      when (c) {
        '\\' -> sb.append("\\\\")
        '\'' -> sb.append("\\'")
        '"' -> sb.append("\\\"")
        '\n' -> sb.append("\\n")
        '\r' -> sb.append("\\r")
        '<' -> sb.append("\\u003c")
        '>' -> sb.append("\\u003e")
        '\u2028' -> sb.append("\\u2028")
        '\u2029' -> sb.append("\\u2029")
        else -> sb.append(c)
      }
    }
    return sb.append("'").toString()
  }

  @JavascriptInterface
  fun fileDownload(data: String) {
    val d = GsonUtils.fromJson(data, ScriptData::class.java)
    if (d.url != null) {
      mActivity?.downloadFile(d)
    }
  }

  @JavascriptInterface
  fun setPushOnOff(data: String) {
    // Empty input skips parsing, and no reply is sent.
    if (data.length > 0) {
      val d = GsonUtils.fromJson(data, ScriptData::class.java)
      if (d.pushOnOff != null) {
        // After the status change, the reply is the current tag list as Gson JSON, wrapped as a
        // JavaScript string.
        mActivity?.fingerSetPushReceiveStatus(d.pushOnOff!!)
        val tagsToReg = mActivity?.getFingerTagToReg()
        val fingerTags = Gson().toJson(tagsToReg)
        // An empty callbackFunc means the page wants no reply.
        if (d.callbackFunc.length > 0) {
          sendDataToJavaScript(d.callbackFunc, toJsString(fingerTags))
        }
      }
    }
  }

  @JavascriptInterface
  fun getPushOnOff(data: String) {
    if (data.length > 0) {
      val d = GsonUtils.fromJson(data, ScriptData::class.java)
      if (d != null && d.callbackFunc.length > 0) {
        val isOn: String = KstUtils.getPushStatus()
        sendDataToJavaScript(d.callbackFunc, "'$isOn'")
      }
    }
  }

  @JavascriptInterface
  fun setAdPush(data: String) {
    if (data.length > 0) {
      val d = GsonUtils.fromJson(data, ScriptData::class.java)
      if (d.pushOnOff != null) {

        // The reply is sent only when the activity invokes this lambda, so the ad push status it
        // reads reflects the finished change.
        mActivity?.fingerSetAdPushReceiveStatus(d.pushOnOff!!) {
          if (d.callbackFunc.length > 0) {
            val isOn = KstUtils.getAdPushStatus()
            sendDataToJavaScript(d.callbackFunc, "'$isOn'")
          }
        }
      }
    }
  }

  @JavascriptInterface
  fun getAdPush(data: String) {
    if (data.length > 0) {
      val d = GsonUtils.fromJson(data, ScriptData::class.java)
      val isOn = KstUtils.getAdPushStatus()
      sendDataToJavaScript(d.callbackFunc, "'$isOn'")
    }
  }

  @JavascriptInterface
  fun setUserLevel(data: String) {
    if (data.length > 0) {
      val d = GsonUtils.fromJson(data, ScriptData::class.java)
      if (d.userLevel != null) {
        // Works like setPushOnOff: applies the level, then replies with the serialized tag list.
        d.userLevel?.let { mActivity?.fingerSetUserLevel(it) }
        val tagsToReg = mActivity?.getFingerTagToReg()
        val fingerTags = Gson().toJson(tagsToReg)
        if (d.callbackFunc.length > 0) {
          sendDataToJavaScript(d.callbackFunc, toJsString(fingerTags))
        }
      }
    }
  }

  @JavascriptInterface
  fun getUserLevel(data: String) {
    if (data.length > 0) {
      val d = GsonUtils.fromJson(data, ScriptData::class.java)
      if (d != null && d.callbackFunc.length > 0) {
        if (d.callbackFunc.length > 0) {
          // The reply is the whole tag list JSON from getFingerTagToReg, not a single level value.
          val tagsToReg = mActivity?.getFingerTagToReg()
          val fingerTags = Gson().toJson(tagsToReg)
          sendDataToJavaScript(d.callbackFunc, toJsString(fingerTags))
        }
      }
    }
  }

  @JavascriptInterface
  fun setPushUniqueId(data: String) {
    val d = GsonUtils.fromJson(data, ScriptData::class.java)
    if (d.uniqueId != null) {
      // The Boolean result of the identity call reaches JavaScript as 'Y' or 'N'.
      mActivity?.fingerSetIdentity(d.uniqueId!!) { result ->
        if (d.callbackFunc.length > 0) {
          sendDataToJavaScript(d.callbackFunc, "'${if (result) "Y" else "N"}'")
        }
      }
    }
  }

  @JavascriptInterface
  fun getPushUniqueId(data: String) {
    if (data.length > 0) {
      val d = GsonUtils.fromJson(data, ScriptData::class.java)
      if (d != null && d.callbackFunc.length > 0) {
        // A null regedId is sent as ''.
        sendDataToJavaScript(d.callbackFunc, toJsString(mActivity?.regedId ?: ""))
      }
    }
  }

  @JavascriptInterface
  fun removePushUniqueId(data: String?) {
    // The identity is removed even when data is null. data only decides whether a reply is sent,
    // and the string "null" counts as missing.
    mActivity?.fingerRemoveIdentity { result ->
      if (data != null && data != "null") {
        val d = GsonUtils.fromJson(data, ScriptData::class.java)
        if (d != null && d.callbackFunc.length > 0) {
          sendDataToJavaScript(d.callbackFunc, "'${if (result) "Y" else "N"}'")
        }
      }
    }
  }

  @JavascriptInterface
  fun onLoaded(data: String) {
    Timber.e("script check result:$data")
    // The raw result text is passed to the activity unparsed.
    mActivity?.inspectCheckResult(data)
  }

  @JavascriptInterface
  fun closeWindow() {
    Timber.e("closeWindow")
  }

  @JavascriptInterface
  fun closeWindow(data: String) {
    Timber.e("closeWindow(val)")
  }

  @JavascriptInterface
  fun appStop() {
    // Ends the activity that hosts the WebView.
    mActivity?.finish()
  }
}
