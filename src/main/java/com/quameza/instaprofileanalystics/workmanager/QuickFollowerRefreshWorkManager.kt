/*
 * Background job that fetches the latest follower changes for the signed-in user, with the amount
 * set by the userDiffCount input. A missing or non-positive count ends the run with success and
 * never calls the repository. Otherwise it clears the RunningTaskForFollowers preference after the
 * fetch and maps the boolean result to success or failure.
 */
package com.quameza.instaprofileanalystics.workmanager

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class QuickFollowerRefreshWorkManager(
    appContext: Context,
    val workParams: WorkerParameters
) : CoroutineWorker(appContext, workParams) {
    private val repository = InstalibSDK.getRepository()
    override suspend fun doWork() = coroutineScope {
        Log.d("WorkManagerLog", "QuickFollowerRefreshWorkManager")
        val userDiffCount = workParams.inputData.getInt("userDiffCount", 0)
        // A missing key reads as 0, so it also ends here.
        if (userDiffCount <= 0) return@coroutineScope Result.success()

        val operation = async {
            val userId =
                BaseActivity.sessionManager.currentUser?.userId
            return@async repository.getLastFollowerChanges(userId, userDiffCount)
        }

        val result = operation.await()
        // Removed whether or not the fetch reported success.
        AppPreferences.storage.remove("RunningTaskForFollowers")

        if (!result) {
            // Only a false result is logged; the message carries no user data.
            FirebaseCrashlytics.getInstance().log("QuickFollowerRefreshWorkManager, failed")
            Result.failure()
        } else {
            Result.success()
        }
    }
}
