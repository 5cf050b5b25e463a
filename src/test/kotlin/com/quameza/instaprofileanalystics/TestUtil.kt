package com.quameza.instaprofileanalystics

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.quameza.instaprofileanalystics.view.activities.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.io.FileOutputStream
import java.util.TimeZone

/** The host's device set-up and the few steps the tests share. */
object TestUtil {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** The stand-ins' settings are system properties, and WorkManager's database outlives a test: each test starts
     *  from the defaults and no work. */
    fun setUp() {
        System.clearProperty("instalib.accountFile")
        System.clearProperty("hms.available")
        resetWorkManager()
        WorkManager.getInstance(app).cancelAllWork().result.get()
        WorkManager.getInstance(app).pruneWork().result.get()
    }

    /** Lets the work a test started end and closes its activities, so that none of it reaches into the next test. */
    fun settle() {
        idleUntil(30_000) { works("AllWorkers").all { it.state.isFinished } }
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        started.clear()
        idleUntil(300) { false }
    }

    /** WorkManager keeps static singletons that Robolectric doesn't reset between tests. Then the device gets what
     *  a phone has: a healthy battery and a validated network. */
    fun resetWorkManager() {
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        val t = androidx.work.impl.constraints.trackers.Trackers::class.java
        t.getMethod("setInstance", t).invoke(null, null)
        healthyDevice(app)
    }

    fun healthyDevice(ctx: Context) {
        ctx.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Idles the main looper while background executors work, until [done] or timeout. */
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

    private val started = mutableListOf<ActivityController<MainActivity>>()

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { started += it }.setup().get()

    fun works(tag: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosByTag(tag).get()

    /** Waits until the sync chain has ended. */
    fun sync() = idleUntil(30_000) { works("AllWorkers").let { w -> w.isNotEmpty() && w.all { it.state.isFinished } } }

    fun startAndSync(): MainActivity = start().also { sync() }

    fun runWork(worker: Class<out ListenableWorker>): WorkInfo {
        val request = OneTimeWorkRequest.Builder(worker).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        idleUntil { workManager.getWorkInfoById(request.id).get().state.isFinished }
        return workManager.getWorkInfoById(request.id).get()
    }

    /** Points the Instagram stand-in at a copy of the default account file, changed by [edit]. */
    fun useAccount(edit: JSONObject.() -> Unit = {}) {
        val account = JSONObject(File("stubs/instagram-account.json").readText()).apply(edit)
        val file = File.createTempFile("account", ".json").apply { writeText(account.toString()) }
        System.setProperty("instalib.accountFile", file.path)
    }

    fun JSONArray.removeUser(userName: String): JSONObject {
        val index = (0 until length()).first { getJSONObject(it).getString("userName") == userName }
        return remove(index) as JSONObject
    }

    /** Makes the default time zone one where it is now [hour] o'clock. */
    fun nowIsHour(hour: Int) {
        val utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).hour
        val offset = (hour - utcHour + 36) % 24 - 12
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(offset)))
    }

    fun firestoreWrites() = ShadowLog.getLogsForTag("Firestore").map { it.msg }

    /** The fields of the last write to a Firestore document, as "name=value". */
    fun firestoreDocument(path: String) =
        firestoreWrites().last { it.startsWith("$path ") }.substringAfter("{").removeSuffix("}").split(", ").toSet()

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun navController(activity: MainActivity) =
        (activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment).navController

    /** The first shown view of type [T] under [root] that matches. */
    inline fun <reified T : View> find(root: View, crossinline match: (T) -> Boolean = { true }): T? =
        findView(root) { it is T && match(it) } as T?

    fun findView(v: View, match: (View) -> Boolean): View? {
        if (v.isShown && match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findView(v.getChildAt(i), match)?.let { return it }
        return null
    }

    fun clickText(root: View, text: String) {
        find<TextView>(root) { it.text.toString() == text }!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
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
