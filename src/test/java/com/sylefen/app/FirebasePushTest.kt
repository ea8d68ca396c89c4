/*
 * Tests the app's Firebase messaging service and the screens a push leads to. Messages are
 * delivered by calling onMessageReceived on a directly built service. Posted notifications are
 * read back from the shadow NotificationManager, and a tap is followed by building an activity
 * from the notification's saved PendingIntent intent. onTop() fakes the running-task list. With
 * another app on top, a push becomes a notification. With HomeActivity on top, it becomes an
 * activity start that the main screen turns into a PushMessageDialog.
 */
package com.sylefen.app

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.sylefen.app.global.Pref
import com.sylefen.app.global.PrefKey
import com.sylefen.app.service.PushMessagingService
import com.sylefen.app.ui.activity.HomeActivity
import com.sylefen.app.ui.activity.PushActivity
import com.sylefen.app.ui.dialog.PushMessageDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class FirebasePushTest : AppTest() {
    private val link = "https://m.hotel.example/spa"

    /**
     * Each call builds a fresh service instance, so no state is carried between deliveries through
     * the service object.
     */
    private fun service() = Robolectric.buildService(PushMessagingService::class.java).create().get()

    /**
     * Reads whatever notifications are posted at the moment of the call.
     */
    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Sets a single running task whose top activity is the given component, which is what the
     * service sees as the foreground app.
     */
    private fun onTop(component: ComponentName) = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = component }))

    private fun pushScreen(intent: Intent) = Robolectric.buildActivity(PushActivity::class.java, intent).setup().get()

    @Test
    fun backgroundPushNotifiesAndItsTapOpensThePushScreen() {
        // Another app's activity on top selects the background path, which posts a notification.
        onTop(ComponentName("com.other.app", "com.other.app.Main"))
        // A tiny PNG in the cache dir, passed as a file: URI, lets the picture load without any
        // network.
        val image = File(app.cacheDir, "spa.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        service().onMessageReceived(RemoteMessage(mapOf("image_url" to image.toURI().toString(), "link_url" to link),
            RemoteMessage.Notification(title = "Spa", body = "20% off")))

        // single() requires exactly one notification from this message.
        val notification = notifications().single()
        assertEquals("Spa", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("20% off", notification.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))
        // savedIntent is the Intent the notification tap would start.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(PushActivity::class.java.name, tap.component!!.className)

        val screen = pushScreen(tap)
        assertEquals("Spa", screen.findViewById<TextView>(R.id.title).text)
        assertEquals("20% off", screen.findViewById<TextView>(R.id.message).text)
        // The move button opens link_url outside the app with ACTION_VIEW and finishes the push
        // screen.
        screen.findViewById<View>(R.id.btn_move).performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(link, view.dataString)
        assertTrue(screen.isFinishing)
        // A second push screen from the same tap intent tests the close button, because the first
        // one is already finishing.
        val closed = pushScreen(tap)
        closed.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(closed.isFinishing)

        // With an empty data map there is no image, so the notification uses the big-text style.
        service().onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification(title = "Late checkout", body = "Until 2 pm")))
        // single() again means this message's notification takes the place of the earlier one
        // rather than adding a second.
        val text = notifications().single()
        assertEquals(Notification.BigTextStyle::class.java.name, text.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals("Late checkout", text.extras.getString(Notification.EXTRA_TITLE))

        // A missing file and a text file that is not an image must each still produce a
        // notification carrying the title.
        for (unreadable in listOf(File(app.cacheDir, "gone.png"), File(app.cacheDir, "note.txt").apply { writeText("no image") })) {
            service().onMessageReceived(RemoteMessage(mapOf("image_url" to unreadable.toURI().toString()), RemoteMessage.Notification(title = "Pool", body = "Open")))
            assertEquals("Pool", notifications().single().extras.getString(Notification.EXTRA_TITLE))
        }
    }

    @Test
    fun foregroundPushReachesTheMainScreenAsADialog() {
        // The controller is kept so that the push can later be handed to this same activity
        // through newIntent.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Lets the main screen's registration requests finish before the push arrives.
        settle()
        onTop(ComponentName(app, HomeActivity::class.java))
        // Here title and body travel in the data map, with no notification payload.
        val push = RemoteMessage(mapOf("title" to "Spa", "body" to "20% off", "link_url" to link))

        service().onMessageReceived(push)
        // With the app in front, nothing is posted; the service starts an activity instead.
        assertTrue(notifications().isEmpty())
        // Delivering the started intent to the running HomeActivity is what brings up the dialog.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as PushMessageDialog
        assertEquals("Spa", dialog.findViewById<TextView>(R.id.title).text)
        assertEquals("20% off", dialog.findViewById<TextView>(R.id.message).text)
        dialog.findViewById<View>(R.id.btn_move).performClick()
        assertFalse(dialog.isShowing)
        // Pressing move closes the dialog and loads link_url in the main web view.
        assertEquals(link, loaded(controller.get()))

        // Switching to the my-page tab first shows that closing the dialog leaves the current page
        // in place.
        controller.get().findViewById<View>(R.id.box_mypage).performClick()
        service().onMessageReceived(push)
        controller.newIntent(shadowOf(app).nextStartedActivity)
        val again = ShadowDialog.getLatestDialog() as PushMessageDialog
        again.findViewById<View>(R.id.btn_close).performClick()
        assertFalse(again.isShowing)
        assertEquals("https://m.hotel.example/mypage", loaded(controller.get()))
    }

    @Test
    fun newTokenIsWhatThePageAndTheSplashRead() {
        service().onNewToken("token-new")
        // The bridge answers by loading javascript:cb('<token>'), so the token from onNewToken is
        // what the page reads.
        assertEquals("javascript:cb('token-new')", page(home()) { getPushToken("""{"callback":"cb"}""") })
        // After the splash has run, the stored token must still be the new one.
        launch()
        assertEquals("token-new", Pref.getStringValue(PrefKey.FCM_TOKEN.value, null))
    }
}
