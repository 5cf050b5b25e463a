/*
 * Watches the one-time tagged-feeds refresh, one of the three final parallel steps of the chain.
 * Any terminal state removes RunningTaskForTaggedFeeds, so a later sync stops observing that id.
 * Failed and cancelled states are also logged to Crashlytics. Null updates do nothing and
 * exceptions are swallowed.
 */
package com.quameza.instaprofileanalystics.view.activities

import android.util.Log

import androidx.lifecycle.Observer
import androidx.work.WorkInfo

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quameza.instaprofileanalystics.AppPreferences

object RunningTaggedObserver : Observer<WorkInfo> {
    override fun onChanged(t: WorkInfo?) {
        try {
            if (t != null &&
                    (t.state == WorkInfo.State.SUCCEEDED ||
                            t.state == WorkInfo.State.FAILED ||
                            t.state == WorkInfo.State.CANCELLED)
            ) {
                AppPreferences.storage.remove("RunningTaskForTaggedFeeds")
                Log.d("WorkerTagged", "OKOK")
            }
            if (t?.state == WorkInfo.State.FAILED ||
                    t?.state == WorkInfo.State.CANCELLED
            ) {
                FirebaseCrashlytics.getInstance().log("RunningTaskForTaggedFeeds, ${t.state}")
            }
        } catch (e: Exception) {
        }
    }
}
