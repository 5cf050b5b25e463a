package com.quameza.instaprofileanalystics.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq

/**
 * Huawei in-app purchases, used instead of Google Play billing where the device has HMS. A
 * purchase's result comes back to MainActivity.onActivityResult with request code 4002.
 */
class BillingManager(private val context: Context) {

    fun isHuawei(context: Context) =
        HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS

    fun requestProductInfos(productIds: List<String>, callback: (List<ProductInfo>?) -> Unit) {
        val request = ProductInfoReq().apply { this.productIds = productIds }
        Iap.getIapClient(context).obtainProductInfo(request)
            .addOnSuccessListener { callback(it.productInfoList) }
            .addOnFailureListener { callback(null) }
    }

    /**
     * Answers true when the IAP environment is ready for a purchase.
     */
    fun checkPurchaseState(callback: (Boolean) -> Unit) {
        Iap.getIapClient(context).isEnvReady()
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }

    /**
     * Opens the payment page and answers 0, or the store's error code when it can't be opened.
     */
    fun purchaseHuawei(productInfo: ProductInfo?, activity: Activity, callback: (Int) -> Unit) {
        val request = PurchaseIntentReq().apply { productId = productInfo?.productId }
        Iap.getIapClient(activity).createPurchaseIntent(request)
            .addOnSuccessListener {
                it.status.startResolutionForResult(activity, 4002)
                callback(0)
            }
            .addOnFailureListener { callback((it as? IapApiException)?.statusCode ?: -1) }
    }

    fun parsePurchaseResultCode(activity: Activity, data: Intent) =
        Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data).returnCode
}
