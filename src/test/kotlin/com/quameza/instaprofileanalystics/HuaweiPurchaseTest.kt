/*
 * Drives purchases through MainActivity under Robolectric and checks what the user and the app's
 * storage end up with. With the hms.available property on, the purchase dialog from
 * PurchaseTest.openDialog starts an activity for a result with request code 4002. payResult
 * answers that request through the activity's shadow, so onActivityResult handles the outcome.
 * Each outcome is read back from the IS_USER_PREMIUM flag, the latest toast and the fields of the
 * last logged Firestore write. The last test takes the Google billing path instead, with a plan
 * granted before the activity starts.
 */
package com.quameza.instaprofileanalystics

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import com.android.billingclient.api.BillingClient
import com.quameza.instaprofileanalystics.TestUtil.clickText
import com.quameza.instaprofileanalystics.TestUtil.idleUntil
import com.quameza.instaprofileanalystics.events.PurchaseResultEvent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Huawei IAP through MainActivity.onActivityResult; and, the first Google dialog of this JVM, a plan already owned. */
@RunWith(RobolectricTestRunner::class)
class HuaweiPurchaseTest {
    /**
     * A getter, so each read sees the flag's current stored value; it is false until a purchase is
     * recorded.
     */
    private val premium get() = AppPreferences.storage.getBoolean("IS_USER_PREMIUM", false)

    @Before fun setUp() = TestUtil.setUp()

    @After fun tearDown() = TestUtil.settle()

    /**
     * Takes the next activity started for a result and asserts its request code is 4002, then
     * returns resultCode and data to the activity that asked for it.
     */
    private fun payResult(activity: Activity, resultCode: Int, data: Intent?) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(4002, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        // The condition is never true, so this idles the main looper for the full 500 ms. That
        // gives background work started by the result time to finish before the caller asserts.
        idleUntil(500) { false }
    }

    @Test
    fun huaweiPurchaseIsSavedOnceMainActivityHasTheResult() {
        // TestUtil.setUp clears this property before each test, so it affects only this one.
        System.setProperty("hms.available", "true")
        val (activity, dialog) = PurchaseTest.openDialog("New followers")
        // These euro prices differ from the dollar prices PurchaseTest expects when the property
        // is unset.
        assertEquals(listOf("€1.89", "€4.89", "€11.89"), PurchaseTest.prices(dialog))
        dialog.findViewById<View>(R.id.lyt_button_1).performClick()

        // The saved document joins productId and productName with a slash as skuId, and copies
        // purchaseToken and orderId unchanged.
        val purchase = JSONObject().put("purchaseToken", "t-1").put("productId", "premium_1_month").put("productName", "Premium").put("orderId", "o-1")
        // RESULT_OK with returnCode 0 is the success case: it sets the premium flag, shows the
        // success toast and writes the purchase.
        payResult(activity, Activity.RESULT_OK, Intent().putExtra("returnCode", 0).putExtra("inAppPurchaseData", purchase.toString()))
        assertTrue(premium)
        assertEquals(activity.getString(R.string.purchase_dialog_success), ShadowToast.getTextOfLatestToast())
        // Compared as a set of name=value strings, so the field order in the logged write does not
        // matter.
        assertEquals(
            setOf("service=huawei", "packet=1 month", "amount=€4.89", "userId=1001", "userName=demo.account", "isVerified=true",
                "purchaseToken=t-1", "skuId=premium_1_month/Premium", "orderId=o-1"),
            TestUtil.firestoreDocument("app_purchase/1001")
        )
    }

    @Test
    fun huaweiResultCodesReachTheUser() {
        val activity = TestUtil.start()
        // Starts the pay intent directly with request code 4002, so the result handling is tested
        // without opening the dialog.
        fun pay(resultCode: Int, data: Intent?) {
            activity.startActivityForResult(Intent("com.huawei.hms.iap.action.PAY"), 4002)
            payResult(activity, resultCode, data)
        }
        // RESULT_OK with no data must show no toast at all.
        pay(Activity.RESULT_OK, null)
        assertEquals(0, ShadowToast.shownToastCount())
        // Each row gives the result code, the returnCode extra and the toast it must leave. With
        // RESULT_OK, 60000 counts as a cancel and 5 as a failure. RESULT_CANCELED gives the cancel
        // toast even with returnCode 0.
        for ((resultCode, returnCode, toast) in listOf(
            Triple(Activity.RESULT_OK, 60000, R.string.purchase_dialog_cancel),
            Triple(Activity.RESULT_OK, 5, R.string.purchase_dialog_fail),
            Triple(Activity.RESULT_CANCELED, 0, R.string.purchase_dialog_cancel)
        )) {
            pay(resultCode, Intent().putExtra("returnCode", returnCode))
            assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast())
        }

        // Stays null unless the observer below is called; if it is never called, the cast in the
        // assertion fails the test.
        var published: Any? = null
        h.a.a.c.c("on_item_purchased", activity, Observer { event -> event.b { published = event.a() } })
        // This returnCode must reach the observer as a PurchaseResultEvent whose resultInfo holds
        // 60051.
        pay(Activity.RESULT_OK, Intent().putExtra("returnCode", 60051))
        assertEquals(60051, (published as PurchaseResultEvent).resultInfo()?.returnCode)
    }

    @Test
    fun googlePlanAlreadyOwnedIsRecognisedWhenTheDialogOpens() {
        // Granted before the start, so the plan is already owned when the dialog opens;
        // hms.available is unset here, which leaves the Google billing path.
        BillingClient.grantPurchase("premium_1_month")
        val activity = TestUtil.start()
        clickText(activity.window.decorView, "New followers")
        // The owned-item toast is the signal to stop waiting; by then the flag must be set and the
        // dialog must have closed itself.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.in_app_item_owned) }
        assertTrue(premium)
        assertFalse(TestUtil.latestDialog().isShowing)
    }
}
