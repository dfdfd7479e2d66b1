/*
 * Exercises the application-wide connection settings manager. It covers adding and updating server
 * configs with listener events, a licence stamp that decides whether non-default configs are
 * listed, and per-file assignment that falls back to the default after removal. The listener is
 * bound to a disposable, and the licence stamps are cleared in finally, because the manager
 * instance is shared.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.listeners.JupyterConnectionSettingsListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.LicensingFacade
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI

class JupyterConnectionSettingsManagerTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `configs are stored, announced on the topic, hidden from unpaid users and assigned to files`() {
    val manager = JupyterConnectionSettingsManager.getInstance()
    val events = mutableListOf<String>()
    val disposable = Disposer.newDisposable()
    manager.addListener(object : JupyterConnectionSettingsListener {
      override fun connectionAdded(config: JupyterServerConfig) { events += "added ${config.name}" }
      override fun connectionUpdated(old: JupyterServerConfig, new: JupyterServerConfig) { events += "updated ${new.name}" }
      override fun connectionRemoved(config: JupyterServerConfig) { events += "removed ${config.name}" }
    }, disposable)
    val project = Project(dir.path)
    val file = LocalFileSystem.getInstance().findFileByIoFile(File(dir, "a.ipynb").apply { writeText("") })!!
    // Copies keep the id from new, so later copies update this same config.
    val remote = JupyterConfiguredServerConfig.new("remote", URI("http://localhost:9999/")).copy(token = "secret")
    try {
      manager.addOrUpdateConfig(remote)
      // Re-adding an identical config fires no event: only the first add and the renamed copy show
      // up.
      manager.addOrUpdateConfig(remote)
      manager.addOrUpdateConfig(remote.copy(name = "remote 2"))
      assertEquals(listOf("added remote", "updated remote 2"), events)
      // The token is stored and returned with the config.
      assertEquals("secret", (manager.getConfig(remote.id) as JupyterConfiguredServerConfig).token)

      // With no licence stamp, getAll lists only the default managed config.
      assertEquals(listOf(JupyterManagedServerConfig.DEFAULT), manager.getAll())
      // A stamp under this key makes the manager list the remote config as well.
      LicensingFacade.getInstance()!!.confirmationStamps["PJUPYTER"] = "test licence"
      assertEquals(setOf(JupyterManagedServerConfig.DEFAULT.id, remote.id), manager.getAll().map { it.id }.toSet())

      manager.setConfigForFile(file, remote)
      assertEquals(remote.id, manager.getConfigForVirtualFileOrDefault(file, project).id)
      // Removes the stored config, which now has the new name, so the removal event reports
      // "remote 2".
      manager.removeConfig(project, manager.getConfig(remote.id)!!)
      // Once its config is gone, the file falls back to the default.
      assertEquals(JupyterManagedServerConfig.DEFAULT, manager.getConfigForVirtualFileOrDefault(file, project))
      assertEquals("removed remote 2", events.last())
    }
    finally {
      LicensingFacade.getInstance()!!.confirmationStamps.clear()
      Disposer.dispose(disposable)
    }
  }
}
