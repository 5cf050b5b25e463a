/*
 * Watches the one-time media refresh, the second step of the chain after the friendship refresh.
 * Any terminal state removes RunningTaskForMedia. Together with the follower key, this key decides
 * whether enqueueOneTimeSync may start a new full chain. Failed and cancelled states are logged to
 * Crashlytics. A null update changes nothing and exceptions are swallowed.
 */
package com.quameza.instaprofileanalystics.view.activities

import android.util.Log

import androidx.lifecycle.Observer
import androidx.work.WorkInfo

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quameza.instaprofileanalystics.AppPreferences

import java.util.Date

object RunningMediaObserver : Observer<WorkInfo> {
    override fun onChanged(t: WorkInfo?) {
        try {
            if (t != null &&
                    (t.state == WorkInfo.State.SUCCEEDED ||
                            t.state == WorkInfo.State.FAILED ||
                            t.state == WorkInfo.State.CANCELLED)
            ) {
                AppPreferences.storage.remove("RunningTaskForMedia")
                Log.d("RunningTaskForMedia", "OKOK")
                // Only success records the follower sync time that starts the 180-minute wait in
                // enqueueOneTimeSync.
                if (t.state == WorkInfo.State.SUCCEEDED) {
                    AppPreferences.storage.storeString("${BaseActivity.sessionManager.currentUser?.userId}_LastSuccessFollowerTask", Date().time.toString())
                }
            }
            if (t?.state == WorkInfo.State.FAILED ||
                    t?.state == WorkInfo.State.CANCELLED
            ) {
                FirebaseCrashlytics.getInstance().log("RunningTaskForMedia, ${t.state}")
            }
        } catch (e: Exception) {
        }
    }
}
