/*
 * Fetches the current user's followers and followings in one batch call and maps the boolean the
 * repository returns to a WorkManager result. Exceptions from the call are not caught here, so
 * they propagate out of doWork.
 */
package com.quameza.instaprofileanalystics.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshUserFriendshipWorkManager(appContext: Context, workParams: WorkerParameters) : CoroutineWorker(appContext, workParams) {
    private val repository: com.yazilimekibi.instalib.IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result = coroutineScope {
        // Returning early leaves the "RunningTaskForFollowers" key in place, unlike both paths
        // below, which clear it before branching.
        if (BaseActivity.sessionManager.currentUser == null) return@coroutineScope Result.success()

        val process = async {
            repository.getUserFollowersAndFollowingsBatch(BaseActivity.sessionManager.currentUser?.userId)
        }
        val result = process.await()
        AppPreferences.storage.remove("RunningTaskForFollowers")
        if(result){
            return@coroutineScope Result.success()
        }
        else{
            FirebaseCrashlytics.getInstance().log("RefreshUserFriendshipWorkManager, failed")
            // Failure marks the work as failed rather than asking WorkManager to retry.
            return@coroutineScope Result.failure()
        }
    }
}
