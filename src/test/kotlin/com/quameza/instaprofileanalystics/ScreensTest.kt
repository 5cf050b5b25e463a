/*
 * Checks the main screens after a full sync. Each test starts MainActivity through startAndSync,
 * so the lists show the data the sync stored, then switches the bottom navigation tab. Rows are
 * read through RecyclerView view holders, and clicks on posts are checked by the URL of the next
 * started activity. One test hands the selected stories to RefreshArchivedStoryViewersWorkManager
 * and reads its results from the instalib shared preferences. The last test edits the account so
 * that a follower is lost, then opens that list.
 */
package com.quameza.instaprofileanalystics

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quameza.instaprofileanalystics.TestUtil.idleUntil
import com.quameza.instaprofileanalystics.TestUtil.removeUser
import com.quameza.instaprofileanalystics.view.activities.MainActivity
import com.quameza.instaprofileanalystics.view.fragments.StoriesFragment
import com.quameza.instaprofileanalystics.workmanager.RefreshArchivedStoryViewersWorkManager
import com.quameza.instaprofileanalystics.workmanager.RefreshUserFriendshipWorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Every test runs on a 360×640 dp screen, and row lookups need the rows to be laid out on it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ScreensTest {
    @Before fun setUp() = TestUtil.setUp()

    @After fun tearDown() = TestUtil.settle()

    /**
     * The full 500 ms idle after the tab change lets the tab's fragment fill its list before the
     * caller reads it.
     */
    private fun openTab(tab: Int): MainActivity {
        val activity = TestUtil.startAndSync()
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = tab
        idleUntil(500) { false }
        return activity
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that isn't laid out, so the !!
     * fails the test there.
     */
    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * nextStartedActivity removes the activity it returns, so each call checks one click.
     */
    private fun openedPost(activity: MainActivity) = shadowOf(activity).nextStartedActivity.dataString

    @Test
    fun mediaListPagesPostsWithCountsAndBadges() {
        val activity = openTab(R.id.nav_media)
        val list = TestUtil.find<RecyclerView>(activity.findViewById(R.id.nav_host_container))!!
        // The first page holds 20 posts; scrolling to its last row loads more, up to the 25 the
        // sync stored.
        assertEquals(20, list.adapter!!.itemCount)
        assertEquals(listOf("13", "1"), listOf(R.id.txtLikeCount, R.id.txtCommentCount).map { row(list, 0).findViewById<TextView>(it).text.toString() })
        // The type indicator shows on the first two posts and is hidden on the third.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), (0..2).map { row(list, it).findViewById<View>(R.id.imgTypeIndicator).visibility })

        list.scrollToPosition(19)
        idleUntil { list.adapter!!.itemCount == 25 }
        row(list, 19).performClick()
        assertEquals("https://www.instagram.com/p/Cm020/", openedPost(activity))
    }

    @Test
    fun engagementShowsLikedAndTaggedPosts() {
        val activity = openTab(R.id.nav_engagement)
        val liked = activity.findViewById<RecyclerView>(R.id.rv_liked)
        assertEquals(listOf(6, 3), listOf(liked, activity.findViewById<RecyclerView>(R.id.rv_tagged)).map { it.adapter!!.itemCount })
        row(liked, 0).performClick()
        assertEquals("https://www.instagram.com/p/Lk001/", openedPost(activity))
    }

    @Test
    fun selectedStoriesGoToTheArchivedViewersWorker() {
        val activity = openTab(R.id.nav_story)
        // Setting runningStats by hand must show the progress bar; it is reset to false before the
        // list is used.
        StoriesFragment.runningStats.value = true
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_stats).visibility)
        StoriesFragment.runningStats.value = false
        idleUntil(500) { false }

        val list = activity.findViewById<RecyclerView>(R.id.rv_stories)
        // Positions 0 and 2 are selected, so the worker must write viewers only for s1 and s3.
        row(list, 0).performClick()
        idleUntil(500) { false }
        row(list, 2).performClick()
        activity.findViewById<View>(R.id.btn_story_viewers).performClick()
        val store = activity.getSharedPreferences("instalib", 0)
        // Waits for any run of the viewers worker to finish, then reads the keys containing
        // _viewers_ that it stored under user 1001.
        idleUntil { TestUtil.works(RefreshArchivedStoryViewersWorkManager::class.java.name).any { it.state.isFinished } }
        assertEquals(setOf("1001_viewers_s1", "1001_viewers_s3"), store.all.keys.filter { "_viewers_" in it }.toSet())
        idleUntil(500) { false }
        // Once the viewers have been fetched, the row checkboxes must be hidden again.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.checkbox).visibility)
    }

    @Test
    fun lostFollowersOpenAfterTheRewardedAdAndUpReturnsToTheMenu() {
        // The first call writes an unchanged account copy, so the sync stores the full follower
        // list. The second call removes follower.2, and the friendship worker records that loss.
        TestUtil.useAccount()
        val activity = TestUtil.startAndSync()
        TestUtil.useAccount { getJSONArray("followers").removeUser("follower.2") }
        TestUtil.runWork(RefreshUserFriendshipWorkManager::class.java)

        TestUtil.clickText(activity.window.decorView, "Lost followers")
        // The dialog's second button brings up an AlertDialog; accepting it opens the lost
        // followers list, which must show only follower.2.
        TestUtil.latestDialog().findViewById<View>(R.id.lyt_button_2).performClick()
        (TestUtil.latestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil(500) { false }
        assertEquals(listOf("follower.2"), TestUtil.visibleTexts(activity.findViewById(R.id.nav_host_container)))

        // Up navigation from that list must return to menuFragment.
        activity.onSupportNavigateUp()
        assertEquals(R.id.menuFragment, TestUtil.navController(activity).currentDestination?.id)
    }
}
