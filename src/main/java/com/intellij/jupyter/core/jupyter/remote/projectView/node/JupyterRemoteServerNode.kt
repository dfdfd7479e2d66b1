/*
 * Shows a remote Jupyter server as the root node of a project-view directory tree, with its
 * children, icon and text all driven by one reachability state. The state starts STOPPED.
 * Navigating the node calls checkAndConnect, which looks up connection settings for the path's
 * authority, switches to LOADING, connects in the background and maps the outcome through
 * updateConnectionStatus. Every real state change is logged, repaints the node and asks the async
 * children loader to reload this path, so getChildren is read again under the new state.
 */
package com.intellij.jupyter.core.jupyter.remote.projectView.node

import com.intellij.CommonBundle
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ViewSettings
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.ide.util.treeView.PresentableNodeDescriptor
import com.intellij.jupyter.core.jupyter.JupyterRemoteBundle
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRemoteNodeAsyncChildrenLoader
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.SimpleTextAttributes
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JupyterRemoteServerNode(
  project: Project,
  remotePath: JupyterRemotePath,
  settings: ViewSettings?
) : JupyterRemoteDirectoryNode(project, remotePath, settings) {
  private val connectMutex: Mutex = Mutex()

  override val isRootNode: Boolean
    get() = true

  enum class RemoteJupyterReachabilityStates {
    CONNECTED,
    CONNECTION_ERROR,
    LOADING,
    STOPPED
  }

  /**
   * The setter returns early on an unchanged value, so repeated assignments cause no duplicate
   * logging or reloads; the old and new values are logged before the field changes.
   */
  private var reachabilityState: RemoteJupyterReachabilityStates = RemoteJupyterReachabilityStates.STOPPED
    private set(value) {
      if (field == value) return
      JupyterConnectionsCollector.logRfsConnect(field, value)
      field = value
      update()
      // The reload is needed because getChildren depends on the state: going from STOPPED to
      // CONNECTED replaces the single not-loaded placeholder with the real directory listing from
      // the superclass.
      JupyterRemoteNodeAsyncChildrenLoader.getInstance(project).invalidateAndReloadPath(remotePath)
    }

  val isReachable: Boolean get() = reachabilityState == RemoteJupyterReachabilityStates.CONNECTED

  override fun update(presentation: PresentationData) {
    when (reachabilityState) {
      RemoteJupyterReachabilityStates.STOPPED -> updatePresentationForStopped(presentation)
      RemoteJupyterReachabilityStates.CONNECTED -> updatePresentationForConnected(presentation)
      RemoteJupyterReachabilityStates.CONNECTION_ERROR -> updatePresentationForUnreachableServer(presentation)
      RemoteJupyterReachabilityStates.LOADING -> updatePresentationForLoadingServer(presentation)
    }
  }

  /**
   * Only CONNECTED lists remote contents; STOPPED offers one placeholder child, while error and
   * loading show an empty list.
   */
  override fun getChildren(): List<AbstractTreeNode<*>> {
    return when (reachabilityState) {
      RemoteJupyterReachabilityStates.STOPPED -> listOf(JupyterRemoteNotLoadedNode.forServerNode(this))
      RemoteJupyterReachabilityStates.CONNECTED -> super.getChildren()
      RemoteJupyterReachabilityStates.CONNECTION_ERROR -> EMPTY_LIST
      RemoteJupyterReachabilityStates.LOADING -> EMPTY_LIST
    }
  }


  /**
   * Returning false keeps the node expandable in every state, even when its children list is
   * empty.
   */
  override fun isAlwaysLeaf(): Boolean {
    return false
  }

  /**
   * This works together with canNavigate below: while the node is not connected, navigation is
   * enabled and starts a connection; once connected, navigation turns off and a double-click
   * expands the node instead.
   */
  override fun expandOnDoubleClick(): Boolean {
    return reachabilityState == RemoteJupyterReachabilityStates.CONNECTED
  }

  override fun navigate(requestFocus: Boolean) {
    checkAndConnect()
  }

  override fun canNavigate(): Boolean {
    return reachabilityState != RemoteJupyterReachabilityStates.CONNECTED
  }

  // Connection attempts for this server are serialized by connectMutex
  internal fun checkAndConnect(): Job = launchBackground {
    connectMutex.withLock {
      // If no settings exist for the authority or no server matches them, the else branch sets
      // CONNECTION_ERROR without showing a notification.
      val connectionParams = JupyterConnectionSettingsManager.getInstance().getConnectionSettingsForAuthority(remotePath.authority)?.toConnectionParameters()
      val jupyterServer = connectionParams?.let { JupyterServers.getInstance().getServer(it) }
      if (jupyterServer != null) {
        // LOADING is set before the blocking connect call, so the animated loading icon is visible
        // while the call runs.
        reachabilityState = RemoteJupyterReachabilityStates.LOADING

        try {
          try {
            val connectionStatus = jupyterServer.client.connect(false)
            updateConnectionStatus(connectionStatus)
            // A Failed status returned normally has already become CONNECTION_ERROR above;
            // exceptions thrown by connect are handled separately in the catch block.
            if (connectionStatus is JupyterConnectionStatus.Failed) {
              JupyterNotification.notifyRfsError(
                project,
                JupyterRemoteBundle.message("Jupyter.remote.server.connection.error"),
                showSettings = true,
                connectionStatus.exception
              )
            }
          }
          catch (t: Throwable) {
            reachabilityState = RemoteJupyterReachabilityStates.CONNECTION_ERROR
            JupyterNotification.notifyRfsError(
              project,
              JupyterRemoteBundle.message("Jupyter.remote.server.connection.error"),
              showSettings = true,
              t
            )
          }
        }
        finally {
          // The repaint runs on every outcome, including one where the state ends up equal to its
          // previous value and the setter therefore skips its own update.
          update()
        }
      }
      else {
        reachabilityState = RemoteJupyterReachabilityStates.CONNECTION_ERROR
      }
    }
  }

  /**
   * Assigning through the setter means a status that maps to the current state has no side
   * effects; for example, NotStarted while already STOPPED does nothing.
   */
  internal fun updateConnectionStatus(connectionStatus: JupyterConnectionStatus) {
    when (connectionStatus) {
      is JupyterConnectionStatus.Failed -> reachabilityState = RemoteJupyterReachabilityStates.CONNECTION_ERROR
      JupyterConnectionStatus.NotStarted -> reachabilityState = RemoteJupyterReachabilityStates.STOPPED
      is JupyterConnectionStatus.Success -> reachabilityState = RemoteJupyterReachabilityStates.CONNECTED
    }
  }

  private fun updatePresentationForStopped(presentation: PresentationData) {
    presentation.addText(value, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    presentation.setIcon(JupyterCoreIcons.Server.Jupyter_stopped)
  }

  private fun updatePresentationForConnected(presentation: PresentationData) {
    // The connected form sets plain presentable text, while the other states build the label from
    // coloured fragments.
    presentation.presentableText = value
    presentation.setIcon(JupyterCoreIcons.Server.Jupyter_waiting)
  }

  private fun updatePresentationForUnreachableServer(presentation: PresentationData) {
    // An unreachable server shows its name in error colouring, followed by a gray explanatory
    // message.
    presentation.addText(value, SimpleTextAttributes.ERROR_ATTRIBUTES)
    presentation.addText(" ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
    presentation.addText(PresentableNodeDescriptor.ColoredFragment(
      JupyterRemoteBundle.message("Jupyter.remote.server.is.unreachable"), SimpleTextAttributes.GRAY_ATTRIBUTES)
    )

    presentation.setIcon(JupyterCoreIcons.Server.Jupyter_error)
  }

  private fun updatePresentationForLoadingServer(presentation: PresentationData) {
    presentation.addText(value, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    presentation.addText(" ", SimpleTextAttributes.REGULAR_ATTRIBUTES)
    presentation.addText(PresentableNodeDescriptor.ColoredFragment(CommonBundle.getLoadingTreeNodeText(), SimpleTextAttributes.GRAY_ATTRIBUTES))

    presentation.setIcon(AnimatedIcon.Default())
  }

  private companion object {
    /**
     * A single shared empty list is returned for the error and loading states.
     */
    val EMPTY_LIST: List<AbstractTreeNode<*>> = emptyList()
  }
}
