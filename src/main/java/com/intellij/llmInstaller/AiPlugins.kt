package com.intellij.llmInstaller

import com.intellij.ide.plugins.DynamicPluginEnabler
import com.intellij.ide.plugins.DynamicPlugins
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.plugins.marketplace.MarketplaceRequests
import com.intellij.llmInstaller.api.AiPluginCoreConstants
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.ui.JBAccountInfoService
import com.intellij.ui.LicensingFacade
import com.intellij.util.PlatformUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * What the installation of the AI plug-in tells the UI that started it.
 */
interface AiPluginInstallationListener {
  fun onInstallStarted()
  fun onInstallSuccess(restartNeeded: Boolean)
  fun onInstallError(isLoadingStage: Boolean, isShowError: Boolean, e: Exception?)
  fun onPluginNotFound()
}

/** Whether the licence allows AI features; null while nothing is known. */
data class AiLicenseState(val aiAvailable: Boolean)

/**
 * The AI licence state as the licensing facade gives it: unknown without a licence.
 */
val aILicenseState: StateFlow<AiLicenseState?> by lazy {
  val facade = LicensingFacade.getInstance()
  /**
   * Null when no licensing facade exists; without licence metadata, AI counts as available. The
   * value is read once, on first access.
   */
  MutableStateFlow(facade?.let { AiLicenseState(aiAvailable = it.metadata == null || it.ai_enabled) })
}

private fun aiPluginDescriptor() = PluginManagerCore.plugins.firstOrNull { it.pluginId == AiPluginCoreConstants.LLM_PLUGIN_ID }

/**
 * False when the plug-in is not installed: missing does not count as disabled.
 */
fun isLLMPluginDisabled(): Boolean = aiPluginDescriptor()?.isEnabled == false

/**
 * Enables the installed AI plug-in; false when it is not there or needs a restart to load.
 */
fun enableLLMPlugin(): Boolean {
  val descriptor = aiPluginDescriptor() ?: return false
  // A plug-in that cannot load dynamically is only marked enabled and loads after a restart, so
  // this returns false.
  if (!DynamicPlugins.allowLoadUnloadWithoutRestart(descriptor)) {
    descriptor.isEnabled = true
    return false
  }
  DynamicPluginEnabler.enable(listOf(descriptor))
  return true
}

/**
 * True when the plug-in is not installed.
 */
fun canLoadUnloadWithoutRestart(): Boolean = aiPluginDescriptor()?.let { DynamicPlugins.allowLoadUnloadWithoutRestart(it) } ?: true

fun isAndroidStudio(): Boolean = PlatformUtils.getPlatformPrefix() == "AndroidStudio"

/** The signed-in account's name, empty when no one is signed in. */
fun getJBADisplayName(): String = JBAccountInfoService.getInstance()?.userData?.presentableName.orEmpty()

/**
 * Downloads the AI plug-in from the marketplace and installs it, telling [listener] each stage.
 */
fun installAiPlugin(indicator: ProgressIndicator, listener: AiPluginInstallationListener) {
  listener.onInstallStarted()
  val archive = try {
    // A failed download is reported as a loading-stage error; a failed install below is not.
    MarketplaceRequests.getInstance().download(AiPluginCoreConstants.LLM_PLUGIN_ID, indicator)
  }
  catch (e: Exception) {
    listener.onInstallError(isLoadingStage = true, isShowError = true, e = e)
    return
  }
  // A null archive means the marketplace has no such plug-in.
  if (archive == null) {
    listener.onPluginNotFound()
    return
  }
  val descriptor = try {
    PluginInstaller.installAndLoadDynamicPlugin(archive)
  }
  catch (e: Exception) {
    listener.onInstallError(isLoadingStage = false, isShowError = true, e = e)
    return
  }
  // A plug-in that cannot load dynamically needs a restart to run.
  listener.onInstallSuccess(restartNeeded = !DynamicPlugins.allowLoadUnloadWithoutRestart(descriptor))
}
