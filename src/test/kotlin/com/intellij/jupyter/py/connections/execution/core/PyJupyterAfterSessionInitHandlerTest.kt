/*
 * Checks that opening a session on a configured remote Jupyter server uploads the kernel helper
 * files to that server. The test deletes the helpers through the server's contents REST API,
 * writes a notebook with a unique name, binds it to a configured server built from the system
 * property URL, and opens a session. It then fetches each helper back through the same API and
 * compares it with the local copy. The licence stamp is cleared after each test, and the runtime,
 * config and disposable are released in finally.
 */
package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.py.debugger.JupyterDebugLibs
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.LicensingFacade
import host.openProject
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

/** A session on a configured server (the real Jupyter server that .ci/run starts), with a paid licence. */
class PyJupyterAfterSessionInitHandlerTest {
  @TempDir
  lateinit var dir: File

  /** Unique on the server, whose sessions are per notebook path, as other tests run beside this one. */
  private val notebookName = "h${System.nanoTime()}.ipynb"

  /**
   * Empty when no server runs; the test is then skipped by assumeTrue.
   */
  private val url = System.getProperty("jupyter.managed.server.url").orEmpty()
  private val manager = JupyterConnectionSettingsManager.getInstance()

  private fun contents(method: String, path: String): HttpResponse<String> =
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url).resolve("api/contents/$path?content=1&" + URI(url).query)).method(method, HttpRequest.BodyPublishers.noBody()).build(),
                                    HttpResponse.BodyHandlers.ofString())

  @AfterEach
  fun unpaid() = LicensingFacade.getInstance()!!.confirmationStamps.clear()

  @Test
  fun `a session on a configured server gets the kernel helpers uploaded to the server`() = runBlocking {
    assumeTrue(url.isNotEmpty(), "no Jupyter server")
    LicensingFacade.getInstance()!!.confirmationStamps["PJUPYTER"] = "test"
    // Server-side folder of the helpers, relative to the server's root.
    val helpers = "${PyJupyterRemoteVariables.remoteLibName()}/${JupyterDebugLibs.JUPYTER_HELPER_DIR}"
    // Deleting first means the later GETs can only see files this session uploaded; the response
    // is not checked, so a file that is already missing does not fail the test.
    JupyterDebugLibs.jupyterHelperFiles.forEach { contents("DELETE", "$helpers/$it") }
    File(dir, notebookName).writeText("""{"cells": [], "metadata": {"kernelspec": {"name": "python3", "display_name": "Python 3", "language": "python"}},
      "nbformat": 4, "nbformat_minor": 5}""")
    val project = openProject(dir)
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, notebookName))!!
    // The config is added to the global list and bound to the notebook, so the session below opens
    // on the remote server.
    val config = JupyterConfiguredServerConfig.new("remote", URI(url)).also { manager.addOrUpdateConfig(it); manager.setConfigForFile(file, it) }
    val disposable = Disposer.newDisposable()
    try {
      // The session is created only for its side effect; the non-null assertion fails the test if
      // none is made.
      JupyterRuntimeService.getInstance(project).getOrCreateSession(BackedNotebookVirtualFile.getOrLoadForDisposable(file, disposable))!!
      for (name in JupyterDebugLibs.jupyterHelperFiles) {
        val answer = contents("GET", "$helpers/$name")
        assertEquals(200, answer.statusCode())
        // The contents API returns the file body in the content field of its JSON answer, which
        // must equal the local helper text.
        assertEquals(JupyterDebugLibs.readJupyterHelper(name), com.intellij.jupyter.core.jackson.readTree(answer.body()).path("content").asText())
      }
    }
    finally {
      // The runtime is cleared and awaited before the config it used is removed; the disposable
      // holding the backed file goes last.
      JupyterRuntimeService.getInstance(project).clearRuntime(file).await()
      manager.removeConfig(project, config)
      Disposer.dispose(disposable)
    }
  }
}
