/*
 * Narrows connection settings events to configured servers: each callback is forwarded to
 * remoteChanged, with null for a side that is absent or is not a configured config.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.listeners

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig

/** Hears the changes of the configured (remote) servers: each added, updated or removed one as its old and new config. */
interface JupyterRemoteServersSettingsListener : JupyterConnectionSettingsListener {
  fun remoteChanged(old: JupyterConfiguredServerConfig?, config: JupyterConfiguredServerConfig?)

  override fun connectionAdded(config: JupyterServerConfig) {
    if (config is JupyterConfiguredServerConfig) remoteChanged(null, config)
  }

  override fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {
    if (old is JupyterConfiguredServerConfig || new is JupyterConfiguredServerConfig) {
      // An update that turns a managed config into a configured one, or back, arrives as an add
      // (null, new) or a removal (old, null).
      remoteChanged(old as? JupyterConfiguredServerConfig, new as? JupyterConfiguredServerConfig)
    }
  }

  override fun connectionRemoved(config: JupyterServerConfig) {
    if (config is JupyterConfiguredServerConfig) remoteChanged(config, null)
  }
}
