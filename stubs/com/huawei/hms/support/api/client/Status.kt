// Stand-in for HMS: starting a resolution opens the store's payment page for a result. No page pays
// here; the result that comes back (onActivityResult) is the one a test delivers.
package com.huawei.hms.support.api.client

import android.app.Activity
import android.content.Intent

class Status internal constructor(private val intent: Intent) {
    fun startResolutionForResult(activity: Activity, requestCode: Int) = activity.startActivityForResult(intent, requestCode)
}
