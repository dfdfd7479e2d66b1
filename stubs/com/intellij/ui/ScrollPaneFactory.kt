// Stand-in for the IDE's scroll pane factory, system (OS) notifications and the licensing facade.
package com.intellij.ui

import java.awt.Component
import javax.swing.JScrollPane

object ScrollPaneFactory {
  @JvmStatic fun createScrollPane(view: Component?, withoutBorder: Boolean = false): JScrollPane =
    JScrollPane(view).also { if (withoutBorder) it.border = null }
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

  companion object {
    private val instance = LicensingFacade()
    @JvmStatic fun getInstance(): LicensingFacade? = instance
  }
}
