package com.quameza.instaprofileanalystics.adsmanager

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import ads.AdsStandIn

/**
 * The ad banner of the main screen; empty until [loadAd].
 */
class SmartAdBanner(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun loadAd() = addView(AdsStandIn.banner(context))
}
