/*
 * Provides a shared logger for this package, keyed to LLMInstallerWizardPanel.
 */
package com.intellij.llmInstaller.ui.wizard

import com.intellij.openapi.diagnostic.logger

internal val logger = logger<LLMInstallerWizardPanel>()
