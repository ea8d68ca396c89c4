/*
 * Plays a Lottie splash animation and, once it ends, sends the user to the next screen. If no FCM
 * token is stored, it first fetches one from Firebase Messaging and saves it to Pref. It then
 * continues whether or not that fetch succeeded. Routing waits 2000 ms on an Rx timer, then opens
 * HomeActivity if permission was agreed to, otherwise PermissionActivity, and finishes the splash.
 */
package com.sylefen.app.ui.activity

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.sylefen.app.R
import com.sylefen.app.global.KstUtils
import com.sylefen.app.global.Pref
import com.sylefen.app.global.PrefKey
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SplashActivity : BaseActivity() {

    override fun followingWorkBeforeSetContentView() {
    }

    /**
     * findViews must run before attachEvents, because the end listener is attached through mAnim,
     * and the listener is skipped while mAnim is still null.
     */
    override fun followingWorkAfterSetContentView() {
        findViews()
        attachEvents()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Extras from the launching intent are only logged here; nothing else in this class reads
        // them.
        intent?.let {
            it.extras?.let { bundle ->
                Log.d("FINGER_MSG", "SplashActivity onCreate extra - $bundle")
            }
        }
    }

    private var mAnim: LottieAnimationView? = null

    override fun findViews() {
        mAnim = getView(R.id.animation_view) as LottieAnimationView
    }

    override fun attachEvents() {
        //애니메이션 종료시 처리할 로직
        mAnim?.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            // Both branches reach movesToMain, directly or after the token request, so the splash
            // is left once the animation ends.
            override fun onAnimationEnd(animation: Animator) {
                if (KstUtils.isFcmTokenEmpty())
                    requestFcmToken()
                else
                    movesToMain()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
    }

    private fun requestFcmToken() {
        Firebase.messaging.token.addOnCompleteListener {
            // On failure no token is saved, and routing still proceeds.
            if (!it.isSuccessful) {
                movesToMain()
                return@addOnCompleteListener
            }

            Pref.saveStringValue(PrefKey.FCM_TOKEN.value, it.result)
            movesToMain()
        }
    }

    private fun movesToMain() {
        // The timer emits once after 2000 ms, and the routing runs inside map on that emission.
        // The subscription is added to disposables from the base class.
        disposables.add(
            Observable.timer(2000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .map {
                    if (KstUtils.isPermissionAgree()) {
                        startActivity(
                            Intent(baseContext, HomeActivity::class.java)
                        )
                    } else {
                        startActivity(
                            Intent(baseContext, PermissionActivity::class.java)
                        )
                    }
                    // Finishing removes the splash from the back stack, so pressing back on the
                    // next screen does not return here.
                    finish()
                }.subscribe()
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }
}
