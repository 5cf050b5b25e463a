/*
 * Hosts the main bottom-navigation screen and, on each creation, chooses between an update prompt
 * and starting background data refresh. onCreate reads the stored update type. Type 1 shows a
 * blocking update dialog that only leads to the store. Type 2 shows an optional dialog once per
 * version. Any other value records the open time, schedules periodic WorkManager jobs and runs
 * enqueueOneTimeSync. enqueueOneTimeSync and the Running*Observer objects share AppPreferences
 * keys holding the UUID of each one-time worker in progress: the sync stores them and the
 * observers remove them when the work ends.
 */
package com.quameza.instaprofileanalystics.view.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.huawei.hms.iap.Iap
import com.quameza.instaprofileanalystics.App
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.R
import com.quameza.instaprofileanalystics.ViewIds
import com.quameza.instaprofileanalystics.adsmanager.SmartAdBanner
import com.quameza.instaprofileanalystics.events.PurchaseResultEvent
import com.quameza.instaprofileanalystics.utils.NavigationSetup
import com.quameza.instaprofileanalystics.view.fragments.StoriesFragment
import com.quameza.instaprofileanalystics.workmanager.CheckUserNotificationsWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshLikedFeedsWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshMediaWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshStoriesWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshTaggedFeedsWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshUserFriendshipWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshUserStatsWorkManager

import g.e.a.a
import g.e.a.j.b

import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity(), b {

    /**
     * Each value serves both as the WorkManager tag and as the unique-work name of one periodic
     * job in schedulePeriodicWork.
     */
    companion object {
        val notifCheckTag = "TAG_CHECK_NOTIF_DATA"
        val friendshipSyncTag = "TAG_SYNC_FRIENDSHIP_DATA"
        val mediaSyncTag = "TAG_SYNC_MEDIA_DATA"
    }

    /**
     * Null until setupBottomNavigation runs; while it is null, onSupportNavigateUp returns false.
     */
    private var navControllerLiveData: LiveData<NavController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //set main layout
        setContentView(R.layout.activity_main)

        //init bottom navigation
        if (savedInstanceState == null) {
            // With saved state, onRestoreInstanceState does this setup instead, so it runs once
            // per creation either way.
            setupBottomNavigation()
        }

        buildRatingDialog()?.e()

        buildRatingDialog()?.i()

        //show/hide ads
        if (!AppPreferences.storage.getBoolean("IS_USER_PREMIUM", false)) {
            // Ads load only when the stored premium flag is false or absent.
            findViewById<SmartAdBanner>(ViewIds.SMART_AD_BANNER).loadAd()
        }

        //check app update
        val availableUpdateType = AppPreferences.storage.getInt("UPDATE_AVAILABLE_TYPE", 0)
        // Both values default to 0, which falls through to the normal start path at the end.
        val availableUpdateVersion = AppPreferences.storage.getInt("UPDATE_AVAILABLE_VERSION", 0)

        // Type 1 offers only the update button, and no sync or periodic work is scheduled on this
        // path. The type is cleared when the button is pressed, so a later launch takes the normal
        // path unless a new type is stored.
        if (availableUpdateType == 1) {
            showAlertDialog(getString(R.string.force_update_message),
                    "UPDATE",
                    {
                        AppPreferences.storage.remove("UPDATE_AVAILABLE_TYPE")
                        val appPackageName = packageName
                        try {
                            // The market scheme needs a store app; if starting it throws, the web
                            // store page is opened instead and the activity still finishes.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                        } catch (e: Exception) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                        }
                        it.dismiss()
                        finish()
                    }, null, null)
        } else
            if (availableUpdateType == 2) {
                val latestWarnVersion = AppPreferences.storage.getInt("UPDATE_WARNED", 0)
                // Type 2 warns once per version. For example, with available version 57, a stored
                // warned value of 57 skips the dialog and continues normally, while 56 shows it.
                if (latestWarnVersion == availableUpdateVersion) {
                    AppPreferences.storage.storeString("AppLastOpenTime", Date().time.toString())
                    h.a.a.c.c("onNavChange", this@MainActivity) {
                        it.b {
                            onNavigationChanged(NoOpAction)
                        }
                    }
                    schedulePeriodicWork()
                    enqueueOneTimeSync()
                } else {
                    // Storing the version and clearing the type before showing the dialog means
                    // the prompt is not repeated for this version, even if the user leaves without
                    // choosing.
                    AppPreferences.storage.storeInt("UPDATE_WARNED", availableUpdateVersion)
                    AppPreferences.storage.remove("UPDATE_AVAILABLE_TYPE")
                    showAlertDialog(getString(R.string.update_message),
                            "UPDATE", {
                        val appPackageName = packageName
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                        } catch (e: Exception) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                        }
                        it.dismiss()
                        finish()
                    }, "NOT NOW", {
                        // Declining starts only the one-time sync; the open-time record and
                        // periodic scheduling wait for a later launch.
                        AppPreferences.storage.remove("UPDATE_AVAILABLE_TYPE")
                        it.dismiss()
                        enqueueOneTimeSync()
                    })
                }
            } else {
                // This is the normal path, also taken by type 2 once that version has been warned;
                // the open time is stored as a millisecond string.
                AppPreferences.storage.storeString("AppLastOpenTime", Date().time.toString())
                h.a.a.c.c("onNavChange", this@MainActivity) {
                    it.b {
                        onNavigationChanged(NoOpAction)
                    }

                }
                // Periodic jobs are registered before the one-time chain; each is enqueued only if
                // its tag has no work yet.
                schedulePeriodicWork()
                enqueueOneTimeSync()
            }

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Called only when state was saved, which is exactly when onCreate skipped this setup.
        setupBottomNavigation()
    }

    /**
     * Configures a new builder from string and color resources, five rating labels and fixed
     * numeric settings, then builds it with this activity; each call creates a separate instance.
     */
    private fun buildRatingDialog(): a? {
        val builder = a.a()
        builder.s(getString(R.string.rating_submit))
        builder.n(getString(R.string.rating_cancel))
        builder.o(getString(R.string.rating_later))
        builder.q(listOf(getString(R.string.rating_very_bad),
                getString(R.string.rating_not_good),
                getString(R.string.rating_quite_ok),
                getString(R.string.rating_very_good),
                getString(R.string.rating_excellent)
        ))
        builder.f(true)
        builder.w(getString(R.string.rating_title))
        builder.i(getString(R.string.rating_description))
        builder.u(R.color.colorPrimary)
        builder.p(R.color.black)
        builder.y(R.color.black)
        builder.j(R.color.black)
        builder.h(R.color.black)
        builder.e(R.color.grey_line)
        builder.k(R.color.white)
        builder.l(getString(R.string.rating_comment_hint))
        builder.m(R.color.colorPrimary)
        builder.c(false)
        builder.d(false)
        builder.v(4)
        builder.b(1)
        builder.r(3)
        builder.t(2)
        return builder.a(this)
    }

    /**
     * Writes the rating and comment as one document per user id in app_feedback, replacing any
     * earlier entry. Once the write completes, whether it succeeded or not, a rate of 4 or more
     * opens the store rating. With no current user the id becomes the text "null", so all such
     * reviews share one document.
     */
    override fun j(rate: Int, comment: String) {
        val reviewRef = BaseActivity.sessionManager.firestore.collection("app_feedback")
        val reviewMap = hashMapOf("rate" to rate, "comment" to comment, "userId" to BaseActivity.sessionManager.currentUser?.userId, "userName" to BaseActivity.sessionManager.currentUser?.userName)
        reviewRef.document(BaseActivity.sessionManager.currentUser?.userId.toString()).set(reviewMap)
                .addOnCompleteListener {
                    if (rate >= 4) {
                        openStoreRating()
                    }
                }
    }

    /**
     * Same write as j but without the comment field; because set replaces the whole document, a
     * rating-only call drops a comment stored earlier for that user.
     */
    override fun c(rate: Int) {
        val reviewRef = BaseActivity.sessionManager.firestore.collection("app_feedback")
        val reviewMap = hashMapOf("rate" to rate, "userId" to BaseActivity.sessionManager.currentUser?.userId, "userName" to BaseActivity.sessionManager.currentUser?.userName)

        reviewRef.document(BaseActivity.sessionManager.currentUser?.userId.toString()).set(reviewMap)
                .addOnCompleteListener {
                    if (rate >= 4) {
                        openStoreRating()
                    }
                }
    }

    override fun f() {
        //nothing
    }

    override fun h() {
        //nothing
    }

    /**
     * Decides which one-time refresh work to start, then observes every worker whose id is stored.
     * A non-null RunningTaskFor* id means that work is treated as still in progress, and it stays
     * set until the matching observer sees a terminal state.
     */
    private fun enqueueOneTimeSync() {
        var runningFollowersTaskId: UUID? = AppPreferences.storage.getObject("RunningTaskForFollowers", UUID::class.java, null)
        var runningMediaTaskId: UUID? = AppPreferences.storage.getObject("RunningTaskForMedia", UUID::class.java, null)
        var runningStoryTaskId: UUID? = AppPreferences.storage.getObject("RunningTaskForStory", UUID::class.java, null)
        var runningLikedTaskId: UUID? = AppPreferences.storage.getObject("RunningTaskForLikedFeeds", UUID::class.java, null)
        var runningTaggedTaskId: UUID? = AppPreferences.storage.getObject("RunningTaskForTaggedFeeds", UUID::class.java, null)
        var runningStatsTaskId: UUID? = AppPreferences.storage.getObject("RunningTaskForStats", UUID::class.java, null)

        // Missing timestamps read as 0, so a user who never synced counts as tens of millions of
        // minutes overdue and qualifies at once.
        val lastFollowerSyncTime = AppPreferences.storage.getLong("${BaseActivity.sessionManager.currentUser?.userId}_LastSuccessFollowerTask", 0)
        val lastUserStoryLoadTime = AppPreferences.storage.getLong("RunningTaskForStory_${BaseActivity.sessionManager.currentUser?.userId}_lastLoadTime", 0)

        Log.d("canWorkerRun", ((Date().time - lastFollowerSyncTime) / (1000 * 60)).toString())
        // Integer division truncates, so the check needs 181 whole minutes: 180 minutes 59 seconds
        // gives 180, which is not greater than 180. The stories check follows the same rule with
        // 20, so it triggers from the 21st minute.
        val runFollowerSync = ((Date().time - lastFollowerSyncTime) / (1000 * 60)) > 180
        val runStoriesSync = ((Date().time - lastUserStoryLoadTime) / (1000 * 60)) > 20

        // Every one-time request waits for a connected network and a battery that is not low.
        val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        // The full chain starts only when neither media nor follower work is recorded as running
        // and the follower interval has passed; otherwise at most a separate story refresh is
        // started.
        if (runningMediaTaskId == null && runningFollowersTaskId == null && runFollowerSync) {
            // MainDataWorkers tags the three sequential steps and OtherWorkers the three that run
            // last in parallel; AllWorkers covers all six.
            val friendshipWorkReq = OneTimeWorkRequest.Builder(RefreshUserFriendshipWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("MainDataWorkers")
                    .build()
            val mediaWorkReq = OneTimeWorkRequest.Builder(RefreshMediaWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("MainDataWorkers")
                    .build()
            val storyWorkReq = OneTimeWorkRequest.Builder(RefreshStoriesWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("MainDataWorkers")
                    .build()
            val likedWorkReq = OneTimeWorkRequest.Builder(RefreshLikedFeedsWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("OtherWorkers")
                    .build()
            val taggedWorkReq = OneTimeWorkRequest.Builder(RefreshTaggedFeedsWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("OtherWorkers")
                    .build()
            val statsWorkReq = OneTimeWorkRequest.Builder(RefreshUserStatsWorkManager::class.java)
                    .setConstraints(constraints)
                    .addTag("AllWorkers")
                    .addTag("OtherWorkers")
                    .build()
            // Ids are saved before enqueuing, so a later call, even from a new activity instance,
            // sees them and does not start a second chain.
            AppPreferences.storage.storeObject("RunningTaskForMedia", mediaWorkReq.id)
            AppPreferences.storage.storeObject("RunningTaskForFollowers", friendshipWorkReq.id)
            AppPreferences.storage.storeObject("RunningTaskForLikedFeeds", likedWorkReq.id)
            AppPreferences.storage.storeObject("RunningTaskForTaggedFeeds", taggedWorkReq.id)
            AppPreferences.storage.storeObject("RunningTaskForStory", storyWorkReq.id)
            AppPreferences.storage.storeObject("RunningTaskForStats", statsWorkReq.id)
            // The order is friendship, then media, then story, then stats, liked and tagged
            // together. WorkManager starts each step only after the previous one succeeds. A
            // failed or cancelled step fails or cancels everything after it, so each observer
            // still receives a terminal state.
            WorkManager.getInstance(this).beginWith(friendshipWorkReq)
                    .then(mediaWorkReq)
                    .then(storyWorkReq)
                    .then(listOf(statsWorkReq, likedWorkReq, taggedWorkReq))
                    .enqueue()
            // Set to true here and reset to false by RunningStatsObserver when the stats worker
            // ends.
            StoriesFragment.runningStats.postValue(true)
            // Local ids are updated so that the observation block below tracks the new requests.
            runningFollowersTaskId = friendshipWorkReq.id
            runningStoryTaskId = storyWorkReq.id
            runningMediaTaskId = mediaWorkReq.id
            runningLikedTaskId = likedWorkReq.id
            runningTaggedTaskId = taggedWorkReq.id
            runningStatsTaskId = statsWorkReq.id
        } else {
            if (runStoriesSync) {
                val storyWorkReq = OneTimeWorkRequest.Builder(RefreshStoriesWorkManager::class.java)
                        .setConstraints(constraints)
                        .addTag("AllWorkers")
                        .addTag("MainDataWorkers")
                        .build()
                AppPreferences.storage.storeObject("RunningTaskForStory", storyWorkReq.id)
                // The unique name with REPLACE cancels an earlier story-only request before adding
                // this one. The story step inside a full chain is not touched, because the chain
                // has no unique name.
                WorkManager.getInstance(this).enqueueUniqueWork("OnlyStoryWorker", ExistingWorkPolicy.REPLACE, storyWorkReq)
                runningStoryTaskId = storyWorkReq.id
            }
        }

        //observe running task
        if (runningFollowersTaskId != null) {
            // Ids restored from preferences are observed too, so work left from an earlier
            // activity still clears its key when it ends. These observers are removed when this
            // activity is destroyed.
            WorkManager.getInstance(this)
                    .getWorkInfoByIdLiveData(runningFollowersTaskId)
                    .observe(this, RunningFollowersObserver)
        }

        if (runningMediaTaskId != null) {
            WorkManager.getInstance(this)
                    .getWorkInfoByIdLiveData(runningMediaTaskId)
                    .observe(this, RunningMediaObserver)
        }

        if (runningStoryTaskId != null) {
            WorkManager.getInstance(this)
                    .getWorkInfoByIdLiveData(runningStoryTaskId)
                    .observe(this, RunningStoryObserver)
        }

        if (runningLikedTaskId != null) {
            WorkManager.getInstance(this)
                    .getWorkInfoByIdLiveData(runningLikedTaskId)
                    .observe(this, RunningLikedObserver)
        }

        if (runningTaggedTaskId != null) {
            WorkManager.getInstance(this)
                    .getWorkInfoByIdLiveData(runningTaggedTaskId)
                    .observe(this, RunningTaggedObserver)
        }

        if (runningStatsTaskId != null) {
            WorkManager.getInstance(this)
                    .getWorkInfoByIdLiveData(runningStatsTaskId)
                    .observe(this, RunningStatsObserver)
        }
    }

    /**
     * Builds three periodic requests on every call but enqueues one only when its tag currently
     * has no work, so existing schedules keep their timing.
     */
    private fun schedulePeriodicWork() {
        val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        // Refreshes followers every 180 minutes, with the first run delayed by one full period.
        // Failures retry with linear backoff starting at 10 seconds. The isPeriodic input marks
        // these runs, since the one-time requests carry no input data.
        val runningFollowerWork = PeriodicWorkRequest.Builder(RefreshUserFriendshipWorkManager::class.java, 3 * 60L, TimeUnit.MINUTES)
                .addTag(friendshipSyncTag)
                .setConstraints(constraints)
                .setInitialDelay(3 * 60L, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setInputData(Data.Builder().put("isPeriodic", true).build())
                .build()

        // The media refresh on a 12-hour period, under its own tag and unique name.
        val periodicMainWork = PeriodicWorkRequest.Builder(RefreshMediaWorkManager::class.java, 12 * 60L, TimeUnit.MINUTES)
                .addTag(mediaSyncTag)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setInitialDelay(12 * 60L, TimeUnit.MINUTES)
                .setInputData(Data.Builder().put("isPeriodic", true).build())
                .build()

        // Checks notifications every 30 minutes with no constraints, so it may run without network
        // or on low battery.
        val notifWorkCheck = PeriodicWorkRequest.Builder(CheckUserNotificationsWorkManager::class.java, 30, TimeUnit.MINUTES)
                .addTag(notifCheckTag)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setInitialDelay(30, TimeUnit.MINUTES)
                .build()

        // LiveData delivers the current list when first observed. An empty list means no work of
        // any state exists for the tag; enqueuing then makes the list non-empty, so this branch
        // does not repeat. A null list enqueues nothing.
        WorkManager.getInstance(this).getWorkInfosByTagLiveData(friendshipSyncTag).observe(this, object : Observer<List<WorkInfo>> {
            override fun onChanged(t: List<WorkInfo>?) {
                if (t?.size == 0) {
                    WorkManager.getInstance(this@MainActivity).enqueueUniquePeriodicWork(
                            friendshipSyncTag,
                            ExistingPeriodicWorkPolicy.REPLACE,
                            runningFollowerWork
                    )
                }
            }
        })

        WorkManager.getInstance(this).getWorkInfosByTagLiveData(mediaSyncTag).observe(this, object : Observer<List<WorkInfo>> {
            override fun onChanged(t: List<WorkInfo>?) {
                if (t?.size == 0) {
                    WorkManager.getInstance(this@MainActivity).enqueueUniquePeriodicWork(
                            mediaSyncTag,
                            ExistingPeriodicWorkPolicy.REPLACE,
                            periodicMainWork
                    )
                }
            }
        })

        WorkManager.getInstance(this).getWorkInfosByTagLiveData(notifCheckTag).observe(this, object : Observer<List<WorkInfo>> {
            override fun onChanged(t: List<WorkInfo>?) {
                if (t?.size == 0) {
                    WorkManager.getInstance(this@MainActivity).enqueueUniquePeriodicWork(
                            notifCheckTag,
                            ExistingPeriodicWorkPolicy.REPLACE,
                            notifWorkCheck
                    )
                }
            }
        })
    }

    /**
     * Keeps the LiveData of the selected tab's controller, which onSupportNavigateUp reads.
     */
    private fun setupBottomNavigation() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_nav)
        val navGraphIds = listOf(R.xml.nav_main, R.xml.nav_engagement, R.xml.nav_media, R.xml.nav_story)
        navControllerLiveData = NavigationSetup.setupWithNavController(
                bottomNavigationView,
                navGraphIds,
                supportFragmentManager,
                R.id.nav_host_container,
                intent
        )
        // Each time the selected tab's controller changes, the action bar is rebound so that its
        // title and up button follow the active tab.
        navControllerLiveData?.observe(this) { setupActionBarWithNavController(it) }
    }

    override fun onSupportNavigateUp(): Boolean = navControllerLiveData?.value?.navigateUp() ?: false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i("HuaweiInAppPurchase", "onActivityResult")
        // Only request code 4002 is handled; a null intent is logged and ignored.
        if (requestCode == 4002) {
            if (data == null) {
                Log.e("HuaweiInAppPurchase", "data is null")
                return
            }
            if (resultCode == Activity.RESULT_OK) {
                val errorCode = App.appCompanion.billingManager().parsePurchaseResultCode(this, data)
                // Codes 0 and 60051 are both reported as a purchase: the purchase info is parsed
                // from the same intent into a PurchaseResultEvent and posted under
                // on_item_purchased. Code 60000 and a non-OK result show the cancel toast; any
                // other code shows the failure toast.
                if (errorCode == 0 || errorCode == 60051) {
                    val event = PurchaseResultEvent()
                    event.setPurchaseResult(Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data))
                    h.a.a.c.b("on_item_purchased", h.a.a.a(false, event))
                } else if (errorCode == 60000) {
                    Toast.makeText(this, R.string.purchase_dialog_cancel, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, R.string.purchase_dialog_fail, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, R.string.purchase_dialog_cancel, Toast.LENGTH_SHORT).show()
            }
        }
    }

}
