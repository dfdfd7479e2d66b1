package org.jetbrains.completion.full.line.local.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Checks a file that the plug-in runs against the signature shipped beside it: the file's SHA-256 digest in hex.
 */
@Service
class SignManager {
  /** Throws a [SecurityException] when [file] does not match [signFile]. */
  fun verify(file: Path, signFile: Path) {
    // Lowercase hex, two digits per byte, so the 32-byte SHA-256 digest becomes a 64-character
    // string.
    val digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }
    // Whitespace around the signature, such as a trailing newline, is ignored, and so is letter
    // case.
    if (!Files.readString(signFile).trim().equals(digest, ignoreCase = true)) throw SecurityException("$file does not match its signature")
  }

  companion object {
    fun getInstance(): SignManager = service()
  }
}
