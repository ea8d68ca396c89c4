/*
 * Tests the main screen's web view and its JavaScript bridge. Each test builds HomeActivity with
 * home() and drives it through tab clicks, the WebViewClient or bridge calls made through page().
 * It then checks what the web view last loaded or which activity was started. A bridge answer
 * arrives as a loaded javascript:callback('…') URL, so the returned string is the answer itself.
 * Where the bridge only stores a value, Pref is read directly.
 */
package com.sylefen.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.sylefen.app.global.MENU_URL
import com.sylefen.app.global.Pref
import com.sylefen.app.global.PrefKey
import com.sylefen.app.model.PushData
import com.sylefen.app.ui.activity.HomeActivity
import com.sylefen.app.ui.activity.PopupActivity
import com.sylefen.app.ui.dialog.PushMessageDialog
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : AppTest() {
    /**
     * The next activity start the app recorded; each call consumes one.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * createdFromResId is the drawable resource the tab icon was set from, which tells its on or
     * off state.
     */
    private fun tabIcon(activity: Activity, id: Int) =
        shadowOf((activity.findViewById<ImageView>(id)).drawable).createdFromResId

    @Test
    fun mainScreenShowsTheSiteMovesBetweenTabsRoutesLinksAndGoesBack() {
        val home = home()
        // The main screen opens on MENU_URL[0], with the home tab icon lit.
        assertEquals(MENU_URL[0], loaded(home))
        assertEquals(R.drawable.ic_home_on, tabIcon(home, R.id.btn_home))

        // The reserve tab loads MENU_URL[2], lights its own icon and turns the home icon off.
        home.findViewById<View>(R.id.box_reserve).performClick()
        assertEquals(MENU_URL[2], loaded(home))
        assertEquals(R.drawable.ic_reserve_on, tabIcon(home, R.id.btn_reserve))
        assertEquals(R.drawable.ic_home_off, tabIcon(home, R.id.btn_home))

        val client = shadowOf(webView(home)).webViewClient
        // true means the client handled the URL itself, here by loading the https page in the same
        // view.
        assertTrue(client.shouldOverrideUrlLoading(webView(home), "https://m.hotel.example/rooms"))
        assertEquals("https://m.hotel.example/rooms", loaded(home))
        // mailto: opens a chooser and tel: opens the dialer; both leave the page in place.
        client.shouldOverrideUrlLoading(webView(home), "mailto:desk@hotel.example")
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        client.shouldOverrideUrlLoading(webView(home), "tel:0212345678")
        assertEquals(Intent.ACTION_DIAL, started().action)
        // An intent: URL that names a package starts an intent with that package.
        client.shouldOverrideUrlLoading(webView(home), "intent://pay#Intent;scheme=bank;package=com.bank.app;end")
        assertEquals("com.bank.app", started().`package`)
        // Without a package, the web view stays on the rooms page.
        client.shouldOverrideUrlLoading(webView(home), "intent://pay#Intent;scheme=bank")
        assertEquals("https://m.hotel.example/rooms", loaded(home))

        // The back key is handed to the page as javascript:appGoBack() instead of closing the
        // screen.
        home.onKey(webView(home), KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("javascript:appGoBack()", loaded(home))
    }

    @Test
    fun popupOpensOnItsUrlAndItsHomeButtonMovesTheMainScreen() {
        val home = home()
        // Leaving the home tab first makes the popup's home button visibly switch the tab back.
        home.findViewById<View>(R.id.btn_mypage).performClick()
        // openUrlPop starts PopupActivity; its request intent carries the URL that the popup
        // loads.
        page(home) { openUrlPop("""{"url":"https://m.hotel.example/event/7"}""") }
        val request = started()
        assertEquals(PopupActivity::class.java.name, request.component!!.className)

        val popup = Robolectric.buildActivity(PopupActivity::class.java, request).setup().get()
        assertEquals("https://m.hotel.example/event/7", loaded(popup))
        popup.findViewById<View>(R.id.btn_home).performClick()
        assertTrue(popup.isFinishing)

        // Feeds the popup's result back to home as an activity result, which moves the main screen
        // to MENU_URL[0].
        shadowOf(home).receiveResult(request, shadowOf(popup).resultCode, shadowOf(popup).resultIntent)
        assertEquals(MENU_URL[0], loaded(home))
        assertEquals(R.drawable.ic_home_on, tabIcon(home, R.id.btn_home))
    }

    @Test
    fun pageStorageKeepsJsonAndSubPath() {
        val home = home()
        // setJson stores data under key; getJson answers the stored JSON string with its quotes
        // backslash-escaped inside the single-quoted argument.
        page(home) { setJson("""{"key":"stay","data":"2 nights"}""") }
        assertEquals("""javascript:cb('{\"key\":\"stay\",\"data\":\"2 nights\"}')""", page(home) { getJson("""{"key":"stay","callback":"cb"}""") })
        // setSubPath stores the whole JSON argument unchanged under MAIN_URL_LAST_PATH.
        page(home) { setSubPath("""{"pathList":["/chain"]}""") }
        assertEquals("""{"pathList":["/chain"]}""", Pref.getStringValue(PrefKey.MAIN_URL_LAST_PATH.value, null))
    }

    @Test
    fun deviceFactsAnswerThePage() {
        // Location permission and the stored token are set before home() builds the screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Pref.saveStringValue(PrefKey.FCM_TOKEN.value, "token-1")
        val home = home()
        // 37.5 and 127.25 are exact in binary floating point, so the answer can be compared as
        // text without rounding.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.5; longitude = 127.25 })

        // 36 characters of lowercase hex digits and hyphens, the form of a UUID string.
        assertTrue(page(home) { getUUID("""{"callback":"cb"}""") }!!.matches(Regex("javascript:cb\\('[0-9a-f-]{36}'\\)")))
        assertEquals("javascript:cb('token-1')", page(home) { getPushToken("""{"callback":"cb"}""") })
        // The location is answered as two single-quoted callback arguments, latitude first.
        assertEquals("javascript:cb('37.5','127.25')", page(home) { getLocation("""{"callback":"cb"}""") })
        assertEquals("javascript:cb('1.4')", page(home) { getVersion("""{"callback":"cb"}""") })
    }

    @Test
    fun linksLeaveForTheBrowserAndTheDownloadManager() {
        val home = home()
        // openUrlEx leaves the app for the browser with ACTION_VIEW.
        page(home) { openUrlEx("""{"url":"https://maps.example/hotel"}""") }
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://maps.example/hotel", view.dataString)

        // A loopback file server on port 0 takes any free port. It answers 3 bytes with a
        // Content-Disposition name that is plain for a path ending in 12 and uses ../../
        // otherwise.
        val files = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        files.createContext("/") { exchange ->
            val name = if (exchange.requestURI.path.endsWith("12")) "menu.pdf" else "../../menu.pdf"
            exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"$name\"")
            exchange.sendResponseHeaders(200, 3)
            exchange.responseBody.use { it.write("pdf".toByteArray()) }
        }
        files.start()
        try {
            page(home) { fileDownload("""{"url":"http://127.0.0.1:${files.address.port}/file_download/12"}""") }
            val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
            // The download request is enqueued only after the file server answers, so the looper
            // is run until it appears.
            waitFor { downloads.requestCount == 1 }
            assertTrue(shadowOf(downloads.getRequest(0)).destination.toString().endsWith("/menu.pdf"))
            page(home) { fileDownload("""{"url":"http://127.0.0.1:${files.address.port}/file_download/13"}""") }
            waitFor { downloads.requestCount == 2 }
            // Even with ../../ in the offered name, the destination still ends inside the
            // downloads directory as menu.pdf.
            assertTrue(shadowOf(downloads.getRequest(1)).destination.toString().endsWith("/${Environment.DIRECTORY_DOWNLOADS}/menu.pdf"))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            files.stop(0)
        }
    }

    @Test
    fun appStopFinishesTheScreen() {
        val home = home()
        // The page's appStop call finishes the main screen.
        page(home) { appStop() }
        assertTrue(home.isFinishing)
    }

    @Test
    fun foregroundPushShowsTheDialogAndBackgroundPushWaitsForThePage() {
        // A PushData passed as the FCM_DATA extra stands for a push that opened the screen;
        // FOREGROUND makes it show a dialog at once.
        val push = PushData().apply { title = "Spa"; message = "20% off"; moveUrl = "https://m.hotel.example/spa"; startingPoint = "FOREGROUND" }
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent().putExtra("FCM_DATA", push)).setup().get()
        settle()
        val dialog = ShadowDialog.getLatestDialog() as PushMessageDialog
        assertEquals("Spa", dialog.findViewById<TextView>(R.id.title).text)
        dialog.findViewById<View>(R.id.btn_move).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("https://m.hotel.example/spa", loaded(home))

        // The same push marked BACKGROUND shows no dialog, and the screen first loads MENU_URL[0].
        push.startingPoint = "BACKGROUND"
        val later = Robolectric.buildActivity(HomeActivity::class.java, Intent().putExtra("FCM_DATA", push)).setup().get()
        settle()
        assertEquals(MENU_URL[0], loaded(later))
        // Only after the page-load callbacks and a home-tab click does the web view show the
        // push's URL.
        shadowOf(webView(later)).performSuccessfulPageLoadClientCallbacks()
        later.findViewById<View>(R.id.box_home).performClick()
        assertEquals("https://m.hotel.example/spa", loaded(later))
    }
}
