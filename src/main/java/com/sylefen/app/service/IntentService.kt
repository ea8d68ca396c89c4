/*
 * Handles BelnoVex push messages by reading KensingtonApp.mAppStatus once per message and taking
 * one of two paths. When the app is in the foreground, it opens HomeActivity directly with the
 * message id, push mode and label as extras. In any other state it builds a PendingIntent to
 * HomeActivity that carries the same three extras, styles a FingerNotification, and posts it for
 * the user to tap.
 */
package com.sylefen.app.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.belnovex.android.FingerNotification
import com.belnovex.android.BelnoVexFcmListener
import com.belnovex.android.BelnoVexManager
import com.sylefen.app.R
import com.sylefen.app.global.KensingtonApp
import com.sylefen.app.ui.activity.HomeActivity

/*
    푸시 메시지 처리
 */
class IntentService : BelnoVexFcmListener() {
    /**
     * BelnoVex delivers every incoming push here, and all of the handling happens in
     * createNotification.
     */
    override fun onMessage(context: Context, data: Bundle) {
        Log.d("FINGER_MSG", "onMessage")
        createNotification(data)
    }

    private fun createNotification(data: Bundle) {
        // The cast throws ClassCastException unless the application class is KensingtonApp or a
        // subclass of it.
        val kensingtonApplication = application as KensingtonApp

        val appVisibilityStatus = kensingtonApplication.mAppStatus

        // Only FOREGROUND opens the screen directly; every other status, including any added
        // later, falls through to the notification path.
        if (appVisibilityStatus == KensingtonApp.AppStatus.FOREGROUND) {
            //앱이 실행되어 있는경우
            Log.d("FINGER_MSG", "onMessage startActivity")

            val intent = Intent(this, HomeActivity::class.java).apply {

                putExtra("msgTag", BelnoVexManager.getMessageId(data))
                putExtra("mode", BelnoVexManager.getPushMode(data))
                putExtra("lCode", BelnoVexManager.getMessageLabel(data))
                // Only the direct-launch path adds this extra, so its presence is what tells the
                // two paths apart once HomeActivity receives the intent.
                putExtra("foreground", "FOREGROUND")

                // If you call startActivity() from outside of an Activity, include the FLAG_ACTIVITY_NEW_TASK flag.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            startActivity(intent)

        } else {
            //앱이 실행되어 있지 않은경우 , 버튼을 클릭하면 실행되는 PendingIntent

            //(첫번째파라미터, 두번째파라미터, 인텐트, PendingIntent Flag)
            //PendingIntent.FLAG_CANCEL_CURRENT ==> 기존 PendingIntent를 취소하고 추가하거나 추가한다.

            val intent = Intent(this, HomeActivity::class.java).apply {

                // CLEAR_TOP closes any activities above an existing HomeActivity, and SINGLE_TOP
                // then reuses that instance instead of recreating it.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)


                putExtra("msgTag", BelnoVexManager.getMessageId(data))
                putExtra("mode", BelnoVexManager.getPushMode(data))
                putExtra("lCode", BelnoVexManager.getMessageLabel(data))
            }


            // The request code is the current time in milliseconds cut to an Int, so pushes that
            // arrive in different milliseconds get separate PendingIntents. FLAG_IMMUTABLE is set
            // in both branches because Android 12 (S) and later require an explicit mutability
            // flag.
            val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            }


            val notification = FingerNotification(this)
            // [노티피케이션, 자기맘대로 만들때]
            notification.setNotificationIdentifier(System.currentTimeMillis().toInt())
            notification.setIcon(R.drawable.ic_notification)       // 스테이터스 바에 나오는 아이콘
            notification.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))       // 확장 시 아이콘
            notification.setVibrate(longArrayOf(0, 500, 600, 1000));        // 진동
            notification.setLights(Color.parseColor("#ffff00ff"), 500, 500);        // LED 색상, 켜짐/꺼짐 시간(ms)
            notification.setColor(Color.rgb(0, 114, 162))       // 탑바 색상
            // [노티피케이션, 자기맘대로 만들때] ----

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = getString(R.string.default_notification_channel_id)
                val channelName = getString(R.string.default_notification_channel_name)
                notification.createChannel(channelId, channelName)
            }

            Log.d("FINGER_MSG", "onMessage showNotification")
            // The raw push bundle goes to the library together with the PendingIntent that runs
            // when the notification is tapped.
            notification.showNotification(data, pendingIntent)

        }

    }


}
