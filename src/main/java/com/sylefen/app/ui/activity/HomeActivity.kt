/*
 * Runs the main screen: a web view for the site, a three-tab bar, and handling for push intents.
 * Setup finds the views, attaches listeners, loads the first menu URL and highlights the current
 * tab. After that, push extras in the launch intent, or in later intents through onNewIntent,
 * either open a push dialog or report the push as opened. Tab taps and PopupActivity results set
 * mCurrentButtonIndex, repaint the icons through selectTab, and load a URL. The Back key calls
 * sendGoBackSignature while the page's URL starts with KENSINGTON_URL; otherwise it walks the web
 * view's history, or closes the screen when there is none.
 */
package com.sylefen.app.ui.activity

import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.sylefen.app.R
import com.sylefen.app.global.ActivityReqCode
import com.sylefen.app.global.KENSINGTON_URL
import com.sylefen.app.global.MENU_URL
import com.sylefen.app.global.StoreKey
import com.sylefen.app.model.MoveUrl
import com.sylefen.app.model.PushData
import com.sylefen.app.model.ScriptData
import timber.log.Timber

/**
 * The main screen: the hotel's mobile site with its tab bar. Tab positions are 0 home, 1 reserve
 * and 2 my page.
 */
class HomeActivity : BaseActivity() {
    /**
     * These five arrays share indexes with the tab positions: index i of each one belongs to the
     * same tab.
     */
    private val mButtonIds = arrayOf(R.id.btn_home, R.id.btn_reserve, R.id.btn_mypage)
    private val mButtonBoxIds = arrayOf(R.id.box_home, R.id.box_reserve, R.id.box_mypage)
    /**
     * The tabs skip MENU_URL[1]: tab 1 loads MENU_URL[2] and tab 2 loads MENU_URL[3].
     */
    private val mTabUrls = arrayOf(MENU_URL[0], MENU_URL[2], MENU_URL[3])
    private val mTabIconsOn = arrayOf(R.drawable.ic_home_on, R.drawable.ic_reserve_on, R.drawable.ic_mypage_on)
    private val mTabIconsOff = arrayOf(R.drawable.ic_home_off, R.drawable.ic_reserve_off, R.drawable.ic_mypage_off)

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun followingWorkBeforeSetContentView() {}

    override fun followingWorkAfterSetContentView() {
        mActivity = this

        findViews()
        attachEvents()
        initWebView(KstWebViewClient())
        // MENU_URL[0] is also the home tab's URL.
        loadUrl(MENU_URL[0])
        selectTab()

        // false marks this as the launch intent rather than an intent that arrived later.
        onPushExtras(intent, false)

        // The answer to the request (code 10) asks for notifications and registers the device.
        if (!requestAppPermissions(10)) {
            askPostNotificationPermission()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so later reads of intent see the newest push.
        setIntent(intent)
        onPushExtras(intent, true)
    }

    /* A Firebase push comes as FCM_DATA, a push of the SDK as msgTag, mode and lCode. */
    private fun onPushExtras(intent: Intent, onNewIntent: Boolean) {
        val extras = intent.extras ?: return
        extras.getParcelable<PushData>(StoreKey.FCM_DATA.name)?.let { showPushDialog(it, onNewIntent) }
        // An intent carrying both forms gets both handled; a missing mode or lCode is sent as an
        // empty string.
        extras.getString("msgTag")?.let {
            fingerCheckPush(it, extras.getString("mode") ?: "", extras.getString("lCode") ?: "")
        }
    }

    override fun findViews() {
        mWebView = findViewById(R.id.web_view)
    }

    override fun attachEvents() {
        mWebView?.setOnKeyListener(this)

        for (i in mButtonIds.indices) {
            // The icon and the box around it both work as the tab button.
            getView<View>(mButtonIds[i]).setOnClickListener { v: View -> performClick(v) }
            getView<View>(mButtonBoxIds[i]).setOnClickListener { v: View -> performClick(v) }
        }
    }

    override fun performClick(view: View) {
        // Looks up the tapped id among the icons first, then among the boxes; an id found in
        // neither leaves the tab and the page unchanged.
        var position = mButtonIds.indexOf(view.id)
        if (position < 0) {
            position = mButtonBoxIds.indexOf(view.id)
        }
        if (position >= 0) {
            mCurrentButtonIndex = position
            selectTab()
            loadUrl(mTabUrls[position])
        }
    }

    override fun selectTab() {
        for (i in mButtonIds.indices) {
            // With mCurrentButtonIndex 1, the reserve icon gets its on image, and home and my page
            // get their off images.
            getView<ImageView>(mButtonIds[i]).setImageResource(if (i == mCurrentButtonIndex) mTabIconsOn[i] else mTabIconsOff[i])
        }
    }

    override fun openPopupWebView(data: ScriptData) {
        val intent = Intent(this, PopupActivity::class.java).putExtra(StoreKey.STRING_DATA.name, data)
        // The popup can answer with a MoveUrl, which onActivityResult handles.
        callStartActivityForResult(intent, false, ActivityReqCode.MOVE_URL.reqCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ActivityReqCode.MOVE_URL.reqCode && resultCode == RESULT_OK) {
            // A result without a MoveUrl changes nothing; a MoveUrl without a URL still moves the
            // highlighted tab.
            data?.getParcelableExtra<MoveUrl>(ActivityReqCode.MOVE_URL.name)?.let { moveUrl ->
                mCurrentButtonIndex = moveUrl.position
                selectTab()
                moveUrl.url?.let { loadUrl(it) }
            }
        }
    }

    override fun isKensingTonUrl(): Boolean {
        // Case-insensitive prefix match, which is false while the web view has no URL.
        return mWebView?.url?.startsWith(KENSINGTON_URL, true) == true
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-down of Back is consumed; its key-up and all other keys return false, so
        // default handling still applies.
        if (event != null && event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (isKensingTonUrl()) {
                sendGoBackSignature()
            } else if (mWebView?.canGoBack() == true) {
                mWebView?.goBack()
            } else {
                finish()
            }
            return true
        }
        return false
    }

    inner class KstWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return overrideUrlLoading(url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return overrideUrlLoading(request?.url.toString())
        }

        // http(s) pages of the site stay in the web view; the other links leave it.
        private fun overrideUrlLoading(url: String?): Boolean {
            if (url == null) {
                return false
            }
            Timber.e("HomeWebView url = $url")
            // http and https links are loaded by the activity itself, and returning true stops the
            // web view from loading them a second time. Links that isExtraUrl accepts go the
            // external route instead.
            if (!isExtraUrl(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
                loadUrl(url)
                return true
            }
            // Its result decides whether the web view also goes on to load the URL itself.
            return openExternalAppOrBrowser(url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Set on every finished page; a URL queued in shoudLoadUrl during loading is loaded
            // now.
            isWebViewDidFinish = true
            shoudLoadUrl?.let {
                // Cleared before the load, so that load's own onPageFinished does not load it
                // again.
                shoudLoadUrl = null
                loadUrl(it)
            }
        }
    }
}
