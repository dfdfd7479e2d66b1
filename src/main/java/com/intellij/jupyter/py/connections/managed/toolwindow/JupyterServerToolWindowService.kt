/*
 * Keeps one tool window tab per managed Jupyter server, each holding a
 * JupyterManagedServerInfoComponent. setupTabInToolbar reuses the tab for the given runtime info
 * or creates one, attaches the server process handler and a close listener, then shows a starting
 * notification. A listener on the project bus removes every tab whose config id matches a removed
 * connection.
 */
package com.intellij.jupyter.py.connections.managed.toolwindow

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterManagedServerProcessHandler
import com.intellij.jupyter.core.jupyter.connections.managed.JupyterRuntimeManagedServerInfo
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.server.ui.attachJupyterServerContentCloseListener
import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Service.Level.PROJECT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory

@Service(PROJECT)
class JupyterServerToolWindowService(val project: Project): Disposable {

  init {
    // Connecting with this service as parent ends the subscription when the service is disposed.
    project.messageBus.connect(this).subscribe(
      JupyterConnectionSettingsManager.JUPYTER_CONFIGS_TOPIC,
      object : JupyterConnectionSettingsListener {
        override fun connectionRemoved(config: JupyterServerConfig) {
          val toolWindow = getOrCreateJupyterToolWindow(project)
          val contentManager = toolWindow.contentManager
          // Tabs holding other components yield a null config id and never match. Passing true to
          // removeContent also disposes each removed tab.
          contentManager.contents.filter { getManagedComponent(it)?.runConfig?.configId == config.id }.forEach {
            contentManager.removeContent(it, true)
          }
        }
      },
    )
  }

  override fun dispose() {

  }

  fun getServerInfoTab(config: JupyterRuntimeManagedServerInfo): Content? {
    val toolWindow = getOrCreateJupyterToolWindow(project)
    val contentManager = toolWindow.contentManager
    // Compares the whole runtime info object with ==, not only its config id.
    return contentManager.contents.firstOrNull { getManagedComponent(it)?.runConfig == config }
  }

  fun createServerInfoTab(config: JupyterRuntimeManagedServerInfo): Content? {
    val toolWindow = getOrCreateJupyterToolWindow(project)
    val contentManager = toolWindow.contentManager
    val managedServerInfoComponent = JupyterManagedServerInfoComponent(project, config)
    val contentFactory = ContentFactory.getInstance()
    // Registering the component under the content ties its lifetime to the tab, so closing or
    // removing the tab disposes the component too.
    val serverInfoContent = contentFactory.createContent(managedServerInfoComponent, config.displayName, true).apply {
      isCloseable = true
      Disposer.register(this, managedServerInfoComponent)
    }
    // Index 0 puts the newest server tab first.
    contentManager.addContent(serverInfoContent, 0)
    return serverInfoContent
  }

  fun setupTabInToolbar(handler: JupyterManagedServerProcessHandler, config: JupyterRuntimeManagedServerInfo) {
    // Reusing an existing tab keeps repeated starts of the same server from stacking duplicate
    // tabs.
    val content = getServerInfoTab(config) ?: createServerInfoTab(config)
    content?.let {
      getManagedComponent(it)?.attachProcess(handler)
      attachJupyterServerContentCloseListener(
        content = it,
        project = project,
        sessionName = config.displayName,
        handler = handler as KillableProcessHandler,
      )
    }
    // The notification fires on every call, whether the tab was reused or newly created.
    notifyServerStarting()
  }

  private fun notifyServerStarting() {
    val notification = JupyterNotification.JUPYTER_NOTIFICATION_GROUP.createNotification(
      JupyterBundle.message("jupyter.server.starting.notification"),
      NotificationType.INFORMATION,
    )
    notification.notify(project)
  }

  private fun getManagedComponent(managedComponent: Content): JupyterManagedServerInfoComponent? {
    // The as? cast yields null for tabs holding any other component, and callers treat that as no
    // match.
    return managedComponent.component as? JupyterManagedServerInfoComponent
  }
}
