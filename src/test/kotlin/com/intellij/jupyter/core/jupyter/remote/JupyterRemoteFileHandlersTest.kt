/*
 * Against a live Jupyter server, registers a configured server and creates a file directly through
 * the server's contents REST API. It then checks DefaultFileExistsHandler for an absent and an
 * existing name, and renames the file with RenameDialogInputHandler. The rename is confirmed by
 * asking the contents API for both the old and the new path. The config is removed in finally so a
 * failed assertion does not leave it registered.
 */
package com.intellij.jupyter.core.jupyter.remote

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.remote.providers.exists.DefaultFileExistsHandler
import com.intellij.jupyter.core.jupyter.remote.refactoring.RenameDialogInputHandler
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The remote file handlers on the real Jupyter server that .ci/run starts (system property jupyter.managed.server.url). */
class JupyterRemoteFileHandlersTest {
  /**
   * A fresh JUnit temporary directory, used only as the project's base path.
   */
  @TempDir
  lateinit var dir: File

  @Test
  fun `a file on the server is found by the exists check and renamed through the contents API`() = runBlocking<Unit> {
    val url = System.getProperty("jupyter.managed.server.url").orEmpty()
    // An empty property makes this an aborted assumption, so the test is skipped rather than
    // failed.
    assumeTrue(url.isNotEmpty(), "no Jupyter server")
    val config = JupyterConfiguredServerConfig.new("remote", URI(url))
    val manager = JupyterConnectionSettingsManager.getInstance()
    manager.addOrUpdateConfig(config)
    val project = Project(dir.path)
    try {
      // nanoTime keeps the name unique, so repeated runs against the same server do not find an
      // earlier file.
      val name = "remote-${System.nanoTime()}.txt"
      // The relative contents path is resolved against the server URL, and the URL's own query
      // string is appended so the request carries the same parameters.
      val put = HttpRequest.newBuilder(URI(url).resolve("api/contents/$name?" + URI(url).query))
        .PUT(HttpRequest.BodyPublishers.ofString("""{"type": "file", "format": "text", "content": "x"}""")).build()
      // 201 means the file was created new; any other status fails here before the handlers are
      // tested.
      assertEquals(201, HttpClient.newHttpClient().send(put, java.net.http.HttpResponse.BodyHandlers.discarding()).statusCode())
      // An empty path is the server's root directory, under which the new file lies.
      val root = JupyterRemotePath(config.authority!!, "")

      // An absent file may be copied; an existing one only if the user says so (the dialog's default is to skip).
      val handler = DefaultFileExistsHandler(project)
      assertEquals(true, handler.canProceedWithRemoteFile(root, "absent-$name"))
      assertEquals(false, handler.canProceedWithRemoteFile(root, name))

      // The handler is invoked like a function with the new name.
      RenameDialogInputHandler(root.resolve(name), project)("renamed-$name")
      val api = root.getFileContentsApi()!!
      // includeContent = false fetches only the node's metadata; null means the server has no file
      // at the old path.
      assertNull(api.getFileNode(root.resolve(name), includeContent = false))
      assertNotNull(api.getFileNode(root.resolve("renamed-$name"), includeContent = false))
    }
    finally {
      manager.removeConfig(project, config)
    }
  }
}
