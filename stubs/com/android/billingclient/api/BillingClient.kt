// Stand-in for Google Play billing with billing-ktx (querySkuDetails, acknowledgePurchase): the served
// client can't bind a store here. The store answers unpaid: its catalogue (id, price) is its own data,
// no purchase is owned and a purchase flow ends without payment (USER_CANCELED); only grantPurchase,
// which only tests call, gives it a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Log

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class SkuDetails(val sku: String, val price: String)

class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

class Purchase(val sku: String, val purchaseToken: String, val orderId: String) {
    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class SkuDetailsParams private constructor(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = emptyList<String>()
        private var type = ""
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    var isReady = false
        private set

    /**
     * Ready and called back before it returns, unlike the Play library, which binds to the store
     * and reports setup later.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * Settles at once: the Play library returns OK when its purchase screen opens and tells the
     * listener the outcome later, while this stub returns USER_CANCELED straight away when nothing
     * is granted.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Log.i("BillingClient", "launchBillingFlow ${params.skuDetails?.sku}")
        val paid = synchronized(granted) { granted.filter { it.sku == params.skuDetails?.sku } }
        val result = BillingResult(if (paid.isEmpty()) BillingResponseCode.USER_CANCELED else BillingResponseCode.OK)
        listener?.onPurchasesUpdated(result, paid.toMutableList())
        return result
    }

    /**
     * skuType is ignored here, so every granted purchase comes back; the Play library returns only
     * purchases of that type.
     */
    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), synchronized(granted) { granted.toList() })

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        // Optional in this stub; the Play library's build throws unless pending purchases were
        // enabled.
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    annotation class SkuType {
        companion object {
            const val SUBS = "subs"
        }
    }

    companion object {
        /** The store's catalogue: product id and price. */
        internal val catalogue = mapOf("premium_1_week" to "$1.99", "premium_1_month" to "$4.99", "premium_3_months" to "$11.99")
        private val granted = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Gives the store a paid purchase of [sku]; only tests call it. */
        fun grantPurchase(sku: String) = synchronized(granted) { granted += Purchase(sku, "token-$sku", "order-$sku") }
    }
}

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams) = SkuDetailsResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    params.skus.mapNotNull { sku -> BillingClient.catalogue[sku]?.let { SkuDetails(sku, it) } }
)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    queryPurchases(BillingClient.SkuType.SUBS).purchasesList?.filter { it.purchaseToken == params.purchaseToken }?.forEach { it.isAcknowledged = true }
    return BillingResult(BillingClient.BillingResponseCode.OK)
}
