package com.intellij.platform.plugins.frontend.split

/**
 * A plugin loaded on one side only: [client] or [backend] is null on the side that lacks it.
 */
class PluginStateDiff(val pluginId: String, val name: String, val client: PluginHeader?, val backend: PluginHeader?) {
  val isMissingOnClient: Boolean get() = client == null
  val isMissingOnBackend: Boolean get() = backend == null
}

/**
 * The plugins that the client and the backend do not share. Bundled plugins come with each side's own product and are
 * left out; a UI-only plugin of the client needs no backend counterpart.
 */
class PluginSetDiff(val diffs: List<PluginStateDiff>) {
  companion object {
    fun buildDiff(clientSnapshot: PluginSetSnapshot, backendSnapshot: PluginSetSnapshot): PluginSetDiff {
      val client = loaded(clientSnapshot)
      val backend = loaded(backendSnapshot)
      // Plugins are matched by id only, so a plugin on both sides counts as shared whatever its
      // version.
      val missingOnBackend = client.filterKeys { it !in backend }.values
        .filter { !clientSnapshot.isUIOnlyPlugin(it) }
        .map { PluginStateDiff(it.pluginId, it.name, it, null) }
      val missingOnClient = backend.filterKeys { it !in client }.values
        .map { PluginStateDiff(it.pluginId, it.name, null, it) }
      // Diffs missing on the client come first.
      return PluginSetDiff(missingOnClient + missingOnBackend)
    }

    /**
     * Bundled and unloaded plugins are dropped before matching; of two headers with one id,
     * associateBy keeps the last.
     */
    private fun loaded(snapshot: PluginSetSnapshot): Map<String, PluginHeader> =
      snapshot.getPlugins().filter { !snapshot.isBundled(it) && snapshot.isLoaded(it) }.associateBy { it.pluginId }
  }
}
