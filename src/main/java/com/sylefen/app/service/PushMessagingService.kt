/*
 * Receives Firebase Cloud Messaging pushes, packs each one into a PushData, and routes it based on
 * the screen currently on top. If HomeActivity or PopupActivity is on top, the PushData is sent
 * straight to HomeActivity as an extra. Otherwise pushDataNotify posts a notification, downloading
 * an image first when the push carries one. onNewToken stores each refreshed registration token in
 * Pref under PrefKey.FCM_TOKEN.
 */
package com.sylefen.app.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sylefen.app.R
import com.sylefen.app.global.KstUtils
import com.sylefen.app.global.Pref
import com.sylefen.app.global.PrefKey
import com.sylefen.app.global.StoreKey
import com.sylefen.app.model.PushData
import com.sylefen.app.ui.activity.HomeActivity
import com.sylefen.app.ui.activity.PopupActivity
import com.sylefen.app.ui.activity.PushActivity
import timber.log.Timber
import java.io.IOException
import java.net.URL

/*
    푸시 메시지 처리
 */
class PushMessagingService: FirebaseMessagingService() {
    /**
     * Only the Timber call in onNewToken uses this tag.
     */
    val TAG = "PushMessagingService"
    /*
        푸시 메시지 수신
     */
    override fun onMessageReceived(remote: RemoteMessage) {
        val title = remote.notification?.title
        val body = remote.notification?.body
        val clickAction = remote.notification?.clickAction
        val icon = remote.notification?.icon
        val image = remote.notification?.imageUrl
        val data = remote.data
        Timber.e("remote title=" + title + ", body=" + body + ", clickAction=" + clickAction + ", icon=" + icon + ", image=" + image + ", data=" + data)
        Timber.e( "data:" + remote.data)

        //foreground 상태 여부
        val isHomeTop = HomeActivity::class.java.name == KstUtils.getTopActivity(applicationContext)
        val isPopupTop = PopupActivity::class.java.name == KstUtils.getTopActivity(applicationContext)
        // A push counts as foreground if either screen is on top. The title and body source,
        // however, depends only on isHomeTop.
        val isForeground = isHomeTop || isPopupTop

        PushData().apply {
            // With HomeActivity on top, the text comes from the data payload keys "title" and
            // "body". With PopupActivity on top, or in the background, it comes from the
            // notification payload, and either source can be null.
            this.title   = if(isHomeTop) remote.data["title"] else remote.notification?.title
            this.message   = if(isHomeTop) remote.data["body"] else remote.notification?.body
            // The image, link and url values always come from the data payload, whatever screen is
            // on top.
            this.imageUrl      = remote.data["image_url"]
            this.moveUrl    = remote.data["link_url"]
            this.url     = remote.data["url"]
            // The routing decision is also stored on PushData as a string, so the receiving screen
            // can read it back.
            this.startingPoint = if(isForeground) "FOREGROUND" else "BACKGROUND"
            //푸시 수신후 화면 노티바에 표시(앱 foreground 상태가 아닌경우)
            if(!isForeground) pushDataNotify(this)
            // A foreground push reaches the main screen, which shows it in PushMessageDialog.
            else startActivity(Intent(this@PushMessagingService, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(StoreKey.FCM_DATA.name, this))
        }

    }

    override fun onNewToken(token: String) {
        Timber.e(TAG, "new token=$token")
        // Each new token replaces the value stored under PrefKey.FCM_TOKEN.
        Pref.saveStringValue(PrefKey.FCM_TOKEN.value, token)
    }


    /**
     * Only called when neither tracked screen is on top, so the incoming PushData has
     * startingPoint "BACKGROUND".
     */
    private fun pushDataNotify(pushData: PushData){
        Timber.e("push data : $pushData")
        val extras = Bundle().apply {
            // The whole PushData travels as a single Parcelable extra under StoreKey.FCM_DATA.
            putParcelable(StoreKey.FCM_DATA.name,pushData)

        }

        // The target screen depends on pushData.isForeground(): HomeActivity when it returns true,
        // PushActivity otherwise.
        val intentMain = (if(pushData.isForeground()) Intent(this, HomeActivity::class.java) else Intent(this, PushActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .apply {
                putExtras(extras)
            }

        // A fixed request code of 0 with FLAG_UPDATE_CURRENT means each new push overwrites the
        // extras of the previous PendingIntent, so a tap always delivers the latest PushData.
        val pendingIntent = PendingIntent
            .getActivities(this, 0, arrayOf(intentMain), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setFullScreenIntent(pendingIntent, true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentTitle(pushData.title)
            .setContentText(pushData.message)
        Timber.e("has image:{" + pushData.hasImageUrl() + "}")
        if (pushData.hasImageUrl()) {
            // The image is downloaded synchronously, so posting the notification waits for the
            // network read and decode.
            // An image that can't be read or decoded leaves the picture empty.
            val myBitmap: Bitmap? = try {
                // A malformed address throws MalformedURLException, which is a subclass of
                // IOException, so the catch below handles it as well.
                val url = URL(pushData.imageUrl)
                url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                Timber.e(e)
                null
            }


            // The expanded view repeats the title and shows the message as summary text under the
            // picture.
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(myBitmap)
                    .setBigContentTitle(pushData.title)
                    .setSummaryText(pushData.message)
            )
        }else{
            // No bigText is set, so the expanded form shows only the title and the message as
            // summary text.
            builder.setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(pushData.title)
                    .setSummaryText(pushData.message)
            )
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // The fixed id 0 makes every new push replace the previous notification, so only the
        // latest one stays in the shade.
        notificationManager.notify(0, builder.build())

    }
}
