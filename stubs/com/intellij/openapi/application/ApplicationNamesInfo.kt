// Stand-in for the IDE's product names.
package com.intellij.openapi.application

class ApplicationNamesInfo private constructor() {
  fun getProductName(): String = System.getProperty("idea.product.name") ?: "IDE"
  /**
   * Same as the short name here, unlike the IDE.
   */
  val fullProductName: String get() = getProductName()

  companion object {
    private val instance = ApplicationNamesInfo()
    @JvmStatic fun getInstance(): ApplicationNamesInfo = instance
  }
}
