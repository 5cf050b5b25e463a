/*
 * A background worker that fetches the current user's stats. When the reported follower count
 * exceeds the number of stored followers, it queues QuickFollowerRefreshWorkManager with that gap.
 * It always clears the "RunningTaskForStats" flag, and when it chains it records the new work
 * under "RunningTaskForFollowers".
 */
package com.quameza.instaprofileanalystics.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshUserStatsWorkManager(appContext: Context, workParams: WorkerParameters) : CoroutineWorker(appContext, workParams) {
    private val repository: com.yazilimekibi.instalib.IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result = coroutineScope {
        val userId = BaseActivity.sessionManager.currentUser?.userId
        val stats = async {
            // Any exception is sent to Crashlytics and turned into null, which makes the worker
            // return failure below, and failure is not retried.
            try {
                repository.getUserStatsBatch(userId)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                null
            }
        }.await()
        // Cleared on both outcomes, like the other workers' flags.
        AppPreferences.storage.remove("RunningTaskForStats")
        if (stats == null) {
            FirebaseCrashlytics.getInstance().log("RefreshUserStatsWorkManager, failed")
            return@coroutineScope Result.failure()
        }

        // Followers gained since the last friendship sync are fetched by the quick refresh.
        val userDiffCount = stats.followerCount - repository.getFollowers(userId).size
        // Example: 1050 followers reported and 1000 stored give 50, so the quick refresh gets
        // userDiffCount 50; a gap of 0 or less queues nothing and still succeeds.
        if (userDiffCount > 0) {
            val quickRefreshReq = OneTimeWorkRequest.Builder(QuickFollowerRefreshWorkManager::class.java)
                .setInputData(Data.Builder().putInt("userDiffCount", userDiffCount).build())
                .build()
            // The request id is stored as JSON before enqueueing, so the flag is already present
            // by the time the work can run.
            AppPreferences.storage.storeObject("RunningTaskForFollowers", quickRefreshReq.id)
            WorkManager.getInstance(applicationContext).enqueue(quickRefreshReq)
        }
        return@coroutineScope Result.success()
    }
}
