// Stand-in for Huawei IAP (HMS is not served here): its catalogue (id, price) is its own data; it answers
// only where the HMS setting says present, owns nothing, and reads a purchase result from the intent
// that comes back from the payment page (extras "returnCode" and "inAppPurchaseData").
package com.huawei.hms.iap

import android.content.Context
import android.content.Intent
import com.huawei.hmf.tasks.Task
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.support.api.client.Status

class IapApiException(val statusCode: Int) : Exception("IAP error $statusCode")

class IapClient internal constructor(private val context: Context) {
    private val catalogue = mapOf("premium_1_week" to "€1.89", "premium_1_month" to "€4.89", "premium_3_months" to "€11.89")

    private fun <T> whenReady(result: () -> T): Task<T> =
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS) Task.of(result())
        else Task.failed(IapApiException(60050))

    fun isEnvReady() = whenReady { IsEnvReadyResult() }

    fun obtainProductInfo(req: ProductInfoReq) = whenReady {
        ProductInfoResult(req.productIds.mapNotNull { id -> catalogue[id]?.let { ProductInfo(id, it) } })
    }

    fun createPurchaseIntent(req: PurchaseIntentReq) = whenReady {
        PurchaseIntentResult(Status(Intent("com.huawei.hms.iap.action.PAY").putExtra("productId", req.productId)))
    }

    fun parsePurchaseResultInfoFromIntent(data: Intent?) =
        PurchaseResultInfo(data?.getIntExtra("returnCode", -1) ?: -1, data?.getStringExtra("inAppPurchaseData"))
}

object Iap {
    @JvmStatic
    fun getIapClient(context: Context) = IapClient(context)
}
