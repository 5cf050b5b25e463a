// Stand-in for play-services-base's availability check: the served package reports Play services
// invalid under Robolectric, so this one reports them present and the billing stand-in answers.
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}
