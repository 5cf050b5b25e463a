package com.quameza.instaprofileanalystics.events

import com.huawei.hms.iap.entity.PurchaseResultInfo

/**
 * A Huawei purchase result, handed from MainActivity to the purchase dialog.
 */
class PurchaseResultEvent {
    private var purchaseResultInfo: PurchaseResultInfo? = null

    fun setPurchaseResult(info: PurchaseResultInfo) {
        purchaseResultInfo = info
    }

    fun resultInfo() = purchaseResultInfo
}
