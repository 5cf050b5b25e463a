/*
 * Refreshes the current user's tagged feeds at most once per interval set by the SDK, keeping the
 * last completion Date in preferences. A skipped run and a finished run both remove
 * "RunningTaskForTaggedFeeds" and report success. An exception from the repository call is not
 * caught, so it leaves doWork before the timestamp is stored or the flag removed.
 */
package com.quameza.instaprofileanalystics.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshTaggedFeedsWorkManager(appContext: Context, workParams: WorkerParameters) : CoroutineWorker(appContext, workParams) {
    private val repository: com.yazilimekibi.instalib.IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result = coroutineScope {
        val lastLoadTime = AppPreferences.storage.getObject("RefreshTaggedFeedsWorkManager_LastCompletedTime", Date::class.java, null)
        // Skip the refresh when a completion time is stored and the refresh interval has not yet passed
        if(lastLoadTime != null && (Date().time - lastLoadTime.time) / 60000 <= InstalibSDK.getTaggedFeedRefreshIntervalAsMinute()){
            // Minutes are truncated by integer division: with a 30-minute interval, 30 min 59 s
            // elapsed gives 30 and the run is still skipped.
            AppPreferences.storage.remove("RunningTaskForTaggedFeeds")
            return@coroutineScope Result.success()
        }

        async {            repository.getTaggedFeedsBash(BaseActivity.sessionManager.currentUser?.userId)
        }.await()

        AppPreferences.storage.storeObject("RefreshTaggedFeedsWorkManager_LastCompletedTime", Date())
        AppPreferences.storage.remove("RunningTaskForTaggedFeeds")
        return@coroutineScope Result.success()

    }
}
