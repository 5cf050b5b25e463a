/*
 * Wraps a Play Billing client in a process-wide singleton that connects, loads subscription
 * details and tracks whether the user holds one of the subscriptions listed in app_product_ids.
 * startConnection first checks for Google Play services, then stores the connection callback,
 * builds the client and connects. When setup succeeds, a coroutine loads SKU details and then the
 * stored subscriptions. Both stored purchases and new purchases from the listener go through
 * handlePurchase. It filters them by state and product id, writes IS_USER_PREMIUM, reports to the
 * connection and purchase callbacks, and then acknowledges purchases. launchPurchaseFlow registers
 * a one-shot purchase callback, which most purchase outcomes clear.
 */
package com.quameza.instaprofileanalystics.utils

import android.app.Activity
import android.app.Application
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.querySkuDetails
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.quameza.instaprofileanalystics.AppPreferences
import com.quameza.instaprofileanalystics.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from getInstance. The class is both the
 * purchase listener and the connection listener of the client it builds.
 */
class BillingRepository private constructor(private val application: Application) :
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Only initBillingClient assigns this. Every method that touches it, except
     * launchPurchaseFlow, which checks isInitialized, must run after startConnection has found
     * Play services available.
     */
    private lateinit var playStoreBillingClient: BillingClient
    /**
     * Stays null until a SKU query returns OK with a non-null list. A later failed query keeps the
     * previous value.
     */
    var skuDetailsList: List<SkuDetails>? = null
        private set
    /**
     * Holds the sku of the first valid purchase. Nothing in this class resets it to null, so once
     * set it keeps answering OK on reconnects.
     */
    private var purchasedSku: String? = null
    /**
     * Read once at construction. It decides which purchases count as valid, both in handlePurchase
     * and for isPremium.
     */
    private val productIds =
        application.resources.getStringArray(R.array.app_product_ids).toList()

    /**
     * One-shot callback: it is cleared after handlePurchase reports and on disconnect,
     * already-owned, cancel and error results.
     */
    private var onPurchaseCompleted: ((Int, Purchase?) -> Unit)? = null
    /**
     * Unlike the purchase callback, this stays set and can fire many times: on reconnects, on
     * setup failures and on each handlePurchase.
     */
    private var onConnectionResult: ((responseCode: Int) -> Unit)? = null

    // Set once the stored purchases have been queried and handled.
    var isPremium = false
        private set

    /**
     * Returns true when a new connection was started and false when the client was already ready.
     * Callers shown here ignore the result.
     */
    private fun connectToPlayBillingService(): Boolean {
        Log.d("BillingRepository", "connectToPlayBillingService")
        // An already-ready client is answered at once from the cached purchasedSku, without
        // querying purchases again.
        if (playStoreBillingClient.isReady) {
            if (purchasedSku != null) {
                onConnectionResult?.invoke(BillingClient.BillingResponseCode.OK)
            } else {
                onConnectionResult?.invoke(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
            }
            return false
        }
        // Asynchronous: the outcome arrives in onBillingSetupFinished, or later in
        // onBillingServiceDisconnected.
        playStoreBillingClient.startConnection(this)
        return true
    }

    /**
     * Builds a fresh client on each call, so calling startConnection again replaces the previous
     * client and its listener wiring.
     */
    private fun initBillingClient() {
        playStoreBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        connectToPlayBillingService()
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        Log.i("BillingRepository", "responseCode:" + billingResult.responseCode)
        when (billingResult.responseCode) {
            // Reconnects and drops the purchase callback, so the caller of launchPurchaseFlow gets
            // no result for this attempt.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToPlayBillingService()
                onPurchaseCompleted = null
            }
            // When OK arrives with a null list, nothing happens and the purchase callback stays
            // registered.
            BillingClient.BillingResponseCode.OK -> {
                purchases?.let {
                    val purchaseList = HashSet<Purchase>().apply {
                        addAll(it)
                    }
                    // GlobalScope.launch with no dispatcher runs on Dispatchers.Default. The
                    // callbacks inside handlePurchase therefore run off the main thread.
                    GlobalScope.launch {
                        handlePurchase(purchaseList)
                    }
                }
            }
            // Re-querying stored purchases restores premium state. The result reaches listeners
            // through onConnectionResult, since the purchase callback is dropped here.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d("BillingRepository", billingResult.debugMessage)
                GlobalScope.launch {
                    queryPurchasesAsync()
                }
                onPurchaseCompleted = null
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Toast.makeText(
                    application,
                    application.getString(R.string.purchase_error),
                    Toast.LENGTH_LONG
                ).show()
                onPurchaseCompleted = null
            }
            else -> {
                Log.i("BillingRepository", billingResult.debugMessage)
                onPurchaseCompleted = null
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            // Only logs. The startConnection callback gets no answer on this path.
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.d("BillingRepository", billingResult.debugMessage)
            }
            BillingClient.BillingResponseCode.OK -> {
                Log.d("BillingRepository", "onBillingSetupFinished successfully")
                // Runs in order: SKU details first, then purchases, so skuDetailsList is usually
                // set by the time the connection callback fires with a purchase result. It reads
                // the same resource array as productIds.
                GlobalScope.launch {
                    querySkuDetailsAsync(
                        BillingClient.SkuType.SUBS,
                        application.resources.getStringArray(R.array.app_product_ids).toList()
                    )
                    queryPurchasesAsync()
                }
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d("BillingRepository", billingResult.debugMessage)
                onConnectionResult?.invoke(billingResult.responseCode)
            }
            else -> {
                Log.d("BillingRepository", billingResult.debugMessage)
                onConnectionResult?.invoke(billingResult.responseCode)
            }
        }
    }

    /**
     * The client is not ready at this point, so this starts a new connection attempt.
     */
    override fun onBillingServiceDisconnected() {
        Log.d("BillingRepository", "onBillingServiceDisconnected")
        connectToPlayBillingService()
    }

    /**
     * Example: {A PURCHASED with sku in productIds, B PENDING} gives validPurchases [A], stores
     * true, sets purchasedSku to A's sku and reports OK with A. An empty set stores false and
     * reports ITEM_NOT_OWNED with null. With several valid purchases, HashSet order decides which
     * one is first.
     */
    suspend fun handlePurchase(purchases: HashSet<Purchase>) {
        val validPurchases = purchases.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED
                    && productIds.contains(it.sku)
        }
        Log.d("BillingRepository", "handlePurchase called. Size: " + validPurchases.size)
        if (validPurchases.isNotEmpty()) {
            AppPreferences.storage
                .storeBoolean("IS_USER_PREMIUM", true)
            purchasedSku = validPurchases[0].sku
            onConnectionResult?.invoke(BillingClient.BillingResponseCode.OK)
            onPurchaseCompleted?.invoke(BillingClient.BillingResponseCode.OK, validPurchases[0])
            onPurchaseCompleted = null
        } else {
            AppPreferences.storage
                .storeBoolean("IS_USER_PREMIUM", false)
            onConnectionResult?.invoke(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
            onPurchaseCompleted?.invoke(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, null)
            onPurchaseCompleted = null
        }

        // Acknowledgement runs after the callbacks and covers every PURCHASED item, including skus
        // outside productIds. The acknowledge result is not checked.
        for (purchase in purchases) {
            Log.d("BillingRepository", "" + purchase.purchaseState)
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                    withContext(Dispatchers.IO) {
                        playStoreBillingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the activity or details are null. If the client is not ready, the callback
     * is still stored but no flow starts.
     */
    fun launchPurchaseFlow(
        currentActivity: Activity?,
        skuDetails: SkuDetails?,
        onPurchaseCompleted: ((Int, Purchase?) -> Unit)
    ) {
        if (skuDetails != null && currentActivity != null) {
            this.onPurchaseCompleted = onPurchaseCompleted
            val purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            if (::playStoreBillingClient.isInitialized && playStoreBillingClient.isReady) {
                playStoreBillingClient.launchBillingFlow(currentActivity, purchaseParams)
            }
        }
    }

    /**
     * queryPurchases is called on the caller's thread. isPremium is assigned only after
     * handlePurchase, acknowledgements included, finishes. It uses the same filter, so it matches
     * the stored IS_USER_PREMIUM value.
     */
    suspend fun queryPurchasesAsync() {
        Log.d("BillingRepository", "queryPurchasesAsync called")
        val purchases = HashSet<Purchase>()

        val purchasesResult = playStoreBillingClient.queryPurchases(
            BillingClient.SkuType.SUBS
        )
        Log.d(
            "BillingRepository",
            "queryPurchasesAsync INAPP results: ${purchasesResult.purchasesList?.size}"
        )

        // A null list leaves the set empty, which handlePurchase treats as not owned.
        purchasesResult.purchasesList?.let { purchases.addAll(it) }
        handlePurchase(purchases)
        isPremium = purchases.any {
            it.purchaseState == Purchase.PurchaseState.PURCHASED
                    && productIds.contains(it.sku)
        }
    }

    suspend fun querySkuDetailsAsync(
        @BillingClient.SkuType skuType: String,
        skuList: List<String>
    ) {
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(skuType)
        val skuDetailsResult = withContext(Dispatchers.IO) {
            playStoreBillingClient.querySkuDetails(params.build())
        }
        Log.i(
            "BillingRepository",
            "sku list responseCode:" + skuDetailsResult.billingResult.responseCode
        )
        Log.i("BillingRepository", "sku list size:${skuDetailsResult.skuDetailsList?.size}")
        // Both a non-OK code and a null list leave skuDetailsList unchanged.
        if ((skuDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) &&
            skuDetailsResult.skuDetailsList != null
        ) {
            skuDetailsList = skuDetailsResult.skuDetailsList
        }
    }

    /**
     * Passing null removes the listener.
     */
    fun setOnPurchaseCompletedListener(listener: ((Int, Purchase?) -> Unit)?) {
        this.onPurchaseCompleted = listener
    }

    fun setOnConnectionResultListener(listener: ((responseCode: Int) -> Unit)?) {
        this.onConnectionResult = listener
    }

    /**
     * Without Play services, the callback gets SERVICE_DISCONNECTED at once and no client is
     * built. That leaves the lateinit client unassigned for the query methods.
     */
    fun startConnection(onComplete: (responseCode: Int) -> Unit) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application)
            == ConnectionResult.SUCCESS
        ) {
            this.onConnectionResult = onComplete
            Log.d("BillingRepository", "startConnection")
            initBillingClient()
        } else {
            onComplete(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
        }
    }

    companion object {
        @Volatile
        private var instance: BillingRepository? = null

        fun getInstance(application: Application): BillingRepository {
            return instance ?: synchronized(this) {
                instance ?: BillingRepository(application).also { instance = it }
            }
        }
    }
}
