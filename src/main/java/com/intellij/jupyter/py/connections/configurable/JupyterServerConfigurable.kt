package com.intellij.jupyter.py.connections.configurable

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import javax.swing.JLabel

/** The editor of one server config in the servers settings page: a form whose values are saved into the config. */
sealed class JupyterServerConfigurable(parentDisposable: Disposable? = null) : Configurable {
  abstract val savedSettings: JupyterServerConfig

  abstract val formPanel: DialogPanel

  /** Whether the form differs from [savedSettings]. */
  abstract fun isPanelModified(): Boolean

  abstract fun saveSettings()

  /** Set for a config added in this session of the page, which is unsaved even when its form is untouched. */
  var isFreshCreated: Boolean = false

  /** Lives as long as the form; disposed with the page's UI. */
  val disposable: Disposable = Disposer.newDisposable().also { if (parentDisposable != null) Disposer.register(parentDisposable, it) }

  override fun createComponent(): JComponent = formPanel

  /**
   * A config added in this session counts as modified even with an untouched form.
   */
  override fun isModified(): Boolean = isFreshCreated || isPanelModified()

  override fun apply() {
    saveSettings()
    // Cleared only after saveSettings returns; when saving throws, the config stays unsaved.
    isFreshCreated = false
  }

  override fun reset() {
    // Resets only the form; isFreshCreated is left as it is.
    formPanel.reset()
  }

  override fun disposeUIResources() {
    Disposer.dispose(disposable)
  }

  protected fun createComment(text: String): JComponent = JLabel(text)
}
