/*
 * Shows the URL from a ScriptData passed in the launching intent in a WebView, with a toolbar of
 * back, forward, home, share and my-page buttons, and slides in from the right. Setup in
 * followingWorkAfterSetContentView reads the extras, finds views, attaches listeners, installs the
 * web client and then loads the base URL. Navigations from the page pass through
 * KstPopupWebViewClient, which records mCurrentUrl, hands two app schemes to another app, loads
 * ordinary http(s) pages in place and closes to the main screen when a main-site URL appears.
 * Returning to main sets a MoveUrl as the activity result and then finishes.
 */
package com.sylefen.app.ui.activity

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import com.sylefen.app.R
import com.sylefen.app.global.ActivityReqCode
import com.sylefen.app.global.BASE_WEB_URL
import com.sylefen.app.global.KENSINGTON_URL
import com.sylefen.app.global.MENU_URL
import com.sylefen.app.global.StoreKey
import com.sylefen.app.model.MoveUrl
import com.sylefen.app.model.ScriptData
import timber.log.Timber

class PopupActivity : BaseActivity(), View.OnKeyListener {
    private val TAG = "PopupActivity"
    /**
     * Payload read from the intent extras under StoreKey.STRING_DATA; its url becomes mBaseUrl.
     */
    private var mData: ScriptData? = null
    /**
     * URL the popup opened with; isKensingTonUrl checks it, and isMainPage compares it with
     * mCurrentUrl to decide whether back closes the popup.
     */
    private var mBaseUrl: String? = null
    /**
     * Last URL seen by the web client, even when it is null; used by the share button and by
     * isMainPage.
     */
    private var mCurrentUrl: String? = null

    /**
     * Each index pairs with the same index in mButtonBoxIds, so both arrays must keep the same
     * order and length.
     */
    private val mButtonIds = arrayOf(
        R.id.btn_backward,
        R.id.btn_forward,
        R.id.btn_home,
        R.id.btn_share,
        R.id.btn_mypage
    )

    private val mButtonBoxIds = arrayOf(
        R.id.box_backward,
        R.id.box_forward,
        R.id.box_home,
        R.id.box_share,
        R.id.box_mypage
    )

    override fun getLayoutId(): Int {
        return R.layout.activity_popup
    }

    override fun followingWorkBeforeSetContentView() {}

    override fun followingWorkAfterSetContentView() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

        // mActivity serves as the web view's key listener in attachEvents, so it must be set
        // before attachEvents runs.
        mActivity = this

        val extras = intent.extras
        if (extras != null) {
            Log.d("FINGER", "followingWorkAfterSetContentView, $extras")
            mData = extras.getParcelable(StoreKey.STRING_DATA.name)
            mBaseUrl = mData?.url
        }

        findViews()
        attachEvents()
        initWebView(KstPopupWebViewClient())
        // initWebView runs first, so navigations that start from this page are routed through
        // KstPopupWebViewClient.
        loadUrl(mBaseUrl!!)
    }

    override fun findViews() {
        mWebView = findViewById(R.id.web_view)
    }

    override fun attachEvents() {
        if (mWebView != null) {
            mWebView!!.setOnKeyListener(mActivity)
        }

        // i walks mButtonBoxIds in step with the loop; for example, the third pass wires btn_home
        // and then box_home.
        var i = 0
        for (buttonId in mButtonIds) {
            val imageView = getView(buttonId) as ImageView?
            if (imageView != null) {
                imageView.setOnClickListener { v: View -> performClick(v) }
            }

            val boxView = getView<View>(mButtonBoxIds[i++])
            if (boxView != null) {
                boxView.setOnClickListener { v: View -> performClick(v) }
            }
        }
    }


    /**
     * Dispatches on the id of the tapped view; home and my-page do not navigate here but return a
     * MoveUrl to the caller and close.
     */
    override fun performClick(view: View) {
        val viewId = view.id
        if (viewId == R.id.btn_backward) {
            sendGoBackSignature()
        } else if (viewId == R.id.btn_forward) {
            if (mWebView?.canGoForward() == true) {
                mWebView?.goForward()
            }
        } else if (viewId == R.id.btn_home) {
            val url = MoveUrl()
            // Menu index 0 with tab position 0 is the same pair the web client sends when a
            // main-site URL comes up.
            url.url = MENU_URL[0] // Main
            url.position = 0
            closeAndMovesToMain(url)
        } else if (viewId == R.id.btn_share) {
            // If no page has been seen yet, an empty string is shared.
            openShare(if (mCurrentUrl != null) mCurrentUrl!! else "")
        } else if (viewId == R.id.btn_mypage) {
            val url = MoveUrl()
            // My page uses menu index 3 but tab position 2, so the two numbers are not the same
            // index.
            url.url = MENU_URL[3] // MyPageUrl
            url.position = 2
            closeAndMovesToMain(url)
        }
    }

    /* Open the URL in an external app. */
    private fun openPopup(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (ignored: ActivityNotFoundException) {
        }
    }

    override fun openPopupWebView(data: ScriptData) {
    }

    private fun closeAndMovesToMain(url: MoveUrl) {
        // The MoveUrl goes back under the ActivityReqCode.MOVE_URL name together with RESULT_OK.
        setResult(RESULT_OK, Intent().putExtra(ActivityReqCode.MOVE_URL.name, url))
        finish()
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-down of BACK is consumed; its key-up and every other key return false and
        // get default handling.
        if (event != null && event.action == KeyEvent.ACTION_DOWN) when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                checkCanGoBack()
                return true
            }
        }
        return false
    }

    fun isMainPage(): Boolean {
        // The comparison ignores case, and a null mCurrentUrl gives false.
        return mBaseUrl!!.equals(mCurrentUrl, true)
    }

    override fun isKensingTonUrl(): Boolean {
        return if (mBaseUrl != null) {
            mBaseUrl!!.startsWith(KENSINGTON_URL, true)
        } else false
    }

    /**
     * For a KENSINGTON_URL popup the page gets the back signal. Otherwise the popup closes when
     * there is no history or the page is the start page, and steps back one page in any other
     * case. Example: opened at /a and now at /b with history, it calls goBack; back at /a, it
     * finishes.
     */
    private fun checkCanGoBack() {
        if (isKensingTonUrl()) {
            sendGoBackSignature()
        } else {
            val canGoBack = mWebView!!.canGoBack()
            if (canGoBack) {
                val isMain = isMainPage()
                if (isMain) {
                    finish()
                } else if (!isMain) {
                    mWebView!!.goBack()
                }
            } else {
                if (!canGoBack) {
                    finish()
                }
            }
        }
    }

    /**
     * The event bus is registered only between onResume and onPause, so events arrive only while
     * the popup is in the foreground.
     */
    override fun onPause() {
        unregisterEventBus()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        registerEventBus()
    }

    inner class KstPopupWebViewClient : WebViewClient() {
        /**
         * Both overloads lead into overrideUrlLoading, so older and newer platform versions share
         * one routing path.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return overrideUrlLoading(view, url)
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Implement this function if TargetApi >= Nougat (Android 7.0, 24)
            return overrideUrlLoading(view, request?.url.toString())
        }

        private fun overrideUrlLoading(view: WebView?, url: String?): Boolean {
            // The URL is recorded before any check, so URLs handed to another app, or ones that
            // close the popup, still become mCurrentUrl.
            mCurrentUrl = url

            // Returning false lets the WebView load the request itself.
            if (url == null) {
                return  false
            }

            Timber.e("PopupWebView url = $url")

            // These two schemes open an external app through ACTION_VIEW. A failure, such as no
            // app to handle them, is only logged, and true is still returned so the WebView does
            // not try to load them.
            if (url.startsWith("sbankandnor://") || url.startsWith("iphoneSbank://")) {
                Timber.e(
                    "🔥 Shinhan scheme detected = $url"
                )

                try {
                    val intentUrl = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    val context = view?.context
                    context?.startActivity(intentUrl)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return true
            }

            // http(s) URL that is not an extra URL
            if (!isExtraUrl(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
                Timber.e("hotel url normal : $url")
                // 모바일 메인 URL 인 경우 Main 메뉴로 이동 시킴.
                if (url.endsWith(KENSINGTON_URL, true) ||
                    url.endsWith(BASE_WEB_URL, true)
                ) {
                    val urlForMain = MoveUrl()
                    urlForMain.url = MENU_URL[0]
                    urlForMain.position = 0
                    closeAndMovesToMain(urlForMain)
                } else {
                    loadUrl(url)
                }
                return true
            }

            Timber.e("hotel url extra : $url")
            // Everything else, including extra URLs and other schemes, goes to
            // openExternalAppOrBrowser, and its boolean becomes the override result.
            return openExternalAppOrBrowser(url)
        }

        /**
         * Defers to the default handling, which cancels the load on a certificate error.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            super.onReceivedSslError(view, handler, error)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }
    }
}
