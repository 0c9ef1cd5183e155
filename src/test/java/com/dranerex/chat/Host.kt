package com.dranerex.chat

import android.os.Looper
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** React Native's part for the tests and the example: the context, the JS-side event log, the modules. */
class Host(private val log: (String) -> Unit = {}) {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val events = LinkedBlockingQueue<String>()
    val modules = DraneRexPackage().createNativeModules(context)
    val player = modules.filterIsInstance<StreamingPcmPlayer>().single()
    val update = modules.filterIsInstance<WebsiteUpdate>().single()

    init {
        context.jsEvents = RCTDeviceEventEmitter { name, data ->
            val event = if (data == null) name else "$name $data"
            log("event: $event")
            events.add(event)
        }
    }

    /** The next event JS receives, or null when none comes within the time. */
    fun nextEvent(millis: Long = 10_000): String? = events.poll(millis, TimeUnit.MILLISECONDS)

    /** Runs a call with a fresh promise and waits for its result while the main looper idles. */
    fun call(job: (PromiseImpl) -> Unit): String = await(PromiseImpl().also(job))

    fun await(promise: PromiseImpl): String {
        val deadline = System.currentTimeMillis() + 20_000
        while (!promise.result.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // As through the bridge, JS hears of a result a moment after the module gives it.
        Thread.sleep(50)
        val result = try {
            "${promise.result.get(0, TimeUnit.SECONDS)}"
        } catch (rejected: ExecutionException) {
            rejected.cause!!.message!!
        }
        log("result: $result")
        return result
    }
}
