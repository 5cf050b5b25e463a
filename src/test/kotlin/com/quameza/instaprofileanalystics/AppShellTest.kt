/*
 * Robolectric tests of MainActivity's shell: bottom navigation back stacks, the ad banner, the
 * update dialogs, scheduling of background work and the rating dialog. TestUtil.setUp runs before
 * each test and settle after it. start launches MainActivity on each call, and works(tag) lists
 * the WorkManager entries scheduled under a tag.
 */
package com.quameza.instaprofileanalystics

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.RatingBar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.quameza.instaprofileanalystics.TestUtil.clickText
import com.quameza.instaprofileanalystics.TestUtil.find
import com.quameza.instaprofileanalystics.TestUtil.idleUntil
import com.quameza.instaprofileanalystics.TestUtil.start
import com.quameza.instaprofileanalystics.TestUtil.works
import com.quameza.instaprofileanalystics.adsmanager.SmartAdBanner
import com.quameza.instaprofileanalystics.view.activities.MainActivity
import com.quameza.instaprofileanalystics.workmanager.RefreshMediaWorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val storage get() = AppPreferences.storage
    private val storeUrl = "market://details?id=com.quameza.instaprofileanalystics"

    @Before fun setUp() = TestUtil.setUp()

    @After fun tearDown() = TestUtil.settle()

    @Test
    fun eachTabKeepsItsBackStackAndUpReturns() {
        // Premium skips the purchase dialog, so tapping a menu row navigates directly.
        storage.storeBoolean("IS_USER_PREMIUM", true)
        val activity = start()
        val bottomNav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
        assertEquals(listOf("Followers", "Engagement", "Media", "Stories"), (0 until 4).map { bottomNav.menu.getItem(it).title.toString() })

        clickText(activity.window.decorView, "Lost followers")
        assertEquals(R.id.accountsFragment, TestUtil.navController(activity).currentDestination?.id)
        // Switching away and back must keep accountsFragment, because NavigationSetup detaches
        // hosts instead of removing them.
        bottomNav.selectedItemId = R.id.nav_media
        assertEquals(R.id.mediaFragment, TestUtil.navController(activity).currentDestination?.id)
        bottomNav.selectedItemId = R.id.nav_main
        assertEquals(R.id.accountsFragment, TestUtil.navController(activity).currentDestination?.id)

        // Up from the accounts screen pops back to the menu, the graph's first screen.
        assertTrue(activity.onSupportNavigateUp())
        assertEquals(R.id.menuFragment, TestUtil.navController(activity).currentDestination?.id)
    }

    @Test
    fun adBannerOnlyForAUserWhoIsNotPremium() {
        // A user who isn't premium gets one child view in the banner; with the flag set, a new
        // launch leaves it empty.
        assertEquals(1, start().findViewById<SmartAdBanner>(R.id.smart_ad_banner).childCount)
        storage.storeBoolean("IS_USER_PREMIUM", true)
        assertEquals(0, start().findViewById<SmartAdBanner>(R.id.smart_ad_banner).childCount)
    }

    @Test
    fun forcedUpdateLeavesForTheStoreAndFinishes() {
        // Type 1 is the forced update. Confirming its dialog must open the market URL, finish the
        // activity, reset the type to 0 and schedule nothing under "AllWorkers".
        storage.storeInt("UPDATE_AVAILABLE_TYPE", 1)
        val activity = start()
        val dialog = TestUtil.latestDialog() as AppCompatAlertDialog
        assertEquals(activity.getString(R.string.force_update_message), find<android.widget.TextView>(dialog.window!!.decorView)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestUtil.idleUntil(500) { false }

        assertEquals(storeUrl, shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(activity.isFinishing)
        assertEquals(0, storage.getInt("UPDATE_AVAILABLE_TYPE", 0))
        assertTrue(works("AllWorkers").isEmpty())
    }

    @Test
    fun optionalUpdateWarnsOncePerVersion() {
        // Type 2 with version 7: dismissing the optional dialog records 7 in "UPDATE_WARNED" and
        // lets six works be scheduled under "AllWorkers", though no friendship sync yet.
        storage.storeInt("UPDATE_AVAILABLE_TYPE", 2)
        storage.storeInt("UPDATE_AVAILABLE_VERSION", 7)
        start()
        (TestUtil.latestDialog() as AppCompatAlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestUtil.sync()
        assertEquals(7, storage.getInt("UPDATE_WARNED", 0))
        assertEquals(6, works("AllWorkers").size)
        assertTrue(works(MainActivity.friendshipSyncTag).isEmpty())

        // A second launch for the same version must show no new dialog, so the shown count stays
        // 1, and must go on to schedule exactly one friendship sync.
        storage.storeInt("UPDATE_AVAILABLE_TYPE", 2)
        start()
        idleUntil(5_000) { works(MainActivity.friendshipSyncTag).isNotEmpty() }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(1, works(MainActivity.friendshipSyncTag).size)
    }

    @Test
    fun periodicWorkIsScheduledOnce() {
        val tags = listOf(MainActivity.friendshipSyncTag, MainActivity.mediaSyncTag, MainActivity.notifCheckTag)
        start()
        idleUntil(5_000) { tags.all { works(it).isNotEmpty() } }
        val scheduled = tags.map { works(it).single().id }
        // WorkManager tags each request with its worker's class name, so this checks that the
        // media sync runs RefreshMediaWorkManager.
        assertTrue(RefreshMediaWorkManager::class.java.name in works(MainActivity.mediaSyncTag).single().tags)
        start()
        TestUtil.idleUntil(1_000) { false }
        // A second launch must neither replace nor add periodic work, so each tag keeps the same
        // single id.
        assertEquals(scheduled, tags.map { works(it).single().id })
    }

    /**
     * The rating dialog is expected on the third launch. This helper sets the stars and the
     * comment, confirms, and waits up to 2 s for a Firestore write.
     */
    private fun rate(stars: Int, comment: String): MainActivity {
        start()
        start()
        val activity = start()
        val dialog = TestUtil.latestDialog() as AlertDialog
        find<RatingBar>(dialog.window!!.decorView)!!.rating = stars.toFloat()
        find<EditText>(dialog.window!!.decorView)!!.setText(comment)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(2_000) { TestUtil.firestoreWrites().isNotEmpty() }
        return activity
    }

    @Test
    fun ratingOfFourIsStoredAndOpensTheStoreRating() {
        val activity = rate(4, "Great app")
        // Four stars stores the rate, the comment and the signed-in user's id and name under
        // app_feedback/1001, and also opens the store page.
        assertEquals(setOf("rate=4", "comment=Great app", "userId=1001", "userName=demo.account"), TestUtil.firestoreDocument("app_feedback/1001"))
        assertEquals(storeUrl, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun ratingOfTwoIsStoredWithoutTheStoreRating() {
        val activity = rate(2, "")
        // Two stars with no comment text stores only rate, userId and userName, opens no activity
        // and leaves the dialog closed.
        assertEquals(setOf("rate=2", "userId=1001", "userName=demo.account"), TestUtil.firestoreDocument("app_feedback/1001"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(TestUtil.latestDialog().isShowing)
    }
}
