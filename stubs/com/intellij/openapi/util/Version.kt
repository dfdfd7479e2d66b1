// Stand-in for the IDE's version numbers (major.minor.bugfix).
package com.intellij.openapi.util

class Version(@JvmField val major: Int, @JvmField val minor: Int, @JvmField val bugfix: Int) {
  fun isOrGreaterThan(major: Int): Boolean = this.major >= major

  fun lessThan(major: Int): Boolean = this.major < major

  /** The version without trailing zero parts: "6.5" for 6.5.0. */
  fun toCompactString(): String = when {
    bugfix != 0 -> "$major.$minor.$bugfix"
    minor != 0 -> "$major.$minor"
    else -> "$major"
  }

  companion object {
    /** The leading numbers of a version text such as "6.5.4" or "7.0.0rc1"; null when it starts with none. */
    @JvmStatic fun parseVersion(text: String): Version? {
      val parts = Regex("""^(\d+)(?:\.(\d+))?(?:\.(\d+))?""").find(text.trim())?.groupValues ?: return null
      return Version(parts[1].toInt(), parts[2].toIntOrNull() ?: 0, parts[3].toIntOrNull() ?: 0)
    }
  }
}
