// Stand-in for Huawei IAP's request and result types (HMS is not served here).
package com.huawei.hms.iap.entity

import com.huawei.hms.support.api.client.Status
import org.json.JSONObject

class ProductInfo(val productId: String, val price: String)

class ProductInfoReq {
    var productIds: List<String> = emptyList()
}

class ProductInfoResult(val productInfoList: List<ProductInfo>)

class IsEnvReadyResult

class PurchaseIntentReq {
    var productId: String? = null
}

class PurchaseIntentResult(val status: Status)

class PurchaseResultInfo(val returnCode: Int, val inAppPurchaseData: String?)

/** A purchase as the payment page returns it, in JSON. */
class InAppPurchaseData(json: String?) {
    private val data = JSONObject(json ?: "{}")
    val purchaseToken: String? = data.optString("purchaseToken", null)
    val productId: String? = data.optString("productId", null)
    val productName: String? = data.optString("productName", null)
    val orderID: String? = data.optString("orderId", null)
}
