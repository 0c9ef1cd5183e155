/*
 * Drives both modules as JS would under Robolectric, with every event and promise result printed
 * through Host's log. The speech job plays a URL, then waits for pcmFinished, a pcmError or 30
 * seconds of silence before calling stop. The APK job downloads, then tries to install. If that
 * resolves "permission", it opens the setting, grants install permission on the shadow package
 * manager and tries again. All modules are invalidated at the end.
 */
package com.dranerex.chat

import com.facebook.react.bridge.Arguments
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): does React Native's part under Robolectric and prints what the modules send
 * to JS. Its inputs are -D properties, and a job whose input is missing is left out: speech.url,
 * speech.header ("Name: value"), apk.url, apk.size, apk.hash. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val host = Host(::println)
        host.modules.forEach { println("module ${it.getName()}") }
        println("StreamingPcmPlayer constants ${host.player.getConstants()}")
        // Resumes the host before any call, since WebsiteUpdateTest expects downloads and the
        // permission setting to be refused while paused.
        host.context.onHostResume()

        System.getProperty("speech.url")?.let { url ->
            val headers = Arguments.createMap()
            // The header splits at the first colon only, so "Authorization: Bearer a:b" keeps
            // "Bearer a:b" as the value.
            System.getProperty("speech.header")?.split(":", limit = 2)?.let { (name, value) -> headers.putString(name.trim(), value.trim()) }
            println("play($url, $headers)")
            host.player.play(url, headers)
            // A null from nextEvent means 30 seconds passed with no event, which also ends the
            // wait.
            do {
                val event = host.nextEvent(30_000)
            } while (event != null && event != "pcmFinished" && !event.startsWith("pcmError"))
            println("stop()")
            host.player.stop()
        }

        val apkUrl = System.getProperty("apk.url")
        val size = System.getProperty("apk.size")?.toDouble()
        val hash = System.getProperty("apk.hash")
        if (apkUrl != null && size != null && hash != null) {
            println("downloadApk($apkUrl, $size, $hash)")
            host.call { host.update.downloadApk(apkUrl, size, hash, it) }
            println("installApk($size, $hash)")
            // "permission" is what installApk resolves with while installs from this app are not
            // yet allowed, as WebsiteUpdateTest asserts.
            if (host.call { host.update.installApk(size, hash, it) } == "permission") {
                println("openInstallPermission()")
                host.call { host.update.openInstallPermission(it) }
                // Popping the recorded settings intent here means the later print shows the
                // installer intent instead.
                println("started ${shadowOf(app).nextStartedActivity.toUri(0)}")
                println("(the user allows installs from DraneRex)")
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                println("installApk($size, $hash)")
                host.call { host.update.installApk(size, hash, it) }
            }
            // Prints the installer intent from whichever installApk call resolved "started".
            println("started ${shadowOf(app).nextStartedActivity.toUri(0)}")
        }
        host.modules.forEach { it.invalidate() }
        println("invalidated")
    }
}
