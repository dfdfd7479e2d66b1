/*
 * Finds the settings page registered under the given id, builds its Swing component, and clicks
 * its buttons by label. After each click it checks the matching value in JupyterSettings, then
 * sets both values back so later code does not read the test's choices.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterStructureShowPythonCellsMode
import host.SettingsPages
import host.openProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import java.awt.Container
import java.nio.file.Files
import javax.swing.AbstractButton
import kotlin.test.assertEquals

class JupyterGeneralSettingsConfigurableTest {
  /**
   * Depth-first collection of every AbstractButton in the tree. A button is itself a Container, so
   * its children are searched as well.
   */
  private fun Container.buttons(): List<AbstractButton> =
    components.flatMap { (if (it is AbstractButton) listOf(it) else emptyList()) + ((it as? Container)?.buttons() ?: emptyList()) }

  @Test
  fun `the registered page shows the settings and writes what the user picks`() {
    val project = runBlocking { openProject(Files.createTempDirectory("js").toFile()) }
    val component = SettingsPages.byId(project, "jupyter.general.settings")!!.createComponent() as Container
    val settings = JupyterSettings.getInstance()
    // single fails unless exactly one button carries this label.
    val showCells = component.buttons().single { it.text == "Show code cells in the structure view" }
    assertEquals(settings.showPythonCellsInStructure, showCells.isSelected)
    component.buttons().single { it.text == "All code cells" }.doClick()
    assertEquals(JupyterStructureShowPythonCellsMode.ALL, settings.showPythonCellsInStructureMode)
    showCells.doClick()
    // The click toggles the checkbox. Expecting false means the setting was on before, as the
    // earlier equality with isSelected showed.
    assertEquals(false, settings.showPythonCellsInStructure)
    // Both values are set directly on the settings object rather than through the page.
    settings.showPythonCellsInStructureMode = JupyterStructureShowPythonCellsMode.STARTS_WITH_COMMENT
    settings.showPythonCellsInStructure = true
  }
}
