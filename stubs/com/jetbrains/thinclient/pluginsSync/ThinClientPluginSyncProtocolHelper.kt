// Stand-in for the thin client's plug-in sync calls to the backend.
package com.jetbrains.thinclient.pluginsSync

import com.intellij.platform.plugins.shared.split.BackendPluginModelApi

object ThinClientPluginSyncProtocolHelper {
  @JvmStatic fun requestBackendRestart(protocol: BackendPluginModelApi, force: Boolean) = protocol.restart()
}
