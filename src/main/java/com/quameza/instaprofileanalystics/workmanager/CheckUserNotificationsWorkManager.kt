/*
 * Runs as a background job that turns pending follower notifications from the InstalibSDK
 * repository into at most one system notification per run. doWork goes on only when
 * isAppForeground returns false and the local time is inside the window from
 * isWithinNotificationWindow. It then shows one alert, in the order blocked, lost, then new
 * followers, throttled by the shared LastStalkerNotificationTime preference, and deletes that type
 * from the repository. If no follower alert is due, it may show a come-back reminder based on
 * AppLastOpenTime. Every path returns Result.success().
 */
package com.quameza.instaprofileanalystics.workmanager

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quameza.instaprofileanalystics.App
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.R
import com.quameza.instaprofileanalystics.utils.NotificationHelper
import com.yazilimekibi.instalib.IAppLifecycle
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.enums.NotificationTypes
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class CheckUserNotificationsWorkManager(val appContext: Context, workParams: WorkerParameters) :
    CoroutineWorker(appContext, workParams) {
    /**
     * Repository taken once per worker instance; it supplies the stored notifications and deletes
     * them by type.
     */
    private val repository = InstalibSDK.getRepository()
    /**
     * Builds today's 10:00:00.000 local time, adds 12 hours to get 22:00:00.000, and checks now
     * against that closed range: 21:59 and exactly 22:00 pass, while 09:59 and 22:01 do not.
     */
    private fun isWithinNotificationWindow(): Boolean {
        val notificationWindowStart = Calendar.getInstance()
        notificationWindowStart.set(Calendar.HOUR_OF_DAY, 10)
        notificationWindowStart.set(Calendar.MINUTE, 0)
        notificationWindowStart.set(Calendar.SECOND, 0)
        notificationWindowStart.set(Calendar.MILLISECOND, 0)

        val notificationWindowStartTime = notificationWindowStart.timeInMillis

        notificationWindowStart.add(Calendar.HOUR_OF_DAY, 12)
        val notificationWindowEndTime = notificationWindowStart.timeInMillis

        val calendar = Calendar.getInstance()
        val currentTimestamp = calendar.timeInMillis

        return currentTimestamp in notificationWindowStartTime..notificationWindowEndTime
    }

    /**
     * Casts App.lifecycle to IAppLifecycle and returns its currentState; doWork treats true as
     * foreground and then skips every notification.
     */
    private fun isAppForeground(): Boolean {
        val lifecycle = App.lifecycle as IAppLifecycle

        return lifecycle.currentState
    }

    override suspend fun doWork() = coroutineScope {
        Log.d("WorkManagerLog", "CheckUserNotificationsWorkManager")
        if (!isAppForeground() && isWithinNotificationWindow()) {
            async {
                val allNotifications =
                    repository.getNotifications()
                // Only whether each list is empty matters to the branches below.
                val blockedNotifications =
                    allNotifications.filter { it.type == NotificationTypes.BLOKCED_FOLLOWERS }
                val newFollowersNotifications =
                    allNotifications.filter { it.type == NotificationTypes.NEW_FOLLOWERS }
                val lostFollowersNotifications =
                    allNotifications.filter { it.type == NotificationTypes.LOST_FOLLOWERS }
                val lastStalkerNotificationTime =
                    AppPreferences.storage.getLong("LastStalkerNotificationTime", 0L)

                // Integer division drops partial minutes, so at least 121 whole minutes must pass.
                // A gap of 120 minutes 59 seconds gives 120 and holds the alert back.
                val isTimeToNotifyStalkerAgain =
                    if (lastStalkerNotificationTime == null)
                        true
                    else {
                        val dateNow = Date()
                        val diff = dateNow.time - lastStalkerNotificationTime
                        val minutes = diff / 60000
                        minutes > 120
                    }

                // The branches exclude each other, so a run shows at most one follower alert.
                // Deleting the shown type lets later runs reach the remaining types.
                if (blockedNotifications.isNotEmpty() && isTimeToNotifyStalkerAgain) {
                    repository.deleteNotification(NotificationTypes.BLOKCED_FOLLOWERS)
                    NotificationHelper.show(
                        applicationContext,
                        appContext.getString(R.string.notification_blocked_you_title),
                        appContext.getString(R.string.notification_blocked_you_subtitle)
                    )
                    // Saving the current epoch milliseconds restarts the two-hour throttle that
                    // all three follower branches share.
                    AppPreferences.storage.storeString(
                        "LastStalkerNotificationTime",
                        Date().time.toString()
                    )
                } else if (lostFollowersNotifications.isNotEmpty() && isTimeToNotifyStalkerAgain) {
                    repository.deleteNotification(NotificationTypes.LOST_FOLLOWERS)
                    NotificationHelper.show(
                        applicationContext,
                        appContext.getString(R.string.notification_stopped_following_you_title),
                        appContext.getString(R.string.notification_stopped_following_you_subtitle)
                    )
                    AppPreferences.storage.storeString(
                        "LastStalkerNotificationTime",
                        Date().time.toString()
                    )
                } else if (newFollowersNotifications.isNotEmpty() && isTimeToNotifyStalkerAgain) {
                    repository.deleteNotification(NotificationTypes.NEW_FOLLOWERS)
                    NotificationHelper.show(
                        applicationContext,
                        appContext.getString(R.string.notification_started_following_you_title),
                        appContext.getString(R.string.notification_started_following_you_subtitle)
                    )
                    AppPreferences.storage.storeString(
                        "LastStalkerNotificationTime",
                        Date().time.toString()
                    )
                } else {
                    // Reached when no follower alert is due, including when one is pending but
                    // still throttled.
                    val lastTimeAppOpen = AppPreferences.storage.getLong("AppLastOpenTime", 0L)
                    if (lastTimeAppOpen != null) {
                        val dateNow = Date()
                        val diff = dateNow.time - lastTimeAppOpen
                        val minutes = diff / 60000
                        // 24 * 60 = 1440 minutes, one day; the window check repeats the one made
                        // before the async block.
                        if (minutes > 24 * 60 && isWithinNotificationWindow()) {
                            // Resetting this key restarts the one-day count, so the next reminder
                            // needs another full day unless a newer value is written.
                            AppPreferences.storage.storeString(
                                "AppLastOpenTime",
                                Date().time.toString()
                            )
                            NotificationHelper.show(
                                applicationContext,
                                appContext.getString(R.string.notification_title_come_on),
                                appContext.getString(R.string.notification_subtitle_comne_on)
                            )
                        }
                    }
                }
            }.await()
        }

        Result.success()
    }
}
