// Stand-in for Firebase Cloud Messaging, which no registry here serves: only the members that the
// app and its push SDK call. Firebase's runtime would hand messages to the services; here the
// caller (a test, or whatever plays the push's sender) calls onMessageReceived itself.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(
        val title: String? = null,
        val body: String? = null,
        val clickAction: String? = null,
        val icon: String? = null,
        val imageUrl: Uri? = null
    )
}

/**
 * The device's push token: made once on the device and kept in its preferences.
 */
class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            // Real FCM gets a server-issued registration token; this stub makes a random UUID,
            // reused afterwards.
            val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("token", it).apply()
            }
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(ActivityThread.currentApplication())
    }
}
