/*
 * Callbacks for server configs being added, updated or removed; each one does nothing by default,
 * so implementers override only what they need.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.listeners

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig

interface JupyterConnectionSettingsListener {
  fun connectionAdded(config: JupyterServerConfig) {}
  fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) {}
  fun connectionRemoved(config: JupyterServerConfig) {}
}
