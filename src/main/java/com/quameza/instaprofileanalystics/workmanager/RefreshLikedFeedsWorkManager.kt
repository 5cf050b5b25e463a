package com.quameza.instaprofileanalystics.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshLikedFeedsWorkManager(appContext: Context, workParams: WorkerParameters) :
    CoroutineWorker(appContext, workParams) {
    private val repository: IRepository = InstalibSDK.getRepository()
    override suspend fun doWork(): Result = coroutineScope {

        // Null when no completion was ever stored, in which case the fetch runs. Minutes use
        // integer division: 119999 ms counts as 1.
        val lastCompletedTime = AppPreferences.storage.getObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date::class.java, null)

        // Refresh when no completion is stored yet or the interval (in minutes) has passed
        if (lastCompletedTime == null || (Date().time - lastCompletedTime.time) / 60000 > InstalibSDK.getLikedFeedRefreshIntervalAsMinute()){
            async {
                repository.getLikedFeedsBash(BaseActivity.sessionManager.currentUser?.userId)
            }.await()
            // Stored only after the fetch returns; if it throws, the old time and the running flag
            // both stay.
            AppPreferences.storage.storeObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date())
            AppPreferences.storage.remove("RunningTaskForLikedFeeds")
        } else {
            // The running flag is cleared even when the refresh is skipped.
            AppPreferences.storage.remove("RunningTaskForLikedFeeds")
        }

        return@coroutineScope Result.success()
    }
}
