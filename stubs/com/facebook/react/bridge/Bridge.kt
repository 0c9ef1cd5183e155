/*
 * Stand-in for React Native's bridge: Maven Central serves react-android, but its maps
 * (Arguments.createMap) load its JNI libraries, built for Android only, and it needs a JS engine.
 * It does the host's part for native modules and no more: it hands them a context, carries their
 * events to a JS-side receiver and their promise results back, runs UI-queue work on the main
 * looper and calls the lifecycle callbacks. Only the members that are called are here.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArraySet

/** Marks the methods that JS may call. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null
  override fun invalidate() {}
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val listeners = CopyOnWriteArraySet<LifecycleEventListener>()
  @Volatile private var resumed = false

  /** The JS side's receiver of device events, which the host sets. */
  @Volatile var jsEvents = RCTDeviceEventEmitter { _, _ -> }

  /** As in React Native, a listener added while the host is resumed hears of it at once. */
  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    listeners.add(listener)
    if (resumed) listener.onHostResume()
  }
  fun removeLifecycleEventListener(listener: LifecycleEventListener) { listeners.remove(listener) }
  fun onHostResume() { resumed = true; listeners.forEach { it.onHostResume() } }
  fun onHostPause() { resumed = false; listeners.forEach { it.onHostPause() } }
  fun onHostDestroy() { resumed = false; listeners.forEach { it.onHostDestroy() } }
  fun <T> getJSModule(type: Class<T>): T = type.cast(jsEvents)
  fun runOnUiQueueThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
}

/** Carries a module's result back to JS. */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

/** The host's promise, which the JS side waits on: a value, or a rejection as "CODE: message". */
class PromiseImpl : Promise {
  val result = CompletableFuture<Any?>()
  override fun resolve(value: Any?) { result.complete(value) }
  override fun reject(code: String, message: String?) = reject(code, message, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) {
    result.completeExceptionally(Exception("$code: $message", throwable))
  }
}

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean
  fun nextKey(): String
}

interface ReadableMap {
  fun keySetIterator(): ReadableMapKeySetIterator
  fun getString(name: String): String?
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putDouble(key: String, value: Double)
}

/** A map as JS sends and receives it, held on the JVM side. */
class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()
  override fun keySetIterator() = object : ReadableMapKeySetIterator {
    private val keys = values.keys.iterator()
    override fun hasNextKey() = keys.hasNext()
    override fun nextKey() = keys.next()
  }
  override fun getString(name: String) = values[name] as String?
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun toString() = values.toString()
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
}
