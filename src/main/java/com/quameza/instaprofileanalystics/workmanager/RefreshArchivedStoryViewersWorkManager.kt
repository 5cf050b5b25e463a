/*
 * Runs as a background worker that splits the comma-separated "storyIds" input into ids and has
 * the instalib repository fetch archived story viewers for them as the current session user, then
 * reports success.
 */
package com.quameza.instaprofileanalystics.workmanager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quameza.instaprofileanalystics.view.activities.BaseActivity
import com.yazilimekibi.instalib.IRepository
import com.yazilimekibi.instalib.InstalibSDK
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RefreshArchivedStoryViewersWorkManager(appContext: Context, workParams: WorkerParameters) :
    CoroutineWorker(appContext, workParams) {
    private val repository: IRepository = InstalibSDK.getRepository()
    override suspend fun doWork(): Result = coroutineScope {


        val ids = inputData.getString("storyIds")
        // Null when the key is missing, and an empty string splits into a one-element list holding
        // an empty string.
        val idList = ids?.split(",")

        async {
            repository.getUserArchivedStoryViewersBatch(BaseActivity.sessionManager.currentUser?.userId, idList)
        }.await()


        return@coroutineScope Result.success()
    }
}
