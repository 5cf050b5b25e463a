package com.quameza.instaprofileanalystics

import androidx.work.WorkManager
import com.quameza.instaprofileanalystics.view.activities.MainActivity
import org.junit.Before
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/** Starts the app under Robolectric (its host here): a device with battery and a validated network, MainActivity
 *  through the manifest's App, the main looper run a few seconds so the queued work runs; then a PNG of the screen,
 *  the visible texts and the state of each work. Not matched by surefire's includes; run through [main]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Before fun resetWm() = TestUtil.resetWorkManager()

    @Test
    fun launch() {
        val activity = TestUtil.start()
        TestUtil.idleUntil((System.getProperty("launch.runMs") ?: "3000").toLong()) { false }
        val out = File(System.getProperty("launch.screenshot") ?: "target/screenshots/launch.png")
        TestUtil.screenshot(activity.window.decorView, out)
        println("SCREENSHOT ${out.absolutePath}")
        TestUtil.visibleTexts(activity.window.decorView).forEach { println("TEXT $it") }
        for (tag in listOf("AllWorkers", MainActivity.friendshipSyncTag, MainActivity.mediaSyncTag, MainActivity.notifCheckTag)) {
            WorkManager.getInstance(activity).getWorkInfosByTag(tag).get().forEach { info ->
                println("WORK ${info.tags.first { it.contains('.') }.substringAfterLast('.')} ${info.state}")
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(AppLauncher::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
