// Stand-in for the IDE's scroll pane factory, system (OS) notifications and the licensing facade.
package com.intellij.ui

import java.awt.Component
import javax.swing.JScrollPane

object ScrollPaneFactory {
  @JvmStatic fun createScrollPane(view: Component?, withoutBorder: Boolean = false): JScrollPane =
    com.intellij.ui.components.JBScrollPane(view).also { if (withoutBorder) it.border = null }
}

/** OS notifications: printed. */
class SystemNotifications {
  fun notify(notificationName: String, title: String, text: String) = println("[system notification] $notificationName: $title: $text")

  companion object {
    private val instance = SystemNotifications()
    @JvmStatic fun getInstance(): SystemNotifications = instance
  }
}

/** The licences the IDE holds: none here. A test may give a product a confirmation stamp. */
class LicensingFacade {
  val confirmationStamps: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

  fun getConfirmationStamp(productCode: String): String? = confirmationStamps[productCode]

  /** A licence of one product. */
  class ProductLicense(val isPersonal: Boolean)

  /** The licences by product code: none, unless a test adds one. */
  val productLicenses: MutableMap<String, ProductLicense> = java.util.concurrent.ConcurrentHashMap()
  val platformProductCode: String = "IU"
  var isEvaluationLicense: Boolean = false
  var metadata: String? = null
  @Suppress("PropertyName") var ai_enabled: Boolean = false
  var expirationDate: java.util.Date? = null

  fun getLicenseExpirationDate(): java.util.Date? = expirationDate
  /**
   * Always false here; the IDE's facade checks the licence against releaseDate.
   */
  fun isPerpetualForProduct(releaseDate: java.util.Date): Boolean = false

  companion object {
    private val instance = LicensingFacade()
    @JvmStatic fun getInstance(): LicensingFacade? = instance
  }
}
