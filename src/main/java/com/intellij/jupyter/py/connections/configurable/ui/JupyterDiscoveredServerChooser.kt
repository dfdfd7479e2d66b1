package com.intellij.jupyter.py.connections.configurable.ui

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.io.File
import java.net.URI

/** Finds the Jupyter servers running on this machine and lets the user pick one. */
object JupyterDiscoveredServerChooser {
  /** A running server as its runtime file describes it. */
  data class DiscoveredServer(val uri: URI, val token: String?)

  /** The servers whose runtime files (jpserver-PID.json, nbserver-PID.json) name a live process. */
  fun discover(runtimeDir: File = runtimeDir()): List<DiscoveredServer> {
    /**
     * listFiles gives null when the folder is missing, which yields no servers. The pattern
     * matches names such as "jpserver-1234.json".
     */
    val files = runtimeDir.listFiles { f -> f.name.matches(Regex("(jp|nb)server-\\d+\\.json")) } ?: return emptyList()
    /**
     * Sorted by name, so the list comes in a stable order.
     */
    return files.sortedBy { it.name }.mapNotNull { file ->
      val json = runCatching { ObjectMapper().readTree(file) }.getOrNull() ?: return@mapNotNull null
      val pid = json.path("pid").asLong(-1)
      val url = json.path("url").asText("")
      // A URL is required. Without a pid above zero the file is kept unchecked; otherwise the
      // process must be alive.
      if (url.isEmpty() || (pid > 0 && !ProcessHandle.of(pid).map { it.isAlive }.orElse(false))) return@mapNotNull null
      // An empty token is stored as null.
      DiscoveredServer(URI(url), json.path("token").asText("").ifEmpty { null })
    }
  }

  fun discoverAndChoose(project: Project, parentDisposable: Disposable): DiscoveredServer? {
    val servers = discover()
    if (servers.isEmpty()) {
      Messages.showInfoMessage(project, "No running Jupyter server was found on this machine", "Discover Local Servers")
      return null
    }
    // A single server is returned without asking the user.
    if (servers.size == 1) return servers.single()
    val index = Messages.showDialog("Choose a running Jupyter server", "Discover Local Servers",
                                    servers.map { it.uri.toString() }.toTypedArray(), 0, null)
    // A closed dialog gives -1, which getOrNull turns into null.
    return servers.getOrNull(index)
  }

  /** Jupyter's runtime folder: JUPYTER_RUNTIME_DIR, else the data folder's runtime. */
  private fun runtimeDir(): File =
    System.getenv("JUPYTER_RUNTIME_DIR")?.let { File(it) }
    ?: File(System.getenv("JUPYTER_DATA_DIR") ?: (System.getenv("XDG_DATA_HOME") ?: "${System.getProperty("user.home")}/.local/share") + "/jupyter", "runtime")
}
