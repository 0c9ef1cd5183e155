package com.dranerex.chat

import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest

/** The size and SHA-256 that JS sends for an update APK, and the check of a file against them. */
object ApkIntegrity {
  private val sha256 = Regex("[0-9a-fA-F]{64}")

  /** JS numbers are doubles, so only a whole positive size becomes the expected byte count. */
  fun expected(size: Double, hash: String): Long {
    require(size > 0 && size <= Long.MAX_VALUE && size == Math.floor(size)) { "Invalid APK size" }
    require(sha256.matches(hash)) { "Invalid APK SHA-256" }
    return size.toLong()
  }

  /** The file is hashed as a stream, since an APK is tens of MB. */
  fun verified(file: File, expected: Long, hash: String): Boolean {
    if (!file.isFile || file.length() != expected) return false
    val digest = MessageDigest.getInstance("SHA-256")
    DigestInputStream(file.inputStream(), digest).use { input ->
      val buffer = ByteArray(65536)
      while (input.read(buffer) >= 0) Unit
    }
    return digest.digest().joinToString("") { "%02x".format(it) }.equals(hash, ignoreCase = true)
  }
}
