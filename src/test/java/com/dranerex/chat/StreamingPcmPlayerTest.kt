/*
 * Streams PCM from a MockWebServer through StreamingPcmPlayer and checks what JS sees. The tests
 * cover the registered methods and constants, the pcmStarted, pcmPlaybackEnded, pcmFinished order,
 * a single pcmError on failure, and silence after stop. A ShadowAudioTrack write listener captures
 * the bytes given to the AudioTrack so they can be compared with the body sent. Each test gets a
 * fresh Host and server, and tearDown invalidates the modules before shutting the server down.
 */
package com.dranerex.chat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class StreamingPcmPlayerTest {
    private val server = MockWebServer()
    private val host = Host()

    @After
    fun tearDown() {
        host.modules.forEach { it.invalidate() }
        server.shutdown()
    }

    /**
     * Bytes that vary by position, so a reordered, dropped or repeated chunk changes the
     * comparison.
     */
    private fun pcm(size: Int) = ByteArray(size) { (it * 7).toByte() }

    @Test
    fun registersBothModulesWithTheirJsSurface() {
        // Reflection collects each module's @ReactMethod names, so adding, removing or renaming a
        // JS-callable method fails this test.
        val surface = host.modules.associate { module ->
            module.getName() to module.javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }.map { it.name }.toSet()
        }
        assertEquals(
            mapOf(
                "StreamingPcmPlayer" to setOf("play", "stop", "addListener", "removeListeners"),
                "DraneRexWebsiteUpdate" to setOf("downloadApk", "installApk", "openInstallPermission", "addListener", "removeListeners"),
            ),
            surface
        )
        assertEquals(mapOf("implementationVersion" to 2, "timingVersion" to 1), host.player.getConstants())
    }

    @Test
    fun playWritesTheWholeBodyInOrderAndReportsPlayback() {
        // 30_002 is even, so the whole body splits into byte pairs even though each 4_097-byte
        // piece does not.
        val body = pcm(30_002)
        // Odd-sized pieces leave half a sample at the end of most reads.
        server.enqueue(MockResponse().setBody(Buffer().write(body)).throttleBody(4_097, 5, TimeUnit.MILLISECONDS))
        val written = ByteArrayOutputStream()
        // Every write must be an even byte count, so an odd trailing byte from one read has to
        // wait for the next read to complete it.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ ->
            assertEquals(0, data.size % 2)
            written.write(data)
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            host.player.play(server.url("/speech").toString(), Arguments.createMap().apply { putString("Authorization", "Bearer t") })
            // Takes exactly three events in order, each waited for up to ten seconds.
            assertEquals(listOf("pcmStarted", "pcmPlaybackEnded", "pcmFinished"), List(3) { host.nextEvent() })
        } finally {
            // Removed in finally so a failed assertion cannot leave the static listener behind for
            // later tests.
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
        assertArrayEquals(body, written.toByteArray())
        val request = server.takeRequest()
        assertEquals("audio/pcm", request.getHeader("Accept"))
        assertEquals("Bearer t", request.getHeader("Authorization"))
    }

    @Test
    fun anHttpErrorOrAnEmptyBodyGivesOnePcmError() {
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse())
        // The 503 and the empty response are consumed in order, one per play call.
        for (message in listOf("Speech request failed (503)", "Speech response was empty")) {
            host.player.play(server.url("/speech").toString(), Arguments.createMap())
            assertEquals("pcmError {message=$message}", host.nextEvent())
            // 300 ms of quiet shows no second event, such as pcmFinished, follows the error.
            assertNull(host.nextEvent(300))
        }
    }

    @Test
    fun stopDropsTheRestOfTheStream() {
        // Ten seconds of audio, sent a tenth of a second at a time.
        server.enqueue(MockResponse().setBody(Buffer().write(pcm(480_000))).throttleBody(4_800, 100, TimeUnit.MILLISECONDS))
        host.player.play(server.url("/speech").toString(), Arguments.createMap())
        assertEquals("pcmStarted", host.nextEvent())
        host.player.stop()
        // No pcmPlaybackEnded, pcmFinished or pcmError may arrive within a second after stop.
        assertNull(host.nextEvent(1_000))
    }
}
