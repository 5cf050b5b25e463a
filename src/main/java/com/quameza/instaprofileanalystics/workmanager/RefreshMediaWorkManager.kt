/*
 * Runs as a background worker that has the instalib repository fetch the current session user's
 * media in one batch call, clears the "RunningTaskForMedia" preference, and reports success or
 * failure from whether that call threw.
 */
package com.quameza.instaprofileanalystics.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshMediaWorkManager(appContext: Context, workParams: WorkerParameters) :
    CoroutineWorker(appContext, workParams) {
    private val repository: IRepository = InstalibSDK.getRepository()
    override suspend fun doWork(): Result = coroutineScope {


        val result = async {
            return@async try {
                repository.getUserMediaDataBatch(BaseActivity.sessionManager.currentUser?.userId)
                true
            } catch (ex: Exception){
                FirebaseCrashlytics.getInstance().recordException(ex)
                false
            }

        }.await()

        // This runs on both outcomes, so the marker is cleared even when the fetch failed.
        AppPreferences.storage.remove("RunningTaskForMedia")

        return@coroutineScope if (result) Result.success() else {
            FirebaseCrashlytics.getInstance().log("RefreshMediaWorkManager, failed")
            Result.failure()
        }
    }
}
