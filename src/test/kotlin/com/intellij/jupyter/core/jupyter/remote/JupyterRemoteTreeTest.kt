/*
 * Tests the remote project tree against a live Jupyter server. connect() skips the test when no
 * server URL is set, records a licence confirmation stamp and registers a configured server. put()
 * creates files through the contents REST API. After each test, unpaid() removes every configured
 * server and clears the stamps. Notifications are checked by noting the size of
 * Notifications.Bus.shown before an action and searching only the entries added after it.
 */
package com.intellij.jupyter.core.jupyter.remote

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.remote.projectView.JupyterRemoteNodeAsyncChildrenLoader
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteNotLoadedNode
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.notification.Notifications
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.LicensingFacade
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The remote file tree on the real Jupyter server that .ci/run starts (system property jupyter.managed.server.url), with a paid licence. */
class JupyterRemoteTreeTest {
  @TempDir
  lateinit var dir: File

  /**
   * Empty when the system property is unset, which connect() turns into a skipped test.
   */
  private val url = System.getProperty("jupyter.managed.server.url").orEmpty()
  private val manager = JupyterConnectionSettingsManager.getInstance()

  /**
   * The assumption checks url, not the uri argument, so a rewritten uri is still skipped when no
   * server is configured.
   */
  private fun connect(uri: String = url): JupyterConfiguredServerConfig {
    assumeTrue(url.isNotEmpty(), "no Jupyter server")
    LicensingFacade.getInstance()!!.confirmationStamps["PJUPYTER"] = "test"
    return JupyterConfiguredServerConfig.new("remote", URI(uri)).also { manager.addOrUpdateConfig(it) }
  }

  private fun put(name: String, model: String) {
    // The server URL's query string is appended to the contents path so the request carries the
    // same parameters as the URL.
    val request = HttpRequest.newBuilder(URI(url).resolve("api/contents/$name?" + URI(url).query)).PUT(HttpRequest.BodyPublishers.ofString(model)).build()
    // Only 201 (created) is accepted, so a name that already exists on the server fails the test.
    assertEquals(201, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode())
  }

  @AfterEach
  fun unpaid() {
    // Removes every JupyterConfiguredServerConfig, including the wrong-token one, so no test's
    // server stays registered for the next.
    manager.getAll().filterIsInstance<JupyterConfiguredServerConfig>().forEach { manager.removeConfig(Project(dir.path), it) }
    LicensingFacade.getInstance()!!.confirmationStamps.clear()
  }

  @Test
  fun `selected files and folders are deleted on the server from the tree, a file inside a selected folder with it`() = runBlocking<Unit> {
    val root = JupyterRemotePath(connect().authority!!, "")
    val folder = "tree-${System.nanoTime()}"
    // A folder, a file inside it, and a sibling file whose name starts with the folder's name.
    put(folder, """{"type": "directory"}""")
    put("$folder/inner.txt", """{"type": "file", "format": "text", "content": "x"}""")
    put("$folder.txt", """{"type": "file", "format": "text", "content": "x"}""")

    // Paths are given as authority followed by the server path; both the folder and the file
    // inside it are selected together.
    host.remote(Project(dir.path), listOf("delete", "${root.authority}/$folder", "${root.authority}/$folder/inner.txt", "${root.authority}/$folder.txt"))

    val api = root.getFileContentsApi()!!
    // Only the folder and the sibling are looked up; the inner file has no path left once its
    // folder is gone.
    assertNull(api.getFileNode(root.resolve(folder), includeContent = false))
    assertNull(api.getFileNode(root.resolve("$folder.txt"), includeContent = false))
  }

  @Test
  fun `a server that refuses the connection or is not configured shows no files, a stopped one shows the connect placeholder`() = runBlocking<Unit> {
    val project = Project(dir.path)
    // The regex swaps the token value for "wrong"; if the URL has no token=, the string is
    // unchanged.
    val wrongToken = connect(url.replace(Regex("token=\\w+"), "token=wrong"))
    val refused = JupyterRemoteServerNode(project, JupyterRemotePath(wrongToken.authority!!, ""), null)
    // Before any connection attempt the server node shows a single not-loaded placeholder child.
    assertTrue(refused.getChildren().single() is JupyterRemoteNotLoadedNode)
    val shown = Notifications.Bus.shown.size
    // join() waits for the connection attempt to finish before its outcome is read.
    refused.checkAndConnect().join()
    assertEquals(false, refused.isReachable)
    // Once the server has refused, the placeholder is gone and no children are listed.
    assertEquals(emptyList(), refused.getChildren())
    assertTrue(Notifications.Bus.shown.drop(shown).any { it.content == "Cannot connect to the Jupyter server" })

    // No config is registered for this authority.
    val unknown = JupyterRemoteServerNode(project, JupyterRemotePath("localhost:1", ""), null)
    unknown.checkAndConnect().join()
    assertEquals(emptyList(), unknown.getChildren())
    // The unconfigured server still yields no children, yet its node stays navigable.
    assertTrue(unknown.canNavigate())
  }

  @Test
  fun `reloading a node lists what the server got since and then says all files are up to date`() = runBlocking<Unit> {
    val project = Project(dir.path)
    val server = JupyterRemoteServerNode(project, JupyterRemotePath(connect().authority!!, ""), null)
    server.checkAndConnect().join()
    val loader = JupyterRemoteNodeAsyncChildrenLoader.getInstance(project)
    val name = "reload-${System.nanoTime()}.txt"
    // The file is created only after this first listing, so the listing cannot contain it.
    assertNull(loader.loadChildren(server).firstOrNull { it.value == name })
    put(name, """{"type": "file", "format": "text", "content": "x"}""")

    val shown = Notifications.Bus.shown.size
    // The reload runs after the new file was put on the server.
    project.service<JupyterRemoteNodeReloader>().reloadNodes(listOf(server))

    // After the reload the node's children include the new file as a JupyterRemoteNode.
    assertNotNull(loader.loadChildren(server).filterIsInstance<JupyterRemoteNode>().firstOrNull { it.value == name })
    // Alongside the new listing, the reload reports that all files are up to date.
    assertTrue(Notifications.Bus.shown.drop(shown).any { it.content == "All files are up to date" })
  }
}
