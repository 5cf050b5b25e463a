/*
 * Starts the app's shared services once per process and counts started activities to tell
 * foreground from background. onCreate fills the static holders that activities, fragments and
 * workers read later: AppPreferences.storage, billingRepository and the Huawei billing manager.
 * None of them may be touched before onCreate runs. The AppLifecycle counter is shared through the
 * companion's lifecycle field.
 */
package com.quameza.instaprofileanalystics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration
import com.quameza.instaprofileanalystics.utils.BillingManager
import com.quameza.instaprofileanalystics.utils.BillingRepository
import com.yazilimekibi.instalib.IAppLifecycle
import com.yazilimekibi.instalib.InstalibSDK

/**
 * Sets up preferences, the Instagram library and billing, and tracks whether an activity is
 * started. WorkManager is initialised on demand from [getWorkManagerConfiguration].
 */
class App : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else, because every read of AppPreferences.storage throws until
        // it is set.
        AppPreferences.storage = AppPreferences(this)
        InstalibSDK.init(this)
        billingRepository = BillingRepository.getInstance(this)
        huaweiBillingManager = BillingManager(this)
        registerActivityLifecycleCallbacks(lifecycle)
    }

    override fun getWorkManagerConfiguration() = Configuration.Builder().build()

    /**
     * The app is in the foreground while one of its activities is started.
     */
    private object AppLifecycle : IAppLifecycle, ActivityLifecycleCallbacks {
        private var startedActivities = 0

        // Example: going from activity A to B starts B before A stops, so the count goes 1, 2, 1
        // and stays positive.
        override val currentState get() = startedActivities > 0

        override fun onActivityStarted(activity: Activity) {
            startedActivities++
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities--
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object appCompanion {
        lateinit var billingRepository: BillingRepository
        /**
         * Private, so callers reach it only through billingManager().
         */
        private lateinit var huaweiBillingManager: BillingManager
        val lifecycle: ActivityLifecycleCallbacks = AppLifecycle

        fun billingManager() = huaweiBillingManager
    }
}
