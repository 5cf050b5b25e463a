package com.quameza.instaprofileanalystics

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.FileOutputStream

object TestUtil {
    /** WorkManager's BatteryNotLow tracker reads the sticky ACTION_BATTERY_CHANGED intent; Robolectric has none by default. */
    fun sendHealthyBattery(ctx: Context) {
        ctx.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
    }

    /** WorkManagerImpl keeps a static singleton bound to the first test's Application; Robolectric does not reset
     *  non-framework statics between tests, so drop it before each test (on-demand init re-creates it). */
    fun resetWorkManager() {
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        // 2.7.x: the constraint trackers (battery/network state + their receivers) are a separate static singleton
        val t = androidx.work.impl.constraints.trackers.Trackers::class.java
        t.getMethod("setInstance", t).invoke(null, null) // parameter is @NonNull in Kotlin's eyes
    }

    /** WorkManager 2.7 on API >= 26 treats NetworkType.CONNECTED as "connected AND validated"; Robolectric's default
     *  active network is connected but its NetworkCapabilities lack NET_CAPABILITY_VALIDATED. */
    fun validatedNetwork(ctx: Context) {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Everything the host must provide so constrained work can run. */
    fun healthyDevice(ctx: Context) { sendHealthyBattery(ctx); validatedNetwork(ctx) }

    /** Idle the (PAUSED-mode) main looper repeatedly while background executors work, until [done] or timeout. */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    fun screenshot(view: View, file: File): File {
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun visibleTexts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (!v.isShown) return out
        if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) visibleTexts(v.getChildAt(i), out)
        return out
    }
}
