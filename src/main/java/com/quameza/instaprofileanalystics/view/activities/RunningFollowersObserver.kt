/*
 * Watches the one-time follower refresh and releases its key once the work ends. On succeeded,
 * failed or cancelled it removes RunningTaskForFollowers, which lets enqueueOneTimeSync start a
 * new chain. Only success stores the current time under the user-scoped key that the 180-minute
 * check reads. Failed and cancelled states are also logged to Crashlytics; a null update changes
 * nothing, and any exception is swallowed.
 */
package com.quameza.instaprofileanalystics.view.activities

import android.util.Log

import androidx.lifecycle.Observer
import androidx.work.WorkInfo

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quameza.instaprofileanalystics.AppPreferences

import java.util.Date

object RunningFollowersObserver : Observer<WorkInfo> {
    override fun onChanged(t: WorkInfo?) {
        try {
            if (t != null) {
                if (t.state == WorkInfo.State.SUCCEEDED ||
                        t.state == WorkInfo.State.FAILED ||
                        t.state == WorkInfo.State.CANCELLED
                ) {
                    Log.d("RunningTaskForFollowers", "OKOK")
                    AppPreferences.storage.remove("RunningTaskForFollowers")
                    if (t.state == WorkInfo.State.SUCCEEDED) {
                        AppPreferences.storage.storeString("${BaseActivity.sessionManager.currentUser?.userId}_LastSuccessFollowerTask", Date().time.toString())
                    }
                }
            }
            if (t?.state == WorkInfo.State.FAILED ||
                    t?.state == WorkInfo.State.CANCELLED
            ) {
                FirebaseCrashlytics.getInstance().log("RunningTaskForFollowers, ${t.state}")
            }
        } catch (e: Exception) {
        }
    }
}
