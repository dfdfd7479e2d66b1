/*
 * Wraps a byte array so that equality and hashing compare its contents, which lets wrappers serve
 * as hash keys.
 */
package com.intellij.platform.split.connection.network.turn.data

class ByteWrapper(val bytes: ByteArray) {

  override fun equals(other: Any?): Boolean {
    return if (this === other) true else other is ByteWrapper && bytes.contentEquals(other.bytes)
  }

  override fun hashCode(): Int {
    // Agrees with equals, so equal contents give equal hashes; changing the array afterward
    // changes the hash.
    return bytes.contentHashCode()
  }
}
