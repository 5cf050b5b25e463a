/*
 * Exercises the purchase dialog for a user who isn't premium, on the Google billing path because
 * hms.available is left unset. openDialog and prices are shared with HuaweiPurchaseTest. The first
 * starts MainActivity, clicks a menu entry by its text and waits for the plan list to show; the
 * second reads the three price labels in month order. A purchase is first tried with nothing
 * granted and must fail, then granted and repeated. Other steps check the legal pages, backing out
 * of the lyt_button_2 dialog and closing the dialog.
 */
package com.quameza.instaprofileanalystics

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.quameza.instaprofileanalystics.TestUtil.clickText
import com.quameza.instaprofileanalystics.TestUtil.find
import com.quameza.instaprofileanalystics.TestUtil.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The purchase dialog on Google Play billing, as the nav_main screen opens it for a user who isn't premium. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /**
     * Read anew on each access from the stored IS_USER_PREMIUM flag, false when absent.
     */
    private val premium get() = AppPreferences.storage.getBoolean("IS_USER_PREMIUM", false)

    @Before fun setUp() = TestUtil.setUp()

    @After fun tearDown() = TestUtil.settle()

    companion object {
        // Throws if no shown TextView has exactly menuItem as its text, or if no dialog has
        // appeared. The activity is tracked by TestUtil, so tearDown destroys it.
        fun openDialog(menuItem: String): Pair<com.quameza.instaprofileanalystics.view.activities.MainActivity, View> {
            val activity = TestUtil.start()
            clickText(activity.window.decorView, menuItem)
            val dialog = TestUtil.latestDialog().window!!.decorView
            idleUntil { dialog.findViewById<View>(R.id.lyt_subtypes).isShown }
            return activity to dialog
        }

        // The order is one, two, then three months, matching the price lists both test classes
        // assert.
        fun prices(dialog: View) = listOf(R.id.txt_one_month_price, R.id.txt_two_month_price, R.id.txt_three_month_price)
            .map { dialog.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun googlePlanIsBoughtOnlyOnceTheStoreIsPaid() {
        val (activity, dialog) = openDialog("New followers")
        assertEquals(listOf("$1.99", "$4.99", "$11.99"), prices(dialog))
        // Selecting the third plan must leave only its row with the active background.
        dialog.findViewById<View>(R.id.lyt_subtype_3).performClick()
        assertEquals(listOf(R.drawable.background_purchase_item, R.drawable.background_purchase_item, R.drawable.background_purchase_item_active),
            listOf(R.id.lyt_subtype_1, R.id.lyt_subtype_2, R.id.lyt_subtype_3).map { shadowOf(dialog.findViewById<View>(it).background).createdFromResId })

        // No purchase is granted yet, so the flow is launched for premium_3_months but ends in
        // purchase_error and the flag stays false.
        dialog.findViewById<View>(R.id.lyt_button_1).performClick()
        idleUntil(500) { false }
        // The latest BillingClient log line names the product the dialog asked for, which shows
        // the selection reached the billing call.
        assertEquals("launchBillingFlow premium_3_months", ShadowLog.getLogsForTag("BillingClient").last().msg)
        assertEquals(activity.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast())
        assertFalse(premium)

        // Granting the product makes the same click succeed; success is awaited as navigation to
        // accountsFragment.
        BillingClient.grantPurchase("premium_3_months")
        dialog.findViewById<View>(R.id.lyt_button_1).performClick()
        idleUntil { TestUtil.navController(activity).currentDestination?.id == R.id.accountsFragment }
        assertTrue(premium)
        // Token and order id come from the granted purchase and are named after the product; the
        // amount is the third price.
        assertEquals(
            setOf("service=google", "packet=3 months", "amount=$11.99", "userId=1001", "userName=demo.account", "isVerified=true",
                "purchaseToken=token-premium_3_months", "skuId=premium_3_months", "orderId=order-premium_3_months"),
            TestUtil.firestoreDocument("app_purchase/1001")
        )
    }

    @Test
    fun legalPagesOpenAndBackingOutOfTheAdOpensNothing() {
        val (activity, dialog) = openDialog("Lost followers")
        // Each link opens a new dialog whose WebView must have loaded the URL. That dialog is
        // dismissed so the next link's dialog becomes the latest one.
        for ((link, url) in listOf(R.id.txt_terms to "https://example.com/terms", R.id.txt_privacy to "https://example.com/privacy")) {
            dialog.findViewById<View>(link).performClick()
            idleUntil(500) { false }
            assertEquals(url, shadowOf(find<WebView>(TestUtil.latestDialog().window!!.decorView)).lastLoadedUrl)
            TestUtil.latestDialog().dismiss()
        }

        // Cancelling the dialog this button opens must leave navigation on menuFragment.
        dialog.findViewById<View>(R.id.lyt_button_2).performClick()
        TestUtil.latestDialog().cancel()
        idleUntil(500) { false }
        assertEquals(R.id.menuFragment, TestUtil.navController(activity).currentDestination?.id)

        // The close icon must take the purchase dialog off the screen.
        dialog.findViewById<View>(R.id.img_close).performClick()
        idleUntil(500) { false }
        assertFalse(dialog.isShown)
    }
}
