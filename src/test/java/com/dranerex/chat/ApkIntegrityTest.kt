/*
 * Checks ApkIntegrity's two gates: expected accepts only whole positive sizes and exactly 64 hex
 * digits, and verified accepts a file only when its length and SHA-256 both match.
 */
package com.dranerex.chat

import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ApkIntegrityTest {
    private val hash = "ab".repeat(32)

    @Test
    fun expectedTakesOnlyWholePositiveSizesAndHexSha256() {
        // The uppercase hash passes, so the hex check ignores case, and 4096.0 comes back as
        // 4096L.
        assertEquals(4096L, ApkIntegrity.expected(4096.0, hash.uppercase()))
        for (size in listOf(0.0, -1.0, 1.5, Double.NaN, Double.POSITIVE_INFINITY)) {
            assertThrows(IllegalArgumentException::class.java) { ApkIntegrity.expected(size, hash) }
        }
        for (bad in listOf("", "ab".repeat(31), "zz".repeat(32), "ab".repeat(33))) {
            assertThrows(IllegalArgumentException::class.java) { ApkIntegrity.expected(10.0, bad) }
        }
    }

    @Test
    fun verifiedNeedsTheExactLengthAndSha256() {
        val bytes = ByteArray(200_000) { (it * 31).toByte() }
        val file = File.createTempFile("update", ".apk").apply { writeBytes(bytes); deleteOnExit() }
        // Uppercase hex here, while verified builds lowercase, so this assertion exercises its
        // case-insensitive compare.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
        assertTrue(ApkIntegrity.verified(file, bytes.size.toLong(), sha))
        // One byte over the real length fails on the length check before any hashing.
        assertFalse(ApkIntegrity.verified(file, bytes.size + 1L, sha))
        assertFalse(ApkIntegrity.verified(file, bytes.size.toLong(), hash))
        // A missing file fails the isFile check and returns false instead of throwing on open.
        assertFalse(ApkIntegrity.verified(File(file.path + ".missing"), bytes.size.toLong(), sha))
    }
}
