/*
 * Decides whether to show a notebook promotion for the AI plugin, and opens it, keeping all of its
 * state in application-level PropertiesComponent keys. checkIsPromotionEnabled runs these checks
 * in order: the plugin is already loaded, the IDE is DataSpell, the expired or clicked flags, a
 * first-show timestamp with a 14-day window, a registry override, a 20% installation bucket, and a
 * licence check cached in memory. openPromotionIfNecessary repeats that check, opens the AI hub
 * popup and stores the click flag, so later checks return false outside DataSpell.
 */
package com.intellij.llmInstaller.jupyter

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.PropertiesComponent
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.llmInstaller.ui.hub.AIHubPopupAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.PermanentInstallationID
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import kotlin.math.abs

object LLMJupyterPromotionUtils {
  private const val PROMOTE_JUPYTER_EXPIRED: String = "llm.jupyter.promotion.expired"
  private const val PROMOTE_JUPYTER_BUTTON_CLICKED = "llm.jupyter.promote.button.clicked"
  private const val AIA_PLUGIN_INSTALLED_FLAG: String = "llm.jupyter.promotion.aia.plugin.installed"
  private const val PROMOTE_JUPYTER_LLM_FIRST_SHOW_TIMESTAMP: String = "llm.jupyter.promote.first.show.timestamp"
  /**
   * 1000*60*60*24*14 = 1,209,600,000 ms, which still fits in an Int.
   */
  private const val PROMOTE_JUPYTER_TIME_DIFF: Int = 1000 * 60 * 60 * 24 * 14 // 14 days

  // 20% of users will see the promotion
  private const val USER_PERCENTAGE = 20

  /**
   * Returns true only when the plugin is installed and its enabled descriptor is loaded; a missing
   * enabled descriptor gives false.
   */
  private fun isAiaPluginAvailable(): Boolean {
    if (!PluginManager.isPluginInstalled(AiPluginCoreConstants.LLM_PLUGIN_ID)) {
      return false
    }

    return PluginManager.getInstance().findEnabledPlugin(AiPluginCoreConstants.LLM_PLUGIN_ID)?.let {
      PluginManagerCore.isLoaded(it)
    } ?: false
  }

  /**
   * Stays null until the background licence lookup finishes, and is held only in memory, so each
   * IDE session starts unknown.
   */
  private var isEnterpriseUser: Boolean? = null

  fun checkIsPromotionEnabled(event: AnActionEvent): Boolean {
    val appLevelPropertiesComponent = PropertiesComponent.getInstance()

    if (isAiaPluginAvailable()) {
      // Logs the install only when the user clicked the promotion before, and the flag keeps it to
      // a single log instead of one per update.
      if (!getAiaPluginInstalledFlag(appLevelPropertiesComponent) && getPromoteButtonClickedFlag(appLevelPropertiesComponent)) {
        appLevelPropertiesComponent.setValue(AIA_PLUGIN_INSTALLED_FLAG, true)
        LLMJupyterPromotionStatistics.logAiaPluginInstalled()
      }
      return false
    }

    // DataSpell always shows the promotion unless the plugin is present, skipping expiry, click
    // and sampling.
    if (PlatformUtils.isDataSpell()) {
      return true
    }

    if (getPromotionExpiredFlag(appLevelPropertiesComponent) || getPromoteButtonClickedFlag(appLevelPropertiesComponent)) {
      return false
    }

    val promoteTimestamp = getPromoteTimestamp(appLevelPropertiesComponent)
    val currentTimestamp = System.currentTimeMillis()
    // 0 means never shown, so the first call records now and goes on to the remaining checks.
    // Otherwise, first shown at T and checked at T+15 days gives 1,296,000,000 >= 1,209,600,000,
    // so the expired flag is set.
    if (promoteTimestamp == 0L) {
      LLMJupyterPromotionStatistics.logFirstShown()
      appLevelPropertiesComponent.setValue(PROMOTE_JUPYTER_LLM_FIRST_SHOW_TIMESTAMP, currentTimestamp.toString())
    } else {
      val isRuntimeDetectionValid = currentTimestamp - promoteTimestamp < PROMOTE_JUPYTER_TIME_DIFF

      if (!isRuntimeDetectionValid) {
        LLMJupyterPromotionStatistics.logExpiredWithoutClick()
        appLevelPropertiesComponent.setValue(PROMOTE_JUPYTER_EXPIRED, true)

        return false
      }
    }

    // This override skips sampling and the licence check, but only after the expiry and click
    // checks have passed.
    if (Registry.`is`("llm.jupyter.promotion.always.on")) return true

    if (!isUserInTargetPercentage()) {
      return false
    }

    // Until the lookup stores a result, each call hides the promotion; later calls use the cached
    // answer.
    if (isEnterpriseUser == null) {
      launchBackground {
        //check user license

        isEnterpriseUser = JupyterLLMPromotionLicenseUtils.isEnterpriseUser()
      }

      return false
    }

    return isEnterpriseUser == false
  }

  /**
   * A hash of -1234 gives abs 1234 and bucket 34, which is excluded; a hash of 517 gives bucket
   * 17, which is included.
   */
  private fun isUserInTargetPercentage(): Boolean {
    val userId = PermanentInstallationID.get()
    val userHash = userId.hashCode()
    val normalizedHash = abs(userHash) % 100
    return normalizedHash < USER_PERCENTAGE
  }

  private fun getPromotionExpiredFlag(appLevelPropertiesComponent: PropertiesComponent) =
    appLevelPropertiesComponent.getBoolean(PROMOTE_JUPYTER_EXPIRED, false)

  private fun getAiaPluginInstalledFlag(appLevelPropertiesComponent: PropertiesComponent) =
    appLevelPropertiesComponent.getBoolean(AIA_PLUGIN_INSTALLED_FLAG, false)

  private fun getPromoteTimestamp(appLevelPropertiesComponent: PropertiesComponent) =
    appLevelPropertiesComponent.getLong(PROMOTE_JUPYTER_LLM_FIRST_SHOW_TIMESTAMP, 0L)

  private fun getPromoteButtonClickedFlag(appLevelPropertiesComponent: PropertiesComponent) =
    appLevelPropertiesComponent.getBoolean(PROMOTE_JUPYTER_BUTTON_CLICKED, false)

  /**
   * Returns true only when the popup was opened, and the click is recorded after it.
   */
  fun openPromotionIfNecessary(event: AnActionEvent): Boolean {
    if (checkIsPromotionEnabled(event)) {
      LLMJupyterPromotionStatistics.logClicked()
      AIHubPopupAction().actionPerformed(event)
      PropertiesComponent.getInstance().setValue(PROMOTE_JUPYTER_BUTTON_CLICKED, true)
      return true
    }
    return false
  }
}
