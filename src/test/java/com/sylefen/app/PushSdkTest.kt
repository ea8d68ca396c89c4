/*
 * Tests the push SDK's work against the PushServer replacement. Device registration is checked
 * when the screen starts, after permission answers and after a locale change. Tags, ad push and
 * identity are set through bridge calls. SDK push messages go through IntentService, and campaign
 * popups report reads and clicks. Assertions read the server's state: its devices map and the
 * lists of request names, opened pushes, and read and checked messages. Request names are compared
 * with values from FPConstants without depending on what those values are.
 */
package com.sylefen.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.belnovex.android.FPConstants
import com.belnovex.android.FPModalStylePopup
import com.belnovex.android.interfaces.OnCampaignClickListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.sylefen.app.service.IntentService
import com.sylefen.app.ui.activity.HomeActivity
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushSdkTest : AppTest() {
    /**
     * Gives the request names the server records, compared against the server's request log below.
     */
    private val c = FPConstants.getInstance()

    @Test
    fun registrationFollowsTheDevice() {
        // home() settles, so registration has finished and the screen's flag reports it.
        assertTrue(home().isFingerDidSetDevice)
        val channels = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("Push", channels.getNotificationChannel(app.getString(R.string.default_notification_channel_id)).name)
        val device = server.devices.values.single()
        // The device is registered with the same token Firebase holds.
        assertEquals(FirebaseMessaging.getInstance().token.result, device.token)
        // Of the two request names, a first registration sends only c.sd().
        assertEquals(listOf(c.sd()), server.requests.filter { it == c.sd() || it == c.cdt() })

        // A second start on the same device adds no device and sends neither request.
        server.requests.clear()
        assertTrue(home().isFingerDidSetDevice)
        assertEquals(1, server.devices.size)
        assertFalse(server.requests.contains(c.sd()) || server.requests.contains(c.cdt()))

        // The default locale is JVM-wide, so it is restored in finally for later tests.
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.FRANCE)
            home()
            // A new locale updates the existing device's c.psv() setting to the language code and
            // sends only c.cdt().
            assertEquals("fr", device.settings[c.psv()])
            assertEquals(listOf(c.cdt()), server.requests.filter { it == c.sd() || it == c.cdt() })

            // Emptying the server makes the device unknown to it; the next start then sends
            // c.cdt() followed by c.sd() and registers the device again with "de".
            server.devices.clear()
            server.requests.clear()
            Locale.setDefault(Locale.GERMANY)
            assertTrue(home().isFingerDidSetDevice)
            assertEquals("de", server.devices.values.single().settings[c.psv()])
            assertEquals(listOf(c.cdt(), c.sd()), server.requests.filter { it == c.sd() || it == c.cdt() })
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun theDeviceRegistersOnceThePermissionsAreAnswered() {
        // With storage permissions denied, the screen asks for them with request code 10 and does
        // not register yet.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val home = home()
        assertTrue(server.devices.isEmpty())
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(10, request.requestCode)
        // An IntArray of zeros answers every permission with PERMISSION_GRANTED, which is 0; only
        // then is the device registered.
        home.onRequestPermissionsResult(10, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        settle()
        assertEquals(1, server.devices.size)
    }

    @Test
    fun pushSettingsLeaveTheServerWithTheAppsTags() {
        val home = home()
        val device = server.devices.values.single()
        // A fresh device carries the tags AA and A.
        assertEquals(setOf("AA", "A"), device.tags)

        // Level 3 adds A3 and 3; the answer lists the tags as an escaped JSON array in this order.
        assertEquals("""javascript:cb('[\"AA\",\"A\",\"A3\",\"3\"]')""", page(home) { setUserLevel("""{"level":"3","callback":"cb"}""") })
        assertEquals(setOf("AA", "A", "A3", "3"), device.tags)
        // Push off drops A and 3 but keeps AA and A3; getPushOnOff then answers N.
        assertEquals("""javascript:cb('[\"AA\",\"A3\"]')""", page(home) { setPushOnOff("""{"onOff":"N","callback":"cb"}""") })
        assertEquals(setOf("AA", "A3"), device.tags)
        assertEquals("""javascript:cb('[\"AA\",\"A3\"]')""", page(home) { getUserLevel("""{"callback":"cb"}""") })
        assertEquals("javascript:cb('N')", page(home) { getPushOnOff("""{"callback":"cb"}""") })
    }

    @Test
    fun adPushIsSetOnTheServer() {
        val home = home()
        // Ad push starts as N; setting Y reaches the server as adEnable.
        assertEquals("javascript:cb('N')", page(home) { getAdPush("""{"callback":"cb"}""") })
        assertEquals("javascript:cb('Y')", page(home) { setAdPush("""{"onOff":"Y","callback":"cb"}""") })
        assertTrue(server.devices.values.single().adEnable)
        assertEquals("javascript:cb('Y')", page(home) { getAdPush("""{"callback":"cb"}""") })
    }

    @Test
    fun pushIdentityIsSetAndRemovedOnTheServer() {
        val home = home()
        val device = server.devices.values.single()
        // Identity round trip: set answers Y; removal leaves "" on the server, and get then
        // answers an empty string.
        assertEquals("javascript:cb('Y')", page(home) { setPushUniqueId("""{"uniqueId":"guest-42","callback":"cb"}""") })
        assertEquals("guest-42", device.identity)
        assertEquals("javascript:cb('guest-42')", page(home) { getPushUniqueId("""{"callback":"cb"}""") })
        assertEquals("javascript:cb('Y')", page(home) { removePushUniqueId("""{"callback":"cb"}""") })
        assertEquals("", device.identity)
        assertEquals("javascript:cb('')", page(home) { getPushUniqueId("""{"callback":"cb"}""") })
    }

    @Test
    fun sdkPushNotifiesBehindAndOpensTheMainScreenInFront() {
        // An SDK message whose msgTag, mode and lCode must reach HomeActivity unchanged as extras.
        val push = RemoteMessage(mapOf("msgTag" to "m-9", "mode" to "T", "lCode" to "L1", "title" to "Breakfast", "message" to "Served till 10"))
        val service = Robolectric.buildService(IntentService::class.java).create().get()

        // With no main screen up, the message becomes a notification whose tap opens HomeActivity.
        service.onMessageReceived(push)
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Breakfast", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Served till 10", notification.extras.getString(Notification.EXTRA_TEXT))
        assertPushOpensHome(shadowOf(notification.contentIntent).savedIntent)

        // Once the main screen exists, the same message starts HomeActivity directly.
        home()
        service.onMessageReceived(push)
        val open = shadowOf(app).nextStartedActivity
        assertPushOpensHome(open)
        // Building HomeActivity from that intent is what reports the open; the notification was
        // never tapped, so exactly one open, m-9, is recorded.
        Robolectric.buildActivity(HomeActivity::class.java, open).setup()
        settle()
        assertEquals(listOf("m-9"), server.openedPushes)
    }

    /**
     * Checks the target activity and that the three push keys survive as string extras.
     */
    private fun assertPushOpensHome(intent: android.content.Intent) {
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("m-9", "T", "L1"), listOf("msgTag", "mode", "lCode").map { intent.getStringExtra(it) })
    }

    @Test
    fun campaignPopupReportsItsReadAndAnswersItsButtons() {
        // The controller is kept so the activity can be recreated at the end.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get().also { settle() }
        val heard = mutableListOf<String>()
        val listener = object : OnCampaignClickListener {
            override fun onClick(data: JSONObject) { heard.add("click " + data.getString("m_idx")) }
            override fun onClose(data: JSONObject) { heard.add("close") }
            override fun onNotToday(data: JSONObject) { heard.add("not today " + data.getString("m_idx")) }
        }
        // Shows a campaign popup with message 31, campaign 7 and the given view mode, then settles
        // so its report reaches the server.
        fun show(mode: String) = FPModalStylePopup().apply {
            arguments = Bundle().apply { putString("m_idx", "31"); putString("c_idx", "7"); putString("vmode", mode) }
            setImage(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888))
            setCampaignListener(listener)
            show(home.supportFragmentManager, "campaign")
        }.also { settle() }

        val banner = show("ba")
        // Showing the popup reports a read as campaign/message, here 7/31.
        assertEquals(listOf("7/31"), server.readMessages)
        // Mode ba shows the rl_container layout; mode li shows ll_container instead.
        assertEquals(View.VISIBLE, banner.requireView().findViewById<View>(com.belnovex.android.R.id.rl_container).visibility)
        // Tapping the image reports a check, calls onClick with message 31, dismisses the popup
        // and stores a hidden entry ending in :31.
        banner.requireView().findViewById<View>(com.belnovex.android.R.id.imgv_image).performClick()
        settle()
        assertEquals(listOf("7/31"), server.checkedMessages)
        assertEquals(listOf("click 31"), heard)
        assertFalse(banner.isAdded)
        val hidden = app.getSharedPreferences("belnovex_sdk", Context.MODE_PRIVATE).getStringSet("hidden_messages", null)!!
        assertTrue(hidden.single().endsWith(":31"))

        heard.clear()
        val list = show("li")
        assertEquals(View.VISIBLE, list.requireView().findViewById<View>(com.belnovex.android.R.id.ll_container).visibility)
        // The today-close button calls onNotToday with message 31 and dismisses the popup.
        list.requireView().findViewById<View>(com.belnovex.android.R.id.btn_today_close).performClick()
        settle()
        assertEquals(listOf("not today 31"), heard)
        assertFalse(list.isAdded)

        show("ba")
        // After recreation, no fragment tagged campaign remains, so a shown popup is not restored.
        controller.recreate()
        settle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("campaign"))
    }
}
