/*
 * Collects integer progress values and writes each one to the panel's progress bar on the EDT.
 * ModalityState.any() lets the update run even while a modal dialog is open.
 */
package com.intellij.llmInstaller.ui.wizard

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ProgressValueCollector(private val panel: LLMInstallerWizardPanel) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    return withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      panel.progressBar.value = value
    }
  }
}
