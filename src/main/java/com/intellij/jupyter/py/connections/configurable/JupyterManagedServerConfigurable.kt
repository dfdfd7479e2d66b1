/*
 * Edits a managed Jupyter server config through a form whose fields are bound to four observable
 * properties. reset loads the saved config into those properties, and the bound widgets follow
 * them. getSettingsFromUI reads the properties back into a copy of the saved config.
 * isPanelModified compares that copy with the saved config, and saveSettings stores it and hands
 * it to the connection settings manager. The environment variables field is not bound by the DSL,
 * so it is synced with its property through two listeners.
 */
package com.intellij.jupyter.py.connections.configurable

import com.intellij.execution.ExecutionBundle
import com.intellij.execution.configuration.EnvironmentVariablesTextFieldWithBrowseButton
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel

class JupyterManagedServerConfigurable(
  val project: Project,
  savedSettings: JupyterManagedServerConfig
) : JupyterServerConfigurable() {

  /**
   * Replaced on each save, so later modification checks compare against the last saved values.
   */
  override var savedSettings: JupyterManagedServerConfig = savedSettings

  private val name = AtomicProperty("")
  private val argv = AtomicProperty("")
  private val envs = AtomicProperty(emptyMap<String, String>())
  private val password = AtomicProperty("")

  /**
   * Built once on first access; all labels share width group "A" so they line up in one column.
   */
  override val formPanel: DialogPanel by lazy {
    panel {
      row {
        label(JupyterBundle.message("Jupyter.managed.server.settings.name")).widthGroup("A")
        textField().bindText(name).align(AlignX.FILL + AlignY.TOP)
      }

      row {
        label(JupyterBundle.message("settings.jupyter.managed.server.command.line.arguments")).widthGroup("A")
        expandableTextField().bindText(argv).align(AlignX.FILL + AlignY.TOP)
      }

      row {
        label(JupyterBundle.message("settings.jupyter.managed.server.environment.variables")).widthGroup("A")
        val env: EnvironmentVariablesTextFieldWithBrowseButton = createEnvComponent()
        cell(env).align(AlignX.FILL + AlignY.TOP)
      }.bottomGap(BottomGap.NONE)

      row {
        // An empty label in the same width group keeps the hint text aligned under the field
        // column.
        label("").widthGroup("A")
        cell(
          createComment(
            ExecutionBundle.message("environment.variables.fragment.hint")
          )
        ).resizableColumn().align(AlignX.FILL)
      }.topGap(TopGap.NONE).bottomGap(BottomGap.SMALL)

      row {
        label(JupyterBundle.message("Jupyter.managed.server.settings.password")).widthGroup("A")
        passwordField().bindText(password).align(AlignX.FILL + AlignY.TOP)
      }.topGap(TopGap.NONE)

      row {
        label("").widthGroup("A")
        cell(
          createComment(
            JupyterBundle.message("Jupyter.managed.server.settings.password.hint")
          )
        ).resizableColumn().align(AlignX.FILL)
      }.topGap(TopGap.NONE).bottomGap(BottomGap.NONE)
    }
  }

  /**
   * Falls back to a bundle message when the name is blank, such as "" or "   ".
   */
  override fun getDisplayName() = name.get().ifBlank { JupyterBundle.message("jupyter.server.list.empty.configured.name") }

  override fun saveSettings() {
    savedSettings = getSettingsFromUI()
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(savedSettings)
  }

  /**
   * True when the config built from the form is not equal to the stored one.
   */
  override fun isPanelModified() = savedSettings != getSettingsFromUI()

  override fun reset() {
    argv.set(savedSettings.argv)
    envs.set(savedSettings.environmentVariables)
    name.set(savedSettings.name)
    password.set(savedSettings.password)

    super.reset()
  }

  private fun createEnvComponent(): EnvironmentVariablesTextFieldWithBrowseButton {
    val component = EnvironmentVariablesTextFieldWithBrowseButton()
    // Shared by both listeners; it is true only while the component's own change listener is
    // running.
    var isInvokedFromUI = false
    component.addChangeListener {
      isInvokedFromUI = true
      envs.set(component.envs)
      isInvokedFromUI = false
    }
    // Seeds the field with the property's current value before the reverse listener is attached.
    component.setEnvs(envs.get())
    // Don't push the value back into the component when the change came from it
    envs.afterChange {
      if (!isInvokedFromUI) {
        component.setEnvs(it)
      }
    }

    return component
  }

  /**
   * Only these four fields come from the form; every other field is carried over from
   * savedSettings by copy.
   */
  private fun getSettingsFromUI(): JupyterManagedServerConfig {
    return savedSettings.copy(
      name = name.get(),
      argv = argv.get(),
      environmentVariables = envs.get(),
      password = password.get()
    )
  }
}
