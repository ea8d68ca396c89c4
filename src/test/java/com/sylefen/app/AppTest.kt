package com.sylefen.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.airbnb.lottie.LottieAnimationView
import com.sylefen.app.global.KensingtonApp
import com.sylefen.app.ui.activity.HomeActivity
import com.sylefen.app.ui.activity.KstJavaScriptBridge
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pushserver.PushServer

/** The app under Robolectric with the push-server replacement on the address the manifest gives. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A fresh server is started for every test, in startServer.
     */
    lateinit var server: PushServer
    val app get() = RuntimeEnvironment.getApplication() as KensingtonApp

    @Before
    fun startServer() {
        server = PushServer().start()
        // Granted up front so that permission prompts do not hold back registration. A test that
        // wants a refusal denies them again afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until cond holds; answers of the server arrive on it. */
    fun waitFor(cond: () -> Boolean) {
        // Gives up after 5 s. The looper is idled before every check so that answers posted to it
        // are handled first.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Runs the main looper until the server has had no request for 500 ms. */
    fun settle() {
        // -1 never equals a request count, so the first pass always records the count. Returns 500
        // ms after the count last changed: requests at 0 ms and 200 ms end it near 700 ms.
        var count = -1
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() - since < 500) {
            shadowOf(Looper.getMainLooper()).idle()
            // Read under the server's lock, because the scripted handler in
            // RegistrationAnswersTest adds to the list under that same lock from its own thread.
            val now = synchronized(server) { server.requests.size }
            if (now != count) {
                count = now
                since = System.currentTimeMillis()
            }
            Thread.sleep(10)
        }
    }

    /** Starts the manifest's launcher, plays its animation to the end and answers the screen it opens. */
    fun launch(onSplash: (Activity) -> Unit = {}): Intent {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
        onSplash(splash)
        val animation = splash.findViewById<LottieAnimationView>(R.id.animation_view)
        waitFor { animation.drawable != null }
        // Marks the drawable visible so the animation can play to its end. The splash is then
        // expected to finish by itself.
        animation.drawable.setVisible(true, false)
        waitFor { splash.isFinishing }
        // The screen the splash started. It has not been created yet.
        return shadowOf(app).nextStartedActivity
    }

    /** The main screen, started and registered with the push server. */
    fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { settle() }

    fun webView(activity: Activity): WebView = activity.findViewById(R.id.web_view)

    /** What the web view last loaded: a page, or the app's answer to the page as javascript:. */
    fun loaded(activity: Activity): String? {
        // Idles first so that loads posted to the main looper are counted.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView(activity)).lastLoadedUrl
    }

    /** A call of the page to the bridge attached as `Android`, and the answer it gets. */
    fun page(activity: Activity, call: KstJavaScriptBridge.() -> Unit): String? {
        (shadowOf(webView(activity)).getJavascriptInterface("Android") as KstJavaScriptBridge).call()
        settle()
        return loaded(activity)
    }
}
