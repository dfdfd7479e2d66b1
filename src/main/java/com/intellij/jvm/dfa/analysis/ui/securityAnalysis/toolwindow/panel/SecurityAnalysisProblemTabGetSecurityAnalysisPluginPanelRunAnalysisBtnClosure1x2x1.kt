/*
 * Mirrors each emitted Boolean onto the given button: true enables it and removes its tooltip,
 * false disables it and sets the tab's disabled-analysis tooltip text.
 */
package com.intellij.jvm.dfa.analysis.ui.securityAnalysis.toolwindow.panel

import javax.swing.JButton

import kotlinx.coroutines.flow.FlowCollector

internal class SecurityAnalysisProblemTabGetSecurityAnalysisPluginPanelRunAnalysisBtnClosure1x2x1(private val button: JButton, private val tab: SecurityAnalysisProblemTab) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    button.isEnabled = value
    button.toolTipText = if (value) null else tab.getDisabledAnalysisTooltipText()
  }
}
