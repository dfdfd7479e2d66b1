/*
 * Checks whether the client and backend sides of a split frontend hold different plugin sets and
 * offers to sync them. calculateSyncAdvice snapshots both sides and derives a PluginSyncAdvice,
 * which SyncPluginsViewModel turns into action/plugin pairs for a notification. The notification's
 * action hands the view model to runSyncAction. A sync task later goes through launchApplySync and
 * applySync, which runs runSyncTask under modal progress and then runSyncOnEdt. The checkLaunched
 * flag is the only mutable state, and it limits the automatic check to one run per service
 * instance.
 */
package com.intellij.platform.plugins.frontend.split

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.updateSettings.impl.InternalPluginResults
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.platform.ide.progress.withModalProgress
import com.intellij.platform.plugins.frontend.split.fus.PluginSyncUsageCollector
import com.intellij.platform.plugins.frontend.split.ui.SyncPluginsViewModel
import com.intellij.platform.plugins.shared.split.BackendPluginModelApi
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every coroutine this class launches runs in the injected coroutineScope, never in the caller's
 * scope.
 */
@Service
class PluginSyncManager(internal val coroutineScope: CoroutineScope) {

  companion object {
    @JvmStatic
    fun getInstance(): PluginSyncManager = service<PluginSyncManager>()

    /**
     * Both conditions must hold: the registry key must be on and this process must be the
     * controller; otherwise checkAndAdviseSync returns before any backend call.
     */
    fun isPluginSyncEnabled(): Boolean {
      return Registry.`is`("plugins.rd.plugin.sync.check") &&
             FrontendProcessInfo.isController()
    }

    /**
     * Calculates the advice for plugin synchronization between the client and backend.
     *
     * @param clientSnapshot The [PluginSetSnapshot] representing the set of plugins on the client side.
     * @param backendSnapshot The [PluginSetSnapshot] representing the set of plugins on the backend side.
     * @param isBackendInstallAllowed A flag indicating whether installation on the backend is allowed.
     * @param getClientLatestCompatibleUpdates Lookup function that returns the latest compatible updates for the
     * provided [com.intellij.openapi.extensions.PluginId] from the client side.
     * @param getBackendLatestCompatibleUpdates Lookup function that returns the latest compatible updates for the
     * provided [com.intellij.openapi.extensions.PluginId] from the backend side.
     *
     * @return A [PluginSyncAdvice] object containing the plugin synchronization advice.
     */
    @VisibleForTesting
    suspend fun calculateSyncAdviceImpl(
      clientSnapshot: PluginSetSnapshot,
      backendSnapshot: PluginSetSnapshot,
      isBackendInstallAllowed: Boolean,
      getClientLatestCompatibleUpdates: suspend (pluginIds: Set<PluginId>) -> InternalPluginResults,
      getBackendLatestCompatibleUpdates: suspend (pluginIds: Set<PluginId>) -> Map<String, PluginUpdateDTO>,
    ): PluginSyncAdvice {
      // The diff is built first, and both lookup functions are passed on unchanged, so
      // buildSyncAdvice decides which plugin ids, if any, get looked up.
      val diff = PluginSetDiff.buildDiff(clientSnapshot, backendSnapshot)
      // coroutineScope makes any child coroutines started by buildSyncAdvice finish before the
      // advice is returned, and a failure in one of them cancels the others.
      return coroutineScope {
        buildSyncAdvice(
          diff,
          isBackendInstallAllowed,
          backendSnapshot,
          clientSnapshot,
          getClientLatestCompatibleUpdates,
          getBackendLatestCompatibleUpdates,
        )
      }
    }
  }

  /**
   * Set atomically by launchCheck and never reset, so the automatic check runs at most once per
   * service instance, even when several projects open at the same time.
   */
  private val checkLaunched = AtomicBoolean(false)

  fun launchCheck(project: Project) {
    // Only the first caller flips false to true and launches the check; for example, a second
    // project opening afterwards gets no check.
    if (checkLaunched.compareAndSet(false, true)) {
      coroutineScope.launch {
        checkAndAdviseSync(project)
      }
    }
  }

  /**
   * Skips the checkLaunched guard so every user request runs, and passes explicit so an "all
   * synced" message can appear.
   */
  internal fun explicitLaunchCheck(project: Project) {
    coroutineScope.launch {
      checkAndAdviseSync(project, explicit = true)
    }
  }

  suspend fun checkAndAdviseSync(project: Project, explicit: Boolean = false) {
    if (!isPluginSyncEnabled()) {
      return
    }

    val syncAdvice = calculateSyncAdvice()
    val syncViewModel = SyncPluginsViewModel(syncAdvice)

    // The label shows the pair count, so three pairs produce a notification reporting three items
    // to sync.
    if (syncViewModel.getActionPluginPairs().isNotEmpty()) {
      PluginSyncUsageCollector.logPluginSyncAvailableNotificationShown()
      NotificationGroupManager.getInstance()
        .getNotificationGroup("Plugins Sync")
        .createNotification(
          ClientPluginsBundle.message("plugins.sync.available.label", syncViewModel.getActionPluginPairs().size),
          NotificationType.INFORMATION,
        )
        .setTitle(ClientPluginsBundle.message("plugins.sync.available.title"))
        .setDisplayId("sync.available")
        .addAction(NotificationAction.createSimpleExpiring(ClientPluginsBundle.message("show.plugin.sync.actions.action")) {
          // The click handler leaves the notification callback and runs the sync UI on the EDT
          // inside the service scope; the expiring action closes the notification once clicked.
          coroutineScope.launch(Dispatchers.EDT) {
            runSyncAction(syncViewModel, project)
          }
        })
        .notify(project)
    }
    else if (explicit) {
      // Only explicit checks report that nothing needs syncing; the automatic check stays silent.
      NotificationGroupManager.getInstance()
        .getNotificationGroup("Plugins Sync")
        .createNotification(
          ClientPluginsBundle.message("plugins.sync.all.synced.label"),
          NotificationType.INFORMATION,
        )
        .setTitle(ClientPluginsBundle.message("plugins.sync.all.synced.title"))
        .setDisplayId("nothing.to.sync")
        .notify(project)
    }
  }

  /**
   * The backend is queried for its installed plugins and its install permission, while the client
   * snapshot is built locally; the lookups are passed as function references and run only when
   * advice building asks for them.
   */
  private suspend fun calculateSyncAdvice(): PluginSyncAdvice {
    val backendSetSnapshot = queryBackendPlugins { it.getInstalledPlugins() }
    val backendApi = BackendPluginModelApi.getInstance()
    val backendInstallAllowed = backendApi.isInstallOnBackendAllowed()
    val clientSnapshot = ClientPluginSetSnapshot()

    return calculateSyncAdviceImpl(
      clientSnapshot,
      backendSetSnapshot,
      backendInstallAllowed,
      ::clientUpdatesLookup,
      ::backendUpdatesLookup,
    )
  }

  private suspend fun applySync(project: Project, syncTask: SyncTask) {
    // A task with nothing to install on either side returns early, so no start or completion usage
    // events are logged.
    if (syncTask.backendInstall.isEmpty() && syncTask.clientInstall.isEmpty()) {
      return
    }

    PluginSyncUsageCollector.logPluginSyncStarted(syncTask.clientInstall.size, syncTask.backendInstall.size)

    // If runSyncTask throws, the completion event and runSyncOnEdt below are both skipped.
    withModalProgress(project, ClientPluginsBundle.message("modal.progress.title.syncing.plugins")) {
      runSyncTask(syncTask)
    }

    PluginSyncUsageCollector.logPluginSyncCompleted()
    // The non-modal modality state means runSyncOnEdt runs on the EDT only once no modal dialog is
    // showing, which includes the progress dialog above.
    withContext(Dispatchers.EDT + ModalityState.nonModal().asContextElement()) {
      runSyncOnEdt(syncTask, project)
    }
  }

  /**
   * Non-suspending entry point that starts applySync in the service scope and returns right away.
   */
  internal fun launchApplySync(project: Project, task: SyncTask) {
    coroutineScope.launch {
      applySync(project, task)
    }
  }
}
