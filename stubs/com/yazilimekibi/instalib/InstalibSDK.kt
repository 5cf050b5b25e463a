// Stand-in for the Instagram client library (com.yazilimekibi.instalib), which can't be had here.
// "Instagram" is an account file (JSON) that the system property instalib.accountFile names
// (default: stubs/instagram-account.json); what each batch call fetches is kept in a local store.
package com.yazilimekibi.instalib

import android.content.Context

object InstalibSDK {
    private lateinit var instance: IRepository

    fun init(context: Context) {
        instance = Repository(context.applicationContext)
    }

    fun getRepository(): IRepository = instance

    fun getLikedFeedRefreshIntervalAsMinute() = 60

    fun getTaggedFeedRefreshIntervalAsMinute() = 60
}
