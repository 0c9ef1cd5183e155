/*
 * Streams raw 16-bit mono PCM at 24 kHz from an HTTP response into an Android AudioTrack and
 * reports progress to React Native as device events. play cancels any current stream, bumps a
 * generation counter and starts a background thread running stream. That thread reads the body,
 * writes sample-aligned bytes to the track, starts playback after a short buffer, waits for the
 * queue to drain and releases the track in its finally block. play, stop and every stream thread
 * share the generation counter, so an outdated thread stops writing and its events are dropped.
 * The track field is guarded by the module's monitor so stopCurrent can pause a track another
 * thread is filling.
 */
package com.dranerex.chat

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.Call
import okhttp3.Request

class StreamingPcmPlayer(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    private val sampleRate = 24_000
    /**
     * 24000 / 5 = 4800 frames, i.e. 200 ms or 9600 bytes of audio.
     */
    private val startFrames = sampleRate / 5 // Frames buffered before playback starts.
    private var call: Call? = null
    private var track: AudioTrack? = null

    /**
     * Each stream thread captures the value current when it started and compares it before writing
     * or emitting; any later play or stop makes that comparison fail.
     */
    @Volatile private var generation = 0

    override fun getName() = "StreamingPcmPlayer"

    override fun getConstants(): MutableMap<String, Any> = mutableMapOf(
        "implementationVersion" to 2,
        "timingVersion" to 1,
    )

    @ReactMethod
    fun play(url: String, headers: ReadableMap) {
        // Cancelling first makes the old thread's blocking read fail, and the increment below
        // makes it ignore that failure.
        stopCurrent()
        val current = ++generation
        val request = Request.Builder()
            .url(url)
            .header("Accept", "audio/pcm")
            .apply {
                val iterator = headers.keySetIterator()
                while (iterator.hasNextKey()) {
                    val key = iterator.nextKey()
                    // Only keys whose getString result is non-null become headers; header replaces
                    // an earlier value of the same name, so a caller-supplied Accept overrides the
                    // default.
                    headers.getString(key)?.let { value -> header(key, value) }
                }
            }
            .build()
        val httpCall = OkHttpClientProvider.getOkHttpClient().newCall(request)
        call = httpCall
        // execute and the stream reads block, so they run off the React Native method thread.
        Thread({ stream(httpCall, current) }, "StreamingPcmPlayer").start()
    }

    /**
     * The generation is bumped before cancelling so the cancelled thread's exception is not
     * reported as pcmError.
     */
    @ReactMethod fun stop() { ++generation; stopCurrent() }
    /**
     * Events go through RCTDeviceEventEmitter whether or not anyone subscribed, so no listener
     * count is kept.
     */
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Double) {}

    private fun stream(httpCall: Call, current: Int) {
        var output: AudioTrack? = null
        try {
            httpCall.execute().use { response ->
                if (!response.isSuccessful) {
                    return fail(current, "Speech request failed (${response.code})")
                }
                val body = response.body ?: return fail(current, "Speech response was empty")
                val minBuffer = AudioTrack.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                // The buffer holds at least one second of 16-bit mono PCM.
                output = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(maxOf(minBuffer, sampleRate * 2))
                    .build()
                synchronized(this) {
                    // A stop or play arrived while the track was being built; returning leaves
                    // track untouched and the finally block releases this output.
                    if (current != generation) return
                    track = output
                }
                output.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                    // Marker position 1 fires once the playback head passes the first frame, on
                    // the main looper, so this signals audible output rather than the play call.
                    override fun onMarkerReached(track: AudioTrack) { emit(current, "pcmProgressStarted") }
                    override fun onPeriodicNotification(track: AudioTrack) {}
                }, Handler(Looper.getMainLooper()))
                output.setNotificationMarkerPosition(1)

                val source = body.byteStream()
                val bytes = ByteArray(8192)
                var carry = -1
                var written = 0L
                var started = false
                while (true) {
                    val read = source.read(bytes)
                    if (read < 0) break
                    if (current != generation) return
                    // A byte left over from the previous read is prepended so samples stay aligned.
                    val total = if (carry >= 0) read + 1 else read
                    val payload = if (carry >= 0) {
                        ByteArray(read + 1).also {
                            it[0] = carry.toByte()
                            System.arraycopy(bytes, 0, it, 1, read)
                        }
                    } else bytes
                    // Masking with 0xFF keeps the saved byte in 0..255 so it never collides with
                    // the -1 "no carry" value; e.g. 8191 bytes read with no carry leaves 8190
                    // usable and one carried, and the next 8192-byte read becomes 8193, 8192
                    // usable.
                    carry = if (total % 2 == 1) payload[total - 1].toInt() and 0xFF else -1
                    val usable = total - total % 2
                    var offset = 0
                    while (offset < usable) {
                        // In stream mode write may accept fewer bytes than offered, so the loop
                        // resends the rest; a negative result is an error code.
                        val count = output.write(payload, offset, usable - offset)
                        if (count < 0) return fail(current, "Audio output failed ($count)")
                        offset += count
                    }
                    // Two bytes per mono 16-bit sample, so bytes / 2 counts frames.
                    written += usable / 2
                    if (!started && written >= startFrames) {
                        output.play()
                        emit(current, "pcmStarted")
                        started = true
                    }
                }
                if (written == 0L) return fail(current, "Speech response was empty")
                // A short response may never reach startFrames; start it once the stream ends.
                if (!started) {
                    output.play()
                    emit(current, "pcmStarted")
                }
                // Wait for AudioTrack to play its queued buffer before freeing the track.
                val deadline = System.currentTimeMillis() + (written * 1_000L / sampleRate) + 3_000L
                while (
                    current == generation &&
                    output.playbackHeadPosition < written &&
                    System.currentTimeMillis() < deadline
                ) Thread.sleep(20)
                // If the deadline passed first, pcmPlaybackEnded is skipped but pcmFinished is
                // still sent.
                if (current == generation && output.playbackHeadPosition >= written) {
                    emit(current, "pcmPlaybackEnded")
                }
                if (current == generation) emit(current, "pcmFinished")
            }
        } catch (error: Exception) {
            if (current == generation) fail(current, error.message ?: "Playback failed")
        } finally {
            // Only clears track if it is still this thread's output, so a newer stream's track is
            // left in place.
            synchronized(this) { if (track == output) track = null }
            // Any exception from stop is swallowed so release still runs.
            output?.runCatching { stop() }
            output?.release()
        }
    }

    /**
     * Pauses and flushes to silence queued audio at once but does not release; the owning stream
     * thread does that in its finally block.
     */
    private fun stopCurrent() {
        call?.cancel()
        call = null
        synchronized(this) {
            track?.runCatching {
                pause()
                flush()
            }
        }
    }

    /**
     * Stale threads emit nothing, so JS only sees errors for the latest play.
     */
    private fun fail(current: Int, message: String) {
        if (current != generation) return
        val event = Arguments.createMap().apply { putString("message", message) }
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("pcmError", event)
    }

    private fun emit(current: Int, event: String) {
        if (current != generation) return
        // These events carry no payload.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, null)
    }
}
