// Stand-in for Huawei Mobile Services' availability check (HMS is not served here). Whether this device
// has HMS is a setting: the system property hms.available ("true"; default: no).
package com.huawei.hms.api

import android.content.Context

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}

class HuaweiApiAvailability private constructor() {
    fun isHuaweiMobileServicesAvailable(context: Context) =
        if (System.getProperty("hms.available") == "true") ConnectionResult.SUCCESS else ConnectionResult.SERVICE_MISSING

    companion object {
        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}
