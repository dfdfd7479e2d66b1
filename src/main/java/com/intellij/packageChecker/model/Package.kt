package com.intellij.packageChecker.model

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.security.MessageDigest

internal val logger: Logger = Logger.getInstance("#com.intellij.packageChecker")

/** The package ecosystems the checker knows; the names are those the vulnerability database uses. */
enum class PackageType { maven, npm, pypi, php, go }

/**
 * A version as a build file writes it. Versions compare part by part: numbers as numbers, words as text,
 * a number above a word, and a word below a missing part, so 1.10 > 1.9, 1.0 == 1.0.0 and 1.0-beta < 1.0 < 1.0.1.
 */
class PackageVersion(val value: String) : Comparable<PackageVersion> {
  /** Without a leading "v" and without build metadata after "+". */
  val normalized: String = value.trim().removePrefix("v").removePrefix("V").substringBefore('+')

  /**
   * Splits into runs of digits and runs of letters; dots, dashes and other signs only separate.
   * For example, "1.0-beta2" gives [1, 0, "beta", 2]. Numbers are BigInteger, so long parts don't
   * overflow.
   */
  private val parts: List<Any> = Regex("\\d+|[a-zA-Z]+").findAll(normalized).map { part ->
    part.value.toBigIntegerOrNull() ?: part.value.lowercase()
  }.toList()

  override fun compareTo(other: PackageVersion): Int {
    // The shorter version is padded with missing parts, so 1.0 against 1.0.0 compares a missing
    // part with 0.
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val result = comparePart(parts.getOrNull(i), other.parts.getOrNull(i))
      if (result != 0) return result
    }
    return 0
  }

  private fun comparePart(a: Any?, b: Any?): Int = when {
    a is java.math.BigInteger && b is java.math.BigInteger -> a.compareTo(b)
    a is String && b is String -> a.compareTo(b)
    // A missing part ranks above a word, equal to zero and below any other number. So 1.0 >
    // 1.0-beta, 1.0 == 1.0.0 and 1.0 < 1.0.1.
    a == null -> if (b is String) 1 else if (b == java.math.BigInteger.ZERO) 0 else -1
    b == null -> -comparePart(b, a)
    // A number ranks above a word, so 1.0.1 > 1.0.beta.
    a is java.math.BigInteger -> 1
    else -> -1
  }

  /**
   * Equal by normalized text, so v1.0 equals 1.0. Yet 1.0 and 1.0.0 compare as 0 without being
   * equal.
   */
  override fun equals(other: Any?): Boolean = other is PackageVersion && other.normalized == normalized
  override fun hashCode(): Int = normalized.hashCode()
  override fun toString(): String = value
}

/**
 * One version of one package of an ecosystem. [namespace] is the group of Maven coordinates; other
 * ecosystems keep the whole name in [name].
 */
class Package private constructor(val type: PackageType, val namespace: String?, val name: String, val version: PackageVersion) {
  /** As the build system writes the package: group:artifact:version, or name:version. */
  val coordinates: String get() = listOfNotNull(namespace, name, version.value).joinToString(":")

  /** The package without its version, as the ignore lists keep it. */
  val searchCoordinates: String get() = "${type.name}:" + listOfNotNull(namespace, name).joinToString(":").lowercase()

  /** What the database is asked for: a SHA-256 of [searchCoordinates], so no package name leaves the machine. */
  val searchKey: String get() = searchKeyOf(searchCoordinates)

  /** The same package, whatever its version. */
  fun matches(other: Package): Boolean = searchCoordinates == other.searchCoordinates

  override fun equals(other: Any?): Boolean =
    other is Package && other.type == type && other.namespace == namespace && other.name == name && other.version == version

  override fun hashCode(): Int = listOf(type, namespace, name, version).hashCode()
  override fun toString(): String = "${type.name}:$coordinates"

  companion object {
    fun create(project: Project?, type: PackageType, group: String? = null, name: String, version: String): Package =
      Package(type, group?.takeIf { it.isNotBlank() }, name, PackageVersion(version))

    fun searchKeyOf(searchCoordinates: String): String =
      MessageDigest.getInstance("SHA-256").digest(searchCoordinates.toByteArray()).joinToString("") { "%02x".format(it) }
  }
}

/** The package as the user reads it: group:artifact or the name, without the version. */
fun Package.simplifiedCoordinates(): String = listOfNotNull(namespace, name).joinToString(":")
