/*
 * Downloads an update APK over HTTPS into the app cache and hands it to the system package
 * installer, as a React Native native module. A download first checks the URL and free space,
 * streams into a temporary part file while sending progress events, and renames it to the final
 * APK only after ApkIntegrity.verified accepts it. An install checks the saved APK again on the
 * worker thread, then starts the installer from the UI queue. A single busy flag covers both
 * operations. Lifecycle callbacks clear foreground and set cancelled, which the worker polls so
 * that leaving the app aborts the work.
 */
package com.dranerex.chat

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection

class WebsiteUpdate(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), LifecycleEventListener {
  /**
   * With one worker thread, downloads and install checks run one at a time and off the bridge
   * thread, and the busy flag rejects overlapping calls instead of letting them queue.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val busy = AtomicBoolean(false)
  /**
   * Lifecycle callbacks write these flags and the worker thread reads them, which is why they are
   * volatile.
   */
  @Volatile private var foreground = false
//保存目前的下載連線，才能在 pause 時中斷下載。
  @Volatile private var connection: HttpsURLConnection? = null
  /**
   * Every pause sets this flag and each download clears it at its start, so a brief pause still
   * aborts a running copy even if foreground is true again by the next chunk.
   */
  @Volatile private var cancelled = false
  /**
   * The getter calls mkdirs on every access, so the folder is recreated if the cache is cleared
   * between calls.
   */
  private val directory: File
    get() = File(context.cacheDir, "dranerex-updates").apply { mkdirs() }
  private val apk: File
    get() = File(directory, "update.apk")

  init {
    context.addLifecycleEventListener(this)
  }

  override fun getName() = "DraneRexWebsiteUpdate"
  override fun onHostResume() { foreground = true }
  /**
   * Disconnecting closes the stream, so a read that is blocked waiting for data fails instead of
   * waiting out the timeout.
   */
  override fun onHostPause() { foreground = false; cancelled = true; connection?.disconnect() }
  override fun onHostDestroy() = onHostPause()
  /**
   * The order matters: the running download is aborted first, then shutdownNow interrupts the
   * worker and drops any queued task.
   */
  override fun invalidate() {
    onHostPause()
    context.removeLifecycleEventListener(this)
    executor.shutdownNow()
    super.invalidate()
  }

  @ReactMethod
  fun downloadApk(url: String, size: Double, hash: String, promise: Promise) {
//並發防護，同一時間只允許一個更新工作。
    if (!busy.compareAndSet(false, true)) return promise.reject("BUSY", "An update is already running")
//在背景執行緒下載。
    executor.execute {
      // Writing into a separate part file means the apk file only ever holds bytes that have
      // passed verification.
      val part = File(directory, "update.part")
      try {
        if (!foreground) throw IllegalStateException("Keep DraneRex in the foreground")
        cancelled = false
        val expected = ApkIntegrity.expected(size, hash)
//只接受指定主機上不帶埠號、帳號、查詢與片段的 HTTPS .apk 網址。
        val uri = URI(url)
        if (uri.scheme != "https" || uri.host != "apk-downloads.example" ||
          uri.port != -1 || uri.userInfo != null || uri.query != null || uri.fragment != null ||
          !uri.path.endsWith(".apk")) throw IllegalArgumentException("Untrusted APK URL")

        // An APK that already verifies is reused with no network access, and the finally block
        // still releases busy.
        if (ApkIntegrity.verified(apk, expected, hash)) return@execute promise.resolve(true)
        apk.delete(); part.delete()
        // The device needs more than the expected size plus 1 MiB free; for example, 50,000,000
        // bytes needs more than 51,048,576 bytes available.
        if (directory.usableSpace <= expected + 1024 * 1024) throw IllegalStateException("Not enough storage")

//保存連線，讓 Pause 時可中斷。
        val opened = uri.toURL().openConnection() as HttpsURLConnection
        connection = opened
        // With redirects turned off, a 3xx response fails at the status check instead of fetching
        // from a host that was never checked.
        opened.instanceFollowRedirects = false
        opened.connectTimeout = 15_000
        opened.readTimeout = 15_000
        if (opened.responseCode != HttpsURLConnection.HTTP_OK) throw IllegalStateException("Download failed")
        var copied = 0L
        var last = 0L
        opened.inputStream.use { input ->
          FileOutputStream(part).use { output ->
            val buffer = ByteArray(65536)
//以 64KB 區塊複製，離開前景或取消時中止。
            while (true) {
              if (!foreground || cancelled) throw IllegalStateException("Download paused; return and retry")
              val count = input.read(buffer)
              if (count < 0) break
              copied += count
              // Checking before the write keeps the part file from growing past the expected size,
              // while a body that is too short is caught at the final verification.
              if (copied > expected) throw IllegalStateException("APK size mismatch")
              output.write(buffer, 0, count)
              val now = System.currentTimeMillis()
//每隔 150ms 或下載完成時發送進度。
              if (now - last > 150 || copied == expected) {
                last = now
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                  .emit("DraneRexApkProgress", Arguments.createMap().apply {
                    // For example, 32,768,000 of 65,536,000 bytes gives 0.5. A value of exactly
                    // 1.0 is sent once copied reaches the expected size.
                    putDouble("fraction", copied.toDouble() / expected)
                  })
              }
            }
          }
        }
        if (!ApkIntegrity.verified(part, expected, hash)) throw IllegalStateException("APK size or SHA-256 mismatch")
        // Pause is checked again here because hashing takes time, and a pause that happened during
        // it must still abort.
        if (!foreground || cancelled) throw IllegalStateException("Return and retry")
        if (!part.renameTo(apk)) throw IllegalStateException("Could not save verified APK")
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("APK_DOWNLOAD", error.message, error)
      } finally {
        // Clearing the field keeps a later pause from disconnecting a connection that is already
        // finished.
        connection?.disconnect()
        connection = null
        part.delete()
        busy.set(false)
//釋放狀態鎖。
      }
    }
  }

  @ReactMethod
  fun installApk(size: Double, hash: String, promise: Promise) {
    if (!busy.compareAndSet(false, true)) return promise.reject("BUSY", "An update is already running")
    executor.execute {
      try {
        if (!foreground) throw IllegalStateException("Return to DraneRex before installing")
        // The hash is checked on the worker thread before the hop, so the UI thread never reads
        // the file.
        if (!ApkIntegrity.verified(apk, ApkIntegrity.expected(size, hash), hash)) throw IllegalStateException("APK size or SHA-256 mismatch")
        context.runOnUiQueueThread {
//在 UI 執行緒啟動安裝 Intent。
          try {
            if (!foreground) throw IllegalStateException("Return to DraneRex before installing")
//SDK 26+ 需先取得安裝未知來源應用程式的權限。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) return@runOnUiQueueThread promise.resolve("permission")
//透過 FileProvider 提供 content:// URI 並授予讀取權限。
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.dranerex.updates", apk)
            context.startActivity(
              Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            promise.resolve("started")
          } catch (error: Exception) {
            promise.reject("APK_INSTALL", error.message, error)
          } finally {
            // Busy is released as soon as the intent is sent, not when the installer finishes.
            busy.set(false)
//異步完成 UI 呼叫後，最後才放開 busy。
          }
        }
      } catch (error: Exception) {
        // This branch runs only when the UI block was never queued, so it must release busy
        // itself.
        busy.set(false)
        promise.reject("APK_VERIFY", error.message, error)
      }
    }
  }

  @ReactMethod
  fun openInstallPermission(promise: Promise) {
    try {
      // This runs on the calling thread and leaves busy untouched, so it can run while a download
      // is in progress.
      if (!foreground) throw IllegalStateException("Return to DraneRex before opening settings")
      context.startActivity(
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("APK_PERMISSION", error.message, error)
    }
  }

//供 JS 端 NativeEventEmitter 呼叫的空方法。
  @ReactMethod fun addListener(name: String) = Unit
  /**
   * Both are no-ops: progress events are emitted whether or not any listener is registered.
   */
  @ReactMethod fun removeListeners(count: Double) = Unit
}
