/*
 * Tests WebsiteUpdate against a MockWebServer serving HTTPS with a certificate made for
 * apk-downloads.example. The process-wide HttpsURLConnection socket factory is set to trust that
 * certificate for each test and restored afterwards. The tests check that only the exact allowed
 * URL form is fetched and that a hash mismatch leaves no file at dranerex-updates/update.apk in
 * the cache dir. They also check that a verified file is reused without a second request, that
 * leaving the foreground aborts a running download, and that install asks for permission before
 * starting the installer. Rejections arrive as the "CODE: message" strings Host.await returns.
 */
package com.dranerex.chat

import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.PromiseImpl
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update host is a local HTTPS server on 127.0.0.1:443, which the test hosts file names. */
@RunWith(RobolectricTestRunner::class)
class WebsiteUpdateTest {
    private val url = "https://apk-downloads.example/dranerex.apk"
    private val apkBytes = ByteArray(150_000) { (it * 13).toByte() }
    private val size = apkBytes.size.toDouble()
    /**
     * Lowercase hex, as ApkIntegrity produces; the size is a Double because that is how JS passes
     * numbers.
     */
    private val hash = MessageDigest.getInstance("SHA-256").digest(apkBytes).joinToString("") { "%02x".format(it) }
    private val server = MockWebServer()
    /**
     * Kept so tearDown can restore the default factory, which would otherwise keep trusting only
     * the test certificate in later tests.
     */
    private val defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val host = Host()
    /**
     * A getter, so each access builds the path from the current context's cache dir.
     */
    private val apk get() = File(host.context.cacheDir, "dranerex-updates/update.apk")

    @Before
    fun setUp() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("apk-downloads.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Port 443 because the allowed URL has no port, and spelling out :443 is itself refused
        // below.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        // Resumed because downloads are refused while paused, as the end of
        // downloadRefusesWhatItMustNot shows.
        host.context.onHostResume()
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
        host.modules.forEach { it.invalidate() }
        server.shutdown()
    }

    private fun download(sha: String = hash) = host.call { host.update.downloadApk(url, size, sha, it) }
    private fun serve(bytes: ByteArray = apkBytes) = server.enqueue(MockResponse().setBody(Buffer().write(bytes)))

    @Test
    fun downloadSavesTheVerifiedApkAndReusesIt() {
        serve()
        assertEquals("true", download())
        assertArrayEquals(apkBytes, apk.readBytes())
        // The last event JS hears is the progress event with fraction 1.0.
        assertEquals("DraneRexApkProgress {fraction=1.0}", host.events.last())
        assertEquals("true", download())
        // The second download resolves true from the file already verified, without fetching
        // again.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun downloadRefusesWhatItMustNot() {
        // Each URL differs from the allowed form in one way: scheme, host, explicit port, user
        // info, query, fragment or extension.
        for (untrusted in listOf(
            "http://apk-downloads.example/a.apk", "https://other.example/a.apk", "https://apk-downloads.example:443/a.apk",
            "https://u@apk-downloads.example/a.apk", "https://apk-downloads.example/a.apk?v=1",
            "https://apk-downloads.example/a.apk#x", "https://apk-downloads.example/a.zip",
        )) {
            // The URL is passed as the assertion message, so a failure names the URL that got
            // through.
            assertEquals(untrusted, "APK_DOWNLOAD: Untrusted APK URL", host.call { host.update.downloadApk(untrusted, size, hash, it) })
        }
        serve()
        // The body is right but the hash is not, so the download is rejected and no file is kept.
        assertEquals("APK_DOWNLOAD: APK size or SHA-256 mismatch", download("0".repeat(64)))
        assertFalse(apk.exists())
        // A body one byte longer than the declared size is rejected with its own message.
        serve(apkBytes + 1)
        assertEquals("APK_DOWNLOAD: APK size mismatch", download())
        // A redirect to another host ends as "Download failed" rather than being followed to that
        // host.
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "https://other.example/a.apk"))
        assertEquals("APK_DOWNLOAD: Download failed", download())
        // Three requests, one per served response, so none of the seven refused URLs reached the
        // server.
        assertEquals(3, server.requestCount)

        // Leaving the app aborts a running download; a second call meanwhile is refused.
        server.enqueue(MockResponse().setBody(Buffer().write(apkBytes)).throttleBody(1_000, 100, TimeUnit.MILLISECONDS))
        // A bare promise, not awaited yet, so the test can act while this download runs.
        val running = PromiseImpl()
        host.update.downloadApk(url, size, hash, running)
        assertEquals("BUSY: An update is already running", download())
        // Blocks until the download has reached the server, so the pause lands mid-transfer.
        server.takeRequest()
        host.context.onHostPause()
        // Only the code is checked, since the message for an aborted transfer is not fixed here.
        assertEquals("APK_DOWNLOAD", host.await(running).substringBefore(':'))
        // While paused, a new download is refused before it starts.
        assertEquals("APK_DOWNLOAD: Keep DraneRex in the foreground", download())
    }

    @Test
    fun installAsksForPermissionThenStartsTheInstaller() {
        serve()
        assertEquals("true", download())
        // The downloaded file is checked again, and the call resolves "permission" while installs
        // cannot be requested.
        assertEquals("permission", host.call { host.update.installApk(size, hash, it) })
        shadowOf(host.context.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("started", host.call { host.update.installApk(size, hash, it) })
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer receives a content URI, not a file path, and
        // FLAG_GRANT_READ_URI_PERMISSION lets it read that URI.
        assertEquals("content://com.dranerex.chat.dranerex.updates/dranerex_updates/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        // Even with permission granted, a hash that does not match the file is rejected with
        // APK_VERIFY.
        assertEquals("APK_VERIFY: APK size or SHA-256 mismatch", host.call { host.update.installApk(size, "0".repeat(64), it) })
    }

    @Test
    fun installPermissionOpensTheSettingOnlyInTheForeground() {
        // Resolves with null once the settings screen has been started.
        assertEquals("null", host.call { host.update.openInstallPermission(it) })
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.dranerex.chat", intent.dataString)
        host.context.onHostPause()
        // While paused, opening the setting is refused.
        assertEquals("APK_PERMISSION: Return to DraneRex before opening settings", host.call { host.update.openInstallPermission(it) })
    }
}
