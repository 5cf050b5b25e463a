/*
 * Fetches the current user's stories in one batch call as a background job and maps the outcome to
 * a WorkManager result. Either way the "RunningTaskForStory" key is removed, and only after
 * success is the current epoch-millisecond time stored under a key built from the user id.
 */
package com.quameza.instaprofileanalystics.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshStoriesWorkManager(appContext: Context, workParams: WorkerParameters) : CoroutineWorker(appContext, workParams) {
    private val repository: com.yazilimekibi.instalib.IRepository = InstalibSDK.getRepository()

    override suspend fun doWork(): Result = coroutineScope {
        val process = async {
            // Catching inside async keeps a repository exception from failing the enclosing
            // coroutineScope, so doWork returns failure instead of throwing.
            try {
                repository.getUserStoriesBatch(BaseActivity.sessionManager.currentUser?.userId)
                return@async true
            }catch (e: Exception){
                FirebaseCrashlytics.getInstance().recordException(e)
                return@async false
            }
        }
        val result = process.await()
        AppPreferences.storage.remove("RunningTaskForStory")

        if(result){
            // If no user is signed in, the id is concatenated into the key as "null".
            AppPreferences.storage.storeString("RunningTaskForStory_"+BaseActivity.sessionManager.currentUser?.userId+"_lastLoadTime",(Date().time).toString())
            return@coroutineScope Result.success()
        }
        else {
            FirebaseCrashlytics.getInstance().log("RefreshStoriesWorkManager, failed")
            return@coroutineScope Result.failure()
        }
    }
}
