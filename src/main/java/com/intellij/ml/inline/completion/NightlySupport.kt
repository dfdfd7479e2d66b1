package com.intellij.ml.inline.completion

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager

/**
 * Tells whether the running IDE is a nightly (snapshot) build, where features still in work are
 * switched on by default.
 */
object NightlySupport {
  val isNightly: Boolean
    get() = ApplicationInfo.getInstance().build.isSnapshot

  @JvmName("isNightlyBuild")
  fun isNightly(): Boolean = isNightly

  /**
   * False in unit tests, even on a snapshot build; the next function is true in unit tests on any
   * build.
   */
  fun isNightlyAndNotUnitTest(): Boolean = isNightly && !ApplicationManager.getApplication().isUnitTestMode

  fun isNightlyOrUnitTest(): Boolean = isNightly || ApplicationManager.getApplication().isUnitTestMode
}
