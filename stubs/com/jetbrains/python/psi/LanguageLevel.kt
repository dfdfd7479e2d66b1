// Stand-in for the Python plug-in's language levels (Python versions).
package com.jetbrains.python.psi

enum class LanguageLevel(val major: Int, val minor: Int) {
  /**
   * Only these levels exist here, while the plug-in has one per release, so in this stub "3.7"
   * falls to PYTHON27.
   */
  PYTHON27(2, 7), PYTHON38(3, 8), PYTHON39(3, 9), PYTHON310(3, 10), PYTHON311(3, 11), PYTHON312(3, 12), PYTHON313(3, 13);

  fun isAtLeast(other: LanguageLevel): Boolean = compareValues(major * 100 + minor, other.major * 100 + other.minor) >= 0

  fun toPythonVersion(): String = "$major.$minor"

  companion object {
    /** The level of a version such as "3.11.6"; the newest level for a newer version, the oldest for an older or unknown one. */
    @JvmStatic fun fromPythonVersion(version: String?): LanguageLevel {
      val (major, minor) = version?.let { Regex("""(\d+)\.(\d+)""").find(it) }?.destructured?.let { (a, b) -> a.toInt() to b.toInt() } ?: return PYTHON27
      return entries.lastOrNull { it.major * 100 + it.minor <= major * 100 + minor } ?: PYTHON27
    }
  }
}
