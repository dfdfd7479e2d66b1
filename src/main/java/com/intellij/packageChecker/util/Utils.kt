/*
 * Helpers for gzip compression and a shared JSON mapper.
 */
package com.intellij.packageChecker.util

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

object GzipUtils {
  /**
   * Closing the gzip stream through use writes its trailer before the bytes are taken; empty input
   * still gives a complete gzip stream.
   */
  fun compressToGzip(data: ByteArray): ByteArray =
    ByteArrayOutputStream().also { bytes -> GZIPOutputStream(bytes).use { it.write(data) } }.toByteArray()
}

object SerializationUtils {
  /** Reads Kotlin classes and skips fields that a newer server adds. */
  val om: ObjectMapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
}
