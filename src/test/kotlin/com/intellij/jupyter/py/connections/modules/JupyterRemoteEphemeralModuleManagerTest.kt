/*
 * Checks that a configured remote server gets one module whose content root is the server's remote
 * file system, and that the module is disposed once the config is removed. Listing the remote tree
 * twice must still give a single module. The module appears and goes away asynchronously, so the
 * test polls with timeouts, and the licence stamp is cleared after each test.
 */
package com.intellij.jupyter.py.connections.modules

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.ui.LicensingFacade
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI
import kotlin.test.assertEquals

/** The module of a remote server, on the real Jupyter server that .ci/run starts (system property jupyter.managed.server.url), with a paid licence. */
class JupyterRemoteEphemeralModuleManagerTest {
  @TempDir
  lateinit var dir: File

  @AfterEach
  fun unpaid() {
    LicensingFacade.getInstance()!!.confirmationStamps.clear()
  }

  @Test
  fun `a remote server listed in the tree gets one module over its files, disposed when the server is removed`() = runBlocking<Unit> {
    val url = System.getProperty("jupyter.managed.server.url").orEmpty()
    assumeTrue(url.isNotEmpty(), "no Jupyter server")
    LicensingFacade.getInstance()!!.confirmationStamps["PJUPYTER"] = "test"
    val project = host.openProject(dir)
    val manager = JupyterConnectionSettingsManager.getInstance()
    // An authority of its own, so that the remote file system has loaded no file of it in another test.
    val config = JupyterConfiguredServerConfig.new("modules", URI(url.replace("127.0.0.1", "localhost")))
    manager.addOrUpdateConfig(config)
    val modules = ModuleManager.getInstance(project)
    // The expected module name is built from the config's authority, the same value used in the
    // content root URL below.
    val name = "jupyter-remote-${config.authority}"

    // Listing twice checks that a repeated listing adds no second module.
    host.remote(project, emptyList())
    host.remote(project, emptyList())
    // Polls every 50 ms for at most 10 s, then returns the module found.
    val module = withTimeout(10_000) { while (modules.findModuleByName(name) == null) delay(50); modules.findModuleByName(name)!! }
    assertEquals(listOf("jupyter-remote://${config.authority}/"), ModuleRootManager.getInstance(module).contentRootUrls.toList())
    assertEquals(1, modules.modules.count { it.name == name })

    manager.removeConfig(project, config)
    // The module is disposed asynchronously after the config is removed, so this polls for it.
    withTimeout(10_000) { while (!module.isDisposed) delay(50) }
    assertEquals(null, modules.findModuleByName(name))
  }
}
