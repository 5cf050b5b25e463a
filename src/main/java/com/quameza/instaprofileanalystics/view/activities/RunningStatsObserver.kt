/*
 * Watches the one-time stats refresh, one of the three final parallel steps. On any terminal state
 * it removes RunningTaskForStats and posts false to StoriesFragment.runningStats, undoing the true
 * set when the chain was enqueued; postValue works from any thread. A failed earlier step also
 * fails this one, so the flag resets whichever step stops the chain. Exceptions are swallowed.
 */
package com.quameza.instaprofileanalystics.view.activities

import android.util.Log

import androidx.lifecycle.Observer
import androidx.work.WorkInfo

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.view.fragments.StoriesFragment

object RunningStatsObserver : Observer<WorkInfo> {
    override fun onChanged(t: WorkInfo?) {
        try {
            if (t != null &&
                    (t.state == WorkInfo.State.SUCCEEDED ||
                            t.state == WorkInfo.State.FAILED ||
                            t.state == WorkInfo.State.CANCELLED)
            ) {
                AppPreferences.storage.remove("RunningTaskForStats")
                Log.d("RunningTaskForStats", "OKOK")
                StoriesFragment.runningStats.postValue(false)
            }
            if (t?.state == WorkInfo.State.FAILED ||
                    t?.state == WorkInfo.State.CANCELLED
            ) {
                FirebaseCrashlytics.getInstance().log("RunningTaskForStats, ${t.state}")
            }
        } catch (e: Exception) {
        }
    }
}
