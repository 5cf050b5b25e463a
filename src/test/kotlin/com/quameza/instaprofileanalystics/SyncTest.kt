/*
 * Runs the app's background workers against an account file and checks what they store and post.
 * TestUtil.start and sync drive the chain tagged AllWorkers, runWork runs one worker and waits for
 * it, and useAccount rewrites the account the workers read. Timing rules are tested by writing
 * time stamps into AppPreferences storage before a run, and by nowIsHour, which moves the default
 * time zone. The checks read the repository's stored lists, the RunningTaskFor keys that must end
 * null, and the titles of posted notifications.
 */
package com.quameza.instaprofileanalystics

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import com.quameza.instaprofileanalystics.TestUtil.app
import com.quameza.instaprofileanalystics.TestUtil.removeUser
import com.quameza.instaprofileanalystics.TestUtil.runWork
import com.quameza.instaprofileanalystics.TestUtil.useAccount
import com.quameza.instaprofileanalystics.TestUtil.works
import com.quameza.instaprofileanalystics.view.fragments.StoriesFragment
import com.quameza.instaprofileanalystics.workmanager.CheckUserNotificationsWorkManager
import com.quameza.instaprofileanalystics.workmanager.QuickFollowerRefreshWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshLikedFeedsWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshMediaWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshStoriesWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshTaggedFeedsWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshUserFriendshipWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshUserStatsWorkManager
import com.yazilimekibi.instalib.InstalibSDK
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * Getters, so each use fetches the current storage and repository instead of holding ones from
     * an earlier test.
     */
    private val storage get() = AppPreferences.storage
    private val repository get() = InstalibSDK.getRepository()
    private val minute = 60_000L
    /**
     * Six keys, from RunningTaskForFollowers to RunningTaskForStats; the tests expect every one to
     * be null once its work has ended.
     */
    private val taskKeys = listOf("Followers", "Media", "Story", "LikedFeeds", "TaggedFeeds", "Stats").map { "RunningTaskFor$it" }

    @Before fun setUp() = TestUtil.setUp()

    @After fun tearDown() = TestUtil.settle()

    /**
     * Titles of every notification posted so far, read through the shadow NotificationManager.
     */
    private fun notificationTitles() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun firstStartRunsTheWholeChainAndClearsEveryTaskKey() {
        TestUtil.start()
        // runningStats turns true as soon as the activity starts, before any work has run.
        assertEquals(true, StoriesFragment.runningStats.value)
        TestUtil.sync()
        TestUtil.idleUntil { StoriesFragment.runningStats.value == false }

        // The first start enqueues six works under AllWorkers, and each must succeed.
        assertEquals(List(6) { WorkInfo.State.SUCCEEDED }, works("AllWorkers").map { it.state })
        taskKeys.forEach { assertNull(it, storage.getObject(it, UUID::class.java, null)) }
        assertTrue(storage.getLong("1001_LastSuccessFollowerTask", 0) > 0)
        assertEquals(false, StoriesFragment.runningStats.value)
        // Media 25, stories 8, liked 6 and tagged 3 are the counts the full chain stores from the
        // default account.
        assertEquals(listOf(25, 8, 6, 3), listOf(repository.getMedia("1001"), repository.getStories("1001"), repository.getLikedFeeds("1001"), repository.getTaggedFeeds("1001")).map { it.size })
    }

    @Test
    fun laterStartWithin180MinutesRefreshesOnlyStoriesAfter20Minutes() {
        val now = Date().time
        storage.storeString("1001_LastSuccessFollowerTask", (now - 179 * minute).toString())
        storage.storeString("RunningTaskForStory_1001_lastLoadTime", (now - 21 * minute).toString())
        TestUtil.start()
        TestUtil.sync()
        // WorkManager tags each request with its worker's class name, the only tag here with a
        // dot, so this lists which workers ran.
        assertEquals(listOf(RefreshStoriesWorkManager::class.java.name), works("AllWorkers").map { info -> info.tags.first { it.contains('.') } })

        // The story refresh just stored its load time, so the next start within 20 minutes runs nothing.
        TestUtil.start()
        // Idles the full second because there is nothing to wait for; a single AllWorkers entry
        // means nothing new was enqueued.
        TestUtil.idleUntil(1_000) { false }
        assertEquals(1, works("AllWorkers").size)
    }

    /**
     * Records a baseline, then sets up three changes for the next friendship run: follower.2
     * unfollows, follower.3 moves to blockedBy and follower.99 is new.
     */
    private fun changeFollowers() {
        useAccount()
        runWork(RefreshUserFriendshipWorkManager::class.java)
        useAccount {
            val followers = getJSONArray("followers")
            followers.removeUser("follower.2")
            // removeUser returns the removed entry, so the same user object is put into blockedBy.
            getJSONArray("blockedBy").put(followers.removeUser("follower.3"))
            followers.put(JSONObject().put("userId", "2099").put("userName", "follower.99"))
        }
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(RefreshUserFriendshipWorkManager::class.java).state)
    }

    @Test
    fun followerChangesAreNotifiedOneAtATimeAtMostEveryTwoHours() {
        // If UTC is at 3 o'clock, the offset is (12 − 3 + 36) % 24 − 12 = 9, so the zone becomes
        // GMT+9 and it is noon there.
        TestUtil.nowIsHour(12)
        changeFollowers()
        // A recent open time keeps the daily reminder out of this test.
        storage.storeString("AppLastOpenTime", Date().time.toString())

        // The second run comes within two hours of the first notification, so only one is posted:
        // the block.
        runWork(CheckUserNotificationsWorkManager::class.java)
        runWork(CheckUserNotificationsWorkManager::class.java)
        assertEquals(listOf("Someone blocked you"), notificationTitles())

        // 121 minutes ago is past the two-hour gap, so the next change, the unfollow, is posted.
        storage.storeString("LastStalkerNotificationTime", (Date().time - 121 * minute).toString())
        runWork(CheckUserNotificationsWorkManager::class.java)
        assertEquals(setOf("Someone blocked you", "Someone unfollowed you"), notificationTitles().toSet())
    }

    @Test
    fun notificationsWaitForTheBackgroundAndTheDaytime() {
        changeFollowers()
        // At 23 o'clock nothing may be posted; back at noon the activity is in the foreground, so
        // nothing is posted either.
        TestUtil.nowIsHour(23)
        runWork(CheckUserNotificationsWorkManager::class.java)
        TestUtil.nowIsHour(12)
        TestUtil.start()
        TestUtil.sync()
        runWork(CheckUserNotificationsWorkManager::class.java)
        assertEquals(emptyList<String>(), notificationTitles())

        // In the background at noon: each pending change; with none left, the daily reminder once the app
        // was last opened more than a day ago.
        TestUtil.settle()
        repeat(4) {
            // Resetting the stamp removes the two-hour gap, so each run may post one pending
            // change. Three changes give three notifications, and the fourth run finds none.
            storage.storeString("LastStalkerNotificationTime", "0")
            runWork(CheckUserNotificationsWorkManager::class.java)
        }
        assertEquals(3, notificationTitles().size)
        // 25 hours is over a day, so the reminder is added; the set comparison ignores any repeat
        // from the second run.
        storage.storeString("AppLastOpenTime", (Date().time - 25 * 60 * minute).toString())
        repeat(2) { runWork(CheckUserNotificationsWorkManager::class.java) }
        assertEquals(setOf("Someone blocked you", "Someone unfollowed you", "You have new followers", "Come on back"), notificationTitles().toSet())
    }

    @Test
    fun likedAndTaggedFetchOnlyOnceTheirIntervalHasPassed() {
        // At 30 minutes since the last completion, both fetches are skipped and nothing is stored;
        // at 62 minutes, both run and store 6 and 3.
        storage.storeObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date(Date().time - 30 * minute))
        storage.storeObject("RefreshTaggedFeedsWorkManager_LastCompletedTime", Date(Date().time - 30 * minute))
        runWork(RefreshLikedFeedsWorkManager::class.java)
        runWork(RefreshTaggedFeedsWorkManager::class.java)
        assertEquals(listOf(0, 0), listOf(repository.getLikedFeeds("1001").size, repository.getTaggedFeeds("1001").size))

        storage.storeObject("RefreshLikedFeedsWorkManager_LastCompletedTime", Date(Date().time - 62 * minute))
        storage.storeObject("RefreshTaggedFeedsWorkManager_LastCompletedTime", Date(Date().time - 62 * minute))
        runWork(RefreshLikedFeedsWorkManager::class.java)
        runWork(RefreshTaggedFeedsWorkManager::class.java)
        assertEquals(listOf(6, 3), listOf(repository.getLikedFeeds("1001").size, repository.getTaggedFeeds("1001").size))
    }

    @Test
    fun followerCountDriftStartsTheQuickFollowerRefresh() {
        useAccount()
        runWork(RefreshUserFriendshipWorkManager::class.java)
        useAccount {
            // Builds a new array with follower.8 first and the old followers after it, so the
            // account's follower count grows by one.
            val newest = JSONArray().put(JSONObject().put("userId", "2008").put("userName", "follower.8"))
            put("followers", getJSONArray("followers").let { for (i in 0 until it.length()) newest.put(it.get(i)); newest })
        }
        // The key is set by hand so the test can show the stats worker clears it on success.
        storage.storeObject("RunningTaskForStats", UUID.randomUUID())
        assertEquals(WorkInfo.State.SUCCEEDED, runWork(RefreshUserStatsWorkManager::class.java).state)
        assertNull(storage.getObject("RunningTaskForStats", UUID::class.java, null))

        // The changed follower count makes the stats run start QuickFollowerRefreshWorkManager.
        // Once it finishes, the repository must hold 7 followers and the followers key must be
        // cleared.
        TestUtil.idleUntil { works(QuickFollowerRefreshWorkManager::class.java.name).any { it.state.isFinished } }
        assertEquals(7, repository.getFollowers("1001").size)
        assertNull(storage.getObject("RunningTaskForFollowers", UUID::class.java, null))
    }

    @Test
    fun unreadableAccountFileFailsTheSyncAndClearsTheKeysWithoutRecordingSuccess() {
        // Confirms the user is loaded before the account file is pointed at a missing path.
        assertEquals("1001", repository.getCurrentUser()?.userId)
        System.setProperty("instalib.accountFile", "does-not-exist.json")
        storage.storeObject("RunningTaskForMedia", UUID.randomUUID())
        storage.storeObject("RunningTaskForStory", UUID.randomUUID())
        // Both workers fail on the missing file, yet they must still clear the keys set above.
        assertEquals(WorkInfo.State.FAILED, runWork(RefreshMediaWorkManager::class.java).state)
        assertEquals(WorkInfo.State.FAILED, runWork(RefreshStoriesWorkManager::class.java).state)
        assertNull(storage.getObject("RunningTaskForMedia", UUID::class.java, null))
        assertNull(storage.getObject("RunningTaskForStory", UUID::class.java, null))

        // The whole chain then fails: every key is cleared, all six works end FAILED, and no
        // follower success time is recorded, so it stays 0.
        TestUtil.startAndSync()
        TestUtil.idleUntil { taskKeys.all { storage.getObject(it, UUID::class.java, null) == null } }
        assertEquals(List(6) { WorkInfo.State.FAILED }, works("AllWorkers").map { it.state })
        assertEquals(0L, storage.getLong("1001_LastSuccessFollowerTask", 0))
    }
}
