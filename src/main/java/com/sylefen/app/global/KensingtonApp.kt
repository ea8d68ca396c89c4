/*
 * Tracks whether any of the app's activities are visible and sets up preferences when the process
 * starts. onCreate initialises Pref first, then registers a callback that counts started
 * activities. That count flips the public mAppStatus between FOREGROUND and BACKGROUND.
 */
package com.sylefen.app.global

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

class KensingtonApp : Application() {
    enum class AppStatus {
        BACKGROUND, FOREGROUND
    }

    var mAppStatus: AppStatus = AppStatus.BACKGROUND

    inner class MyActivityLifesycleCallback : ActivityLifecycleCallbacks {
        var running = 0

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }

        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityResumed(activity: Activity) {

        }

        /**
         * Counting starts and stops, rather than resumes, keeps the status steady while switching
         * screens: A starts (1), B starts (2), A stops (1, still FOREGROUND), B stops (0,
         * BACKGROUND).
         */
        override fun onActivityStarted(activity: Activity) {
            if (++running > 0)
                mAppStatus = AppStatus.FOREGROUND

            Log.d("FINGER_MSG", "onActivityStarted $running")
        }

        override fun onActivityStopped(activity: Activity) {
            if (--running == 0)
                mAppStatus = AppStatus.BACKGROUND

            Log.d("FINGER_MSG", "onActivityStopped $running")
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

    }

    override fun onCreate() {
        super.onCreate()
        Pref.init(this)
        registerActivityLifecycleCallbacks(MyActivityLifesycleCallback())
    }

    override fun onTerminate() {
        Log.d("FINGER_MSG", "onTerminate")
        super.onTerminate()
    }
}
